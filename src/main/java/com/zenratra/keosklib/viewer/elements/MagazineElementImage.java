/*
 * Shows an image object as a single image view, or as a 2 by 2 grid of image views for the tiles
 * of a pdf image. Three lists with matching indices hold the views, the file names and the urls.
 * preloadContent creates the views; loadContent fills the names and urls, either directly or after
 * the asynchronous tiles call; and loadImages hands each pair to a downloader for the magazine
 * folder or the cache folder. Finished downloads are counted until every image is done, and then
 * the element reports itself loaded once. drawRegion reloads all images without a size limit when
 * the zoom scale goes above 1.
 */
package com.zenratra.keosklib.viewer.elements;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenratra.keosklib.download.ImageDownloader;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazineGalleryObject;
import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.serverapi.viewer.PdfTilesApiCall;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;
import com.zenratra.keosklib.viewer.MagazineContainerInterface;
import com.zenratra.keosklib.viewer.gallery.MagazineGalleryActivity;
import com.zenratra.keosklib.viewer.pages.MagazineObjectsContainerAbstract;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomContentFrameLayout;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomContentInterface;

import java.io.File;
import java.util.ArrayList;

/**
 * Magazine object: image, link area or gallery.
 *
 * The image is the object's file, fetched from the content file url of the magazine, or, for a pdf
 * image with a pdf file item, its four tile images (quadrants) from the tiles call. Files of a
 * downloaded magazine are read from the magazine folder, others are cached in the cache folder.
 * Images are decoded in about the size of the object; when the page is zoomed in, they are loaded
 * again in full resolution. A tap opens the link, or the gallery of a gallery object.
 */
public class MagazineElementImage extends MagazineElement implements ZoomContentInterface {

    private static final String LOG_TAG = MagazineElementImage.class.getSimpleName();

    // the four quadrants: top left, top right, bottom left, bottom right
    private static final int NUMBER_OF_TILES = 4;

    /**
     * Indexed in step with mImageFileNames and mImageUrls: view i shows the image of name i and
     * url i.
     */
    private final ArrayList<ImageView> mImageViews = new ArrayList<ImageView>();
    private final ArrayList<String> mImageFileNames = new ArrayList<String>();
    private final ArrayList<String> mImageUrls = new ArrayList<String>();
    private ImageDownloader mLocalImageDownloader;
    private ImageDownloader mCacheImageDownloader;
    private PdfTilesApiCall mTilesApiCall;
    private boolean mFullResolution = false;
    private boolean mContentLoaded = false;
    /**
     * Images done or failed in the current pass; compared against the smaller list size to detect
     * the end.
     */
    private int mImagesFinished = 0;

    public MagazineElementImage(Context context, MagazinePageObject pageObject, MagazineObjectsContainerAbstract parent,
            boolean isOuterElement, boolean isAboveMagazine) {
        super(context, pageObject, parent, isOuterElement, false, isAboveMagazine);
        setBackgroundColor(pageObject.getColorWithAlpha());

        // A gallery object with an image list opens the gallery on tap and takes precedence over a
        // link. Objects with neither get no click listener.
        if (pageObject.getObjectType() == MagazinePageObject.ObjectType.GALLERY && pageObject.getGalleryImageList() != null) {
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openGallery();
                }
            });
        } else if (pageObject.getLink() != null && pageObject.getLink().length() > 0) {
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mPageObject.getLink()));
                    try {
                        getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.w(LOG_TAG, "no activity for link " + mPageObject.getLink());
                    }
                }
            });
        }
    }

    private void openGallery() {
        // The element's Context must be the activity implementing MagazineContainerInterface, or
        // this cast fails.
        MagazineContent content = ((MagazineContainerInterface) getContext()).getMagazineContent();
        Intent intent = new Intent(getContext(), MagazineGalleryActivity.class);
        intent.putExtra(MagazineGalleryActivity.GALLERY_OBJECT_LIST_TAG,
                new ArrayList<MagazineGalleryObject>(mPageObject.getGalleryImageList()));
        intent.putExtra(MagazineGalleryActivity.MAGAZINE_ID_TAG, content.getMagId());
        intent.putExtra(MagazineGalleryActivity.MAGAZINE_OWNER_TAG, content.getOwnerId());
        getContext().startActivity(intent);
    }

    private boolean isPdfImage() {
        // The test is case-sensitive and looks only at the last three characters, so for example a
        // name ending in PDF does not count as a pdf image.
        return mPageObject.getFileName() != null && mPageObject.getFileName().endsWith("pdf");
    }

    /**
     * Creates the image view, or the 2 x 2 image views of the tiles.
     */
    @Override
    protected void preloadContent() {
        // Returns early once views exist, so a preload followed by a load does not create them
        // twice.
        if (!mImageViews.isEmpty()) {
            return;
        }
        if (isPdfImage()) {
            // Without a pdf file item no views are created, and loadContent then reports the
            // element loaded at once.
            if (mPageObject.getPdfFileItem() == null) {
                return;
            }
            LinearLayout rows = new LinearLayout(getContext());
            rows.setOrientation(LinearLayout.VERTICAL);
            // Views are created row by row, so their order is top left, top right, bottom left,
            // bottom right, matching the order of the tile urls.
            for (int row = 0; row < 2; row++) {
                LinearLayout columns = new LinearLayout(getContext());
                columns.setOrientation(LinearLayout.HORIZONTAL);
                for (int column = 0; column < 2; column++) {
                    // Zero size with weight 1 gives each of the two children half of its parent:
                    // horizontally here, and vertically for the rows.
                    columns.addView(createImageView(), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
                }
                rows.addView(columns, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            }
            addView(rows, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else if (mPageObject.getFileName() != null && mPageObject.getFileName().length() > 0) {
            addView(createImageView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private ImageView createImageView() {
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mImageViews.add(imageView);
        return imageView;
    }

    @Override
    protected void loadContent() {
        // Called first so that load also works for an element that was never preloaded.
        preloadContent();
        // The flag, counter and lists are reset so that a reload starts a fresh pass.
        mContentLoaded = false;
        mImagesFinished = 0;
        mImageFileNames.clear();
        mImageUrls.clear();
        if (mImageViews.isEmpty()) {
            // nothing to show, e.g. a link area or a pdf image without tiles
            onContentLoaded();
        } else if (isPdfImage()) {
            loadTiles();
        } else {
            MagazineContent content = ((MagazineContainerInterface) getContext()).getMagazineContent();
            mImageFileNames.add(mPageObject.getFileName());
            // The url is the content file path for the magazine's owner and id, followed by the
            // file name.
            mImageUrls.add(Util.getContentFilePathUrl(content.getOwnerId(), content.getMagId()) + mPageObject.getFileName());
            loadImages();
        }
    }

    private void loadTiles() {
        mTilesApiCall = new PdfTilesApiCall(getContext(), mPageObject.getPdfFileItem());
        mTilesApiCall.setPdfTilesListener(new PdfTilesApiCall.PdfTilesListener() {
            @Override
            public void onSuccess(PdfTilesApiCall.PdfTilesObject tiles) {
                mTilesApiCall = null;
                // Same order as the image views created in preloadContent.
                String[] urls = { tiles.getTopLeft(), tiles.getTopRight(), tiles.getBottomLeft(), tiles.getBottomRight() };
                for (String url : urls) {
                    // the tiles of a downloaded magazine are stored under the md5 hash of their url
                    mImageFileNames.add(Util.createMd5Hash(url));
                    mImageUrls.add(url);
                }
                loadImages();
            }

            @Override
            public void onError() {
                mTilesApiCall = null;
                Log.w(LOG_TAG, "no tiles for pdf file item " + mPageObject.getPdfFileItem().getId());
                // A failed tiles call still reports the element loaded, so the listener is told
                // even though no image is shown.
                onContentLoaded();
            }
        });
        // Runs asynchronously; the listener fills the lists and starts loadImages only after the
        // call returns.
        mTilesApiCall.executeOnThreadPool();
    }

    private void loadImages() {
        String magazinePath = ((MagazineContainerInterface) getContext()).getMagazinePath();
        ImageDownloader.SimpleImageDownloadListener listener = new ImageDownloader.SimpleImageDownloadListener() {
            @Override
            public void onDownloadStarted() {
            }

            @Override
            public void onDownloadFinished(ImageView image) {
                onImageFinished();
            }

            @Override
            public void onDownloadAborted(boolean cancelled, String errorMessage) {
                // Cancelled downloads are not counted. A failed one is counted, so a missing image
                // does not keep the element from reporting loaded.
                if (!cancelled) {
                    Log.w(LOG_TAG, "image of " + mPageObject.getFileName() + " not loaded: " + errorMessage);
                    onImageFinished();
                }
            }
        };
        // Bounded by both lists so that a size mismatch never indexes past either of them.
        for (int i = 0; i < mImageViews.size() && i < mImageUrls.size(); i++) {
            String fileName = mImageFileNames.get(i);
            File localFile = new File(magazinePath + fileName);
            // A non-empty file in the magazine folder is read locally; a missing or empty one is
            // fetched from its url through the cache downloader.
            if (localFile.exists() && localFile.length() > 0) {
                // The local downloader gets only the file name with a file: prefix; its folder is
                // the magazine path.
                getImageDownloader(true).downloadImage("file:" + fileName, mImageViews.get(i), null, null, listener, 0);
            } else {
                getImageDownloader(false).downloadImage(mImageUrls.get(i), mImageViews.get(i), null, null, listener, 0);
            }
        }
    }

    private void onImageFinished() {
        mImagesFinished++;
        // For example, four tiles finish after the fourth callback, and a single image after the
        // first.
        if (mImagesFinished == Math.min(mImageViews.size(), mImageUrls.size())) {
            onContentLoaded();
            // Asks the zoom container for a new draw region, so an element that finishes loading
            // while the page is already zoomed can switch to full resolution.
            requestDrawRegion();
        }
    }

    private void onContentLoaded() {
        // Guards against notifying the listener twice within the same load, for example when a
        // full-resolution reload finishes.
        if (!mContentLoaded) {
            mContentLoaded = true;
            if (mObjectLoadedListener != null) {
                mObjectLoadedListener.objectLoaded(this);
            }
        }
    }

    /**
     * The downloader for the magazine folder (local) or for the cache folder of the magazine; images
     * are decoded at most in the object's size unless mFullResolution is set.
     */
    private ImageDownloader getImageDownloader(boolean local) {
        // Downloaders are created lazily and cached. The size limit is fixed when a downloader is
        // created, which is why drawRegion discards them before a full-resolution reload.
        ImageDownloader downloader = local ? mLocalImageDownloader : mCacheImageDownloader;
        if (downloader == null) {
            MagazineContainerInterface container = (MagazineContainerInterface) getContext();
            File dir;
            if (local) {
                dir = new File(container.getMagazinePath());
            } else {
                // Images that are not in the magazine folder are cached in a per-magazine
                // subfolder of the app cache, named after the magazine id.
                dir = new File(getContext().getCacheDir(), "magazine_" + container.getMagazineContent().getMagId());
            }
            int maxImageSize = -1;
            if (!mFullResolution) {
                // The larger side sets the limit; for example, a 300 by 450 object gives 450. -1
                // is passed when mFullResolution is set.
                maxImageSize = Math.max(1, Math.round(Math.max(mPageObject.getWidth(), mPageObject.getHeight())));
            }
            downloader = new ImageDownloader(false, dir, 0, 0, maxImageSize, null);
            if (local) {
                mLocalImageDownloader = downloader;
            } else {
                mCacheImageDownloader = downloader;
            }
        }
        return downloader;
    }

    @Override
    protected void unloadContent() {
        if (mTilesApiCall != null) {
            // The listener is detached before cancelling so that a late result does not fill the
            // lists or report the element loaded after the unload.
            mTilesApiCall.setPdfTilesListener(null);
            mTilesApiCall.cancel(true);
            mTilesApiCall = null;
        }
        cancelImageDownloads();
        for (ImageView imageView : mImageViews) {
            imageView.setImageDrawable(null);
        }
        // Resetting mFullResolution makes the next load decode at the object's size again.
        mFullResolution = false;
        mContentLoaded = false;
    }

    private void cancelImageDownloads() {
        if (mLocalImageDownloader != null) {
            mLocalImageDownloader.cancelDownloads(true);
            mLocalImageDownloader = null;
        }
        if (mCacheImageDownloader != null) {
            mCacheImageDownloader.cancelDownloads(true);
            mCacheImageDownloader = null;
        }
    }

    @Override
    protected void unloadOuterElementContent() {
    }

    /**
     * Images do not react to page visibility; their loading is driven only by load and unload.
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
    }

    @Override
    protected void setAlphaPreHoneycomb(float value) {
        AlphaAnimation alpha = new AlphaAnimation(value, value);
        alpha.setDuration(0);
        alpha.setFillAfter(true);
        startAnimation(alpha);
    }

    /**
     * Loads the images again in full resolution once the zoomed page shows this element larger than
     * its size in page pixels.
     */
    @Override
    public void drawRegion(Rect visibleRegion, float scale) {
        // Nothing to do if the images are already at full resolution, still loading, not zoomed
        // beyond page size, or absent, as for a link area.
        if (mFullResolution || !mContentLoaded || scale <= 1f || mImageUrls.isEmpty()) {
            return;
        }
        // The element's bounds in scaled pixels, tested against the visible region. For example,
        // 200 by 100 at scale 2 gives 400 by 200.
        Rect bounds = new Rect(0, 0, Math.round(getWidth() * scale), Math.round(getHeight() * scale));
        if (Rect.intersects(visibleRegion, bounds)) {
            mFullResolution = true;
            cancelImageDownloads();
            // mContentLoaded stays true, so finishing the reload does not notify the listener
            // again.
            mImagesFinished = 0;
            loadImages();
        }
    }

    @Override
    public void onScaleChanged(float scale) {
    }

    @Override
    public void requestDrawRegion() {
        ZoomContentFrameLayout.requestDrawRegionOfParent(this);
    }
}
