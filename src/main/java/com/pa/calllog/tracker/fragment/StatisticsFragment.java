/*
 * Shows call statistics for a chosen period: counts, durations, a pie chart of incoming, outgoing
 * and missed calls, and the longest incoming and outgoing calls. The fragment only forwards input
 * to CallLogPresenter: spinner selection, custom date taps and taps on the longest-call blocks.
 * The presenter is injected in onCreate through a CallLogComponent built with this fragment, and
 * it answers by calling the display methods. Those methods use rootView and the view fields set in
 * onViewCreated, so the presenter must not call them before the view exists. Custom dates flow
 * from the presenter to showStartTime or showEndTime, then to a DateTimeDialog, then back through
 * setStartTime or setEndTime.
 */
package com.pa.calllog.tracker.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pa.calllog.tracker.CHMApp;
import com.pa.calllog.tracker.MainLogActivity;
import com.pa.calllog.tracker.R;
import com.pa.calllog.tracker.base.TrackedFragment;
import com.pa.calllog.tracker.popup.DateTimeDialog;
import com.pa.calllog.tracker.model.CallLogRecord;
import com.pa.calllog.tracker.model.CallLogGroup;
import com.pa.calllog.tracker.di.CallLogComponent;
import com.pa.calllog.tracker.di.CallLogContract;
import com.pa.calllog.tracker.di.CallLogModule;
import com.pa.calllog.tracker.di.CallLogPresenter;
import com.pa.calllog.tracker.util.CallLogUtils;
import com.pa.calllog.tracker.view.SectionPieChartView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Statistics for one selected period. The caller number from newInstance goes to the presenter's
 * module. When it is empty, the fragment sets the activity title itself. The presenter pushes
 * results back through the StatisticsView methods.
 */
public class StatisticsFragment extends TrackedFragment implements CallLogContract.StatisticsView {
    /**
     * Package-private so StatisticsFragmentMembersInjector can assign it directly. It is null
     * until the component's inject runs in onCreate.
     */
    CallLogPresenter statisticsPresenter;
    private SectionPieChartView pieChart;
    private Spinner periodSpinner;
    private View rootView;
    private LinearLayout customPeriodLayout;
    private TextView customEndTimeView;
    private TextView customStartTimeView;
    private View longestIncomingLayout;
    private View longestOutgoingLayout;
    /**
     * Twelve-hour format in the US locale, so month names and AM/PM stay English on any device,
     * e.g. "Mar 05 02:30 PM".
     */
    private DateFormat dateFormat = new SimpleDateFormat("MMM dd hh:mm a", Locale.US);
    /**
     * Null until onCreate reads the arguments. It stays null if newInstance was given null.
     */
    private String callerNumber = null;

    @Override
    public String getScreenName() {
        return "Statistics Fragment";
    }

    /**
     * Stores the number in the arguments under "caller_number", the same key onCreate reads, so it
     * survives fragment re-creation.
     */
    public static StatisticsFragment newInstance(String callerNumber){
        StatisticsFragment fragment = new StatisticsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("caller_number", callerNumber);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // getArguments() is only non-null when the fragment was built through newInstance. A
        // fragment created any other way fails here.
        callerNumber = getArguments().getString("caller_number");
        // Injection must finish before onViewCreated, because the spinner selection set there
        // calls into statisticsPresenter.
        CallLogComponent.builder().viewModule(new CallLogModule(this, callerNumber)).appModule(CHMApp.getInstance().getComponent()).build().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_statistics, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pieChart = (SectionPieChartView) view.findViewById(R.id.chartStatsPie);
        periodSpinner = (Spinner) view.findViewById(R.id.spinnerPeriodStatistics);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.period_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        periodSpinner.setAdapter(adapter);
        // The listener is attached before setSelection(8), so the initial selection also reaches
        // the presenter.
        periodSpinner.setOnItemSelectedListener(spinnerListener);

        // With a caller number, the title is left to whatever set it before.
        if(TextUtils.isEmpty(callerNumber)){
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.statistics);
        }

        customPeriodLayout = (LinearLayout)view.findViewById(R.id.llCustomPeriodStats);
        customStartTimeView = (TextView) view.findViewById(R.id.txtCustomPeriodStartTimeStats);
        customEndTimeView = (TextView) view.findViewById(R.id.txtCustomPeriodEndTimeStats);

        longestIncomingLayout = view.findViewById(R.id.llLongestIncomingStats);
        longestOutgoingLayout = view.findViewById(R.id.llLongestOutgoingStats);

        // All four views share one listener, which tells them apart by identity in clickListener.
        customStartTimeView.setOnClickListener(clickListener);
        customEndTimeView.setOnClickListener(clickListener);

        longestIncomingLayout.setOnClickListener(clickListener);
        longestOutgoingLayout.setOnClickListener(clickListener);
        // Kept so the presenter's later callbacks can look up the summary and duration text views.
        rootView = view;

        // Selecting index 8 of R.array.period_array makes the listener pass position 8 to
        // applyPeriod, which starts the first load.
        periodSpinner.setSelection(8);
    }

    private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // position is the raw index into period_array; the presenter decides what period it
            // means.
            statisticsPresenter.applyPeriod(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * The title also selects the target. Exactly "Start Time" sets the start, and any other title
     * sets the end. Changing the string passed by showStartTime breaks this routing.
     */
    private void showDatePicker(final String title, final long time) {
        DateTimeDialog dateTimeDialog = DateTimeDialog.newInstance(title, time);
        // The picked Date is passed on as epoch milliseconds via getTime().
        dateTimeDialog.setOnDateTimeSetListener(new DateTimeDialog.OnDateTimeSetListener() {
            @Override
            public void onDateTimeSet(Date dateTime) {
                if (title.equals("Start Time")) {
                    statisticsPresenter.setStartTime(dateTime.getTime());
                } else {
                    statisticsPresenter.setEndTime(dateTime.getTime());
                }
            }
        });
        dateTimeDialog.show(getFragmentManager(), "datePicker");
    }

    /**
     * Counts get + "" because setText(int) would read an int as a string resource id.
     */
    @Override
    public void showSummary(CallLogGroup group) {
        ((TextView) rootView.findViewById(R.id.txtTotalIncomingCountStats)).setText(group.getIncomingCount() + "");
        ((TextView) rootView.findViewById(R.id.txtTotalOutgoingCountStats)).setText(group.getOutgoingCount() + "");
        ((TextView) rootView.findViewById(R.id.txtTotalMissedCountStats)).setText(group.getMissedCount() + "");
        ((TextView) rootView.findViewById(R.id.txtTotalCountStats)).setText(group.getTotalCount() + "");
    }

    @Override
    public void showDurations(CallLogGroup group) {

        ((TextView) rootView.findViewById(R.id.txtTotalIncomingDurStats)).setText(group.getIncomingDuration());
        ((TextView) rootView.findViewById(R.id.txtTotalOutgoingDurStats)).setText(group.getOutgoingDuration());
    }

    /**
     * The pie gets three real counts and a fixed 0 for its fourth slice, with matching labels. For
     * example, 5, 3 and 2 give the labels "5", "3", "2" and "0". The animation restarts on every
     * call.
     */
    @Override
    public void showGroupTotal(CallLogGroup total) {
        ((TextView) rootView.findViewById(R.id.txtTotalCallCountStats)).setText(total.getTotalCount() + " calls");
        ((TextView) rootView.findViewById(R.id.txtTotalCallDurationStats)).setText(total.getTotalDuration());
        pieChart.setCounts(total.getIncomingCount(), total.getOutgoingCount(), total.getMissedCount(), 0);
        pieChart.setSecondaryLabels(total.getIncomingCount() + "", total.getOutgoingCount() + "", total.getMissedCount() + "", 0 + "");
        pieChart.startAnimation();
        ((TextView) rootView.findViewById(R.id.txtLongIncomingStats)).setText(total.getLongestIncoming());
        ((TextView) rootView.findViewById(R.id.txtLongOutgoingStats)).setText(total.getLongestOutgoing());
    }


    @Override
    public void showLongestIncomingCall(CallLogRecord entry) {
        // A zero duration hides the whole block. The name view is cleared when the contact lookup
        // returns no text.
        if(entry.getDuration() > 0){
            longestIncomingLayout.setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.txtLongIncomingTimeStats)).setText(dateFormat.format(entry.getDate()));
            ((TextView) rootView.findViewById(R.id.txtLongIncomingContactNumberStats)).setText(entry.getNumber());
            String name = CallLogUtils.getContactName(getActivity(),entry.getNumber());
            if(!TextUtils.isEmpty(name)){
                ((TextView) rootView.findViewById(R.id.txtLongIncomingContactNameStats)).setText(name);
            } else {
                ((TextView) rootView.findViewById(R.id.txtLongIncomingContactNameStats)).setText("");
            }
        } else {
            longestIncomingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Same rules as showLongestIncomingCall: a duration of 0 or less hides the block, and the name
     * view is cleared when no contact name is found.
     */
    @Override
    public void showLongestOutgoingCall(CallLogRecord entry) {
        if(entry.getDuration() > 0){
            longestOutgoingLayout.setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.txtLongOutgoingTimeStats)).setText(dateFormat.format(entry.getDate()));
            ((TextView) rootView.findViewById(R.id.txtLongOutgoingContactNumberStats)).setText(entry.getNumber());
            String name = CallLogUtils.getContactName(getActivity(),entry.getNumber());
            if(!TextUtils.isEmpty(name)){
                ((TextView) rootView.findViewById(R.id.txtLongOutgoingContactNameStats)).setText(name);
            } else {
                ((TextView) rootView.findViewById(R.id.txtLongOutgoingContactNameStats)).setText("");
            }
        }else {
            longestOutgoingLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void showStartTime(long timeInMillis) {
        showDatePicker("Start Time", timeInMillis);
    }

    @Override
    public void showEndTime(long timeInMillis) {
        showDatePicker("End Time", timeInMillis);
    }

    /**
     * GONE rather than INVISIBLE, so the layout collapses when the custom period is off.
     */
    @Override
    public void setCustomPeriodVisible(boolean visible) {
        if (visible) {
            customPeriodLayout.setVisibility(View.VISIBLE);
        } else {
            customPeriodLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void showStartDate(String date) {
        customStartTimeView.setText(date);
    }

    @Override
    public void showEndDate(String date) {
        customEndTimeView.setText(date);
    }

    @Override
    public void setHasData(boolean hasData) {
        // With data, the longest-call blocks keep whatever visibility showLongestIncomingCall and
        // showLongestOutgoingCall set.
        if(hasData){
            rootView.findViewById(R.id.txtLongCallTitleStats).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.txtLongCallTitleStats).setVisibility(View.VISIBLE);
            // No entries: neither longest call exists.
            longestIncomingLayout.setVisibility(View.GONE);
            longestOutgoingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The host must be a MainLogActivity. The caller profile is shown through its showFragment
     * with true as the second argument.
     */
    @Override
    public void showCallerProfile(String number) {
        ((MainLogActivity) getActivity()).showFragment(CallerProfileFragment.newInstance(number), true);
    }

    /**
     * Compares view identity against the fields set in onViewCreated. A view matching none of them
     * is ignored.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == customStartTimeView) {
                // The presenter answers through showStartTime or showEndTime, which open the date
                // picker.
                statisticsPresenter.refreshStartTime();
            } else if (v == customEndTimeView) {
                statisticsPresenter.refreshEndTime();
            } else if (v == longestIncomingLayout) {
                statisticsPresenter.showLongestIncomingCaller();
            } else if (v == longestOutgoingLayout) {
                statisticsPresenter.showLongestOutgoingCaller();
            }
        }
    };

}
