/*
 * Lists tag strings as checkboxes and remembers each checked state by position. A recycled row is
 * rebound with the state stored for its new position rather than whatever the reused view last
 * showed.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.activities.VerificationActivity;

import java.util.ArrayList;

public class TagListViewAdapter extends RecyclerView.Adapter<TagListViewAdapter.ViewHolder> {

    private VerificationActivity activity;
    private ArrayList<String> tagsList;
    /**
     * Keyed by adapter position. A missing key reads as false, so untouched rows start unchecked.
     */
    private final SparseBooleanArray checkedItems = new SparseBooleanArray();

    public TagListViewAdapter(Activity activity, ArrayList<String> tagsList) {
        this.tagsList = tagsList;
        this.activity = ((VerificationActivity) activity);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View itemView = LayoutInflater.from(context).inflate(R.layout.layout_checklist_item, null);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.cbCheckListItem.setText(tagsList.get(position));
        holder.cbCheckListItem.setChecked(checkedItems.get(position));
        holder.cbCheckListItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs after the click has already toggled the box, so it stores the new state for
                // the position captured at bind time.
                checkedItems.put(position, holder.cbCheckListItem.isChecked());
            }
        });
    }

    @Override
    public int getItemCount() {
        return tagsList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private AppCompatCheckBox cbCheckListItem;

        ViewHolder(View view) {
            super(view);
            cbCheckListItem = view.findViewById(R.id.cbCheckListItem);
        }
    }
}
