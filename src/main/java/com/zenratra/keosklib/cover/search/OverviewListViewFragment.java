/*
 * Shows a full-screen list of magazine covers: either a list handed in through setCoverItemList
 * (search results) or, for the download type, the downloaded cover items read from DatabaseFacade.
 * Callers set the data type, list and long-click listener before the view is created, since
 * onCreateView reads those fields only then. A tap hands the chosen CoverItem to the inherited
 * magazine overview datasource. onRefreshRequest reloads the downloaded list, and when the
 * fragment is not added it sets mShouldRefresh so onAttach replays the reload.
 */
package com.zenratra.keosklib.cover.search;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.settings.fragments.contents.ContentFragment;
import com.zenratra.keosklib.tracking.TrackingManager;

public class OverviewListViewFragment extends ContentFragment {

    public static final String SEARCH_COVERS = "searchCoversData";
    public static final String DOWNLOAD_COVERS = "downloadCoversData";

    /**
     * Defaults to search mode; only DOWNLOAD_COVERS changes behaviour, and any other non-null
     * value acts like search.
     */
    private String mDataType = SEARCH_COVERS;
    private CoverItemList mCoverItemList;
    private ListView mListView;
    /**
     * Set when a refresh arrives while the fragment is not added, cleared once onAttach has
     * replayed it.
     */
    private boolean mShouldRefresh;
    private AdapterView.OnItemLongClickListener mItemLongClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mListView = new ListView(getActivity());

        // Only reachable if setDataType(null) was called before the view was created.
        if (mDataType == null) {
            throw new RuntimeException("The data type needs to be set in OverviewListViewFragment");
        }

        // In download mode the database list replaces anything set through setCoverItemList.
        if (mDataType.equals(DOWNLOAD_COVERS)) {
            mCoverItemList = DatabaseFacade.getDownloadedCoverItems(null, getActivity());
        }

        // With no list, no adapter is attached, and a later onRefreshRequest will not attach one
        // because it only updates an existing adapter.
        if (mCoverItemList != null) {
            mListView.setAdapter(new OverviewListViewAdapter(getActivity(), mCoverItemList));
        }

        if (mItemLongClickListener != null) {
            mListView.setOnItemLongClickListener(mItemLongClickListener);
        }

        mListView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        mListView.setBackgroundResource(R.color.background_color_general);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (mCoverItemList != null && mMagazineOverviewDatasource != null) {

                    /** pass the selected cover item to the datasource, which opens the magazine */
                    mMagazineOverviewDatasource.onReadMagazineRequest(mCoverItemList.getCoverItems().get(position));
                    // The tracking event is sent only for opens from the downloaded list, not from
                    // search results.
                    if (DOWNLOAD_COVERS.equals(mDataType)) {
                        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_STORAGE_DOWNLOAD_OPEN, null, 0);
                    }
                }
            }
        });

        return mListView;
    }

    public void setCoverItemList(CoverItemList coverItemList) {
        mCoverItemList = coverItemList;
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener longClickListener) {
        mItemLongClickListener = longClickListener;
    }

    public void setDataType(String type) {
        mDataType = type;
    }

    @Override
    public void onRefreshRequest() {
        if (DOWNLOAD_COVERS.equals(mDataType)) {
            if (isAdded()) {
                mCoverItemList = DatabaseFacade.getDownloadedCoverItems(null, getActivity());
                // Example: after the last downloaded magazine is removed the query returns zero
                // items, and the fragment pops itself off the back stack instead of showing an
                // empty list.
                if (mCoverItemList.getCoverItems().size() > 0) {
                    if (mListView != null && mListView.getAdapter() != null) {
                        ((OverviewListViewAdapter) mListView.getAdapter()).setCoverItems(mCoverItemList);
                        ((OverviewListViewAdapter) mListView.getAdapter()).notifyDataSetChanged();
                    }
                } else {
                    /** no downloaded magazines are left, so leave this list. */
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            } else {
                mShouldRefresh = true;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (mShouldRefresh) {
            onRefreshRequest();
            mShouldRefresh = false;
        }
    }

    @Override
    public void onDestroy() {
        // Lets the datasource show its menu toggle button again once this list is gone.
        if (OverviewListViewFragment.this.mMagazineOverviewDatasource != null) {
            OverviewListViewFragment.this.mMagazineOverviewDatasource.showMenuToggleButton();
        }
        super.onDestroy();
    }
}
