package com.pa.calllog.tracker.di;

/**
 * View module: the statistics view and the caller it is filtered by (null for all callers).
 */
public final class CallLogModule {

    private final CallLogContract.StatisticsView view;
    private final String filter;

    public CallLogModule(CallLogContract.StatisticsView view, String filter) {
        this.view = view;
        this.filter = filter;
    }

    public CallLogContract.StatisticsView provideView() {
        return view;
    }

    public String provideFilter() {
        return filter;
    }
}
