/*
 * Binds AppNotification records to RecyclerView rows, each with a time line, a status word and a
 * customer and address line. onCreateViewHolder inflates the row through the activity's inflater
 * service, ViewHolder looks up the three TextViews once, and onBindViewHolder fills them from the
 * item at the given position. The constructor stores the caller's list itself, so whoever changes
 * that list must also call the adapter's notify methods.
 */
package com.obvalin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.NotificationsActivity;
import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;
import com.obvalin.model.AppNotification;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> {

    private final String TAG = getClass().getSimpleName();
    private NotificationsActivity activity;
    private ArrayList<AppNotification> appNotificationList;

    public NotificationsAdapter(NotificationsActivity activity, ArrayList<AppNotification> appNotificationList) {
        this.activity = activity;
        this.appNotificationList = appNotificationList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_new_notification_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AppNotification appNotification = appNotificationList.get(position);
        // Only delivery and pick-up jobs get a date and a job-type label, giving "time, date -
        // label"; split(",")[0] keeps the text before the first comma of the date, or the whole
        // string if there is no comma, so "A, B" shows as "A".
        if (appNotification.getJob_type() == Constants.TaskType.DELIVERY || appNotification.getJob_type() == Constants.TaskType.PICK_UP) {
            String date = Utils.assign(appNotification.getDate(activity)).split(",")[0];
            holder.tvTaskTimeAndType.setText(appNotification.getTime(activity) + ", " + date + " - " + Restring.getString(activity, appNotification.getJob_type().resourceId));
        } else {
            holder.tvTaskTimeAndType.setText(appNotification.getTime(activity));
        }
        // Flag 4 shows the deleted label and any other flag shows the updated label; both use the
        // same colour, set on every bind.
        if (appNotification.getFlag() == 4)
            holder.tvTaskStatus.setText(Restring.getString(activity, R.string.deleted));
        else
            holder.tvTaskStatus.setText(Restring.getString(activity, R.string.updated_text));
        holder.tvTaskStatus.setTextColor(ContextCompat.getColor(activity, R.color.status_assigned));

        Log.e(TAG, "Address of notification :: " + appNotification.getAddress());
        // An empty customer name drops both the name and its comma. The regex "\\n" removes
        // newlines from the address in both branches, so the address stays on one line.
        if (appNotification.getCust_name().isEmpty()) {
            holder.tvTaskAddress.setText(appNotification.getAddress().replaceAll("\\n", ""));
        } else {
            holder.tvTaskAddress.setText(appNotification.getCust_name() + ", " + appNotification.getAddress().replaceAll("\\n", ""));
        }


    }

    @Override
    public int getItemCount() {
        // The row count is read straight from the shared list, so it changes as soon as the caller
        // edits that list.
        return appNotificationList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvTaskTimeAndType;
        private TextView tvTaskAddress, tvTaskStatus;


        ViewHolder(View view) {
            super(view);
            tvTaskTimeAndType = (TextView) view.findViewById(R.id.tvTimeAndType);
            tvTaskAddress = (TextView) view.findViewById(R.id.tvAddress);
            tvTaskStatus = (TextView) view.findViewById(R.id.tvTaskStatus);

        }
    }
}
