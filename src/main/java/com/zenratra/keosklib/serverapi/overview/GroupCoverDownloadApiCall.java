/*
 * Cover download for the previous issues of one group: the parent's category URL is replaced by
 * the group's previous-issues URL, which then also keys the parent's cache.
 */
package com.zenratra.keosklib.serverapi.overview;

import android.content.Context;

import com.zenratra.keosklib.util.Util;

/**
 * Get the previous issues of the given group
 */
public class GroupCoverDownloadApiCall extends CoverDownloadApiCall {

    public GroupCoverDownloadApiCall(Context context, String groupID, int pageStart, int pageLength) {
        super(context, -1, pageStart, pageLength);
        setUrlString(Util.getPreviousIssuesUrl(context, groupID));
    }

    public GroupCoverDownloadApiCall(Context context, String urlString) {
        super(context, urlString);
        setUrlString(urlString);
    }
}
