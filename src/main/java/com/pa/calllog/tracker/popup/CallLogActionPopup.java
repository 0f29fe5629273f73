/*
 * Builds a modal list popup whose items come from the labels array and shows it at a point inside
 * an anchor view. On a tap it dismisses itself and hands the entry to the matching ActionListener
 * method. The labels array supplies both the item texts and the dispatch key, so each item stays
 * matched to its action by position.
 */
package com.pa.calllog.tracker.popup;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;

import com.pa.calllog.tracker.R;
import com.pa.calllog.tracker.model.CallLogEntry;

/**
 * Row menu of a call log entry: delete, edit, call, message, and open the contact, or add it when
 * the number has none.
 */
public class CallLogActionPopup extends ListPopupWindow {

    private final CallLogEntry callLog;
    private final ActionListener listener;
    private final int[] labels;

    public CallLogActionPopup(Context context, CallLogEntry callLog, ActionListener listener) {
        super(context);
        this.callLog = callLog;
        this.listener = listener;
        // A contactId of 0 means no linked contact.
        labels = new int[]{R.string.delete, R.string.edit, R.string.call, R.string.message,
                callLog.contactId != 0L ? R.string.open_contact : R.string.add_contact};

        // Texts are resolved in label order, so list position i shows labels[i].
        String[] items = new String[labels.length];
        for (int i = 0; i < labels.length; i++) {
            items[i] = context.getString(labels[i]);
        }
        setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items));
        setModal(true);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup closes first, then the action runs for the label at the tapped
                // position.
                dismiss();
                onAction(labels[position]);
            }
        });
    }

    private void onAction(int label) {
        if (label == R.string.delete) {
            listener.onDelete(callLog);
        } else if (label == R.string.edit) {
            listener.onSelect(callLog);
        } else if (label == R.string.call) {
            listener.onCall(callLog.number);
        } else if (label == R.string.message) {
            listener.onSendMessage(callLog.number);
        } else {
            listener.onOpenContact(callLog);
        }
    }

    /**
     * Shows the menu over the anchor, x and y pixels from its top left corner.
     */
    public void showAt(View anchor, int x, int y) {
        setAnchorView(anchor);
        setHorizontalOffset(x);
        // ListPopupWindow places the popup below the anchor, so subtracting the anchor's height
        // measures y from its top edge. For example, with a 100px anchor and y = 30 the offset is
        // -70, which puts the popup 30px below the anchor's top.
        setVerticalOffset(y - anchor.getHeight());
        show();
    }

    public interface ActionListener {
        void onDelete(CallLogEntry callLog);

        void onSelect(CallLogEntry callLog);

        void onShowPhoto(String number);

        void onCall(String number);

        void onSendMessage(String number);

        void onOpenContact(CallLogEntry callLog);
    }
}
