/*
 * Deletes a downloaded magazine in the background: params[0] is a directory path string removed
 * recursively, params[1] a File handed to Paths for deletion.
 */
package com.zenratra.keosklib.magazine.download;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.util.Util;

import java.io.File;

public class UnloadDownloadedMagazine extends AsyncTaskThreadPool<Object, Void, Void> {

    private void unloadMagazine(final File path) {

        // Children are deleted first because File.delete fails on a directory that still has
        // entries.
        if (path.isDirectory()) {
            for (File child : path.listFiles()) {
                unloadMagazine(child);
            }
        }
        path.delete();
    }

    @Override
    protected Void doInBackground(final Object... params) {
        unloadMagazine(new File((String) params[0]));

        Paths.deleteFilesAndFolders((File) params[1]);
        return null;
    }

    @Override
    protected void onPostExecute(final Void result) {
        // Runs once both deletions have finished.
        Util.stopLoadingAnimation();

        super.onPostExecute(result);
    }
}
