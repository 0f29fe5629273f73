/*
 * Builds the settings screen from two preference XML resources and routes clicks on four keyed
 * preferences. A bug report opens a dialog whose text is mailed with device details appended. The
 * rate item opens the store, the privacy item shows a policy fragment through SettingsActivity,
 * and the retention item goes to a RetentionPresenter. The presenter calls back through
 * openRetentionScreen, which starts RetentionActivity for a result. onActivityResult then hands
 * the request and result codes back to the presenter. The host must be an AppCompatActivity, and a
 * SettingsActivity for the privacy item.
 */
package com.pa.calllog.tracker.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.AppCompatActivity;

import com.pa.calllog.tracker.R;
import com.pa.calllog.tracker.SettingsActivity;
import com.pa.calllog.tracker.popup.BugReportDialog;
import com.pa.calllog.tracker.retention.RetentionActivity;
import com.pa.calllog.tracker.settings.RetentionPresenter;
import com.pa.calllog.tracker.settings.contract.RetentionContract.RetentionController;
import com.pa.calllog.tracker.settings.contract.RetentionContract.RetentionView;
import com.pa.calllog.tracker.util.CallLogUtils;
import com.pa.calllog.tracker.util.PreferencesUtils;

public class SettingsFragment extends PreferenceFragment implements RetentionView {

    /**
     * One listener shared by three preferences and told apart by key. It returns true only for
     * report_bug; the other two act and then return false.
     */
    private Preference.OnPreferenceClickListener preferenceClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (preference.getKey().equals("report_bug")) {
                new BugReportDialog(getActivity()){
                    @Override
                    public void onSend(String feedback) {
                        sendFeedbackEmail(feedback);
                    }
                }.show();
                return true;
            } else if (preference.getKey().equals("rate_this_app")) {
                CallLogUtils.openPlayStore(getActivity());
            } else if(preference.getKey().equals("privacy_policy")){
                ((SettingsActivity) getActivity()).showFragment(new PolicyDialogFragment());
            }
            return false;
        }
    };
    private Preference retentionPreference;
    private RetentionController retentionPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The presenter is created before any click listener is registered, so the retention click
        // never sees a null presenter.
        retentionPresenter = new RetentionPresenter(this);
        addPreferencesFromResource(R.xml.pref_general);
        setHasOptionsMenu(true);

        addPreferencesFromResource(R.xml.pref_about_us);


        // Report A BUG
        getPreferenceManager().findPreference("report_bug").setOnPreferenceClickListener(preferenceClickListener);
        // Each of these keys must exist in pref_general or pref_about_us. A missing key gives a
        // null preference and a NullPointerException here.
        getPreferenceManager().findPreference("rate_this_app").setOnPreferenceClickListener(preferenceClickListener);
        getPreferenceManager().findPreference("privacy_policy").setOnPreferenceClickListener(preferenceClickListener);

        // Kept as a field, but in this class it is only read here to attach the click listener.
        retentionPreference = getPreferenceManager().findPreference("pref_retention_period");
        retentionPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                retentionPresenter.onRetentionClicked();
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.action_settings);
    }

    protected void sendFeedbackEmail(String feedback) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
        // Builds the mailto URI from the subject and the body. For feedback "Hi", the body is "Hi"
        // followed by four newlines and then the device lines.
        String uriText = "mailto:feedback@support.example" +
                "?subject=" + Uri.encode("Call History Manager") +
                "&body=" + Uri.encode(feedback + buildDeviceInfo());

        // Subject and body are encoded whole, so "&", "#" and "%" in them reach the mail app.
        Uri uri = Uri.parse(uriText);
        emailIntent.setData(uri);

        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mail.
        startActivity(Intent.createChooser(emailIntent, "Send Mail Using"));
    }

    private String buildDeviceInfo() {
        String sdkVersion = "Build : " + Build.VERSION.SDK_INT;
        String manufacturer = "Manufacturer : " + Build.MANUFACTURER;
        String product = "Device : " + Build.PRODUCT;
        String model = "Model : " + Build.MODEL;
        String proString = "PRO : " + PreferencesUtils.isProCustomer();
        // If the package lookup fails, the version stays empty and its line is sent blank.
        String version = "";
        try {
            version = "Version :\t" + getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Four newlines separate the user's text from the device block, which has one "Label :
        // value" per line. The PRO line comes last and has no trailing newline.
        return "\n\n\n\n"
                + sdkVersion + "\n"
                + manufacturer + "\n"
                + product + "\n"
                + model + "\n"
                + version + "\n"
                + proString;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result goes to the presenter without calling super, so the presenter must
        // filter by requestCode itself.
        retentionPresenter.handleActivityResult(requestCode, resultCode);
    }

    @Override
    public void openRetentionScreen() {
        // Request code 1 is the value the presenter receives in handleActivityResult when
        // RetentionActivity finishes.
        startActivityForResult(new Intent(getActivity(), RetentionActivity.class), 1);
    }

    @Override
    public void onRetentionCleared() {

    }
}
