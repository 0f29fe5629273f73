package com.pa.calllog.tracker.callback;

/**
 * Callback invoked when an operation is done
 *
 */
public interface CompletionCallback {

    /**
     * Carries no result or error; callers learn only that the operation finished.
     */
    void onComplete();
}
