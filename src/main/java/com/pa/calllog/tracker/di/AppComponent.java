/*
 * Builds the provider graph for the app's services and keeps one members injector for each screen,
 * receiver and service that it fills. Builder must receive a ContextModule before build, which
 * creates the component and runs initialize once. initialize creates the providers in dependency
 * order, then the injectors that capture them. Each inject method delegates to its injector.
 * recordListener hands out a listener that ties saving records to the backup and to list reloads.
 */
package com.pa.calllog.tracker.di;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pa.calllog.tracker.CHMApp;
import com.pa.calllog.tracker.SplashscreenActivity;
import com.pa.calllog.tracker.SplashscreenActivityMembersInjector;
import com.pa.calllog.tracker.analytics.AnalyticsTracker;
import com.pa.calllog.tracker.database.CallLogStore;
import com.pa.calllog.tracker.database.CallLogStoreFactory;
import com.pa.calllog.tracker.export.ExcelExporter;
import com.pa.calllog.tracker.fragment.AdvancedSearchFragment;
import com.pa.calllog.tracker.fragment.AutoDeleteFragment;
import com.pa.calllog.tracker.fragment.AutoDeleteFragment_MembersInjector;
import com.pa.calllog.tracker.fragment.BackupRestoreFragment;
import com.pa.calllog.tracker.fragment.BaseActivityMembersInjector;
import com.pa.calllog.tracker.fragment.CallLogFragment;
import com.pa.calllog.tracker.fragment.CallLogFragmentMembersInjector;
import com.pa.calllog.tracker.fragment.CallerProfileFragment;
import com.pa.calllog.tracker.fragment.CallerProfileFragment_MembersInjector;
import com.pa.calllog.tracker.fragment.ContactCallsFragment;
import com.pa.calllog.tracker.fragment.ContactCallsFragment_MembersInjector;
import com.pa.calllog.tracker.fragment.FakeCallFragment;
import com.pa.calllog.tracker.fragment.FakeCallFragmentMembersInjector;
import com.pa.calllog.tracker.fragment.LogsPagerFragment;
import com.pa.calllog.tracker.fragment.LogsPagerFragmentMembersInjector;
import com.pa.calllog.tracker.fragment.MainMembersInjector;
import com.pa.calllog.tracker.fragment.PolicyDialogFragment;
import com.pa.calllog.tracker.fragment.PolicyDialogFragmentMembersInjector;
import com.pa.calllog.tracker.model.CallLogRecord;
import com.pa.calllog.tracker.receiver.CallReceiver;
import com.pa.calllog.tracker.receiver.CallReceiverInjector;
import com.pa.calllog.tracker.service.ContactSyncService;
import com.pa.calllog.tracker.service.ContactSyncServiceInjector;
import com.pa.calllog.tracker.sync.CallLogBackup;
import com.pa.calllog.tracker.sync.CallLogCleaner;
import com.pa.calllog.tracker.sync.CallLogCleanerFactory;
import com.pa.calllog.tracker.sync.CallLogCleanerProvider;

import java.util.List;

import javax.inject.Provider;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

/**
 * The app component. The store, the backup and the analytics tracker are one instance each for the
 * whole app; the cleaner and the exporter are built anew for each injection.
 */
public final class AppComponent implements AppModule {

    private Provider<CHMApp> appProvider;
    private Provider<CallLogStore> callLogStoreProvider;
    private Provider<CallLogBackup> callLogBackupProvider;
    private Provider<CallLogCleaner> callLogCleanerProvider;
    private Provider<ExcelExporter> exporterProvider;
    private Provider<AnalyticsTracker> analyticsProvider;

    private MembersInjector<SplashscreenActivity> splashscreenActivityMembersInjector;
    private MembersInjector<AdvancedSearchFragment> advancedSearchFragmentMembersInjector;
    private MembersInjector<AutoDeleteFragment> autoDeleteFragmentMembersInjector;
    private MembersInjector<BackupRestoreFragment> backupRestoreFragmentMembersInjector;
    private MembersInjector<CallLogFragment> callLogFragmentMembersInjector;
    private MembersInjector<CallerProfileFragment> callerProfileFragmentMembersInjector;
    private MembersInjector<ContactCallsFragment> contactCallsFragmentMembersInjector;
    private MembersInjector<CallReceiver> callReceiverMembersInjector;
    private MembersInjector<ContactSyncService> contactSyncServiceMembersInjector;
    private MembersInjector<LogsPagerFragment> logsPagerFragmentMembersInjector;
    private MembersInjector<FakeCallFragment> fakeCallFragmentMembersInjector;
    private MembersInjector<PolicyDialogFragment> policyDialogFragmentMembersInjector;

    /**
     * The constructor is private, so instances come only from Builder.build.
     */
    private AppComponent(final Builder builder) {
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    private void initialize(final Builder builder) {
        // Held in a final local so the anonymous providers below can use it.
        final ContextModule module = builder.contextModule;
        // Each get returns the module's single application object, so it needs no caching.
        this.appProvider = new Provider<CHMApp>() {
            @Override
            public CHMApp get() {
                return module.provideApp();
            }
        };
        // This provider is not wrapped in DoubleCheck, so every get creates a new ExcelExporter.
        this.exporterProvider = new Provider<ExcelExporter>() {
            @Override
            public ExcelExporter get() {
                return module.provideExporter();
            }
        };
        // DoubleCheck creates the tracker on the first get and returns that same object on every
        // later get.
        this.analyticsProvider = DoubleCheck.provider(new Provider<AnalyticsTracker>() {
            @Override
            public AnalyticsTracker get() {
                return module.provideAnalytics();
            }
        });
        // The store provider must exist before the next two lines, which take it as an input.
        this.callLogStoreProvider = DoubleCheck.provider(CallLogStoreFactory.create(appProvider));
        // Built by CallLogCleanerProvider.create from the store and app providers, and cached
        // through DoubleCheck.
        this.callLogBackupProvider = DoubleCheck.provider(CallLogCleanerProvider.create(callLogStoreProvider, appProvider));
        // Left uncached, so every get runs the factory again, each time with the same cached store
        // and backup providers.
        this.callLogCleanerProvider = CallLogCleanerFactory.create(appProvider, callLogStoreProvider, callLogBackupProvider);

        // The injectors are created after all provider fields are set, because they capture those
        // fields; built earlier, they would receive null.
        this.splashscreenActivityMembersInjector = SplashscreenActivityMembersInjector.create(
                callLogStoreProvider, callLogCleanerProvider, callLogBackupProvider, analyticsProvider);
        // Providers are passed by position, so their order must follow each create method's
        // parameters.
        this.advancedSearchFragmentMembersInjector = MainMembersInjector.create(
                exporterProvider, callLogStoreProvider, callLogBackupProvider, appProvider, analyticsProvider);
        this.autoDeleteFragmentMembersInjector = AutoDeleteFragment_MembersInjector.create(
                callLogStoreProvider, appProvider, analyticsProvider);
        this.backupRestoreFragmentMembersInjector = BaseActivityMembersInjector.create(
                appProvider, callLogBackupProvider, analyticsProvider);
        this.callLogFragmentMembersInjector = CallLogFragmentMembersInjector.create(
                exporterProvider, callLogStoreProvider, callLogBackupProvider, analyticsProvider);
        this.callerProfileFragmentMembersInjector = CallerProfileFragment_MembersInjector.create(
                callLogStoreProvider, analyticsProvider);
        this.contactCallsFragmentMembersInjector = ContactCallsFragment_MembersInjector.create(callLogStoreProvider);
        this.callReceiverMembersInjector = CallReceiverInjector.create(callLogBackupProvider);
        this.contactSyncServiceMembersInjector = ContactSyncServiceInjector.create(callLogStoreProvider);
        this.logsPagerFragmentMembersInjector = LogsPagerFragmentMembersInjector.create(analyticsProvider);
        this.fakeCallFragmentMembersInjector = FakeCallFragmentMembersInjector.create(
                callLogBackupProvider, appProvider, analyticsProvider, callLogStoreProvider);
        this.policyDialogFragmentMembersInjector = PolicyDialogFragmentMembersInjector.create(analyticsProvider);
    }

    /**
     * Each inject call delegates to an injector from initialize, which the constructor has already
     * run.
     */
    @Override
    public void inject(SplashscreenActivity activity) {
        splashscreenActivityMembersInjector.injectMembers(activity);
    }

    @Override
    public void inject(AdvancedSearchFragment fragment) {
        advancedSearchFragmentMembersInjector.injectMembers(fragment);
    }

    @Override
    public void inject(AutoDeleteFragment fragment) {
        autoDeleteFragmentMembersInjector.injectMembers(fragment);
    }

    @Override
    public void inject(BackupRestoreFragment fragment) {
        backupRestoreFragmentMembersInjector.injectMembers(fragment);
    }

    @Override
    public void inject(CallLogFragment fragment) {
        callLogFragmentMembersInjector.injectMembers(fragment);
    }

    @Override
    public void inject(CallerProfileFragment fragment) {
        callerProfileFragmentMembersInjector.injectMembers(fragment);
    }

    @Override
    public void inject(ContactCallsFragment fragment) {
        contactCallsFragmentMembersInjector.injectMembers(fragment);
    }

    @Override
    public void inject(CallReceiver receiver) {
        callReceiverMembersInjector.injectMembers(receiver);
    }

    @Override
    public void inject(ContactSyncService service) {
        contactSyncServiceMembersInjector.injectMembers(service);
    }

    @Override
    public void injectLogsPagerFragment(LogsPagerFragment fragment) {
        logsPagerFragmentMembersInjector.injectMembers(fragment);
    }

    @Override
    public void injectFakeCallFragment(FakeCallFragment fragment) {
        fakeCallFragmentMembersInjector.injectMembers(fragment);
    }

    @Override
    public void injectPolicyDialogFragment(PolicyDialogFragment fragment) {
        policyDialogFragmentMembersInjector.injectMembers(fragment);
    }

    /**
     * Returns the cached store, so every caller shares one instance.
     */
    @Override
    public CallLogStore getCallLogStore() {
        return callLogStoreProvider.get();
    }

    /**
     * Each saved batch is merged into the auto-backup file (the backup checks pref_auto_backup), and
     * the History lists reload: the sync, the fake call and the restore all save through here.
     */
    @Override
    public RecordListener recordListener() {
        // Each call creates a new listener object, but every listener reads the same cached backup
        // and application.
        return new RecordListener() {
            @Override
            public void onRecordsSaved(List<CallLogRecord> records) {
                // The merge runs on the caller's thread and finishes before the broadcast is sent.
                callLogBackupProvider.get().mergeIntoBackup(records);
                // LocalBroadcastManager delivers only within this process; the action string must
                // match the receivers' filter.
                LocalBroadcastManager.getInstance(appProvider.get())
                        .sendBroadcast(new Intent("com.pa.calllog.tracker.CONTACTS_CHANGED"));
            }
        };
    }

    /**
     * Collects the one required module; build refuses to run without it.
     */
    public static final class Builder {

        private ContextModule contextModule;

        private Builder() {
        }

        /**
         * Returns the component typed as its interface, AppModule.
         */
        public AppModule build() {
            if (contextModule == null) {
                // The message names the class of the missing module.
                throw new IllegalStateException(ContextModule.class.getCanonicalName() + " must be set");
            }
            return new AppComponent(this);
        }

        /**
         * checkNotNull throws at once on null, so a null module never reaches build; calling this
         * again replaces the module.
         */
        public Builder appModule(ContextModule contextModule) {
            this.contextModule = Preconditions.checkNotNull(contextModule);
            return this;
        }
    }
}
