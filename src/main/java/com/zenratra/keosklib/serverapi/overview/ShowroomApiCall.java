/*
 * Points the cover download logic of CoverDownloadApiCall at the showroom magazines endpoint for a
 * customer and key, with optional paging. The second constructor can also switch the cache off so
 * every call downloads.
 */
package com.zenratra.keosklib.serverapi.overview;

import android.content.Context;

import com.zenratra.keosklib.util.Util;

import java.util.Locale;

// Loads the showroom magazines of a customer, optionally paged.
public class ShowroomApiCall extends CoverDownloadApiCall {

    /**
     * Defaults to true, so the first constructor always keeps the superclass cache decision.
     */
    private boolean mUseCache = true;

    public ShowroomApiCall(final Context context, String customer, String key, int pageStart, int pageLength) {
        super(context, null);

        final String urlString;

        // A pageLength of 0 leaves out both paging parameters and ignores pageStart. pageStart 20
        // with pageLength 10 gives &page_start=20&page_length=10. Locale.US keeps the numbers in
        // ASCII digits.
        if (pageLength != 0) {
            urlString = String.format(Locale.US, Util.getServerUrlBase()+
                    "/clientapi/v1/groups/showroom/magazines?customer=%s&key=%s&page_start=%d&page_length=%d", customer, key, pageStart, pageLength);
        } else {
            urlString = String.format(Locale.US, Util.getServerUrlBase()+
                    "/clientapi/v1/groups/showroom/magazines?customer=%s&key=%s", customer, key);
        }

        setIsShowroomCall(true);
        setUrlString(urlString);
    }
    /**
     * Builds the same URL as the first constructor, and also stores whether the cache may be used.
     */
    public ShowroomApiCall(final Context context, String customer, String key, int pageStart, int pageLength, boolean useCache) {
        super(context, null);

        mUseCache = useCache;

        final String urlString;


        if (pageLength != 0) {
            urlString = String.format(Locale.US, Util.getServerUrlBase()+
                    "/clientapi/v1/groups/showroom/magazines?customer=%s&key=%s&page_start=%d&page_length=%d", customer, key, pageStart, pageLength);
        } else {
            urlString = String.format(Locale.US, Util.getServerUrlBase()+
                    "/clientapi/v1/groups/showroom/magazines?customer=%s&key=%s", customer, key);
        }

        setIsShowroomCall(true);
        setUrlString(urlString);
    }

    @Override
    protected boolean shouldDownloadData() {
        if (!mUseCache) {
            return true;
        }
        else {
            return super.shouldDownloadData();
        }
    }
}
