/*
 * Shows the options of a checklist custom field as checkboxes on the sign-up verification screen
 * and keeps the field's stored data in step with them. A click writes the box's new state into its
 * item, and performSaveAction then serialises the whole item list with Gson into the field's
 * fleet_data. After any click the field therefore holds the complete list, not just the changed
 * item. Read-only fields show disabled boxes.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.R;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.model.CustomField;
import com.obvalin.model.CustomFieldCheckListItem;
import com.obvalin.utility.Log;

import java.util.ArrayList;

public class SignupTemplateChecklistAdapter extends RecyclerView.Adapter<SignupTemplateChecklistAdapter.ViewHolder> {

    private ArrayList<CustomFieldCheckListItem> checkListItems;
    private com.obvalin.activities.VerificationActivity activity;
    private CustomField customField;

    public SignupTemplateChecklistAdapter(Activity activity, ArrayList<CustomFieldCheckListItem> checkListItems, CustomField customField) {
        this.checkListItems = checkListItems;
        // The Activity is cast to VerificationActivity, so building this adapter from any other
        // activity throws ClassCastException here.
        this.activity = (com.obvalin.activities.VerificationActivity) activity;
        this.customField = customField;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_checklist_item, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, final int position) {
        final CustomFieldCheckListItem checkListItem = checkListItems.get(position);

        // The value is trimmed only for display; the item's stored value stays as it is.
        viewHolder.cbCheckListItem.setText(checkListItem.getValue().trim());
        viewHolder.cbCheckListItem.setChecked(checkListItem.getCheck());

        // A read-only field disables the box, so its click listener never fires and fleet_data is
        // not rewritten.
        if (customField.isReadOnly()) {
            viewHolder.cbCheckListItem.setEnabled(false);
        }

        Log.i("getCheck", "==" + position + " " + checkListItem.getCheck());
        viewHolder.cbCheckListItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("onClick", "==" + viewHolder.cbCheckListItem.isChecked());
                // setCheck is given a String, which is "true" or "false" here, while getCheck
                // returns the boolean used by setChecked above.
                checkListItem.setCheck("" + viewHolder.cbCheckListItem.isChecked());
                performSaveAction();
            }
        });
    }

    private void performSaveAction() {
        Gson gson = new Gson();
        // The TypeToken gives Gson the full generic list type, so each element is written as a
        // CustomFieldCheckListItem and the result is one JSON array covering every item.
        String fleetData = gson.toJson(checkListItems, new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
        }.getType());
        customField.setFleet_data(fleetData);
    }

    @Override
    public int getItemCount() {
        return checkListItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private AppCompatCheckBox cbCheckListItem;

        ViewHolder(View view) {
            super(view);
            cbCheckListItem = (AppCompatCheckBox) view.findViewById(R.id.cbCheckListItem);
        }
    }
}
