/*
 * Shows a list of custom fields in a RecyclerView, one row per field, each holding only the
 * field's label text. The caller's list is kept by reference and never edited here, so its size
 * sets the row count and its order sets the row order.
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
import com.obvalin.model.CustomField;

import java.util.ArrayList;

public class VerificationDocumentsAdapter extends RecyclerView.Adapter<VerificationDocumentsAdapter.ViewHolder> {
    private final String TAG = getClass().getSimpleName();
    private ArrayList<CustomField> customFields;
    private Activity activity;

    public VerificationDocumentsAdapter(Activity activity, ArrayList<CustomField> customFields) {
        this.activity = activity;
        this.customFields = customFields;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The inflater comes from the stored activity, not the parent's context. attachToRoot is
        // false because RecyclerView attaches the row itself.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.verification_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The label is built by getLabelName from the activity passed in. The row's text depends
        // on nothing else.
        holder.tvVerificationItem.setText(customFields.get(position).getLabelName(activity));
    }

    @Override
    public int getItemCount() {
        return customFields.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvVerificationItem;

        ViewHolder(View itemView) {
            super(itemView);
            tvVerificationItem = itemView.findViewById(R.id.tvVerificationItem);
        }
    }
}
