/*
 * Copies one instance from each of four providers into SplashscreenActivity's fields when
 * injectMembers runs. AppComponent builds it through create, passing the cached store, backup and
 * analytics providers and an uncached cleaner provider.
 */
package com.pa.calllog.tracker;

import com.pa.calllog.tracker.analytics.AnalyticsTracker;
import com.pa.calllog.tracker.database.CallLogStore;
import com.pa.calllog.tracker.sync.CallLogBackup;
import com.pa.calllog.tracker.sync.CallLogCleaner;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Fills the four injected fields of SplashscreenActivity. Its onCreate calls this through the app
 * component before the sync is set up.
 */
public final class SplashscreenActivityMembersInjector implements MembersInjector<SplashscreenActivity> {
    private final Provider<CallLogStore> storeProvider;
    private final Provider<CallLogCleaner> cleanerProvider;
    private final Provider<CallLogBackup> backupProvider;
    private final Provider<AnalyticsTracker> analyticsProvider;

    public SplashscreenActivityMembersInjector(Provider<CallLogStore> storeProvider,
            Provider<CallLogCleaner> cleanerProvider, Provider<CallLogBackup> backupProvider,
            Provider<AnalyticsTracker> analyticsProvider) {
        // These asserts run only when assertions are enabled, so in a normal run a null provider
        // shows up later, at injection.
        assert storeProvider != null;
        this.storeProvider = storeProvider;
        assert cleanerProvider != null;
        this.cleanerProvider = cleanerProvider;
        assert backupProvider != null;
        this.backupProvider = backupProvider;
        assert analyticsProvider != null;
        this.analyticsProvider = analyticsProvider;
    }

    /**
     * A static factory with the same result as the constructor; AppComponent.initialize calls it.
     */
    public static MembersInjector<SplashscreenActivity> create(Provider<CallLogStore> storeProvider,
            Provider<CallLogCleaner> cleanerProvider, Provider<CallLogBackup> backupProvider,
            Provider<AnalyticsTracker> analyticsProvider) {
        return new SplashscreenActivityMembersInjector(storeProvider, cleanerProvider, backupProvider,
                analyticsProvider);
    }

    @Override
    public void injectMembers(SplashscreenActivity instance) {
        // A null activity fails here with a clear message, before any provider is asked.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Every get() runs on each injection; whether it returns a shared instance depends on the
        // provider that was passed in.
        instance.callLogStore = storeProvider.get();
        instance.callLogCleaner = cleanerProvider.get();
        instance.callLogBackup = backupProvider.get();
        instance.analytics = analyticsProvider.get();
    }
}
