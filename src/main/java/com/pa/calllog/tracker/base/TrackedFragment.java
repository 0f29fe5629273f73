/*
 * Base fragment that reports a screen view to the app's analytics tracker once its view exists,
 * asks the hosting activity to refresh its drawer on start, and turns the toolbar home button into
 * back navigation. Subclasses supply the reported screen name through getScreenName. Subclasses
 * also get small dialog helpers, one of which answers a pending permission request. Failures in
 * tracking, drawer refresh and subtitle clearing are caught and ignored, so a host without
 * analytics, drawer or action bar still works.
 */
package com.pa.calllog.tracker.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pa.calllog.tracker.CHMApp;
import com.pa.calllog.tracker.MainLogActivity;
import com.pa.calllog.tracker.R;

import permissions.dispatcher.PermissionRequest;

public abstract class TrackedFragment extends Fragment {
	public abstract String getScreenName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Opts in to options-menu callbacks, which the home-button handling in
		// onOptionsItemSelected relies on.
		setHasOptionsMenu(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Any failure while getting the tracker or sending the hit is swallowed, so analytics can
		// never stop the view from showing.
		try {
			// Track analytics
			// Obtain the shared Tracker instance.
			CHMApp application = CHMApp.getInstance();
			Tracker t = application.getTracker();
			t.setScreenName(getScreenName());
			t.send(new HitBuilders.ScreenViewBuilder().build());
		} catch (Exception e) {
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The cast fails for any host other than MainLogActivity; the exception is ignored and
		// such hosts simply skip the drawer refresh.
		try {
			((MainLogActivity) getActivity()).updateDrawerState();
		} catch (Exception e) {
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's home/up arrow behaves exactly like the back key.
        if (id == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rationale dialog for a pending permission request: Allow calls proceed so the request
     * continues, Deny calls cancel so it stops.
     */
    protected void showRationale(int messageResId, final PermissionRequest request) {
		// Show the rationale

		AppLogger.log("Rationale : " + getString(messageResId));

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(messageResId)//
				.setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						request.proceed();
					}
				}) //
				.setNegativeButton(R.string.deny, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						request.cancel();
					}
				}) //
				.show();
	}

    public void clearSubtitle(){
        // A detached fragment or a host without a support action bar throws here, and the error is
        // ignored.
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("");
        } catch (Exception ignored) {
        }
    }

	/**
	 * One-button dialog; the caller's listener runs when OK is tapped.
	 */
	protected void showMessageDialog(String message, DialogInterface.OnClickListener positiveListener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message)//
				.setPositiveButton(R.string.ok, positiveListener) //
				.show();
	}
}
