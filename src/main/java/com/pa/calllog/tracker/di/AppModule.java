/*
 * Lets code reach the component: inject methods fill the fields of each screen, receiver and
 * service, and other methods give the shared store and a listener for saved records. AppComponent
 * implements this interface, and its Builder.build returns this type.
 */
package com.pa.calllog.tracker.di;

import com.pa.calllog.tracker.SplashscreenActivity;
import com.pa.calllog.tracker.database.CallLogStore;
import com.pa.calllog.tracker.fragment.AdvancedSearchFragment;
import com.pa.calllog.tracker.fragment.AutoDeleteFragment;
import com.pa.calllog.tracker.fragment.BackupRestoreFragment;
import com.pa.calllog.tracker.fragment.CallLogFragment;
import com.pa.calllog.tracker.fragment.CallerProfileFragment;
import com.pa.calllog.tracker.fragment.ContactCallsFragment;
import com.pa.calllog.tracker.fragment.FakeCallFragment;
import com.pa.calllog.tracker.fragment.LogsPagerFragment;
import com.pa.calllog.tracker.fragment.PolicyDialogFragment;
import com.pa.calllog.tracker.model.CallLogRecord;
import com.pa.calllog.tracker.receiver.CallReceiver;
import com.pa.calllog.tracker.service.ContactSyncService;

import java.util.List;

/**
 * The app component's surface, as CHMApp.getComponent() hands it out.
 */
public interface AppModule {

    void inject(SplashscreenActivity activity);

    void inject(AdvancedSearchFragment fragment);

    void inject(AutoDeleteFragment fragment);

    void inject(BackupRestoreFragment fragment);

    void inject(CallLogFragment fragment);

    void inject(CallerProfileFragment fragment);

    void inject(ContactCallsFragment fragment);

    void inject(CallReceiver receiver);

    void inject(ContactSyncService service);

    /**
     * These three methods use distinct names instead of further overloads of inject.
     */
    void injectLogsPagerFragment(LogsPagerFragment fragment);

    void injectFakeCallFragment(FakeCallFragment fragment);

    void injectPolicyDialogFragment(PolicyDialogFragment fragment);

    CallLogStore getCallLogStore();

    /**
     * May return a new listener object on each call, as AppComponent's implementation does.
     */
    RecordListener recordListener();

    /**
     * Told of every batch of records the store saves.
     */
    interface RecordListener {

        /**
         * Receives the batch that was just saved; AppComponent's listener merges it into the
         * backup and broadcasts a reload.
         */
        void onRecordsSaved(List<CallLogRecord> records);
    }
}
