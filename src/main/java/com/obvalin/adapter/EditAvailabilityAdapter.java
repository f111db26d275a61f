/*
 * Shows a day's availability slots as tappable cells whose background and centre image follow each
 * slot's status. A tap flips the slot between a plain status and its selected variant. It then
 * compares the whole list with a baseline Day read from Prefs under current_day_slots and tells
 * EditScheduleActivity whether the reset and save controls should show. reset and resetOnError
 * replace the slots, and updateDay reloads the baseline.
 */
package com.obvalin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.activities.EditScheduleActivity;
import com.obvalin.appdata.Constants;
import com.obvalin.model.availability.Day;
import com.obvalin.model.availability.Slot;
import com.obvalin.utility.Prefs;

import java.util.ArrayList;
import java.util.List;

public class EditAvailabilityAdapter extends RecyclerView.Adapter<EditAvailabilityAdapter.ViewHolder> {
  /**
   * The list belongs to the adapter, but the Slot objects are shared with the caller, so status
   * changes made on tap are visible through any other reference to them.
   */
  private List<Slot> slots = new ArrayList<>();
  private EditScheduleActivity activity;
  private Day day;

  public EditAvailabilityAdapter(EditScheduleActivity activity, ArrayList<Slot> slots) {
    this.activity = activity;
    this.slots.addAll(slots);
    day = Prefs.with(activity).getObject("current_day_slots", Day.class);
  }

  public void reset(ArrayList<Slot> slots) {
    this.slots.clear();
    this.slots.addAll(slots);
    notifyDataSetChanged();
  }

  /**
   * Replaces the data without notifying, so the cells on screen keep their old look until
   * something triggers a rebind.
   */
  public void resetOnError(ArrayList<Slot> slots) {
    this.slots.clear();
    this.slots.addAll(slots);
  }

  public void updateDay() {
    day = Prefs.with(activity).getObject("current_day_slots", Day.class);
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
    LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View viewHolder = layoutInflater.inflate(R.layout.edit_availability_item, viewGroup, false);
    return new ViewHolder(viewHolder);
  }

  @Override
  public void onBindViewHolder(@NonNull final ViewHolder viewHolder, final int position) {
    final Slot slot = slots.get(position);
    viewHolder.rlChild.setBackgroundResource(Constants.AvailableStatus.getStatusByCode(slot.getAvailableStatus()).background);
    viewHolder.imgLock.setBackgroundResource(Constants.AvailableStatus.getStatusByCode(slot.getAvailableStatus()).centreImageBackground);

    viewHolder.rlChild.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Example: an AVAILABLE slot becomes AVAILABLE_SELECTED, and a second tap returns it to
        // AVAILABLE. A status outside these four cases leaves the slot unchanged and skips the
        // comparison.
        switch (Constants.AvailableStatus.getStatusByCode(slot.getAvailableStatus())) {
          case AVAILABLE:
            slot.setAvailableStatus(Constants.AvailableStatus.AVAILABLE_SELECTED.status);
            notifyDataSetChanged();
            compare();
            break;
          case UNAVAILABLE:
            slot.setAvailableStatus(Constants.AvailableStatus.UNAVAILABLE_SELECTED.status);
            notifyDataSetChanged();
            compare();
            break;
          case AVAILABLE_SELECTED:
            slot.setAvailableStatus(Constants.AvailableStatus.AVAILABLE.status);
            notifyDataSetChanged();
            compare();
            break;
          case UNAVAILABLE_SELECTED:
            slot.setAvailableStatus(Constants.AvailableStatus.UNAVAILABLE.status);
            notifyDataSetChanged();
            compare();
            break;
        }
      }
    });
  }

  /**
   * Walks the baseline slots by index and stops at the first status that differs; it needs the
   * current list to be at least as long as the baseline's.
   */
  private void compare() {
    Boolean same = true;
    for (int i = 0; i < day.getSlots().size(); i++) {
      if (day.getSlots().get(i).getAvailableStatus() != slots.get(i).getAvailableStatus()) {
        same = false;
        break;
      }
    }
    activity.setResetSaveVisibility(!same);
  }

  @Override
  public int getItemCount() {
    return slots.size();
  }

  public class ViewHolder extends RecyclerView.ViewHolder {
    private ImageView imgLock;
    private RelativeLayout rlChild;

    ViewHolder(View view) {
      super(view);
      rlChild = view.findViewById(R.id.rlChild);
      imgLock = view.findViewById(R.id.imgLock);
    }
  }
}
