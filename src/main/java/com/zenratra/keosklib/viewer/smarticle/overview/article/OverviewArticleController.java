/*
 * Drives one article tile in an overview: the constructor binds the child views, shows or hides
 * the title and teaser block, and passes a touch-down to the hosting context's onArticleSelected.
 * preload() queues a worker on the container's LoadManager that, on the main thread, either opens
 * a cached cover file or downloads it through FileDownloader. ImageDownloadListener then queues
 * SetBitmapImageWorker, which decrypts and decodes the file off the main thread and sets the
 * bitmap. A GlobalLayoutListener recenters the image on the next layout pass after its flag is
 * reset by an orientation change or a new bitmap. unload() removes queued work, cancels downloads
 * and clears the image so that preload() can run again.
 */
package com.zenratra.keosklib.viewer.smarticle.overview.article;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.download.AbstractGenericDownloader;
import com.zenratra.keosklib.download.FileDownloader;
import com.zenratra.keosklib.serverapi.article.ArticleCoverImageInfo;
import com.zenratra.keosklib.serverapi.article.ArticleSummary;
import com.zenratra.keosklib.util.BitmapToolbox;
import com.zenratra.keosklib.util.CustomFonts;
import com.zenratra.keosklib.util.Dimensions;
import com.zenratra.keosklib.util.Encryption;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;
import com.zenratra.keosklib.viewer.elements.SimpleDataDownloadListener;
import com.zenratra.keosklib.viewer.loadmanager.LoadManager;
import com.zenratra.keosklib.viewer.smarticle.SmarticleContainerInterface;
import com.zenratra.keosklib.viewer.smarticle.helper.EllipsizingTextView;
import com.zenratra.keosklib.viewer.smarticle.helper.ImageHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A view controller for the Article View.
 */
public class OverviewArticleController {
    private static final String LOG_TAG = OverviewArticleController.class.getSimpleName();

    private ViewGroup mView;
    private ArticleSummary mArticle;
    private Context mContext;
    /**
     * Created on the first preload and reused across unload/preload cycles; unload detaches it and
     * clears its controller reference instead of discarding it.
     */
    private GlobalLayoutListener mGlobalLayoutListener;
    private OverviewArticleLoadListener mLoadListener;
    private OverviewArticleController.ImageDownloadListener mImageDownloadListener;
    private FileDownloader mFileDownloader;
    private int mArticleIndex;
    /**
     * Handle of the queued decode task, set by ImageDownloadListener, so that unload can remove it
     * from the LoadManager.
     */
    private LoadManager.LoadManagerTask mSetBitmapImageTask;
    private ImageView mImageView;
    private FrameLayout mImageViewContainer;
    private LinearLayout mTextContainer;
    private LinearLayout mTitleDescrPadding;
    private View mTitleDescrContainer;
    private EllipsizingTextView mTitleView;
    private EllipsizingTextView mDescrView;
    /**
     * Set when an orientation change hides the image; the layout listener clears it and shows the
     * image again after recentering.
     */
    private boolean mOrientationChangeStarted;
    /**
     * Fade-in length for present(); AlphaAnimation takes this value in milliseconds.
     */
    private static int FADE_IMAGE_DURATION = 300;
    /**
     * Read only in the NONE override mode; when false, the text container stays at the bottom with
     * vertical stacking even in portrait.
     */
    private boolean mShouldRepositionTextContainer = true;
    /**
     * Removed from the LoadManager by unload when set; unlike the other task handles it is not
     * reset to null there.
     */
    protected LoadManager.LoadManagerTask mLoadTask;
    protected LoadManager.LoadManagerTask mPreloadTask;
    /**
     * Guards preload so that repeated calls queue a single worker until unload resets it.
     */
    private boolean mPreloaded = false;

    private OverrideOrientation mOverrideOrientation = OverrideOrientation.NONE;

    /**
     * The context is cast to SmarticleContainerInterface for the load manager, the destination
     * directory and the selection callback, so any other context is rejected with a
     * RuntimeException.
     */
    public OverviewArticleController(Context context, ViewGroup view, ArticleSummary article, int articleIndex) {

        if (!(context instanceof SmarticleContainerInterface)) {
            throw new RuntimeException("Context must implement the SmarticleContainerInterface");
        }

        mContext = context;
        mView = view;
        mArticle = article;
        mArticleIndex = articleIndex;

        mTextContainer = (LinearLayout) mView.findViewById(R.id.article_overview_text_container);
        mTitleDescrPadding = (LinearLayout) mView.findViewById(R.id.article_overview_title_descr_padding);
        mTitleDescrContainer = mView.findViewById(R.id.article_overview_title_descr_container);
        mImageViewContainer = (FrameLayout) mView.findViewById(R.id.article_overview_image_container);
        mImageView = (ImageView) mView.findViewById(R.id.article_overview_image);
        mTitleView = (EllipsizingTextView) mView.findViewById(R.id.article_overview_title);
        mDescrView = (EllipsizingTextView) mView.findViewById(R.id.article_overview_descr);

        // The image starts hidden and is revealed by present() or, after an orientation change, by
        // the layout listener.
        mImageView.setVisibility(View.INVISIBLE);
        // The text block is shown when either title or teaser is non-empty; for example a null
        // title with teaser "abc" still shows it, while null or empty values for both hide it.
        if ((mArticle.getTitle() != null && !"".equals(mArticle.getTitle())) || (mArticle.getTeaser() != null && !"".equals(mArticle.getTeaser()))) {
            // only adjust ui for articles which contain title or description and are not advertisement
            if (!article.isIsAd()) {
                // With no cover image URL the padding view is removed, so the text is not pushed
                // aside by empty image space.
                if (mArticle.getCoverImageUrl() == null || "".equals(mArticle.getCoverImageUrl())) {
                    mTitleDescrPadding.setVisibility(View.GONE);
                }
                mTitleDescrContainer.setVisibility(View.VISIBLE);
                // Fonts and texts are applied in a posted runnable, so they run after the
                // constructor returns; new Handler() binds to the constructing thread's looper,
                // which that thread must have.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setFonts();
                        setTexts();
                    }
                });
            } else {
                mTitleDescrContainer.setVisibility(View.GONE);
            }
        } else {
            mTitleDescrContainer.setVisibility(View.GONE);
        }

        // Each controller owns its own downloader, whose downloads unload cancels.
        mFileDownloader = new FileDownloader();
        mImageDownloadListener = new ImageDownloadListener();

        // react on touch events on this controller view
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean touchHandled = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // article selected
                        Drawable d = null;
                        // A new drawable made from the constant state is passed on, so the
                        // receiver gets its own instance instead of the ImageView's; it stays null
                        // while no image is set.
                        if (mImageView.getDrawable() != null) {
                            d = mImageView.getDrawable().getConstantState().newDrawable();
                        }

                        ((SmarticleContainerInterface) mContext).onArticleSelected(mArticle, mArticleIndex, d);
                        touchHandled = true;
                        break;
                    }
                }
                return touchHandled;
            }
        });

        // default listener, override if needed
        mLoadListener = new OverviewArticleController.OverviewArticleLoadListener() {
            @Override
            public void onArticleLoaded() {
                // DO NOTHING
            }
        };
    }


    public OverviewArticleLoadListener getLoadListener() {
        return mLoadListener;
    }

    public void setLoadListener(OverviewArticleLoadListener loadListener) {
        mLoadListener = loadListener;
    }

    public void setShouldRepositionTextContainer(boolean shouldRepositionTextContainer) {
        mShouldRepositionTextContainer = shouldRepositionTextContainer;
    }

    public void setOverrideOrientation(OverrideOrientation overrideOrientation) {
        mOverrideOrientation = overrideOrientation;
    }

    public View getView() {
        return mView;
    }

    public int getArticleIndex() {
        return mArticleIndex;
    }

    public void preload() {
        if (!mPreloaded) {
            mPreloaded = true;
            // An existing listener gets this controller back, since unload cleared its reference;
            // its layouted flag is not reset here, so recentering waits for the next
            // requestLayout, such as the one after a new bitmap.
            if (mGlobalLayoutListener == null) {
                mGlobalLayoutListener = new GlobalLayoutListener(this);
            } else {
                mGlobalLayoutListener.setArticleController(this);
            }
            mView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
            Log.d(LOG_TAG, "preloading " + mArticle.getExternalId());
            // doInBackground does nothing; the work happens in doOnMainThread, and the LoadManager
            // is used only to schedule it at PRELOAD priority.
            LoadManager.WorkerCallable w = new LoadManager.WorkerCallable(LoadManager.WorkerCallable.Priority.PRELOAD) {
                @Override
                public Object doInBackground() {
                    // do nothing here
                    return null;
                }

                @Override
                public void doOnMainThread(Object data) {
                    // try cache
                    String coverFileName = Util.getArticleFileName(mArticle.getCoverImageUrl());
                    // A null file name means there is no cover to fetch, so the listener is told
                    // at once that loading is done.
                    if (coverFileName != null) {
                        File containerInterfaceDestinationDir = ((SmarticleContainerInterface) mContext).getDestinationDir();
                        File f = new File(containerInterfaceDestinationDir + File.separator + coverFileName);
                        boolean exists = f.exists();
                        // A zero-length file counts as missing and is downloaded again, for
                        // example after a download that wrote nothing.
                        if (exists && f.length() > 0) {
                            Log.d(LOG_TAG, "loading image from device " + mArticle.getExternalId());
                            // Reuses the download completion path with null data to open and
                            // decode the file already on disk.
                            mImageDownloadListener.onDownloadComplete(null, false);
                        } else {
                            Log.d(LOG_TAG, "downloading image " + mArticle.getExternalId());
                            mFileDownloader.downloadFile(mArticle.getCoverImageUrl(), mImageDownloadListener, containerInterfaceDestinationDir, coverFileName);
                        }
                    } else {
                        mLoadListener.onArticleLoaded();
                    }
                }
            };
            // The returned task is kept so that unload can remove it before it runs.
            mPreloadTask = ((SmarticleContainerInterface) mContext).getLoadManager().executeLoadWorker(w);
        }

    }

    /**
     * Only logs; image loading is done by preload.
     */
    public void load() {
        Log.d(LOG_TAG, "loading " + mArticle.getExternalId());
    }


    /**
     * Recenters the image, which does nothing until the container has been measured and a drawable
     * is set.
     */
    public void prepareViews() {
        centerImage();
    }

    /**
     * Makes the image visible and fades it from fully transparent to opaque over
     * FADE_IMAGE_DURATION; the animation callbacks are empty.
     */
    public void present() {
        Log.d(LOG_TAG, "presenting " + mArticle.getExternalId());

        mImageView.setVisibility(View.VISIBLE);
        AlphaAnimation alphaAnim = new AlphaAnimation(0f, 1f);
        alphaAnim.setDuration(FADE_IMAGE_DURATION);
        alphaAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mImageView.startAnimation(alphaAnim);
    }

    /**
     * Removes the queued load and preload tasks, cancels this controller's downloads, removes the
     * decode task, then clears and hides the image so the next preload starts blank.
     */
    public void unload() {
        Log.d(LOG_TAG, "unloading " + mArticle.getExternalId());
        LoadManager loadManager = ((SmarticleContainerInterface) mContext).getLoadManager();
        if (mLoadTask != null) {
            loadManager.removeLoadWorker(mLoadTask);
        }
        if (mPreloadTask != null) {
            loadManager.removeLoadWorker(mPreloadTask);
            mPreloadTask = null;
        }
        mFileDownloader.cancelDownloads(false);
        if (mSetBitmapImageTask != null) {
            loadManager.removeLoadWorker(mSetBitmapImageTask);
            mSetBitmapImageTask = null;
        }
        mImageView.setImageDrawable(null);
        mImageView.setVisibility(View.INVISIBLE);

        // Resetting the flag lets a later preload queue its work again.
        mPreloaded = false;
        if (mGlobalLayoutListener != null) {
            mView.getViewTreeObserver().removeGlobalOnLayoutListener(mGlobalLayoutListener);
            mGlobalLayoutListener.setArticleController(null);
        }
    }

    /**
     * isPortrait false is handled too: the image is hidden until the layout listener recenters it.
     * HORIZONTAL always puts the text on the right with horizontal stacking and VERTICAL always at
     * the bottom with vertical stacking; in NONE, portrait with repositioning enabled gives
     * right/horizontal, while portrait with repositioning disabled, or landscape, gives
     * bottom/vertical.
     */
    public void onOrientationChangedToPortrait(boolean isPortrait) {
        mOrientationChangeStarted = true;
        mImageView.setVisibility(View.INVISIBLE);

        switch (mOverrideOrientation) {
            case NONE: {
                if (mShouldRepositionTextContainer && isPortrait) {
                    FrameLayout.LayoutParams textContLayoutParams = (FrameLayout.LayoutParams) mTextContainer.getLayoutParams();
                    textContLayoutParams.gravity = Gravity.RIGHT;
                    mTextContainer.setOrientation(LinearLayout.HORIZONTAL);
                } else {
                    FrameLayout.LayoutParams textContLayoutParams = (FrameLayout.LayoutParams) mTextContainer.getLayoutParams();
                    textContLayoutParams.gravity = Gravity.BOTTOM;
                    mTextContainer.setOrientation(LinearLayout.VERTICAL);
                }
                break;
            }
            case HORIZONTAL: {
                FrameLayout.LayoutParams textContLayoutParams = (FrameLayout.LayoutParams) mTextContainer.getLayoutParams();
                textContLayoutParams.gravity = Gravity.RIGHT;
                mTextContainer.setOrientation(LinearLayout.HORIZONTAL);
                break;
            }
            case VERTICAL: {
                FrameLayout.LayoutParams textContLayoutParams = (FrameLayout.LayoutParams) mTextContainer.getLayoutParams();
                textContLayoutParams.gravity = Gravity.BOTTOM;
                mTextContainer.setOrientation(LinearLayout.VERTICAL);
                break;
            }
        }

        // Resets the listener flag so the next global layout recenters the image and, because
        // mOrientationChangeStarted is set, shows it again.
        if (mGlobalLayoutListener != null) {
            mGlobalLayoutListener.requestLayout();
        }
        // Fonts and texts are applied again 100 ms later on the current thread's looper.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setFonts();
                setTexts();
            }
        }, 100);
    }

    /**
     * The title always uses LATO_BOLD. Tablets get a 36sp title that may shrink to 18 and an 18sp
     * description in PTS55F; phones get a 19sp title without a minimum and a 15sp description in
     * LATO_REGULAR.
     */
    private void setFonts() {
        mTitleView.setTypeface(CustomFonts.getCustomFont(mContext, CustomFonts.CustomFontsType.LATO_BOLD));
        if (Dimensions.isTablet(mContext.getResources())) {
            mTitleView.setMinTextSize(18);
            mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
            mDescrView.setTypeface(CustomFonts.getCustomFont(mContext, CustomFonts.CustomFontsType.PTS55F_FONT));
            mDescrView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        } else {
            mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
            mDescrView.setTypeface(CustomFonts.getCustomFont(mContext, CustomFonts.CustomFontsType.LATO_REGULAR));
            mDescrView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        }
    }

    /**
     * Html.fromHtml parses markup and entities, and toString drops the spans, so only plain text
     * is shown; a null value becomes an empty string.
     */
    private void setTexts() {
        // title or teaser may be missing while the other one is set
        String title = mArticle.getTitle();
        String teaser = mArticle.getTeaser();
        mTitleView.setText(title != null ? (Html.fromHtml(title)).toString() : "");
        mDescrView.setText(teaser != null ? (Html.fromHtml(teaser)).toString() : "");
    }

    /**
     * Runs only with both focus coordinates positive, a measured container and a drawable set, so
     * a focus of 0 on either axis leaves the image as it is. When the cover info has no size, the
     * drawable's intrinsic size is used and written back into the article's cover info, so later
     * calls skip that step.
     */
    private void centerImage() {
        float contWidth = mImageViewContainer.getWidth();
        float contHeight = mImageViewContainer.getHeight();
        ArticleCoverImageInfo coverImageInfo = mArticle.getCoverImageInfo();
        if (coverImageInfo != null &&
                coverImageInfo.getFocusX() > 0 && coverImageInfo.getFocusY() > 0 && contWidth > 0 && contHeight > 0
                && mImageView.getDrawable() != null) {
            float bitmapWidth = coverImageInfo.getWidth();
            float bitmapHeight = coverImageInfo.getHeight();
            if (bitmapWidth == 0 || bitmapHeight == 0) {// try to get cover image original size from drawable
                bitmapWidth = mImageView.getDrawable().getIntrinsicWidth();
                bitmapHeight = mImageView.getDrawable().getIntrinsicHeight();
                mArticle.getCoverImageInfo().setWidth((int) bitmapWidth);
                mArticle.getCoverImageInfo().setHeight((int) bitmapHeight);
            }
            ImageHelper.centerImage(contWidth, contHeight, bitmapWidth, bitmapHeight, coverImageInfo.getFocusX(), coverImageInfo.getFocusY(), mImageView);
        }
    }

    /**
     * Acts once per requestLayout: after one layout pass it ignores later passes until the flag is
     * reset. As an inner class it reads the enclosing controller's mOrientationChangeStarted and
     * mImageView, while centerImage is called on mArticleController, which unload sets to null.
     */
    private class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private boolean mLayouted = false;
        private OverviewArticleController mArticleController = null;

        public GlobalLayoutListener(OverviewArticleController articleController) {
            mArticleController = articleController;
        }

        public void setArticleController(OverviewArticleController articleController) {
            mArticleController = articleController;
        }

        @Override
        public void onGlobalLayout() {
            if (!mLayouted) {
                mLayouted = true;
                if (mArticleController != null) {
                    mArticleController.centerImage();
                    if (mOrientationChangeStarted) {
                        mOrientationChangeStarted = false;
                        Handler han = new Handler();
                        // Visibility is restored in a posted runnable, so it is applied after the
                        // current layout pass has finished.
                        han.post(new Runnable() {
                            @Override
                            public void run() {
                                mImageView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }
        }

        // request the layout (resets mlayouted to false) in order to update the image position
        public void requestLayout() {
            mLayouted = false;
        }
    }

    /**
     * Captures the destination directory once at construction and reads the file from there on
     * completion or abort.
     */
    private class ImageDownloadListener extends SimpleDataDownloadListener {

        private final File mDestinationDir;

        public ImageDownloadListener() {
            mDestinationDir = ((SmarticleContainerInterface) mContext).getDestinationDir();
        }

        @Override
        public void onDownloadStart(AbstractGenericDownloader.DataDownloaderTask downloaderTask) {
            // DO NOTHING
        }

        @Override
        public void onDownloadComplete(Void data, boolean fromMemory) {
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(mDestinationDir + File.separator + Util.getArticleFileName(mArticle.getCoverImageUrl()));
                mSetBitmapImageTask = ((SmarticleContainerInterface) mContext).getLoadManager().executeLoadWorker(new SetBitmapImageWorker(inputStream));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDownloadAbort(boolean canceled, String errorCode) {
            Log.d(LOG_TAG, "image download failed " + errorCode + " for " + mArticle.getExternalId());
            File file = new File(mDestinationDir + File.separator + Util.getArticleFileName(mArticle.getCoverImageUrl()));
            boolean exists = file.exists();
            if (exists && file.length() > 0) {
                onDownloadComplete(null, false);
            } else {
                mLoadListener.onArticleLoaded();
            }
        }
    }

    /**
     * Decrypts and decodes the cover in the background, then sets the bitmap and notifies the load
     * listener on the main thread.
     */
    private class SetBitmapImageWorker extends LoadManager.WorkerCallable {

        private final InputStream mInputStream;

        public SetBitmapImageWorker(InputStream inputStream) {
            super(LoadManager.WorkerCallable.Priority.PRELOAD);
            mInputStream = inputStream;
        }

        @Override
        public Object doInBackground() {
            // The raw stream is wrapped for decryption before decoding; afterwards the raw stream
            // and then the decrypted stream are closed, each only if non-null.
            InputStream decryptInputStream = Encryption.decryptInputStream(mInputStream);
            Point p = new Point();

            Bitmap bmp = BitmapToolbox.decodeStreamForSafeSize(decryptInputStream, p);

            if (mInputStream != null) {
                try {
                    mInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (decryptInputStream != null) {
                try {
                    decryptInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The wrapped bitmap may be null when decoding fails; doOnMainThread checks for that.
            ImageAndSize i = new ImageAndSize();
            i.scaledImage = bmp;
            return i;
        }

        @Override
        public void doOnMainThread(Object data) {
            ImageAndSize imageAndSize = (ImageAndSize) data;
            if (imageAndSize != null) {
                Bitmap bmp = imageAndSize.scaledImage;
                if (bmp != null) {
                    mImageView.setImageBitmap(bmp);
                    if (mGlobalLayoutListener != null) {
                        mGlobalLayoutListener.requestLayout();
                    }
                } else {
                    Log.d(LOG_TAG, "image bitmap null " + mArticle.getExternalId());
                }
            }
            Log.d(LOG_TAG, "image downloaded " + mArticle.getExternalId());
            mLoadListener.onArticleLoaded();
        }

        private class ImageAndSize {
            public Bitmap scaledImage;
        }
    }

    /**
     * Called when an article's cover loading ends, including when there is no cover or it could
     * not be fetched.
     */
    public interface OverviewArticleLoadListener {
        void onArticleLoaded();
    }

    /**
     * NONE lets onOrientationChangedToPortrait follow the reported orientation, while HORIZONTAL
     * and VERTICAL force one text layout.
     */
    public enum OverrideOrientation {
        NONE,
        HORIZONTAL,
        VERTICAL
    }
}
