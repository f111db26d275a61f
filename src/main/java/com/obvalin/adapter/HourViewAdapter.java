/*
 * Labels the 24 rows of an hour column with the time of day for each row, formatted by DateUtils
 * from an hour and a minute.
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

public class HourViewAdapter extends RecyclerView.Adapter<HourViewAdapter.ViewHolder> {
  private Activity activity;

  /**
   * Only the activity is kept, and it is used to reach the layout inflater.
   */
  public HourViewAdapter(Activity activity) {
    this.activity = activity;
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
    LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View viewHolder = layoutInflater.inflate(R.layout.hour_view_item, viewGroup, false);
    return new ViewHolder(viewHolder);
  }

  @Override
  public void onBindViewHolder(@NonNull final ViewHolder viewHolder, final int position) {
    viewHolder.tvTime.setText(interpretTime(position));
  }

  private String interpretTime(int position) {
    // Each row is one hour, so minutes is always 0 and hour equals position: row 13 gives 780
    // minutes, hour 13, minute 0.
    int totalMinutes = position * 60;
    int minutes = totalMinutes % 60;
    int hour = totalMinutes / 60;

    return DateUtils.getInstance().getTimeIn12Hours(hour, minutes);
  }

  @Override
  public int getItemCount() {
    // Fixed count: rows 0 to 23 cover one day.
    return 24;
  }

  public class ViewHolder extends RecyclerView.ViewHolder {

    private TextView tvTime;

    ViewHolder(View view) {
      super(view);
      tvTime = view.findViewById(R.id.tvTime);
    }
  }
}
