package com.pa.calllog.tracker.di;

import com.pa.calllog.tracker.CHMApp;
import com.pa.calllog.tracker.analytics.AnalyticsTracker;
import com.pa.calllog.tracker.export.ExcelExporter;

/**
 * Provides what no factory builds: the application, the exporter and the analytics tracker.
 */
public final class ContextModule {

    private final CHMApp app;

    public ContextModule(CHMApp app) {
        this.app = app;
    }

    public CHMApp provideApp() {
        return app;
    }

    public ExcelExporter provideExporter() {
        return new ExcelExporter();
    }

    public AnalyticsTracker provideAnalytics() {
        return new AnalyticsTracker(app);
    }
}
