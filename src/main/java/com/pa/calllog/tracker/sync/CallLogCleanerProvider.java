/*
 * Dagger factory that builds a CallLogBackup from the store and app providers, with a new instance
 * on every get or create call.
 */
package com.pa.calllog.tracker.sync;

import com.pa.calllog.tracker.CHMApp;
import com.pa.calllog.tracker.database.CallLogStore;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class CallLogCleanerProvider
        implements Factory
{
    private final Provider<CHMApp> appProvider;

    private final Provider<CallLogStore> storeProvider;

    @Override
    @SuppressWarnings("unchecked")
    public Object get()

    {
        return create();
    }

    /**
     * Takes the store provider first, which matches CallLogBackup's constructor order of store
     * then app. The asserts guard against nulls only when assertions are enabled.
     */
    public CallLogCleanerProvider(Provider<CallLogStore> storeProvider,
                                         Provider<CHMApp> appProvider)
    {
        assert storeProvider != null;
        this.storeProvider = storeProvider;
        assert appProvider != null;
        this.appProvider = appProvider;
    }

    public CallLogBackup create()
    {

        return new CallLogBackup(  storeProvider.get(),appProvider.get());
    }

    public static Factory<CallLogBackup> create(Provider<CallLogStore> storeProvider,
                                                       Provider<CHMApp> appProvider)
    {
        return new CallLogCleanerProvider(storeProvider, appProvider);
    }
}
