/*
 * Makes sure a magazine's thumbnail images are on the device and runs text searches over its
 * pages. The constructor creates the thumbnail folder and, only if it is empty, downloads a zip of
 * thumbnails and extracts it there. When that download completes, the callback reads mListener, so
 * a listener registered after construction is still told, as long as it is set before the download
 * ends. getItemList runs a SearchXml task on a thread pool and blocks the calling thread until the
 * sorted results are ready.
 */
package com.zenratra.keosklib.magazine.search;

import android.content.Context;

import com.zenratra.keosklib.download.BaseDataDownloadListener;
import com.zenratra.keosklib.download.DataDownloadListener;
import com.zenratra.keosklib.download.ZipFileDownloader;
import com.zenratra.keosklib.magazine.search.interfaces.SearchImagesDownloadListener;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.util.Util;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class MagazineSearch {

    private static final String TAG = MagazineSearch.class.getSimpleName();
    private ZipFileDownloader mZipFileDownloader;
    private SearchImagesDownloadListener mListener;
    private Context mContext;


    public MagazineSearch(Context context, String magId, int ownerId) {

        mContext = context;

    /* check for files and download if necessary */
        checkForImageFiles(magId, ownerId);

    }

    private void checkForImageFiles(final String magId, final int ownerId) {
        try {

            File thumbnailsDir = Paths.createFolder(Paths.getPath(mContext, Paths.PathType.MAG_THUMBNAILS, String.valueOf(magId)));
            // A folder with any entries counts as already downloaded, so a partly filled folder is
            // never fetched again.
            if (Paths.getFolderContentCount(thumbnailsDir) == 0) {

                // Only completion is acted on; progress is ignored, and an aborted download never
                // notifies the listener.
                DataDownloadListener<Void> zipFileDownloadListener = new BaseDataDownloadListener<Void>() {

                    @Override
                    public void onBytesReceived(int numBytes, int receivedBytes) {
                    }

                    @Override
                    public void onDownloadComplete(Void data, boolean responseFromCache) {
                        Log.d(TAG, "files download complete");
                        if(mListener != null) {
                                        mListener.onImagesDownloadFinished();
                        }
                    }

                    @Override
                    public void onDownloadAbort(boolean serverIsDown, String errorString) {
                    }
                };

                mZipFileDownloader = new ZipFileDownloader();
                // The zip URL is built from the owner id and magazine id, and its contents are
                // extracted into the thumbnail folder.
                mZipFileDownloader.downloadAndExtract(Util.getThumbnailsZipFileUrl(ownerId, magId), zipFileDownloadListener, thumbnailsDir);
            }

        } catch (Paths.MediaNotMountedException e) {
            // If storage is not mounted, nothing is downloaded and the listener is never called.
            e.printStackTrace();
        }
    }

    public List<SearchItem> getItemList(TextXmlMap data, String textToSearch) {
        List<SearchItem> searchItemData = null;

        SearchXml search = new SearchXml(mContext);

        try {
            // Arguments are passed in the order doInBackground reads them, text map first and then
            // the search string; on interruption or a failed task the method returns null.
            searchItemData = search.executeOnThreadPool(data, textToSearch).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return searchItemData;
    }

    public void setSearchImagesDownloadListener(SearchImagesDownloadListener searchImagesDownloadListener) {
        mListener = searchImagesDownloadListener;
    }


}
