/*
 * Renders one conditional custom field of a task, either as a dropdown when the field has dropdown
 * items or as a checkbox when it has none, and shows below it the child fields linked to the
 * chosen value. render fills the widgets from the field's stored data. A spinner selection or a
 * checkbox tap then starts a save. The save either changes the field in memory only (edit mode),
 * writes the field and task to the Realm database when caching is required, or posts the value
 * with updateCustomFields and applies it when the reply arrives. lastPosition and lastData hold
 * the last accepted dropdown index and checkbox value, and the UI is rolled back to them when a
 * request fails. Child fields are rebuilt by setView, one view class per data type, all sharing
 * the same listener.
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
import com.obvalin.model.ChildItem;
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

/**
 * Registered on the CustomField so the field can call back into it, and on the spinner as its
 * selection listener.
 */
public class CustomFieldConditionalView implements CustomField.Listener, AdapterView.OnItemSelectedListener {

    private final String TAG = CustomFieldConditionalView.class.getSimpleName();
    private Activity activity;
    /**
     * Spinner index of the last accepted choice: 0 is the placeholder entry, and index i stands
     * for dropdown item i-1.
     */
    private int lastPosition = 0;
    private Task task;
    private View view;
    private CustomField customField;
    private ProgressBar vConditionalDropDownProgress, vConditionalCheckboxProgress;
    private ImageView imgLock;
    private TextView tvConditionalDropDownLabel, tvConditionalCheckBoxLabel, tvConditionalDropdownRequired, tvConditionalCheckboxRequired, tvDropDownValue;
    private Spinner spnCustomFieldValues;
    private LinearLayout llDropDown, llConditionalFields;
    private View vDownArrow;
    private RelativeLayout rlDropDownParent, rlConditionalCheckboxParent, rlConditionalCustomFieldHeader;
    /**
     * Last checkbox value taken as saved, as a string; the local-save methods compare new data
     * against it to set needsSync.
     */
    private String lastData;
    private ImageView ivConditionalCheckbox;
    /**
     * Stays null until the first network save. It is UPDATING while a request runs, then
     * SUCCESSFUL or FAILED, and getStatus reports it.
     */
    private Constants.ActionEvent event;
    /**
     * True when the listener is an EditTaskActivity. In that mode saves touch only the in-memory
     * field, and neither the spinner listener nor the checkbox click handler is attached.
     */
    private boolean isEditTask = false;
    private CustomViewListener customViewListener;

    public CustomFieldConditionalView(CustomViewListener customViewListener) {
        // The listener must also be an Activity, or this cast throws. When it is null the
        // constructor returns at once and every widget field stays null.
        this.activity = (Activity) customViewListener;
        if (activity == null) {
            return;
        }
        final LayoutInflater layoutInflater = LayoutInflater.from(activity);
        this.task = customViewListener.getCurrentTask();
        this.customViewListener = customViewListener;
        if(customViewListener instanceof EditTaskActivity){
            isEditTask = true;
        }

        // One template holds both the dropdown and the checkbox layouts; render hides the one that
        // is not used.
        view = layoutInflater.inflate(R.layout.layout_custom_field_template, null);
        vConditionalDropDownProgress = view.findViewById(R.id.vDropDownProgress);
        vConditionalCheckboxProgress = view.findViewById(R.id.vConditionalCheckboxProgress);
        imgLock = view.findViewById(R.id.imgLock);
        tvConditionalDropDownLabel = view.findViewById(R.id.tvConditionalDropDownLabel);
        tvConditionalCheckBoxLabel = view.findViewById(R.id.tvConditionalCheckBoxLabel);
        spnCustomFieldValues = view.findViewById(R.id.spnCustomFieldValues);
        rlDropDownParent = view.findViewById(R.id.rlDropDownParent);
        // Tapping anywhere on the row opens the spinner popup. The lambda parameter shadows the
        // view field.
        rlDropDownParent.setOnClickListener(view -> spnCustomFieldValues.performClick());
        llDropDown = view.findViewById(R.id.llDropDown);
        tvDropDownValue = view.findViewById(R.id.tvDropDownValue);
        tvConditionalDropdownRequired = view.findViewById(R.id.tvConditionalDropDownRequired);
        tvConditionalCheckboxRequired = view.findViewById(R.id.tvConditionalCheckBoxRequired);
        tvConditionalDropdownRequired.setText(Restring.getString(activity,R.string.required));
        tvConditionalCheckboxRequired.setText(Restring.getString(activity,R.string.required));
        vDownArrow = view.findViewById(R.id.vDownArrow);
        llConditionalFields = view.findViewById(R.id.llConditionalFields);
        rlConditionalCheckboxParent = view.findViewById(R.id.rlConditionalCheckboxParent);
        ivConditionalCheckbox = view.findViewById(R.id.ivConditionalCheckbox);
        rlConditionalCustomFieldHeader = view.findViewById(R.id.rlConditionalCustomFieldHeader);
    }

    @Override
    public View render(CustomField customField) {
        this.customField = customField;
        // Lets the field reach this view through CustomField.Listener.
        this.customField.setListener(this);

        // A stored value containing a comma is cleared, so it is treated as unset. For example
        // "a,b" becomes "", which matches no dropdown item and counts as empty in the mandatory
        // checks below.
        if(this.customField.getFleet_data()!=null)
        if(this.customField.getFleet_data().contains(",")){
            this.customField.setFleet_data("");
        }

        // A locked field disables both rows, shows the lock icon and hides the dropdown arrow
        // container.
        boolean isLocked = !task.isEditable(this.customField,isEditTask);
        rlDropDownParent.setEnabled(!isLocked);
        rlConditionalCheckboxParent.setEnabled(!isLocked);
        imgLock.setVisibility(isLocked ? View.VISIBLE : View.GONE);
        llDropDown.setVisibility(isLocked ? View.GONE : View.VISIBLE);

        String data = Utils.assign(this.customField.getFleet_data());
        tvConditionalDropDownLabel.setText(customField.getLabelName(activity));
        tvConditionalCheckBoxLabel.setText(customField.getLabelName(activity));

        ArrayList<CustomFieldDropDownItem> dropdown_data;
        Log.e(TAG, "render: data=" + data);

        dropdown_data = this.customField.getDropdown();
        if (dropdown_data != null) {
            // The array is one longer than the item list, and slot 0 holds the placeholder text.
            // For example, items [Blue, Red] give [placeholder, Blue, Red].
            String[] customDropDown = new String[dropdown_data.size() + 1];
            customDropDown[0] = Restring.getString(activity,R.string.select_text);
            for (int i = 0; i < dropdown_data.size(); i++) {
                customDropDown[i + 1] = dropdown_data.get(i).getValue();
                // Matching trims both sides and ignores case, and it does not stop at the first
                // hit, so the last match wins. For example, data " red" with items [Blue, Red]
                // gives lastPosition 2. With no match, lastPosition keeps its prior value, 0 on a
                // fresh instance.
                if (data.trim().equalsIgnoreCase(dropdown_data.get(i).getValue().trim())) {
                    lastPosition = i + 1;
                }
            }

            // An empty mandatory value is flagged as needing an update, with an empty pending
            // value.
            if (data.equalsIgnoreCase("") && this.customField.isMandatory()) {
                this.customField.setNeedsUpdate(true);
                this.customField.setUpdatedValue("");
            }

            tvDropDownValue.setText(data.equalsIgnoreCase("") ? Restring.getString(activity,R.string.select_text) : data);
            // Child fields are built only when a value is already stored.
            if (!data.isEmpty())
                setDropDownChildAdapter(data);
            ArrayAdapter customArrayAdapter = new ArrayAdapter(activity,
                    R.layout.layout_custom_field_drop_down_list_item,
                    customDropDown);

            // In edit mode the spinner is hidden and gets no adapter or listener, so the choice
            // cannot be changed from this view.
            if(isEditTask){
                llDropDown.setVisibility(View.GONE);
                spnCustomFieldValues.setVisibility(View.GONE);
            }else {
                spnCustomFieldValues.setAdapter(customArrayAdapter);
                // The selection is set before the listener is attached. Any initial selection
                // callback then arrives with lastPosition or 0, and onItemSelected handles both
                // without saving.
                spnCustomFieldValues.setSelection(lastPosition);
                spnCustomFieldValues.setVisibility(View.VISIBLE);
                spnCustomFieldValues.setOnItemSelectedListener(this);
            }
        } else {
            // Checkbox mode: the header and the dropdown row are hidden.
            rlConditionalCustomFieldHeader.setVisibility(View.GONE);
            rlConditionalCheckboxParent.setVisibility(View.VISIBLE);
            rlDropDownParent.setVisibility(View.GONE);

            if (data.equalsIgnoreCase("") && this.customField.isMandatory()) {
                this.customField.setNeedsUpdate(true);
                this.customField.setUpdatedValue("");
            }

            lastData = Utils.assign(this.customField.getFleet_data(),this.customField.getData());
            // Only the string "true", in any case, counts as checked. Anything else, including
            // empty, is shown unchecked and written back as "false" into the fleet data, data and
            // updated value.
            if (lastData.equalsIgnoreCase("true")) {
                ivConditionalCheckbox.setImageResource(R.drawable.custom_field_check_icon);
                // The tag holds the drawable id currently shown. The click handler and the failure
                // rollback read it to learn the current state.
                ivConditionalCheckbox.setTag(R.drawable.custom_field_check_icon);
                setCheckBoxChildAdapter("true");
            } else {
                setCheckBoxChildAdapter("false");
                ivConditionalCheckbox.setImageResource(R.drawable.custom_field_uncheck_icon);
                ivConditionalCheckbox.setTag(R.drawable.custom_field_uncheck_icon);
                this.customField.setFleet_data("false");
                this.customField.setData("false");
                this.customField.setUpdatedValue("false");
            }

            if(!isEditTask) {
                // A tap flips the tag and the icon first, then saves the new state.
                rlConditionalCheckboxParent.setOnClickListener(view -> {
                    boolean isChecked;
                    if (ivConditionalCheckbox.getTag().equals(R.drawable.custom_field_check_icon)) {
                        ivConditionalCheckbox.setTag(R.drawable.custom_field_uncheck_icon);
                        ivConditionalCheckbox.setImageResource(R.drawable.custom_field_uncheck_icon);
                        isChecked = false;
                    } else {
                        ivConditionalCheckbox.setTag(R.drawable.custom_field_check_icon);
                        ivConditionalCheckbox.setImageResource(R.drawable.custom_field_check_icon);
                        isChecked = true;
                    }
                    this.customField.setNeedsUpdate(lastData.equals(isChecked + ""));
                    this.customField.setUpdatedValue(isChecked + "");
                    performSaveActionForCheckbox(isChecked);
                });
            }
        }

        // The required markers are refreshed for both layouts, since only one of them is visible.
        tvConditionalDropdownRequired.setVisibility(task.isShowRequired(this.customField,isEditTask) ? View.VISIBLE : View.GONE);
        tvConditionalCheckboxRequired.setVisibility(task.isShowRequired(this.customField,isEditTask) ? View.VISIBLE : View.GONE);

        return view;
    }

    @Override
    public View getItemView() {
        return view;
    }

    @Override
    public Object getView() {
        return this;
    }

    @Override
    public Constants.ActionEvent getStatus() {
        return event;
    }

    /**
     * onItemSelected calls this before it stores the new position, so previousPosition still holds
     * the old choice for rollback.
     */
    private void performSaveActionForDropDown(final String data, final int position) {
        Log.e(TAG, "performSaveAction: " + data);
        final int previousPosition = lastPosition;

        // Edit mode: no request and no database write. needsUpdate is true only when data is
        // empty.
        if(isEditTask){
            customField.setFleet_data(data);
            customField.setData(data);
            customField.setUpdatedValue(data);
            customField.setNeedsUpdate(data.isEmpty() ? true : false);
            vConditionalDropDownProgress.setVisibility(View.GONE);
            vDownArrow.setVisibility(View.VISIBLE);
            rlDropDownParent.setEnabled(true);
            return;
        }

        // When caching is required the value is saved locally and to Realm, and no request is
        // sent.
        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            updateCfAndDb(data);
            return;
        }

        // The arrow is swapped for a progress bar and the row is disabled, so no second selection
        // starts while the request runs.
        vDownArrow.setVisibility(View.GONE);
        vConditionalDropDownProgress.setVisibility(View.VISIBLE);
        rlDropDownParent.setEnabled(false);

        event = Constants.ActionEvent.UPDATING;

        MultipartParams params = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("custom_field_label", customField.getLabel())
                .add("data", data)
                .add("job_id", task.getJob_id())
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .build();
        RestClient.getApiInterface(activity).updateCustomFields(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity,false,true) {
            @Override
            public void success(CommonResponse commonResponse) {
                event = Constants.ActionEvent.SUCCESSFUL;
                customField.setFleet_data(data);
                customField.setData(data);
                customField.setUpdatedValue(data);
                customField.setNeedsUpdate(data.isEmpty() ? true : false);
                vConditionalDropDownProgress.setVisibility(View.GONE);
                vDownArrow.setVisibility(View.VISIBLE);
                rlDropDownParent.setEnabled(true);
                lastPosition = position;
                // Persists the updated task to Realm if it is already stored there.
                RealmOperations.updateTaskIfExist(activity,task);
                tvConditionalDropdownRequired.setVisibility(task.isShowRequired(customField,isEditTask) ? View.VISIBLE : View.GONE);
                tvConditionalCheckboxRequired.setVisibility(task.isShowRequired(customField,isEditTask) ? View.VISIBLE : View.GONE);
                setDropDownChildAdapter(data);
            }

            @Override
            public void failure(APIError error) {
                event = Constants.ActionEvent.FAILED;
                // Some failure status codes make caching required. The value is then kept locally
                // and the event is reported as SUCCESSFUL.
                if (AppManager.getInstance().isCachingRequiredForTask(activity, error.getStatusCode())) {
                    updateCfAndDb(data);
                    event = Constants.ActionEvent.SUCCESSFUL;
                } else {
                    // Otherwise the choice rolls back. For example, with previous position 2 and a
                    // failed pick of 3, the label shows dropdown item 1 and the spinner returns to
                    // 2. The selection callback this may trigger matches lastPosition and saves
                    // nothing. A previous position of 0 restores the placeholder.
                    lastPosition = previousPosition;
                    if (lastPosition != 0) {
                        tvDropDownValue.setText(customField.getDropdown().get(lastPosition - 1).getValue());
                    } else {
                        tvDropDownValue.setText(Restring.getString(activity, R.string.select_text));
                    }
                    spnCustomFieldValues.setSelection(lastPosition);
                }
                vConditionalDropDownProgress.setVisibility(View.GONE);
                vDownArrow.setVisibility(View.VISIBLE);
                rlDropDownParent.setEnabled(true);

                // If the error body says the job was removed, the listener is told that the task
                // was deleted.
                UniversalPojo universalPojo = error.toResponseModel(UniversalPojo.class);
                if (universalPojo != null && activity!=null && universalPojo.isJobRemoved()) {
                    customViewListener.onTaskDeleted(error.getMessage());
                    return;
                }
            }
        });
    }

    private void performSaveActionForCheckbox(final boolean isChecked) {
        // data is "true" or "false" and is stored as a string. The request itself sends the
        // boolean.
        final String data = "" + isChecked;

        if(isEditTask){
            customField.setFleet_data(data);
            customField.setData(data);
            customField.setUpdatedValue(data);
            // In edit mode needsUpdate is cleared whatever the value, and lastData takes the new
            // value.
            customField.setNeedsUpdate(false);
            lastData = data;
            return;
        }

        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            updateCustomFieldAndUpdateDb(isChecked);
            return;
        }

        // Both rows are disabled and the icon is hidden behind a progress bar until the reply
        // arrives.
        enableControls(false);
        vConditionalCheckboxProgress.setVisibility(View.VISIBLE);
        ivConditionalCheckbox.setVisibility(View.GONE);
        event = Constants.ActionEvent.UPDATING;

        MultipartParams params = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("custom_field_label", customField.getLabel())
                .add("data", isChecked)
                .add("job_id", task.getJob_id())
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .build();

        RestClient.getApiInterface(activity).updateCustomFields(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity,false,true) {
            @Override
            public void success(CommonResponse commonResponse) {
                event = Constants.ActionEvent.SUCCESSFUL;
                customField.setFleet_data(data);
                customField.setData(data);
                customField.setUpdatedValue(data);
                customField.setNeedsUpdate(false);
                vConditionalCheckboxProgress.setVisibility(View.GONE);
                ivConditionalCheckbox.setVisibility(View.VISIBLE);
                lastData = data;
                enableControls(true);
                tvConditionalCheckboxRequired.setVisibility(task.isShowRequired(customField,isEditTask) ? View.VISIBLE : View.GONE);
                RealmOperations.updateTaskIfExist(activity,task);
                setCheckBoxChildAdapter(lastData);
            }

            @Override
            public void failure(APIError error) {
                // Controls are re-enabled first, on every failure path.
                enableControls(true);
                if (AppManager.getInstance().isCachingRequiredForTask(activity, error.getStatusCode())) {
                    event = Constants.ActionEvent.SUCCESSFUL;
                    updateCustomFieldAndUpdateDb(isChecked);
                } else {
                    event = Constants.ActionEvent.FAILED;

                    // The tap already flipped the icon, so this flips it back. The pending value
                    // becomes the opposite of the attempt: a failed "true" leaves "false".
                    // lastData is not changed.
                    if (ivConditionalCheckbox.getTag().equals(R.drawable.custom_field_check_icon)) {
                        ivConditionalCheckbox.setTag(R.drawable.custom_field_uncheck_icon);
                        ivConditionalCheckbox.setImageResource(R.drawable.custom_field_uncheck_icon);
                    } else {
                        ivConditionalCheckbox.setTag(R.drawable.custom_field_check_icon);
                        ivConditionalCheckbox.setImageResource(R.drawable.custom_field_check_icon);
                    }

                    customField.setUpdatedValue(!isChecked + "");
                }
                vConditionalCheckboxProgress.setVisibility(View.GONE);
                ivConditionalCheckbox.setVisibility(View.VISIBLE);
                
                UniversalPojo universalPojo = error.toResponseModel(UniversalPojo.class);
                if (universalPojo != null && activity!=null && universalPojo.isJobRemoved()) {
                    customViewListener.onTaskDeleted(error.getMessage());
                    return;
                }
            }
        });
    }

    /**
     * Does nothing when the field has no child items. Otherwise it takes the child item whose
     * value equals label ignoring case, without trimming; the last match wins. When nothing
     * matches, the child container is emptied.
     */
    private void setDropDownChildAdapter(String label) {
        if (Utils.hasData(customField.getChildItemList())) {
            ChildItem item = null;
            for (ChildItem childItem : customField.getChildItemList()) {
                if (childItem.getValue().equalsIgnoreCase(label)) {
                    item = childItem;
                }
            }

            if (item != null) {
                setView(item.getItems(), customField.getLabel(), label);
            } else {
                llConditionalFields.removeAllViews();
            }
        }
    }

    /**
     * Uses child entry 0 when its value equals value ignoring case, and entry 1 otherwise, so the
     * list needs a second entry whenever the first does not match. For example, entries ["true",
     * "false"] with value "false" pick index 1.
     */
    private void setCheckBoxChildAdapter(String value) {
        if (Utils.hasData(customField.getChildItemList())) {
            if (customField.getChildItemList().get(0).getValue().equalsIgnoreCase(value)) {
                setView(customField.getChildItemList().get(0).getItems(), customField.getLabel(), value);
            } else {
                setView(customField.getChildItemList().get(1).getItems(), customField.getLabel(), value);
            }
        }
    }

    /**
     * Local save used by the dropdown when caching is required. needsSync is set when data differs
     * from lastData, and the timestamp is stamped as "yyyy-MM-dd HH:mm:ss" before the whole task
     * is written to Realm.
     */
    private void updateCfAndDb(String data) {
        customField.setFleet_data(data);
        customField.setData(data);
        customField.setUpdatedValue(data);
        customField.setNeedsUpdate(false);
        customField.setNeedsSync(!data.equals(lastData));
        customField.setUpdatedTimestamp(DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss"));
        RealmOperations.updateRealmDatabase(activity, task);
        tvConditionalDropdownRequired.setVisibility(task.isShowRequired(customField,isEditTask) ? View.VISIBLE : View.GONE);
        tvConditionalCheckboxRequired.setVisibility(task.isShowRequired(customField,isEditTask) ? View.VISIBLE : View.GONE);

        setDropDownChildAdapter(data);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        Log.e(TAG, "onFleetRightSelected: position=" + position + ", last_position=" + lastPosition);
        if (position == 0) {
            return;
        } else if (position == lastPosition) {
            tvDropDownValue.setText(customField.getDropdown().get(position - 1).getValue());
            return;
        }
        tvDropDownValue.setText(customField.getDropdown().get(position - 1).getValue());
        performSaveActionForDropDown(customField.getDropdown().get(position - 1).getValue(), position);
        // The new position is stored right away, before any reply. A failed request restores it
        // from the previousPosition captured in the save method.
        lastPosition = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void reflect(CustomField customField) {
        this.customField = customField;
    }

    /**
     * Rebuilds the child container from scratch. Each child field is tagged with the parent
     * field's label and the selected value before it is rendered, and fields whose isShow is false
     * are skipped.
     */
    public void setView(ArrayList<CustomField> data , String parentLabel , String childLabel) {
        llConditionalFields.removeAllViews();
        data.forEach(customField -> {
            Log.e(TAG, customField.toString());
            customField.setParentLabel(parentLabel);
            customField.setChildLabel(childLabel);
            if (customField.isShow()) {
                View view = null;
                switch (customField.getData_type()) {
                    case "Audio":
                        view = new CustomFieldAudioView(customViewListener).render(customField);
                        break;
                    case "Barcode":
                    case "Email":
                    case "Number":
                    case "Telephone":
                    case "Text":
                    case "URL":
                        view = new CustomFieldTextView(customViewListener).render(customField);
                        break;
                    case "BarcodeVerification":
                        view = new CustomFieldVerifyBarcodeView(customViewListener).render(customField);
                        break;
                    case "Checkbox":
                        view = new CustomFieldCheckBox(customViewListener).render(customField);
                        break;
                    case "Date":
                    case "Date-Today":
                    case "Date-Future":
                    case "Date-Past":
                    case "Date-Time":
                    case "Datetime-Future":
                    case "Datetime-Past":
                        view = new CustomFieldCalendarView(customViewListener).render(customField);
                        break;
                    case "Dropdown":
                        view = new CustomFieldDropDownView(customViewListener).render(customField);
                        break;
                    case "Document":
                        view = new CustomFieldDocumentView(customViewListener).render(customField);
                        break;
                    case "Image":
                        view = new CustomFieldImageView(customViewListener).render(customField);
                        break;
                    default:
                        // An unrecognised data type produces no view and is marked not required,
                        // so it does not count as a required field.
                        customField.setRequired("0");
                }
                if (view != null) {
                    llConditionalFields.addView(view);
                }
            }
        });
    }

    /**
     * Local save for the checkbox. needsSync is computed against the previous lastData before
     * lastData is overwritten; for example, lastData "false" and a save of true give needsSync
     * true.
     */
    private void updateCustomFieldAndUpdateDb(final boolean isChecked) {
        final String data = isChecked + "";
        customField.setFleet_data(data);
        customField.setData(data);
        customField.setUpdatedValue(data);
        customField.setNeedsUpdate(false);
        customField.setNeedsSync(!data.equals(lastData));
        customField.setUpdatedTimestamp(DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss"));
        lastData = isChecked + "";
        tvConditionalCheckboxRequired.setVisibility(task.isShowRequired(customField,isEditTask) ? View.VISIBLE : View.GONE);
        RealmOperations.updateRealmDatabase(activity, task);

        setCheckBoxChildAdapter(isChecked + "");
    }

    /**
     * Sets both rows together, although only one of them is visible in a given mode.
     */
    private void enableControls(boolean state) {
        rlConditionalCheckboxParent.setEnabled(state);
        rlDropDownParent.setEnabled(state);
    }
}
