/*
 * Wraps a CursorAdapter and maps list positions to cursor positions through two parallel lists.
 * Those lists are rebuilt by scanning the whole cursor at construction and on each change or
 * invalidation of the inner adapter. Item rows are delegated to the inner adapter, which calls
 * back into the subclass's newView and bindView; header rows are created and bound by the
 * subclass's header hooks. Cursor swaps and filtering go through the inner adapter, and its
 * observer updates the mapping before this adapter notifies its own observers.
 */
package com.pa.calllog.tracker.view;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

/**
 * Cursor adapter that puts a header row above the first row of each section. Rows whose
 * getSectionKey values are equal and adjacent share one header, so the cursor must be sorted by
 * section. The cursor, its filter and its row views are handled by an inner CursorAdapter.
 */
public abstract class SectionedCursorAdapter extends BaseAdapter implements Filterable {

	/**
	 * View type values must fall in 0..getViewTypeCount()-1, here 0 and 1.
	 */
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;

	private final Context context;
	private final CursorAdapter cursorAdapter;
	/**
	 * One entry per list row: the cursor position of an item, or -1 for a header.
	 */
	private List<Integer> rows = new ArrayList<>();
	/**
	 * The section key of each list row.
	 */
	private List<Object> sections = new ArrayList<>();

	public SectionedCursorAdapter(Context context, Cursor c, int flags) {
		this.context = context;
		cursorAdapter = new CursorAdapter(context, c, flags) {
			@Override
			public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
				return SectionedCursorAdapter.this.newView(ctx, cursor, parent);
			}

			@Override
			public void bindView(View view, Context ctx, Cursor cursor) {
				SectionedCursorAdapter.this.bindView(view, ctx, cursor);
			}
		};
		// Rebuilding before notifying means the list never reads a stale row mapping after the
		// cursor changes.
		cursorAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				buildSections();
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				buildSections();
				notifyDataSetInvalidated();
			}
		});
		buildSections();
	}

	protected abstract Object getSectionKey(Cursor cursor);

	protected abstract View newHeaderView(Context context, Object section, ViewGroup parent);

	protected abstract void bindHeaderView(View headerView, Context context, int cursorPosition, Object section);

	protected abstract View newView(Context context, Cursor cursor, ViewGroup parent);

	protected abstract void bindView(View view, Context context, Cursor cursor);

	/**
	 * Example: section keys A, A, B give rows [-1, 0, 1, -1, 2] and sections [A, A, A, B, B]. A
	 * null or closed cursor gives empty lists and a count of 0.
	 */
	private void buildSections() {
		List<Integer> newRows = new ArrayList<>();
		List<Object> newSections = new ArrayList<>();
		Cursor c = cursorAdapter.getCursor();
		if (c != null && !c.isClosed()) {
			// The scan moves the cursor, so its position is saved here and restored afterwards.
			int previousPosition = c.getPosition();
			Object previous = null;
			// moveToPosition returns false past the last row, which ends the loop; an empty cursor
			// adds nothing.
			for (int i = 0; c.moveToPosition(i); i++) {
				Object section = getSectionKey(c);
				// The i == 0 test gives the first row a header even though previous is still null.
				// getSectionKey must not return null, because equals is called on the key.
				if (i == 0 || !section.equals(previous)) {
					newRows.add(-1);
					newSections.add(section);
				}
				newRows.add(i);
				newSections.add(section);
				previous = section;
			}
			c.moveToPosition(previousPosition);
		}
		// New lists replace the old ones rather than mutating them in place.
		rows = newRows;
		sections = newSections;
	}

	public Cursor getCursor() {
		return cursorAdapter.getCursor();
	}

	public void changeCursor(Cursor cursor) {
		cursorAdapter.changeCursor(cursor);
	}

	public void setFilterQueryProvider(FilterQueryProvider filterQueryProvider) {
		cursorAdapter.setFilterQueryProvider(filterQueryProvider);
	}

	@Override
	public Filter getFilter() {
		return cursorAdapter.getFilter();
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		int cursorPosition = rows.get(position);
		// A header yields its section key, while an item yields whatever the inner adapter returns
		// for that cursor position.
		return cursorPosition < 0 ? sections.get(position) : cursorAdapter.getItem(cursorPosition);
	}

	@Override
	public long getItemId(int position) {
		int cursorPosition = rows.get(position);
		// Headers have no cursor row, so they get id -1.
		return cursorPosition < 0 ? -1 : cursorAdapter.getItemId(cursorPosition);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return rows.get(position) < 0 ? TYPE_HEADER : TYPE_ITEM;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers are disabled, so they cannot be clicked or selected.
		return rows.get(position) >= 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int cursorPosition = rows.get(position);
		if (cursorPosition >= 0) {
			return cursorAdapter.getView(cursorPosition, convertView, parent);
		}
		Object section = sections.get(position);
		// ListView passes back only recycled views of the same view type, so a recycled view here
		// is a header that is rebound; newHeaderView runs only when there is nothing to reuse.
		View headerView = convertView != null ? convertView : newHeaderView(context, section, parent);
		// The header's cursor position is that of the first row below it.
		bindHeaderView(headerView, context, rows.get(position + 1), section);
		return headerView;
	}
}
