/*
 * Shows one caller's profile: it looks the number up in the contacts to set the action-bar title
 * and photo, shows incoming and outgoing call counts from CallLogStore, and pages between history,
 * statistics and messages child fragments. The messages page is added directly before Android M;
 * from M on, it is added only through the SMS permission flow. Call and SMS permission flows run
 * through ProfilePermissions, which calls back into this fragment's package-private hooks, and
 * onRequestPermissionsResult hands the system's answers back to it. The injected repository and
 * tracker must be set before the tabs are built, since the pager adapter logs through the tracker.
 */
package com.pa.calllog.tracker.fragment;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pa.calllog.tracker.CHMApp;
import com.pa.calllog.tracker.R;
import com.pa.calllog.tracker.analytics.AnalyticsTracker;
import com.pa.calllog.tracker.base.TrackedFragment;
import com.pa.calllog.tracker.database.CallLogStore;
import com.pa.calllog.tracker.model.CallLogRecord;
import com.pa.calllog.tracker.model.ContactInfo;
import com.pa.calllog.tracker.util.CallLogUtils;
import com.pa.calllog.tracker.util.DialogUtils;

import de.hdodenhof.circleimageview.CircleImageView;
import permissions.dispatcher.PermissionRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CallerProfileFragment extends TrackedFragment {

    private String callerNumber;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ProfilePagerAdapter pagerAdapter;
    private boolean messagesEnabled = false;

    /**
     * Package-private so the members injector in this package can assign it; it and
     * analyticsTracker are null until the injection in onViewCreated.
     */
    CallLogStore callRepository;

    AnalyticsTracker analyticsTracker;

    /**
     * The number travels in the arguments bundle under "caller_number", which the framework
     * restores when it recreates the fragment.
     */
    public static CallerProfileFragment newInstance(String number) {
        CallerProfileFragment fragment = new CallerProfileFragment();
        Bundle args = new Bundle();
        args.putString("caller_number", number);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, callerNumber stays null and that null reaches the contact lookup, the
        // titles and the repository queries.
        if (getArguments() != null) {
            callerNumber = getArguments().getString("caller_number");
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_caller_profile_cordinator, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        ((CHMApp) getActivity().getApplication()).getComponent().inject(this);

        // The component injection just above must come before setupTabs and the queries below. The
        // title falls back to the raw number when no contact matches.
        ContactInfo contact = CallLogUtils.findContact(getActivity(), callerNumber);
        String title = callerNumber;

        Drawable photo = null;

        if (contact != null) {
            title = contact.getName();

            // The photo is shown only if there is a contact URI, the provider returns a stream and
            // that stream decodes; otherwise the layout's own image stays.
            if (contact.getContactUri() != null) {
                InputStream photoStream = ContactsContract.Contacts.
                        openContactPhotoInputStream(getActivity().getContentResolver(), contact.getContactUri());

                if (photoStream != null) {
                    photo = Drawable.createFromStream(photoStream, contact.getContactUri().toString());
                    try {
                        photoStream.close();
                    } catch (IOException ignored) {
                    }
                }

                if (photo != null) {
                    CircleImageView imgCallerProfile = (CircleImageView) rootView.findViewById(R.id.imgCallerProfile);

                    imgCallerProfile.setImageDrawable(photo);
                }
            }
        }

        viewPager = (ViewPager) rootView.findViewById(R.id.viewpagerCallerProfile);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabsCallerProfile);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(callerNumber);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // If CALL_PHONE is already held, ProfilePermissions.requestCallPermission places the call
        // at once; otherwise it asks with request code 9, and the call follows from
        // onRequestPermissionsResult.
        rootView.findViewById(R.id.btnCallProfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProfilePermissions.requestCallPermission(CallerProfileFragment.this);
            }
        });

        setupTabs();

        List<CallLogRecord> incomingCalls = callRepository.getRecordsByNumberAndType(callerNumber, CallLogRecord.CallType.CALL_INCOMING);
        List<CallLogRecord> outgoingCalls = callRepository.getRecordsByNumberAndType(callerNumber, CallLogRecord.CallType.CALL_OUTGOING);

        // A null list from the repository counts as zero calls.
        int incomingSize = 0;
        if (incomingCalls != null) {
            incomingSize = incomingCalls.size();
        }
        int outgoingSize = 0;
        if (outgoingCalls != null) {
            outgoingSize = outgoingCalls.size();
        }

        TextView mTxtIncomingCallsUser = (TextView) rootView.findViewById(R.id.txtIncomingCallsUser);
        // Appending "" makes the count a string; passing the int alone would pick
        // TextView.setText(int), which expects a string resource id.
        mTxtIncomingCallsUser.setText(incomingSize + "");
        TextView mTxtOutgoingCallsUser = (TextView) rootView.findViewById(R.id.txtOutgoingCallsUser);
        mTxtOutgoingCallsUser.setText(outgoingSize + "");
    }

    /**
     * Actually make a call to the number associated with the profile.
     */
    void callCaller() {
        CallLogUtils.callNumber(getContext(), callerNumber);
    }

    /**
     * Continues the call permission request when a rationale would be due.
     */
    void proceedWithPermission(PermissionRequest request) {
        // Proceeds at once, so in the rationale case the call permission is requested again with
        // no message shown.
        request.proceed();
    }

    @Override
    public void onDetach() {
        // Runs before super.onDetach, while the fragment is still attached to the activity whose
        // action bar received the subtitle.
        clearSubtitle();
        super.onDetach();
    }

    /**
     * Set up the tabs and the view pager on fragment startup
     */
    void setupTabs() {
        // Child fragment manager because the pages are nested in this fragment. Insertion order
        // fixes the tabs: History at 0, Statistics at 1, Messages at 2 when present.
        pagerAdapter = new ProfilePagerAdapter(getChildFragmentManager());

        pagerAdapter.addPage(getString(R.string.history), ContactCallsFragment.newInstance(callerNumber));
        pagerAdapter.addPage(getString(R.string.statistics), StatisticsFragment.newInstance(callerNumber));

        // If READ_SMS is already held, addMessagesTab runs right here, before setAdapter below;
        // otherwise the page is added later from the permission result or after the rationale
        // dialog.
        if (CallLogUtils.isMarshmallowOrLater()) {
            // request permission to read SMS
            ProfilePermissions.requestSmsPermission(this);
        } else {
            pagerAdapter.addPage(getString(R.string.messages), SmsContactFragment.newInstance(callerNumber));
        }

        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Called when a permission request has been answered by the user.
     *
     * @param requestCode  code of permission request
     * @param permissions  requested permissions
     * @param grantResults permissions grant result
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Code 9 is the call permission and 10 is SMS; ProfilePermissions sends a grant to
        // callCaller or addMessagesTab and a denial to onCallPermissionDenied or resetMessagesTab.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ProfilePermissions.handlePermissionResult(this, requestCode, grantResults);
    }

    /**
     * Callback used by {@link ProfilePermissions} to add the messages tab after SMS permission has
     * been granted.
     */
    void addMessagesTab() {
        // Each call appends one page; notifyDataSetChanged makes the pager reread getCount, and
        // setupWithViewPager rebuilds the tabs from the titles.
        messagesEnabled = true;
        pagerAdapter.addPage(getString(R.string.messages), SmsContactFragment.newInstance(callerNumber));
        pagerAdapter.notifyDataSetChanged();
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Shows the rationale for reading SMS.
     *
     * @param request handle to the request to proceed if the user continues
     */
    void showSmsRationale(final PermissionRequest request) {
        // Confirming calls SmsPermissionRequest.proceed, which asks for READ_SMS with code 10; it
        // holds the fragment weakly and does nothing once the fragment is gone.
        DialogUtils.showMessage(getActivity(), getString(R.string.perm_req_sms),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        request.proceed();
                    }
                });
    }

    /**
     * Gets called after SMS permissions were denied.
     */
    void resetMessagesTab() {
        // Only the flag changes; pages already in the adapter stay.
        messagesEnabled = false;
    }

    /**
     * Gets called after call permissions were denied.
     */
    void onCallPermissionDenied() {
    }

    @Override
    public String getScreenName() {
        return "Caller Profile Fragment";
    }

    /**
     * Page fragments and titles live in two lists sharing indexes; addPage appends to both so they
     * stay aligned.
     */
    private class ProfilePagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

        List<Fragment> fragments = new ArrayList<>();
        List<String> titles = new ArrayList<>();

        public ProfilePagerAdapter(FragmentManager mgr) {
            super(mgr);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int pos) {
            // The pager calls this when it creates or re-creates a page, so an event with that
            // page's title is sent each time; the fragment returned is the instance built in
            // setupTabs.
            analyticsTracker.trackEvent("General", titles.get(pos), "CallerProfile");
            return fragments.get(pos);
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            return titles.get(pos);
        }

        private void addPage(String title, Fragment fragment) {
            fragments.add(fragment);
            titles.add(title);
        }
    }

}
