/*
 * Shows the details view for a cover list. onCoverflowDownload inflates a view flipper holding a
 * CoverflowDetails view, sizes its top container and sets it up with the list. It then places the
 * flipper in the parent frame. When no activity is attached yet, this work waits until
 * onCreateView. Download, article index, product and refresh callbacks are then passed to that
 * CoverflowDetails, and dropped while none has been built. The hosting activity must be a
 * CoverManager, which is told when the view is created.
 */
package com.zenratra.keosklib.cover.details;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.AbstractDefaultViewFragment;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.cover.grid.GridFragment;
import com.zenratra.keosklib.serverapi.article.ArticlesOverviewApiCall;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;
import com.zenratra.keosklib.util.Util;

import java.util.ArrayList;

public class DetailsFragment extends AbstractDefaultViewFragment {
    /**
     * Padding in dp, taken from the screen width in portrait; it is turned into pixels first, so
     * at density 3 it removes 180 px.
     */
    private static final int WIDTH_PADDING = 60;

    /**
     * The grid_parent frame returned as this fragment's view; each non-empty load clears it before
     * adding a new flipper, so it holds at most one.
     */
    private ViewGroup mParentLayout;
    /**
     * Null until a non-empty list has been loaded; every forwarding callback checks it first.
     */
    private CoverflowDetails mCoverflowDetails;
    /**
     * Set together with mCoverItemList by onCoverflowDownload when no activity is attached, and
     * consumed by onCreateView.
     */
    private boolean mShouldLoadOnAttached = false;
    private CoverItemList mCoverItemList;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inner grid_parent frame, not the inflated root, becomes the returned view, and the
        // cast requires it to be a FrameLayout.
        View v = inflater.inflate(R.layout.cover_view_parent_layout, null);
        mParentLayout = (FrameLayout) v.findViewById(R.id.grid_parent);
        // The flag is cleared before the deferred load runs, so a second view never replays the
        // same list.
        if (mShouldLoadOnAttached) {
            mShouldLoadOnAttached = false;
            coverDownloadAction(mCoverItemList);
        }
        // Any other activity type ends in a RuntimeException, after any deferred load has already
        // run.
        if (!(getActivity() instanceof CoverManager))
            throw new RuntimeException("The getActivity() function should return a instance of CoverManager");
        ((CoverManager) getActivity()).onFragmentIsVisible(this, mTypeOfFragment);
        return mParentLayout;
    }

    @Override
    public void onCoverflowDownload(CoverItemList coverItemList) {
        // With no activity yet, inflating is impossible, so the newest list is kept and loaded when
        // the view is created; a later call before that replaces the earlier one.
        if (getActivity() == null) {
            mCoverItemList = coverItemList;
            mShouldLoadOnAttached = true;
        } else
            coverDownloadAction(coverItemList);
    }

    /**
     * Needs an attached activity, since both the inflater and the screen measurements come from
     * getActivity().
     */
    private void coverDownloadAction(CoverItemList coverItemList) {
        //Coverflow Details
        View temp = ((LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.coverflow_details_view_fliper, null);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // An empty list only clears the parent and leaves mCoverflowDetails unchanged, so later
        // callbacks still reach the details view built before.
        if (coverItemList.getCoverItems().size() <= 0) {
            mParentLayout.removeAllViews();
        } else {

            ViewFlipper viewFlipper = (ViewFlipper) temp
                    .findViewById(R.id.viewFlipper);
            this.mCoverflowDetails = (CoverflowDetails) viewFlipper.findViewById(R.id.coverflow_detailes);
            RelativeLayout mCoverFlowDetailsUpContainer = (RelativeLayout) viewFlipper.findViewById(R.id.coverflow_details_top);

            // Landscape keeps the details view width; portrait uses screen width minus padding,
            // e.g. 1080 px minus 180 px at density 3 gives 900 px.
            int v = Util.getDetailsViewWidth(getActivity());
            if (Util.deviceIsInPortrait(getActivity())) {
                v = Util.getScreenWidth(getActivity(), true) - Util.convertDpToPx(getActivity(), WIDTH_PADDING);
            }

            // The width is set only when the container already has layout params; otherwise it
            // keeps its layout size.
            if (mCoverFlowDetailsUpContainer.getLayoutParams() != null)
                mCoverFlowDetailsUpContainer.getLayoutParams().width = v;


            // Only the first cover item goes to setup; the whole list is handed over later through
            // setCoverItemList.
            this.mCoverflowDetails.setup(coverItemList.getCoverItems().get(0));
            mMagazineOverviewDatasource.runPendingDownloads();
            // Handles a load with an activity attached but before onCreateView has built the
            // parent frame.
            if (mParentLayout == null) {
                View view = getActivity().getLayoutInflater().inflate(R.layout.cover_view_parent_layout, null);
                mParentLayout = (FrameLayout) view.findViewById(R.id.grid_parent);
            }

            // The previous flipper is removed, so a new download replaces the details shown.
            mParentLayout.removeAllViews();
            mParentLayout.addView(temp, params);
            // Advances the freshly inflated flipper one child past its first.
            viewFlipper.showNext();
            // Only the DEFAULT fragment type clears the category title before the data is shown.
            if (mTypeOfFragment == GridFragment.TypeOfFragment.DEFAULT)
                mMagazineOverviewDatasource.setCategoryTitle("");
            this.mCoverflowDetails.setCoverItemList(coverItemList);
            // Runs after setCoverItemList, so the view is filled with the list just loaded.
            this.mCoverflowDetails.setDataInView(mMagazineOverviewDatasource);

        }
    }

    @Override
    public void downloadInProgressList(ArrayList<String> downloadInProgress) {
        // Like each callback below, this is dropped while no details view exists.
        if (this.mCoverflowDetails != null) {
            this.mCoverflowDetails.downloadInProgressList(downloadInProgress);
        }
    }

    @Override
    public void downloadFailedNoInternetConnection(String magazineId) {
        // A missing connection is reported to the view as a stopped download, the same as
        // downloadStopped.
        if (this.mCoverflowDetails != null)
            this.mCoverflowDetails.downloadStopped(magazineId);
    }

    @Override
    public void downloadFailedXmlCorrupt(String magazineId) {
        // Corrupt XML is also reported as a stopped download.
        if (this.mCoverflowDetails != null)
            this.mCoverflowDetails.downloadStopped(magazineId);
    }


    @Override
    public void downloadFinished(String magazineId) {
        if (this.mCoverflowDetails != null)
            this.mCoverflowDetails.downloadFinished(magazineId);
    }

    @Override
    public void downloadStopped(String magazineId) {
        if (this.mCoverflowDetails != null)
            this.mCoverflowDetails.downloadStopped(magazineId);
    }

    @Override
    public void onUnloadFinished(String magazineId) {
        if (this.mCoverflowDetails != null)
            this.mCoverflowDetails.onUnloadFinished(magazineId);
    }

    @Override
    public void onRefreshRequest() {
        if (this.mCoverflowDetails != null)
            this.mCoverflowDetails.onRequestRefresh();
    }

    @Override
    public void onUpdateProgress(String magazineId, int data, int unzipProgress) {
        if (this.mCoverflowDetails != null)
            this.mCoverflowDetails.onUpdateProgress(magazineId, data, unzipProgress);
    }

    @Override
    public void onGroupCoversDownloadFinished(CoverItemList coverItems) {
        if (this.mCoverflowDetails != null)
            this.mCoverflowDetails.onGroupDownloadFinished(coverItems);
    }

    @Override
    public void onGroupCoversDownloadFailed() {
        if (this.mCoverflowDetails != null)
            this.mCoverflowDetails.onGroupDownloadFailed();
    }

    @Override
    public void onArticleIndexDownloadFinished(
            ArticlesOverviewApiCall.ArticlesOverviewResponse articleOverviewResponse) {
        if (this.mCoverflowDetails != null)
            this.mCoverflowDetails.onArticleIndexDownloadFinished(articleOverviewResponse);
    }

    @Override
    public void onArticleIndexCallNeedsToBeSentAgain() {
        if (this.mCoverflowDetails != null)
            this.mCoverflowDetails.onArticleIndexCallNeedsToBeSentAgain();
    }

    @Override
    public void onArticleIndexDownloadFailed() {
        if (this.mCoverflowDetails != null)
            this.mCoverflowDetails.onArticleIndexDownloadFailed();
    }

    @Override
    public void onMagazineProductsRecived(MagazineProductsApiCall.MagazineProductsResponse response) {
        if (this.mCoverflowDetails != null) {
            // The loading animation is stopped only when a details view exists to take the
            // products.
            Util.stopLoadingAnimation();
            this.mCoverflowDetails.onMagazineProductsReceived(response);
        }
    }
}
