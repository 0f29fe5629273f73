/*
 * Non-modal drop-down list of contacts showing each one's name and number. Subclasses implement
 * onContactSelected, which gets the tapped entry's name and number right before the popup
 * dismisses itself. showPopup attaches the adapter and click handler before showing, and
 * setContacts swaps the list the adapter reads and refreshes it.
 */
package com.pa.calllog.tracker.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.pa.calllog.tracker.R;
import com.pa.calllog.tracker.model.ContactInfo;

import java.util.List;

public abstract class ContactPopup extends ListPopupWindow {

    LayoutInflater inflater;
    private List<ContactInfo> contacts;
    private ContactAdapter adapter;

    public ContactPopup(Context context, List<ContactInfo> contacts) {
        super(context);

        inflater = LayoutInflater.from(context);

        this.contacts = contacts;

        adapter = new ContactAdapter(context);

        // Non-modal, so the popup does not capture all touch and key input from the window beneath
        // it.
        setModal(false);
    }

    public void setContacts(List<ContactInfo> contacts) {
        this.contacts = contacts;

        // The adapter reads the contacts field directly, so replacing the reference and notifying
        // is enough to refresh the rows.
        adapter.notifyDataSetChanged();
    }

    public void showPopup() {
        setAdapter(adapter);

        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Position i indexes whichever list is current at tap time.
                onContactSelected(contacts.get(i).getName(), contacts.get(i).getNumber());

                dismiss();
            }
        });

        show();
    }

    public abstract void onContactSelected(String name, String number);

    private class ContactAdapter extends BaseAdapter {

        public ContactAdapter(Context context) {

        }

        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int i) {
            return contacts.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every item reports id 0, so ids cannot tell rows apart.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled row view is reused and only its text is replaced.
            if (view == null) {
                view = inflater.inflate(R.layout.contact_popup_list_item, viewGroup, false);
            }

            ContactInfo item = contacts.get(i);

            TextView txtName = (TextView) view.findViewById(R.id.txtContactNamePopup);
            txtName.setText(item.getName());

            TextView txtNumber = (TextView) view.findViewById(R.id.txtContactNumberPopup);
            txtNumber.setText(item.getNumber());

            return view;
        }
    }
}
