/*
 * Applies the stored retention policy to both the app's record store and the phone's call log,
 * either by age in days or by record count. The phone-side deletes go through
 * CallLogBackup.deleteByDate.
 */
package com.pa.calllog.tracker.sync;

import com.pa.calllog.tracker.CHMApp;
import com.pa.calllog.tracker.model.CallLogRecord;
import com.pa.calllog.tracker.model.RetentionPolicy;
import com.pa.calllog.tracker.database.CallLogStore;

import java.util.Calendar;

public class CallLogCleaner {

    CallLogStore store;
    CallLogBackup syncer;
    CHMApp app;

    public CallLogCleaner(CHMApp app, CallLogStore store, CallLogBackup syncer)
    {
        this.store = store;
        this.syncer = syncer;
        this.app = app;
    }

    /**
     * Applies the retention policy to the stored records and the phone's call log
     */
    public void clean()
    {
        RetentionPolicy policy = store.getRetentionPolicy();
        // A keep-forever policy deletes nothing on either side.
        if(policy.getDeleteMode() == RetentionPolicy.DeleteMode.KEEP_FOREVER){
            return;
        }
        int amount = policy.getAmount();
        if(policy.getRetentionUnit() == RetentionPolicy.RetentionUnit.DAYS)
        {
            Calendar calendar = Calendar.getInstance();
            // The cutoff is now minus amount days; with an amount of 30 it falls 30 days ago, and
            // phone entries dated strictly before it are removed.
            calendar.add(Calendar.DAY_OF_MONTH,-amount);
            store.deleteRecordsBefore(calendar.getTimeInMillis());
            syncer.deleteByDate(app.getApplicationContext(),calendar.getTimeInMillis());
        }
        else
        {
            // In count mode, after the store is trimmed, phone entries older than the store's
            // earliest remaining record are deleted; if the store is empty, the phone log is left
            // alone.
            store.trimRecords(amount);
            CallLogRecord earliestRecord = store.getEarliestRecord();
            if(earliestRecord != null) {
                syncer.deleteByDate(app.getApplicationContext(), earliestRecord.getDate().getTime());
            }
        }
    }


}
