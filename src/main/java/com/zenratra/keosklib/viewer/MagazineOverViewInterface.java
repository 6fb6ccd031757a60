/*
 * Contract between the viewer and its overview views. The viewer sets a data source, asks for
 * cover items and the selected position, and starts downloads from a cover list. Per magazine id,
 * it reports progress, completion, a stop, failures, an unload and the list of running downloads.
 */
package com.zenratra.keosklib.viewer;

import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.cover.interfaces.MagazineOverviewDatasource;

import java.util.ArrayList;

/**
 * Views registered with the magazine viewer (archive list items, menu download items) which show
 * covers and the state of their downloads.
 */
public interface MagazineOverViewInterface {

    void setDataSource(MagazineOverviewDatasource dataSource);

    CoverItemList requestCoverItems();

    void onCoverflowDownload(CoverItemList coverItemList, int selection, boolean paging);

    void onUndevidedCoverflowDownload(CoverItemList coverItemList);

    int getSelectedPosition();

    void isBrandedApp(boolean isBrandedApp);

    void onUpdateProgress(String magazineId, int currentDownload, int totalDownloads);

    void downloadFinished(String magazineId);

    void downloadInProgressList(ArrayList<String> downloadInProgressList);

    void downloadStopped(String magId);

    void downloadFailedNoInternetConnection(String magId);

    void downloadFailedXmlCorrupt(String magId);

    void onUnloadFinished(String magId);

    void onRequestRefresh();
}
