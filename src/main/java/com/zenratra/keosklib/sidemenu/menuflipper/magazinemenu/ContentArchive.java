/*
 * Binds a list of magazines to the archive ListView and turns a tap on a row into a read request
 * on the datasource. The context, datasource and list view are fixed at construction. Each call to
 * loadArchiveList replaces the adapter and the click listener with ones built on the new list.
 */
package com.zenratra.keosklib.sidemenu.menuflipper.magazinemenu;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.cover.interfaces.MagazineOverviewDatasource;
import com.zenratra.keosklib.cover.list.MagazineArchiveListViewAdapter;
import com.zenratra.keosklib.util.Util;

/**
 * Sets up the magazine archive list.
 */
public class ContentArchive {
    private final Context mContext;
    private final MagazineOverviewDatasource mMagazineOverviewDatasource;
	private final ListView mArchiveListView;

	public ContentArchive(Context context, MagazineOverviewDatasource magazineOverviewDatasource, ListView mListViewArchive) {
        this.mMagazineOverviewDatasource = magazineOverviewDatasource;
        this.mContext = context;
		this.mArchiveListView = mListViewArchive;
	}

    /**
     * Load the items that are displayed in the magazine archive.
     * @param coverItems
     *            the magazines to list
     */
    public void loadArchiveList(final CoverItemList coverItems) {
		final MagazineArchiveListViewAdapter archiveAdapter = new MagazineArchiveListViewAdapter(
                this.mContext, this.mMagazineOverviewDatasource, coverItems, true);
        // Queued downloads are started each time the archive is loaded.
        mMagazineOverviewDatasource.runPendingDownloads();
        this.mArchiveListView.setAdapter(archiveAdapter);
        this.mArchiveListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
               // Set before onReadMagazineRequest, so the flag is already true when that call
               // runs.
               mMagazineOverviewDatasource.setStartActivityFromArchive(true);
                // Position indexes the same CoverItemList that was given to the adapter, so rows
                // and items must keep the same order.
                mMagazineOverviewDatasource.onReadMagazineRequest(coverItems.getCoverItems().get(position));
            }
        });
		this.mArchiveListView.requestLayout();
		this.mArchiveListView.invalidate();
		// Ends the loading animation once the list is bound.
		Util.stopLoadingAnimation();
	}
}
