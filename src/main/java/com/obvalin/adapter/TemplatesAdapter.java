/*
 * Lists template strings and, when one is tapped, returns it to the calling activity as a
 * RESULT_OK result under "selected_template", then finishes that activity. The adapter holds the
 * caller's list itself, so it sees changes made to it later.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

public class TemplatesAdapter extends RecyclerView.Adapter<TemplatesAdapter.ViewHolder> {

    private final ArrayList<String> templatesArray;
    private final Activity activity;

    public TemplatesAdapter(Activity activity, ArrayList<String> list) {
        this.templatesArray = list;
        this.activity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.template_item_create_task, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // The click handler reads the holder's position at tap time, so it picks up the current
        // item even after rows have shifted.
        holder.tvTemplate.setText(templatesArray.get(holder.getAdapterPosition()));
        holder.rlParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                Bundle b = new Bundle();
                b.putString("selected_template", templatesArray.get(holder.getAdapterPosition()));
                data.putExtras(b);
                // The result must be set before finish so the caller receives the chosen template.
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
                // Hides the keyboard using the tapped view.
                Utils.hideSoftKeyboard(activity, v);
            }
        });
    }

    @Override
    public int getItemCount() {
        return templatesArray.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvTemplate;
        private final RelativeLayout rlParent;

        ViewHolder(View view) {
            super(view);
            tvTemplate = (TextView) view.findViewById(R.id.tvTemplate);
            rlParent = (RelativeLayout) view.findViewById(R.id.rlParent);
        }
    }

}
