package com.obvalin.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obvalin.R;
import com.obvalin.listener.CalenderListener;
import com.obvalin.model.DateInfo;
import com.obvalin.model.DateItem;
import com.obvalin.model.DateTasks;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The month grid: one cell per day with its pending-task count. Days of the neighbouring months
 * are shown dimmed and cannot be picked. The highlighted day is the one the listener reports as
 * selected, or the day tapped since the last notifyDataSetChanged; its counts show through
 * updateCalender when its cell is drawn.
 */
public class CalendarAdapter extends BaseAdapter {
    private final Activity activity;
    private final CalenderListener listener;
    private final ArrayList<DateInfo> dateInfoList;
    private int tappedPosition = -1;

    public CalendarAdapter(Activity activity, ArrayList<DateInfo> dateInfoList) {
        this.activity = activity;
        this.listener = activity instanceof CalenderListener ? (CalenderListener) activity : null;
        this.dateInfoList = dateInfoList;
    }

    @Override
    public int getCount() {
        return dateInfoList == null ? 0 : dateInfoList.size();
    }

    @Override
    public DateInfo getItem(int position) {
        return dateInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** Drops the tapped day, so the highlight follows the listener again. */
    @Override
    public void notifyDataSetChanged() {
        tappedPosition = -1;
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_calendar_date, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final DateInfo dateInfo = getItem(position);
        DateItem dateItem = dateInfo.getDateItem();
        holder.tvDate.setText(String.valueOf(dateItem.getDay()));

        if (dateInfo.isExtra()) {
            holder.llCalendarDate.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent));
            holder.tvDate.setTextColor(ContextCompat.getColor(activity, R.color.black_30));
            holder.tvTaskCount.setVisibility(View.INVISIBLE);
            holder.llCalendarDate.setOnClickListener(null);
            holder.llCalendarDate.setClickable(false);
            return convertView;
        }

        boolean isSelected = tappedPosition >= 0 ? tappedPosition == position
                : listener != null && listener.isDateSelected(dateItem);
        holder.llCalendarDate.setBackgroundColor(ContextCompat.getColor(activity, isSelected ? R.color.colorPrimary : R.color.transparent));
        holder.tvDate.setTextColor(ContextCompat.getColor(activity, isSelected ? R.color.white : R.color.app_text_color));
        if (isSelected && listener != null && dateInfo.getDateTasks() != null) listener.updateCalender(dateInfo.getDateTasks());

        DateTasks dateTasks = dateInfo.getDateTasks();
        String pending = dateTasks == null ? null : dateTasks.getIncomplete_tasks();
        if (pending != null && !pending.equals("0")) {
            holder.tvTaskCount.setText(pending);
            holder.tvTaskCount.setTextColor(ContextCompat.getColor(activity, isSelected ? R.color.white : R.color.colorAccent));
            holder.tvTaskCount.setVisibility(View.VISIBLE);
        } else {
            holder.tvTaskCount.setVisibility(View.INVISIBLE);
        }

        holder.llCalendarDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tappedPosition = position;
                if (listener != null) {
                    listener.onDateSelected(toDateTime(dateInfo.getDateItem()));
                    if (dateInfo.getDateTasks() != null) {
                        listener.updateCalender(dateInfo.getDateTasks());
                    }
                }
                CalendarAdapter.super.notifyDataSetChanged();
            }
        });
        return convertView;
    }

    private static String toDateTime(DateItem dateItem) {
        return String.format(Locale.US, "%04d-%02d-%02d 00:00:00",
                dateItem.getYear(), dateItem.getMonth() + 1, dateItem.getDay());
    }

    private static class ViewHolder {
        private final View llCalendarDate;
        private final TextView tvDate;
        private final TextView tvTaskCount;

        ViewHolder(View view) {
            llCalendarDate = view.findViewById(R.id.llCalendarDate);
            tvDate = view.findViewById(R.id.tvCalendarDay);
            tvTaskCount = view.findViewById(R.id.tvCalendarTaskCount);
        }
    }
}
