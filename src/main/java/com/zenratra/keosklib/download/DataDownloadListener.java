/*
 * Declares the callbacks of one download: the start, with the task for cancelling, the progress in
 * bytes, and at most one completion or abort per task.
 */
package com.zenratra.keosklib.download;

/**
 * Receives the events of one download. All methods are called on the UI thread.
 *
 * @param <T> the type of the downloaded data (Void for downloads into files)
 */
public interface DataDownloadListener<T> {

    void onDownloadStart(AbstractGenericDownloader<T>.DataDownloaderTask task);

    void onDownloadComplete(T data, boolean fromCache);

    void onDownloadAbort(boolean cancelled, String errorMessage);

    void onBytesReceived(int bytesReceived, int totalBytes);
}
