/*
 * Gives empty bodies for all four DataDownloadListener callbacks, so a subclass overrides only the
 * events it needs, such as onDownloadComplete alone.
 */
package com.zenratra.keosklib.download;

/**
 * A DataDownloadListener which ignores every event; subclasses override the ones they need.
 */
public abstract class BaseDataDownloadListener<T> implements DataDownloadListener<T> {

    public BaseDataDownloadListener() {
    }

    @Override
    public void onDownloadStart(AbstractGenericDownloader<T>.DataDownloaderTask task) {
    }

    @Override
    public void onDownloadComplete(T data, boolean fromCache) {
    }

    @Override
    public void onDownloadAbort(boolean cancelled, String errorMessage) {
    }

    @Override
    public void onBytesReceived(int bytesReceived, int totalBytes) {
    }
}
