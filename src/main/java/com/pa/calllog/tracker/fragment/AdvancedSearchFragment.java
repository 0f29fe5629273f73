/*
 * Searches the call log by name, call type and time window, lists the matches, and lets the user
 * export or delete them. The period spinner's listener keeps startTime and endTime current, and
 * the date pickers overwrite them for a custom range. The search button starts SearchTask, which
 * queries callLogDao in the background and hands the cursor to showResults. Export and delete go
 * through PermissionHelper, which calls exportExcel or deleteSelected once access is granted.
 * Delete acts on ids copied when the contextual delete item is tapped, then reruns the query and
 * redraws the list.
 */
package com.pa.calllog.tracker.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.google.android.gms.analytics.HitBuilders;
import com.pa.calllog.tracker.CHMApp;
import com.pa.calllog.tracker.R;
import com.pa.calllog.tracker.analytics.AnalyticsTracker;
import com.pa.calllog.tracker.sync.CallLogBackup;
import com.pa.calllog.tracker.base.TrackedFragment;
import com.pa.calllog.tracker.database.CallLogStore;
import com.pa.calllog.tracker.export.ExcelExporter;
import com.pa.calllog.tracker.model.CallLogEntry;
import com.pa.calllog.tracker.model.CallLogRecord;
import com.pa.calllog.tracker.popup.CallLogAdapter;
import com.pa.calllog.tracker.popup.DateTimeDialog;
import com.pa.calllog.tracker.util.CallLogUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * PermissionHelper calls the annotated methods, so they
 * must not be private.
 */
@RuntimePermissions
public class AdvancedSearchFragment extends TrackedFragment implements CallLogAdapter.CallLogListener {


    /**
     * Bundles the two strings into the fragment's arguments under the keys "param1" and "param2",
     * the usual way to pass values into a fragment.
     */
    public static AdvancedSearchFragment newInstance(String param1, String param2) {
        AdvancedSearchFragment fragment = new AdvancedSearchFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The injected fields are filled only in onViewCreated, so nothing may use them before the
     * view exists.
     */
    @Inject
    CallLogStore callLogDao;
    @Inject
    ExcelExporter exporter;
    @Inject
    CHMApp app;
    @Inject
    AnalyticsTracker analytics;
    @Inject
    CallLogBackup callLogRemover;

    private RadioGroup callTypeGroup;
    private EditText nameEdit;
    private Spinner periodSpinner;
    private Button searchButton;
    private TextView showOptionsToggle;
    private LinearLayout optionsLayout;
    private ListView resultsList;
    private CallLogAdapter adapter;
    private TextView resultCountText;
    private ImageButton exportButton;
    private LinearLayout customPeriodLayout;
    private TextView startTimeText;
    private TextView endTimeText;
    /**
     * Window bounds in epoch milliseconds. The spinner presets or the date pickers set them, and
     * both the search and the post-delete requery read them.
     */
    private long startTime;
    private long endTime;

    /**
     * Created once in onCreate and used to render the custom start and end times.
     */
    private DateFormat dateFormat;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // delegate the permission handling to generated method
        PermissionHelper.onRequestPermissionsResult(AdvancedSearchFragment.this,
                requestCode, grantResults);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dateFormat = CallLogUtils.createDateFormat();
        setHasOptionsMenu(true);
    }

    @Override
    public String getScreenName() {
        return "Advanced Search Fragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_adv_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((CHMApp) getActivity().getApplication()).getComponent().inject(this);

        callTypeGroup = (RadioGroup) view.findViewById(R.id.radioGroupCallTypeAdvSearch);
        periodSpinner = (Spinner) view.findViewById(R.id.spinnerPeriodAdvSearch);
        nameEdit = (EditText) view.findViewById(R.id.editNameAdvSearch);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.period_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        periodSpinner.setAdapter(adapter);
        periodSpinner.setOnItemSelectedListener(itemSelectedListener);
        // Sets the initial window through the same listener a user pick would trigger, so
        // startTime and endTime are ready before the first search.
        periodSpinner.setSelection(6);

        searchButton = (Button) view.findViewById(R.id.btnSearchAdv);
        searchButton.setOnClickListener(clickListener);

        resultsList = (ListView) view.findViewById(R.id.listResultsAdvSearch);
        showOptionsToggle = (TextView) view.findViewById(R.id.txtShowAdvSearch);
        // ORs in the underline flag so the toggle keeps its other paint flags.
        showOptionsToggle.setPaintFlags(showOptionsToggle.getPaintFlags() |
                Paint.UNDERLINE_TEXT_FLAG);
        showOptionsToggle.setOnClickListener(clickListener);

        optionsLayout = (LinearLayout) view.findViewById(R.id.llSearchOptionsAdv);
        resultCountText = (TextView) view.findViewById(R.id.txtResultCountAdvSearch);
        customPeriodLayout = (LinearLayout) view.findViewById(R.id.llCustomPeriod);
        startTimeText = (TextView) view.findViewById(R.id.txtCustomPeriodStartTime);
        endTimeText = (TextView) view.findViewById(R.id.txtCustomPeriodEndTime);
        startTimeText.setOnClickListener(clickListener);
        endTimeText.setOnClickListener(clickListener);

        exportButton = (ImageButton) view.findViewById(R.id.imgBtnExportExcel);
        exportButton.setOnClickListener(clickListener);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.advanced_search);
    }

    private View.OnClickListener clickListener = new
            View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == searchButton) {
                // SearchTask reads the startTime and endTime fields when it runs, so the current
                // window applies. The options panel is then collapsed to make room for the
                // results.
                new SearchTask().execute(startTime);
                optionsLayout.setVisibility(View.GONE);
                showOptionsToggle.setText(R.string.show);
                analytics.trackEvent("search_history", "Search", "AdvancedSearch");
            } else if (v == showOptionsToggle) {
                // The label shown on the toggle is the only record of whether the panel is open,
                // so the text comparison decides the next state.
                if (showOptionsToggle.getText().toString().equals(getString(R.string.hide))) {
                    optionsLayout.setVisibility(View.GONE);
                    showOptionsToggle.setText(R.string.show);
                } else {
                    optionsLayout.setVisibility(View.VISIBLE);
                    showOptionsToggle.setText(R.string.hide);
                }
            } else if (v == startTimeText) {
                showDatePicker("Start Time", startTime);
            } else if (v == endTimeText) {
                showDatePicker("End Time", endTime);
            } else if (v == exportButton) {
                // On Marshmallow and later the storage permission is requested at runtime first,
                // and the generated helper calls exportExcel once it is granted. Earlier versions
                // export at once.
                if (CallLogUtils.isMarshmallowOrLater()) {
                    PermissionHelper.requestStoragePermissionWithCheck(AdvancedSearchFragment.this);
                } else {
                    exportExcel();
                }
            }
        }
    };


    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // Position 9 reveals the custom start and end pickers and shows any times already set.
            // A bound that is not positive leaves its label unchanged.
            if (position == 9) {
                customPeriodLayout.setVisibility(View.VISIBLE);
                if (startTime > 0) {
                    startTimeText.setText(dateFormat.format(new Date(startTime)));
                }
                if (endTime > 0) {
                    endTimeText.setText(dateFormat.format(new Date(endTime)));
                }
            } else {
                customPeriodLayout.setVisibility(View.GONE);
            }

            // Position 10 and position 9 keep whatever window is already stored, so the times
            // chosen with the pickers are not overwritten.
            if (position != 10) {
                switch (position) {
                    case 0:
                        startTime = CallLogUtils.startOfToday().getTimeInMillis();
                        endTime = new Date().getTime();
                        break;
                    case 1:
                        // Yesterday runs from its start up to the start of today. The window for
                        // last month, in case 4, likewise ends at the start of this month rather
                        // than at the current time.
                        startTime = CallLogUtils.startOfYesterday();
                        endTime = CallLogUtils.startOfToday().getTimeInMillis();
                        break;
                    case 2:
                        startTime = CallLogUtils.startOfWeek();
                        endTime = new Date().getTime();
                        break;
                    case 3:
                        startTime = CallLogUtils.startOfMonth();
                        endTime = new Date().getTime();
                        break;
                    case 4:
                        startTime = CallLogUtils.startOfLastMonth();
                        endTime = CallLogUtils.startOfMonth();
                        break;
                    case 5:
                        startTime = CallLogUtils.startOfLast24Hours();
                        endTime = new Date().getTime();
                        break;
                    case 6:
                        startTime = CallLogUtils.startOfLast7Days();
                        endTime = new Date().getTime();
                        break;
                    case 7:
                        startTime = CallLogUtils.startOfLast30Days();
                        endTime = new Date().getTime();
                        break;
                    case 8: {
                        // Both bounds set to zero are passed to queryRecordsCursor as they are,
                        // and the custom-period labels will not display them.
                        startTime = 0;
                        endTime = 0;
                        break;
                    }

                }
            }
            analytics.trackEvent("search_history", "Search " + position, "AdvancedSearch");
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void exportExcel() {
        analytics.trackEvent("export_history", "Excel", "AdvancedSearch");
        // The adapter exists only after a search returned a cursor. Before that, or if
        // toCallLogEntries returns null, nothing is exported.
        if (null != adapter) {
            List<CallLogEntry> entries = exporter.toCallLogEntries(adapter.getCursor());
            if (null != entries)
                exporter.writeExcel(getActivity(), entries);
        }
    }

    /**
     * Reads the form on the calling thread and queries synchronously, unlike SearchTask.
     * deleteSelected uses it to refresh the list after removing rows.
     */
    private Cursor queryCalls() {
        String name = nameEdit.getText().toString();
        CallLogRecord.CallType callType = callTypeFromId(callTypeGroup.getCheckedRadioButtonId());
        return callLogDao.queryRecordsCursor(callType, name, startTime, endTime);
    }

    private void showDatePicker(final String title, long time) {
        // The title has two jobs: it is shown in the dialog, and the listener compares it to
        // "Start Time" to choose which bound to update. Any other title updates endTime.
        DateTimeDialog dateTimePicker = DateTimeDialog.newInstance(title, time);
        dateTimePicker.setOnDateTimeSetListener(new DateTimeDialog.OnDateTimeSetListener() {
            @Override
            public void onDateTimeSet(Date date) {
                if (title.equals("Start Time"))
                    startTime = date.getTime();
                else
                    endTime = date.getTime();
                // Both labels are refreshed after either bound changes, but only for bounds
                // greater than zero.
                if (startTime > 0)
                    startTimeText.setText(dateFormat.format(new Date(startTime)));
                if (endTime > 0)
                    endTimeText.setText(dateFormat.format(new Date(endTime)));
            }
        });
        dateTimePicker.show(getFragmentManager(), "datePicker");
    }


    private CallLogRecord.CallType callTypeFromId(int id) {
        // Any id that matches none of the three buttons falls back to ALL. That includes -1, which
        // RadioGroup returns when nothing is checked.
        if (id == R.id.radioOutgoing)
            return CallLogRecord.CallType.CALL_OUTGOING;
        else if (id == R.id.radioIncoming)
            return CallLogRecord.CallType.CALL_INCOMING;
        else if (id == R.id.radioMissed)
            return CallLogRecord.CallType.CALL_MISSED;
        else
            return CallLogRecord.CallType.ALL;
    }

    public class SearchTask extends AsyncTask<Long, Void, Cursor> {

        /**
         * Snapshots of the form, taken in onPreExecute on the main thread so that the background
         * query never touches the widgets.
         */
        String query = "";
        CallLogRecord.CallType callType = CallLogRecord.CallType.ALL;
        private ProgressDialog progressDialog;

        @Override
        protected Cursor doInBackground(Long... params) {
            return runQuery(params);
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            onQueryFinished(cursor);
        }

        @Override
        protected void onPreExecute() {
            // The dialog is not cancelable, so the user waits until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(getActivity(), 0);
            progressDialog.setMessage(getString(R.string.searching));
            progressDialog.setCancelable(false);
            progressDialog.show();
            query = nameEdit.getText().toString();
            callType = callTypeFromId(callTypeGroup.getCheckedRadioButtonId());

        }

        protected Cursor runQuery(Long... params) {
            return callLogDao.queryRecordsCursor(callType, query, startTime, endTime);
        }

        /**
         * Runs on the main thread after the query. Results are shown first, then the dialog is
         * dismissed only while the fragment is still attached. Any exception from the dismiss or
         * from the tracker hit is ignored so that it cannot interrupt showing the results.
         */
        protected void onQueryFinished(Cursor cursor) {
            showResults(cursor);
            try {
                if (null != progressDialog && null != getActivity()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
            }
            try {
                HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
                app.getTracker().send(eventBuilder.setCategory("AdvSearch").setAction("Search").setLabel("").setValue(1l).build());

            } catch (Exception e) {
            }
        }
    }

    private void showResults(Cursor data) {
        if (adapter != null) {
            // closes the earlier result's cursor
            adapter.changeCursor(null);
        }
        if (data != null) {
            // A new adapter is built for each search, so any earlier selection state is dropped
            // with the old adapter.
            adapter = new CallLogAdapter(getActivity(), data, Integer.MIN_VALUE, this, false);
            resultsList.setAdapter(adapter);
            // The count comes straight from the cursor, so an empty result shows "(0)" while the
            // list stays visible.
            resultCountText.setText("(" + data.getCount() + ")");
            resultsList.setVisibility(View.VISIBLE);
        } else {
            resultCountText.setText("(0)");
            resultsList.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMessageClicked(String number) {
        CallLogUtils.sendSms(getActivity(), number);
    }

    @Override
    public void onPhotoClicked(String number, View view) {

    }

    @Override
    public void onCallClicked(String number) {
        CallLogUtils.dialNumber(getActivity(), number);
    }

    @Override
    public void onDeleteRequested(String number) {
        //do nothing
    }

    @Override
    public void onItemClicked(String number) {
        CallLogUtils.dialNumber(getActivity(), number);
    }

    @Override
    public void onCallLogSelected(String key, long itemId) {
        //do nothing
    }
    /**
     * actionModeActive blocks a second long press from starting another action mode while one is
     * open.
     */
    private boolean actionModeActive = false;
    private ActionMode actionMode;
    /**
     * Replaced with a fresh copy on each delete tap. The set is only iterated, never cleared, so a
     * later delete overwrites it rather than adding to it.
     */
    private Set<Long> idsToDelete = new HashSet<>();
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_delete_mode_search, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // After the permission request, control falls through to finish the action mode.
            // Select-all returns early instead, so the mode stays open for further picks.
            if (item.getItemId() == R.id.menu_delete_search) {
                // Closing the mode below clears the selection, so a delete that waits for the
                // permission works on this copy.
                idsToDelete = new HashSet<>(adapter.getSelectedIds());
                PermissionHelper.requestCallLogPermissionWithCheck(AdvancedSearchFragment.this);

            } else if (item.getItemId() == R.id.menu_select_all) {
                adapter.selectAll();
                adapter.notifyDataSetChanged();
                return true;
            }
            if (actionMode != null)
                actionMode.finish();

            return true;

        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Turning selection mode off in the adapter here covers every way the mode can end,
            // whether through the back button, a finish call or the delete path.
            actionModeActive = false;
            adapter.setSelectionMode(actionModeActive);
            actionMode = null;
        }
    };

    @Override
    public void onLongPressItem(long key, String number) {
        // A long press can only come from a row in the result list, so the adapter already exists
        // when selection mode is turned on.
        if (!actionModeActive) {
            // activate the action mode:
            actionModeActive = true;
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
            adapter.setSelectionMode(actionModeActive);
        }
    }

    @NeedsPermission(Manifest.permission.WRITE_CALL_LOG)
    void deleteSelected() {
        // Each row is removed through callLogRemover using the activity, and separately from
        // callLogDao, before a single requery redraws the list.
        for (long row : idsToDelete) {
            callLogRemover.deleteById(getActivity(), row);
            callLogDao.deleteRecord(row);
        }
        showResults(queryCalls());
        analytics.trackEvent("delete_history", "Delete", "AdvancedSearch");
    }

    @OnShowRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void showStorageRationale(final PermissionRequest request) {
        showRationale(R.string.perm_storage, request);
    }

    @OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void onStorageDenied() {
        analytics.trackEvent("permission_denied", "Storage", "CallLogs");
        showMessageDialog(getString(R.string.export_error_msg), null);
    }

    @OnShowRationale(Manifest.permission.WRITE_CALL_LOG)
    void showWriteLogRationale(final PermissionRequest request) {
        showRationale(R.string.perm_write_log_delete, request);
    }

    @OnPermissionDenied(Manifest.permission.WRITE_CALL_LOG)
    void onWriteLogDenied() {
        showMessageDialog(getString(R.string.delete_failed), null);
        analytics.trackEvent("permission_denied", "WRITE_LOG", "CallLogs");
    }
}
