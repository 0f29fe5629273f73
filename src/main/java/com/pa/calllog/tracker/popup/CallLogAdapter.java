/*
 * Sectioned cursor adapter that lists call-log rows under date headers and reads each row from
 * fixed cursor column positions. Each tap goes to a CallLogListener. It has two modes: normal mode
 * wires call, message, photo and details clicks to the listener and can open an action popup on a
 * row tap; selection mode shows checkboxes and toggles row ids in the selectedIds set. A long
 * press adds the row id to that set and tells the listener, while setSelectionMode switches modes
 * and clears the set when selection mode ends. Section keys come from call_start_time formatted
 * with the date pattern; row times use the time pattern.
 */
package com.pa.calllog.tracker.popup;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pa.calllog.tracker.R;
import com.pa.calllog.tracker.model.CallLogEntry;
import com.pa.calllog.tracker.model.DateFormatSettings;
import com.pa.calllog.tracker.dateformat.DateFormatFactory;
import com.pa.calllog.tracker.util.CallLogUtils;
import com.pa.calllog.tracker.view.SectionedCursorAdapter;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CallLogAdapter extends SectionedCursorAdapter {

	private static final Map<Long, Drawable> drawableCache = new HashMap<>();
	private Context context;
	private int sdkVersion;
	private DateFormat timeFormat;
	private DateFormat dateFormat;
	private LayoutInflater inflater;
	private CallLogAdapter.CallLogListener listener;
	//Add multi selection item id
	private Set<Long> selectedIds;
	// is the adapter in selection mode?
	private boolean selectionMode = false;
	private boolean contextMenuEnabled;

	public CallLogAdapter(Context context, Cursor c, int flags, CallLogAdapter.CallLogListener listener, boolean contextMenuEnabled) {
		super(context, c, flags);

		this.context = context;
		// Read once here; updateTimeFormat later rereads only the time pattern, so section headers
		// keep the date pattern chosen at construction.
		formatSettings = new DateFormatFactory().create();

		// Row times are formatted with the US locale, while the section date below uses the device
		// default locale.
		timeFormat = new SimpleDateFormat(formatSettings.getTimePattern(), Locale.US);
		dateFormat = new SimpleDateFormat(formatSettings.getDatePattern());
		inflater = LayoutInflater.from(context);
		this.sdkVersion = Build.VERSION.SDK_INT;
		this.listener = listener;
		this.selectedIds = new HashSet<Long>();
		this.contextMenuEnabled = contextMenuEnabled;
	}

	/**
	 * Reads the time pattern (the 24-hour setting) again and rebinds the rows with it.
	 */
	public void updateTimeFormat() {
		timeFormat = new SimpleDateFormat(new DateFormatFactory().create().getTimePattern(), Locale.US);
		notifyDataSetChanged();
	}

	public void setSelectionMode(boolean enabled) {
		// turn the selection mode on or off.
		this.selectionMode = enabled;
		if (!selectionMode) {
			// Leaving selection mode drops the selection
			selectedIds.clear();
		}
		// Refresh the list to have the full view of selected items
		notifyDataSetChanged();
	}

	/**
	 * Get the selected call log item's ids
	 */
	public Set<Long> getSelectedIds() {
		return selectedIds;
	}

	@Override
	protected Object getSectionKey(Cursor cursor) {
		// Falls back to a fixed pattern if a section key is asked for while no date format is set.
		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat("MMM dd, yyyy");
		}
		// Rows whose start times format to the same string share one header, e.g. two calls at
		// 09:00 and 22:00 on one day both give the same key, because the pattern has no time
		// fields.
		return dateFormat.format(new java.util.Date(cursor.getLong(cursor.getColumnIndex("call_start_time"))));
	}

	@Override
	protected View newHeaderView(Context context, Object section, ViewGroup parent) {
		return inflater.inflate(R.layout.log_section_header, parent, false);
	}

	@Override
	protected void bindHeaderView(View headerView, Context context, int cursorPosition, Object section) {
		final TextView header = (TextView) headerView;
		// section is the String produced by getSectionKey.
		header.setText((String) section);
	}

	private DateFormatSettings formatSettings;

    /**
     * Caches the row's child views; newView stores it as the view tag so bindView avoids repeated
     * lookups.
     */
    private class ViewHolder {
		CheckBox checkBox;
		LinearLayout detailsLayout;
		RelativeLayout container;
		FrameLayout selectionOverlay;
		TextView nameView;
		TextView durationView;
		TextView numberView;
		TextView timeView;
		TextView typeView;
		ImageButton callButton;
		ImageButton messageButton;
		ImageView contactPhoto;
	}

	@Override
	protected View newView(Context context, Cursor cursor, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();

		View view = inflater.inflate(R.layout.calllog_list_item, parent, false);

		holder.checkBox = (CheckBox) view.findViewById(R.id.checkCallLogItem);
		holder.callButton = (ImageButton) view.findViewById(R.id.imgBtnCall);
		holder.messageButton = (ImageButton) view.findViewById(R.id.imgBtnMessage);
		holder.contactPhoto = (ImageView) view.findViewById(R.id.imgCallerPic);
		holder.container = (RelativeLayout) view.findViewById(R.id.llParentCallLogRaw);
		holder.detailsLayout = (LinearLayout) view.findViewById(R.id.relCallDetails);
		holder.nameView = (TextView) view.findViewById(R.id.txtCallerName);
		holder.durationView = (TextView) view.findViewById(R.id.txtCallDuration);
		holder.numberView = (TextView) view.findViewById(R.id.txtCallerNumber);
		holder.timeView = (TextView) view.findViewById(R.id.txtCallTime);
		holder.typeView = (TextView) view.findViewById(R.id.txtNumberType);
		holder.selectionOverlay = (FrameLayout) view.findViewById(R.id.flSelectionOverlay);

		view.setTag(holder);
		return view;
	}

	@Override
	protected void bindView(View view, Context context, Cursor cur) {
		ViewHolder holder = (ViewHolder) view.getTag();
		// A view without a holder tag gets its children looked up again here.
		if (holder == null) {
			holder = new ViewHolder();
			holder.checkBox = (CheckBox) view.findViewById(R.id.checkCallLogItem);
			holder.callButton = (ImageButton) view.findViewById(R.id.imgBtnCall);
			holder.messageButton = (ImageButton) view.findViewById(R.id.imgBtnMessage);
			holder.contactPhoto = (ImageView) view.findViewById(R.id.imgCallerPic);
			holder.container = (RelativeLayout) view.findViewById(R.id.llParentCallLogRaw);
			holder.detailsLayout = (LinearLayout) view.findViewById(R.id.relCallDetails);
			holder.nameView = (TextView) view.findViewById(R.id.txtCallerName);
			holder.durationView = (TextView) view.findViewById(R.id.txtCallDuration);
			holder.numberView = (TextView) view.findViewById(R.id.txtCallerNumber);
			holder.timeView = (TextView) view.findViewById(R.id.txtCallTime);
			holder.typeView = (TextView) view.findViewById(R.id.txtNumberType);
		}

		// Read the call record
		final CallLogEntry callLog = readCallRecord(cur);

		// Prepare click listener
		ItemClickListener clickListener = new ItemClickListener(callLog);
		// Show buttons in normal mode
		if (!selectionMode) {
			holder.callButton.setOnClickListener(clickListener);
			holder.messageButton.setOnClickListener(clickListener);
			holder.contactPhoto.setVisibility(View.VISIBLE);
			holder.detailsLayout.setOnClickListener(clickListener);
		} else {// Hide buttons in selection mode
			holder.callButton.setOnClickListener(null);
			holder.messageButton.setOnClickListener(null);
			// Only container clicks toggle selection, so a tap on the details layout falls
			// through to the container.
			holder.detailsLayout.setOnClickListener(null);
			holder.detailsLayout.setClickable(false);
			holder.contactPhoto.setVisibility(View.GONE);
		}
		// These views are always clickable
		holder.contactPhoto.setOnClickListener(clickListener);
		holder.container.setOnClickListener(clickListener);
		// Modify long click listener to handle selection
		holder.container.setOnLongClickListener(new ItemLongClickListener(callLog.number, callLog.id));
		// Modify selection UI to handle two modes switching
		if (selectionMode) {
			// Show check boxes in selection mode.
			holder.checkBox.setVisibility(View.VISIBLE);
			// Checkbox and overlay are reset on every bind from selectedIds, since a recycled view
			// may still show another row's selection.
			if (!selectedIds.contains(callLog.id)) {
				// If this item is not selected, uncheck it
				holder.checkBox.setChecked(false);
				// Hide the grey mask over the item
				holder.selectionOverlay.setVisibility(View.GONE);
			} else {
				// If selected, check it
				holder.checkBox.setChecked(true);
				// Show the grey mask over the item indicating that
				// it's selected
				holder.selectionOverlay.setVisibility(View.VISIBLE);
			}
		} else {
			// Hide check boxes in normal mode.
			holder.checkBox.setVisibility(View.GONE);
			// Hide the grey mask
			holder.selectionOverlay.setVisibility(View.GONE);
		}

		// The details background and the call-button icon are both picked by call type.
		holder.detailsLayout.setBackgroundResource(CallLogUtils.getCallTypeIcon(callLog.type));

		holder.durationView.setText(callLog.duration);
		holder.numberView.setText(callLog.number);
		holder.timeView.setText(callLog.callTime);
		holder.nameView.setText(callLog.name);
		holder.typeView.setText(callLog.numberType);
		holder.callButton.setImageResource(CallLogUtils.getSmallIcon(callLog.type));

		// Use sdkVersion to set the right deprecated method

		Drawable drawable = null;
		// Any missing URI, null stream or exception leaves the default contact picture.
		if (callLog.photoUri != null) {
			try {
				InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
						callLog.photoUri);

				if (inputStream != null) {
					// setBackground exists only from API 16 (Jelly Bean), so older devices use
					// setBackgroundDrawable.
					if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
						drawable = Drawable.createFromStream(inputStream, callLog.photoUri.toString());
						holder.contactPhoto.setBackgroundDrawable(drawable);

					} else {
						drawable = Drawable.createFromStream(inputStream, callLog.photoUri.toString());
						holder.contactPhoto.setBackground(drawable);
					}
					inputStream.close();
				} else {
					holder.contactPhoto.setBackgroundResource(R.drawable.default_user);
				}
			} catch (Exception e) {
				holder.contactPhoto.setBackgroundResource(R.drawable.default_user);
			}
		} else {
			holder.contactPhoto.setBackgroundResource(R.drawable.default_user);
		}
	}

	/**
	 * Read a call log record from the cursor's current row
	 */
	private CallLogEntry readCallRecord(Cursor cur) {
		CallLogEntry callLog = new CallLogEntry();

		// Columns are read by position: 0 id, 1 number, 2 type, 3 duration in seconds, 4 start
		// time in ms, 5 name, 6 contact id, 7 photo URI, 8 number type; the cursor's projection
		// must keep this order.
		callLog.id = cur.getInt(0);
		callLog.number = cur.getString(1);
		callLog.type = cur.getInt(2);
		callLog.duration = CallLogUtils.formatDuration(cur.getInt(3));
		// Uses the current timeFormat, so a change made by updateTimeFormat shows on the next
		// bind.
		callLog.callTime = timeFormat.format(new java.util.Date(cur.getLong(4)));
		callLog.name = cur.getString(5);
		callLog.contactId = cur.getLong(6);
		String photoUri = cur.getString(7);
		// A null or empty photo string leaves photoUri null, which makes bindView show the default
		// picture.
		if (!TextUtils.isEmpty(photoUri)) {
			callLog.photoUri = Uri.parse(photoUri);
		}
		callLog.numberType = cur.getString(8);
		callLog.durationSeconds = cur.getInt(3);
		callLog.callDate = cur.getLong(4);
		return callLog;
	}

	/**
	 * Select every call log item in the cursor
	 */
	public void selectAll() {
		Cursor c = getCursor();
		// The cursor is shared with the adapter, so its position is saved and restored to leave it
		// where it was.
		int previousPosition = c.getPosition();
		if (c.moveToFirst()) {
			do {
				// Column 0 is the row id, the same value readCallRecord stores as callLog.id.
				selectedIds.add(c.getLong(0));
			} while (c.moveToNext());
		}
		c.moveToPosition(previousPosition);
	}

	/**
	 * One per bound row; in selection mode container taps toggle that row, otherwise it dispatches
	 * on the id of the tapped view.
	 */
	private class ItemClickListener implements View.OnClickListener {

		CallLogEntry callLog;

		public ItemClickListener(CallLogEntry callLog) {
			super();
			this.callLog = callLog;
		}

		@Override
		public void onClick(View v) {
			// Handle selection mode
			if (selectionMode && v.getId() == R.id.llParentCallLogRaw) {
				// Revert this item's selection status
				if (!selectedIds.contains(callLog.id)) {
					// If this item is not selected, add it to selected items
					// list
					selectedIds.add(callLog.id);
					// Displays a grey mask over the item to indicate it's
					// selected
					v.findViewById(R.id.flSelectionOverlay).setVisibility(View.VISIBLE);
					((CheckBox) v.findViewById(R.id.checkCallLogItem)).setChecked(true);
				} else {
					// If selected, remove it from selected items list
					selectedIds.remove(callLog.id);
					// Hide the grey mask over the item
					v.findViewById(R.id.flSelectionOverlay).setVisibility(View.GONE);
					((CheckBox) v.findViewById(R.id.checkCallLogItem)).setChecked(false);
				}
			} else {// Handle normal mode
				switch (v.getId()) {
				case R.id.imgBtnCall:
					listener.onCallClicked(callLog.number);
					break;
				case R.id.imgBtnMessage:
					listener.onMessageClicked(callLog.number);
					break;
				case R.id.imgCallerPic:
					listener.onPhotoClicked(callLog.number, v);
					break;
				case R.id.relCallDetails:
					listener.onCallClicked(callLog.number);
					break;
				// Taps on the checkbox itself are ignored here.
				case R.id.checkCallLogItem:
					break;
				// The row container reaches this branch in normal mode: it may show the action
				// popup, then always reports onItemClicked.
				default:
					if (contextMenuEnabled) {
						CallLogActionPopup popup = new CallLogActionPopup(context, callLog,
								new CallLogActionPopup.ActionListener() {
									@Override
									public void onDelete(CallLogEntry callLog) {
										listener.onDeleteRequested(callLog.number);
									}

									@Override
									public void onSelect(CallLogEntry callLog) {
										// The popup may report a null entry; nothing is sent then.
										if (callLog != null) {
											listener.onCallLogSelected(callLog.number, callLog.id);
										}
									}

									@Override
									public void onShowPhoto(String number) {
										listener.onPhotoClicked(number, null);
									}

									@Override
									public void onCall(String number) {
										listener.onCallClicked(number);
									}

									@Override
									public void onSendMessage(String number) {
										CallLogUtils.sendSms(context, number);
									}

									@Override
									public void onOpenContact(CallLogEntry callLog) {
										// A contact id of 0 leads to adding a new contact for the
										// number; any other id opens that contact.
										if (callLog.contactId != 0L) {
											CallLogUtils.openContact(context, callLog.contactId);
										} else {
											CallLogUtils.addContact(context, callLog.number);
										}
									}
								});
						// Placed at the view's x and y, pushed down by the margin_20 dimension.
						popup.showAt(v, (int) v.getX(), (int) v.getY() + context.getResources().getDimensionPixelSize(R.dimen.margin_20));
					}
					listener.onItemClicked(callLog.number);
					break;
				}
			}
		}
	}

	private class ItemLongClickListener implements View.OnLongClickListener {

		String number;
		long id;

		public ItemLongClickListener(String number, long id) {
			this.number = number;
			this.id = id;
		}

		@Override
		public boolean onLongClick(View v) {
			// The id is added even when selection mode is off, before the listener is told.
			selectedIds.add(id);
			listener.onLongPressItem(id, number);
			// Returning true consumes the long press, so no click is delivered for it.
			return true;
		}
	}

	/**
	 * Callbacks the host implements; each one gets the phone number of the row involved.
	 */
	public interface CallLogListener {
		public void onLongPressItem(long id, String number);

		public void onCallLogSelected(String number, long id);

		public void onPhotoClicked(String number, View parent);

		public void onMessageClicked(String number);

		public void onCallClicked(String number);

		public void onItemClicked(String number);

		public void onDeleteRequested(String number);
	}
}
