package com.pa.calllog.tracker.fragment;

import com.pa.calllog.tracker.CHMApp;
import com.pa.calllog.tracker.analytics.AnalyticsTracker;
import com.pa.calllog.tracker.sync.CallLogBackup;
import com.pa.calllog.tracker.database.CallLogStore;
import com.pa.calllog.tracker.export.ExcelExporter;

import javax.inject.Provider;

import dagger.MembersInjector;

/**
 * Fills the five injected fields of AdvancedSearchFragment. Provider names do not match field
 * names, e.g. repositoryProvider feeds exporter. Pair them by type.
 */
public final class MainMembersInjector implements MembersInjector<AdvancedSearchFragment> {
    private final Provider<ExcelExporter> repositoryProvider;

    private final Provider<CallLogStore> settingsProvider;

    private final Provider<CallLogBackup> callLogProvider;

    private final Provider<CHMApp> appProvider;

    private final Provider<AnalyticsTracker> configProvider;

    public MainMembersInjector(Provider<ExcelExporter> repositoryProvider,
        Provider<CallLogStore> settingsProvider,
        Provider<CallLogBackup> callLogProvider, Provider<CHMApp> appProvider,
        Provider<AnalyticsTracker> configProvider) {
        // Null checks are assertions only. With assertions off, a null provider surfaces as a
        // NullPointerException inside injectMembers.
        assert repositoryProvider != null;
        this.repositoryProvider = repositoryProvider;
        assert settingsProvider != null;
        this.settingsProvider = settingsProvider;
        assert callLogProvider != null;
        this.callLogProvider = callLogProvider;
        assert appProvider != null;
        this.appProvider = appProvider;
        assert configProvider != null;
        this.configProvider = configProvider;
    }

    public static MembersInjector<AdvancedSearchFragment> create(
        Provider<ExcelExporter> repositoryProvider,
        Provider<CallLogStore> settingsProvider,
        Provider<CallLogBackup> callLogProvider, Provider<CHMApp> appProvider,
        Provider<AnalyticsTracker> configProvider) {
        return new MainMembersInjector(repositoryProvider, settingsProvider, callLogProvider,
            appProvider, configProvider);
    }

    /**
     * Every call reads all five providers again and overwrites the fields. A second injection
     * therefore replaces the earlier instances unless a provider returns the same object.
     */
    @Override public void injectMembers(AdvancedSearchFragment instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.exporter = repositoryProvider.get();
        instance.callLogDao = settingsProvider.get();
        instance.callLogRemover = callLogProvider.get();
        instance.app = appProvider.get();
        instance.analytics = configProvider.get();
    }
}
