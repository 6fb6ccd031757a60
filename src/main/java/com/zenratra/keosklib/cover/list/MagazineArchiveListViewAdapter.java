package com.zenratra.keosklib.cover.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.cover.interfaces.MagazineOverviewDatasource;
import com.zenratra.keosklib.download.ImageDownloader;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.util.Util;

import java.io.File;
import java.util.ArrayList;

/**
 * Adapter for the MagazineArchiveListView.
 * The notifyDataSetChanged() has to be called in the
 * associated MagazineArchiveListView
 */
public class MagazineArchiveListViewAdapter extends BaseAdapter {

    //<editor-fold default="Private fields">

    private final LayoutInflater mInflater;
    private final ImageDownloader mImageDownloader;
    private final Drawable mTempImage;

    private final CoverItemList mCoverItemList;
    private final boolean mIsBrandedApp;

    private static boolean sScrollingDown;
    private final ArrayList<String> mVisibleItemList;

    //</editor-fold>

    /**
     * The size of the list item
     */
    private static final int ITEM_SIZE = 157;

    /**
     * This field is static and shared by all adapter instances; each constructor overwrites it.
     */
    private static int sVisibleItems = 0;

    private int mLastPosition;
    private final MagazineOverviewDatasource mMagazineOverviewDatasource;

    /**
     * C'tor
     *
     * @param context               The context
     * @param overviewDatasource    The datasource that is told about the visible items
     * @param coverItemList         The list of items to show
     * @param isBrandedApp          whether the app is a branded app
     */
    public MagazineArchiveListViewAdapter(Context context, MagazineOverviewDatasource overviewDatasource, CoverItemList coverItemList, boolean isBrandedApp) {
        mMagazineOverviewDatasource = overviewDatasource;
        // Number of rows that fit on the screen. For example, a 1920 px screen divided by 157
        // gives 12. The visible-ID window never grows beyond this number.
        sVisibleItems = Util.getScreenHeight(context, false) / ITEM_SIZE;
        mCoverItemList = coverItemList;
        mIsBrandedApp = isBrandedApp;
        mVisibleItemList = new ArrayList<>();
        mInflater = LayoutInflater.from(context);

        File coversPath = null;
        try {
            coversPath = Paths.createFolder(Paths.getPath(context, Paths.PathType.COVERS, null));
        } catch (Paths.MediaNotMountedException e) {
            e.printStackTrace();
        }

        mImageDownloader = new ImageDownloader(true, coversPath, 17, 30, -1, null);
        mTempImage = context.getResources().getDrawable(android.R.color.darker_gray);
        // The same dimmed gray (alpha 150 of 255) is passed as the placeholder image and as the
        // failure image.
        mTempImage.setAlpha(150);
    }

    public int getCount() {
        // With no list there are zero rows.
        return mCoverItemList == null ? 0 : mCoverItemList.getCoverItems().size();
    }

    public Object getItem(int position) {
        // The row click handler indexes the cover list directly, so getItem and getItemId are not
        // needed for it.
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Sets the direction we currently scrolling to
     *
     * @param position The last position that was set over <code>getView()</code>
     */
    private void getDirection(int position) {
        // Equal positions count as scrolling up.
        if (position > mLastPosition)
            sScrollingDown = true;
        else
            sScrollingDown = false;
    }

    /**
     * <p>
     * Insert the currently visualized item in the list
     * and pass the list to the datasource.
     * </p>
     * <br />
     * <p>
     * If the user scrolls down we will insert the item at the
     * end and delete the previous one on the beginning of the
     * list. The same is done in case the user scrolls up.
     * </p>
     * <br />
     * <p>
     * if the number of displayed items are less then the total
     * number of visualized items we just add that item to the
     * list once
     * </p>
     *
     * @param magID the magazine ID
     */
    private void insertInList(String magID) {
        // check the direction first
        if (sScrollingDown && mVisibleItemList.size() == sVisibleItems && !mVisibleItemList.contains(magID)) { // scrolling down
            // This is a sliding window. When the window is full and an unseen ID appears while
            // scrolling down, the top entry is dropped and the new ID is appended, so the list
            // order follows the screen order.
            mVisibleItemList.remove(0); // remove the first one
            mVisibleItemList.add(magID);
        } else if (!sScrollingDown && mVisibleItemList.size() == sVisibleItems && !mVisibleItemList.contains(magID)) { //scrolling up
            // When scrolling up the bottom entry is dropped and the new ID goes to the front.
            mVisibleItemList.remove(mVisibleItemList.size() - 1); // remove the last one
            mVisibleItemList.add(0, magID);
        } else if (mVisibleItemList.size() < sVisibleItems && !mVisibleItemList.contains(magID)) { // simply add the magID
            mVisibleItemList.add(magID);
        }

        // Reports the window after every bind, even when nothing changed.
        mMagazineOverviewDatasource.setVisibleMagazines(mVisibleItemList);
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        final CoverItem listViewCoverItem = mCoverItemList.getCoverItems().get(position);

        MagazineArchiveListViewItem footerView;
        if (view == null) {
            // setup runs only for newly inflated rows; a recycled row keeps the datasource
            // registration it already has.
            footerView = (MagazineArchiveListViewItem) mInflater.inflate(R.layout.magazine_list_view_item, null);
            footerView.setup(mMagazineOverviewDatasource);
        } else
            footerView = (MagazineArchiveListViewItem) view;

        // The direction must be computed before mLastPosition is updated below, because it
        // compares against the previously bound position.
        getDirection(position); // get the direction
        insertInList(listViewCoverItem.getMagId());
        footerView.showMagazineListView(listViewCoverItem, mIsBrandedApp);
        mImageDownloader.downloadImage(listViewCoverItem.getSmallCoverUrl(), footerView.getImageView(), mTempImage, mTempImage, null, 0);

        mLastPosition = position;
        return footerView;
    }
}
