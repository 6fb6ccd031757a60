// Stand-in for Google Analytics v2/v3 Tracker (com.google.analytics.tracking.android), not served by any registry.
// It sends no hits to Google.
package com.google.analytics.tracking.android;

public class Tracker {

    Tracker() {
    }

    public void trackView(String appScreen) {
    }

    public void trackEvent(String category, String action, String label, Long value) {
    }

    public void trackTiming(String category, long intervalInMilliseconds, String name, String label) {
    }

    public void trackTransaction(Transaction transaction) {
    }
}
