/*
 * Shows the magazine archive as a ListView fragment that takes the MagazineOverviewInterface role
 * for a MagazineOverviewDatasource. setDataSource has to be called before the view is created,
 * because onCreateView calls runPendingDownloads on the datasource. Cover items arrive through
 * onUndevidedCoverflowDownload, which keeps the list, installs a new
 * MagazineArchiveListViewAdapter and sends row taps to onReadMagazineRequest. The download, unload
 * and refresh callbacks only ask that adapter to redraw its rows, and the other callbacks do
 * nothing.
 */
package com.zenratra.keosklib.cover.list;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.cover.grid.GridFragment;
import com.zenratra.keosklib.cover.interfaces.MagazineOverviewDatasource;
import com.zenratra.keosklib.cover.interfaces.MagazineOverviewInterface;
import com.zenratra.keosklib.serverapi.article.ArticlesOverviewApiCall;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;

import java.util.ArrayList;

/**
 * Fragment that contains a ListView displaying
 * a list of magazines
 */
public class MagazineArchiveListView extends Fragment implements MagazineOverviewInterface {

    /**
     * Set by setDataSource. It is handed to each new adapter and used for row taps and pending
     * downloads.
     */
    private MagazineOverviewDatasource mMagazineOverviewDatasource;
    private ListView mListView;
    private boolean mIsBrandedApp;
    /**
     * The list last passed to onUndevidedCoverflowDownload. It is null until then, and
     * requestCoverItems returns it as is.
     */
    private CoverItemList mCoverItemList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.magazine_list_view, container, false);
        mListView = (ListView) view.findViewById(R.id.magazine_list_view);
        // With no datasource set yet, this line throws a NullPointerException.
        mMagazineOverviewDatasource.runPendingDownloads();
        return view;
    }

    @Override
    public void setDataSource(MagazineOverviewDatasource dataSource) {
        mMagazineOverviewDatasource = dataSource;
    }

    @Override
    public CoverItemList requestCoverItems() {
        return mCoverItemList;
    }

    @Override
    public void onCoverflowDownload(CoverItemList coverItemList) {

    }

    @Override
    public void downloadInProgressList(ArrayList<String> downloadInProgressList) {
    }

    @Override
    public void downloadStopped(String magID) {
        // The adapter stays null until onUndevidedCoverflowDownload has run, so a callback that
        // arrives earlier is ignored. mListView itself is only assigned in onCreateView.
        if (mListView.getAdapter() != null)
            ((MagazineArchiveListViewAdapter) mListView.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void downloadFailedNoInternetConnection(String msg) {
        if (mListView.getAdapter() != null)
            ((MagazineArchiveListViewAdapter) mListView.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void downloadFailedXmlCorrupt(String msg) {
        if (mListView.getAdapter() != null)
            ((MagazineArchiveListViewAdapter) mListView.getAdapter()).notifyDataSetChanged();
    }

    public void dataSetChanged(GridFragment.TypeOfFragment fragmentType) {

    }

    public void downloadFinished(String response) {
        if (mListView.getAdapter() != null)
            ((MagazineArchiveListViewAdapter) mListView.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onUnloadFinished(String magIdToUnload) {
        if (mListView.getAdapter() != null)
            ((MagazineArchiveListViewAdapter) mListView.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onRefreshRequest() {
        if (mListView.getAdapter() != null)
            ((MagazineArchiveListViewAdapter) mListView.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onUpdateProgress(String magazineID, int currentDownload, int totalDownloads) {

    }

    @Override
    public void onGroupCoversDownloadFinished(CoverItemList coverItems) {

    }

    @Override
    public void onGroupCoversDownloadFailed() {

    }

    @Override
    public void onUndevidedCoverflowDownload(CoverItemList coverItemList) {
        mCoverItemList = coverItemList;
        // Each delivered list gets a new adapter, so the adapter's visible-item tracking starts
        // over. mIsBrandedApp is read here, so isBrandedApp must be called before this call to
        // have an effect.
        mListView.setAdapter(new MagazineArchiveListViewAdapter(getActivity(), mMagazineOverviewDatasource, coverItemList, mIsBrandedApp));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same list the adapter draws, so a tap on row 3 opens
                // coverItemList.getCoverItems().get(3).
                mMagazineOverviewDatasource.onReadMagazineRequest(coverItemList.getCoverItems().get(position));
            }
        });
    }

    @Override
    public int getSelectedPosition() {
        // The list keeps no selection, and this always reports -1.
        return -1;
    }

    @Override
    public void isBrandedApp(boolean isBrandedApp) {
        mIsBrandedApp = isBrandedApp;
    }

    @Override
    public boolean onBackPressed() {
        // Never consumes the back press.
        return false;
    }

    @Override
    public void onArticleIndexDownloadFinished(ArticlesOverviewApiCall.ArticlesOverviewResponse articleOverviewResponse) {

    }

    @Override
    public void onArticleIndexCallNeedsToBeSentAgain() {

    }

    @Override
    public void onArticleIndexDownloadFailed() {

    }

    @Override
    public void onMagazineProductsRecived(MagazineProductsApiCall.MagazineProductsResponse response) {

    }
}
