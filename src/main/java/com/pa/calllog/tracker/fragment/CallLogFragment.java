package com.pa.calllog.tracker.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FilterQueryProvider;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pa.calllog.tracker.CHMApp;
import com.pa.calllog.tracker.R;
import com.pa.calllog.tracker.popup.CallLogAdapter;
import com.pa.calllog.tracker.popup.CursorAsyncLoader;
import com.pa.calllog.tracker.analytics.AnalyticsTracker;
import com.pa.calllog.tracker.navigation.Navigator;
import com.pa.calllog.tracker.database.CallLogStore;
import com.pa.calllog.tracker.export.ExcelExporter;
import com.pa.calllog.tracker.base.AppLogger;
import com.pa.calllog.tracker.model.CallLogEntry;
import com.pa.calllog.tracker.model.CallLogRecord;
import com.pa.calllog.tracker.sync.CallLogBackup;
import com.pa.calllog.tracker.util.CallLogUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import permissions.dispatcher.PermissionRequest;

/**
 * A simple {@link ListFragment} subclass.
 * Use the {@link CallLogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */

public class CallLogFragment extends ListFragment implements SearchView.OnQueryTextListener,
        LoaderManager.LoaderCallbacks<Cursor>, CallLogAdapter.CallLogListener {

    // the fragment initialization parameters
    private static final String ARG_CALL_TYPE = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Only 1 (outgoing), 2 (incoming) and 3 (missed) select a filter in queryCallLogs. Any other
     * value, including 0 when no arguments were set, passes a null type.
     */
    private int callType;

    /**
     * Set in onAttach and cleared in onDetach. The tap handlers use it without a null check, so
     * they must only run while the fragment is attached.
     */
    private Navigator callback;
    private CallLogAdapter adapter;

    /**
     * The Action Mode callback used when one or more ListItems are selected.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // injects the menu into the CAB
            mode.getMenuInflater().inflate(R.menu.menu_delete_mode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // Here you can perform updates to the CAB due to an invalidate() request
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // check id
            if (item.getItemId() == R.id.menu_delete) {
                // Closing the mode below clears the selection, so a delete that waits for the
                // permission works on this copy.
                idsToDelete = new HashSet<>(adapter.getSelectedIds());
                CallLogFragmentPermissions.requestDeleteSelectedLogs(CallLogFragment.this);
            } else if (item.getItemId() == R.id.menu_delete_all) {

                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle(R.string.app_name);
                dialog.setMessage(R.string.delete_all_confirm);
                dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CallLogFragmentPermissions.requestDeleteAllLogs(CallLogFragment.this);
                        // requestDeleteAllLogs can return before anything is deleted, because it
                        // may first show a rationale or ask for the permission. This event runs
                        // either way.
                        analytics.trackEvent("delete_history", "DeleteAll", "CallLogs");
                    }
                });

                dialog.setNegativeButton(R.string.no, null);
                dialog.show();
            }

            // Action picked, so close the CAB
            if (actionMode != null) {
                // This uses the field rather than the mode argument, and the field is null once
                // onDestroyActionMode has run.
                actionMode.finish();
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // change the boolean value
            actionModeActive = false;

            // change selection mode
            adapter.setSelectionMode(false);

            // reset the action mode object to null
            actionMode = null;
        }
    };

    /**
     * Guards onLongPressItem so that a long press while a mode is already active does not start a
     * second one.
     */
    private boolean actionModeActive = false;
    private ActionMode actionMode;
    private Set<Long> idsToDelete = new HashSet<>();

    private BroadcastReceiver contactChangeReceiver;

    private String query = "";

    /**
     * The framework recreates fragments through this no-argument constructor, so parameters must
     * travel in the arguments bundle that newInstance builds.
     */
    public CallLogFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param callType Parameter 1.
     * @param param2   Parameter 2.
     */
    public static CallLogFragment newInstance(int callType, String param2) {
        CallLogFragment fragment = new CallLogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CALL_TYPE, callType);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    ExcelExporter exporter;

    /**
     * The dao used to query call logs.
     */
    CallLogStore callLogDao;

    CallLogBackup callLogRemover;

    AnalyticsTracker analytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments callType keeps its default of 0, which matches no filter.
        if (getArguments() != null) {
            callType = getArguments().getInt(ARG_CALL_TYPE);
        }

        contactChangeReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                AppLogger.log("Contact changed broadcast");
                // request a data refresh
                try {
                    // Any failure while refreshing is logged here so that it does not propagate
                    // out of onReceive.
                    getLoaderManager().restartLoader(0, savedInstanceState, CallLogFragment.this);
                } catch (Exception e) {
                    AppLogger.log("Loader manager crashed on contact change broadcast" + e.getMessage());
                }

            }
        };

        // This is paired with the unregister in onDestroy, so the receiver stays registered for
        // the whole fragment lifetime, not just while the fragment is visible. The action string
        // must match the one the sender broadcasts.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(contactChangeReceiver,
                new IntentFilter("com.pa.calllog.tracker.CONTACTS_CHANGED"));

        // create the adapter
        adapter = new CallLogAdapter(getActivity(), null, Integer.MIN_VALUE, CallLogFragment.this, true);
        // CursorAdapter's filter calls runQuery from a background thread. That is why the
        // visibility change below is posted to the UI thread.
        adapter.setFilterQueryProvider(new FilterQueryProvider() {

            public Cursor runQuery(final CharSequence constraint) {

                final Cursor cursor = queryCallLogs(constraint.toString());
                // schedule the ui Runnable
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        try {
                            // A null cursor hides the list. Any cursor, even one with zero rows,
                            // shows it.
                            if (cursor == null) {
                                getListView().setVisibility(View.INVISIBLE);
                            } else {
                                getListView().setVisibility(View.VISIBLE);
                            }
                        } catch (Exception ex) {
                            AppLogger.log(ex.toString());
                        }
                    }
                });

                // return the cursor
                return cursor;
            }
        });

        // initialize the loader
        getLoaderManager().initLoader(0, savedInstanceState, this);

        setHasOptionsMenu(true);
    }

    /**
     * The host activity must implement Navigator. If it does not, attaching
     * fails with a ClassCastException that names the activity.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callback = (Navigator) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement Navigator");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(contactChangeReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
        getLoaderManager().destroyLoader(0);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // the 24-hour setting may have changed in Settings meanwhile
        adapter.updateTimeFormat();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setFastScrollEnabled(true);
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        } catch (Exception e) {
            // do nothing.
        }

        ((CHMApp) getActivity().getApplication()).getComponent().inject(this);

        // The injection just above is the only place exporter, callLogDao, callLogRemover and
        // analytics are assigned. Code that reads them before onViewCreated sees null.
        setListAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_log_frag, menu);
        MenuItem item = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setIconifiedByDefault(true);
        searchView.setOnQueryTextListener(this);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_export_excel) {
            // Below Marshmallow, permissions are granted at install time, so the export runs
            // directly without a runtime request.
            if (com.pa.calllog.tracker.util.CallLogUtils.isMarshmallowOrLater()) {
                CallLogFragmentPermissions.requestExport(this);
            } else {
                exportToExcel();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every text change goes through the FilterQueryProvider set in onCreate. Returning true
        // marks the change as handled.
        adapter.getFilter().filter(newText);
        query = newText;
        return true;
    }

    @Override
    public void onPhotoClicked(String number, View v) {
        callback.showCallerProfile(number);
        analytics.trackEvent("General", "Profile Image Tap", "CallLogs");
    }

    @Override
    public void onMessageClicked(String number) {
        CallLogUtils.sendSms(getActivity(), number);
        analytics.trackEvent("General", "Message Tap", "CallLogs");
    }

    @Override
    public void onCallClicked(String number) {
        CallLogFragmentPermissions.dialNumber(this, number);
        analytics.trackEvent("General", "Call Icon Tap", "CallLogs");
    }

    @Override
    public void onLongPressItem(long id, String number) {

        // Only the first long press starts a mode. Later long presses are ignored until
        // onDestroyActionMode clears the flag.
        if (!actionModeActive) {
            actionModeActive = true;
            try {
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
                adapter.setSelectionMode(actionModeActive);
            } catch (Exception ex) {
                com.crashlytics.android.Crashlytics.logException(ex);
            }
        }
    }

    @Override
    public void onCallLogSelected(String number, long id) {
        // A non-positive id counts as not registered. For example, 0 or -1 gives false, and 42
        // gives true.
        boolean registered = id > 0;
        callback.showCallLogFragment(number, registered, id);
    }

    @Override
    public void onItemClicked(String number) {
        // do nothing
    }

    @Override
    public void onDeleteRequested(String number) {
        CallLogFragmentPermissions.requestDeleteContact(this, number);
    }

    void confirmDeleteContact(final String number) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.app_name);
        dialog.setMessage(getString(R.string.delete_all_contact_confirm) + " " + number + ". Tap Yes to confirm.");
        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The records are fetched before deleteRecords so that their numbers are still
                // available for the call log loop. If three records share the number,
                // deleteByNumber runs three times with that number.
                List<CallLogRecord> list = callLogDao.getRecordsByNumber(number);
                callLogDao.deleteRecords(list);

                // delete from the phone's call log
                for (CallLogRecord log : list) {
                    callLogRemover.deleteByNumber(getActivity(), log.getNumber());
                }

                // request a data refresh
                getLoaderManager().restartLoader(0, null, CallLogFragment.this);

                // request a dataset change on the adapter
                adapter.notifyDataSetChanged();

                analytics.trackEvent("delete_history", "Delete Single Contact", "CallLogs");
            }
        });
        dialog.setNegativeButton(R.string.no, null);
        dialog.show();
    }

    /**
     * There is no confirmation here. It is reached after the delete-all dialog, or after a grant
     * for RC_DELETE_HISTORY_PERMISSION. The store is cleared before callLogRemover.
     */
    void deleteAllCallLogs() {
        // delete
        callLogDao.deleteAllRecords();

        // delete all from contacts
        callLogRemover.deleteAll(getActivity());

        // request a data refresh
        getLoaderManager().restartLoader(0, null, this);
    }

    public void callNumber(String number) {
        CallLogUtils.callNumber(getActivity(), number);
    }

    /**
     * Each id is removed from callLogRemover before the store. With an empty selection, nothing
     * is deleted, but the event is still tracked and the data refreshed.
     */
    void deleteSelectedCallLogs() {
        for (long id : idsToDelete) {
            // delete from the phone's call log
            callLogRemover.deleteById(getActivity(), id);

            // delete from database
            callLogDao.deleteRecord(id);
        }

        analytics.trackEvent("delete_history", "DeleteSelected", "CallLogs");

        // request a data refresh
        getLoaderManager().restartLoader(0, null, this);

        // request a dataset change on the adapter
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        CallLogFragmentPermissions.onPermissionsResult(this, requestCode, grantResults);
    }

    void exportToExcel() {
        analytics.trackEvent("export_history", "Excel", "CallLogs");
        if (adapter != null) {
            // The adapter's current cursor is exported. Filtering swaps that cursor, so the export
            // matches what is currently listed, including an active search.
            List<CallLogEntry> callLogs = exporter.toCallLogEntries(adapter.getCursor());
            exporter.writeExcel(getActivity(), callLogs);
        }
    }

    void showStorageRationale(PermissionRequest request) {
        showRationaleDialog(R.string.perm_storage, request);
    }

    void onStoragePermissionDenied() {
        analytics.trackEvent("permission_denied", "Storage", "CallLogs");
        showErrorDialog(getString(R.string.export_error_msg));
    }

    void showWriteLogDeleteRationale(PermissionRequest request) {
        showRationaleDialog(R.string.perm_write_log_delete, request);
    }

    void onWriteLogPermissionDenied() {
        showErrorDialog(getString(R.string.delete_failed));
        analytics.trackEvent("permission_denied", "WRITE_LOG", "CallLogs");
    }

    /**
     * With the request classes in CallLogFragmentPermissions, Allow asks the system for the
     * permission again and Deny reports the denial.
     */
    private void showRationaleDialog(int messageResId, final PermissionRequest request) {
        AppLogger.log("Rationale : " + getString(messageResId));
        new AlertDialog.Builder(getActivity())
                .setMessage(messageResId)
                .setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        request.proceed();
                    }
                })
                .setNegativeButton(R.string.deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        request.cancel();
                    }
                })
                .show();
    }

    private void showErrorDialog(String message) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        //do nothing
                    }
                })
                .show();
    }

    /**
     * The id and bundle are ignored. Every load queries with the current search text.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle){
        // create an async task loader with anonymous subclass when onCreateLoader is called
        return new CursorAsyncLoader(getActivity()) {

            @Override
            public Cursor queryCursor() {
                return queryCallLogs(query);
            }

            @Override
            public Cursor loadInBackground() {
                return queryCursor();
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // The adapter is built in onCreate, so this branch only runs if it is missing. This
        // provider does not toggle the list's visibility.
        if(adapter == null){
            // initialize the adapter.
            adapter = new CallLogAdapter(getActivity(), cursor, Integer.MIN_VALUE, this, true);

            adapter.setFilterQueryProvider(new FilterQueryProvider() {

                public Cursor runQuery(CharSequence constraint) {
                    return queryCallLogs(constraint.toString());
                }
            });
        } else {
            // swap the cursor
            adapter.changeCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // do nothing
    }

    private Cursor queryCallLogs(String filter) {
        // query the call logs and return the cursor
        CallLogRecord.CallType type = null;

        // For example, callType 2 gives CALL_INCOMING, while 0 or 4 leaves type null.
        if(callType == 1){
            type = CallLogRecord.CallType.CALL_OUTGOING;
        } else if(callType == 2){
            type = CallLogRecord.CallType.CALL_INCOMING;
        } else if(callType == 3){
            type = CallLogRecord.CallType.CALL_MISSED;
        }

        return callLogDao.queryRecordsCursor(type, filter, 0, 0);
    }
}
