package com.zenratra.keosklib.cover.interfaces;

import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.cover.grid.GridFragment;
import com.zenratra.keosklib.serverapi.article.ArticlesOverviewApiCall;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;

import java.util.ArrayList;

/**
 * An overview view that is fed by a {@link MagazineOverviewDatasource}.
 */
public interface MagazineOverviewInterface {
    /**
     * Sets the datasource of this overview.
     *
     * @param dataSource the datasource implementing the MagazineOverviewDatasource
     */
    public void setDataSource(MagazineOverviewDatasource dataSource);

    /**
     * A View that implements IOVerview needs to implement this method to provide
     * the selection that is currently selected
     *
     * @return the selected index
     */
    public int getSelectedPosition();

    /**
     * Sets whether the app is a branded app
     *
     * @param isBrandedApp
     */
    public void isBrandedApp(boolean isBrandedApp);

    /**
     * Back button pressed
     */
    public boolean onBackPressed();

    /**
     * We have received a response from the article index call.
     */
    public void onArticleIndexDownloadFinished(ArticlesOverviewApiCall.ArticlesOverviewResponse articleOverviewResponse);

    /**
     * The article index call has to be sent again
     */
    public void onArticleIndexCallNeedsToBeSentAgain();

    /**
     * The article index could not be received
     */
    public void onArticleIndexDownloadFailed();

    public void onMagazineProductsRecived(MagazineProductsApiCall.MagazineProductsResponse response);

    /**
     * The archive list builds its adapter and click handling in this callback, so its rows appear
     * only once this has been called.
     */
    void onUndevidedCoverflowDownload(CoverItemList coverItemList);

    /**
     * In the archive list this returns the list last delivered by onUndevidedCoverflowDownload, or
     * null before any delivery.
     */
    CoverItemList requestCoverItems();

    void onCoverflowDownload(CoverItemList coverItemList);

    void dataSetChanged(GridFragment.TypeOfFragment coverList);

    void onRefreshRequest();

    /**
     * The list rows use totalDownloads as the ProgressBar maximum and currentDownload as its
     * progress, so currentDownload should lie within 0..totalDownloads.
     */
    void onUpdateProgress(String magazineID, int currentDownload, int totalDownloads);

    /**
     * response carries the ID of the finished magazine; list rows compare it with their own
     * magazine ID.
     */
    void downloadFinished(String response);

    void onGroupCoversDownloadFinished(CoverItemList coverItemList);

    void onGroupCoversDownloadFailed();

    /**
     * List rows switch to the stop state when their magazine ID is contained in this list.
     */
    void downloadInProgressList(ArrayList<String> downloadInProgressList);

    void downloadStopped(String magID);

    void downloadFailedNoInternetConnection(String msg);

    void downloadFailedXmlCorrupt(String msg);

    void onUnloadFinished(String magIdToUnload);
}
