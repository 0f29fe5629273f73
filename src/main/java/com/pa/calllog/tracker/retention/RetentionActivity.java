/*
 * Screen for editing the call log retention policy, acting as the passive view for
 * RetentionPresenter. onCreate builds the presenter, which loads the stored policy; loadPolicy
 * then calls onComplete to bind views and listeners, and after that showPolicy. Back and Up both
 * hand the typed period to presenter.savePeriod. From there the presenter shows an error, saves
 * and closes through closeScreen, or calls deleteLogs, which routes through LogDeletePermissions
 * to a confirmation dialog.
 */
package com.pa.calllog.tracker.retention;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.appodeal.ads.Appodeal;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pa.calllog.tracker.R;
import com.pa.calllog.tracker.base.AppLogger;
import com.pa.calllog.tracker.model.RetentionPolicy;
import com.pa.calllog.tracker.util.DialogUtils;
import com.pa.calllog.tracker.util.PreferencesUtils;

import permissions.dispatcher.PermissionRequest;

public class RetentionActivity extends AppCompatActivity implements RetentionContract.RetentionView {

    /**
     * These three are bound in onComplete, not onCreate, so they are null until
     * presenter.loadPolicy has run.
     */
    private RadioGroup retentionUnitGroup;
    private RadioGroup retentionModeGroup;
    private EditText retentionPeriodInput;
    private RetentionContract.Presenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retention);

        // The presenter's constructor reads the stored policy immediately, before any view is
        // bound.
        presenter = new RetentionPresenter(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarRetention);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.retention_policy_title);
        // Because listeners are attached in onComplete before showPolicy runs, the setChecked
        // calls in showPolicy fire them and push the same mode and unit back into the presenter.
        presenter.loadPolicy();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Up saves the period the same way Back does; the screen closes only once the presenter
        // accepts the value.
        if (item.getItemId() == android.R.id.home) {
            presenter.savePeriod(retentionPeriodInput.getText().toString());
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does not call super, so Back never closes the screen by itself; closing happens only through
     * closeScreen. LogDeletePermissions also calls this after a grant to run the save again.
     */
    @Override
    public void onBackPressed() {
        presenter.savePeriod(retentionPeriodInput.getText().toString());
    }

    @Override
    public void showPolicy(RetentionPolicy policy) {
        // Keep-forever disables and clears the limit input; otherwise the stored limit is written
        // as text, e.g. 30 becomes "30".
        if(policy.getDeleteMode() == RetentionPolicy.DeleteMode.KEEP_FOREVER) {
            ((RadioButton)findViewById(R.id.radioButtonFullRetention)).setChecked(true);
            setRetentionLimitEnabled(false);
        } else {
            setRetentionLimitEnabled(true);
            ((RadioButton)findViewById(R.id.radioButtonLimitedRetention)).setChecked(true);
            retentionPeriodInput.setText(policy.getRetentionLimit() + "");
        }

        if(policy.getRetentionUnit() == RetentionPolicy.RetentionUnit.DAYS) {
            ((RadioButton)findViewById(R.id.radioRetentionDays)).setChecked(true);
        } else {
            ((RadioButton)findViewById(R.id.radioRetentionLogs)).setChecked(true);
        }
    }

    @Override
    public void deleteLogs(String summary) {
        LogDeletePermissions.deleteLogsWithPermission(this, summary);
    }

    /**
     * Only the positive button has a listener; it saves through presenter.confirmDelete, which
     * also closes the screen.
     */
    void showConfirmDialog(String summary) {
        DialogUtils.showConfirmation(this, summary, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                presenter.confirmDelete();
            }
        }, null);
    }

    @Override public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Every result is forwarded; LogDeletePermissions ignores any request code other than 12.
        LogDeletePermissions.onPermissionResult(this, requestCode, grantResults);
    }

    /**
     * Allow calls request.proceed(), which asks the system again; Deny calls request.cancel(),
     * which shows the failure dialog.
     */
    void showDeleteLogsRationale(final PermissionRequest request) {
        showRationaleDialog(R.string.perm_write_log_delete, request);
    }

    /**
     * Pressing OK finishes the screen without saving the edited policy.
     */
    void showDeleteFailed() {
        showFinishDialog(getString(R.string.delete_failed));
    }

    @Override
    public void setRetentionLimitEnabled(boolean isEnabled) {
        findViewById(R.id.radioRetentionDays).setEnabled(isEnabled);
        findViewById(R.id.radioRetentionLogs).setEnabled(isEnabled);
        retentionPeriodInput.setEnabled(isEnabled);
        retentionUnitGroup.setEnabled(true);

        // Clearing the input means a later save parses "" as 0, which the presenter accepts only
        // under keep-forever.
        if(!isEnabled) {
            retentionPeriodInput.setText("");
        }
    }

    /**
     * Calls super directly because this class's onBackPressed is overridden to save, and calling
     * it here would go back into savePeriod.
     */
    @Override
    public void closeScreen() {
        super.onBackPressed();
    }

    @Override
    public void showPeriodError(String error) {
        DialogUtils.showAlert(this, R.string.error, R.string.retention_period_warning);
    }

    @Override public void onComplete() {
        retentionUnitGroup = (RadioGroup) findViewById(R.id.radioGroupDeleteMode);
        retentionModeGroup = (RadioGroup) findViewById(R.id.radioGroupRetentionMode);
        retentionPeriodInput = (EditText) findViewById(R.id.editRetentionPeriod);

        // The listener on retentionModeGroup handles the keep-forever and limited buttons. The one
        // on retentionUnitGroup handles the days and logs unit buttons.
        retentionModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than the full-retention button, including -1 when the check is
                // cleared, sets DELETE_OLD.
                if(checkedId == R.id.radioButtonFullRetention) {
                    presenter.setDeleteMode(RetentionPolicy.DeleteMode.KEEP_FOREVER);
                } else {
                    presenter.setDeleteMode(RetentionPolicy.DeleteMode.DELETE_OLD);
                }
            }
        });

        retentionUnitGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Ids other than the two unit buttons, such as -1, leave the unit unchanged.
                if (checkedId == R.id.radioRetentionLogs) {
                    presenter.setRetentionUnit(RetentionPolicy.RetentionUnit.LOGS);
                } else if (checkedId == R.id.radioRetentionDays) {
                    presenter.setRetentionUnit(RetentionPolicy.RetentionUnit.DAYS);
                }
            }
        });

        if ("external".equalsIgnoreCase("external")) {
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    Appodeal.show(RetentionActivity.this, Appodeal.INTERSTITIAL);
                }
            }, 1000);
        } else {
            AdView adView = (AdView) findViewById(R.id.adViewRetention);
            if (!PreferencesUtils.isProCustomer()) {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            } else {
                adView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Logs the message text, then shows a two-button dialog; dismissing it by Back or an outside
     * tap calls neither proceed nor cancel.
     */
    private void showRationaleDialog(int messageResId, final PermissionRequest request) {
        AppLogger.log("Rationale : " + getString(messageResId));
        new AlertDialog.Builder(this).setMessage(messageResId).setPositiveButton(R.string.allow,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    request.proceed();
                }
            }).setNegativeButton(R.string.deny, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                request.cancel();
            }
        }).show();
    }

    /**
     * Used for outcomes that end the screen: OK finishes the activity.
     */
    private void showFinishDialog(String message) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).show();
    }
}
