/*
 * Shows each checklist entry of one custom field as a checkbox and saves the whole list each time
 * a box is tapped. A click stores the entry's new check value, then performSaveAction serialises
 * the full list to JSON and writes it to the current task's custom field in one of three ways:
 * into memory only when editing a task, into the local Realm store when the task needs caching, or
 * to the server, rolling the entry back on failure. The counter hitCount is shared by the click
 * handler and the save paths, so getStatus can tell the activity whether a save is still pending.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.R;
import com.obvalin.activities.CheckListActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.database.RealmOperations;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.CustomField;
import com.obvalin.model.CustomFieldCheckListItem;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;

import java.util.ArrayList;

public class CheckListAdapter extends RecyclerView.Adapter<CheckListAdapter.ViewHolder> {

    private final String TAG = CheckListAdapter.class.getSimpleName();
    /**
     * Backing list shared by reference with the caller; entries are changed in place, and the
     * whole list is what gets serialised on each save.
     */
    private ArrayList<CustomFieldCheckListItem> checkListItems;
    private CheckListActivity activity;
    private boolean isEditTask;
    private CustomField customField;
    private Constants.ActionEvent event;
    /**
     * Saves started but not yet settled: raised on each click, lowered when a server reply or a
     * local database write finishes, and reset to zero on the edit path.
     */
    private int hitCount;

    public CheckListAdapter(Activity activity,ArrayList<CustomFieldCheckListItem> checkListItems,boolean isEditTask,CustomField customField) {
        this.checkListItems = checkListItems;
        // The cast means the adapter works only with a CheckListActivity; any other Activity
        // throws ClassCastException here.
        this.activity= (CheckListActivity) activity;
        this.isEditTask=isEditTask;
        this.customField=customField;
    }

    @Override
    public CheckListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_checklist_item, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int i) {
        final CustomFieldCheckListItem checkListItem = checkListItems.get(i);
        viewHolder.cbCheckListItem.setText(checkListItem.getValue());
        viewHolder.cbCheckListItem.setChecked(checkListItem.getCheck());
        Log.i("getCheck","=="+i+" "+checkListItem.getCheck());
        // Whether the box can be toggled is decided by the current task, given this field and the
        // edit flag.
        viewHolder.cbCheckListItem.setEnabled(activity.getCurrentTask().isEditable(customField,isEditTask));
        viewHolder.cbCheckListItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("onClick","=="+viewHolder.cbCheckListItem.isChecked());
                hitCount++;
                // The item holds its check as a string, so the box state is stored as "true" or
                // "false"; by the time onClick runs the box has already toggled, so this records
                // the new state.
                checkListItem.setCheck(viewHolder.cbCheckListItem.isChecked() + "");
                performSaveAction(v, viewHolder.pbCheckList, viewHolder.cbCheckListItem, checkListItem);

            }
        });
    }


    @Override
    public int getItemCount() {
        return (checkListItems.size());
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private AppCompatCheckBox cbCheckListItem;
        private ProgressBar pbCheckList;

        ViewHolder(View view) {
            super(view);
            cbCheckListItem = (AppCompatCheckBox) view.findViewById(R.id.cbCheckListItem);
            pbCheckList = (ProgressBar) view.findViewById(R.id.pbCheckList);
        }
    }
    /**
     * Saves the checklist: locally when editing or caching, otherwise on the server.
     */
    private void performSaveAction(final View v, final ProgressBar pbCheckList, final AppCompatCheckBox cbCheckListItem, final CustomFieldCheckListItem checkListItem) {
        // The full list, not just the tapped item, is serialised; the TypeToken keeps the element
        // type so Gson writes each CustomFieldCheckListItem by its fields.
        Gson gson = new Gson();
        final String data = gson.toJson(checkListItems, new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
        }.getType());
        Log.e(TAG, "performSaveAction: "+data );
        // Editing a task only updates the in-memory custom field and sets the pending count back
        // to zero; no request or database write is made here.
        if(isEditTask){
            event = Constants.ActionEvent.SUCCESSFUL;
            CustomField customField = activity.getCurrentTaskCustomField();
            customField.setFleet_data(data);
            customField.setUpdatedValue(data);
            customField.setNeedsUpdate(false);
            hitCount=0;
        }
        else if(AppManager.getInstance().isCachingRequiredForTask(activity)) updateDatabase(data);
        else {

            // The spinner is shown and the tapped box disabled until the request settles, so the
            // same entry can't be toggled again mid-request.
            event = Constants.ActionEvent.UPDATING;
            pbCheckList.setVisibility(View.VISIBLE);
            v.setEnabled(false);

            /**
             * Update the checklist on server
             */
            MultipartParams params = new MultipartParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(activity))
                    .add("custom_field_label", activity.getCurrentTaskCustomField().getLabel())
                    .add("data", data)
                    .add("job_id", activity.getCurrentTask().getJob_id())
                    .add("lat", LocationUtils.getLATITUDE(activity))
                    .add("lng", LocationUtils.getLONGITUDE(activity))
                    .build();

            // The request runs asynchronously; success and failure both hide the spinner,
            // re-enable the box and lower hitCount.
            RestClient.getApiInterface(activity).updateCustomFields(params.getMap()).enqueue(
                    new ResponseResolver<CommonResponse>(activity, false, true) {
                        @Override
                        public void success(CommonResponse commonResponse) {
                            event = Constants.ActionEvent.SUCCESSFUL;
                            CustomField customField = activity.getCurrentTaskCustomField();
                            customField.setFleet_data(data);
                            customField.setUpdatedValue(data);
                            customField.setNeedsUpdate(false);
                            hitCount--;
                            pbCheckList.setVisibility(View.GONE);
                            v.setEnabled(true);
                            RealmOperations.updateTaskIfExist(activity, activity.getCurrentTask());
                        }

                        @Override
                        public void failure(APIError error) {
                            pbCheckList.setVisibility(View.GONE);
                            v.setEnabled(true);
                            hitCount--;
                            // A network error on a task that needs caching falls back to a local
                            // save; any other failure rolls the tapped entry back.
                            if (AppManager.getInstance().isCachingRequiredForTask(activity) && Codes.StatusCode.get(error.getStatusCode()) == Codes.StatusCode.NETWORK_ERROR) {
                                /*
                                If network is not available then CustomField of task is updated on the database
                                 */
                                updateDatabase(data);
                            } else {
                                // Rollback example: if the user had just checked the box,
                                // isChecked() is true, so the item becomes "false" and the box is
                                // unchecked again.
                                checkListItem.setCheck(!cbCheckListItem.isChecked() + "");
                                cbCheckListItem.setChecked(!cbCheckListItem.isChecked());
                            }
                        }
                    });
        }
    }

    /**
     * True while at least one save is still pending.
     */
    public boolean getStatus()
    {
        return hitCount>0;
    }

    /**
     * Stores the serialised list on the current task's custom field, flags it for later sync with
     * a local timestamp, swaps it into the task's field list by matching label, and writes the
     * task to Realm.
     */
    private void updateDatabase(String data) {
        event = Constants.ActionEvent.SUCCESSFUL;
        CustomField customField = activity.getCurrentTaskCustomField();
        customField.setFleet_data(data);
        customField.setUpdatedValue(data);
        customField.setNeedsUpdate(false);
        customField.setNeedsSync(true);
        customField.setUpdatedTimestamp(DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss"));
        hitCount--;
        ArrayList<CustomField> customFieldList = activity.getCurrentTask().getFields().getCustom_field();
        // Only the first field with the same label is replaced; if none matches, the list is left
        // as it is and the task is still written.
        for (int position = 0; position < customFieldList.size(); position++) {
            if (customFieldList.get(position).getLabel().equals(customField.getLabel())) {
                customFieldList.set(position, customField);
                Log.e(TAG, "CustomField Changed");
                break;
            }
        }

        RealmOperations.updateRealmDatabase(activity, activity.getCurrentTask());
    }

}
