/*
 * Copies one value from each of five providers into the matching fields of an
 * AdvancedSearchFragment. The constructor or create captures the providers once, and every
 * injectMembers call asks each provider again. Whether the fragment gets a shared or a fresh
 * object therefore depends on the provider passed in.
 */
package com.pa.calllog.tracker.fragment;

import com.pa.calllog.tracker.CHMApp;
import com.pa.calllog.tracker.analytics.AnalyticsTracker;
import com.pa.calllog.tracker.sync.CallLogBackup;
import com.pa.calllog.tracker.database.CallLogStore;
import com.pa.calllog.tracker.export.ExcelExporter;

import javax.inject.Provider;

import dagger.MembersInjector;

/**
 * Fills the five injected fields of AdvancedSearchFragment.
 */
public final class MainMembersInjector implements MembersInjector<AdvancedSearchFragment> {
    private final Provider<ExcelExporter> exporterProvider;

    private final Provider<CallLogStore> callLogDaoProvider;

    private final Provider<CallLogBackup> callLogRemoverProvider;

    private final Provider<CHMApp> appProvider;

    private final Provider<AnalyticsTracker> analyticsProvider;

    public MainMembersInjector(Provider<ExcelExporter> exporterProvider,
        Provider<CallLogStore> callLogDaoProvider,
        Provider<CallLogBackup> callLogRemoverProvider, Provider<CHMApp> appProvider,
        Provider<AnalyticsTracker> analyticsProvider) {
        // These null checks run only when Java assertions are enabled. Otherwise a null provider
        // is stored and fails later, with a NullPointerException at get() inside injectMembers.
        assert exporterProvider != null;
        this.exporterProvider = exporterProvider;
        assert callLogDaoProvider != null;
        this.callLogDaoProvider = callLogDaoProvider;
        assert callLogRemoverProvider != null;
        this.callLogRemoverProvider = callLogRemoverProvider;
        assert appProvider != null;
        this.appProvider = appProvider;
        assert analyticsProvider != null;
        this.analyticsProvider = analyticsProvider;
    }

    /**
     * Static factory with the same arguments as the constructor, typed as the Dagger
     * MembersInjector interface.
     */
    public static MembersInjector<AdvancedSearchFragment> create(
        Provider<ExcelExporter> exporterProvider,
        Provider<CallLogStore> callLogDaoProvider,
        Provider<CallLogBackup> callLogRemoverProvider, Provider<CHMApp> appProvider,
        Provider<AnalyticsTracker> analyticsProvider) {
        return new MainMembersInjector(exporterProvider, callLogDaoProvider, callLogRemoverProvider,
            appProvider, analyticsProvider);
    }

    @Override public void injectMembers(AdvancedSearchFragment instance) {
        // A null fragment fails fast, before any provider is asked for a value.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Fields are filled in this order. If a provider throws, the fields above it are already
        // set and those below it are left untouched.
        instance.exporter = exporterProvider.get();
        instance.callLogDao = callLogDaoProvider.get();
        instance.callLogRemover = callLogRemoverProvider.get();
        instance.app = appProvider.get();
        instance.analytics = analyticsProvider.get();
    }
}
