// Stand-in for Google Analytics v2/v3 EasyTracker (com.google.analytics.tracking.android), not served by any registry.
// Only the members the keosklib code calls. The Application hands the context over with
// EasyTracker.getInstance().setContext(context), as with the real library; the tracker is kept
// per process (nothing leaves the device).
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker {

    private static EasyTracker sInstance;
    private static Tracker sTracker;

    private Context mContext;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance() {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    public synchronized void setContext(Context context) {
        // The context is only stored here; the real EasyTracker also reads its settings, such as
        // the tracking id, from the app's analytics resources.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Returns the process-wide tracker. As with the real library, a context must have been set
     * through getInstance().setContext(...) first.
     */
    public static synchronized Tracker getTracker() {
        if (sTracker == null) {
            Context context = getInstance().getContext();
            if (context == null) {
                throw new IllegalStateException("You must call EasyTracker.getInstance().setContext(context) before getTracker()");
            }
            sTracker = GoogleAnalytics.getInstance(context).getDefaultTracker();
        }
        return sTracker;
    }
}
