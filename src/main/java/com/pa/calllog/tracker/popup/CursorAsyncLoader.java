/*
 * Loads a Cursor on a background thread through the subclass's queryCursor and keeps the latest
 * result. That result is delivered while the loader is started, and the cursor it replaces is
 * closed. On restart a cached cursor is delivered again, and a new query runs only if content
 * changed or nothing is cached. Cancelled results and the cursor held at reset are closed.
 */
package com.pa.calllog.tracker.popup;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;

public abstract class CursorAsyncLoader extends AsyncTaskLoader<Cursor> {
    private Cursor cursor;

    @Override
    public void onCanceled(Cursor data) {
        closeCursor(data);
    }

    @Override
    public void deliverResult(Cursor data) {
        swapCursor(data);
    }

    @Override
    public Cursor loadInBackground() {
        return queryCursor();
    }

    public CursorAsyncLoader(Context context) {
        super(context);
    }

    public abstract Cursor queryCursor();

    public void swapCursor(Cursor newCursor) {

        // After a reset a late result is closed at once and never stored or delivered.
        if (isReset()) {
            if (newCursor != null)
                newCursor.close();
            return;
        }

        Cursor oldCursor = cursor;

        cursor = newCursor;

        if (isStarted())
            super.deliverResult(newCursor);

        // The old cursor is closed only after the new one is delivered, and not when both are the
        // same object, so the receiver never holds a closed cursor.
        if (oldCursor != null && oldCursor != newCursor && !oldCursor.isClosed())
            oldCursor.close();
    }

    @Override
    protected void onStartLoading() {

        if (cursor != null)
            swapCursor(cursor);

        // Queries again only when a content change was flagged or there is no cached cursor to
        // reuse.
        if (takeContentChanged() || cursor == null)
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    public void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed())
            cursor.close();
    }

    @Override
    protected void onReset() {

        super.onReset();

        onStopLoading();

        if (cursor != null && !cursor.isClosed())
            cursor.close();

        cursor = null;
    }
}
