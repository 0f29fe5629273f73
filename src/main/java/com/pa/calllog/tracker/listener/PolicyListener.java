package com.pa.calllog.tracker.listener;

/**
 * The answer given on the policy screen.
 */
public interface PolicyListener {

    void onAccept();

    void onDecline();
}
