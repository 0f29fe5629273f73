/*
 * Turns store cursor rows into CallLogEntry objects and writes such entries to one sheet of an
 * .xls workbook with the jxl library. toCallLogEntries reads the cursor and leaves it where the
 * caller had it. writeExcel names the file from the current time, writes a header row and then one
 * row per entry, and reports success or failure with a toast.
 */
package com.pa.calllog.tracker.export;

import android.content.Context;
import android.database.Cursor;
import android.widget.Toast;

import com.pa.calllog.tracker.base.AppLogger;
import com.pa.calllog.tracker.model.CallLogEntry;
import com.pa.calllog.tracker.util.BackupFiles;
import com.pa.calllog.tracker.util.CallLogUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * Writes listed calls to an .xls file in the app's folder on external storage.
 */
public class ExcelExporter {

    /**
     * Reads the number, type, duration, start time and name of every row of a store cursor (the
     * column order of CallLogStore.queryRecordsCursor). The cursor's position is kept.
     */
    public List<CallLogEntry> toCallLogEntries(Cursor cursor) {
        // A null cursor gives an empty list rather than an error.
        List<CallLogEntry> entries = new ArrayList<>();
        if (cursor == null) {
            return entries;
        }
        // Saved so the cursor can be put back where its owner had it.
        int previousPosition = cursor.getPosition();
        // moveToFirst returns false on an empty cursor, which leaves the list empty.
        if (cursor.moveToFirst()) {
            do {
                CallLogEntry entry = new CallLogEntry();
                // Columns 1 to 5 are read by index, so any change to the query's column order
                // breaks this mapping; id, the formatted texts, photo and contact fields stay
                // unset.
                entry.number = cursor.getString(1);
                entry.type = cursor.getInt(2);
                entry.durationSeconds = cursor.getInt(3);
                entry.callDate = cursor.getLong(4);
                entry.name = cursor.getString(5);
                entries.add(entry);
            } while (cursor.moveToNext());
        }
        // Restores the earlier position, even -1 if the cursor was before its first row.
        cursor.moveToPosition(previousPosition);
        return entries;
    }

    /**
     * Writes number, name, type, date and time, and duration, one call a row, and tells the user
     * where the file is.
     */
    public void writeExcel(Context context, List<CallLogEntry> entries) {
        // Locale.US keeps the digits and the pattern the same whatever the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            // The name has the pattern calls_yyyyMMdd_HHmmss.xls and changes only once per second,
            // so two exports within the same second get the same name.
            File file = new File(BackupFiles.getAppFolder(), "calls_"
                    + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".xls");
            WritableWorkbook workbook = Workbook.createWorkbook(file);
            WritableSheet sheet = workbook.createSheet("Calls", 0);
            // The header labels go in row 0, and data starts at row 1.
            String[] headers = {"Number", "Name", "Type", "Date and time", "Duration"};
            for (int column = 0; column < headers.length; column++) {
                sheet.addCell(new Label(column, 0, headers[column]));
            }
            int row = 1;
            for (CallLogEntry entry : entries) {
                // A null number or name is written as empty text.
                sheet.addCell(new Label(0, row, entry.number == null ? "" : entry.number));
                sheet.addCell(new Label(1, row, entry.name == null ? "" : entry.name));
                sheet.addCell(new Label(2, row, CallLogUtils.getCallTypeLabel(entry.type)));
                // callDate is in epoch milliseconds and is formatted in the device's time zone.
                sheet.addCell(new Label(3, row, dateFormat.format(new Date(entry.callDate))));
                // Uses durationSeconds rather than the preformatted duration text, so entries
                // built by toCallLogEntries, which set only the seconds, still export their
                // durations.
                sheet.addCell(new Label(4, row, CallLogUtils.formatDuration(entry.durationSeconds)));
                row++;
            }
            // write must come before close for the cells to reach the file.
            workbook.write();
            workbook.close();
            Toast.makeText(context, "Exported to " + file.getPath(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // Any exception from creating the file through closing it ends here, with a log entry
            // and a toast.
            AppLogger.logError("Export failed", e);
            Toast.makeText(context, "Export failed", Toast.LENGTH_LONG).show();
        }
    }
}
