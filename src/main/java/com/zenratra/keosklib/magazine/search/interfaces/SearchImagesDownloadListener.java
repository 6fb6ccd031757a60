/*
 * A single callback without arguments, for when the thumbnails of the search results are ready.
 */
package com.zenratra.keosklib.magazine.search.interfaces;

/**
 * Told when the thumbnail images of the search results are available.
 */
public interface SearchImagesDownloadListener {

	void onImagesDownloadFinished();
}
