/*
 * One row of the magazine archive list, with a cover image, a title, one action button and a
 * download progress bar. The adapter inflates the row and calls setup once to bind the views and
 * register the row for the datasource's download callbacks. It then calls showMagazineListView
 * whenever the row shows a cover item. The button's label holds the row's state (download, stop,
 * buy or unload), and a click picks its action by comparing that label with the string resources.
 * The label comes from the download and temp DAOs and the datasource's progress-bar map, and is
 * updated later by downloadInProgressList, onUpdateProgress and downloadFinished for matching
 * magazine IDs.
 */
package com.zenratra.keosklib.cover.list;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.cover.interfaces.MagazineOverviewDatasource;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.DownloadInterface;
import com.zenratra.keosklib.database.interfaces.TempInterface;
import com.zenratra.keosklib.sidemenu.menuflipper.magazinemenu.RightMenuAbstract;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.Util;
import com.zenratra.keosklib.viewer.MagazineOverViewInterface;
import com.zenratra.keosklib.viewer.MagazineOverviewAbstract;

import java.util.ArrayList;

/**
 * A list item of the MagazineArchiveListView, implementing
 * <code>MagazineOverViewInterface</code>
 */
public class MagazineArchiveListViewItem extends RelativeLayout implements MagazineOverViewInterface {

    //<editor-fold default="Private fields">

    private DownloadInterface mDownload = null; // DAO interface

    /**
     * Starts empty in setup and is replaced by the list passed to downloadInProgressList.
     */
    private ArrayList<String> mDownloadInProgress; // list of downloads that are currently running

    private MagazineOverviewDatasource mMagazineOverviewDatasource;

    private ImageView mImageCoverView;
    private TextView mTitle;
    private Button mDownloadButton;
    private ProgressBar mProgressBar;

    /**
     * Set in showMagazineListView, and the callbacks compare their magazine ID with it.
     * downloadInProgressList and downloadFinished read it without a null check, so they need a row
     * that has already shown an item.
     */
    private CoverItem mCoverItem;
    private TempInterface mTemporaryDownload = null;  // DAO interface

    private final Context mContext;

    //</editor-fold>

    public void setup(MagazineOverviewDatasource overviewDatasource) {
        // The adapter calls this once per newly inflated row, before showMagazineListView, which
        // uses the views found below. The cast below requires the datasource to be a
        // MagazineOverviewAbstract, and registering there makes this row receive the download
        // callbacks.
        mMagazineOverviewDatasource = overviewDatasource;
        mDownloadInProgress = new ArrayList<>();
        ((MagazineOverviewAbstract) mMagazineOverviewDatasource).addMagazineOverviewInterface(this);

        mImageCoverView = (ImageView) findViewById(R.id.list_cover_image_view);
        mTitle = (TextView) findViewById(R.id.list_magazine_title);
        mDownloadButton = (Button) findViewById(R.id.list_download_button);
        mProgressBar = (ProgressBar) findViewById(R.id.list_download_progress_bar);
        Util.setProgressBarBackground(mProgressBar);
    }

    /**
     * C'tor
     *
     * @param context
     * @param attrs
     */
    public MagazineArchiveListViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // isInEditMode is true inside layout tools. The DAOs are then left null, so
        // showMagazineListView cannot run there.
        if (!isInEditMode()) {
            mDownload = DatabaseManager.getInstance().getDAOFactory().getDownloadDAO(context);
            mTemporaryDownload = DatabaseManager.getInstance().getDAOFactory().getTempDAO(context); // DAO interface
        }
        mContext = context;
    }

    /**
     * Rebinds a possibly recycled row to a cover item. Only the title and mCoverItem are guarded
     * by the null check; the click listener and the lookups below read the item's magazine ID, so
     * the item must not be null.
     */
    public void showMagazineListView(final CoverItem mListViewCoverItem, boolean mIsBrandedApp) {

        if (mListViewCoverItem != null) {
            mCoverItem = mListViewCoverItem;
            mTitle.setText(mListViewCoverItem.getTitle());
        }
        // add the listener
        mDownloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // check the download status
                if (mDownloadButton.getText().equals(mContext.getString(R.string.download_btn))) {
                    // Download: this row's bar is stored under the magazine ID before the download
                    // is requested.
                    mMagazineOverviewDatasource.setMagazineProgressBarMap(mListViewCoverItem.getMagId(), mProgressBar); // store the progress bar
                    mMagazineOverviewDatasource.onDownloadButtonPressed(mListViewCoverItem); //download the magazine
                    TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAGAZINE_ARCHIVE_DOWNLOAD, null, 0); // add tracking
                } else if (mDownloadButton.getText().equals(mContext.getString(R.string.stop_btn))) {
                    // here we need to stop our download being in progress
                    mMagazineOverviewDatasource.onStopButtonPressed(mListViewCoverItem);
                    // Stop: the row goes back to the green download label at once, without waiting
                    // for a downloadStopped callback.
                    mProgressBar.setVisibility(View.GONE);
                    mDownloadButton.setTextColor(Color.parseColor("#8CC63F")); // just to restore the original color
                    mDownloadButton.setText(mContext.getString(R.string.download_btn));
                    TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAGAZINE_ARCHIVE_DOWNLOAD_STOP, null, 0); // add tracking
                } else if (mDownloadButton.getText().toString().equals(mContext.getString(R.string.buy_btn))) {
                    mMagazineOverviewDatasource.onBuyButtonPressed(mListViewCoverItem, RightMenuAbstract.PurchaseSourceView.ARCHIVE);
                    TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAGAZINE_ARCHIVE_SHOP, null, 0); // add tracking
                } else if (mDownloadButton.getText().toString().equals(mContext.getString(R.string.unload_btn))) {
                    // Unload: the label goes back to download right away.
                    mMagazineOverviewDatasource.onUnloadButtonPressed(mListViewCoverItem);
                    mDownloadButton.setText(mContext.getString(R.string.download_btn));
                    mDownloadButton.setTextColor(Color.parseColor("#8CC63F"));
                    TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAGAZINE_ARCHIVE_UNLOAD, null, 0); // add tracking
                }
            }
        });

        // White is the default, and only the plain download label is switched to green below.
        mDownloadButton.setTextColor(Color.WHITE);
        // A download record for the active user and this magazine selects unload. Otherwise an
        // item for sale selects buy, and any other item selects download.
        if (mDownload.select(DatabaseFacade.getActiveUserID(mContext), mListViewCoverItem.getMagId()).size() != 0) { // check if the download is in place
            mDownloadButton.setText(mContext.getString(R.string.unload_btn));
        } else {
            // first check if the item is for sale in the first place
            if (mListViewCoverItem.isForSale()) {
                mDownloadButton.setText(R.string.buy_btn);
            } else { // download the magazine in a normal way
                mDownloadButton.setText(R.string.download_btn);
                mDownloadButton.setTextColor(Color.parseColor("#8CC63F"));
            }
        }

        // True when the datasource's map already holds a progress bar for this magazine ID.
        boolean isInMagazineProgressMap = mMagazineOverviewDatasource.getMagazineProgressBarMap().get(mListViewCoverItem.getMagId()) == null ? false : true;

        // if no progress was made yet but we still have an entry in the database
        if (mTemporaryDownload.select(mListViewCoverItem.getMagId()).size() != 0 && !isInMagazineProgressMap) {
            // A temp DAO record with no map entry still counts as a running download. The bar is
            // registered and the flag is set, so the block below switches the row to stop.
            mMagazineOverviewDatasource.setMagazineProgressBarMap(mListViewCoverItem.getMagId(), mProgressBar);
            isInMagazineProgressMap = true;
        }

        // check if there is something saved in <code>MagazineProgressMap</code> with this magazine
        if (mMagazineOverviewDatasource.getMagazineProgressBarMap() != null) {

            if (!isInMagazineProgressMap) { // we think that we don't have any progress for this magazine
                // No download is running for this magazine, so the bar a recycled row may still
                // show is hidden.
                mProgressBar.setVisibility(View.GONE);
            } else {
                // Points the map entry at this row's bar, since the entry may hold the bar of
                // another row that showed this magazine earlier.
                mMagazineOverviewDatasource.setMagazineProgressBarMap(mListViewCoverItem.getMagId(), mProgressBar);
                // make sure we make the stop button available here, since we have progress in being loaded in the background
                if (mDownloadButton.getText().equals(mContext.getString(R.string.download_btn))) {
                    // Only a row that would otherwise offer download changes to stop. An unload or
                    // buy label is kept.
                    mDownloadButton.setText(mContext.getString(R.string.stop_btn));
                    mDownloadButton.setTextColor(Color.WHITE);
                    mProgressBar.setVisibility(View.VISIBLE);
                }
                mMagazineOverviewDatasource.setMagazineProgressBarMap(mListViewCoverItem.getMagId(), mProgressBar);
            }
        }
    }

    public ImageView getImageView() {
        return mImageCoverView;
    }

    /**
     * Ignored, because the datasource arrives through setup.
     */
    @Override
    public void setDataSource(MagazineOverviewDatasource datasource) {

    }

    @Override
    public CoverItemList requestCoverItems() {
        return null;
    }

    @Override
    public void onCoverflowDownload(CoverItemList coverItemList, int selection, boolean paging) {

    }

    @Override
    public void downloadInProgressList(ArrayList<String> downloadInProgressList) {
        // A row whose magazine is in the list switches to stop and shows its bar. Rows not in the
        // list are left unchanged.
        mDownloadInProgress = downloadInProgressList;
        if (mDownloadInProgress.contains(mCoverItem.getMagId())) {
            mDownloadButton.setText(mContext.getString(R.string.stop_btn));
            mProgressBar.setVisibility(View.VISIBLE);
            mDownloadButton.setTextColor(Color.WHITE);
        }
    }

    @Override
    public void downloadStopped(String magID) {

    }

    @Override
    public void downloadFailedNoInternetConnection(String msg) {

    }

    @Override
    public void downloadFailedXmlCorrupt(String msg) {

    }

    @Override
    public void downloadFinished(String response) {
        // Only the row showing the finished magazine reacts. Its bar is set to the item's download
        // size and hidden, and the button offers unload.
        if (response != null && mCoverItem.getMagId() != null && mCoverItem.getMagId().equals(response)) {
            mProgressBar.setProgress(mCoverItem.getDownloadSize());
            mProgressBar.setVisibility(View.GONE);
            mDownloadButton.setText(mContext.getString(R.string.unload_btn));
            mDownloadButton.setTextColor(Color.WHITE);
        }
    }

    @Override
    public void onUnloadFinished(String magIdToUnload) {

    }

    @Override
    public void onRequestRefresh() {

    }

    @Override
    public void onUpdateProgress(String response, int currentDownload, int totalDownloads) {
        if (response != null && mCoverItem != null && mCoverItem.getMagId() != null && mCoverItem.getMagId().equals(response)) {
            // A matching update turns an indeterminate bar determinate. For example,
            // currentDownload 4 with totalDownloads 10 sets max 10 and progress 4, which fills 40
            // percent of the bar.
            if (mProgressBar.isIndeterminate())
                mProgressBar.setIndeterminate(false);
            mProgressBar.setMax(totalDownloads);
            mProgressBar.setProgress(currentDownload);
        }
    }

    @Override
    public void onUndevidedCoverflowDownload(CoverItemList coverItemList) {

    }

    @Override
    public int getSelectedPosition() {
        // Rows have no selection, so this always returns 0.
        return 0;
    }

    @Override
    public void isBrandedApp(boolean isBrandedApp) {

    }
}
