/*
 * Lists the dates of a schedule as tappable text items. The hosting activity must be a
 * ScheduleActivity, because binding casts to it to read the availability data. A date is enabled
 * only when that data is editable. Tapping a date logs an event and opens EditScheduleActivity for
 * a result, passing the Day at the same position.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.activities.EditScheduleActivity;
import com.obvalin.activities.ScheduleActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;
import com.obvalin.model.availability.DateData;
import com.obvalin.model.availability.Day;
import com.obvalin.utility.Transition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

public class DateViewAdapter extends RecyclerView.Adapter<DateViewAdapter.ViewHolder> {
    private Activity activity;
    private ArrayList<DateData> arrayListDates;
    private Locale mLocale;

    public DateViewAdapter(Activity activity, @NonNull ArrayList<DateData> arrayListDates) {
        this.activity = activity;
        this.arrayListDates = arrayListDates;
        this.mLocale = Dependencies.getLocale(activity);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater layoutInflater = (LayoutInflater)
                activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.date_view_item,
                viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, final int position) {
        final DateData dateData = arrayListDates.get(position);
        viewHolder.tvDate.setText(dateData.getDate());
        final ScheduleActivity scheduleActivity = (ScheduleActivity) activity;
        // Disabling the view stops its click listener from firing, so dates cannot be opened when
        // the schedule is not in edit mode.
        viewHolder.tvDate.setEnabled(scheduleActivity.getAvailabilityData().isEdit());
        viewHolder.tvDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppManager.getInstance().logFirebaseEvent("sched_date_selected");
                Bundle bundle = new Bundle();
                // The Day is fetched from the activity's availability data by this adapter's
                // position, so getDays() must be in the same order as arrayListDates; the
                // Serializable cast throws if the Day does not implement it.
                bundle.putSerializable(Day.class.getName(), (Serializable) scheduleActivity.getAvailabilityData().getDays().get(position));
                // The edited result is delivered back to ScheduleActivity under request code 528.
                Transition.transitForResult(scheduleActivity, EditScheduleActivity.class, 528, bundle);
            }
        });

    }

    @Override
    public int getItemCount() {
        return arrayListDates.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvDate;

        ViewHolder(@NonNull View view) {
            super(view);
            tvDate = view.findViewById(com.supervisorapp.agent.R.id.tvDate);
        }
    }
}
