// Stand-in for Google Analytics v2/v3 GoogleAnalytics (com.google.analytics.tracking.android), not served by any registry.
// Keeps the app opt-out flag (read back through getAppOptOut) and the default tracker.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private Tracker mDefaultTracker;
    private boolean mAppOptOut = false;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public synchronized void setAppOptOut(boolean optOut) {
        mAppOptOut = optOut;
    }

    public synchronized boolean getAppOptOut() {
        return mAppOptOut;
    }

    /**
     * Makes a tracker on first call; the real default tracker stays null until one is made through
     * getTracker(trackingId).
     */
    public synchronized Tracker getDefaultTracker() {
        if (mDefaultTracker == null) {
            mDefaultTracker = new Tracker();
        }
        return mDefaultTracker;
    }
}
