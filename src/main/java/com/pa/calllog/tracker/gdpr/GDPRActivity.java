/*
 * Both buttons lead to choose, which saves the consent status through ConsentInformation before
 * moving on, then finishes so this screen leaves the back stack.
 */
package com.pa.calllog.tracker.gdpr;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.pa.calllog.tracker.R;

/**
 * The consent choice. Agree stores personalized ads, Disagree non-personalized ones; either opens
 * GDPRResultActivity with the choice.
 */
public class GDPRActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdpr);

        findViewById(R.id.btnGdprAgree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose(true);
            }
        });
        findViewById(R.id.btnGdprDisagree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose(false);
            }
        });
    }

    /**
     * setConsentStatus runs before the next screen starts, so the choice is stored whatever that
     * screen does.
     */
    private void choose(boolean agreed) {
        ConsentInformation.getInstance(this).setConsentStatus(
                agreed ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED);
        startActivity(GDPRResultActivity.createIntent(this, agreed));
        // finish removes the choice screen, so Back from the result screen does not return here.
        finish();
    }
}
