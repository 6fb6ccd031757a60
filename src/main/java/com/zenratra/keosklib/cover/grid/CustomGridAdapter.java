package com.zenratra.keosklib.cover.grid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.category.CategoryItem;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.download.ImageDownloader;
import com.zenratra.keosklib.serverapi.overview.CategoryTopTitleDownloadApiCall;
import com.zenratra.keosklib.serverapi.overview.GroupWithLatestIssueDownloadApiCall;
import com.zenratra.keosklib.util.Dimensions;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Grid adapter for covers and categories. The adapter supports two forms, overview screen and
 * detail screen, and shows a graphical representation of titles or categories.
 *
 */
public class CustomGridAdapter extends BaseAdapter {
    public static final int ROTATE_ANGLE = 10; private static final int ROTATE_LEFT = 0; private static final int ROTATE_RIGHT = 1; private static final int NR_OF_STACKED_COVERS = 3;
    private final List<CoverItemList> mGroupedCoverItems; private final CoverItemList mCoverItemList; private final List<CategoryTopTitleDownloadApiCall.CategoryTitleResponse> mCategoryTitleResponse; private final List<GroupWithLatestIssueDownloadApiCall.GroupWithLatestIssueResponse> mGroupWithLatestIssue;
    private final Context mContext; private final ImageDownloader mImageDownloader; private List<Drawable> mArrayOfImages = new ArrayList<>();
    private Drawable mGridLoadingImage; private int mButtonPosition = -1; private CategoryItem mCategoryItem;
    private View.OnTouchListener mCustomGridItemViewListener;


    /**
     * Constructor for grid adapter used in the screen overview, e.g. bookshelf covers, and detail in
     * which one category is selected and presented.
     * Depending on which details are not null, the other parameters are not considered. E.g if {@code categoryTitleResponse}
     * is not {@code null}, the server calls for groups and issues are ignored because the server responded data for a category.
     *
     * @param context {@link android.content.Context}, must not be {@code null}
     * @param categoryItem tree structure of categories in overview, maybe {@code null}
     * @param categoryTitleResponse list of titles to show in detail category screen which is related to the current category id, maybe {@code null}
     * @param groupLatestIssues list of issues to show in the grid if the overview response is a group e.g. catalog, maybe {@code null}
     * @param groupedCoverItems from a multiple coveritemlist top titles are created, currently in multiple layout only top titles are sliced as cover items, maybe {@code null}
     * @param coverItemList for a single coveritemlist top titles are created, maybe {@code null}
     * @param imageList covers of the titles in {@code coverItemList}, may be {@code null}
     */
    public CustomGridAdapter(Context context, CategoryItem categoryItem, List<CategoryTopTitleDownloadApiCall.CategoryTitleResponse> categoryTitleResponse, List<GroupWithLatestIssueDownloadApiCall.GroupWithLatestIssueResponse> groupLatestIssues, List<CoverItemList> groupedCoverItems, CoverItemList coverItemList, List<Drawable> imageList) {
        mContext = context;
        mGroupedCoverItems = groupedCoverItems;
        mGroupWithLatestIssue = groupLatestIssues;
        mCategoryTitleResponse = categoryTitleResponse;
        mCoverItemList = coverItemList;
        mCategoryItem = categoryItem;
        BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>(); // size changes according to request
        // Each adapter creates its own pool of 25 core and up to 128 threads. The queue is
        // unbounded, so the pool never grows beyond 25 threads and extra downloads wait in the
        // queue.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(25, 128, 1, TimeUnit.SECONDS, queue); // set executor for downloads
        executor.allowCoreThreadTimeOut(true);
        if (imageList != null) {
            mArrayOfImages = imageList;
        }
        File destinatioFile = null;
        try {
            // If media is not mounted, the destination stays null and the downloader is still
            // created with it.
            destinatioFile = Paths.createFolder(Paths.getPath(context, Paths.PathType.COVERS, null));
        } catch (Paths.MediaNotMountedException e) {
            e.printStackTrace();
        }
        mImageDownloader = new ImageDownloader(true, destinatioFile, 50, 30, -1, null);
        mImageDownloader.setCustomExecutor(executor);
        if (context != null){
            // The placeholder shown while a cover loads and when a download fails. It is null if
            // the context is null.
            mGridLoadingImage = context.getResources().getDrawable(android.R.color.darker_gray);
            mGridLoadingImage.setAlpha(80);
        }
        mCustomGridItemViewListener = new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean touched = false;
                if (v instanceof CustomGridItemView){
                    CustomGridItemView view = (CustomGridItemView) v;
                    // The touch is consumed only while the buttons are visible; otherwise it
                    // returns false so the grid's own click handling still runs.
                    if (view.areButtonsVisible() && event.getAction() == MotionEvent.ACTION_DOWN){
                        // consume the touch while the buttons are shown
                        touched = true;
                    } else if (view.areButtonsVisible() && event.getAction() == MotionEvent.ACTION_UP){
                        // The button position is reset so the next getView does not show the
                        // buttons again on this item.
                        mButtonPosition = -1;
                        view.hideButtonsIfVisible(true);
                        touched = true;
                    }
                } else {
                    // Every view this listener is attached to is created in getView as a
                    // CustomGridItemView.
                    throw new RuntimeException("The custom grid adapter needs as a view a CustomGridItemView");
                }
                return touched;
            }
        };
    }



    @Override
    public int getCount() {
        // Sources are checked in the same order as in getView: category titles, then groups, then
        // grouped covers, then a single list. Grouped covers count only when there are two or more
        // groups; otherwise the single list is used, and with no source the count is 0.
        return mCategoryTitleResponse != null ? mCategoryTitleResponse.size() : mGroupWithLatestIssue != null ? mGroupWithLatestIssue.size() : mGroupedCoverItems != null && mGroupedCoverItems.size() > 1 ? mGroupedCoverItems.size() : mCoverItemList != null ? mCoverItemList.getCoverItems().size(): 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Set the position during click event which should be showing the buttons. The actual showing is done in the getView method.
     * @param buttonPosition item position in grid which button should be displayed
     */
    public void setButtonPosition(int buttonPosition) {
        mButtonPosition = buttonPosition;
    }

    public int getButtonPosition() {
        return mButtonPosition;
    }



    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CustomGridItemView customGridItemView ;

        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            customGridItemView = (CustomGridItemView) layoutInflater.inflate(R.layout.grid_item, null);
        } else {
            customGridItemView = (CustomGridItemView) convertView;
        }
        // setup is called on every bind, including recycled views, because it resets the container
        // size and hides the title.
        customGridItemView.setup();

        if (mCategoryTitleResponse != null){
            // Recycled views still hold the previous item's covers, so they are removed before new
            // ones are added.
            customGridItemView.removeImageViews();
            CategoryItem item = null;
            if (mCategoryItem != null){
                item = mCategoryItem.findCategory(mCategoryTitleResponse.get(position).getSubcategory().getCategoryId());
            }
            if (item != null) {
                customGridItemView.setTitle(mCategoryTitleResponse.get(position).getSubcategory().getName());
            }
            List<CategoryTopTitleDownloadApiCall.TopTitles> topTitles = mCategoryTitleResponse.get(position).getTopTitles();
            int length = topTitles.size();
            // Covers are added from last to first, so index 0 is added last and is drawn on top of
            // the stack.
            for (int i = length-1; i >=0; i--) {
                customGridItemView.addView(createImageView(true, topTitles.get(i).getSmallCoverImgUrl(), i));
            }

        } else if (mGroupWithLatestIssue != null){
            customGridItemView.removeImageViews();
            customGridItemView.setTitle(mGroupWithLatestIssue.get(position).getGroup().getTitle());
            List<GroupWithLatestIssueDownloadApiCall.GroupLatestIssues> latestIssues = mGroupWithLatestIssue.get(position).getLatest_issues();
            for (int i = latestIssues.size()-1; i >= 0; i--) {
                customGridItemView.addView(createImageView(true, latestIssues.get(i).getSmall_cover_img_url(), i));
            }

        } else if (mGroupedCoverItems != null && mGroupedCoverItems.size() > 1){
            customGridItemView.removeImageViews();
            List<CoverItem> coverItems = mGroupedCoverItems.get(position).getCoverItems();
            int length = coverItems.size();
            // At most three covers are stacked; for example, five covers give indexes 2, 1 and 0.
            int max = length > NR_OF_STACKED_COVERS ? NR_OF_STACKED_COVERS : length;
            for (int i = max-1; i >= 0; i--) {
                String groupTitle = null;
                // A title is set only when the group holds more than one cover.
                if (length > 1){
                    groupTitle = coverItems.get(i).getGroupTitle();
                    customGridItemView.setTitle(groupTitle);
                }
                customGridItemView.addView(createImageView(true, coverItems.get(i).getSmallCoverUrl(), i));
            }

        } else if (mCoverItemList != null){
            customGridItemView.removeImageViews();
            // In single-list mode the grid position also indexes into the preloaded image list.
            customGridItemView.addView(createImageView(false, mCoverItemList.getCoverItems().get(position).getSmallCoverUrl(),position));
        }
        // A recycled view may still have its buttons showing, so views that are not the chosen
        // position hide them.
        if (mButtonPosition == position) {
            customGridItemView.getButtonLayoutContainer().setVisibility(View.VISIBLE);
            customGridItemView.startButtonAnimation();
        } else {
            customGridItemView.hideButtonsIfVisible(true);
        }

        customGridItemView.setOnTouchListener(mCustomGridItemViewListener);

        // set a bottom margin depending on the parent height and only in smartphone view
        if (!Dimensions.isTablet(mContext.getResources())){
            // Only the last item gets extra bottom space, equal to the parent height minus 350dp.
            if (position == getCount()-1){
                customGridItemView.setBottomMargin(parent.getHeight()-Util.convertDpToPx(mContext, Dimensions.GRID_ITEM_VIEW_HEIGHT));
            } else {
                customGridItemView.setBottomMargin(0);
            }
        }


        return customGridItemView;
    }


    private ImageView createImageView(boolean loadImage, String imageUrl, int position){
        ImageView temp = new ImageView(mContext);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Util.convertDpToPx(mContext, Dimensions.GRID_IMAGE_VIEW_WIDTH), Util.convertDpToPx(mContext, Dimensions.GRID_IMAGE_VIEW_HEIGHT));
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ABOVE, R.id.grid_subcategorie_title);
        temp.setScaleType(ImageView.ScaleType.FIT_CENTER);
        temp.setLayoutParams(params);
        temp.setPadding(1, 1, 1, 1);
        if (loadImage){
            // Stack index 2 tilts right and index 1 tilts left; the top cover, index 0, stays
            // upright.
            if (position==2){
                // download the cover and rotate
                mImageDownloader.downloadImage(imageUrl, temp, mGridLoadingImage, mGridLoadingImage, null, 19);
                rotateView(ROTATE_RIGHT, temp);
            } else if (position==1){
                // download the cover and rotate
                mImageDownloader.downloadImage(imageUrl, temp, mGridLoadingImage, mGridLoadingImage, null, 19);
                rotateView(ROTATE_LEFT, temp);
            } else {
                mImageDownloader.downloadImage(imageUrl, temp, mGridLoadingImage, mGridLoadingImage, null, -8);
            }
        } else {
            if (position < mArrayOfImages.size()) {
                Drawable drawableImage = mArrayOfImages.get(position);
                // A preloaded drawable is reused only if it is fully opaque; otherwise the cover
                // is downloaded.
                if (drawableImage != null && drawableImage.getOpacity() == PixelFormat.OPAQUE) {
                    temp.setImageDrawable(drawableImage);
                } else {
                    mImageDownloader.downloadImage(imageUrl, temp, mGridLoadingImage, mGridLoadingImage, null, 0);
                }
            } else {
                mImageDownloader.downloadImage(imageUrl, temp, mGridLoadingImage, mGridLoadingImage, null, 0);
            }
        }

        return temp;
    }

    /**
     * Rotate a view in direction.
     *
     * @param rotateDirection One of {@link #ROTATE_LEFT}, {@link #ROTATE_RIGHT}
     */
    private void rotateView(int rotateDirection, View view){
        RotateAnimation anim = null;
        int height = 0; int width = 0;
        if (view.getLayoutParams() != null){
            height = view.getLayoutParams().height;
            width = view.getLayoutParams().width;
        }
        switch (rotateDirection){
            case ROTATE_LEFT:
                // The pivot is the center of the layout size, for example 200dp by 300dp gives
                // half of each in pixels. With a duration of 0 and fill after set, this acts as an
                // immediate, fixed tilt.
                anim = new RotateAnimation(0.0f, (float) -ROTATE_ANGLE, width / 2, height / 2);
                break;
            case ROTATE_RIGHT:
                anim = new RotateAnimation(0.0f, (float) ROTATE_ANGLE, width / 2, height / 2);
                break;
        }
        // If the direction is not one of the two constants, anim stays null here and this throws.
        anim.setDuration(0);
        anim.setFillAfter(true);
        view.startAnimation(anim);
    }
}
