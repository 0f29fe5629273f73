/*
 * Dagger factory that supplies CallLogStore instances, building each one from the CHMApp its
 * provider returns.
 */
package com.pa.calllog.tracker.database;

import com.pa.calllog.tracker.CHMApp;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CallLogStoreFactory implements Factory<CallLogStore> {
    private final Provider<CHMApp> appProvider;

    public CallLogStoreFactory(Provider<CHMApp> appProvider) {
        assert appProvider != null;
        this.appProvider = appProvider;
    }

    @Override
    public CallLogStore get() {

        // Each call builds a new CallLogStore, which also resets the static dbDirectory.
        return new CallLogStore(appProvider.get());
    }

    public static Factory<CallLogStore> create(Provider<CHMApp> appProvider) {
        return new CallLogStoreFactory(appProvider);
    }
}
