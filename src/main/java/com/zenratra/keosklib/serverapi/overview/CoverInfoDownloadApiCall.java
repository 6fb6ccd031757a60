/*
 * Sets only the info url through CoverDownloadApiCall's constructor and inherits its parsing and
 * caching unchanged.
 */
package com.zenratra.keosklib.serverapi.overview;

import android.content.Context;

/**
 * Download the cover of one issue (B/clientapi/v1/magazines/{magExtId}/info). The server answers
 * with a cover list of one item, so parsing and caching are those of CoverDownloadApiCall.
 */
public class CoverInfoDownloadApiCall extends CoverDownloadApiCall {

    public CoverInfoDownloadApiCall(Context context, String url) {
        super(context, url);
    }
}
