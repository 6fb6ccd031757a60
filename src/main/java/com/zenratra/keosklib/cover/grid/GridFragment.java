/*
 * Fills a frame layout with a cover grid whose layout is chosen by the fragment type and app
 * settings, and stacks a coverflow view on top of it when a grid item is tapped. Covers reach
 * coverDownloadAction through onCoverflowDownload. If the fragment is detached at that moment,
 * they are parked and drawn by the next onCreateView. onCreateView must run first, because it
 * creates the grid view that every build reuses. Download, article and product callbacks are
 * passed to the coverflow view once one exists. onBackPressed either steps back inside the grid or
 * removes the coverflow and refreshes the grid.
 */
package com.zenratra.keosklib.cover.grid;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.category.CategoryItem;
import com.zenratra.keosklib.cover.AbstractDefaultViewFragment;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.cover.coverflow.CoverflowView;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.article.ArticlesOverviewApiCall;
import com.zenratra.keosklib.serverapi.overview.CategoryTopTitleDownloadApiCall;
import com.zenratra.keosklib.serverapi.overview.GroupWithLatestIssueDownloadApiCall;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The grid reports clicks and titles back to this fragment through setGridListener(this). The
 * hosting activity must be a CoverManager: onCreateView enforces this, and later casts rely on it.
 */
public class GridFragment extends AbstractDefaultViewFragment {
    /**
     * The top-titles layout needs strictly more than this many magazines in the category. For
     * example, 25 qualifies, while exactly 24 falls through to the plain cover grid.
     */
    private static final int MIN_MAGAZINES_IN_STACK = 24;
    private ViewGroup mParentLayout;
    private CustomGridView mGridView;
    /**
     * True from gridItemClicked until onBackPressed removes the coverflow or finds the fragment
     * hidden. It decides which back-press path runs.
     */
    private boolean mIsInCoverflow;
    /**
     * Null until the first grid click, which is why every forwarding callback checks it before
     * delegating.
     */
    private CoverflowView mCoverflowView;
    /**
     * Set when covers arrive while the fragment is detached, so onCreateView can build the grid
     * from mCoverItemList later.
     */
    private boolean mShouldLoadOnAttached = false;
    /**
     * Written only while the fragment is detached. If several downloads arrive while detached,
     * only the latest list is kept.
     */
    private CoverItemList mCoverItemList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cover_view_parent_layout, null);
        mParentLayout = (FrameLayout) view.findViewById(R.id.grid_parent);
        // A fresh grid is made each time the view is created, so any grid built for an earlier
        // view is dropped.
        mGridView = new CustomGridView(getActivity());
        AbsListView.LayoutParams gridParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.MATCH_PARENT);
        mGridView.setLayoutParams(gridParams);
        mGridView.setGridListener(this);
        // The flag is cleared before building, so one stored list is drawn once.
        if (mShouldLoadOnAttached) {
            mShouldLoadOnAttached = false;
            coverDownloadAction(mCoverItemList);
        }
        // Visibility is reported only after any parked covers have been drawn. A host activity
        // that is not a CoverManager fails here rather than at a later cast.
        if (getActivity() instanceof CoverManager) {
            ((CoverManager) getActivity()).onFragmentIsVisible(this, mTypeOfFragment);
        } else {
            throw new RuntimeException("The getActivity() function should return a instance of CoverManager");
        }

        return mParentLayout;
    }

    /**
     * With no activity there is no context for views or API calls, so the list is parked and drawn
     * on the next onCreateView.
     */
    @Override
    public void onCoverflowDownload(final CoverItemList coverItemList) {
        // This happens when the fragment is in the background, so when reattached, we can draw it
        if (getActivity() == null) {
            mCoverItemList = coverItemList;
            mShouldLoadOnAttached = true;
        } else {
            coverDownloadAction(coverItemList);
        }
    }

    /**
     * Branches are tried in order, and none runs if the datasource is null. A DEFAULT non-branded
     * app outside the showroom gets top titles for a category of 30 magazines, and the plain grid
     * for 20 or for no category. A branded DEFAULT app gets groups, even in the showroom. Any
     * other type, or the showroom, gets the grouped branch.
     */
    private void coverDownloadAction(final CoverItemList coverItemList) {
        if (mMagazineOverviewDatasource != null) {

            //Setting default title as empty
            if (mTypeOfFragment == TypeOfFragment.DEFAULT) {
                // Clears any previous title up front, because the network branches only set a new
                // title once their call returns.
                mMagazineOverviewDatasource.setCategoryTitle("");
            }

            //Getting the current category
            final CategoryItem currentCategory = mMagazineOverviewDatasource.getCurrentCategory();

            mGridView.setTypeOfFragment(mTypeOfFragment);

            // Check if category is big enough to download its top titles
            if (currentCategory != null && currentCategory.getMagazineCount() > MIN_MAGAZINES_IN_STACK && (mTypeOfFragment == TypeOfFragment.DEFAULT) && !AppConfig.getInstance().isInShowroom() && !AppConfig.getInstance().isBrandedApp()) {
                // The grid is swapped only when the call finishes. On abort or a resend request
                // the callbacks do nothing, so the previous contents stay on screen.
                CategoryTopTitleDownloadApiCall apiCall = new CategoryTopTitleDownloadApiCall(getActivity(),
                        currentCategory.getCategoryId());
                apiCall.setListener(new AbstractGenericAPICall.GenericApiCallListener<List<CategoryTopTitleDownloadApiCall.CategoryTitleResponse>>() {
                    @Override
                    public void onCallFinished(String urlString, List<CategoryTopTitleDownloadApiCall.CategoryTitleResponse> response, int statusCode) {
                        //Removing all views for recycling
                        mParentLayout.removeAllViews();

                        mGridView.setDataForGrid(response, null, currentCategory, null, null);

                        if (mTypeOfFragment == TypeOfFragment.DEFAULT) {
                            mGridView.setTitle(currentCategory.getName());
                        }

                        mGridView.init();

                        // The adapter receives both the server's top titles and the full cover
                        // list for this category.
                        CustomGridAdapter adapter = new CustomGridAdapter(getActivity(), currentCategory,
                                response, null, null, coverItemList, null);
                        mGridView.setAdapter(adapter);
                        mParentLayout.addView(mGridView);
                    }

                    @Override
                    public void onCallAborted(String urlString, boolean wasCanceled, int statusCode, String result) {
                    }

                    @Override
                    public void onCallNeedsToBeSentAgain(String urlString) {
                    }
                });
                apiCall.executeOnThreadPool();

            } else if (AppConfig.getInstance().isBrandedApp() && (mTypeOfFragment == TypeOfFragment.DEFAULT)) {
                // The branded layout is built purely from the server's group response. No category
                // or cover list is passed to the grid or the adapter.
                GroupWithLatestIssueDownloadApiCall apiCall = new GroupWithLatestIssueDownloadApiCall(getActivity());
                apiCall.setListener(new AbstractGenericAPICall.GenericApiCallListener<List<GroupWithLatestIssueDownloadApiCall.GroupWithLatestIssueResponse>>() {
                    @Override
                    public void onCallFinished(String urlString, List<GroupWithLatestIssueDownloadApiCall.GroupWithLatestIssueResponse> response, int statusCode) {
                        mParentLayout.removeAllViews();
                        mGridView.init();
                        mGridView.setDataForGrid(null, response, null, null, null);
                        mGridView.setAdapter(new CustomGridAdapter(getActivity(), null, null, response,
                                null, null, null));
                        mParentLayout.addView(mGridView);
                    }

                    @Override
                    public void onCallAborted(String urlString, boolean wasCanceled, int statusCode,
                                              String result) {

                    }

                    @Override
                    public void onCallNeedsToBeSentAgain(String urlString) {

                    }
                });

                apiCall.executeOnThreadPool();
            } else if (!AppConfig.getInstance().isInShowroom() && (mTypeOfFragment == TypeOfFragment.DEFAULT)) {
                //Not a showRoom
                if (mParentLayout == null) {
                    // Inflates a replacement container only when none exists yet. This method does
                    // not return that container to the fragment's view hierarchy.
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    View view = inflater.inflate(R.layout.cover_view_parent_layout, null);
                    mParentLayout = (FrameLayout) view.findViewById(R.id.grid_parent);

                }
                //Removing all views for recycling
                mParentLayout.removeAllViews();

                //Grid initialization has to be before adapter
                mGridView.init();

                // This layout shows the flat cover list only, with no top titles, groups or server
                // call.
                mGridView.setDataForGrid(null, null, null, null, coverItemList);
                //Setting adapter
                CustomGridAdapter adapter = new CustomGridAdapter(getActivity(), null, null, null,
                        null, coverItemList, null);
                mGridView.setAdapter(adapter);

                //Adding the view on top of everything
                mParentLayout.addView(mGridView);

                if (mTypeOfFragment == TypeOfFragment.DEFAULT) {
                    // A null current category yields an empty title instead of a
                    // NullPointerException.
                    mGridView.setTitle((currentCategory != null ? currentCategory.getName() : ""));
                }

            } else {
                if ((mTypeOfFragment == TypeOfFragment.DEFAULT) && (mGridView != null)) {
                    mGridView.setTitle("");
                }

                // For covers with group ids 7, 3 and 7, this yields two lists: [group 3] and
                // [group 7, group 7].
                final List<CoverItemList> groupList = groupCoverItems(coverItemList);

                //Removing all views for recycling
                mParentLayout.removeAllViews();

                //Grid initialization has to be before adapter
                mGridView.init();

                //Setting adapter
                CustomGridAdapter adapter;
                // With two or more groups, the adapter shows the groups. With one group, it falls
                // back to the flat list, although the grid still receives groupList in both cases.
                if (groupList.size() > 1) {
                    mGridView.setDataForGrid(null, null, null, groupList, coverItemList);
                    adapter = new CustomGridAdapter(getActivity(), null, null, null, groupList,
                            coverItemList, null);
                } else {
                    mGridView.setDataForGrid(null, null, null, groupList, coverItemList);
                    adapter = new CustomGridAdapter(getActivity(), null, null, null, null,
                            coverItemList, null);
                }
                mGridView.setAdapter(adapter);

                //Adding the view on top of everything
                mParentLayout.addView(mGridView);
            }
        }
    }

    /**
     * Group coveritems into different groups using the groupId value
     */
    private List<CoverItemList> groupCoverItems(final CoverItemList coverItemListToGroup) {
        // Groups come out in ascending groupId order, because SparseArray keeps its keys sorted.
        // Within a group, covers keep the order of the input list.
        final List<CoverItemList> groupedCoverItemList = new ArrayList<CoverItemList>();
        final SparseArray<List<CoverItem>> groups = new SparseArray<List<CoverItem>>();

        for (CoverItem coverItemSearching : coverItemListToGroup.getCoverItems()) { //foreach searches for all covers and group them accord to their id
            // A negative indexOfKey means this groupId has not been seen yet, so its list is
            // created before the add below.
            if (groups.indexOfKey(coverItemSearching.getGroupId()) < 0) {
                groups.put(coverItemSearching.getGroupId(), new ArrayList<CoverItem>());
            }
            groups.get(coverItemSearching.getGroupId()).add(coverItemSearching);
        }
        for (int i = 0; i < groups.size(); i++) {
            final List<CoverItem> currentGroups = groups.valueAt(i);
            // Every key was put with a new list, so this only guards against a null value in the
            // array.
            if (currentGroups != null) {
                groupedCoverItemList.add(new CoverItemList(currentGroups));
            }
        }

        return groupedCoverItemList;
    }

    /**
     * These download notifications matter only to the coverflow. Before the first grid click they
     * are dropped.
     */
    @Override
    public void downloadInProgressList(ArrayList<String> downloadInProgressList) {
        if (mCoverflowView != null) {
            mCoverflowView.downloadInProgressList(downloadInProgressList);
        }
    }

    @Override
    public void downloadFailedNoInternetConnection(String magId) {
        // A missing connection is reported to the coverflow the same way as a user stop, as is the
        // corrupt-XML case below.
        if (mCoverflowView != null) {
            mCoverflowView.downloadStopped(magId);
        }
    }

    @Override
    public void downloadFailedXmlCorrupt(String magId) {
        if (mCoverflowView != null) {
            mCoverflowView.downloadStopped(magId);
        }
    }

    @Override
    public void downloadFinished(String magId) {
        if (mCoverflowView != null) {
            mCoverflowView.downloadFinished(magId);
        }
    }

    @Override
    public void downloadStopped(String magId) {
        if (mCoverflowView != null) {
            mCoverflowView.downloadStopped(magId);
        }
    }

    @Override
    public void onUnloadFinished(String magId) {
        if (mCoverflowView != null) {
            mCoverflowView.onUnloadFinished(magId);
        }
    }

    @Override
    public void onRefreshRequest() {
        if (mCoverflowView != null) {
            mCoverflowView.onRequestRefresh();
        }
    }

    @Override
    public void onUpdateProgress(String magId, int currentProgress, int fullProgress) {
        if (mCoverflowView != null) {
            mCoverflowView.onUpdateProgress(magId, currentProgress, fullProgress);
        }
    }

    /**
     * Returns true when the press was consumed. A visible lone grid returns false. A stack of more
     * than one grid view delegates to the top one. An open coverflow is closed and the grid
     * refreshed. A hidden fragment drops its coverflow and returns false.
     */
    @Override
    public boolean onBackPressed() {
        boolean wasExecutionExcecuted = false;
        // Computed before any removal below, so it still points at the child that was on top when
        // the press arrived.
        final int lastIndex = mParentLayout.getChildCount() - 1;

        if (mParentLayout.getChildCount() >= 1) {
            // This local shadows the fragment's isVisible() and records whether the
            // hidden-fragment cleanup ran.
            boolean isVisible = true;
            // A hidden fragment can't be in coverflow
            if (!isVisible()) {
                if (mIsInCoverflow) {
                    mParentLayout.removeView(mCoverflowView);
                }
                mIsInCoverflow = false;
                isVisible = false;
            }
            if (mParentLayout.getChildCount() != 1 && !mIsInCoverflow && isVisible) {
                // Assumes every extra child above the base is a CustomGridView. A coverflow child
                // never reaches here, because mIsInCoverflow is false.
                final CustomGridView gridView = ((CustomGridView) (mParentLayout.getChildAt(lastIndex)));
                if (gridView != null) {
                    gridView.onBackPresed();
                }
                wasExecutionExcecuted = true;
            } else if (mIsInCoverflow) {
                //Download and recreate the cover view
                if (mCoverMenuLayout != null) {
                    //For updating the cover view with recent data
                    onCoverflowDownload(((CoverManager) getActivity()).createCoverItemList(mTypeOfFragment));
                }

                //Removing the coverflow
                if (mParentLayout.getChildAt(lastIndex) != null) {
                    // If the refresh above rebuilt the layout synchronously, the coverflow is
                    // already gone and this index is empty, so the null check skips it. After an
                    // asynchronous refresh, the coverflow is still on top and is removed here.
                    mParentLayout.removeViewAt(lastIndex);
                }
                mIsInCoverflow = false;
                // The activity is told the coverflow is closed only while attached, since detached
                // fragments have no CoverManager to reach.
                if (getActivity() != null) {
                    ((CoverManager) getActivity()).setIsCoverflowOpen(mIsInCoverflow);
                }

                wasExecutionExcecuted = true;
            }
        }

        return wasExecutionExcecuted;
    }


    @Override
    public void gridItemClicked(final CoverItemList cList, final int position) {
        // The flag and the activity are updated before the view exists, so back presses route to
        // the coverflow path.
        mIsInCoverflow = true;
        ((CoverManager) getActivity()).setIsCoverflowOpen(mIsInCoverflow);

        // Each click inflates a new coverflow and adds it above the grid. That last position is
        // what onBackPressed removes.
        mCoverflowView = (CoverflowView) getActivity().getLayoutInflater().inflate(
                R.layout.coverflow_parent_layout, null);
        mCoverflowView.createPager(cList, mMagazineOverviewDatasource, position);
        mParentLayout.addView(mCoverflowView);
    }

    @Override
    public void gridReadButtonClicked(CoverItem currentItem) {
        // Reading is handed to the datasource, with no check that a datasource was ever set.
        mMagazineOverviewDatasource.onReadMagazineRequest(currentItem);
    }

    @Override
    public void onGroupCoversDownloadFinished(final CoverItemList magazines) {
        if (mCoverflowView != null) {
            mCoverflowView.onGroupDownloadFinished(magazines);
        }
    }

    @Override
    public void onGroupCoversDownloadFailed() {
        if (mCoverflowView != null) {
            mCoverflowView.onGroupDownloadFailed();
        }
    }

    /**
     * The loading animation is stopped only when a coverflow exists to receive the products.
     * Otherwise it is left running.
     */
    @Override
    public void onMagazineProductsRecived(final MagazineProductsApiCall.MagazineProductsResponse magazineProducts) {
        if (mCoverflowView != null) {
            Util.stopLoadingAnimation();
            mCoverflowView.onMagazineProductsRecived(magazineProducts);
        }
    }

    @Override
    public void onArticleIndexDownloadFinished(final ArticlesOverviewApiCall.ArticlesOverviewResponse articleOverviewResponse) {
        if (mCoverflowView != null) {
            mCoverflowView.onArticleIndexDownloadFinished(articleOverviewResponse);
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
    public void setTypeOfFragment(TypeOfFragment type) {
        mTypeOfFragment = type;
    }

    /**
     * Toggles only when the side menu is open, so the grid can close the menu but never open it.
     */
    @Override
    public void toggleMenu() {
        Activity coverManager = getActivity();
        if (((CoverManager) coverManager).getSideMenu().getAboveView().isMenuOpen()) {
            ((CoverManager) getActivity()).toggleMenu();
        }
    }

    @Override
    public void setTitle(String title) {
        // Titles from the grid go straight to the datasource, the same place coverDownloadAction
        // writes its titles.
        mMagazineOverviewDatasource.setCategoryTitle(title);
    }

    /**
     * DEFAULT turns on the category and branded layouts and the title handling in
     * coverDownloadAction. Every other constant always takes the grouped branch.
     */
    public enum TypeOfFragment {
        DEFAULT("default"),
        OFFLINE("offline"),
        FAVORITE("favorite"),
        HISTORY("history"),
        PURCHASES("purchases"),
        NONE("none");

        TypeOfFragment(String type) {
        }
    }
}
