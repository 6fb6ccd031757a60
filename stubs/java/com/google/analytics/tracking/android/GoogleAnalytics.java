// Stand-in for Google Analytics v2/v3 GoogleAnalytics (com.google.analytics.tracking.android), not served by any registry.
// Keeps the app opt-out flag (read back through getAppOptOut) and the default tracker; a tracker
// does not record hits while the app is opted out.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final Context mContext;
    private Tracker mDefaultTracker;
    private boolean mAppOptOut = false;

    private GoogleAnalytics(Context context) {
        mContext = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    public synchronized void setAppOptOut(boolean optOut) {
        mAppOptOut = optOut;
    }

    public synchronized boolean getAppOptOut() {
        return mAppOptOut;
    }

    public synchronized Tracker getDefaultTracker() {
        if (mDefaultTracker == null) {
            mDefaultTracker = new Tracker(this);
        }
        return mDefaultTracker;
    }

    Context getContext() {
        return mContext;
    }
}
