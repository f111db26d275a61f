/*
 * Lists Rights entries as tappable rows and reports the tapped entry's right type to the
 * OnItemListener given at construction. Each row shows the entry's text, and the vRights view is
 * hidden on the first row only.
 */
package com.obvalin.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.model.Rights;

import java.util.ArrayList;

public class RightsAdapter extends RecyclerView.Adapter<RightsAdapter.ViewHolder> {

    private ArrayList<Rights> rightsList;
    private OnItemListener onItemListener;

    public RightsAdapter(OnItemListener onItemListener, ArrayList<Rights> rightsList) {
        this.rightsList = rightsList;
        this.onItemListener = onItemListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_settings_rights, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        // The position comes from holder.getAdapterPosition() and not from the parameter i; after
        // a full bind the two are the same.
        final int position = viewHolder.getAdapterPosition();
        // vRights is GONE for position 0 and VISIBLE for every other row, so a recycled row always
        // gets this visibility reset.
        viewHolder.vRights.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        Rights rights = rightsList.get(position);
        viewHolder.tvRight.setText(rights.getRightText());
        // The listener captures this row's Rights object, so a tap reports that item's
        // getRightType() and not its position.
        viewHolder.parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemListener.onFleetRightSelected(rights.getRightType());
            }
        });
    }

    @Override
    public int getItemCount() {
        return rightsList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private View parentLayout, vRights;
        private TextView tvRight;

        ViewHolder(View view) {
            super(view);
            tvRight = (TextView) view.findViewById(R.id.tv_right);
            parentLayout = (View) view.findViewById(R.id.parent_layout);
            vRights = (View) view.findViewById(R.id.vRights);
        }
    }

    /**
     * The host implements this callback to receive the right type of the tapped row.
     */
    public interface OnItemListener {
        void onFleetRightSelected(int rightType);
    }
}
