/*
 * Lets the user keep a list of phone numbers in CallLogStore's hidden-number set, and shows that
 * list with contact names and pictures. Typing in the number field sets `number` and drives a
 * contact suggestion popup. Picking a suggestion writes its number back into the field with
 * skipNextTextChange set, so the resulting text change only closes the popup. addNumber strips
 * separators, validates the number, stores it and refreshes the adapter, which rereads the store.
 * The options menu flips two default preferences, and permission results are passed to
 * AutoDeletePermissions, which either calls addNumber again or calls onWriteLogDenied.
 */
package com.pa.calllog.tracker.fragment;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pa.calllog.tracker.CHMApp;
import com.pa.calllog.tracker.R;
import com.pa.calllog.tracker.analytics.AnalyticsTracker;
import com.pa.calllog.tracker.base.TrackedFragment;
import com.pa.calllog.tracker.database.CallLogStore;
import com.pa.calllog.tracker.model.ContactInfo;
import com.pa.calllog.tracker.popup.ContactPopup;
import com.pa.calllog.tracker.util.CallLogUtils;
import com.pa.calllog.tracker.util.ContactLookup;
import com.pa.calllog.tracker.util.DialogUtils;

import java.io.InputStream;
import java.util.List;

public class AutoDeleteFragment extends TrackedFragment {

	/**
	 * Set by injection in onViewCreated, before the adapter is built; the adapter's constructor
	 * reads hidden numbers from this store, so injection must come first.
	 */
	CallLogStore autoDeleteStore;
	CHMApp app;
	AnalyticsTracker analytics;

	/**
	 * The value that addNumber validates and stores. It comes from the "number1" argument, from
	 * typed text, or from a picked suggestion, which replaces the typed text.
	 */
	private String number;
	/**
	 * Set just before the field text is replaced from a picked suggestion. onTextChanged consumes
	 * it once, so that programmatic setText closes the popup instead of starting a new lookup.
	 */
	private boolean skipNextTextChange = false;

	private EditText numberInput;
	private ListView contactList;
	private Button addButton;
	private ContactPopup suggestionPopup;
	private AutoDeleteAdapter adapter;

	/**
	 * Reacts only to addButton. The analytics hit is sent after addNumber returns, whatever the
	 * outcome, and any exception from sending is swallowed.
	 */
	private View.OnClickListener addClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == addButton) {
				addNumber();

			    try {
                    app.getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("AutoDelete")
                            .setAction("Add")
                            .setLabel("")
                            .setValue(1L)
                            .build());
                } catch (Exception e) {}

			}
		}
	};
	
	private TextWatcher numberWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// The text was just set from a picked suggestion, so no new lookup
			if (skipNextTextChange) {
				// The popup is dropped as well as dismissed, so the next typed character builds a
				// fresh one.
				if (suggestionPopup != null && suggestionPopup.isShowing()) {
					suggestionPopup.dismiss();
					suggestionPopup = null;
				}
				skipNextTextChange = false;
				return;
			}
			
			// The typed text is the number until a suggestion is picked.
			number = s.toString();

			if (s != null && !TextUtils.isEmpty(s)) {

				// Each non-empty edit queries contacts with the whole current text, not just the
				// changed characters.
				List contacts = ContactLookup.searchContacts(getActivity(), s.toString(), false);

				if (contacts != null && contacts.size() > 0) {
					// A new popup is built only when none is showing; an open one just gets the
					// new list, so further typing narrows the suggestions in place.
					if (suggestionPopup == null || !suggestionPopup.isShowing()) {
						suggestionPopup = new ContactPopup(getActivity(), contacts) {
							@Override
							public void onContactSelected(String name,
									String number) {
								// The picked number replaces the typed one. The flag is set before
								// updateNumberField because setText calls onTextChanged
								// synchronously, and the flag must already be true when that
								// happens.
								AutoDeleteFragment.this.number = number;
								skipNextTextChange = true;
								updateNumberField();
							}
						};
						suggestionPopup.setAnchorView(numberInput);
						suggestionPopup.showPopup();
					} else {
						suggestionPopup.setContacts(contacts);
					}
				} else {
					// No matches for the current text: any open popup is closed and forgotten.
					if (suggestionPopup != null && suggestionPopup.isShowing()) {
						suggestionPopup.dismiss();
						suggestionPopup = null;
					}
				}
			}
			
			numberInput.requestFocus();
		}

	};

	public AutoDeleteFragment() {
		super();
	}

	/**
	 * Copies `number` into the field, which fires the TextWatcher; callers that want no lookup set
	 * skipNextTextChange first.
	 */
	private void updateNumberField() {
		numberInput.setText(number);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			// The prefilled value is not written into numberInput here. It stays in `number` until
			// text is typed, so addNumber can use it while the field still looks empty.
			number = args.getString("number1");
		}

		// Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_auto_delete, container, false);

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		((CHMApp)getActivity().getApplication()).getComponent().inject(this);
		
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.hide_call_log);

		// Views are looked up after injection. The adapter below comes after both steps because
		// its constructor reads autoDeleteStore at once.
		numberInput = view.findViewById(R.id.editContactAutoDelete);
		contactList = view.findViewById(R.id.listAutoDeleteContacts);
		addButton = view.findViewById(R.id.btnAddAutoDelete);

		addButton.setOnClickListener(addClickListener);
		numberInput.addTextChangedListener(numberWatcher);

		adapter = new AutoDeleteAdapter();
		contactList.setAdapter(adapter);


        Tracker mTracker = app.getTracker();
        // Send a screen view.
        mTracker.setScreenName(getString(R.string.hide_call_log));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public String getScreenName() {
		return "Hide Calls Fragment";
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_auto_delete, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// Only non-default values are applied here (pref_hide_icon defaults to false,
		// pref_keep_deleted to true). In the default case each item keeps the checked state it was
		// inflated with.
		if (preferences.getBoolean("pref_hide_icon", false)) {
			MenuItem item = menu.findItem(R.id.menu_hide_auto_delete);
			item.setChecked(true);
		}

		if (!preferences.getBoolean("pref_keep_deleted", true)) {
			MenuItem item = menu.findItem(R.id.menu_keep_delete_calls);
			item.setChecked(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// Each item flips its stored boolean with a synchronous commit and sets the checkmark to
		// match. For example, pref_keep_deleted true becomes false and the item is unchecked.
		if (item.getItemId() == R.id.menu_keep_delete_calls) {
			if (preferences.getBoolean("pref_keep_deleted", true)) {
				item.setChecked(false);
				preferences.edit()
						.putBoolean("pref_keep_deleted", false)
						.commit();
			} else {
				item.setChecked(true);
				preferences.edit()
						.putBoolean("pref_keep_deleted", true)
						.commit();
			}
		} else if (item.getItemId() == R.id.menu_hide_auto_delete) {
		    analytics.trackEvent("General", "Hide Auto Delete Option", "AutoDelete");
			// Turning hiding on shows hide_alert first; turning it off is silent. The analytics
			// event above is sent for both directions.
			if (preferences.getBoolean("pref_hide_icon", false)) {
				item.setChecked(false);
				preferences.edit().putBoolean("pref_hide_icon", false)
						.commit();
			} else {
				DialogUtils.showMessage(getActivity(), getString(R.string.app_name),
						getString(R.string.hide_alert));
				item.setChecked(true);
				preferences.edit().putBoolean("pref_hide_icon", true)
						.commit();
			}
		}

		// Returns true for every item, including ones not handled above, so the superclass is
		// never consulted.
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		
		// AutoDeletePermissions ignores every request code except 2.
		AutoDeletePermissions.handleRequestResult(this, requestCode, grantResults);
	}

	/**
	 * Records the attempt even when the input is rejected. For example, "(555) 123-4567" is
	 * stripped to "5551234567" before the format check. The stripped value is kept in `number`
	 * even if it fails validation.
	 */
	void addNumber() {
		analytics.trackEvent("General", "Auto Delete Added", "AutoDelete");
		
		if (number == null || number.length() == 0) {
			DialogUtils.showMessage(getActivity(), R.string.app_name,
					R.string.enter_number);
			return;
		}

		number = PhoneNumberUtils.stripSeparators(number);
		if (!PhoneNumberUtils.isGlobalPhoneNumber(number)) {
			DialogUtils.showMessage(getActivity(), R.string.app_name,
					R.string.invalid_number);
		} else {
			// A null result means the number was stored; any other value is the message shown to
			// the user.
			String res = autoDeleteStore.addHiddenNumber(number, 0, "", 0);
			if (res == null) {
				if (adapter != null) {
					adapter.refresh();
				}

				// Clearing the field runs onTextChanged with empty text, which skips the lookup.
				// Resetting `number` as well means a second tap reports enter_number instead of
				// adding the number again.
				numberInput.setText("");
				number = "";
			} else {
				DialogUtils.showMessage(getActivity(),
						getString(R.string.app_name), res);
			}
		}
	}

	/**
	 * Reached from AutoDeletePermissions when the request with code 2 is refused; it shows
	 * delete_failed and records the denial.
	 */
	void onWriteLogDenied() {
		showMessageDialog(getString(R.string.delete_failed), null);
		analytics.trackEvent("permission_denied", "WRITE_LOG", "CallLogs");
	}

	/**
	 * Rows show a snapshot of getHiddenNumbers that is reloaded only by refresh, after an add or a
	 * removal. Contact details are looked up again on every bind.
	 */
	private class AutoDeleteAdapter extends BaseAdapter {
		private List<String> numbers;
		private LayoutInflater inflater;

		public AutoDeleteAdapter() {
			inflater = LayoutInflater.from(getActivity());
			numbers = autoDeleteStore.getHiddenNumbers();
		}

		public void refresh() {
			numbers = autoDeleteStore.getHiddenNumbers();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// A null list from the store shows as an empty list rather than failing.
			if (numbers == null) {
				return 0;
			}
			return numbers.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// A recycled row keeps its old values unless overwritten, which is why both branches
			// below set the type and name views.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.auto_delete_list_item, parent, false);
			}

			ImageView imgContact = convertView
					.findViewById(R.id.imgCallerPicAutoDelete);
			// One contact lookup per row bind; a null result means the number matches no contact.
			ContactInfo contact = CallLogUtils.findContact(getActivity(),
					numbers.get(position));
			if (contact != null) {
				TextView txtType = convertView
						.findViewById(R.id.txtNumberTypeAutoDelete);
				txtType.setText(contact.getNumberType());

				TextView txtName = convertView
						.findViewById(R.id.txtContactNameAutoDelete);
				txtName.setText(contact.getName());

				Uri photoUri = contact.getPhotoUri();
				if (photoUri != null) {
					try {
						InputStream input = ContactsContract.Contacts
								.openContactPhotoInputStream(getActivity()
										.getContentResolver(), photoUri);
						if (input != null) {
							// View.setBackground exists only from Jelly Bean (API 16), so older
							// versions use the deprecated setBackgroundDrawable.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
								imgContact
										.setBackgroundDrawable(Drawable
												.createFromStream(
														input,
														photoUri.toString()));
							} else {
								imgContact
										.setBackground(Drawable
												.createFromStream(
														input,
														photoUri.toString()));
							}
							// The stream is closed only after the drawable has been decoded from
							// it.
							input.close();
						} else {
							imgContact
									.setBackgroundResource(R.drawable.default_user);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					imgContact
							.setBackgroundResource(R.drawable.default_user);
				}
			} else {
				TextView txtType = convertView
						.findViewById(R.id.txtNumberTypeAutoDelete);
				txtType.setText("");

				TextView txtName = convertView
						.findViewById(R.id.txtContactNameAutoDelete);
				// For an unknown number, the number itself fills the name line and the type line
				// is blank.
				txtName.setText(numbers.get(position));

				imgContact.setBackgroundResource(R.drawable.default_user);
			}

			TextView txtNumber = convertView
					.findViewById(R.id.txtContactNumberAutoDelete);
			txtNumber.setText(numbers.get(position));

			View remove = convertView
					.findViewById(R.id.txtRemoveAutoDelete);
			// A new listener is set on each bind and captures this row's position, so a recycled
			// row removes its current number; refresh then rereads the store.
			remove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					autoDeleteStore.removeHiddenNumber(numbers.get(position));
					refresh();
				}
			});

			return convertView;
		}
	}
}
