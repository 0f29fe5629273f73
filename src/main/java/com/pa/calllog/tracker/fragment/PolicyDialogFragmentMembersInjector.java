/*
 * Dagger members injector that fills PolicyDialogFragment's analytics field from its provider each
 * time injectMembers is called.
 */
package com.pa.calllog.tracker.fragment;

import com.pa.calllog.tracker.analytics.AnalyticsTracker;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class PolicyDialogFragmentMembersInjector implements MembersInjector<PolicyDialogFragment> {

    private final Provider<AnalyticsTracker> analyticsProvider;

    public PolicyDialogFragmentMembersInjector(Provider<AnalyticsTracker> analyticsProvider) {
        // This check runs only when JVM assertions are enabled.
        assert analyticsProvider != null;
        this.analyticsProvider = analyticsProvider;
    }

    public static MembersInjector<PolicyDialogFragment> create(Provider<AnalyticsTracker> analyticsProvider) {
        return new PolicyDialogFragmentMembersInjector(analyticsProvider);
    }

    @Override
    public void injectMembers(PolicyDialogFragment instance) {
        // A null target fails fast with a NullPointerException instead of failing later.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.analytics = analyticsProvider.get();
    }
}
