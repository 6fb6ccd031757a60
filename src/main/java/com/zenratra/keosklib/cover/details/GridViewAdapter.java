/*
 * Supplies the cells of a cover grid, one per entry in the given CoverItemList, each an
 * ImageViewOverlay that loads the cover's small image through one shared ImageDownloader. getView
 * picks the corner ribbon from the item's state: a buy ribbon if it is for sale and not yet
 * purchased, a download ribbon if the active user has no download record for it, otherwise no
 * overlay. The overlay is hidden while the image loads and shown from the downloader's finish
 * callback, so a ribbon appears only over a loaded cover. Recycled cells are reused as they are,
 * so every overlay setting is reset on each call.
 */
package com.zenratra.keosklib.cover.details;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.DownloadInterface;
import com.zenratra.keosklib.download.ImageDownloader;
import com.zenratra.keosklib.util.Dimensions;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.util.Util;

import java.io.File;

public class GridViewAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Source of both the cell count and the item behind each position.
     */
    private final CoverItemList mPreviousCoverItemList;//list of view items
    private final AbsListView.LayoutParams mImageParams;
    private final ImageDownloader mImageDownloader;
    /**
     * Passed as both drawable arguments of downloadImage for every cell.
     */
    private final Drawable mGridLoadingImage;

    //DAO
    DownloadInterface mDownloadInterface;

    public GridViewAdapter(Context context, CoverItemList previousCoverItemList){
        mContext = context;
        mPreviousCoverItemList = previousCoverItemList;

        //covers download folder; stays null if the external memory is not mounted
        File destinatioFile = null;
        // If external storage is not mounted the stack trace is printed and the downloader is
        // still built, with a null folder.
        try {
            destinatioFile = new File(Paths.getPath(mContext, Paths.PathType.COVERS, null));
        } catch (Paths.MediaNotMountedException e) {
            e.printStackTrace();
        }

        //define the dimensions of the items
        int width = Util.convertDpToPx(context, Dimensions.DETAILS_GRID_ITEM_VIEW_WIDTH);
        int height = Util.convertDpToPx(context, Dimensions.DETAILS_GRID_ITEM_VIEW_HEIGHT);

        // Only a diagonal of exactly 7 shrinks the cells; for example 150 x 225 px becomes 100 x
        // 150, with each result truncated to an int.
        if(Util.getDeviceDiagonalSize(context) == 7){
            //if 7', shrink
            width = (int) (width / 1.5);
            height = (int) (height / 1.5);
        }

        // A single LayoutParams instance shared by every cell.
        mImageParams = new AbsListView.LayoutParams(width, height);
        mImageDownloader = new ImageDownloader(true, destinatioFile, 50, 30, -1, null);

        //set the default loading image (which then will be used when to download the cover)
        mGridLoadingImage = context.getResources().getDrawable(android.R.color.darker_gray);
        // Alpha 80 out of 255 makes the gray placeholder mostly transparent.
        mGridLoadingImage.setAlpha(80);

        //get the download dao
        mDownloadInterface = DatabaseManager.getInstance().getDAOFactory().getDownloadDAO(context);
    }

    @Override
    public int getCount() {
        return mPreviousCoverItemList.getCoverItems().size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Uses the same list as getCount, so position is always a valid index.
        CoverItem coverItem = mPreviousCoverItemList.getCoverItems().get(position);

        ImageViewOverlay imageView;
        // Recycled views are cast without a check, so the grid must only hand back cells created
        // here.
        if (convertView == null) {
            imageView = new ImageViewOverlay(mContext);
        } else {
            imageView = (ImageViewOverlay) convertView;
        }

        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(mImageParams);

        final int padding = Util.dpToPx(7);
        imageView.setPadding(padding, padding, padding, padding);

        // Hidden until the cover has loaded; a recycled cell could otherwise still show the
        // previous item's ribbon over the placeholder.
        imageView.setOverlayVisible(false);
        // Reset on every call because the purchased-and-downloaded branch below switches a cell to
        // NO_OVERLAY, and a recycled cell would keep that.
        imageView.setOverlayType(
                ImageViewOverlay.IMAGE_OVERLAY
        );

        //change pictures depending on content's status
        if (coverItem.isForSale() && (!DatabaseFacade.wasMagazinePurchased(null, mContext, coverItem.getMagId()))) {

            // For sale and not purchased: the buy ribbon with the buy label.
            imageView.setBandType(ImageViewOverlay.USE_BUY_BAND);
            imageView.setBandText(mContext.getString(R.string.buy_btn));

        } else {
            //the user has the rights to download but has he/she downloaded it yet?
            if (mDownloadInterface.select(DatabaseFacade.getActiveUserID(mContext), coverItem.getMagId()).size() == 0) {

                // An empty result for this user and magazine means nothing has been downloaded
                // yet.
                imageView.setBandType(ImageViewOverlay.USE_DOWNLOAD_BAND);
                imageView.setBandText(mContext.getString(R.string.download_btn));

            }else{
                //don't use ribbons, covers have been purchased and downloaded already
                imageView.setOverlayType(ImageViewOverlay.NO_OVERLAY);
            }
        }

        mImageDownloader.downloadImage(coverItem.getSmallCoverUrl(), imageView, mGridLoadingImage, mGridLoadingImage, new ImageDownloader.SimpleImageDownloadListener() {
            @Override
            public void onDownloadStarted() {

            }

            @Override
            public void onDownloadFinished(ImageView imageView) {
                // Shows the ribbon chosen above once the cover image is in place.
                if (imageView instanceof ImageViewOverlay) {
                    ((ImageViewOverlay) imageView).setOverlayVisible(true);
                }
            }

            @Override
            public void onDownloadAborted(boolean impatientUserAbort, String reason) {

            }
        }, 0);

        return imageView;
    }
}
