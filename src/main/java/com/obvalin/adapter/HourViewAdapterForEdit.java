/*
 * Labels 96 rows, one per quarter hour, with the time at which each row starts, formatted by
 * DateUtils from an hour and a minute.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.utility.DateUtils;

import java.text.SimpleDateFormat;

public class HourViewAdapterForEdit extends RecyclerView.Adapter<HourViewAdapterForEdit.ViewHolder> {
  private Activity activity;
  private final SimpleDateFormat sdf = new SimpleDateFormat("hh:mm\na");

  public HourViewAdapterForEdit(Activity activity) {
    // Keeps the activity only to reach its layout inflater.
    this.activity = activity;
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
    LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View viewHolder = layoutInflater.inflate(R.layout.hour_view_item_edit, viewGroup, false);
    return new ViewHolder(viewHolder);
  }

  @Override
  public void onBindViewHolder(@NonNull final ViewHolder viewHolder, final int position) {
    viewHolder.tvTime.setText(interpretTime(position));
  }

  // Each row is a 15-minute slot
  private String interpretTime(int position) {
    // Example: row 37 gives 555 minutes, so minutes is 555 % 60 = 15 and hour is 555 / 60 = 9.
    int totalMinutes = position * 15;
    int minutes = totalMinutes % 60;
    int hour = totalMinutes / 60;

    return DateUtils.getInstance().getTimeIn12Hours(hour, minutes);
  }

  @Override
  public int getItemCount() {
    // 96 rows of 15 minutes add up to 1440 minutes, one full day; the last row, 95, starts at hour
    // 23, minute 45.
    return 96;
  }

  public class ViewHolder extends RecyclerView.ViewHolder {

    private TextView tvTime;

    ViewHolder(View view) {
      super(view);
      tvTime = view.findViewById(R.id.tvTime);
    }
  }
}
