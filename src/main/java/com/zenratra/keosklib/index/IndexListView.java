/*
 * Shows a magazine's index as a list. loadIndexList records the ids and starts an
 * IndexXmlDownloader; its listener takes either the parsed result or, on abort, a stored copy from
 * IndexOfflineCheck. checkFile then makes sure the magazine's index image folder has content,
 * downloading and extracting INDEX.zip and running itself again if it is empty, and only then
 * installs a ListViewAdapter. Every ending path stops the shared loading animation, and the
 * listener reads mMagId and mMagExtId, so loadIndexList must set them before the download starts.
 */
package com.zenratra.keosklib.index;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.download.BaseDataDownloadListener;
import com.zenratra.keosklib.download.DataDownloadListener;
import com.zenratra.keosklib.download.ZipFileDownloader;
import com.zenratra.keosklib.offline.IndexOfflineCheck;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.util.Util;

import java.io.File;

public class IndexListView extends ListView {

    private String mMagId;
    private String mMagExtId;

    private IndexXmlDownloader mIndexXmlDownloader;

    /**
     * Shared by every load; the ids it uses are read at callback time, not captured per call.
     */
    private final DataDownloadListener<IndexItemList> mIndexXmlDownloadListener = new BaseDataDownloadListener<IndexItemList>() {

        @Override
        public void onDownloadComplete(IndexItemList result, boolean fromMemoryCache) {

            // stop showing the index images
            final ListViewAdapter listViewAdapter = (ListViewAdapter) getAdapter();
            // Pending image loads of the old adapter are cancelled before a new adapter can
            // replace it.
            if (listViewAdapter != null) {
                listViewAdapter.stopDownloads();
            }

            // An empty index leaves the list without an adapter, since loadIndexList cleared it,
            // and just ends the animation.
            if (result.getIndexItemList().size() > 0) {
                checkFile(result);

            } else {
                Util.stopLoadingAnimation();
            }
        }

        @Override
        public void onDownloadAbort(boolean canceledByUser, String errorMessage) {

            // The stored copy is looked up by the same content URL and mMagExtId used for the
            // download.
            IndexOfflineCheck indexOfflineCheck = new IndexOfflineCheck(getContext(), Util.getMagazineContentXmlUrl(), mMagExtId);

            if (indexOfflineCheck.getIndexXml() != null) {
                IndexItemList result = indexOfflineCheck.getIndexXml();

                // stop showing the index images
                final ListViewAdapter listViewAdapter = (ListViewAdapter) getAdapter();
                if (listViewAdapter != null) {
                    listViewAdapter.stopDownloads();
                }

                if (result.getIndexItemList().size() > 0) {
                    checkFile(result);

                } else {
                    Util.stopLoadingAnimation();
                }

            } else {
                // No download and no stored copy: report failure and end the animation.
                Toast.makeText(getContext(), R.string.download_failed, Toast.LENGTH_LONG).show();
                Util.stopLoadingAnimation();
            }
        }
    };

    /**
     * Precondition: result has at least one entry, since both callers check the size first.
     */
    private void checkFile(final IndexItemList result) {
        File cacheDirectoryImages = null;

        try {
            cacheDirectoryImages = Paths.createFolder(Paths.getPath(getContext(), Paths.PathType.MAG_INDEX, mMagId));
        } catch (Paths.MediaNotMountedException e) {
            e.printStackTrace();
        }

        // An empty folder means the images are not extracted yet; any content at all counts as
        // ready.
        if (Paths.getFolderContentCount(cacheDirectoryImages) == 0) {
            final File imagesFolder = cacheDirectoryImages;
            DataDownloadListener<Void> zipFileDownloadListener = new BaseDataDownloadListener<Void>() {
                @Override
                public void onDownloadComplete(Void data, boolean fromMemoryCache) {
                    Util.stopLoadingAnimation();

                    // Re-runs the check instead of setting the adapter directly; if the archive
                    // extracted nothing, the folder is still empty and the failure toast is shown.
                    if (Paths.getFolderContentCount(imagesFolder) == 0) {
                        Toast.makeText(getContext(), R.string.download_failed, Toast.LENGTH_LONG).show();
                        return;
                    }
                    IndexListView.this.checkFile(result);
                }

                @Override
                public void onDownloadAbort(boolean canceledByUser, String errorMessage) {
                    Util.stopLoadingAnimation();
                    Toast.makeText(getContext(), R.string.download_failed, Toast.LENGTH_LONG).show();
                }
            };

            // The owner id comes from the first entry; IndexXmlDownloader sets the same owner id
            // on every entry.
            IndexItem mIndexItem = result.getIndexItemList().get(0);

            ZipFileDownloader mZipFileDownloader = new ZipFileDownloader();
            // The archive is extracted into the same folder that was counted, so the re-check
            // after completion sees its files.
            mZipFileDownloader.downloadAndExtract(
                    Util.getIndexZipFileUrl(mIndexItem.getOwnerId(), mMagId, "INDEX.zip"),
                    zipFileDownloadListener, cacheDirectoryImages);

        } else {
            // Images are present, so the adapter can show rows at once.
            setAdapter(new ListViewAdapter(getContext(), result));
            Util.stopLoadingAnimation();
        }
    }

    public IndexListView(Context context) {
        super(context);
    }

    public IndexListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A new downloader is built on each call because its constructor binds magExtId as a request
     * parameter.
     */
    public void loadIndexList(final String magId, final String magExtId) {
        if (mIndexXmlDownloader != null)
            mIndexXmlDownloader.cancelDownloads(false);
        mIndexXmlDownloader = new IndexXmlDownloader(getContext().getCacheDir(),
                getContext(), magExtId);

        // Stored before the download begins so the listener and checkFile use this call's ids.
        this.mMagId = magId;
        this.mMagExtId = magExtId;

        // stop showing the index images
        final ListViewAdapter listViewAdapter = (ListViewAdapter) getAdapter();
        if (listViewAdapter != null) {
            listViewAdapter.stopDownloads();
        }

        // show no image while loading index xml
        setAdapter(null);

        mIndexXmlDownloader.cancelDownloads(false);

        mIndexXmlDownloader.downloadXml(Util.getMagazineContentXmlUrl(), mIndexXmlDownloadListener);
    }

    /**
     * Cancels the XML download with true, where loadIndexList passes false, and stops the
     * adapter's image loads.
     */
    public void cancelAllDownloads() {
        if (mIndexXmlDownloader != null)
            mIndexXmlDownloader.cancelDownloads(true);
        final ListViewAdapter listViewAdapter = (ListViewAdapter) getAdapter();
        if (listViewAdapter != null) {
            listViewAdapter.stopDownloads();
        }
    }
}
