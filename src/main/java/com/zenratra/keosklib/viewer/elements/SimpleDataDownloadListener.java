/*
 * Lets the file downloads, which carry no data and so use Void, be given a listener whose only
 * behaviour is that of the base class.
 */
package com.zenratra.keosklib.viewer.elements;

import com.zenratra.keosklib.download.BaseDataDownloadListener;

/**
 * Listener for downloads into files (FileDownloader, ZipFileDownloader), which deliver no data;
 * every event is ignored unless overridden.
 */
public class SimpleDataDownloadListener extends BaseDataDownloadListener<Void> {

    public SimpleDataDownloadListener() {
        super();
    }
}
