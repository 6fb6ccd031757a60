// Stand-in for Google Analytics v2/v3 Tracker (com.google.analytics.tracking.android), not served by any registry.
// Instead of sending hits to Google it keeps them in memory (getHits), unless the app opted out.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Tracker {

    private final GoogleAnalytics mAnalytics;
    private final List<String> mHits = new ArrayList<String>();

    Tracker(GoogleAnalytics analytics) {
        mAnalytics = analytics;
    }

    public void trackView(String appScreen) {
        addHit("view\t" + appScreen);
    }

    public void trackEvent(String category, String action, String label, Long value) {
        addHit("event\t" + category + "\t" + action + "\t" + label + "\t" + value);
    }

    public void trackTiming(String category, long intervalInMilliseconds, String name, String label) {
        addHit("timing\t" + category + "\t" + intervalInMilliseconds + "\t" + name + "\t" + label);
    }

    public void trackTransaction(Transaction transaction) {
        addHit("transaction\t" + transaction);
        for (Item item : transaction.getItems()) {
            addHit("item\t" + transaction.getTransactionId() + "\t" + item);
        }
    }

    /** The hits recorded so far, oldest first. */
    public synchronized List<String> getHits() {
        return new ArrayList<String>(mHits);
    }

    private synchronized void addHit(String hit) {
        if (!mAnalytics.getAppOptOut()) {
            mHits.add(hit);
        }
    }
}
