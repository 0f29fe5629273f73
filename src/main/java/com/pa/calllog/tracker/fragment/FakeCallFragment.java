/*
 * Lets the user compose a call-log record flagged as fake (number, call type, time and duration)
 * and writes it once the WRITE_CALL_LOG permission is held. The number can come from launch
 * arguments, the contact picker, a contact suggestion popup driven by the name field, or typing.
 * For a number, lookupContact fills in the name and photo. In edit mode the arguments also name an
 * existing record, whose time, duration and type seed the form, and saving deletes that record
 * before inserting the new one. The add button goes through FakeCallPermissions, which reaches
 * saveFakeCall either directly or from the permission result; saveFakeCall builds the record with
 * buildCallLogEntry and stores and indexes it only when that returns non-null.
 */
package com.pa.calllog.tracker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.pa.calllog.tracker.CHMApp;
import com.pa.calllog.tracker.R;
import com.pa.calllog.tracker.analytics.AnalyticsTracker;
import com.pa.calllog.tracker.base.TrackedFragment;
import com.pa.calllog.tracker.database.CallLogSearchIndex;
import com.pa.calllog.tracker.database.CallLogStore;
import com.pa.calllog.tracker.model.CallLogRecord;
import com.pa.calllog.tracker.model.CallLogRecord.CallType;
import com.pa.calllog.tracker.model.ContactInfo;
import com.pa.calllog.tracker.popup.ContactPopup;
import com.pa.calllog.tracker.popup.DateTimeDialog;
import com.pa.calllog.tracker.popup.DurationPickerDialog;
import com.pa.calllog.tracker.sync.CallLogBackup;
import com.pa.calllog.tracker.util.CallLogUtils;
import com.pa.calllog.tracker.util.ContactLookup;
import com.pa.calllog.tracker.util.DialogUtils;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FakeCallFragment extends TrackedFragment {

    /**
     * Bundle keys written by newInstance and read back in onViewCreated. Both sides must use the
     * same constant, or that argument silently falls back to its default.
     */
    private static final String ARG_CALL_NUMBER = "call_number";
    private static final String ARG_EDIT_MODE = "call_swap";
    private static final String ARG_CALL_LOG_ID = "call_log_id";

    private RadioGroup callTypeGroup;
    private EditText callerNameInput;
    private TextView callerNumberInput;
    private Button addButton;
    private ImageView contactImage;

    private ImageButton clearButton, contactsButton;

    /**
     * Form defaults: the current time, a duration of 30 (shown as "0:30" by formatDuration),
     * incoming type, and no record id. onViewCreated overwrites the first three only in edit mode
     * when the record is found.
     */
    private Date callTime = new Date();
    private long callDuration = 30;
    private String callNumber;
    private int callType = CallType.CALL_INCOMING.getValue();
    private long callLogId = -1;
    private TextView callDurationView;
    private TextView callTimeView;
    private RelativeLayout durationLayout;
    private RelativeLayout callTimeLayout;

    private ContactPopup suggestionPopup;
    /**
     * Set just before code fills the name field, so the next onTextChanged closes the popup and
     * clears the flag instead of running a contact search on text the user did not type.
     */
    private boolean suppressSuggestions = false;
    private boolean editMode = false;

    /**
     * These four fields are filled by FakeCallFragmentMembersInjector when onViewCreated calls the
     * component. They are null before that, and they are package-visible so the injector can write
     * them directly.
     */
    AnalyticsTracker analytics;
    CallLogBackup callLogRepository;
    CHMApp app;
    CallLogStore callLogStore;

    @Override
    public String getScreenName() {
        return "Fake Call Fragment";
    }

    /**
     * Create a new instance of this fragment.
     *
     * @return A new instance of fragment FakeCallFragment.
     */
    public static FakeCallFragment newInstance(String callNumber, boolean editMode, long callLogId) {
        // callLogId is stored in every case but is only read back when editMode is true.
        FakeCallFragment fragment = new FakeCallFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CALL_NUMBER, callNumber);
        args.putBoolean(ARG_EDIT_MODE, editMode);
        args.putLong(ARG_CALL_LOG_ID, callLogId);
        fragment.setArguments(args);
        return fragment;
    }

    public FakeCallFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_fake_call, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Injection happens in onViewCreated, not in onCreate, so the injected fields can be used
        // only from this point on.
        super.onViewCreated(view, savedInstanceState);
        ((CHMApp) getActivity().getApplication()).getComponent().injectFakeCallFragment(this);
        ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.add_fake_call_title);

        callTypeGroup = (RadioGroup) view.findViewById(R.id.radioGroupCallTypeFakeCall);
        callerNameInput = (EditText) view.findViewById(R.id.editCallerNameFake);
        callerNumberInput = (EditText) view.findViewById(R.id.txtCallerNumberFake);
        addButton = (Button) view.findViewById(R.id.btnAddFakeCall);
        addButton.setOnClickListener(clickListener);

        contactImage = (ImageView) view.findViewById(R.id.imgContactFakeCall);

        clearButton = (ImageButton) view.findViewById(R.id.imgBtnClear);
        clearButton.setOnClickListener(clickListener);

        contactsButton = (ImageButton) view.findViewById(R.id.imgBtnContacts);
        contactsButton.setOnClickListener(clickListener);

        callDurationView = (TextView) view.findViewById(R.id.txtCallDurationFake);
        callTimeView = (TextView) view.findViewById(R.id.txtCallTimeFake);
        durationLayout = (RelativeLayout) view.findViewById(R.id.relDurationFake);
        durationLayout.setOnClickListener(clickListener);
        callTimeLayout = (RelativeLayout) view.findViewById(R.id.relCallTimeFake);
        callTimeLayout.setOnClickListener(clickListener);

        // Without arguments the defaults stand and callNumber stays null, so no contact lookup
        // runs below.
        if (getArguments() != null) {
            callNumber = getArguments().getString(ARG_CALL_NUMBER);
            editMode = getArguments().getBoolean(ARG_EDIT_MODE, false);

            if (editMode) {
                callLogId = getArguments().getLong(ARG_CALL_LOG_ID);
                // If the record is not found, the form keeps its defaults, but callLogId still
                // holds the passed id, so saveFakeCall deletes by that id anyway.
                CallLogRecord record = callLogStore.getRecordById(callLogId);
                if (record != null) {
                    callTime = record.getDate();
                    callDuration = record.getDuration();
                    callType = record.getCallType().getValue();
                }
            }
        }

        // lookupContact writes the number field and, for a known contact, the name field and
        // photo.
        if (!TextUtils.isEmpty(callNumber)) {
            lookupContact();
        }

        callTimeView.setText(formatCallTime());
        callDurationView.setText(formatDuration());
        // The watcher is attached only after the prefill above, so lookupContact's setText on the
        // name field does not start a contact search or open the popup.
        callerNameInput.addTextChangedListener(textWatcher);

        // Selects the radio button that matches the default or the loaded call type.
        checkCallType(callType);
    }

    /**
     * One listener serves all five clickable views and dispatches by comparing view identity.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == addButton) {
                // The save goes through the permission helper. It runs at once if the permission
                // is held, otherwise after the request result. The analytics event is sent on
                // every tap, whether or not anything gets saved.
                FakeCallPermissions.requestFakeCallPermission(FakeCallFragment.this);
                analytics.trackEvent("General", "Added Fake Call", "Fake Call");
            } else if (view == clearButton) {
                callerNameInput.setText("");
                callerNumberInput.setText("");
                // callNumber is reset with the fields, although buildCallLogEntry reads the number
                // field again at save time.
                callNumber = "";
            } else if (view == contactsButton) {
                pickContact();
            } else if (view == durationLayout) {
                showDurationPicker("Select Duration", callDuration);
            } else if (view == callTimeLayout) {
                showDatePicker(getString(R.string.select_fake_call_time), callTime.getTime());
            }
        }
    };

    /**
     * Drives contact suggestions from the name field. If a search finds no match, the typed text
     * is used as the number instead.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // This is a single-shot skip: the first change after a programmatic fill closes any
            // open popup and re-arms searching for later typing.
            if (suppressSuggestions) {
                if (suggestionPopup != null && suggestionPopup.isShowing()) {
                    suggestionPopup.dismiss();
                    suggestionPopup = null;
                }

                suppressSuggestions = false;
                return;
            }

            if (charSequence != null && !TextUtils.isEmpty(charSequence)) {
                // Look up matching contacts; if none is found, use the text as the number
                List<ContactInfo> contactInfos = ContactLookup.searchContacts(getActivity(), charSequence.toString(), false);
                // Matches either refresh the popup that is already showing or create and anchor a
                // new one under the name field.
                if (contactInfos != null && contactInfos.size() > 0) {
                    if (suggestionPopup != null && suggestionPopup.isShowing()) {
                        suggestionPopup.setContacts(contactInfos);
                    } else {
                        suggestionPopup = new ContactPopup(getActivity(), contactInfos) {
                            @Override
                            public void onContactSelected(String name, String phoneNumber) {
                                // Picking a suggestion sets the number and arms the flag before
                                // lookupContact writes the contact's name into the field, so that
                                // write does not reopen the popup.
                                callNumber = phoneNumber;
                                suppressSuggestions = true;
                                lookupContact();
                            }
                        };

                        suggestionPopup.setAnchorView(callerNameInput);
                        suggestionPopup.showPopup();
                    }
                } else {
                    // With no matches, any open popup is closed and the typed text is copied into
                    // the number field. For example, typing 5551234 with no matching contact makes
                    // the number field read 5551234, which buildCallLogEntry later validates.
                    if (suggestionPopup != null && suggestionPopup.isShowing()) {
                        suggestionPopup.dismiss();
                        suggestionPopup = null;
                    }

                    callerNumberInput.setText(charSequence);
                }
            }

            // Keeps focus in the name field after the popup is shown or the number field is
            // updated.
            callerNameInput.requestFocus();
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 is the request code that pickContact sends. Other codes and cancelled picks fall
        // through untouched.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            // Get the URI that points to the selected contact
            Uri contactUri = data.getData();
            // The picker was opened on phone data rows, so the last path segment is a Phone row
            // id, which the query below matches against Phone._ID.
            String id = contactUri.getLastPathSegment();

            Cursor cursor = getActivity().getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Phone._ID + "=?",
                    new String[]{id},
                    null);

            // Read the number and display name of the picked phone entry
            Boolean found = cursor.moveToFirst();
            int numberIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

            String number = "";
            String callerName = "";

            // If no row matches, the number and name stay empty strings, and both fields are
            // cleared below.
            if (found) {
                number = cursor.getString(numberIdx).trim();
                callerName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            }

            if (cursor != null) cursor.close();

            callNumber = number;
            // The flag is armed before the name field is written, so the watcher treats the next
            // change as programmatic and does not open suggestions.
            suppressSuggestions = true;

            callerNameInput.setText(callerName);
            callerNumberInput.setText(number);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 11, the one FakeCallPermissions uses, is acted on there.
        FakeCallPermissions.handlePermissionResult(this, requestCode, grantResults);
    }

    /**
     * Does nothing for an empty number. Otherwise it shows the number and, when the number
     * resolves to a contact, that contact's name and photo as the image background. An exception
     * while reading the photo is printed and the name stays set.
     */
    private void lookupContact() {
        if (!TextUtils.isEmpty(callNumber)) {
            callerNumberInput.setText(callNumber);
            ContactInfo contact = CallLogUtils.findContact(getActivity(), callNumber);
            if (contact != null) {
                callerNameInput.setText(contact.getName());
                if (contact.getPhotoUri() != null) {
                    try {
                        Uri photoUri = contact.getPhotoUri();
                        InputStream iStream = ContactsContract.Contacts.openContactPhotoInputStream(getActivity().getContentResolver(),
                                photoUri);
                        if (iStream != null) {
                            contactImage.setBackground(Drawable.createFromStream(iStream, photoUri.toString()));
                            iStream.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Reached from FakeCallPermissions once the write permission is confirmed. If
     * buildCallLogEntry rejects the input, its alert has already been shown and nothing is stored.
     */
    void saveFakeCall() {
        CallLogRecord record = buildCallLogEntry();
        if (record != null) {
            // An edit is a replace: the old record is removed from both the local store and the
            // repository by id, and then the new record is inserted with whatever id it is given.
            if (editMode) {
                callLogStore.deleteRecord(callLogId);
                callLogRepository.deleteById(getActivity(), callLogId);
            }

            callLogRepository.insertEntry(getActivity(), record);
            callLogRepository.importFromPhone(getActivity());

            // The search index is updated with a one-element list holding just this record.
            List<CallLogRecord> fakeLogs = new ArrayList<>();
            fakeLogs.add(record);
            CallLogSearchIndex.getInstance(getActivity()).saveIndex(fakeLogs, false);

            DialogUtils.showMessage(getActivity(), R.string.fake_success);
        }
        // The analytics hit is sent whether or not a record was built, and any exception it throws
        // is swallowed.
        try {
            app.getTracker().send(new HitBuilders.EventBuilder().setCategory("FakeCall").setAction("Add Fake call")
                    .setLabel("").setValue(1L).build());
        } catch (Exception e) {

        }

    }

    /**
     * Returns null after showing an alert when the number field is empty or not a global phone
     * number. Otherwise it returns a record flagged fake, carrying the selected type, the chosen
     * time and a duration that depends on the type.
     */
    protected CallLogRecord buildCallLogEntry() {
        // With no radio button checked this yields CallType.ALL, which is stored as is.
        CallType callType = callTypeForId(callTypeGroup.getCheckedRadioButtonId());
        // The field shows the picked or passed-in number, or what the user typed over it.
        callNumber = callerNumberInput.getText().toString();

        if (callNumber == null || callNumber.length() == 0) {
            DialogUtils.showAlert(getActivity(), R.string.app_name, R.string.enter_number);
            return null;
        }

        // Separators are stripped before validation, so "555-123-4567" becomes "5551234567", and
        // that is the form that is checked and stored.
        callNumber = PhoneNumberUtils.stripSeparators(callNumber);
        if (!PhoneNumberUtils.isGlobalPhoneNumber(callNumber)) {
            DialogUtils.showAlert(getActivity(), R.string.app_name, R.string.invalid_number);
            return null;
        }

        // A matching contact supplies its own stored number and contact id, so the saved number
        // can differ in format from the one typed.
        ContactInfo contact = CallLogUtils.findContact(getActivity(), callNumber);
        CallLogRecord callLogEntry = new CallLogRecord();

        if (contact != null) {
            callLogEntry.setNumber(contact.getNumber());
            callLogEntry.setContactId("" + contact.getContactId());
        } else {
            callLogEntry.setNumber(callNumber);
        }

        callLogEntry.setFake(true);
        callLogEntry.setCallType(callType);
        // Missed calls always get a fixed duration of 58; the picked duration applies only to the
        // other types.
        if (callType == CallType.CALL_MISSED) {
            callLogEntry.setDuration(58L);
        } else {
            callLogEntry.setDuration(callDuration);
        }

        callLogEntry.setDate(callTime);

        return callLogEntry;
    }

    /**
     * Type values other than missed, outgoing and incoming leave the group's current selection as
     * it is.
     */
    private void checkCallType(int callType) {
        CallType type = CallType.fromValue(callType);
        if (type == CallType.CALL_MISSED) {
            callTypeGroup.check(R.id.radioMissed);
        } else if (type == CallType.CALL_OUTGOING) {
            callTypeGroup.check(R.id.radioOutgoing);
        } else if (type == CallType.CALL_INCOMING) {
            callTypeGroup.check(R.id.radioIncoming);
        }
    }

    /**
     * Maps a checked radio id back to a type, the inverse of checkCallType. -1 (nothing checked)
     * and unknown ids give ALL.
     */
    private CallType callTypeForId(int checkedId) {
        if (checkedId == R.id.radioOutgoing) {
            return CallType.CALL_OUTGOING;
        } else if (checkedId == R.id.radioIncoming) {
            return CallType.CALL_INCOMING;
        } else if (checkedId == R.id.radioMissed) {
            return CallType.CALL_MISSED;
        } else {
            return CallType.ALL;
        }
    }

    /**
     * The request code must match the 101 that onActivityResult checks, or the picked contact is
     * ignored.
     */
    private void pickContact() {
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(contactPickerIntent, 101);
    }

    /**
     * The chosen date replaces callTime and updates its label; buildCallLogEntry reads callTime at
     * save time.
     */
    private void showDatePicker(String title, long initialDate) {
        DateTimeDialog dialog = DateTimeDialog.newInstance(title, initialDate);
        dialog.setOnDateTimeSetListener(new DateTimeDialog.OnDateTimeSetListener() {
            @Override
            public void onDateTimeSet(Date date) {
                callTime = date;
                callTimeView.setText(formatCallTime());
            }
        });

        dialog.show(getFragmentManager(), "datePicker");
    }

    /**
     * The chosen value replaces callDuration and updates its label. Missed calls ignore it when
     * saving.
     */
    private void showDurationPicker(String title, long initialDuration) {
        DurationPickerDialog dialog = DurationPickerDialog.newInstance(title, initialDuration);
        dialog.setDurationListener(new DurationPickerDialog.DurationPickerListener() {
            @Override
            public void onDurationSelected(long duration) {
                callDuration = duration;
                callDurationView.setText(formatDuration());
            }
        });

        dialog.show(getFragmentManager(), "durationPicker");
    }

    /**
     * Called by FakeCallPermissions when the system asks for a rationale. The request passed in
     * continues or cancels the permission flow.
     */
    void showWriteLogRationale(permissions.dispatcher.PermissionRequest request) {
        showRationale(R.string.perm_write_log_fake, request);
    }

    /**
     * Shown when the permission is denied, either by the user in the system dialog or by
     * cancelling the rationale.
     */
    void showPermissionDenied() {
        showMessageDialog(getString(R.string.fake_failed), null);
    }

    /**
     * Splits the duration into whole minutes and zero-padded seconds, so 125 gives "2:05" and 58
     * gives "0:58".
     */
    private String formatDuration() {
        return String.format(Locale.US, "%d:%02d", callDuration / 60, callDuration % 60);
    }

    /**
     * Uses a 12-hour clock with an AM/PM marker in US locale. A null callTime is reset to now
     * here, and that value is also what gets saved later.
     */
    private String formatCallTime() {
        SimpleDateFormat format = new SimpleDateFormat("MMM dd hh:mm a", Locale.US);
        if (callTime == null) callTime = new Date();
        return format.format(callTime);
    }


}
