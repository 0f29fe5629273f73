/*
 * A RecyclerView adapter that shows an SMS conversation, one row per message, either as a received
 * bubble with a time or as a sent bubble. getItemViewType maps inbox messages to 1 and everything
 * else to 2. onCreateViewHolder uses that type to show one half of the row layout and hide the
 * other, once for each holder. onBindViewHolder then fills only the text of the visible half.
 */
package com.pa.calllog.tracker.popup;

import android.graphics.drawable.Drawable;
import android.provider.Telephony;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pa.calllog.tracker.R;
import com.pa.calllog.tracker.model.SmsMessage;
import com.pa.calllog.tracker.base.AppLogger;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SmsThreadAdapter extends RecyclerView.Adapter<SmsThreadAdapter.SmsThreadViewHolder> {

    /**
     * A fixed Locale.US keeps month abbreviations and the AM/PM marker in English whatever the
     * device locale is.
     */
    private DateFormat dateFormat = new SimpleDateFormat("MMM dd hh:mm a", Locale.US);

    private List<SmsMessage> messages;

    private Drawable defaultAvatar;

    public SmsThreadAdapter(List<SmsMessage> messages, Drawable defaultAvatar) {
        this.messages = messages;
        this.defaultAvatar = defaultAvatar;
    }

    @Override
    public SmsThreadViewHolder onCreateViewHolder(ViewGroup parent, int type) {

        View row = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_sms_thread, parent, false);

        SmsThreadViewHolder holder = new SmsThreadViewHolder(row);

        // Type 1 is an inbox message, anything else is a sent message
        if (type == 1) {

            holder.timeText.setVisibility(View.VISIBLE);
            holder.inboxLayout.setVisibility(View.VISIBLE);
            holder.outboxLayout.setVisibility(View.GONE);
        } else {
            holder.timeText.setVisibility(View.GONE);
            holder.inboxLayout.setVisibility(View.GONE);
            holder.outboxLayout.setVisibility(View.VISIBLE);
        }

        // With no default avatar, the image from the row layout stays in place.
        if (defaultAvatar != null) {
            holder.senderImage.setImageDrawable(defaultAvatar);
        }

        AppLogger.log("View Type : " + type);

        return holder;
    }

    @Override
    public void onBindViewHolder(SmsThreadViewHolder holder, int i) {
        SmsMessage message = messages.get(i);

        AppLogger.log("View Holder Position : " + i + " Type : " + message.getType());

        // This test must match the mapping in getItemViewType so the bound text lands in the half
        // that onCreateViewHolder made visible.
        if (message.getType() == Telephony.Sms.MESSAGE_TYPE_INBOX) {
            // getDate is passed to Date, which reads it as milliseconds since the epoch.
            holder.timeText.setText(dateFormat.format(new Date(message.getDate())));
            holder.inboxText.setText(message.getBody());
        } else {
            holder.sentText.setText(message.getBody());
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        AppLogger.log("Position : " + position + " Type : " + messages.get(position).getType());
        // RecyclerView reuses a holder only for rows of the same view type, so the visibility set
        // at creation stays right after recycling.
        return messages.get(position).getType() == Telephony.Sms.MESSAGE_TYPE_INBOX ? 1 : 2;
    }

    public static class SmsThreadViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView inboxText;
        public TextView sentText;
        public TextView timeText;

        public LinearLayout inboxLayout;
        public RelativeLayout outboxLayout;

        /**
         * Private, but the outer adapter can still set the avatar because Java gives an enclosing
         * class access to the private members of its nested classes.
         */
        private CircleImageView senderImage;

        public SmsThreadViewHolder(View itemView) {

            super(itemView);

            inboxText = (TextView) itemView.findViewById(R.id.txtInboxSMS);
            sentText = (TextView) itemView.findViewById(R.id.txtSentSMS);
            timeText = (TextView) itemView.findViewById(R.id.txtTimeSMS);

            inboxLayout = (LinearLayout) itemView.findViewById(R.id.layoutInboxSMS);
            outboxLayout = (RelativeLayout) itemView.findViewById(R.id.layoutOutboxSMS);

            senderImage = (CircleImageView) itemView.findViewById(R.id.imgSenderSMS);
        }

        @Override
        public void onClick(View v) {

        }
    }
}
