/*
 * Two-step dialog that picks a date and then a time. newInstance stores the title and initial time
 * in the arguments, which onCreate reads back. The first OK flips from the date page to the time
 * page; the second OK combines both pickers into a Date, passes it to the listener and dismisses.
 * Cancel dismisses at either step without reporting.
 */
package com.pa.calllog.tracker.popup;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ViewFlipper;

import androidx.fragment.app.DialogFragment;

import com.pa.calllog.tracker.R;

import java.util.Calendar;
import java.util.Date;

public class DateTimeDialog extends DialogFragment
{
    /**
     * Argument keys shared by newInstance and onCreate.
     */
    private static String ARG_TITLE = "title";
    private static String ARG_TIME = "currenttime";
    private String title;
    private long initialTime;

    private TextView titleView;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private ViewFlipper flipper;
    private Button okButton;
    private Button cancelButton;

    private OnDateTimeSetListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Arguments must exist, so instances need to come from newInstance.
        title = getArguments().getString(ARG_TITLE);
        initialTime = getArguments().getLong(ARG_TIME);
    }

    public static DateTimeDialog newInstance(String title, long initialTime)
    {
        DateTimeDialog fragment = new DateTimeDialog();

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putLong(ARG_TIME, initialTime);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.dialog_datetime_picker, container, false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Drops the window title bar; the layout shows its own title text.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        titleView = (TextView) view.findViewById(R.id.txtTitleDateTimePicker);
        datePicker = (DatePicker) view.findViewById(R.id.datePicker);
        timePicker = (TimePicker) view.findViewById(R.id.timePicker);

        flipper = (ViewFlipper) view.findViewById(R.id.pagerDateTime);

        okButton = (Button) view.findViewById(R.id.btnOK);
        okButton.setOnClickListener(clickListener);
        cancelButton = (Button) view.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(clickListener);

        titleView.setText(title);

        // A time of 0 or below leaves the pickers at their defaults.
        if (initialTime > 0)
        {
            updatePickers(initialTime);
        }
    }

    /**
     * Kept only in a field, so a recreated dialog has no listener until it is set again;
     * submitResult skips the callback when it is null.
     */
    public void setOnDateTimeSetListener(OnDateTimeSetListener listener)
    {
        this.listener = listener;
    }

    private void updatePickers(long time)
    {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(time);

        // Calendar.MONTH is zero-based, as DatePicker.init expects; the null means no change
        // listener.
        datePicker.init(date.get(Calendar.YEAR), date.get(Calendar.MONTH),
                date.get(Calendar.DAY_OF_MONTH), null);
        timePicker.setCurrentHour(date.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(date.get(Calendar.MINUTE));
    }

    /**
     * 0 while the date page is shown, 1 once OK has flipped to the time page.
     */
    private int step = 0;

    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v == okButton)
            {
                if (step == 0)
                {
                    step = 1;
                    flipper.showNext();
                }
                else
                {
                    submitResult();
                    dismiss();
                }
            }
            else if (v == cancelButton)
            {
                dismiss();
            }
        }
    };

    private void submitResult()
    {
        int year = datePicker.getYear();
        int month = datePicker.getMonth();
        int day = datePicker.getDayOfMonth();

        int hour = timePicker.getCurrentHour();
        int minute = timePicker.getCurrentMinute();

        Calendar date = Calendar.getInstance();
        // Only the fields down to the minute are set, e.g. month index 2, day 5, 14:30; seconds
        // and milliseconds keep the values from the current time.
        date.set(year, month, day, hour, minute);

        if (listener != null)
        {
            // The result is reported in the device's default time zone, the one
            // Calendar.getInstance uses.
            listener.onDateTimeSet(date.getTime());
        }
    }

    public interface OnDateTimeSetListener
    {
        public void onDateTimeSet(Date value);
    }
}
