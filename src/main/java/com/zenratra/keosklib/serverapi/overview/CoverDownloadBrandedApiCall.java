/*
 * Cover download for a branded app that reuses the caching and parsing of CoverDownloadApiCall and
 * only swaps the request URL, which is also the cache key.
 */
package com.zenratra.keosklib.serverapi.overview;

import android.content.Context;

import com.zenratra.keosklib.util.Util;

/**
 * Download the covers for a branded app
 */
public class CoverDownloadBrandedApiCall extends CoverDownloadApiCall {

    public CoverDownloadBrandedApiCall(Context context, int pageStart, int pageLength) {
        super(context, -1, pageStart, pageLength);
        setUrlString(Util.getCoverJSONUrlBrandedApp(context, pageStart, pageLength));
    }

    public CoverDownloadBrandedApiCall(Context context, String urlString) {
        super(context, urlString);
        setUrlString(urlString);
    }
}
