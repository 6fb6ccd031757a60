/*
 * The callbacks through which MagazineDownloadService hears from each download, and which it
 * passes on unchanged to its own listeners, keyed by magazine id.
 */
package com.zenratra.keosklib.magazine.download;

/**
 * Receives the state of magazine downloads, identified by the magazine id.
 */
public interface ProgressUpdate {

	void updateProgress(String magId, int progress, int filesToDownload);

	void magazineDownloadStopped(String magId);

	void magazineDownloadRestarted(String magId);

	void magazineDownloadInterupted(String magId);

	void magazineDownloadComplete(String magId, int downloadedSize);
}
