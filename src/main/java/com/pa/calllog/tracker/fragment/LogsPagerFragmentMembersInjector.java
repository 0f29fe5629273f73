/*
 * Dagger members injector that fills LogsPagerFragment's analytics field from its provider each
 * time injectMembers is called.
 */
package com.pa.calllog.tracker.fragment;

import com.pa.calllog.tracker.analytics.AnalyticsTracker;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class LogsPagerFragmentMembersInjector implements MembersInjector<LogsPagerFragment> {

    private final Provider<AnalyticsTracker> analyticsProvider;

    public LogsPagerFragmentMembersInjector(Provider<AnalyticsTracker> analyticsProvider) {
        // This check runs only when JVM assertions are enabled.
        assert analyticsProvider != null;
        this.analyticsProvider = analyticsProvider;
    }

    public static MembersInjector<LogsPagerFragment> create(Provider<AnalyticsTracker> analyticsProvider) {
        return new LogsPagerFragmentMembersInjector(analyticsProvider);
    }

    @Override
    public void injectMembers(LogsPagerFragment instance) {
        // A null target fails fast with a NullPointerException.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.analytics = analyticsProvider.get();
    }
}
