// Stand-in for com.analytics.client.events.AnalyticsTracker (analytics client library, not served).
// Logs the events.
package com.analytics.client.events;

import android.util.Log;

public class AnalyticsTracker {
    private static AnalyticsTracker instance;

    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) instance = new AnalyticsTracker();
        return instance;
    }

    public void logEvent(AnalyticsEvent event) {
        Log.i("AnalyticsTracker", "event: " + event);
    }
}
