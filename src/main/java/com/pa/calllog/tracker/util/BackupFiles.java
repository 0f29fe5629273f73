package com.pa.calllog.tracker.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Backup files: .acl files in the app's folder on external storage.
 */
public class BackupFiles {

    public static final String APP_FOLDER = "CallLogTracker";
    public static final String EXTENSION = ".acl";

    /**
     * The app's folder on external storage, created when missing.
     */
    public static File getAppFolder() throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), APP_FOLDER);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        return dir;
    }

    /**
     * The .acl files of the app's folder, or null when it cannot be read.
     */
    public static File[] listBackups() {
        return new File(Environment.getExternalStorageDirectory(), APP_FOLDER).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && file.getName().endsWith(EXTENSION);
            }
        });
    }

    /**
     * A new backup file named after the current time, e.g. backup_20240131_154500.acl.
     */
    public static File getBackupFile() throws IOException {
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(getAppFolder(), "backup_" + stamp + EXTENSION);
    }

    /**
     * The one file the automatic backup merges into.
     */
    public static File getAutoBackupFile() throws IOException {
        return new File(getAppFolder(), "auto_backup" + EXTENSION);
    }
}
