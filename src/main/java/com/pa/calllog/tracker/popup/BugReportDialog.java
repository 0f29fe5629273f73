/*
 * Shows a dialog where the user types a bug description and taps send. A non-empty description is
 * handed to the subclass through onSend and the dialog closes. An empty one shows a prompt and
 * leaves the dialog open so the user can type.
 */
package com.pa.calllog.tracker.popup;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.pa.calllog.tracker.R;
import com.pa.calllog.tracker.util.DialogUtils;

public abstract class BugReportDialog extends Dialog {
    private EditText descriptionEdit;
    private Button sendButton;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == sendButton) {
                String description = descriptionEdit.getText().toString();
                // An empty description is not sent: the user sees the enter-description message
                // and the dialog stays open.
                if (description == null || description.length() == 0) {
                    DialogUtils.showMessage(getContext(), R.string.app_name, R.string.enter_desc);
                } else {
                    // onSend runs before dismiss, so the subclass gets the text while the dialog
                    // is still showing.
                    onSend(description);
                    dismiss();
                }
            }
        }
    };

    public abstract void onSend(String description);

    public BugReportDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_report_bug);


        getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        setTitle(R.string.app_name);

        sendButton = (Button) findViewById(R.id.btnSendMail);
        descriptionEdit = (EditText) findViewById(R.id.editBugDesc);

        // The views are looked up here, so sendButton is null until onCreate runs; the click
        // handler compares against this instance.
        sendButton.setOnClickListener(clickListener);
    }
}
