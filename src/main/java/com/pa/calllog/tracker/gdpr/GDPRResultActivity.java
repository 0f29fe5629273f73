/*
 * Shows the user the outcome of a GDPR consent choice and then returns to the main screen. The
 * choice travels in the "result_gdpr" extra, both into this activity and onward to
 * MainLogActivity.
 */
package com.pa.calllog.tracker.gdpr;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pa.calllog.tracker.MainLogActivity;
import com.pa.calllog.tracker.R;

public class GDPRResultActivity extends AppCompatActivity {

    private boolean agreed;


    /**
     * Packs the consent flag under "result_gdpr", the same key that onCreate reads and that the
     * close button passes on.
     */
    public static Intent createIntent(Context context, boolean agreed) {
        Intent intent = new Intent(context, GDPRResultActivity.class);
        intent.putExtra("result_gdpr", agreed);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdprresult);

        Intent intent = getIntent();
        // A missing extra reads as false, so the disagree text is shown by default.
        agreed = intent.getBooleanExtra("result_gdpr", false);

        bindViews();
        setupViews();
    }

    private TextView messageView;
    private LinearLayout closeButton;
    private TextView closeText;

    private void bindViews() {
        messageView = (TextView) findViewById(R.id.tv_text);
        closeButton = (LinearLayout) findViewById(R.id.ll_button_close);
        closeText = (TextView) findViewById(R.id.tv_close);
    }


    private void setupViews() {
        // LinkMovementMethod lets any link spans in the message respond to taps.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        if (agreed) {
            messageView.setText(getString(R.string.gdpr_agree_text));
        } else {
            messageView.setText(getString(R.string.gdpr_disagree_text));
        }

        // The close label is upper-cased, then underlined from its first character to its last.
        String label = getString(R.string.gdpr_close).toUpperCase();

        SpannableString spanString = new SpannableString(label);
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        closeText.setText(spanString);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens MainLogActivity with the same consent flag and finishes this screen, so it
                // is not left on the back stack.
                Intent resultIntent = new Intent(getApplicationContext(), MainLogActivity.class);
                resultIntent.putExtra("result_gdpr", agreed);
                startActivity(resultIntent);
                GDPRResultActivity.this.finish();
            }
        });
    }


    @Override
    public void onBackPressed() {

    }
}
