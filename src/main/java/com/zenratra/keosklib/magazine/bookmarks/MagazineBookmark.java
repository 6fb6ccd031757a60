/*
 * Builds a bookmark helper for one magazine and user, and on construction makes sure that
 * magazine's thumbnail folder has content. If the folder is empty, a zip of thumbnails is
 * downloaded and extracted into it in the background, while bookmark rows are read separately from
 * the database by magazine id.
 */
package com.zenratra.keosklib.magazine.bookmarks;

import android.content.Context;

import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.download.BaseDataDownloadListener;
import com.zenratra.keosklib.download.DataDownloadListener;
import com.zenratra.keosklib.download.ZipFileDownloader;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.util.Util;

import database.Bookmark;

import java.io.File;
import java.util.List;

public class MagazineBookmark {

    private static final String TAG = MagazineBookmark.class.getSimpleName();

    private final Context mContext;

    private ZipFileDownloader mZipFileDownloader;

    public MagazineBookmark(Context context, String mag_unique_id, int user_id) {

        mContext = context;

        // The thumbnail check runs inside the constructor, so just creating the object can start a
        // download.
        checkForImageFiles(mag_unique_id, user_id);
    }

    private void checkForImageFiles(String mag_unique_id, int user_id) {

        try {
            File thumbnailZipFilesDir = Paths.createFolder(Paths.getPath(mContext, Paths.PathType.MAG_THUMBNAILS, String.valueOf(mag_unique_id)));
            int files = Paths.getFolderContentCount(thumbnailZipFilesDir);
            // Only an empty folder triggers a download; a folder holding any files, even from an
            // incomplete earlier extraction, is left as is.
            if (files == 0) {
                DataDownloadListener<Void> zipFileDataDownloadListener =
                        new BaseDataDownloadListener<Void>() {

                            // The listener only logs completion; progress and aborts are ignored,
                            // so a failed download leaves the folder empty and is retried the next
                            // time one is created.
                            @Override
                            public void onDownloadComplete(Void data, boolean downloadFromCache) {
                                Log.d(TAG, "files download complete");
                            }

                            @Override
                            public void onBytesReceived(int numberOfBytesReceived,
                                                        int totalNumberOfBytes) {

                            }

                            @Override
                            public void onDownloadAbort(boolean canceledManually,
                                                        String errorMessage) {

                            }
                        };
                mZipFileDownloader = new ZipFileDownloader();
                mZipFileDownloader.downloadAndExtract(Util.getThumbnailsZipFileUrl(user_id, mag_unique_id), zipFileDataDownloadListener, thumbnailZipFilesDir);
            }
        } catch (Paths.MediaNotMountedException e) {
            // When storage is not mounted the stack trace is printed and no download starts.
            e.printStackTrace();
        }
    }

    public List<Bookmark> getItemList(String magId, final Context context) {
        // Uses the context argument, not the stored one, and returns every bookmark saved for the
        // given magazine id.
        return DatabaseManager.getInstance().getDAOFactory().getBookmarkDAO(context).selectAll(magId);
    }

}
