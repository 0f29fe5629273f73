package com.pa.calllog.tracker.analytics;

import com.google.android.gms.analytics.HitBuilders;
import com.pa.calllog.tracker.CHMApp;

/**
 * Sends events to the app's Google Analytics tracker.
 */
public class AnalyticsTracker {

    private final CHMApp app;

    public AnalyticsTracker(CHMApp app) {
        this.app = app;
    }

    /**
     * Analytics failures are ignored, so tracking never stops what the user does.
     */
    public void trackEvent(String category, String action, String label) {
        try {
            app.getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory(category).setAction(action).setLabel(label).build());
        } catch (Exception e) {
        }
    }
}
