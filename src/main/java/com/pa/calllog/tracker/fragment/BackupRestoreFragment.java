/*
 * Lists call-log backup files, creates new ones, and restores or deletes them. The list shows
 * backupFiles, which is filled either from BackupFiles.listBackups or from a recursive scan of
 * external storage, and is sorted newest first. Backup, restore and scan each run in an AsyncTask
 * behind a non-cancelable progress dialog; the list reloads when a backup or a scan ends. The
 * storage permission result (code 126) is handled here, and every other request code is passed to
 * BackupPermissions, which handles the write-call-log step of a restore.
 */
package com.pa.calllog.tracker.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.pa.calllog.tracker.CHMApp;
import com.pa.calllog.tracker.R;
import com.pa.calllog.tracker.analytics.AnalyticsTracker;
import com.pa.calllog.tracker.base.TrackedFragment;
import com.pa.calllog.tracker.sync.CallLogBackup;
import com.pa.calllog.tracker.util.BackupFiles;
import com.pa.calllog.tracker.util.CallLogUtils;
import com.pa.calllog.tracker.util.DialogUtils;
import com.pa.calllog.tracker.util.PermissionConstants;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BackupRestoreFragment extends TrackedFragment {

    public static BackupRestoreFragment newInstance() {
        return new BackupRestoreFragment();
    }

    /**
     * backupFiles is what the list shows and what item clicks index into. foundFiles collects scan
     * results and is copied into backupFiles when the scan ends.
     */
    private File[] backupFiles;
    private List<File> foundFiles;

    /**
     * Set by injection at the start of onViewCreated; none of the handlers using these fields can
     * run before that.
     */
    CallLogBackup backupManager;
    CHMApp app;
    AnalyticsTracker analytics;

    private Button  backupButton;
    private ListView backupList;

    public BackupRestoreFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Created before any view or menu exists, so clearing and scanning never see null.
        foundFiles = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_backup_restore, container, false);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((CHMApp)getActivity().getApplication()).getComponent().inject(this);

        backupButton = view.findViewById(R.id.btnTakeBackup);
        backupList   = view.findViewById(R.id.listBackups);
        // The empty view shows under the button while no backup is listed.
        TextView emptyView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.empty_view, backupList, false);
        emptyView.setText(R.string.no_backup);
        ((ViewGroup) view).addView(emptyView);
        backupList.setEmptyView(emptyView);

        backupButton.setOnClickListener(backupClickListener);
        backupList.setOnItemClickListener(itemClickListener);

        // Backups are listed only once storage permission is held. Otherwise code 126 is requested
        // and the list loads in onRequestPermissionsResult. Both paths ask through the fragment,
        // so the result comes back here.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogUtils.showMessage(getActivity(), getString(R.string.perm_storage), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(PermissionConstants.STORAGE_PERMISSIONS, 126);
                    }
                });
            } else {
                requestPermissions(PermissionConstants.STORAGE_PERMISSIONS, 126);
            }
        } else {
            // Permission is already held, so the backup folder is listed right away.
            loadBackups(true);
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.backup_restore_title);
    }

    @Override
    public String getScreenName() {
        return "Backup Fragment";
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_backup_restore, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_search_sdcard) {
            analytics.trackEvent("restore_history", "Search from SD Card", "BackupRestore");
            // Results of an earlier scan are cleared first, so repeating the search does not list
            // files twice.
            foundFiles.clear();

            if (Environment.getExternalStorageDirectory() == null) {
                DialogUtils.showMessage(getActivity(), R.string.backup_restore_title, R.string.sdcard_not_found);
            } else {
                // The scan runs in SearchTask, which lists what it found when it ends.
                new SearchTask().execute(new File[]{Environment.getExternalStorageDirectory()});
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * With searchDir true the backup folder is read again; with false, backupFiles is shown as the
     * scan left it. A null or empty array hides the list; otherwise a new adapter is built on
     * every call.
     */
    private void loadBackups(boolean searchDir) {
        if (searchDir) {
            backupFiles = BackupFiles.listBackups();
        }

        if (backupFiles == null || backupFiles.length <= 0) {
            backupList.setVisibility(View.GONE);
        } else {
            // The shared array is sorted in place and the adapter gets that same array, so a
            // click's position picks the file shown at that row.
            Arrays.sort(backupFiles, new FileDateComparator());
            BackupListAdapter adapter = new BackupListAdapter(getActivity(), backupFiles);
            backupList.setAdapter(adapter);
            backupList.setVisibility(View.VISIBLE);
        }
    }

    private void restoreBackup(final File file) {
        new RestoreTask().execute(new File[]{file});
    }

    /**
     * Restores without any permission check. It is reached directly before Marshmallow, or from
     * BackupPermissions once WRITE_CALL_LOG is held.
     */
    void restoreFile(final File file) {
        backupManager.restoreFromFile(getActivity(), file);
    }

    /**
     * Depth-first walk. listFiles returns null for unreadable entries, and those are skipped.
     * Files whose names end with BackupFiles.EXTENSION are added to foundFiles. It runs on
     * SearchTask's background thread.
     */
    private void scanForBackups(File directory) {
        File[] child = directory.listFiles();

        if (child != null && child.length > 0) {
            for (File file: child) {
                if (file.isDirectory()) {
                    scanForBackups(file);
                } else if (file.getName().endsWith(BackupFiles.EXTENSION)) {
                    foundFiles.add(file);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == 126) {
            // Only the first grant result is checked. A denial disables the backup button and
            // leaves the list unloaded.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadBackups(true);
            } else {
                backupButton.setEnabled(false);
            }
        } else {
            // Codes other than 126, including code 3 for a restore, are handled by
            // BackupPermissions.
            BackupPermissions.handleRequestResult(this, requestCode, grantResults);
        }
    }

    private View.OnClickListener backupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backupButton) {
                // The analytics event is logged when the task starts, not when the backup
                // finishes.
                new BackupTask().execute(new String[0]);
                analytics.trackEvent("backup_history", "Backup History", "BackupRestore");
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.restore_confirm);

            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // position is read into backupFiles only when Yes is tapped, so it picks the
                    // entry at that index in the array as it stands then.
                    restoreBackup(backupFiles[position]);
                    analytics.trackEvent("restore_history", "Restore History", "BackupRestore");
                }
            });
            builder.setNegativeButton(R.string.no, null);
            builder.show();
        }
    };

    private class BackupListAdapter extends BaseAdapter {
        LayoutInflater inflater;
        private File[] files;

        public BackupListAdapter(Context context, File[] files) {
            this.inflater = LayoutInflater.from(context);
            this.files = files;
        }

        @Override
        public int getCount() {
            return files.length;
        }

        @Override
        public Object getItem(int position) {
            return files[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            if (view == null)
                view = inflater.inflate(R.layout.backup_list_item_row, null);
            String name = files[position].getName();
            // Drops the last four characters, for example "backup1.abc" becomes "backup1".
            name = name.substring(0, name.length() - 4);

            Date d = new Date(files[position].lastModified());
            // Gives a 12-hour clock with AM/PM and English month names, whatever the device
            // locale.
            String date = new SimpleDateFormat("dd MMM, yyyy hh:mm:ss a", Locale.ENGLISH).format(d);

            ((TextView)view.findViewById(R.id.txtBackupFilename)).setText(name);
            ((TextView)view.findViewById(R.id.txtBackupDate)).setText(date);

            view.findViewById(R.id.imgDeleteBackup).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(R.string.delete_confirm);

                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The result of delete is not checked. The list is then reread from
                            // the backup folder, so a list taken from an SD-card scan is replaced
                            // by the folder's contents.
                            files[position].delete();
                            loadBackups(true);
                            analytics.trackEvent("backup_history", "Delete Backup", "BackupRestore");
                        }
                    });
                    builder.setNegativeButton(R.string.no, null);
                    builder.show();
                }
            });

            return view;
        }
    }

    /**
     * doInBackground delegates to backupInBackground, which always reports true; onPostExecute
     * runs the finishing steps on the main thread.
     */
    private class BackupTask extends AsyncTask {
        private ProgressDialog progressDialog;

        @Override
        protected Object doInBackground(Object[] params) {
            // execute is given a String[] as its varargs array, so params is that same array and
            // the cast holds.
            return backupInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onBackupFinished((Boolean) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(R.string.app_name);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        protected Boolean backupInBackground(String... params) {
            backupManager.backup();
            return true;
        }

        /**
         * Reloads the list from the backup folder so the new file appears, sends the analytics
         * hit, then closes the dialog that onPreExecute opened.
         */
        protected void onBackupFinished(Boolean result) {
            super.onPostExecute(result);

            loadBackups(true);
            try {
                app.getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("BackupRestore")
                        .setAction("Backup")
                        .setLabel("")
                        .setValue(1L)
                        .build());
            } catch (Exception e) {}

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    private class RestoreTask extends AsyncTask {
        private ProgressDialog progressDialog;

        @Override
        protected Object doInBackground(Object[] params) {
            // execute is given a File[] directly, so params is that array and the cast holds.
            return restoreInBackground((File[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onRestoreFinished((Boolean) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(R.string.app_name);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        protected Boolean restoreInBackground(File... params) {
            // On Marshmallow or later this may only request the permission and return. The task
            // still reports true and closes its dialog, and the restore then happens later, when
            // the permission result arrives.
            if (CallLogUtils.isMarshmallowOrLater()) {
                BackupPermissions.restoreWithPermission(BackupRestoreFragment.this, params[0]);
            } else {
                restoreFile(params[0]);
            }
            return true;
        }

        /**
         * Unlike a backup, a restore does not reload the list; only the analytics hit is sent and
         * the dialog closed.
         */
        protected void onRestoreFinished(Boolean result) {
            super.onPostExecute(result);

            try {
                app.getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("BackupRestore")
                        .setAction("Restore")
                        .setLabel("")
                        .setValue(1L)
                        .build());
            } catch (Exception e) {}

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Runs the search of external storage off the main thread, behind a non-cancelable progress
     * dialog like the backup's.
     */
    private class SearchTask extends AsyncTask {
        private ProgressDialog progressDialog;

        @Override
        protected Object doInBackground(Object[] params) {
            // params[0] is the storage root. The scan fills foundFiles on this background thread,
            // and onPostExecute reads it afterwards.
            scanForBackups((File) params[0]);
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(R.string.app_name);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            // The scan results replace backupFiles, and loadBackups(false) shows them without
            // rereading the folder, so the list then holds only files found by the scan.
            if (foundFiles != null) {
                backupFiles = new File[foundFiles.size()];
                foundFiles.toArray(backupFiles);
            }

            loadBackups(false);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Orders by modification time, newest first; e.g. a file modified at 2000 ms comes before one
     * modified at 1000 ms. Files of the same time compare equal.
     */
    private class FileDateComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByDate((File) lhs, (File) rhs);
        }

        public int compareByDate(File f1, File f2) {
            // Swapping the arguments gives the descending order; Long.compare returns the sign
            // directly, with no long difference cast to int.
            return Long.compare(f2.lastModified(), f1.lastModified());
        }
    }
}
