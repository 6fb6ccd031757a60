package com.zenratra.keosklib.cover.details;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.cover.interfaces.MagazineOverviewDatasource;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.download.ImageDownloader;
import com.zenratra.keosklib.payment.AbstractPaymentService;
import com.zenratra.keosklib.serverapi.article.ArticleSummary;
import com.zenratra.keosklib.serverapi.article.ArticleSummaryList;
import com.zenratra.keosklib.serverapi.article.ArticlesOverviewApiCall;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.CustomFonts;
import com.zenratra.keosklib.util.Dimensions;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.util.Util;
import com.zenratra.keosklib.viewer.smarticle.helper.EllipsizingTextView;

import database.Purchase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Class handling coverflow details view
 */
public class CoverflowDetails extends RelativeLayout {

    /**
     * Related CoverItem
     */
    private CoverItem mCoverItem;

    /**
     * CoverList Object passed if we came via Archive from Userlib("Mein Kiosk")
     */
    private CoverItemList mCoverItemList;

    private CoverItemList mPreviousIssuesCoverList;
    /**
     * Magazine Overview Datasource
     */
    private MagazineOverviewDatasource mMagazineOverviewDatasource;

    /**
     * Download Progress Bar
     */
    private ProgressBar mProgressBar;

    /**
     * Title
     */
    private EllipsizingTextView mTitle;

    /**
     * Description Text
     */
    private EllipsizingTextView mDescription;

    /**
     * Archive button
     */
    private Button mArchiveButton;

    /**
     * Index button
     */
    private Button mIndexButton;

    /**
     * List view containing articles
     */
    private ListView mListView;

    /**
     * Grid view containing previous issues
     */
    private GridView mGridView;

    /**
     * Magazine image
     */
    private ImageViewOverlay mImage;

    /**
     * Download button click listener
     */
    private OnClickListener mDownloadButtonClickListener;

    /**
     * DetailsPurchase class, handling download, unload and buy scenario
     */
    private DetailsPurchase mDetailsPurchase;

    /**
     * Download in progress list
     */
    private ArrayList<String> mDownloadInPorgress;

    /**
     * List of product infos containing detailed informations about products
     */
    protected ArrayList<AbstractPaymentService.ProductInfoResult> mProductInfoResults;

    /**
     * True, if we need to reload data from the server
     */
    private boolean mShouldReloadData = true;

    /**
     * Image width (necessary for 7" tablets) - -1 if not modified
     */
    private int mImageWidth = -1;

    /**
     * Image height (necessary for 7" tablets) - -1 if not modified
     */
    private int mImageHeight = -1;

    /**
     * Refresh buttons on the next progress update after a status change
     */
    private boolean mShouldRefreshButtons = true;

    /**
     * ID for the time tracking event
     */
    private String mDetailsTimeTrackingID = null;

    /**
     * ImageDownloader
     */
    private ImageDownloader mImageDownloader;

    public CoverflowDetails(Context context, AttributeSet attrs) {
        super(context, attrs);

        //initialize imagedownloader if not in edit mode
        if (!isInEditMode()) {
            // The file stays null when external storage is not mounted, and the downloader is then
            // created without a cover folder.
            File destinatioFile = null;
            try {
                destinatioFile = Paths.createFolder(Paths.getPath(context, Paths.PathType.COVERS, null));
            } catch (Paths.MediaNotMountedException e) {
                e.printStackTrace();
            }
            mImageDownloader = new ImageDownloader(true, destinatioFile, 50, 30, -1, null);

        }
    }

    /**
     * Setup with data
     *
     * @param coverItem Cover item
     */
    public void setup(CoverItem coverItem) {

        //save cover item
        mCoverItem = coverItem;

        //apply custom fonts
        TextView singleIssueLabel = (TextView) findViewById(R.id.details_view_single_issue_label);
        TextView aboLabel = (TextView) findViewById(R.id.details_view_subscription_label);
        TextView pakLabel = (TextView) findViewById(R.id.details_view_pak_label);
        singleIssueLabel.setTypeface(CustomFonts.getCustomFont(getContext(), CustomFonts.CustomFontsType.ARMATA));
        aboLabel.setTypeface(CustomFonts.getCustomFont(getContext(), CustomFonts.CustomFontsType.ARMATA));
        pakLabel.setTypeface(CustomFonts.getCustomFont(getContext(), CustomFonts.CustomFontsType.ARMATA));

        mImage = (ImageViewOverlay) findViewById(R.id.imageUp);
        mTitle = (EllipsizingTextView) findViewById(R.id.txtTitleUp);
        mDescription = (EllipsizingTextView) findViewById(R.id.txtContent);
        mTitle.setTypeface(CustomFonts.getCustomFont(getContext(), CustomFonts.CustomFontsType.ARMATA));
        mTitle.setEllipsis(" \u2026");
        mTitle.setMinTextSize(12.0f);
        mDescription.setTypeface(CustomFonts.getCustomFont(getContext(), CustomFonts.CustomFontsType.ARMATA));
        mDescription.setEllipsis(" \u2026");
        mIndexButton = (Button) findViewById(R.id.indexButton);
        mArchiveButton = (Button) findViewById(R.id.archiveButton);
        mIndexButton.setTypeface(CustomFonts.getCustomFont(getContext(), CustomFonts.CustomFontsType.OSWALD_LIGHT_FONT));
        mArchiveButton.setTypeface(CustomFonts.getCustomFont(getContext(), CustomFonts.CustomFontsType.OSWALD_LIGHT_FONT));
        mListView = (ListView) findViewById(R.id.details_view_list);
        mGridView = (GridView) findViewById(R.id.details_view_grid);
        // Grid columns are 176 dp wide by default. 7" tablets override this with 117 dp further
        // down.
        mGridView.setColumnWidth(Util.convertDpToPx(getContext(), Dimensions.DETAILS_GRID_ITEM_VIEW_WIDTH));
        LayoutParams imageParams = (LayoutParams) mImage.getLayoutParams();

        //special handling for 7" tablets
        if (Util.getDeviceDiagonalSize(getContext()) == 7) {

            //resize imageview
            if (imageParams != null) {
                // These are the current layout params, which already hold the reduced size after
                // the first resize.
                int width = imageParams.width;
                int height = imageParams.height;
                //first time resize
                if (width != mImageWidth || height != mImageHeight) {
                    // On 7" tablets the cover is shrunk to two thirds of its layout size, e.g.
                    // 300x450 px becomes 200x300. setup() runs again for every grid tap, and the
                    // layout params then already hold the shrunk size. Because those values equal
                    // the stored mImageWidth/mImageHeight, the check fails and the image is not
                    // shrunk a second time.
                    mImageWidth = (int) (width / 1.5);
                    mImageHeight = (int) (height / 1.5);
                    imageParams.width = mImageWidth;
                    imageParams.height = mImageHeight;
                }
            }

            //only 3 lines
            mDescription.setMaxLines(3);

            //scale grid view
            mGridView.setColumnWidth(Util.convertDpToPx(getContext(), 117));
        }
        // The progress bar and both lists start hidden. They become visible only through download
        // progress, the tab buttons or the finished callbacks.
        mProgressBar = (ProgressBar) findViewById(R.id.details_view_download_progress_bar);
        Util.setProgressBarBackground(mProgressBar);
        mProgressBar.setVisibility(INVISIBLE);
        mListView.setVisibility(INVISIBLE);
        mGridView.setVisibility(INVISIBLE);
        mImage.setOverlayType(1);

        if (coverItem.isForSale()) {
            // An issue that is for sale offers a preview until a local purchase record exists for
            // its magazine id. Free issues always offer reading.
            if (!DatabaseFacade.wasMagazinePurchased(null, getContext(), coverItem.getMagId()))
                mImage.setOverlayText(getResources().getString(R.string.preview_btn));
            else
                mImage.setOverlayText(getResources().getString(R.string.read_btn));
        } else
            mImage.setOverlayText(getResources().getString(R.string.read_btn));
        mImageDownloader.downloadImage(coverItem.getSmallCoverUrl(), mImage, null, null, null, 0);
        mTitle.setText(coverItem.getTitle());
        mDescription.setText(coverItem.getDescription());
        // This listener is handed to DetailsPurchase in setDataInView(), so setup() must run
        // first.
        mDownloadButtonClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {

                Button downloadButton = (Button) v;

                //pass request to datasource if CoverItem set
                if (mCoverItem != null) {

                    // The button's label is the only download state kept here. The tapped action
                    // is chosen by comparing the text, so the labels set below must match the
                    // string resources exactly.
                    if (downloadButton.getText().equals(getContext().getString(R.string.download_btn))) {
                        mMagazineOverviewDatasource.onDownloadButtonPressed(mCoverItem);
                        // The bar stays indeterminate until the first onUpdateProgress call for
                        // this magazine switches it to determinate.
                        mProgressBar.setIndeterminate(true);
                        mProgressBar.setVisibility(VISIBLE);
                        downloadButton.setText(getContext().getString(R.string.stop_btn));
                        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_DETAILS_DOWNLOAD, null, 0);
                    } else if (downloadButton.getText().equals(getContext().getString(R.string.stop_btn))) {
                        mMagazineOverviewDatasource.onStopButtonPressed(mCoverItem);
                        downloadButton.setText(getContext().getString(R.string.download_btn));
                        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_DETAILS_DOWNLOAD_STOP, null, 0);
                    } else if (downloadButton.getText().equals(getContext().getString(R.string.unload_btn))) {
                        mMagazineOverviewDatasource.onUnloadButtonPressed(mCoverItem);
                        downloadButton.setText(getContext().getString(R.string.download_btn));
                        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_DETAILS_UNLOAD, null, 0);
                    }
                }
            }
        };
    }

    /**
     * Set data into view
     *
     * @param magazineOverviewDatasource Datasource
     */
    public void setDataInView(final MagazineOverviewDatasource magazineOverviewDatasource) {

        //store datasource reference
        mMagazineOverviewDatasource = magazineOverviewDatasource;

        //get viewflipper
        ViewFlipper flipContainerLayout = (ViewFlipper) findViewById(R.id.details_viewflipper);

        //instantiate details buy
        mDetailsPurchase = new DetailsPurchase(getContext(), mDownloadButtonClickListener, mCoverItem, flipContainerLayout, mMagazineOverviewDatasource.getDownloadInProgressList());

        //request products to display prices on the buttons if not in showroom
        if (!AppConfig.getInstance().isInShowroom())
            magazineOverviewDatasource.onMagazineProductRequested(mCoverItem);

        //display index button if necessary
        boolean showIndex = false;
        if (mCoverItem.isArticlesEnabled()) {

            //if index is disabled, only show it for issues not for sale
            if (!AppConfig.getInstance().isIndexDisabled())
                showIndex = true;
            else if (!mCoverItem.isForSale())
                showIndex = true;

            //only display local article index if necessary
            if (showIndex) {
                mIndexButton.setVisibility(VISIBLE);
                magazineOverviewDatasource.onArticleIndexRequest(mCoverItem);
            }

            //select correct button if activity needs to reload data
            if (mShouldReloadData) {
                // The index tab is only forced to selected on a full reload. A re-setup from a
                // grid tap keeps the tab the user chose.
                mIndexButton.setSelected(true);
                mArchiveButton.setSelected(false);
            }

            //start timetracking for details view
            mDetailsTimeTrackingID = TrackingManager.getInstance().startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.PAGE_HOME_DETAILS, null);
        } else
            mIndexButton.setVisibility(INVISIBLE);

        //show archive index if necessary
        if (mCoverItem.hasEarlierIssues() || mCoverItemList != null) {
            mArchiveButton.setVisibility(VISIBLE);

            //only download local archive if necessary
            if (!showIndex && (mShouldReloadData || mCoverItemList != null)) {

                // A list passed in from the user library is used directly, with no server request.
                if (mCoverItemList != null)
                    onGroupDownloadFinished(mCoverItemList);
                else
                    magazineOverviewDatasource.onShowGroupPressed(mCoverItem.getGroupExternalId());

                mArchiveButton.setSelected(true);
                mIndexButton.setSelected(false);

                //start timetracking for the details view
                mDetailsTimeTrackingID = TrackingManager.getInstance().startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.PAGE_HOME_DETAILS, null);
            }
        }

        //set onclick listener for the archive button - switches from index to archive list in the view
        mArchiveButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                //fetch archive
                if (mCoverItemList != null)
                    onGroupDownloadFinished(mCoverItemList);
                else
                    magazineOverviewDatasource.onShowGroupPressed(mCoverItem.getGroupExternalId());
                mGridView.setVisibility(VISIBLE);
                mListView.setVisibility(GONE);
                mArchiveButton.setSelected(true);
                mIndexButton.setSelected(false);
                TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_DETAILS_ARCHIVE, null, 0);
            }
        });

        //set onclick listener for index button - switches from archive to index list in the view
        mIndexButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListView.setVisibility(VISIBLE);
                mGridView.setVisibility(GONE);
                mIndexButton.setSelected(true);
                mArchiveButton.setSelected(false);
                TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_DETAILS_INDEX, null, 0);
            }
        });


        //set onclick listener for image view - opens magazine viewer
        mImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                magazineOverviewDatasource.onReadMagazineRequest(mCoverItem);
                TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_DETAILS_COVER_TAP, null, 0);
            }
        });

        // The next call reloads data by default, unless a caller clears this flag first, as the
        // grid click handler does.
        mShouldReloadData = true;
    }

    /**
     * Process received group by hooking it up to the grid view
     *
     * @param coverItems Previous issues of the group
     */
    public void onGroupDownloadFinished(final CoverItemList coverItems) {
        // The group is stored so that onRequestRefresh() can mark purchased issues in it later.
        mPreviousIssuesCoverList = coverItems;
        GridViewAdapter adapter;
        // When an archive list from the user library is set, the grid always shows that list
        // unless coverItems is that same list. The item click listener below still indexes
        // coverItems, not the adapter's list.
        if ((mCoverItemList != null)) {
            if (mCoverItemList == coverItems) {
                adapter = new GridViewAdapter(getContext(), mPreviousIssuesCoverList);
            } else
                adapter = new GridViewAdapter(getContext(), mCoverItemList);
        } else
            adapter = new GridViewAdapter(getContext(), mPreviousIssuesCoverList);

        mGridView.setAdapter(adapter);

        //display details when grid item is tapped
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position past the end of the list is clamped to the last cover item instead of
                // being used as an index.
                int coverItemsSize = coverItems.getCoverItems().size();
                if (position >= coverItemsSize)
                    mCoverItem = coverItems.getCoverItems().get(coverItemsSize - 1);
                else
                    mCoverItem = coverItems.getCoverItems().get(position);

                //setup view with item again
                setup(mCoverItem);
                // setDataInView() sets mShouldReloadData back to true when it finishes. Clearing
                // it just before the call keeps the current tab selection. It also stops the
                // archive from being fetched again while the grid is already showing.
                mShouldReloadData = false;
                setDataInView(mMagazineOverviewDatasource);
                mGridView.setVisibility(VISIBLE);

                // mDetailsPurchase is rebuilt by setDataInView() with mCoverItem. It is updated
                // again here so its buttons match the newly tapped issue.
                if (mDetailsPurchase != null) {
                    mDetailsPurchase.setCoverItem(mCoverItem);
                    mDetailsPurchase.refreshButtons();
                }

                TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_DETAILS_ARCHIVE_GRID_TAP, null, 0);
            }
        });
        mGridView.setVisibility(VISIBLE);

        //stop timetracking
        if (mDetailsTimeTrackingID != null) {
            TrackingManager.getInstance().stopTimeTrackingEvent(mDetailsTimeTrackingID, false);
            mDetailsTimeTrackingID = null;
        }
    }

    /**
     * Called by service, if download from server of last group failed
     */
    public void onGroupDownloadFailed() {

        //stop time tracking with error parameter set
        if (mDetailsTimeTrackingID != null) {
            // The error flag is passed as true so the tracked duration is recorded as a failed
            // load.
            TrackingManager.getInstance().stopTimeTrackingEvent(mDetailsTimeTrackingID, true);
            mDetailsTimeTrackingID = null;
        }
    }

    /**
     * Magazine Product Information was requested from server via API and block now available and can started the requesting of  product infos via platform api
     *
     * @param magazineProducts Server response
     */
    public void onMagazineProductsReceived(MagazineProductsApiCall.MagazineProductsResponse magazineProducts) {

        //update products in purchase handler
        if (mDetailsPurchase != null)
            mDetailsPurchase.setMagazineProducts(magazineProducts);
    }

    /**
     * Index download successfull
     *
     * @param articleOverviewResponse Received article summary list
     */
    public void onArticleIndexDownloadFinished(ArticlesOverviewApiCall.ArticlesOverviewResponse articleOverviewResponse) {

        //process response and hook up to our list view
        final ArticleSummaryList adlessArticleSummaryList = removeAdsFromArticleSummaryList(articleOverviewResponse.getArticleSummaryList());
        // The adapter and the click handler share the same ad-free list, so a tapped position maps
        // to the right article.
        ListViewAdapter adapter = new ListViewAdapter(getContext(), adlessArticleSummaryList, mCoverItem.getMagId());
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                //get article object
                String articleExternalId = adlessArticleSummaryList.getArticles().get(position).getExternalId();

                //send read smarticle request to datasource
                mMagazineOverviewDatasource.onReadSmarticleRequest(mCoverItem, articleExternalId);

                TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_DETAILS_INDEX_LIST_TAP, null, 0);
            }

        });
        mListView.setVisibility(VISIBLE);
        // The loading animation is stopped here, whether or not the resulting list is empty.
        Util.stopLoadingAnimation();

        //stop timetracking
        if (mDetailsTimeTrackingID != null) {
            TrackingManager.getInstance().stopTimeTrackingEvent(mDetailsTimeTrackingID, false);
            mDetailsTimeTrackingID = null;
        }

    }

    /**
     * Called by service, if the API call needs to be sent again
     */
    public void onArticleIndexCallNeedsToBeSentAgain() {
        // The request is resent for the item currently displayed, which may differ from the one
        // that triggered the original call.
        mMagazineOverviewDatasource.onArticleIndexRequest(mCoverItem);
    }

    /**
     * Article index download unsuccesful, service call failed
     */
    public void onArticleIndexDownloadFailed() {

        //stop timetracking
        if (mDetailsTimeTrackingID != null) {
            // A failed index download still closes the tracking event without the error flag,
            // unlike a failed group download.
            TrackingManager.getInstance().stopTimeTrackingEvent(mDetailsTimeTrackingID, false);
            mDetailsTimeTrackingID = null;
        }
    }

    /**
     * Invoked by activity, if download is finished
     *
     * @param magId CoverItem magID
     */
    public void downloadFinished(String magId) {

        if (mCoverItem.getMagId().equals(magId)) {

            //reset progressbar
            mProgressBar.setVisibility(INVISIBLE);

            //update buttons
            if (mDetailsPurchase != null)
                mDetailsPurchase.onDownloadFinished();
            mShouldRefreshButtons = true;
        }

        // The grid is refreshed for every magazine id, not just the displayed one, because its
        // cells can show the state of other issues.
        GridViewAdapter gridAdapter = (GridViewAdapter) mGridView.getAdapter();
        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Invoked by activity, if download was stopped
     *
     * @param magId CoverItem magID
     */
    public void downloadStopped(String magId) {

        if (mCoverItem.getMagId().equals(magId)) {
            //update buttons
            if (mDetailsPurchase != null) {
                // The in-progress list is fetched again so the stopped magazine no longer counts
                // as downloading when the buttons are redrawn.
                mDetailsPurchase.setDownloadInProgressList(mMagazineOverviewDatasource.getDownloadInProgressList());
                mDetailsPurchase.refreshButtons();
            }
            mProgressBar.setVisibility(INVISIBLE);
            mShouldRefreshButtons = true;
        }

        // The grid is refreshed for any magazine id, since its cells may show other issues.
        GridViewAdapter gridAdapter = (GridViewAdapter) mGridView.getAdapter();
        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Invoked by activity, if package of active product  is unloaded
     *
     * @param magId CoverItem magID
     */
    public void onUnloadFinished(String magId) {

        // A for-sale issue asks for its products again, and the purchase buttons are then updated
        // when onMagazineProductsReceived arrives. Free issues refresh their buttons at once.
        if (mCoverItem.getMagId().equals(magId)) {
            //update buttons
            if (mCoverItem.isForSale())
                mMagazineOverviewDatasource.onMagazineProductRequested(mCoverItem);
            else if (mDetailsPurchase != null)
                mDetailsPurchase.refreshButtons();

            mShouldRefreshButtons = true;
        }
        // The grid is refreshed for any magazine id, since its cells may show other issues.
        GridViewAdapter gridAdapter = (GridViewAdapter) mGridView.getAdapter();
        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Invoked by activity, update download progress information
     *
     * @param magId           Magazine ID
     * @param progress        Current progress
     * @param filesToDownload Amount of files to download for this magazine
     */
    public void onUpdateProgress(String magId, int progress, int filesToDownload) {

        if (mCoverItem.getMagId().equals(magId)) {

            // This leaves the indeterminate state entered when the download button was pressed.
            if (mProgressBar.isIndeterminate())
                mProgressBar.setIndeterminate(false);

            // The maximum is set before the progress because ProgressBar clamps the progress to
            // the current maximum. Setting it the other way round would cut off the value when the
            // file count grows.
            mProgressBar.setMax(filesToDownload);
            mProgressBar.setProgress(progress);
            mProgressBar.setVisibility(VISIBLE);

            //update buttons
            if (mDetailsPurchase != null && mShouldRefreshButtons) {
                // Buttons are refreshed only once per status change. The flag is set to true again
                // by the finish, stop, unload and refresh handlers.
                mDetailsPurchase.refreshButtons();

                //do not update buttons on every progress update, just the first progress update after a status change
                mShouldRefreshButtons = false;
            }
        }
    }

    /**
     * Set current download in progress list into details
     *
     * @param downloadInProgress ArrayList
     */
    public void downloadInProgressList(ArrayList<String> downloadInProgress) {

        //save download current download in progress list
        mDownloadInPorgress = downloadInProgress;

        //set download in progress list into details view
        if (mDetailsPurchase != null)
            mDetailsPurchase.setDownloadInProgressList(mDownloadInPorgress);

    }

    /**
     * Set purchase flag to false if it was bought, so we can unlock that items for the user
     *
     * @param coverItemList CoverItemList
     */
    private void setPurchasedCovers(final CoverItemList coverItemList) {
        // getPurchases fills in the status of this response. The purchases are only used when that
        // status is SUCCESS.
        DatabaseFacade.DatabaseResponse response = new DatabaseFacade.DatabaseResponse();
        List<Purchase> purchases = DatabaseFacade.getPurchases(response, getContext());

        //only process with valid data
        if (response.status == DatabaseFacade.Status.SUCCESS && purchases != null && coverItemList != null) {

            //get cover item list from cover item list
            List<CoverItem> coverItemsList = coverItemList.getCoverItems();

            //unlock cover if we found local purchase
            for (Purchase purchase : purchases) {
                // Every purchase is checked against every cover item. Any matching magazine id
                // marks the item as not for sale, so duplicate purchases have no further effect.
                for (CoverItem coverItem : coverItemsList) {
                    if (coverItem.getMagId().equals(purchase.getMagID()))
                        coverItem.setForSale(false);
                }
            }
        }
    }

    /**
     * Refresh purchase state, buttons, cover overlay and grid view
     */
    public void onRequestRefresh() {

        //request again to get state of all local packages
        if (mCoverItem.isForSale())
            mMagazineOverviewDatasource.onMagazineProductRequested(mCoverItem);
        else if (mDetailsPurchase != null)
            mDetailsPurchase.refreshButtons();

        //reset buy state locally
        if (mPreviousIssuesCoverList != null)
            setPurchasedCovers(mPreviousIssuesCoverList);

        //update default image overlay
        mImage.setOverlayType(1);
        if (mCoverItem.isForSale()) {
            // The same overlay rule as in setup() applies: for-sale issues show preview until a
            // purchase is stored locally.
            if (!DatabaseFacade.wasMagazinePurchased(null, getContext(), mCoverItem.getMagId()))
                mImage.setOverlayText(getResources().getString(R.string.preview_btn));
            else
                mImage.setOverlayText(getResources().getString(R.string.read_btn));
        } else
            mImage.setOverlayText(getResources().getString(R.string.read_btn));

        //allow status refresh
        mShouldRefreshButtons = true;

        //refresh grid view
        GridViewAdapter gridAdapter = (GridViewAdapter) mGridView.getAdapter();
        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Remove ads from article summary list
     *
     * @param articleSummaryList ArticleSummaryList
     * @return List of article summary objects minus ad objects flagged
     */
    private ArticleSummaryList removeAdsFromArticleSummaryList(ArticleSummaryList articleSummaryList) {

        //create new list
        ArrayList<ArticleSummary> adlessArticleSummaryArray = new ArrayList<>();

        //add only non ad articles
        for (ArticleSummary articleSummary : articleSummaryList.getArticles()) {
            // Ads are dropped so that list positions match the filtered adapter. The item click
            // handler indexes this same filtered list.
            if (!articleSummary.isIsAd())
                adlessArticleSummaryArray.add(articleSummary);
        }

        //create new article summary list object
        ArticleSummaryList adlessArticleSummaryList = new ArticleSummaryList(adlessArticleSummaryArray, articleSummaryList.getExternalId(), articleSummaryList.getTitle(), articleSummaryList.getDescription(), articleSummaryList.getPublishTimestamp(), articleSummaryList.getPageCount(), articleSummaryList.getArticleCount(), articleSummaryList.isArticlesEnabled(), articleSummaryList.getRating(), articleSummaryList.getRatingCount(), articleSummaryList.getVideoCount(), articleSummaryList.getAudioCount(), articleSummaryList.getGalleryCount(), articleSummaryList.getCoverImageUrl());

        return adlessArticleSummaryList;
    }

    /**
     * This must be set before setDataInView() for the archive button and the initial archive load
     * to use this list instead of a server request.
     */
    public void setCoverItemList(CoverItemList coverItemList) {
        this.mCoverItemList = coverItemList;
    }
}
