package com.zenratra.keosklib.cover.coverflow;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.cover.details.CoverflowDetails;
import com.zenratra.keosklib.cover.interfaces.MagazineOverviewDatasource;
import com.zenratra.keosklib.serverapi.article.ArticlesOverviewApiCall;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.Util;

import java.util.ArrayList;

/**
 * The views that holds the {@link android.support.v4.view.ViewPager}
 * and the {@link com.zenratra.keosklib.cover.details.CoverflowDetails} view
 * that exists below the {@link android.support.v4.view.ViewPager}.
 */
public class CoverflowView extends FrameLayout{

	/**
	 * Horizontal margin in dp removed from the screen width in portrait.
	 */
	private static final int WIDTH_PADDING = 60;
	/**
	 * The view pager that is used to show the cover flow view that slides
	 * through the covers
	 */
	private ViewPager mPager;
	/**
	 * The cover flow details view that is shown below the
	 * {@link android.support.v4.view.ViewPager}
	 */
	private CoverflowDetails mCoverflowDetails;

	public CoverflowView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 *  Creates the cover flow details view with all necessary clicklisteners etc.
	 *
	 * @param coverItemList the covers that are displayed in the cover flow view
	 * @param magazineOverviewDatasource The magazine overview datasource where all data resides
	 * @param initialItem the position where the cover flow view should start
	 */
	public void createPager(
			final CoverItemList coverItemList,
			final MagazineOverviewDatasource magazineOverviewDatasource,
			 int initialItem) {

		final PagerContainer container = (PagerContainer) findViewById(R.id.pager_container);
		this.mPager = container.getViewPager();

		CoverItemClickListener clickListener = new CoverItemClickListener() {
			@Override
			public void onCoverItemClicked(ViewFlipper viewFlipper,
										   final int position, boolean isCenterChild) {

				// A null entry shows an error toast instead of opening details.
				if (coverItemList.getCoverItems().get(position) != null) {

					container.onPageItemClick(viewFlipper, position);

					if (isCenterChild) {

						mCoverflowDetails = (CoverflowDetails) viewFlipper
								.findViewById(R.id.coverflow_detailes);

						mCoverflowDetails.setup(coverItemList.getCoverItems()
								.get(position));
						magazineOverviewDatasource.runPendingDownloads();
						TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_DETAILS_OPEN_DETAILS, null, 0);

					}

					// Loading data into the details view waits until the flip-in animation ends;
					// with no in-animation, setDataInView is not called here.
					if(viewFlipper.getInAnimation() != null && isCenterChild){
						viewFlipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {

							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}

							@Override
							public void onAnimationEnd(Animation animation) {

								mCoverflowDetails.setDataInView(magazineOverviewDatasource);
							}
						});
					}
				}else{
					//show error message if there is no cover item for this position
					Toast.makeText(getContext(), getResources().getString(R.string.internet_data_load_error), Toast.LENGTH_LONG).show();
				}
			}
		};

		PagerAdapter adapter = new CoverflowPageAdapter(getContext(), coverItemList, clickListener, initialItem);

    	// layout the page flipping view below the coverflow
		// The width of this layout is dependant on the width of the CoverflowDetailes view

        int width = Util.getDetailsViewWidth(getContext());
        //in portrait orientation we want to ignore the details view width
        //instead we want to determine th widht to the screen width
        if(Util.deviceIsInPortrait(getContext())){
        	// Example: a 1080 px wide screen at density 3 gives 1080 - 180 = 900 px.
        	width = Util.getScreenWidth(getContext(), true) - Util.convertDpToPx(getContext(), WIDTH_PADDING);
        }

        LayoutParams params = new LayoutParams(width, LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;

		mPager.setLayoutParams(params);

		mPager.setAdapter(adapter);

		// Keeps two pages on each side alive, and with clipping off the neighbouring covers stay
		// visible beside the centre page.
		mPager.setOffscreenPageLimit(2);
		mPager.setClipChildren(false);

		mPager.setOverScrollMode(OVER_SCROLL_NEVER);

		//set current item to be shown
		mPager.setCurrentItem(initialItem);

	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {

        // layout the page flipping view below the coverflow
		// The width of this layout is dependant on the width of the CoverflowDetailes view
        int width = Util.getDetailsViewWidth(getContext());
        //in portrait orientation we want to ignore the details view width
        //instead we want to determine th widht to the screen width
        if(Util.deviceIsInPortrait(getContext())){
        	// Same width rule as createPager, recomputed because the orientation may have changed.
        	width = Util.getScreenWidth(getContext(), true) - Util.convertDpToPx(getContext(), WIDTH_PADDING);
        }

		LayoutParams params = new LayoutParams(width, LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;

		mPager.setLayoutParams(params);
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * The callbacks below are dropped until a cover has been opened and mCoverflowDetails is set.
	 */
	public void onGroupDownloadFinished(CoverItemList coverItems) {

		if (mCoverflowDetails != null) {
			mCoverflowDetails.onGroupDownloadFinished(coverItems);
		}

	}

	public void onGroupDownloadFailed() {

		if (mCoverflowDetails != null) {
			mCoverflowDetails.onGroupDownloadFailed();
		}

	}

	public void onArticleIndexDownloadFinished(ArticlesOverviewApiCall.ArticlesOverviewResponse articleOverviewResponse) {

		if (mCoverflowDetails != null) {
			mCoverflowDetails.onArticleIndexDownloadFinished(articleOverviewResponse);
		}

	}

	public void onArticleIndexCallNeedsToBeSentAgain() {

		if (mCoverflowDetails != null) {
			mCoverflowDetails.onArticleIndexCallNeedsToBeSentAgain();
		}

	}

	public void onArticleIndexDownloadFailed() {

		if (mCoverflowDetails != null) {
			mCoverflowDetails.onArticleIndexDownloadFailed();
		}

	}

	public void onMagazineProductsRecived(MagazineProductsApiCall.MagazineProductsResponse magazineProducts) {

		if (mCoverflowDetails != null) {
			mCoverflowDetails.onMagazineProductsReceived(magazineProducts);
		}

	}

	public void downloadFinished(String magId) {
		if (mCoverflowDetails != null) {
			mCoverflowDetails.downloadFinished(magId);
		}
	}

	public void downloadStopped(String magId) {
		if (mCoverflowDetails != null) {
			mCoverflowDetails.downloadStopped(magId);
		}
	}

	public void onUnloadFinished(String magId) {
		if (mCoverflowDetails != null) {
			mCoverflowDetails.onUnloadFinished(magId);
		}
	}

	public void onUpdateProgress(String magId, int progress,int filesToDownload) {
		if(mCoverflowDetails != null){
			mCoverflowDetails.onUpdateProgress(magId, progress, filesToDownload);
		}
	}

	public void downloadInProgressList(ArrayList<String> avtiveDownloads) {
		if (mCoverflowDetails != null) {
			mCoverflowDetails.downloadInProgressList(avtiveDownloads);
		}
	}

	public void onRequestRefresh() {
		if(mCoverflowDetails != null)
		mCoverflowDetails.onRequestRefresh();
	}

}
