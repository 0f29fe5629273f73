/*
 * Application subclass that turns on crash reporting, relaxes the StrictMode VM policy, stores
 * itself in a static field and builds the dependency component in onCreate. Activities reach the
 * component and the lazily created analytics tracker through getInstance().
 */
package com.pa.calllog.tracker;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import androidx.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.pa.calllog.tracker.di.AppComponent;
import com.pa.calllog.tracker.di.AppModule;
import com.pa.calllog.tracker.di.ContextModule;

import io.fabric.sdk.android.Fabric;

public class CHMApp extends Application {

	private static CHMApp instance;
	private AppModule component;
	
	private Tracker tracker;

	@Override
	public void onCreate() {

		super.onCreate();

		Fabric.with(this,
                new Crashlytics.Builder().core(
                        new CrashlyticsCore.Builder().disabled(false).build()
                ).build());
		
		// On API 24 and later, the VM policy is replaced by one with no detections, which turns
		// off VM-level StrictMode checks.
		if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.N) {
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder.build());
		}
		
		instance = this;

		component = AppComponent.builder()
				.appModule(new ContextModule(this))
				.build();
	}


	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex has to be installed here, before onCreate and before any class from a secondary
		// dex file is loaded.
		MultiDex.install(this);
	}

    /**
     * Returns null until onCreate has run.
     */
    public static CHMApp getInstance() {
		return instance;
	}
	
	/**
	 * Synchronized so that the background sync thread and the main thread share the one tracker
	 * built on the first call.
	 */
	public synchronized Tracker getTracker() {
	    if(tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.analytics_tracker);
        }

        return tracker;
    }

	public AppModule getComponent() {
		return component;
	}
}
