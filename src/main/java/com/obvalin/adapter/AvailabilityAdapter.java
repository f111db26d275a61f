/*
 * Shows a schedule grid in which each row colours up to four status dots from its nested
 * availability entries. Tapping a row opens the edit screen for the matching day. The click
 * handler casts the activity to ScheduleActivity, so this adapter needs that host. updateList
 * swaps in a new list and redraws every row.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.activities.EditScheduleActivity;
import com.obvalin.activities.ScheduleActivity;
import com.obvalin.appdata.AccessControl;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.model.availability.AvailabilityCustomData;
import com.obvalin.model.availability.Day;
import com.obvalin.utility.Transition;

import java.io.Serializable;
import java.util.ArrayList;

public class AvailabilityAdapter extends RecyclerView.Adapter<AvailabilityAdapter.ViewHolder> {

    private ArrayList<AvailabilityCustomData> availabilityList;

    private Activity activity;

    public AvailabilityAdapter(Activity activity, ArrayList<AvailabilityCustomData> availabilityList) {
        this.activity = activity;
        this.availabilityList = availabilityList;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemLayoutView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.availability_item, parent, false);

        // set the view's minimum width
        itemLayoutView.setMinimumWidth(600);

        return new ViewHolder(itemLayoutView);
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // Each row's own nested entries drive its dots, with entry index 0 to 3 choosing vStatus
        // to vStatus4.
        ArrayList<AvailabilityCustomData> availabilityCustomDatas = availabilityList.get(position).getAvailabilityCustomDatas();

        View vStatus = null;

        for (int i = 0; i < availabilityCustomDatas.size(); i++) {
            switch (i) {
                case 0:
                    vStatus = holder.vStatus;
                    break;
                case 1:
                    vStatus = holder.vStatus2;
                    break;
                case 2:
                    vStatus = holder.vStatus3;
                    break;
                case 3:
                    vStatus = holder.vStatus4;
                    break;
            }

            // Each status code maps to one drawable. A status outside these three cases leaves the
            // dot's background unchanged.
            switch (Constants.AvailableStatus.getStatusByCode(availabilityCustomDatas.get(i).getAvailableStatus())) {

                case AVAILABLE:
                    vStatus.setBackgroundResource(R.drawable.available_oval);
                    break;
                case UNAVAILABLE:
                    vStatus.setBackgroundResource(R.drawable.unavailable_oval);
                    break;
                case BUSY:
                    vStatus.setBackgroundResource(R.drawable.busy_oval);
                    break;
            }
        }

        holder.llParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Throws ClassCastException if the host is not a ScheduleActivity.
                ScheduleActivity scheduleActivity = ((ScheduleActivity) activity);
                // When access control refuses the update for this edit flag, the click does
                // nothing.
                if (!AccessControl.isUpdateSchedule(activity, scheduleActivity.getAvailabilityData().isEdit())) {
                    return;
                }
                AppManager.getInstance().logFirebaseEvent("sched_date_selected");
                Bundle bundle = new Bundle();
                int position1;
                // Both branches give position modulo NO_OF_DAYS, so rows past the first block map
                // back onto the same days. If NO_OF_DAYS were 7, position 3 gives day 3 and
                // position 9 gives day 2.
                if (position < scheduleActivity.NO_OF_DAYS) {
                    position1 = position;
                } else {
                    position1 = position % scheduleActivity.NO_OF_DAYS;
                }
                // The chosen Day is passed under its class name and must be Serializable at
                // runtime for this cast.
                bundle.putSerializable(Day.class.getName(), (Serializable) scheduleActivity.getAvailabilityData().getDays().get(position1));
                // The edit screen is started for a result with request code 528, which comes back
                // to the host activity.
                Transition.transitForResult(activity, EditScheduleActivity.class, 528, bundle);
            }
        });
    }

    @Override
    public int getItemCount() {
        return availabilityList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View vStatus, vStatus2, vStatus3, vStatus4;
        private RelativeLayout llParent;

        ViewHolder(View v) {
            super(v);
            llParent = (RelativeLayout) v.findViewById(R.id.llParent);
            vStatus = v.findViewById(R.id.vStatus);
            vStatus4 = v.findViewById(R.id.vStatus4);
            vStatus2 = v.findViewById(R.id.vStatus2);
            vStatus3 = v.findViewById(R.id.vStatus3);
        }
    }

    /**
     * Replaces the list reference rather than copying it, then rebinds every row.
     */
    public void updateList(ArrayList<AvailabilityCustomData> availabilityList) {
        this.availabilityList = availabilityList;
        notifyDataSetChanged();
    }
}
