/*
 * Shows the images of the hosting MagazineGalleryActivity in an auto-fitting grid and opens a
 * tapped one in a full-size detail overlay. The grid, a centred progress bar and any open overlay
 * are all children of one FrameLayout; later children draw on top. The activity tells the fragment
 * about downloads through GalleryRefreshInterface: each finished image refreshes the grid and the
 * open detail view, and the end of all downloads hides the progress bar. The progress-bar flag is
 * kept in a field so that a call made before the view exists still takes effect when onCreateView
 * builds the bar.
 */
package com.zenratra.keosklib.viewer.gallery;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenratra.keosklib.download.ImageDownloader;
import com.zenratra.keosklib.magazine.MagazineGalleryObject;
import com.zenratra.keosklib.util.Util;
import com.zenratra.keosklib.viewer.gallery.interfaces.GalleryRefreshInterface;

import java.io.File;
import java.util.List;

/**
 * Grid of the images of a magazine gallery, taken from the hosting MagazineGalleryActivity. The
 * images appear as their downloads finish; a tap shows the image in a pinch-zoom view with its
 * text.
 */
public class GalleryGridFragment extends Fragment implements GalleryRefreshInterface {

    /**
     * Minimum column width in dp. The grid fits as many columns of this width as it can and then
     * stretches them to fill the row.
     */
    private static final int COLUMN_WIDTH_DP = 150;

    /**
     * Kept apart from the view so a value set before onCreateView, or after the view was
     * destroyed, is applied when the bar is next built.
     */
    private boolean mMustShowProgressBar = true;
    private ProgressBar mProgressBar;
    private GalleryAdapter mAdapter;
    private FrameLayout mRootLayout;
    private FrameLayout mDetailLayout;
    /**
     * Non-null exactly while a detail overlay is open; hideImage uses it to tell whether there is
     * anything to remove.
     */
    private GalleryImageLayout mDetailImageLayout;

    public GalleryGridFragment() {
    }

    /**
     * Shows or hides the progress bar shown while the images are downloaded.
     */
    public void setMustShowProgressBar(boolean mustShowProgressBar) {
        mMustShowProgressBar = mustShowProgressBar;
        // The bar exists only between onCreateView and onDestroyView, so outside that span only
        // the flag changes.
        if (mProgressBar != null) {
            mProgressBar.setVisibility(mustShowProgressBar ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The cast requires the hosting activity to be a MagazineGalleryActivity; any other host
        // throws ClassCastException here.
        super.onCreate(savedInstanceState);
        ((MagazineGalleryActivity) getActivity()).setFileDownloadCompleted(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MagazineGalleryActivity activity = (MagazineGalleryActivity) getActivity();
        mRootLayout = new FrameLayout(activity);

        GridView gridView = new GridView(activity);
        // The same pixel value sets the grid column width and the adapter's fixed cell height.
        int columnWidth = Util.convertDpToPx(activity, COLUMN_WIDTH_DP);
        gridView.setColumnWidth(columnWidth);
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setGravity(Gravity.CENTER);
        // The adapter receives the activity's gallery list and storage directory; showImage later
        // indexes that same list by grid position.
        mAdapter = new GalleryAdapter(activity.getFilenameContainerList(), activity.getImageStorageDir(), columnWidth);
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showImage(position);
            }
        });
        mRootLayout.addView(gridView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        mProgressBar = new ProgressBar(activity);
        mRootLayout.addView(mProgressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Restores the flag state, so a bar that was hidden before the view was rebuilt stays
        // hidden.
        mProgressBar.setVisibility(mMustShowProgressBar ? View.VISIBLE : View.GONE);

        return mRootLayout;
    }

    @Override
    public void onDestroyView() {
        // Runs before mRootLayout is cleared, because hideImage needs the root layout to remove
        // the overlay and unloads the detail image.
        hideImage();
        mProgressBar = null;
        mRootLayout = null;
        super.onDestroyView();
    }

    private void showImage(int position) {
        // Only one overlay exists at a time; any earlier one is unloaded and removed first.
        hideImage();
        MagazineGalleryActivity activity = (MagazineGalleryActivity) getActivity();
        MagazineGalleryObject galleryObject = activity.getFilenameContainerList().get(position);

        mDetailLayout = new FrameLayout(activity);
        mDetailLayout.setBackgroundColor(Color.BLACK);
        // A clickable overlay consumes the touches, so taps on the image do not reach the grid
        // cells beneath it.
        mDetailLayout.setClickable(true);
        mDetailImageLayout = new GalleryImageLayout(activity, activity.getImageStorageDir(), galleryObject.getFileName());
        // Loading is started here, and hideImage calls unload to release it when the overlay
        // closes.
        mDetailImageLayout.preload();
        mDetailLayout.addView(mDetailImageLayout);

        // Null and empty texts both skip the caption, so only real text gets the bar at the
        // bottom.
        if (galleryObject.getText() != null && galleryObject.getText().length() > 0) {
            TextView overlayText = new TextView(activity);
            overlayText.setText(galleryObject.getText());
            overlayText.setTextColor(Color.WHITE);
            overlayText.setBackgroundColor(0x99000000);
            int padding = Util.convertDpToPx(activity, 8);
            overlayText.setPadding(padding, padding, padding, padding);
            mDetailLayout.addView(overlayText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }

        ImageButton closeButton = new ImageButton(activity);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideImage();
            }
        });
        mDetailLayout.addView(closeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));

        // Added last, so it draws above both the grid and the progress bar.
        mRootLayout.addView(mDetailLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void hideImage() {
        // Calling this with no overlay open, as onDestroyView may do, does nothing.
        if (mDetailLayout != null) {
            mDetailImageLayout.unload();
            mRootLayout.removeView(mDetailLayout);
            mDetailLayout = null;
            mDetailImageLayout = null;
        }
    }

    @Override
    public void onFileDownloadFinished() {
        // A finished or failed download run only hides the bar; the cells already shown stay as
        // they are.
        setMustShowProgressBar(false);
    }

    @Override
    public void onRefreshRequested() {
        // notifyDataSetChanged makes the grid call getView again, so cells whose file has arrived
        // since the last pass switch from placeholder to image.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        if (mDetailImageLayout != null) {
            // Also lets an open detail view pick up its image if that file has just arrived.
            mDetailImageLayout.onRefreshRequested();
        }
    }

    /**
     * Square cells showing the images which are already in the storage folder.
     */
    private static class GalleryAdapter extends BaseAdapter {

        private final List<MagazineGalleryObject> mGalleryObjects;
        private final String mImageStorageDir;
        private final int mCellSize;
        private final ImageDownloader mImageDownloader;
        private final Drawable mPlaceholderImage = new ColorDrawable(Color.DKGRAY);

        public GalleryAdapter(List<MagazineGalleryObject> galleryObjects, String imageStorageDir, int cellSize) {
            mGalleryObjects = galleryObjects;
            mImageStorageDir = imageStorageDir;
            mCellSize = cellSize;
            // Thumbnails are loaded from the storage folder at the cell size; the other arguments
            // are passed through as given.
            mImageDownloader = new ImageDownloader(true, new File(imageStorageDir), 50, 0, cellSize, null);
        }

        @Override
        public int getCount() {
            return mGalleryObjects.size();
        }

        @Override
        public Object getItem(int position) {
            return mGalleryObjects.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so an id is only valid for the current order of the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // Reuses a recycled cell only when it is an ImageView; otherwise a new cell gets a
            // centre-crop scale and a height of mCellSize pixels.
            if (convertView instanceof ImageView) {
                imageView = (ImageView) convertView;
            } else {
                imageView = new ImageView(parent.getContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mCellSize));
            }
            String fileName = mGalleryObjects.get(position).getFileName();
            // The path is built by plain concatenation with no separator added, so the directory
            // string itself must end with one.
            File imageFile = new File(mImageStorageDir + fileName);
            // A missing file and a zero-length file both count as not there yet and get the
            // dark-grey placeholder until a later refresh.
            if (imageFile.exists() && imageFile.length() > 0) {
                mImageDownloader.downloadImage("file:" + fileName, imageView, mPlaceholderImage, mPlaceholderImage, null, 0);
            } else {
                imageView.setImageDrawable(mPlaceholderImage);
            }
            return imageView;
        }
    }
}
