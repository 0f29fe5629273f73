/*
 * Lists every call-log record stored for one number in a RecyclerView, one row per call with its
 * date, time, duration, number and a call-type icon. onViewCreated injects the repository, queries
 * it and attaches HistoryAdapter. The inner adapter and view holder are non-static, so bind can
 * use the fragment's date formats and getCallTypeIcon.
 */
package com.pa.calllog.tracker.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pa.calllog.tracker.CHMApp;
import com.pa.calllog.tracker.R;
import com.pa.calllog.tracker.database.CallLogStore;
import com.pa.calllog.tracker.model.CallLogRecord;
import com.pa.calllog.tracker.util.CallLogUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class ContactCallsFragment extends Fragment {

    private String callerNumber;

    /**
     * Package-private so the members injector can assign it; null until the injection in
     * onViewCreated.
     */
    CallLogStore callRepository;

    private RecyclerView recyclerView;

    /**
     * dateFormat follows the device's default locale while dateTimeFormat is fixed to US; with hh
     * and a, a call at 14:05 on 3 March shows as "Mar 03 02:05 PM" in the second.
     */
    private DateFormat dateFormat = new SimpleDateFormat("MMM dd");
    private DateFormat dateTimeFormat = new SimpleDateFormat("MMM dd hh:mm a", Locale.US);

    public static ContactCallsFragment newInstance(String number) {
        ContactCallsFragment fragment = new ContactCallsFragment();
        Bundle args = new Bundle();
        args.putString("caller_number", number);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This assumes arguments are set, as newInstance does; without them getArguments() returns
        // null and this line throws.
        callerNumber = getArguments().getString("caller_number");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contact_calls, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        ((CHMApp) getActivity().getApplication()).getComponent().inject(this);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.listUserHistory);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // If the repository returns null, no adapter is attached and the list stays empty.
        List<CallLogRecord> logEntries = callRepository.getRecordsByNumber(callerNumber);

        if (logEntries != null) {
            HistoryAdapter adapter = new HistoryAdapter(getActivity(), logEntries);

            recyclerView.setAdapter(adapter);
        }

    }

    /**
     * Missed and outgoing calls get their own icons; incoming and every other type fall through to
     * the incoming icon.
     */
    private int getCallTypeIcon(CallLogRecord.CallType type) {
        int resId; // Icon resource for type

        switch (type) {
            case CALL_OUTGOING:
                resId = R.drawable.outgoing_small;
                break;
            case CALL_MISSED:
                resId = R.drawable.missed_small;
                break;
            case CALL_INCOMING:
            default:
                resId = R.drawable.incoming_small;
                break;
        }

        return resId;
    }

    private class HistoryAdapter extends RecyclerView.Adapter<HistoryViewHolder> {

        private List<CallLogRecord> records;

        public HistoryAdapter(Context context, List<CallLogRecord> records) {
            this.records = records;
        }

        @Override
        public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rowItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_list_item, parent, false);
            return new HistoryViewHolder(rowItemView);
        }

        @Override
        public void onBindViewHolder(HistoryViewHolder holder, int i) {
            holder.bind(records.get(i));
        }

        @Override
        public int getItemCount() {
            if (records == null) {
                return 0;
            } else {
                return records.size();
            }
        }

    }

    /**
     * Finds the row's views once when the holder is created, so binding a recycled row only sets
     * the text and the icon.
     */
    private class HistoryViewHolder extends RecyclerView.ViewHolder {

        private ImageView callTypeIcon;
        private TextView dateText, timeText, durationText, numberText;

        public HistoryViewHolder(View itemView) {
            super(itemView);

            callTypeIcon = (ImageView) itemView.findViewById(R.id.imgCallTypeRecents);
            timeText = (TextView) itemView.findViewById(R.id.txtCallTimeRecents);
            dateText = (TextView) itemView.findViewById(R.id.txtRecentsCallDate);
            durationText = (TextView) itemView.findViewById(R.id.txtDurationRecents);
            numberText = (TextView) itemView.findViewById(R.id.txtNumberRecents);

        }

        /**
         * The icon is set as the view background, not its image source; the same date feeds both
         * the date and the time text.
         */
        public void bind(CallLogRecord logEntry) {
            dateText.setText(dateFormat.format(logEntry.getDate()));

            durationText.setText(CallLogUtils.formatDuration(logEntry.getDuration()));

            timeText.setText(dateTimeFormat.format(logEntry.getDate()));

            callTypeIcon.setBackgroundResource(getCallTypeIcon(logEntry.getCallType()));

            numberText.setText(logEntry.getNumber());
        }

    }

}
