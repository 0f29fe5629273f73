/*
 * Full-screen, untitled dialog with accept and decline buttons. It dismisses itself, records the
 * choice in analytics, and reports it to the PolicyListener that the host sets beforehand. With no
 * listener set, neither button does anything, not even dismiss the dialog.
 */
package com.pa.calllog.tracker.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.pa.calllog.tracker.CHMApp;
import com.pa.calllog.tracker.R;
import com.pa.calllog.tracker.analytics.AnalyticsTracker;
import com.pa.calllog.tracker.listener.PolicyListener;

public class PolicyDialogFragment extends androidx.fragment.app.DialogFragment {

    private Button acceptButton;
    private Button declineButton;
    private PolicyListener policyListener;
    /**
     * Injected in onCreate through the application singleton, so it is set before the buttons
     * exist.
     */
    AnalyticsTracker analytics;

    /**
     * The host that shows the policy stores the answer.
     */
    public void setPolicyListener(PolicyListener policyListener) {
        // Must be called before the user taps a button. The listener is held in a plain field, so
        // it is not restored if the fragment is recreated.
        this.policyListener = policyListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CHMApp.getInstance().getComponent().injectPolicyDialogFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is null when the fragment is shown as an embedded view. The title feature
        // has to be requested before the content is inflated, which is why this runs before
        // inflate.
        if (getDialog() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }


        return inflater.inflate(R.layout.dialog_policy, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The size is applied in onStart, once the dialog window exists, to stretch it to the full
        // screen.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both buttons are looked up here; the listeners below decide what each tap does.
        acceptButton = (Button) view.findViewById(R.id.btnAcceptPolicy);
        declineButton = (Button) view.findViewById(R.id.btnDeclinePolicy);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exceptions are swallowed. If dismiss() or tracking throws, onAccept is skipped.
                if (policyListener != null) {
                    try {
                        dismiss();
                        analytics.trackEvent("policy_accept", "Policy Accepted", "accept");
                        policyListener.onAccept();
                    } catch (Exception e) {
                    }
                }
            }
        });

        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike accept, onDecline runs even when dismiss() or tracking throws.
                if (policyListener != null) {
                    try {
                        dismiss();
                        analytics.trackEvent("policy_accept", "Policy Declines", "decline");
                    } catch (Exception e) {
                    }
                    policyListener.onDecline();
                }
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
