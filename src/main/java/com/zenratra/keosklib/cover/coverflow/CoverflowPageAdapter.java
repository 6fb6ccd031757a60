/*
 * Gives a ViewPager one ViewFlipper page per cover item. Each page is inflated, its ImageView is
 * loaded from the item's medium cover URL through one shared ImageDownloader that stores into the
 * covers folder, and a tap is passed to the listener. The page at the initial position also fires
 * one click, posted to the main looper so it runs after instantiateItem returns. The page count is
 * the size of the cover list, and the flipper itself is the key object the pager compares.
 */
package com.zenratra.keosklib.cover.coverflow;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.download.ImageDownloader;
import com.zenratra.keosklib.util.Paths;

import java.io.File;

/**
 * The pager adapter creates a view flipper showing the cover image for each child in the pager
 */
public class CoverflowPageAdapter extends PagerAdapter {

    private final CoverItemClickListener mListener;
    private final Context mContext;
    private final CoverItemList mCoverItemList;
    /**
     * A value that matches no position, such as -1, means no page opens by itself.
     */
    private final int mInitialPosition;
    private final ImageDownloader mImageDownloader;
    private final Drawable mLoadingImage;

    public CoverflowPageAdapter(Context context, CoverItemList coverItemList, CoverItemClickListener listener, int initialPosition) {

        mListener = listener;
        mContext = context;
        mCoverItemList = coverItemList;
        mInitialPosition = initialPosition;

        // If the covers path throws MediaNotMountedException, the trace is printed and the
        // downloader gets a null directory.
        File destinatioFile = null;
        try {
            destinatioFile = new File(Paths.getPath(
                    context, Paths.PathType.COVERS, null));
        } catch (Paths.MediaNotMountedException e) {
            e.printStackTrace();
        }

        // Alpha 80 of 255 gives a gray at about 31% opacity, and every page shares this one
        // drawable instance.
        mLoadingImage = context.getResources().getDrawable(android.R.color.darker_gray);
        mLoadingImage.setAlpha(80);

        mImageDownloader = new ImageDownloader(true, destinatioFile, 50, 30, -1, null);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        final ViewFlipper flipper = (ViewFlipper) ((LayoutInflater)
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.coverflow_details_view_fliper, null);

        ViewAnimator viewAnimator = flipper;

        ImageView imageView = (ImageView) flipper.findViewById(R.id.imageView1);

        // The position indexes the cover list directly, and the gray placeholder fills both
        // drawable slots.
        mImageDownloader.downloadImage(mCoverItemList.getCoverItems().get(position).getMediumCoverUrl(),
                imageView, mLoadingImage, mLoadingImage, null, 0);

        container.addView(viewAnimator);

        ViewPager.LayoutParams flipperParams = new ViewPager.LayoutParams();
        // Each page takes the container's layout width, so it is exactly as wide as the pager.
        flipperParams.width = container.getLayoutParams().width;

        viewAnimator.setLayoutParams(flipperParams);

        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap always reports the page as the centre child.
                mListener.onCoverItemClicked(flipper, position, true);
            }
        });


        // This happens only for the page at the initial position, and only if a listener is
        // present.
        if (mListener != null && mInitialPosition == position) {

            Handler hanler = new Handler();
            hanler.post(new Runnable() {

                @Override
                public void run() {

                    mListener.onCoverItemClicked(flipper, mInitialPosition, true);
                }
            });
        }

        // The tag lets a page be found by its position later.
        viewAnimator.setTag(position);

        return viewAnimator;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the flipper that instantiateItem returned.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {

        return mCoverItemList.getCoverItems().size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page view is its own key, so the test is a plain identity check.
        return view == object;
    }
}
