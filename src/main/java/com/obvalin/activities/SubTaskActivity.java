/*
 * Shows a task's table-type custom field as rows of cells in a list and lets the user edit and
 * save them. init reads the CustomField, Task and edit flag from saved state or the intent, then
 * setAdapter parses the table JSON into subTasks, which the adapter, the edit toggles, sendData
 * and onActivityResult all share. Edit and Cancel switch the button bar and each cell's editable
 * flag. Save checks mandatory cells, folds pending edits into cell values and writes the table
 * back into the field, then either returns it to the caller or sends it to the server or the local
 * Realm cache. The event field marks an update in progress, and back navigation is refused while
 * it lasts.
 */
package com.obvalin.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.obvalin.R;
import com.obvalin.adapter.SubTaskAdapter;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.database.RealmOperations;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.CustomField;
import com.obvalin.model.CustomFieldTableValue;
import com.obvalin.model.Task;
import com.obvalin.model.subtask.Body;
import com.obvalin.model.subtask.TableData;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Log;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.List;

public class SubTaskActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Ids matched in onClick; the back button and the title come from a different R class than the
     * rest of this layout, so the same class must be used in both places.
     */
    private final int iBack = com.supervisorapp.agent.R.id.llBack;
    private static final int iCancel = R.id.llCancel;
    private static final int iEdit = R.id.llEdit;
    private static final int iSave = R.id.llSave;
    private final String TAG = SubTaskActivity.class.getName();
    private Task currentTask;
    private CustomField customField;
    private LinearLayout llBack, llCancel, llEdit, llSave;
    /**
     * Set to UPDATING when performSaveAction starts and to SUCCESSFUL when the request or local
     * write finishes; performBackAction will not close the screen while it is UPDATING.
     */
    private Constants.ActionEvent event;
    private RelativeLayout rlParent;
    private RecyclerView rvCheckList;
    private SubTaskAdapter subTaskAdapter;
    private ImageView imgNoData;
    /**
     * When true, Save hands the field back to the caller instead of sending it, and Cancel leaves
     * the cells editable.
     */
    private boolean isEditTask;
    /**
     * Parsed table whose body is a list of rows, each row a list of Body cells, with head holding
     * one header per column; null until parsing succeeds, and toggleView and sendData then do
     * nothing.
     */
    private TableData subTasks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_list);
        init(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case iBack:

                performBackAction();
                break;

            case iEdit:

                getAppManager().logFirebaseEvent("custom_field_table_edit");
                toggleEditMode(true);

                toggleView(true);

                break;

            case iCancel:

                toggleEditMode(false);

                if (!isEditTask) {

                    toggleView(false);
                }

                break;

            case iSave:

                sendData();

                break;
        }
    }

    /**
     * Saved state takes priority over the intent extras, so after recreation the field restored is
     * the copy written by onSaveInstanceState, including any saved fleet_data, not the one first
     * passed in.
     */
    private void init(@Nullable Bundle savedInstanceState) {

        Log.e(TAG, "init");

        if (savedInstanceState == null) {
            savedInstanceState = getIntent().getExtras();
        }

        customField = savedInstanceState.getParcelable(CustomField.class.getName());
        currentTask = savedInstanceState.getParcelable(Task.class.getName());
        isEditTask = savedInstanceState.getBoolean("is_edit_task");

        rlParent = findViewById(R.id.rlParent);
        TextView tvTitle = findViewById(com.supervisorapp.agent.R.id.tvTitle);
        llBack = findViewById(com.supervisorapp.agent.R.id.llBack);
        llCancel = findViewById(R.id.llCancel);
        llEdit = findViewById(R.id.llEdit);
        // Edit is offered only when the task allows editing this field and the field's app_side
        // equals 3; otherwise the table is read-only.
        llEdit.setVisibility(currentTask.isEditable(customField, isEditTask) && customField.getApp_side() == 3 ? View.VISIBLE : View.GONE);
        llSave = findViewById(R.id.llSave);
        rvCheckList = findViewById(R.id.rvCheckList);
        rvCheckList.setLayoutManager(new LinearLayoutManager(this));
        imgNoData = findViewById(R.id.imgNoData);

        // Runs after every view lookup, because it sets the background of rlParent and the
        // visibility of rvCheckList and imgNoData.
        setAdapter();

        tvTitle.setText(customField.getLabelName(this));

        Utils.setOnClickListener(this, llBack, llEdit, llSave, llCancel);
    }

    public void performBackAction() {

        getAppManager().logFirebaseEvent("custom_field_table_back");

        // Leaving is refused while the adapter's status is true or a save is still UPDATING; the
        // user gets a wait message instead.
        if ((subTaskAdapter != null && subTaskAdapter.getStatus()) || event == Constants.ActionEvent.UPDATING) {

            Utils.snackBar(this, getString(R.string.please_wait_while_updating_data_text), rlParent, 2);
        } else {

            // The field is returned with RESULT_OK on every exit, so the caller also receives
            // fleet_data written by a save in this session.
            Intent intent = new Intent();

            Bundle bundle = new Bundle();
            bundle.putParcelable(CustomField.class.getName(), customField);

            Log.e(TAG, "CustomField Sent: " + customField.toString());

            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);

            Transition.exit(SubTaskActivity.this);

        }
    }

    @Override
    public void onBackPressed() {

        performBackAction();
    }

    /**
     * With no rows, the empty image replaces the list and no adapter is created, so later null
     * checks on subTaskAdapter skip the refresh.
     */
    private void setAdapter() {

        try {

            subTasks = getSubTasks();

            if (subTasks.getBody().size() > 0) {

                rlParent.setBackgroundResource(R.color.list_background);

                subTaskAdapter = new SubTaskAdapter(this, subTasks.getBody(), subTasks.getHead(), isEditTask);

                rvCheckList.setAdapter(subTaskAdapter);

                rvCheckList.setVisibility(View.VISIBLE);
                imgNoData.setVisibility(View.GONE);

            } else {

                rlParent.setBackgroundResource(R.color.white);

                rvCheckList.setVisibility(View.GONE);
                imgNoData.setVisibility(View.VISIBLE);

            }

        } catch (Exception e) {
            // A parse failure or a null result from Gson, such as when the JSON string is null,
            // ends here; subTasks is then left unset or null, and editing and saving become
            // no-ops.
            e.printStackTrace();

            Utils.snackBar(this, getString(R.string.parse_problem), rlParent, 0);
        }

    }

    public TableData getSubTasks() throws Exception {

        Log.e(TAG, "CustomField: " + customField.toString());
        Log.e(TAG, "CustomField Data: " + customField.getData());

        // fleet_data is used only when it is non-null and non-empty, otherwise the field's data.
        // sendData writes the edited table into fleet_data, so a reopened screen shows the saved
        // edits.
        if (customField.getFleet_data() == null)
            return new Gson().fromJson(customField.getData(), TableData.class);
        else if (customField.getFleet_data().equalsIgnoreCase(""))
            return new Gson().fromJson(customField.getData(), TableData.class);
        else {
            Log.e(TAG, "CustomField fleet Data: " + customField.getFleet_data());
            return new Gson().fromJson(customField.getFleet_data(), TableData.class);
        }

    }

    public CustomField getCurrentTaskCustomField() {

        return customField;
    }

    public Task getCurrentTask() {

        return currentTask;
    }

    /**
     * Stores the same three values under the same keys that init reads, so recreation restores the
     * field with its current fleet_data.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle bundle) {

        bundle.putParcelable(Task.class.getName(), currentTask);
        bundle.putParcelable(CustomField.class.getName(), customField);
        bundle.putBoolean("is_edit_task", isEditTask);

        super.onSaveInstanceState(bundle);
    }

    /**
     * Edit mode shows Save and Cancel and hides Edit and Back, so the only way out while editing
     * is to save or cancel.
     */
    private void toggleEditMode(boolean isEditMode) {

        Utils.hideSoftKeyboard(this);

        llSave.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        llCancel.setVisibility(isEditMode ? View.VISIBLE : View.GONE);

        llEdit.setVisibility(isEditMode ? View.GONE : View.VISIBLE);
        llBack.setVisibility(isEditMode ? View.GONE : View.VISIBLE);
    }

    private void sendData() {
        Utils.hideSoftKeyboard(this);

        if (subTasks == null) return;

        // Validation runs before any cell is changed, so one empty mandatory cell aborts the save
        // with nothing committed. Column index counter selects the header: for a row whose third
        // column has a mandatory, editable header and whose cell has no pending edit and an empty
        // value, the check fails and the save stops.
        for (List<Body> body : subTasks.getBody()) {
            for (int counter = 0; counter < body.size(); counter++) {
                Body items = body.get(counter);
                if (subTasks.getHead().get(counter).isMandatory() && subTasks.getHead().get(counter).isEditable()
                        && (items.getUpdatedValue() == null ? items.getVal("").isEmpty() : items.getUpdatedValue().isEmpty())) {
                    Utils.snackBar(this, getString(R.string.please_fill_all_mandatory_fields), rlParent, 0);
                    return;
                }
            }
        }

        // The commit pass repeats the mandatory check per cell and moves pending edits into the
        // stored values, keeping counter aligned with the header list.
        for (List<Body> body : subTasks.getBody()) {

            int counter = 0;

            for (final Body items : body) {

                // Each cell is locked as it is visited, ending edit mode for the whole table.
                items.setEditable(false);

                String updatedValue = Utils.assign(items.getUpdatedValue());

                boolean isFieldNotEmpty;

                if (!(subTasks.getHead().get(counter).isMandatory() && subTasks.getHead().get(counter).isEditable())) {

                    isFieldNotEmpty = true;

                } else {

                    isFieldNotEmpty = items.getUpdatedValue() == null ? !items.getVal("").isEmpty() : !items.getUpdatedValue().isEmpty();
                }

                if (isFieldNotEmpty) {

                    // Only cells with a pending edit change; the pending value is cleared after it
                    // is copied so a later save does not apply it again.
                    if (items.getUpdatedValue() != null) {

                        items.setVal(updatedValue);
                        items.setUpdatedValue(null);
                    }

                } else {

                    Utils.snackBar(this, getString(R.string.please_fill_all_mandatory_fields), rlParent, 0);

                    return;
                }
                counter++;
            }
        }

        // The whole table, headers and rows, is written to fleet_data, which getSubTasks prefers
        // on the next load.
        getCurrentTaskCustomField().setFleet_data(new Gson().toJson(subTasks));

        Log.i("body", "==" + new Gson().toJson(subTasks.getBody()));

        toggleEditMode(false);

        // In edit-task mode nothing is sent; the caller gets the updated field and decides what to
        // do with it.
        if (isEditTask) {

            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putParcelable(CustomField.class.getName(), getCurrentTaskCustomField());
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);

            Transition.exit(this);

        } else {

            // Only the rows are sent, not the headers. The list is then refreshed so cells redraw
            // as locked with their committed values.
            performSaveAction(new Gson().toJson(subTasks.getBody()));

            if (subTaskAdapter != null) {
                subTaskAdapter.notifyDataSetChanged();
            }
        }
    }

    private void toggleView(boolean toggleState) {

        // Sets the editable flag on every cell and redraws the list; nothing happens when parsing
        // failed.
        if (subTasks == null) return;

        for (List<Body> body : subTasks.getBody()) {

            for (final Body items : body) {

                items.setEditable(toggleState);
            }
        }

        if (subTaskAdapter != null) {

            subTaskAdapter.notifyDataSetChanged();
        }
    }

    /**
     * If the task needs caching, the table is stored locally right away; otherwise it is posted
     * with the job id, field label, flag 1 and the current latitude and longitude. On failure, the
     * error's status code decides whether to fall back to the local store or just to end the
     * update.
     */
    private void performSaveAction(final String data) {

        event = Constants.ActionEvent.UPDATING;

        if (getAppManager().isCachingRequiredForTask(this)) {

            updateDatabase();

            RealmOperations.updateSubTask(this, getCurrentTaskCustomField().getLabel(), getCurrentTask().getJob_id(), data, "", "");

        } else {

            final CommonParams params = new CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(this))
                    .add("custom_field_label", getCurrentTaskCustomField().getLabel())
                    .add("data", data)
                    .add("job_id", getCurrentTask().getJob_id())
                    .add("flag", 1)
                    .add("lat", LocationUtils.getLATITUDE(this))
                    .add("lng", LocationUtils.getLONGITUDE(this))
                    .build();

            RestClient.getApiInterface(this).updateTableFields(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
                @Override
                public void success(CommonResponse commonResponse) {
                    event = Constants.ActionEvent.SUCCESSFUL;
                }

                @Override
                public void failure(APIError error) {

                    // The status code decides whether a failed request is kept in the local cache;
                    // in the other branch the update ends without storing anything.
                    if (getAppManager().isCachingRequiredForTask(SubTaskActivity.this, error.getStatusCode())) {

                        updateDatabase();

                        RealmOperations.updateSubTask(SubTaskActivity.this, getCurrentTaskCustomField().getLabel(), getCurrentTask().getJob_id(), data, "", "");
                    } else {

                        event = Constants.ActionEvent.SUCCESSFUL;
                    }
                }
            });
        }
    }

    /**
     * Ends the update, serializes the table into the field and replaces the first task field with
     * the same label, then writes the whole task to Realm. If no label matches, the list is
     * unchanged but the task is still written.
     */
    private void updateDatabase() {

        event = Constants.ActionEvent.SUCCESSFUL;

        // This is the same object as the customField field, so the fleet_data set below also
        // updates it.
        final CustomField customField = getCurrentTaskCustomField();

        try {

            customField.setFleet_data(new Gson().toJson(subTasks));

            Log.e(TAG, "performSaveAction: " + subTasks);

        } catch (Exception e) {
            e.printStackTrace();
        }

        final ArrayList<CustomField> customFields = getCurrentTask().getFields().getCustom_field();

        for (int i = 0; i < customFields.size(); i++) {

            if (customFields.get(i).getLabel().equals(customField.getLabel())) {

                customFields.set(i, customField);

                Log.e(TAG, "CustomField Changed");

                break;
            }
        }

        RealmOperations.updateRealmDatabase(this, getCurrentTask());
    }

    /**
     * Request 520 brings a picked address and position for the row given by position. The first
     * cell in that row whose head is "location", ignoring case, gets a JSON value of add, lat and
     * lng, and its loc is set to the address. For position 1 and a LatLng of 12.5, 77.1, lat
     * becomes "12.5" and lng "77.1".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {

            int position = 0;

            LinkedTreeMap<String, String> addressCordinate = new LinkedTreeMap<String, String>();

            switch (requestCode) {

                case 520:

                    Bundle bundle;

                    // The coordinates stay empty strings when no LatLng comes back.
                    String address = "", latitute = "", longitute = "";

                    if (data != null) {

                        bundle = data.getExtras();

                        position = bundle.getInt("position");
                        address = bundle.getString("selected_address");

                        LatLng latlng = bundle.getParcelable("selected_latlng");

                        if (latlng != null) {

                            latitute = String.valueOf(latlng.latitude);
                            longitute = String.valueOf(latlng.longitude);
                        }

                        if (bundle != null) {
                            for (int i = 0; i < subTasks.getBody().get(position).size(); i++) {

                                if (subTasks.getBody().get(position).get(i).getHead().equalsIgnoreCase("location")) {

                                    try {
                                        // A null address is stored as an empty string, so the
                                        // table value never holds a null add.
                                        if (address != null) {
                                            addressCordinate.put("add", address);
                                        } else {
                                            addressCordinate.put("add", "");
                                        }

                                        addressCordinate.put("lat", latitute);
                                        addressCordinate.put("lng", longitute);

                                        String add = addressCordinate.get("add");
                                        String lat = addressCordinate.get("lat");
                                        String lng = addressCordinate.get("lng");

                                        final CustomFieldTableValue customFieldTableValue = new CustomFieldTableValue(add, lat, lng);
                                        String value = new Gson().toJson(customFieldTableValue, CustomFieldTableValue.class);
                                        subTasks.getBody().get(position).get(i).setVal(value);

                                        subTasks.getBody().get(position).get(i).setLoc(add);

                                        // Only the first location cell of the row is updated.
                                        break;

                                    } catch (Exception e) {

                                        String val = subTasks.getBody().get(position).get(i).getVal().toString();
                                    }
                                }

                            }
                        }

                    }

                    // The adapter is told about the row even when no data came back; position then
                    // stays 0 and the map is empty.
                    subTaskAdapter.upDateAdapter(this, subTasks.getBody(), addressCordinate, position);

                    break;
                case 527:

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        if (Settings.canDrawOverlays(this)) {

                        }
                    }
                    break;
            }
        }
    }
}
