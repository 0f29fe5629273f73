package com.pa.calllog.tracker.di;

/**
 * View module: the statistics view and the caller it is filtered by (null for all callers).
 */
public final class CallLogModule {

    private final CallLogContract.View2 view;
    private final String filter;

    public CallLogModule(CallLogContract.View2 view, String filter) {
        this.view = view;
        this.filter = filter;
    }

    public CallLogContract.View2 provideView() {
        return view;
    }

    public String provideFilter() {
        return filter;
    }
}
