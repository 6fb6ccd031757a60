/*
 * Shows one magazine's download state as a button with a label, an icon and a progress bar, and
 * passes presses on to the datasource given in init. The current state lives in the label's tag as
 * a MAGAZINE_STATE_ENUM (DOWNLOAD, UNLOAD or STOP). setLastMenuItemType picks the first state from
 * the in-progress list, the download database and the temp table. The click handler reads the tag
 * to choose which datasource action to call, and the MagazineOverViewInterface callbacks move tag,
 * label, icon and bar as downloads progress, finish or stop. init must run before any callback,
 * because it finds the child views and sets mCoverItem.
 */
package com.zenratra.keosklib.sidemenu.menuflipper.magazinemenu;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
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
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.CustomFonts;
import com.zenratra.keosklib.util.Util;
import com.zenratra.keosklib.viewer.MagazineOverViewInterface;
import com.zenratra.keosklib.viewer.MagazineOverviewAbstract;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * MenuDownloadItem, displays information on the state of the current flipper item (eg. downloaded, availability for download and download progress),
 * also the download button (eg. download, unload or stop) for the item is part of this component.
 */
public class MenuDownloadItem extends RelativeLayout implements MagazineOverViewInterface {

    /**
     * Cast to MagazineOverviewAbstract and to Context elsewhere in this class, so the datasource
     * passed to init must be both.
     */
    private MagazineOverviewDatasource mMagazineOverviewDatasource;
    private RelativeLayout mRelativeLayout;
    private final Context mContext;
    private TextView mTextView;
    private ProgressBar mProgressBar;
    private CoverItem mCoverItem;
    /**
     * Magazine ids whose download is running. It starts as a new empty list in init and is
     * replaced by the list passed to downloadInProgressList, which stores the caller's list itself
     * rather than a copy.
     */
    private ArrayList<String> mDownloadInProgress;
    private ImageView mImageView;

    /**
     * Child views are not looked up here; init does that, so init must be called once the layout's
     * children exist.
     */
    public MenuDownloadItem(Context context, final AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * initialize the view with the data given by the dataSource
     *
     * @param dataSource
     */
    public void init(MagazineOverviewDatasource dataSource, CoverItem coverItem) {
        mMagazineOverviewDatasource = dataSource;
        mDownloadInProgress = new ArrayList<String>();
        mProgressBar = (ProgressBar) findViewById(R.id.menu_download_progress_bar);
        mRelativeLayout = (RelativeLayout) findViewById(R.id.download_last_item);
        mTextView = (TextView) findViewById(R.id.text_type);
        mImageView = (ImageView) findViewById(R.id.list_cover_image_view);
        // Starts with the download icon; setLastMenuItemType swaps it for the unload icon when the
        // magazine is already stored.
        mImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.downloadrsnb));
        Typeface custom_font = CustomFonts.getCustomFont(mContext,
                CustomFonts.CustomFontsType.OSWALD_LIGHT_FONT);
        mTextView.setTypeface(custom_font);
        mTextView.setTextColor(mContext.getResources().getColor(R.color.right_menu_text_color));
        ((MagazineOverviewAbstract) mMagazineOverviewDatasource).addMagazineOverviewInterface(this);
        mCoverItem = coverItem;
        Util.setProgressBarBackground(mProgressBar);
        // Needs mCoverItem and the child views, so it must stay after both are set. It also sets
        // the tag that the click handler switches on.
        setLastMenuItemType();

        mRelativeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The tag holds a MAGAZINE_STATE_ENUM here because setLastMenuItemType sets one on
                // every path before this listener is attached.
                switch ((MagazineMenuConstants.MAGAZINE_STATE_ENUM) mTextView.getTag()) { // when download or unload or stop button is pressed
                    case DOWNLOAD:
                        // DOWNLOAD: the bar goes indeterminate until onUpdateProgress delivers
                        // real numbers. This handler leaves the tag and the label as they are.
                        mProgressBar.setIndeterminate(true);
                        mMagazineOverviewDatasource.onDownloadButtonPressed(mCoverItem);
                        TrackingManager.getInstance().trackEvent(
                                TrackingManager.TrackingEventType.MAGAZINE_DOWNLOAD, null, 0);
                        break;
                    case UNLOAD:
                        // UNLOAD: the tag and the label switch back to DOWNLOAD before the
                        // datasource is called. onUnloadFinished later only refreshes the grid.
                        mTextView.setText(mContext.getString(R.string.download_item));
                        mTextView.setTag(MagazineMenuConstants.MAGAZINE_STATE_ENUM.DOWNLOAD);
                        mMagazineOverviewDatasource.onUnloadButtonPressed(mCoverItem);
                        TrackingManager.getInstance().trackEvent(
                                TrackingManager.TrackingEventType.MAGAZINE_UNLOAD, null, 0);
                        break;
                    case STOP:
                        // STOP: hides the bar and restores the DOWNLOAD label, tag and icon before
                        // telling the datasource to stop.
                        mProgressBar.setVisibility(GONE);
                        mTextView.setTag(MagazineMenuConstants.MAGAZINE_STATE_ENUM.DOWNLOAD);
                        mTextView.setText(mContext.getString(R.string.download_item));

                        mImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.downloadrsnb));
                        mMagazineOverviewDatasource.onStopButtonPressed(mCoverItem);
                        TrackingManager.getInstance().trackEvent(
                                TrackingManager.TrackingEventType.MAGAZINE_DOWNLOAD_STOP, null, 0);
                        break;
                    default:
                }
            }
        });
    }

    /**
     * check the state of the current menu item,
     * is the magazine downloaded already, currently on download or not available for download
     * and set the text on the download button accordingly
     */
    private void setLastMenuItemType() {
        //check current download status
        DownloadInterface downloadDatabase = DatabaseManager
                .getInstance().getDAOFactory().getDownloadDAO(mContext);
        // The state is chosen in this order: a running download gives STOP, then a stored download
        // row for the active user gives UNLOAD, otherwise DOWNLOAD.
        if (mDownloadInProgress.contains(mCoverItem.getMagId())) {
            mTextView.setText(mContext.getString(R.string.stop_btn));
            mTextView.setTag(MagazineMenuConstants.MAGAZINE_STATE_ENUM.STOP);
            mProgressBar.setVisibility(VISIBLE);
        } else { // mag is already downloaded
            // Any row for the active user and this magazine id counts as downloaded; an empty list
            // means not downloaded.
            ArrayList<HashMap<String, String>> valueList = downloadDatabase.select(
                    DatabaseFacade.getActiveUserID(mContext),
                    mCoverItem.getMagId());
            if (valueList.size() != 0) {
                mTextView.setText(mContext.getString(R.string.unload_item));
                mTextView.setTag(MagazineMenuConstants.MAGAZINE_STATE_ENUM.UNLOAD);
                mImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.unloadrsnb));
            } else {// mag is not yet downloaded
                mTextView.setTag(MagazineMenuConstants.MAGAZINE_STATE_ENUM.DOWNLOAD);
                mTextView.setText(mContext.getString(R.string.download_item));
                mImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.downloadrsnb));
            }
        }

        // check if mag is already in magazineProgressBarMap
        final TempInterface mTemporaryDownload = DatabaseManager.getInstance().getDAOFactory().getTempDAO(
                ((Context) mMagazineOverviewDatasource)
                        .getApplicationContext());
        // True when the datasource's progress bar map already holds an entry for this magazine id.
        boolean inMagazineProgressMap = (((MagazineOverviewAbstract) mMagazineOverviewDatasource).getMagazineProgressBarMap().get(mCoverItem.getMagId()) == null) ? false : true;
        // A temp-table record for this magazine with no map entry yet means a download is pending,
        // so this view's bar is put into the map under the magazine id.
        if (mTemporaryDownload.select(mCoverItem.getMagId()).size() != 0 && !inMagazineProgressMap) {
            inMagazineProgressMap = true;
            ((MagazineOverviewAbstract) mMagazineOverviewDatasource).setMagazineProgressBarMap(mCoverItem.getMagId(),
                    mProgressBar);
        }

        if (((MagazineOverviewAbstract) mMagazineOverviewDatasource).getMagazineProgressBarMap() != null) { //get the progressbar of the current mag
            // Example: a magazine with a temp record and tag UNLOAD keeps UNLOAD but gets its bar
            // registered and its max set. With no map entry the bar is hidden whatever the tag.
            if (!inMagazineProgressMap) {
                mProgressBar.setVisibility(GONE);
            } else {
                ((MagazineOverviewAbstract) mMagazineOverviewDatasource).setMagazineProgressBarMap(
                        mCoverItem.getMagId(), mProgressBar);
                //set text and progresss bar visibility
                if ((MagazineMenuConstants.MAGAZINE_STATE_ENUM) mTextView.getTag() == MagazineMenuConstants.MAGAZINE_STATE_ENUM.DOWNLOAD) {
                    // Only DOWNLOAD turns into STOP here; an UNLOAD or STOP tag is kept. So a
                    // magazine with a temp record that is not yet stored ends with the stop label
                    // and a visible bar.
                    mTextView.setTag(MagazineMenuConstants.MAGAZINE_STATE_ENUM.STOP);
                    mTextView.setText(mContext.getString(R.string.stop_btn));
                    mProgressBar.setVisibility(VISIBLE);
                }
                // The maximum starts at the issue's download size until onUpdateProgress sets the
                // size it receives.
                mProgressBar.setMax(mCoverItem.getDownloadSize());
            }
        }
    }

    /**
     * When a download finishes, switch the item to the unload state
     *
     * @param magazineId The Id of the downloaded magazine
     */
    @Override
    public void downloadFinished(final String magazineId) {
        // Only the matching magazine changes this item. The bar is filled to the download size and
        // then hidden, and the label, tag and icon switch to UNLOAD.
        if (magazineId != null && mCoverItem.getMagId() != null
                && mCoverItem.getMagId().equals(magazineId)) {
            // init the current menu item
            mTextView.setText(mContext.getString(R.string.unload_item));
            mTextView.setTag(MagazineMenuConstants.MAGAZINE_STATE_ENUM.UNLOAD);
            mImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.unloadrsnb));
            mProgressBar.setProgress(mCoverItem.getDownloadSize());
            mProgressBar.setVisibility(GONE);
        }
        // Runs for every finished download, other magazines' included, so the grid is refreshed
        // either way.
        mMagazineOverviewDatasource.onGridStateChanged(true);
    }

    /**
     * Set progress of item for given magazine Id
     *
     * @param magazineId The magazine Id of the downloading magazine
     * @param progress The progress of the current download
     * @param downloadSize The maximum of the progress bar
     */
    @Override
    public void onUpdateProgress(final String magazineId, final int progress, final int downloadSize) {
        // Updates for other magazines, or updates that arrive before mCoverItem is set, are
        // ignored. The first matching update ends the indeterminate mode set by the DOWNLOAD
        // press.
        if (magazineId != null && mCoverItem != null && mCoverItem.getMagId() != null
                && mCoverItem.getMagId().equals(magazineId)) {
            if (mProgressBar.isIndeterminate()) {
                mProgressBar.setIndeterminate(false);
            }
            // The max is reset on every update, so the bar follows the size given with each call.
            // For example, progress 250 with a download size of 1000 shows a quarter.
            mProgressBar.setMax(downloadSize);
            mProgressBar.setProgress(progress);
        }
    }


    /**
     * Interface callbacks this item does not use are left empty or return fixed values: a null
     * cover list and a selected position of 0.
     */
    @Override
    public void setDataSource(MagazineOverviewDatasource dataSource) {

    }

    @Override
    public CoverItemList requestCoverItems() {
        return null;
    }

    @Override
    public void onCoverflowDownload(CoverItemList coverItems, int pos,
                                    boolean openMagazine) {

    }

    /**
     * fill in the downloadInProgressList and set the last item
     *
     * @param downloadInProgressList
     */
    @Override
    public void downloadInProgressList(
            final ArrayList<String> downloadInProgressList) {
        // Only an id that is contained switches the item to STOP. Its absence never reverts an
        // earlier STOP.
        mDownloadInProgress = downloadInProgressList;
        if (mDownloadInProgress.contains(mCoverItem.getMagId())) {
            mTextView.setText(mContext.getString(R.string.stop_btn));
            mTextView.setTag(MagazineMenuConstants.MAGAZINE_STATE_ENUM.STOP);
            mProgressBar.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onUndevidedCoverflowDownload(CoverItemList coverItems) {

    }

    /**
     * set the visibility of the progressbar to GONE, set the button text back to download, because the download ist stopped
     *
     * @param magazineId
     */
    @Override
    public void downloadStopped(final String magazineId) {
        // Acts for any magazineId and changes only the label text and the bar; the tag and the
        // icon stay as they were. The null checks cover calls made before init has found the
        // views.
        if (mTextView != null && mProgressBar != null) {
            mTextView.setText(mContext.getString(R.string.download_btn));
            mProgressBar.setVisibility(GONE);
        }
    }

    @Override
    public void onUnloadFinished(final String magId) {
        // Only refreshes the grid; the DOWNLOAD state was already set when the unload button was
        // pressed.
        mMagazineOverviewDatasource.onGridStateChanged(true);
    }

    @Override
    public int getSelectedPosition() {
        return 0;
    }

    @Override
    public void onRequestRefresh() {

    }

    @Override
    public void isBrandedApp(boolean isBranded) {

    }

    @Override
    public void downloadFailedNoInternetConnection(final String s) {

    }

    @Override
    public void downloadFailedXmlCorrupt(String s) {

    }
}
