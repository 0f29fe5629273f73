/*
 * Dagger members injector for FakeCallFragment. It holds one provider for each of the fragment's
 * four injected fields and, on injectMembers, writes a freshly obtained value into each field.
 * Each provider's get() runs at injection time, not when the injector is constructed.
 */
package com.pa.calllog.tracker.fragment;

import com.pa.calllog.tracker.CHMApp;
import com.pa.calllog.tracker.analytics.AnalyticsTracker;
import com.pa.calllog.tracker.database.CallLogStore;
import com.pa.calllog.tracker.sync.CallLogBackup;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class FakeCallFragmentMembersInjector implements MembersInjector<FakeCallFragment> {

    private final Provider<CallLogBackup> callLogRepositoryProvider;
    private final Provider<CHMApp> appProvider;
    private final Provider<AnalyticsTracker> analyticsProvider;
    private final Provider<CallLogStore> callLogStoreProvider;

    public FakeCallFragmentMembersInjector(Provider<CallLogBackup> callLogRepositoryProvider, Provider<CHMApp> appProvider, Provider<AnalyticsTracker> analyticsProvider, Provider<CallLogStore> callLogStoreProvider) {
        // These null checks run only when JVM assertions are enabled; otherwise a null provider
        // fails later, at injection time.
        assert callLogRepositoryProvider != null;
        this.callLogRepositoryProvider = callLogRepositoryProvider;
        assert appProvider != null;
        this.appProvider = appProvider;
        assert analyticsProvider != null;
        this.analyticsProvider = analyticsProvider;
        assert callLogStoreProvider != null;
        this.callLogStoreProvider = callLogStoreProvider;
    }

    public static MembersInjector<FakeCallFragment> create(Provider<CallLogBackup> callLogRepositoryProvider, Provider<CHMApp> appProvider, Provider<AnalyticsTracker> analyticsProvider, Provider<CallLogStore> callLogStoreProvider) {
        return new FakeCallFragmentMembersInjector(callLogRepositoryProvider, appProvider, analyticsProvider, callLogStoreProvider);
    }

    @Override
    public void injectMembers(FakeCallFragment instance) {
        // A null target fails fast with a NullPointerException instead of partway through the
        // field writes.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // These are direct field writes, so the target fields must stay visible within this
        // package.
        instance.callLogRepository = callLogRepositoryProvider.get();
        instance.app = appProvider.get();
        instance.analytics = analyticsProvider.get();
        instance.callLogStore = callLogStoreProvider.get();
    }
}
