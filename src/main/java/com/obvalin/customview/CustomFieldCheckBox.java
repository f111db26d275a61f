/*
 * Renders one boolean custom field as a tappable checkbox image and saves each toggle. The current
 * state is kept in the ImageView's tag, which holds the drawable id. lastData holds the last saved
 * value. render must run before any click, because it sets the field, lastData and the click
 * listener. onClick flips the image and passes the new value to performSaveAction. On the
 * edit-task screen that method only updates the field in memory; otherwise it caches the value
 * locally for later sync or posts it to the server, and records the outcome in event, which
 * getStatus returns.
 */
package com.obvalin.customview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import com.obvalin.model.Task;
import com.obvalin.model.UniversalPojo;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Utils;

public class CustomFieldCheckBox implements View.OnClickListener, CustomField.Listener {
    private final String TAG = getClass().getSimpleName();
    private CustomField customField;
    private Activity activity;
    private Task task;
    private TextView tvRequired, tvCustomFieldLabel;
    private View view;
    private boolean isEditTask;
    /**
     * Last saved value of the field: "true" after a checked save, "false" after an unchecked
     * edit-task save, and empty after other unchecked saves or a render of an unchecked field.
     */
    private String lastData;
    private RelativeLayout rlCheckbox;
    /**
     * Its tag holds either the check or the uncheck drawable id, and onClick reads that tag to
     * decide which way to toggle.
     */
    private ImageView vCheckbox;
    private ProgressBar vProgress;
    private CustomViewListener customViewListener;
    /**
     * Save state reported through getStatus: UPDATING while a network request is in flight, then
     * SUCCESSFUL or FAILED.
     */
    private Constants.ActionEvent event;

    public CustomFieldCheckBox(CustomViewListener customViewListener) {
        // The listener must be an Activity for this cast to succeed; a null listener returns early
        // and leaves every view null.
        this.activity = (Activity) customViewListener;
        if (this.activity == null)
            return;
        if (customViewListener instanceof EditTaskActivity)
            this.isEditTask = true;
        this.task = customViewListener.getCurrentTask();
        this.customViewListener = customViewListener;
        view = LayoutInflater.from(activity).inflate(R.layout.layout_custom_field_checkbox, null);
        vProgress = (ProgressBar) view.findViewById(R.id.vProgress);
        rlCheckbox = (RelativeLayout) view.findViewById(R.id.rlCheckbox);
        vCheckbox = (ImageView) view.findViewById(R.id.vCheckbox);
        tvCustomFieldLabel = (TextView) view.findViewById(R.id.tvCustomFieldLabel);
        tvRequired = (TextView) view.findViewById(R.id.tvRequired);
    }

    @Override
    public View render(CustomField customField) {
        this.customField = customField;
        this.customField.setListener(this);
        tvRequired.setText(Restring.getString(activity, R.string.required));
        tvCustomFieldLabel.setText(this.customField.getLabelName(activity));
        // Any value other than a case-insensitive "true", such as "false" or empty, is shown
        // unchecked, and the field's three stored values are cleared to an empty string.
        lastData = Utils.assign(this.customField.getFleet_data(), this.customField.getData());
        if (lastData.equalsIgnoreCase("true")) {
            vCheckbox.setImageResource(R.drawable.custom_field_check_icon);
            vCheckbox.setTag(R.drawable.custom_field_check_icon);
        } else {
            vCheckbox.setImageResource(R.drawable.custom_field_uncheck_icon);
            vCheckbox.setTag(R.drawable.custom_field_uncheck_icon);
            this.customField.setFleet_data("");
            this.customField.setData("");
            this.customField.setUpdatedValue("");
        }
        // Starts as SUCCESSFUL, so a freshly rendered field reports a settled state until a
        // network save begins.
        event = Constants.ActionEvent.SUCCESSFUL;
        updateEditableStatus();
        rlCheckbox.setOnClickListener(this);
        tvRequired.setVisibility(task.isShowRequired(this.customField, isEditTask) ? View.VISIBLE : View.GONE);
        return view;
    }

    private void updateEditableStatus() {
        // Uses the same EditTaskActivity test that the constructor uses for isEditTask.
        enableControls(task.isEditable(customField, activity instanceof EditTaskActivity));
    }

    private void enableControls(boolean enable) {
        rlCheckbox.setEnabled(enable);
    }

    private void performSaveAction(final boolean isChecked) {
        // Becomes "true" or "false"; this string is stored as-is except where an unchecked value
        // is saved as empty.
        final String data = isChecked + "";
        // On the edit-task screen the value stays in memory only, with no request and no database
        // write, and needsUpdate is cleared.
        if (isEditTask) {
            customField.setFleet_data(data);
            customField.setData(data);
            customField.setUpdatedValue(data);
            customField.setNeedsUpdate(false);
            lastData = data;
        } else {
            // When caching is required, the value is written to the local database and flagged for
            // sync instead of being sent now.
            if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
                updateCustomFieldAndUpdateDb(isChecked);
            } else {
                // Disabling the row and swapping the image for a spinner blocks a second tap until
                // the request finishes.
                enableControls(false);
                vProgress.setVisibility(View.VISIBLE);
                vCheckbox.setVisibility(View.GONE);
                event = Constants.ActionEvent.UPDATING;
                MultipartParams multipartParams = new MultipartParams.Builder()
                        .add("access_token", Dependencies.getAccessToken(activity))
                        .add("custom_field_label", Utils.assign(customField.getParentLabel(), customField.getLabel()))
                        .add("data", isChecked)
                        .add("job_id", task.getJob_id())
                        .add("lat", LocationUtils.getLATITUDE(activity))
                        .add("lng", LocationUtils.getLONGITUDE(activity))
                        .add("child_label", customField.getChildLabel())
                        .add("item_label", customField.getLabel())
                        .build();
                RestClient.getApiInterface(activity).updateCustomFields(multipartParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
                    @Override
                    public void success(CommonResponse response) {
                        event = Constants.ActionEvent.SUCCESSFUL;
                        // A checked value is stored as "true", but an unchecked one is stored as
                        // empty rather than "false", matching what render does.
                        if (isChecked)
                            customField.setFleet_data(data);
                        else {
                            customField.setFleet_data("");
                            customField.setData("");
                            customField.setUpdatedValue("");
                        }
                        customField.setNeedsUpdate(false);
                        vProgress.setVisibility(View.GONE);
                        vCheckbox.setVisibility(View.VISIBLE);
                        lastData = data;
                        enableControls(true);
                        tvRequired.setVisibility(task.isShowRequired(customField, isEditTask) ? View.VISIBLE : View.GONE);
                        // Writes the updated task to the database, under the name
                        // updateTaskIfExist.
                        RealmOperations.updateTaskIfExist(activity, task);
                    }

                    @Override
                    public void failure(APIError error) {
                        enableControls(true);
                        // Some failure status codes count as cacheable; those fall back to the
                        // local save and report SUCCESSFUL, and the image keeps the clicked state.
                        if (AppManager.getInstance().isCachingRequiredForTask(activity, error.getStatusCode())) {
                            event = Constants.ActionEvent.SUCCESSFUL;
                            updateCustomFieldAndUpdateDb(isChecked);
                        } else {
                            event = Constants.ActionEvent.FAILED;
                            // Revert the checkbox to its state before the click
                            if (vCheckbox.getTag().equals(R.drawable.custom_field_check_icon)) {
                                vCheckbox.setTag(R.drawable.custom_field_uncheck_icon);
                                vCheckbox.setImageResource(R.drawable.custom_field_uncheck_icon);
                            } else {
                                vCheckbox.setTag(R.drawable.custom_field_check_icon);
                                vCheckbox.setImageResource(R.drawable.custom_field_check_icon);
                            }
                            // Restores the value from before the click; for example, a failed
                            // attempt to check it leaves "false".
                            customField.setUpdatedValue(!isChecked + "");
                        }
                        vProgress.setVisibility(View.GONE);
                        vCheckbox.setVisibility(View.VISIBLE);
                        // If the error body says the job was removed, the listener is told that
                        // the task was deleted, passing the error message.
                        UniversalPojo pojo = (UniversalPojo) error.toResponseModel(UniversalPojo.class);
                        if (pojo != null) {
                            if (activity != null)
                                if (pojo.isJobRemoved())
                                    customViewListener.onTaskDeleted(error.getMessage());
                        }
                    }
                });
            }
        }
    }

    /**
     * Local-only save: needsSync marks the field for a later upload, and the timestamp records
     * when the change was made.
     */
    private void updateCustomFieldAndUpdateDb(final boolean isChecked) {
        if (isChecked)
            customField.setFleet_data(isChecked + "");
        else {
            customField.setFleet_data("");
            customField.setData("");
            customField.setUpdatedValue("");
        }
        customField.setNeedsUpdate(false);
        customField.setNeedsSync(true);
        customField.setUpdatedTimestamp(DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss"));
        // lastData becomes "true" or "false" here, even though an unchecked field value is cleared
        // to empty.
        lastData = isChecked + "";
        tvRequired.setVisibility(task.isShowRequired(customField, isEditTask) ? View.VISIBLE : View.GONE);
        RealmOperations.updateRealmDatabase(activity, task);
    }

    @Override
    public Constants.ActionEvent getStatus() {
        return this.event;
    }

    @Override
    public void onClick(View v) {
        final boolean isChecked;
        // The tag, not the image, holds the state, so both must be set together or later toggles
        // would read the wrong state.
        if (vCheckbox.getTag().equals(R.drawable.custom_field_check_icon)) {
            vCheckbox.setTag(R.drawable.custom_field_uncheck_icon);
            vCheckbox.setImageResource(R.drawable.custom_field_uncheck_icon);
            isChecked = false;
        } else {
            vCheckbox.setTag(R.drawable.custom_field_check_icon);
            vCheckbox.setImageResource(R.drawable.custom_field_check_icon);
            isChecked = true;
        }
        customField.setNeedsUpdate(lastData.equals(isChecked + ""));
        // updatedValue is set before saving; an unchecked value that saves successfully is then
        // cleared to empty.
        customField.setUpdatedValue(isChecked+"");
        performSaveAction(isChecked);
    }

    @Override
    public Object getView() {
        // Returns this handler object itself; the inflated layout is returned by getItemView.
        return this;
    }

    @Override
    public void reflect(CustomField customField) {
        // Only swaps the field reference; the checkbox image and lastData are not refreshed.
        this.customField = customField;
    }

    @Override
    public View getItemView() {
        return view;
    }
}
