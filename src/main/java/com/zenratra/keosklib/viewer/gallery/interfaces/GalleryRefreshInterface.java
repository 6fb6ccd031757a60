package com.zenratra.keosklib.viewer.gallery.interfaces;

/**
 * Told by the gallery activity about the download of the gallery images.
 */
public interface GalleryRefreshInterface {

    // all images are downloaded, or a download failed
    void onFileDownloadFinished();

    // one more image is downloaded
    void onRefreshRequested();
}
