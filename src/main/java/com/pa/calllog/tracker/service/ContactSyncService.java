/*
 * Keeps a local contact table in step with the phone's address book. While the service runs, a
 * content observer on the contacts provider reacts to any change. It looks up every distinct
 * number held in CallLogStore, saves the contacts it finds, and then announces the change with a
 * local broadcast. onCreate must inject the store before registering the observer, since the sync
 * reads it, and onDestroy unregisters that same observer instance.
 */
package com.pa.calllog.tracker.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pa.calllog.tracker.CHMApp;
import com.pa.calllog.tracker.model.ContactInfo;
import com.pa.calllog.tracker.base.AppLogger;
import com.pa.calllog.tracker.database.CallLogStore;
import com.pa.calllog.tracker.util.CallLogUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactSyncService extends Service {

    /**
     * ContactSyncServiceInjector sets this during onCreate. It is package-private so the injector
     * can assign it directly.
     */
    CallLogStore contactRepository;
    private ContactObserver contactObserver;

    @Override
    public void onCreate() {
        super.onCreate();
        CHMApp.getInstance().getComponent().inject(this);
        // With a null Handler, the framework calls onChange directly on the thread that delivers
        // the notification instead of posting it to a looper.
        contactObserver = new ContactObserver(null);
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactObserver);
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(contactObserver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @SuppressLint("NewApi")
    public class ContactObserver extends ContentObserver {

        public ContactObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            syncContacts();
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The framework's default implementation forwards to the one-argument onChange, so
            // URI-carrying notifications also reach syncContacts.
            super.onChange(selfChange, uri);
        }

        private void syncContacts() {
            AppLogger.log("Contacts Changed");
            // Calling run() rather than start() executes this body on the current thread, so
            // saveContacts completes before the broadcast below is sent.
            new Thread() {
                @Override
                public void run() {
                    List<String> numbers = contactRepository.getDistinctNumbers();
                    List<com.pa.calllog.tracker.model.ContactInfo> contacts = new ArrayList<>();
                    for (String number : numbers) {
                        com.pa.calllog.tracker.model.ContactInfo contactInfo = CallLogUtils.findContact(getApplicationContext(), number);
                        if (contactInfo != null) {
                            contacts.add(contactInfo);
                        }
                    }
                    contactRepository.saveContacts(contacts, true);
                }
            }.run();
            final Intent intent = new Intent("com.pa.calllog.tracker.CONTACTS_CHANGED");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    }
}
