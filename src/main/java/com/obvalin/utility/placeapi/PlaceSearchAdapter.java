/*
 * Shows place suggestions in a RecyclerView, one row per Predictions entry with a name line and an
 * address line, and hands the Predictions behind a tapped row to an OnItemListener. The whole list
 * is replaced at once through refreshAdapterDataSet, which redraws every row. A null list counts
 * as empty.
 */
package com.obvalin.utility.placeapi;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

/**
 * The search suggestions of PlaceSearchActivity: name and address per row; a tap hands the
 * suggestion to the listener.
 */
public class PlaceSearchAdapter extends RecyclerView.Adapter<PlaceSearchAdapter.ViewHolder> {
    private final OnItemListener listener;
    /**
     * Not final so that refreshAdapterDataSet can swap it. It may be null; getItemCount then
     * reports no rows, so onBindViewHolder is never called on it.
     */
    private ArrayList<Predictions> predictionList;

    public PlaceSearchAdapter(OnItemListener listener, ArrayList<Predictions> predictionList) {
        this.listener = listener;
        this.predictionList = predictionList;
    }

    public void refreshAdapterDataSet(ArrayList<Predictions> predictionList) {
        this.predictionList = predictionList;
        // Rebinds every row rather than changing single items, so row animations are not used.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_place_search, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        Predictions prediction = predictionList.get(position);
        String name = prediction.getName();
        String address = prediction.getAddress();
        // When Utils.hasData rejects the name, the name line is hidden rather than left blank, so
        // the row shows only its address.
        if (Utils.hasData(name)) {
            holder.tvName.setText(name);
            holder.tvName.setVisibility(View.VISIBLE);
        } else {
            holder.tvName.setVisibility(View.GONE);
        }
        holder.tvAddress.setText(Utils.assign(address));
        // The address is hidden when it has no data or repeats the name. For example, name "X"
        // with address "X" shows "X" once. A null name with an address set keeps the address,
        // because equals(null) is false.
        holder.tvAddress.setVisibility(Utils.hasData(address) && !address.equals(name) ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, not taken from the bind's position argument,
                // because rows can move after binding. NO_POSITION, for example while the item is
                // being removed, drops the tap.
                int adapterPosition = holder.getAdapterPosition();
                if (listener != null && adapterPosition != RecyclerView.NO_POSITION) {
                    // Reads from the current list field, so a tap after a refresh delivers the
                    // entry from the new list.
                    listener.onAddressSelected(predictionList.get(adapterPosition));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return predictionList == null ? 0 : predictionList.size();
    }

    public interface OnItemListener {
        void onAddressSelected(Predictions prediction);
    }

    /**
     * Looks up the two TextViews once per inflated row, so each rebind only sets their text and
     * visibility.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvName;
        private final TextView tvAddress;

        ViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tvPlaceName);
            tvAddress = view.findViewById(R.id.tvPlaceAddress);
        }
    }
}
