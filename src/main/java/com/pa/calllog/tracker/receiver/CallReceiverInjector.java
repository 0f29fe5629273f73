/*
 * Dagger-style members injector that holds a provider and fills the receiver's field with a new
 * provider.get() result on each injectMembers call. Whether that yields a fresh or a shared
 * CallLogBackup depends on the provider.
 */
package com.pa.calllog.tracker.receiver;

import com.pa.calllog.tracker.sync.CallLogBackup;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Sets CallReceiver.callLogBackup from the provider. CallReceiver calls this through the app
 * component at the start of onReceive.
 */
public final class CallReceiverInjector implements MembersInjector<CallReceiver> {
    private final Provider<CallLogBackup> provider;

    public CallReceiverInjector(Provider<CallLogBackup> provider) {
        // The assert runs only when assertions are enabled; otherwise a null provider is stored
        // and fails at the first get().
        assert provider != null;
        this.provider = provider;
    }

    @Override
    public void injectMembers(CallReceiver instance) {
        // A null receiver fails fast with a NullPointerException before the provider is asked for
        // anything.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.callLogBackup = provider.get();
    }

    public static MembersInjector<CallReceiver> create(
            Provider<CallLogBackup> provider) {
        return new CallReceiverInjector(provider);
    }
}
