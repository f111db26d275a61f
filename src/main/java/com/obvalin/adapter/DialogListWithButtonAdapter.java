/*
 * Shows a list of task statuses in a dialog, one row per Constants.TaskStatus, each with its
 * passive label and a check or uncheck icon. The row at the selected index gets the check icon. A
 * tap reports the row's index and its status value to the OnListItemClickListener, and
 * setSelectedPosition lets the caller move the check.
 */
package com.obvalin.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.listener.OnListItemClickListener;

import java.util.ArrayList;

public class DialogListWithButtonAdapter extends RecyclerView.Adapter<DialogListWithButtonAdapter.ViewHolder> {

  private ArrayList<Constants.TaskStatus> taskStatusArrayList;
  private OnListItemClickListener mListItemClickListener;
  private Context mContext;
  /**
   * Index of the checked row; a value outside 0..size-1, such as -1, leaves every row unchecked.
   */
  private int mSelectedPos;

  public DialogListWithButtonAdapter(Context context, OnListItemClickListener listener, ArrayList<Constants.TaskStatus> taskStatusArrayList, int selectedPos) {
    this.mContext = context;
    this.mListItemClickListener = listener;
    this.taskStatusArrayList = taskStatusArrayList;
    this.mSelectedPos = selectedPos;
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
    View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_dialog_list_with_buttons, viewGroup, false);
    return new ViewHolder(itemView);
  }

  @Override
  public void onBindViewHolder(@NonNull final ViewHolder viewHolder, @SuppressLint("RecyclerView") final int position) {
    viewHolder.tvItemName.setText(taskStatusArrayList.get(position).getPassive(mContext));
    if (mSelectedPos == position) {
      viewHolder.ivSelected.setBackgroundResource(R.drawable.ic_icon_filter_check);
    } else {
      viewHolder.ivSelected.setBackgroundResource(R.drawable.ic_icon_filter_uncheck);
    }
    // The position is captured at bind time, so the reported index and value stay right only while
    // the list is not changed without rebinding the rows.
    viewHolder.itemView.setOnClickListener(v -> mListItemClickListener.onListItemSelected(position, taskStatusArrayList.get(position).value));
  }

  @Override
  public int getItemCount() {
    return taskStatusArrayList.size();
  }

  public class ViewHolder extends RecyclerView.ViewHolder {
    private TextView tvItemName;
    private ImageView ivSelected;

    ViewHolder(View view) {
      super(view);
      tvItemName = view.findViewById(R.id.dialog_list_button_tv_name);
      ivSelected = view.findViewById(R.id.dialog_list_button_iv_selected);
    }
  }

  /**
   * Only stores the index; rows already on screen keep their icon until they are bound again.
   */
  public void setSelectedPosition(int selectedPosition) {
    mSelectedPos = selectedPosition;
  }
}
