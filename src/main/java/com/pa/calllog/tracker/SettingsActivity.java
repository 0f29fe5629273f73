package com.pa.calllog.tracker;

import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.pa.calllog.tracker.fragment.PolicyDialogFragment;
import com.pa.calllog.tracker.fragment.SettingsFragment;
import com.pa.calllog.tracker.listener.PolicyListener;

/**
 * Hosts SettingsFragment below its toolbar, and the policy screen that the settings open.
 */
public class SettingsActivity extends AppCompatActivity implements PolicyListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		Toolbar toolbar = findViewById(R.id.toolbarSettings);
		setSupportActionBar(toolbar);

		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(R.id.settingsContainer, new SettingsFragment()).commit();
		} else if (getSupportFragmentManager().findFragmentByTag("policy") != null) {
			// A policy screen that the system restored (after a rotation) is told of this host again.
			((PolicyDialogFragment) getSupportFragmentManager().findFragmentByTag("policy")).setPolicyListener(this);
		}
	}

	/**
	 * Shows the policy screen; this activity is told of the user's answer.
	 */
	public void showFragment(PolicyDialogFragment fragment) {
		fragment.setPolicyListener(this);
		fragment.show(getSupportFragmentManager(), "policy");
	}

	@Override
	public void onAccept() {
		storePolicyAccepted(true);
	}

	@Override
	public void onDecline() {
		storePolicyAccepted(false);
	}

	private void storePolicyAccepted(boolean accepted) {
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("pref_accept_policy", accepted).apply();
	}
}
