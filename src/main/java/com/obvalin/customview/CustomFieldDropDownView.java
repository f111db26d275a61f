/*
 * Builds one drop-down custom field row for a task. It inflates a layout, fills a Spinner with the
 * field's options after a placeholder entry, and saves the value the user picks. render must run
 * before any selection is handled, because it sets customField, the adapter and the listener. In
 * the edit-task screen a pick is kept only on the field object; when caching is required it is
 * written to the local database; otherwise it is sent to the server. If that request fails and is
 * not cached, the row goes back to the last accepted option. getStatus reports the state of the
 * last server update.
 */
package com.obvalin.customview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.activities.EditTaskActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.database.RealmOperations;
import com.obvalin.listener.CustomViewListener;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.CustomField;
import com.obvalin.model.CustomFieldDropDownItem;
import com.obvalin.model.Task;
import com.obvalin.model.UniversalPojo;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

public class CustomFieldDropDownView implements CustomField.Listener, AdapterView.OnItemSelectedListener {

    private final String TAG = CustomFieldDropDownView.class.getSimpleName();
    private Activity activity;
    private View view;
    private RelativeLayout rlDropDownParent;
    private LinearLayout llDropDown;
    private TextView tvCustomFieldLabel, tvDropDownValue, tvRequired;
    private View vDownArrow;
    private CustomField customField;
    private Task task;
    private CustomViewListener customViewListener;
    private ProgressBar vProgress;
    private ImageView imgLock;
    /**
     * Stays null until the network path in performSaveAction runs; the edit-task and cached paths
     * never change it.
     */
    private Constants.ActionEvent event;
    private Spinner spnCustomFieldValues;
    /**
     * Spinner index of the last accepted value. Index 0 is the placeholder, so the matching
     * dropdown item is at lastPosition - 1.
     */
    private int lastPosition = 0;
    private boolean isEditTask = false;

    /**
     * Creates the drop-down field view.
     *
     * @param customViewListener instance for listener
     */
    public CustomFieldDropDownView(CustomViewListener customViewListener) {
        // The listener must also be an Activity or this cast throws. The null check only covers a
        // null listener and leaves view null.
        activity = (Activity) customViewListener;
        if (activity == null) return;
        this.task = customViewListener.getCurrentTask();
        this.customViewListener = customViewListener;
        if (customViewListener instanceof EditTaskActivity)
            isEditTask = true;
        view = LayoutInflater.from(activity).inflate(R.layout.layout_custom_field_drop_down, null);
        vProgress = view.findViewById(R.id.vProgress);
        imgLock = view.findViewById(R.id.imgLock);
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel);
        spnCustomFieldValues = view.findViewById(R.id.spnCustomFieldValues);
        rlDropDownParent = view.findViewById(R.id.rlDropDownParent);
        // Clicks anywhere on the row are forwarded to the spinner so it opens its option list.
        rlDropDownParent.setOnClickListener(v -> spnCustomFieldValues.performClick());
        llDropDown = view.findViewById(R.id.llDropDown);
        tvDropDownValue = view.findViewById(R.id.tvDropDownValue);
        tvRequired = view.findViewById(R.id.tvRequired);
        tvRequired.setText(Restring.getString(activity, R.string.required));
        vDownArrow = view.findViewById(R.id.vDownArrow);
    }

    @Override
    public View render(CustomField customField) {
        this.customField = customField;
        this.customField.setListener(this);
        // A stored value containing a comma is cleared in both fleet_data and data before it is
        // matched against the options.
        if (this.customField.getFleet_data() != null
                && this.customField.getFleet_data().contains(",")) {
            this.customField.setFleet_data("");
            this.customField.setData("");
        }
        // A locked row hides the drop-down part and shows the lock icon, and the disabled parent
        // stops clicks from reaching the spinner.
        boolean isFieldLocked = !task.isEditable(this.customField, isEditTask);
        //disabling the drop down if the field is not editable
        rlDropDownParent.setEnabled(!isFieldLocked);
        imgLock.setVisibility(isFieldLocked ? View.VISIBLE : View.GONE);
        llDropDown.setVisibility(isFieldLocked ? View.GONE : View.VISIBLE);
        String data = Utils.assign(this.customField.getFleet_data());
        tvRequired.setVisibility(task.isShowRequired(this.customField, isEditTask) ? View.VISIBLE : View.GONE);
        tvCustomFieldLabel.setText(customField.getLabelName(activity));
        Log.e(TAG, "render: data=" + data);
        ArrayList<CustomFieldDropDownItem> dropdown = this.customField.getDropdown();
        if (dropdown != null) {
            int count = dropdown.size();
            // One extra slot holds the placeholder at index 0. For options A, B, C and a stored
            // value "b ", trimmed case-insensitive matching sets lastPosition to 2. If nothing
            // matches, lastPosition keeps its previous value, and with duplicates the last match
            // wins.
            String[] values = new String[count + 1];
            values[0] = (Restring.getString(activity, R.string.select_text));
            for (int i = 0; i < count; i++) {
                String value = dropdown.get(i).getValue();
                values[i + 1] = value;
                if (data.trim().equalsIgnoreCase(value.trim())) {
                    lastPosition = i + 1;
                }
            }
            // An empty mandatory field is flagged as needing an update, with an empty updated
            // value.
            if (data.equalsIgnoreCase("") && this.customField.isMandatory()) {
                this.customField.setNeedsUpdate(true);
                this.customField.setUpdatedValue("");
            }
            tvDropDownValue.setText(data.equalsIgnoreCase("") ? Restring.getString(activity, R.string.select_text) : data);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.layout_custom_field_drop_down_list_item, values);
            spnCustomFieldValues.setAdapter(adapter);
            spnCustomFieldValues.setOnItemSelectedListener(this);
            // If this selection fires onItemSelected, the position equals lastPosition, so only
            // the label text is set and nothing is saved.
            spnCustomFieldValues.setSelection(lastPosition);
        }
        return view;
    }

    /**
     * Stores the chosen value by one of three paths: local-only in the edit-task screen, the cache
     * when required, or an API call. lastPosition moves to the new position only when the value is
     * accepted.
     */
    private void performSaveAction(final String data, final int position) {
        Log.e(TAG, "performSaveAction: " + data);
        // In the edit-task screen this path makes no network call and no database write;
        // needsUpdate stays true only for an empty value.
        if (isEditTask) {
            customField.setFleet_data(data);
            customField.setData(data);
            customField.setUpdatedValue(data);
            customField.setNeedsUpdate(data.isEmpty());
            vProgress.setVisibility(View.GONE);
            vDownArrow.setVisibility(View.VISIBLE);
            rlDropDownParent.setEnabled(true);
            lastPosition = position;
            return;
        }
        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            // updating cf and db for offline
            updateCfAndDb(data);
            lastPosition = position;
            return;
        }
        // The row is disabled and a spinner shown while the request runs, so no second selection
        // can start until success or failure re-enables it.
        vDownArrow.setVisibility(View.GONE);
        vProgress.setVisibility(View.VISIBLE);
        rlDropDownParent.setEnabled(false);
        event = Constants.ActionEvent.UPDATING;
        // perform apiCall to update the value of the field
        final MultipartParams params = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("custom_field_label", Utils.assign(customField.getParentLabel(), customField.getLabel()))
                .add("data", data)
                .add("job_id", task.getJob_id())
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .add("child_label", customField.getChildLabel())
                .add("item_label", customField.getLabel())
                .build();
        // On success the fields, lastPosition and the stored task are updated together. On failure
        // the row is reverted unless the error status still allows caching.
        RestClient.getApiInterface(activity).updateCustomFields(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                event = Constants.ActionEvent.SUCCESSFUL;
                customField.setFleet_data(data);
                customField.setData(data);
                customField.setUpdatedValue(data);
                customField.setNeedsUpdate(data.isEmpty());
                vProgress.setVisibility(View.GONE);
                vDownArrow.setVisibility(View.VISIBLE);
                rlDropDownParent.setEnabled(true);
                lastPosition = position;
                // updating the local task which holds the data
                RealmOperations.updateTaskIfExist(activity, task);
                tvRequired.setVisibility(task.isShowRequired(customField, isEditTask) ? View.VISIBLE : View.GONE);
            }

            @Override
            public void failure(APIError error) {
                event = Constants.ActionEvent.FAILED;
                // When the failed call's status code still allows caching, the value is saved
                // locally and event is reported as SUCCESSFUL, not FAILED.
                if (AppManager.getInstance().isCachingRequiredForTask(activity, error.getStatusCode())) {
                    // update local custom field and db
                    updateCfAndDb(data);
                    lastPosition = position;
                    event = Constants.ActionEvent.SUCCESSFUL;
                } else {
                    // Restores the label from lastPosition - 1, or shows the placeholder text when
                    // lastPosition is 0. Resetting the spinner to lastPosition then reaches the
                    // same-position branch of onItemSelected, which only sets text.
                    if (lastPosition != 0)
                        tvDropDownValue.setText(customField.getDropdown().get(lastPosition - 1).getValue());
                    else tvDropDownValue.setText(Restring.getString(activity, R.string.select_text));
                    spnCustomFieldValues.setSelection(lastPosition);
                }
                vProgress.setVisibility(View.GONE);
                vDownArrow.setVisibility(View.VISIBLE);
                rlDropDownParent.setEnabled(true);
                // If the error body says the job was removed, the host is told the task was
                // deleted.
                UniversalPojo pojo = error.toResponseModel(UniversalPojo.class);
                if (pojo != null && activity != null) {
                    if (pojo.isJobRemoved())
                        customViewListener.onTaskDeleted(error.getMessage());
                }
            }
        });
    }

    /**
     * Besides setting the value, marks the field for sync with a "yyyy-MM-dd HH:mm:ss" timestamp
     * and writes the whole task through RealmOperations.
     */
    private void updateCfAndDb(final String data) {
        customField.setFleet_data(data);
        customField.setData(data);
        customField.setUpdatedValue(data);
        customField.setNeedsUpdate(data.isEmpty());
        customField.setNeedsSync(true);
        customField.setUpdatedTimestamp(DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss"));
        RealmOperations.updateRealmDatabase(activity, task);
        tvRequired.setVisibility(task.isShowRequired(customField, isEditTask) ? View.VISIBLE : View.GONE);
    }

    @Override
    public Constants.ActionEvent getStatus() {
        return event;
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        Log.e(TAG, "onFleetRightSelected: position=" + position + ", last_position=" + lastPosition);
        // The placeholder entry is ignored, so choosing it never clears a stored value.
        if (position == 0) {
            return;
        }
        // Picking the already accepted position only refreshes the label; this is also what
        // absorbs the programmatic setSelection calls in render and failure.
        if (position == lastPosition) {
            //for just resetting the data, it performs nothing but only change the view of the current field
            tvDropDownValue.setText(customField.getDropdown().get(position - 1).getValue());
            return;
        }
        // The label shows the new value before saving finishes; the failure branch puts back the
        // previous one.
        tvDropDownValue.setText(customField.getDropdown().get(position - 1).getValue());
        performSaveAction(customField.getDropdown().get(position - 1).getValue(), position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void reflect(CustomField customField) {
        // Only swaps the field reference. The view is not redrawn and the new field's listener is
        // not set here.
        this.customField = customField;
    }

    @Override
    public View getItemView() {
        return view;
    }

    @Override
    public Object getView() {
        // Returns this handler object, whereas getItemView returns the inflated View.
        return this;
    }
}
