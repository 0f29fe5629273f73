/*
 * Shows the SMS thread for one phone number passed through newInstance. When the view is created
 * it reads that number's messages synchronously, resolves the number to a contact for a photo, and
 * hands both to a SmsThreadAdapter on a vertical RecyclerView.
 */
package com.pa.calllog.tracker.fragment;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pa.calllog.tracker.R;
import com.pa.calllog.tracker.model.ContactInfo;
import com.pa.calllog.tracker.model.SmsMessage;
import com.pa.calllog.tracker.popup.SmsThreadAdapter;
import com.pa.calllog.tracker.sync.SmsReader;
import com.pa.calllog.tracker.util.CallLogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class SmsContactFragment extends Fragment {

    private RecyclerView smsRecycler;
    private String callerNumber;

    public static SmsContactFragment newInstance(String callerNumber) {
        SmsContactFragment fragment = new SmsContactFragment();
        Bundle args = new Bundle();
        // This key is read back in onCreate, so both sides must use the same string.
        args.putString("caller_number", callerNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This assumes the fragment was created through newInstance; without arguments
        // getArguments() is null here.
        callerNumber = getArguments().getString("caller_number");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sms_contact, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        smsRecycler = (RecyclerView) view.findViewById(R.id.recyclerSMSThread);
        // Declares that the list's size does not depend on its contents, which lets the
        // RecyclerView skip relayouts when items change.
        smsRecycler.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        smsRecycler.setLayoutManager(llm);

        loadSmsThread();
    }

    private void loadSmsThread() {
        SmsReader smsReader = new SmsReader();
        List<SmsMessage> smsMessages = smsReader.getSmsMessages(getActivity(), callerNumber);

        // The contact is looked up only for its photo. The display name is worked out as well but
        // is not passed to the adapter.
        ContactInfo contactInfo = CallLogUtils.findContact(getActivity(), callerNumber);
        String contactDisplayName = callerNumber;
        // Stays null when the number matches no contact, the contact has no photo, or the photo
        // stream cannot be opened; the adapter receives null in those cases.
        Drawable contactIcon = null;

        if (contactInfo != null) {
            contactDisplayName = contactInfo.getName();
            if (contactInfo.getPhotoUri() != null) {
                Uri photoUri = contactInfo.getPhotoUri();
                InputStream iStream = ContactsContract.Contacts.openContactPhotoInputStream(getActivity().getContentResolver(),
                        photoUri);
                if (iStream != null) {
                    contactIcon = Drawable.createFromStream(iStream, photoUri.toString());
                    try {
                        // A failure to close the stream is ignored, because the drawable has
                        // already been decoded from it.
                        iStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        SmsThreadAdapter adapter = new SmsThreadAdapter(smsMessages, contactIcon);
        smsRecycler.setAdapter(adapter);
    }
}
