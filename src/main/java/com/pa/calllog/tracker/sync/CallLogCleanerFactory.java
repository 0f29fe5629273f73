/*
 * Dagger factory that builds a CallLogCleaner from the app, store and backup providers. get
 * delegates to create, which asks each provider again on every call, so each request yields a new
 * cleaner.
 */
package com.pa.calllog.tracker.sync;

import com.pa.calllog.tracker.CHMApp;
import com.pa.calllog.tracker.database.CallLogStore;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class CallLogCleanerFactory
        implements Factory
{
    private final Provider<CHMApp> appProvider;

    private final Provider<CallLogStore> storeProvider;

    private final Provider<CallLogBackup> syncerProvider;

    @Override
    @SuppressWarnings("unchecked")
    public Object get()

    {
        return create();
    }

    public CallLogCleanerFactory(Provider<CHMApp> appProvider,
                                        Provider<CallLogStore> storeProvider,
                                        Provider<CallLogBackup> syncerProvider)
    {
        // These null checks run only when the JVM has assertions enabled; otherwise a null
        // provider surfaces as a NullPointerException inside create.
        assert appProvider != null;
        this.appProvider = appProvider;
        assert storeProvider != null;
        this.storeProvider = storeProvider;
        assert syncerProvider != null;
        this.syncerProvider = syncerProvider;
    }

    public CallLogCleaner create()
    {

        return new CallLogCleaner(
                appProvider.get(), storeProvider.get(), syncerProvider.get());
    }

    /**
     * Static entry point for wiring code; it hands back the factory typed as
     * Factory<CallLogCleaner>.
     */
    public static Factory<CallLogCleaner> create(Provider<CHMApp> appProvider,
                                                        Provider<CallLogStore> storeProvider,
                                                        Provider<CallLogBackup> syncerProvider)
    {
        return new CallLogCleanerFactory(appProvider, storeProvider, syncerProvider);
    }
}
