package com.zenratra.keosklib.cover.coverflow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.AbstractDefaultViewFragment;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.cover.grid.GridFragment;
import com.zenratra.keosklib.serverapi.article.ArticlesOverviewApiCall;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;
import com.zenratra.keosklib.util.Util;

import java.util.ArrayList;

/**
 * Coverflow fragment that hosts the coverflow view
 */
public class CoverflowFragment extends AbstractDefaultViewFragment {
	
	/**
	 * The parent layout that contains the coverflow view
	 */
	private ViewGroup mParentLayout;

	private CoverflowView mCoverflowView = null;

	private CoverItemList mCoverItemList;
	
	// this boolean is used to know whether we can start data initialization or not
	private boolean mShouldLoadOnAttached = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.cover_view_parent_layout, null);

		mParentLayout = (FrameLayout) view.findViewById(R.id.grid_parent);

		// The flag is cleared before building the view so a second view does not add the
		// coverflow twice.
		if (mShouldLoadOnAttached) {
			mShouldLoadOnAttached = false;
			coverDownloadAction(mCoverItemList);
		}

		// The hosting activity must implement CoverManager; later casts in this class rely on
		// that.
		if(!(getActivity() instanceof CoverManager)){
			throw new RuntimeException("The getActivity() function should return a instance of CoverManager");
		}
		((CoverManager)getActivity()).onFragmentIsVisible(this, mTypeOfFragment);

		return mParentLayout;
	}
	/**
	 * The cover list can arrive while the fragment is detached, in which case it is stored and
	 * applied when the view is created.
	 */
	@Override
	public void onCoverflowDownload(CoverItemList coverItemList) {
		if (getActivity() == null) {
			mCoverItemList = coverItemList;
			mShouldLoadOnAttached = true;
		} else {
			coverDownloadAction(coverItemList);
		}
	}

	private void coverDownloadAction(CoverItemList coverItemList) {
		((CoverManager)getActivity()).setIsCoverflowOpen(true);
		// A new view is inflated each time and replaces the coverflow shown before.
		mCoverflowView= (CoverflowView) (getActivity().getLayoutInflater().inflate(R.layout.coverflow_parent_layout, null));
		// -1 as the initial position means no page matches it, so no item is opened automatically.
		mCoverflowView.createPager(coverItemList, mMagazineOverviewDatasource, -1);
		if(mTypeOfFragment == GridFragment.TypeOfFragment.DEFAULT){
			// In the DEFAULT fragment type the category title is cleared.
			mMagazineOverviewDatasource.setCategoryTitle("");
		}
		mParentLayout.removeAllViews();
		mParentLayout.addView(mCoverflowView);
	}

	@Override
	public void onRefreshRequest() {
		// All callbacks below ignore events that arrive before the coverflow view exists.
		if(mCoverflowView != null)
			mCoverflowView.onRequestRefresh();
	}

	@Override
	public void downloadInProgressList(ArrayList<String> downloadInProgress) {
		if(mCoverflowView != null)
			mCoverflowView.downloadInProgressList(downloadInProgress);
	}

	@Override
	public void downloadFailedNoInternetConnection(String magId) {
		//stop download progress animation
		if(mCoverflowView != null)
			mCoverflowView.downloadStopped(magId);
	}

	@Override
	public void downloadFailedXmlCorrupt(String magId) {
		// stop download progress animation
		if(mCoverflowView != null)
			mCoverflowView.downloadStopped(magId);

	}

	@Override
	public void downloadFinished(String magId) {
		// update states of covers
		if(mCoverflowView != null)
			mCoverflowView.downloadFinished(magId);
	}

	@Override
	public void downloadStopped(String magId) {

		if(mCoverflowView != null)
			mCoverflowView.downloadStopped(magId);
	}

	@Override
	public void onUnloadFinished(String magId) {
		if(mCoverflowView != null)
			mCoverflowView.onUnloadFinished(magId);
	}

	@Override
	public void onUpdateProgress(String magId, int progress,int filesToDownload) {
		if(mCoverflowView != null)
			mCoverflowView.onUpdateProgress(magId,progress, filesToDownload);
	}

	@Override
	public void onGroupCoversDownloadFinished(CoverItemList coverItems) {

		if (mCoverflowView != null) {
			mCoverflowView.onGroupDownloadFinished(coverItems);
		}

	}

	@Override
	public void onGroupCoversDownloadFailed() {

		if (mCoverflowView != null) {
			mCoverflowView.onGroupDownloadFailed();
		}

	}

	@Override
	public void onArticleIndexDownloadFinished(ArticlesOverviewApiCall.ArticlesOverviewResponse articleOverviewResponse) {

		if (mCoverflowView != null) {
			mCoverflowView
					.onArticleIndexDownloadFinished(articleOverviewResponse);
		}

	}
	
	@Override
	public void onArticleIndexCallNeedsToBeSentAgain() {

		if (mCoverflowView != null) {
			mCoverflowView.onArticleIndexCallNeedsToBeSentAgain();
		}

	}

	@Override
	public void onArticleIndexDownloadFailed() {

		if (mCoverflowView != null) {
			mCoverflowView.onArticleIndexDownloadFailed();
		}

	}

	@Override
	public void onMagazineProductsRecived(MagazineProductsApiCall.MagazineProductsResponse response) {
		if(mCoverflowView != null){
			// The loading animation is stopped only when a view exists to receive the products.
			Util.stopLoadingAnimation();
			mCoverflowView.onMagazineProductsRecived(response);
		}
	}
}
