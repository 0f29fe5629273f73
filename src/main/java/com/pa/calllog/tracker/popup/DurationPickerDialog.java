/*
 * A dialog fragment that lets the user pick a duration as minutes and seconds from two scrolling
 * number lists. newInstance stores the title and a starting duration in seconds as arguments, and
 * onCreate reads them back. onViewCreated splits the duration into the two list selections and
 * highlights them. OK joins the selections back into seconds, passes them to the listener set
 * through setDurationListener, and closes the dialog. Cancel only closes it.
 */
package com.pa.calllog.tracker.popup;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.pa.calllog.tracker.R;

public class DurationPickerDialog extends DialogFragment {
    private String title;
    private long duration;

    private Button okButton;
    private Button cancelButton;
    private TextView titleView;
    private ListView minutesList;
    private ListView secondsList;

    private NumberListAdapter minutesAdapter;
    private NumberListAdapter secondsAdapter;

    private DurationPickerListener listener;

    public interface DurationPickerListener {
        void onDurationSelected(long duration);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == okButton) {
                // List positions equal the numbers shown, so minutes 2 and seconds 5 give 2 * 60 +
                // 5 = 125 seconds.
                duration = (minutesAdapter.getSelected() * 60)
                        + secondsAdapter.getSelected();

                // The listener is optional; without one, OK only updates the field and closes the
                // dialog.
                if (DurationPickerDialog.this.listener != null) {
                    DurationPickerDialog.this.listener.onDurationSelected(duration);
                }
                dismiss();
            } else if (v == cancelButton) {
                dismiss();
            }
        }
    };

    /**
     * Title and duration go into the arguments bundle so they survive fragment recreation;
     * onCreate reads them from there.
     */
    public static DurationPickerDialog newInstance(String title, long duration) {
        DurationPickerDialog durationPickerDialog = new DurationPickerDialog();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putLong("duration", duration);
        durationPickerDialog.setArguments(args);

        return durationPickerDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.title = getArguments().getString("title");
        // A missing duration defaults to 0, so both lists start on 00.
        this.duration = getArguments().getLong("duration", 0);

        setHasOptionsMenu(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must come before any content is set; the layout's own
        // txtTitleDurationPicker shows the title.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        return inflater.inflate(R.layout.dialog_duration_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);

        // This pixel offset keeps the chosen row margin_50 below the top of its list when scrolled
        // to.
        final int topMargin = (int) getResources().getDimension(R.dimen.margin_50);

        minutesList = (ListView) view.findViewById(R.id.listDurationMins);

        // 100 rows give minutes 00 to 99, and 60 rows below give seconds 00 to 59.
        minutesAdapter = new NumberListAdapter(100);
        minutesList.setAdapter(minutesAdapter);
        minutesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap records the row, redraws the list so the highlight moves, and scrolls that
                // row to the top offset.
                minutesAdapter.setSelected(position);
                minutesAdapter.notifyDataSetChanged();
                minutesList.setSelectionFromTop(position, topMargin);
            }
        });

        secondsList = (ListView) view.findViewById(R.id.listDurationSecs);

        secondsAdapter = new NumberListAdapter(60);
        secondsList.setAdapter(secondsAdapter);
        secondsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                secondsAdapter.setSelected(position);
                secondsAdapter.notifyDataSetChanged();
                secondsList.setSelectionFromTop(position, topMargin);
            }
        });

        okButton = (Button) view.findViewById(R.id.btnOK);
        okButton.setOnClickListener(clickListener);

        cancelButton = (Button) view.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(clickListener);

        titleView = (TextView) view.findViewById(R.id.txtTitleDurationPicker);
        titleView.setText(title);

        // The cast binds before % and /, so duration 125 becomes 125 % 60 = 5 seconds and 125 / 60
        // = 2 minutes.
        int secondsSelection = (int) duration % 60;
        int minutesSelection = (int) duration / 60;

        secondsAdapter.setSelected(secondsSelection);
        minutesAdapter.setSelected(minutesSelection);

        // Redraws both lists so the starting selections show highlighted.
        secondsAdapter.notifyDataSetChanged();
        minutesAdapter.notifyDataSetChanged();

        secondsList.setSelectionFromTop(secondsSelection, topMargin);
        minutesList.setSelectionFromTop(minutesSelection, topMargin);
    }

    public void setDurationListener(DurationPickerListener listener) {
        this.listener = listener;
    }

    /**
     * Serves number rows whose position is the value shown; selected is -1 until set, which
     * highlights no row.
     */
    private class NumberListAdapter extends BaseAdapter {

        private int count;
        private int selected = -1;
        LayoutInflater inflater;

        public NumberListAdapter(int count) {
            this.count = count;
            // Uses getActivity, so the adapter must be built while the fragment is attached, as in
            // onViewCreated.
            inflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public void setSelected(int position) {
            selected = position;
        }

        public int getSelected() {
            return selected;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.duration_list_item, parent, false);
            }

            // The cast requires the row layout's root view to be a TextView.
            TextView text = (TextView) view;
            text.setText(formatNumber(position));

            // The selected row gets a light gray background with black text; every other row gets
            // white with dark gray text.
            if (selected == position) {
                text.setBackgroundResource(R.color.lighter_gray);
                text.setTextColor(getResources().getColor(R.color.black));
            } else {
                text.setBackgroundResource(R.color.white);
                text.setTextColor(getResources().getColor(R.color.darker_gray));
            }

            return view;
        }

        private String formatNumber(int number) {
            // Pads single digits with a leading zero: 7 becomes "07" and 12 stays "12".
            return (number >= 10 ? "" : "0") + number;
        }
    }
}
