/*
 * Startup screen that on API 23 and later waits one second, then asks in turn for call log,
 * contacts, phone state and storage permissions before it starts the one-time background sync. On
 * older releases it starts the contact sync service and the sync thread at once. The sync thread
 * sets up backup, runs the cleaner, fills an empty contact table from the store's distinct
 * numbers, marks pref_first_sync false and hands off to the consent check. That check finishes
 * this activity and opens the main or GDPR screen. Back is ignored until the first sync is done.
 */
package com.pa.calllog.tracker;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.pa.calllog.tracker.analytics.AnalyticsTracker;
import com.pa.calllog.tracker.base.AppLogger;
import com.pa.calllog.tracker.billing.BillingContracts.Billable;
import com.pa.calllog.tracker.billing.BillingContracts.PurchaseListener;
import com.pa.calllog.tracker.billing.InAppBilling;
import com.pa.calllog.tracker.database.CallLogStore;
import com.pa.calllog.tracker.gdpr.GDPRActivity;
import com.pa.calllog.tracker.model.ContactInfo;
import com.pa.calllog.tracker.service.ContactSyncService;
import com.pa.calllog.tracker.sync.CallLogBackup;
import com.pa.calllog.tracker.sync.CallLogCleaner;
import com.pa.calllog.tracker.util.CallLogUtils;
import com.pa.calllog.tracker.util.PreferencesUtils;

import java.util.ArrayList;
import java.util.List;

import permissions.dispatcher.PermissionRequest;

public class SplashscreenActivity extends AppCompatActivity implements Billable {
	
	private CHMApp app;
	
	CallLogStore callLogStore;
	CallLogCleaner callLogCleaner;
	CallLogBackup callLogBackup;

	// -10 until the permission has been requested
	private int contactsPermissionState = -10;
	/**
	 * Like contactsPermissionState, this is set to PERMISSION_GRANTED at its own step;
	 * checkPermissionsToSync starts the sync only when both hold that value.
	 */
	private int phonePermissionState = -10;

	private PurchaseListener purchaseManager;

	AnalyticsTracker analytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		app = CHMApp.getInstance();
		// Injection comes before setupSync, because setupSync and the sync thread read the store,
		// cleaner, backup and analytics fields, and nothing in this class assigns them.
		app.getComponent().inject(this);

		setContentView(R.layout.activity_splashscreen);
		setupSync();
	}

	private void setupSync() {

		callLogStore.getHiddenNumbers();
		
		// Before API 23 permissions are granted at install, so no runtime request chain is needed.
		if (CallLogUtils.isMarshmallowOrLater()) {
			Handler handler = new Handler();
			// The one-second delay keeps the splash layout on screen before the first permission
			// prompt.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startSyncAfterDelay();
				}
			}, 1000);	
		} else {
			startService(new Intent(this, ContactSyncService.class));
			syncThread.start();
		}
		

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Defaults to true, so a fresh install counts as a first sync until the sync thread writes
		// false.
		boolean firstSync = prefs.getBoolean("pref_first_sync", true);
		
		if (firstSync) {
			long recordCount = callLogStore.countRecordsAfter(0L);
			
			// The first-sync message appears only when the store holds no records after time 0,
			// for example on an empty new install.
			if (recordCount == 0) {
				findViewById(R.id.txtFirstSyncSplash).setVisibility(View.VISIBLE);
			}
		}


        purchaseManager = new InAppBilling(this);
		purchaseManager.checkPurchaseStatus(this);
	}

	@Override
	public void onBackPressed() {
		
		// Back is swallowed while pref_first_sync is still true, that is, until the sync thread
		// finishes.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean firstSync = prefs.getBoolean("pref_first_sync", true);
		
		if (!firstSync) {
			super.onBackPressed();
		}
	}

	/**
	 * A Thread starts only once: a second start throws IllegalThreadStateException, which
	 * checkPermissionsToSync catches.
	 */
	Thread syncThread = new Thread() {
		@Override
		public void run() {

			try {
				// Builds the analytics tracker off the main thread; any failure is ignored so the
				// sync still runs.
				app.getTracker();
			} catch (Exception e) {
				
			}
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			
			// Backup is set up before the cleaner runs.
			callLogBackup.initialize(getApplicationContext());
			
			callLogCleaner.clean();
			
			boolean canReadContacts = false;
			// On API 23 and later, contacts are read only if READ_CONTACTS is granted at this
			// moment; without it the contact fill is skipped but the rest of the sync still runs.
			if (CallLogUtils.isMarshmallowOrLater()) {
				if(ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS)
	                    == PackageManager.PERMISSION_GRANTED) {
					canReadContacts = true;
	            }
			} else {
				canReadContacts = true;
			}
			
			if (canReadContacts) {
				// Contacts are filled only when the table is empty, with one lookup per distinct
				// number; numbers that match no contact are skipped.
				if (callLogStore.getContactCount() == 0) {
					List<String> distinctNumbers = callLogStore.getDistinctNumbers();

					List<ContactInfo> contacts = new ArrayList<>();
					for (String number : distinctNumbers) {
						ContactInfo contact = CallLogUtils.findContact(getApplicationContext(), number);
						if (contact != null) {
							contacts.add(contact);
						}
					}
					callLogStore.saveContacts(contacts, true);
				}
			}
			
			// commit() writes synchronously, so the flag is stored before the consent step opens
			// the next screen.
			prefs.edit().putBoolean("pref_first_sync", false).commit();
            // The consent request and the screen switches run on the main thread.
            runOnUiThread(showConsentRunnable);
		}
	};

	Runnable showConsentRunnable = new Runnable() {
		@Override
		public void run() {
			showConsentForm();
		}
	};


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

	private void startSyncAfterDelay() {
        PermissionDispatcher.requestCallLogPermissionWithCheck(this);
	}


	/**
	 * Step after the call log request: asks for contacts next.
	 */
	void requestCallLogPermission() {
		AppLogger.log("Check call log read permission");
        PermissionDispatcher.requestContactsPermissionWithCheck(this);
    }


	void showCallLogRationale(PermissionRequest request) {
        showRationaleDialog(R.string.perm_read_logs, request);
    }


	/**
	 * A denied call log permission logs the denial and shows the dialog that finishes this
	 * activity on OK.
	 */
	void onCallLogPermissionDenied() {
        showPermissionDeniedDialog();

		analytics.trackEvent("permission_denied", "READ_LOG", "Splashscreen");
    }

	void requestStoragePermission() {
		AppLogger.log("Check Storage permission");
        // Storage is the last step of the chain; granted or denied, checkPermissionsToSync decides
        // whether the sync starts.
        checkPermissionsToSync();

	}

	void showStorageRationale(PermissionRequest request) {
		showRationaleDialog(R.string.perm_storage, request);
	}

	void onStoragePermissionDenied() {
		analytics.trackEvent("permission_denied", "Storage", "Splashscreen");
		checkPermissionsToSync();
	}

	void requestContactsPermission() {
		AppLogger.log("Check Contacts permission");

		// The contact sync service starts at the contacts step, before phone state is requested.
		startService(new Intent(SplashscreenActivity.this, ContactSyncService.class));

		// Recorded as granted before moving on to the phone-state request.
		contactsPermissionState = PackageManager.PERMISSION_GRANTED;
        PermissionDispatcher.requestPhoneStatePermissionWithCheck(this);
    }

	void showContactsRationale(PermissionRequest request) {
        showRationaleDialog(R.string.perm_req_contacts, request);
		
	}


	/**
	 * Contacts and phone-state denials end the splash through the finishing dialog, unlike a
	 * storage denial.
	 */
	void onContactsPermissionDenied() {
		analytics.trackEvent("permission_denied", "READ_CONTACTS", "Splashscreen");
        showPermissionDeniedDialog();
	}

	void requestPhoneStatePermission() {
		AppLogger.log("Check phone state permission");
		// Then asks for storage, the last step.
		phonePermissionState = PackageManager.PERMISSION_GRANTED;
        PermissionDispatcher.requestStoragePermissionWithCheck(this);

	}

	void showPhoneStateRationale(PermissionRequest request) {
        showRationaleDialog(R.string.perm_req_phone, request);
	}


	void onPhoneStatePermissionDenied() {
		analytics.trackEvent("permission_denied", "PHONE_STATE", "Splashscreen");
        showPermissionDeniedDialog();
    }
	
	private boolean checkPermissionsToSync() {
		
		AppLogger.log("Check permissions to sync");
		
		// Example: after the chain both states are PERMISSION_GRANTED, so the sync thread starts,
		// or an already running one is left alone.
		if (phonePermissionState == PackageManager.PERMISSION_GRANTED && contactsPermissionState == PackageManager.PERMISSION_GRANTED) {
			try {
				if (!syncThread.isAlive()) {
					syncThread.start();
				}
				
			} catch (Exception e) {
				
			}
			
			return true;
		} else if (contactsPermissionState != -10 && phonePermissionState != -10) {
			finish();
			
			return true;
		}
		
		return false;
	}

	@Override
	protected void onDestroy() {
		if (!"release".equalsIgnoreCase("debug")) {
			// Billing is disposed only once the policy is accepted, and a failure there does not
			// stop the activity from being destroyed.
			if (PreferencesUtils.isPolicyAccepted()) {
				try {
					purchaseManager.dispose(this);
				} catch (Exception e) {
					
				}
			}
		}
		super.onDestroy();
	}

	/**
	 * Allow goes ahead with the pending permission request and Deny cancels it.
	 */
	private void showRationaleDialog(int resText, final PermissionRequest request) {
		AppLogger.log("Rationale : " + getString(resText));
		
		new AlertDialog.Builder(this)
				.setMessage(resText)
				.setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

                        request.proceed();
					}
				})
				.setNegativeButton(R.string.deny, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

                        request.cancel();
					}
				})
				.show();
	}

	private void showPermissionDeniedDialog() {
		// OK finishes the splash; the dialog sets no other button.
		new AlertDialog.Builder(this)
				.setMessage(R.string.perm_denied_finish)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
		.show();
	}

	/**
	 * PERSONALIZED opens MainLogActivity with result_gdpr true, and any other known status opens
	 * it with false. UNKNOWN opens GDPRActivity when
	 * consentInfo.isRequestLocationInEeaOrUnknown() is true, and MainLogActivity with result_gdpr
	 * true otherwise. A failed update always opens GDPRActivity.
	 */
	private void showConsentForm() {

        final ConsentInformation consentInfo = ConsentInformation.getInstance(this);
		String[] publisherIds = {"YOUR_PUBLISHER_ID"};
		// Every branch below starts the next screen and then finishes the splash, so the splash
		// does not stay on the back stack.
		consentInfo.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
			@Override
			public void onConsentInfoUpdated(ConsentStatus consentStatus) {

				if (consentStatus == ConsentStatus.PERSONALIZED) {
					Intent intent = new Intent(getApplicationContext(), MainLogActivity.class);
					intent.putExtra("result_gdpr", true);
					startActivity(intent);
					finish();
				} else if (consentStatus == ConsentStatus.UNKNOWN) {
                    if (consentInfo.isRequestLocationInEeaOrUnknown()) {
                        startActivity(new Intent(getApplicationContext(), GDPRActivity.class));
                        finish();
                    } else {
                        // Outside the consent region no choice is asked for.
                        Intent intent = new Intent(getApplicationContext(), MainLogActivity.class);
                        intent.putExtra("result_gdpr", true);
                        startActivity(intent);
                        finish();
                    }
                } else {
					Intent intent = new Intent(getApplicationContext(), MainLogActivity.class);
					intent.putExtra("result_gdpr", false);
					startActivity(intent);
					finish();
				}

			}

			@Override
			public void onFailedToUpdateConsentInfo(String e) {
				startActivity(new Intent(getApplicationContext(), GDPRActivity.class));
				finish();
			}
		});
	}


}
