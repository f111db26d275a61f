/*
 * Shows one text-style custom field of a task (plain text, number, email, telephone, URL or
 * barcode) and lets the user edit and save it. The constructor inflates the layout and reads the
 * current task from the listener. render then binds a CustomField, picks the input type and icon
 * from its data type, and wires the edit, save and value clicks. Typing flows through
 * onTextChanged into the CustomField. A save is kept locally on the edit-task screen; otherwise it
 * is written to Realm or sent to the server. lastData holds the last committed value, event holds
 * the status that getStatus reports, and render must run before the other methods.
 */
package com.obvalin.customview;

import android.app.Activity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.obvalin.model.ChildItem;
import com.obvalin.model.CustomField;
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

import java.lang.reflect.Field;

/**
 * TextWatcher mirrors each edit of etCustomFieldValue into the bound CustomField;
 * CustomField.Listener exposes status, reflect and the view accessors.
 */
public class CustomFieldTextView implements TextWatcher, CustomField.Listener {
    private Activity activity;

    private ImageView imgLock;

    private RelativeLayout rlEdit;

    private LinearLayout llEditSave;

    private View vEdit, vSave;

    private ProgressBar vProgress;

    private TextView tvCustomFieldLabel, tvRequired, tvCustomFieldValue;

    private EditText etCustomFieldValue;

    private ImageView vCustomFieldIcon;

    private Task task;
    private CustomField customField;

    private String dataType;
    /**
     * NONE when editable and empty, SUCCESSFUL once committed or locked, UPDATING during a server
     * save, FAILED after a failed save that was not cached.
     */
    private Constants.ActionEvent event;
    /**
     * Last committed value, compared with the edit text to set needsUpdate and to treat a save of
     * unchanged text as a no-op.
     */
    private String lastData;

    private CustomViewListener customViewListener;
    private boolean isEditTask;

    /**
     * Index of the parent field in the task's custom field list, filled by
     * getConditionalItemPosition when this field sits inside a child item.
     */
    private int parentItemPosition;

    /**
     * Index of the matching child item inside the parent field, set alongside parentItemPosition.
     */
    private int childItemposition;

    private View view;


    //  constructor
    public CustomFieldTextView(CustomViewListener customViewListener) {
        // The listener must itself be an Activity, or this cast throws ClassCastException; on null
        // the constructor returns before inflating, leaving every view field null.
        this.activity = (Activity) customViewListener;
        if (activity == null) return;
        task = customViewListener.getCurrentTask();

        view = LayoutInflater.from(activity).inflate(R.layout.layout_custom_field_text, null);
        this.customViewListener = customViewListener;
        // Edit-task mode decides editability and required display, and makes saves local only.
        isEditTask = customViewListener instanceof EditTaskActivity;

        imgLock = (ImageView) view.findViewById(R.id.imgLock);
        rlEdit = (RelativeLayout) view.findViewById(R.id.rlEdit);
        llEditSave = (LinearLayout) view.findViewById(R.id.llEditSave);
        vEdit = view.findViewById(R.id.vEdit);
        vSave = view.findViewById(R.id.vSave);
        vProgress = (ProgressBar) view.findViewById(R.id.vProgress);
        tvCustomFieldLabel = (TextView) view.findViewById(R.id.tvCustomFieldLabel);
        tvRequired = (TextView) view.findViewById(R.id.tvRequired);
        tvCustomFieldValue = (TextView) view.findViewById(R.id.tvCustomFieldValue);
        etCustomFieldValue = (EditText) view.findViewById(R.id.etCustomFieldValue);
        vCustomFieldIcon = (ImageView) view.findViewById(R.id.vCustomFieldsIcon);
        setStrings();
    }

    private void setStrings(){
        tvRequired.setText(Restring.getString(activity, R.string.required));
        etCustomFieldValue.setHint(Restring.getString(activity, R.string.add_text_here_text));
    }

    @Override
    public View render(CustomField customField) {
        this.customField = customField;
        this.customField.setListener(this);


        tvCustomFieldLabel.setText(customField.getLabelName(activity));

        try {
            // Clearing TextView's private mListeners drops every watcher already on the edit text,
            // so this instance ends up registered once even when render runs again; if the field
            // is absent the stack trace is printed and old watchers stay.
            Field f = TextView.class.getDeclaredField("mListeners");
            //set the saved field accessible
            f.setAccessible(true);
            //set the mListeners field value to NULL to prevent toggle the mListeners's content
            f.set(etCustomFieldValue, null);

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        dataType = Utils.assign(this.customField.getData_type(), "", "text");
        // For a data type of "Number" the hint reads add_text + " Number " + here_text; Barcode
        // replaces it with the manual-entry prompt.
        String hint = Restring.getString(activity, R.string.add_text) + " " + dataType + " " + Restring.getString(activity, R.string.here_text);

        if (dataType.equals("Barcode")) {
            hint = Restring.getString(activity, R.string.enter_manually_here);
        }
        Log.i("Fleet data", "="+customField.getFleet_data());
        Log.i(" data", "="+customField.getData());
        Log.i("Updated Value", "="+customField.getUpdatedValue());

        lastData = Utils.assign(Utils.assign(customField.getFleet_data(), customField.getData()), customField.getUpdatedValue());
        tvRequired.setVisibility(task.isShowRequired(customField, isEditTask) ? View.VISIBLE : View.GONE);
        // Text is set before this object is added as watcher, so loading a value does not mark the
        // field as needing update or touch its timestamp.
        etCustomFieldValue.setText(lastData);
        etCustomFieldValue.setHint(hint);
        tvCustomFieldValue.setHint(hint);
        Utils.adjustCursor(etCustomFieldValue);
        Utils.bindFocusChangeListener(etCustomFieldValue);

        // Types not listed keep the layout's default input type and icon; URL and Barcode change
        // only the icon.
        switch (dataType) {
            case "Number":
                etCustomFieldValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_display_number);
                break;
            case "Email":
                etCustomFieldValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_email_icon);
                break;
            case "Telephone":
                etCustomFieldValue.setInputType(InputType.TYPE_CLASS_PHONE);
                vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_call_icon);
                break;
            case "URL":
                vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_url_icon);
                break;
            case "Barcode":
                vCustomFieldIcon.setBackgroundResource(R.drawable.scanner);
                break;
        }

        // Tapping the shown value opens a browser, dialer or mail app for link-like types; an
        // empty value does nothing and launch errors are caught.
        tvCustomFieldValue.setOnClickListener(v -> {
            try {
                if (lastData.isEmpty()) return;
                switch (dataType) {
                    case "URL":
                        Utils.redirectUserToUrl(activity, lastData);
                        break;
                    case "Telephone":
                        Utils.openCallDialer(activity, lastData);
                        break;
                    case "Email":
                        Utils.openEmailApp(activity, "", lastData, "");
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        llEditSave.setOnClickListener(v -> resolveEditSaveAction());

        // Every field starts in display mode; enableControls(false) also decides whether the edit
        // tile is shown.
        boolean isLock = !task.isEditable(customField, isEditTask);
        enableControls(false);

        if (isLock) {
            event = Constants.ActionEvent.SUCCESSFUL;
            imgLock.setVisibility(View.VISIBLE);
            llEditSave.setVisibility(View.GONE);

            if (lastData.trim().isEmpty()) {
                // A locked blank field shows "-"; the watcher is not yet attached, so the
                // CustomField keeps its empty value.
                etCustomFieldValue.setText("-");
                tvCustomFieldValue.setHint("-");
            }
        } else {
            imgLock.setVisibility(View.GONE);
            event = lastData.isEmpty() ? Constants.ActionEvent.NONE : Constants.ActionEvent.SUCCESSFUL;
        }

        etCustomFieldValue.addTextChangedListener(this);

        // Only editable fields get a click handler on the edit tile; locked ones are disabled.
        if (task.isEditable(customField, isEditTask)) {
            rlEdit.setEnabled(true);
            rlEdit.setOnClickListener((v) -> {
                Log.i("Click", "Click");
                resolveEditSaveAction();
            });
        } else {
            rlEdit.setEnabled(false);
        }
        etCustomFieldValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    Utils.hideSoftKeyboard(activity, etCustomFieldValue);
                }
            }
        });

        return view;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any change shows the save control, which resolveEditSaveAction reads as save mode.
        vSave.setVisibility(View.VISIBLE);
        String data = "";
        String newData = s.toString().trim();
        // Whitespace-only input is stored as "", other input untrimmed: "  " becomes "", " a "
        // stays " a ".
        if (!newData.equalsIgnoreCase("")) data = s.toString();

        customField.setNeedsUpdate(!data.equals(lastData));

        // Fleet data, data and updated value all hold the current text, so callers read the same
        // value from each.
        customField.setFleet_data(data);
        customField.setData(data);
        customField.setUpdatedValue(data);

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each edit restamps the field with the current local time.
        customField.setUpdatedTimestamp(DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss"));
    }


    private void resolveEditSaveAction() {
        // Clicks are ignored while a server save is in flight.
        if (vProgress.getVisibility() == View.VISIBLE) {
            return;
        }
        // The save control's visibility is the only mode flag: visible means save, otherwise enter
        // edit mode.
        boolean isSaveAction = vSave.getVisibility() == View.VISIBLE;
        if (isSaveAction) {
            performSaveAction();
        } else {
            enableControls(true);
            // Link-like types swap the read-only text for the edit text; plain text just uses the
            // field enabled by enableControls(true).
            switch (dataType) {
                case "URL":
                case "Email":
                case "Telephone":
                    etCustomFieldValue.setVisibility(View.VISIBLE);
                    tvCustomFieldValue.setVisibility(View.GONE);
                    break;
                case "Barcode":
                    // Request code 525 plus a position let the activity route the scan result
                    // back; -1 means a top-level field, located by its index in the task's list.
                    customViewListener.setBarcodeRequestCode(525);
                    int position = getConditionalItemPosition();

                    if (position == -1) {
                        position = task.getFields().getCustom_field().indexOf(customField);
                        customViewListener.setCustomFieldPosition(position);
                    } else {
                        customViewListener.setConditionalItemPosition(parentItemPosition ,childItemposition, position);
                    }

                    customViewListener.scanBarcodePopup(Restring.getString(activity, R.string.add_barcode));
                    // Typing stays off until the scan returns through addBarcode or the user
                    // chooses addBarcodeManually.
                    etCustomFieldValue.setEnabled(false);
                    break;
            }
        }
    }

    private void enableControls(boolean enable) {
        etCustomFieldValue.setEnabled(enable);
        vProgress.setVisibility(View.GONE);

        if (enable) {
            etCustomFieldValue.setVisibility(View.VISIBLE);
            etCustomFieldValue.requestFocus();
            // Places the cursor after the existing text.
            etCustomFieldValue.setSelection(etCustomFieldValue.getText().length());
            vEdit.setVisibility(View.GONE);
            vSave.setVisibility(View.VISIBLE);
            rlEdit.setVisibility(View.GONE);
            Utils.showSoftKeyboard(activity, etCustomFieldValue);
        } else {
            switch (dataType) {
                case "URL":
                case "Email":
                case "Telephone":
                    etCustomFieldValue.setVisibility(View.GONE);
                    tvCustomFieldValue.setText(etCustomFieldValue.getText().toString());
                    tvCustomFieldValue.setVisibility(View.VISIBLE);
                    // With a value, link-like types hide the edit tile so a tap on the value opens
                    // the app; it is shown only when editable and empty.
                    if (task.isEditable(customField, isEditTask) && etCustomFieldValue.getText().toString().isEmpty()) {
                        rlEdit.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    if (task.isEditable(customField, isEditTask)) {
                        rlEdit.setVisibility(View.VISIBLE);
                    }
                    break;
            }
            vSave.setVisibility(View.GONE);
            vEdit.setVisibility(View.VISIBLE);
            Utils.hideSoftKeyboard(activity, etCustomFieldValue);
        }
    }

    private void performSaveAction() {
        // Unchanged text simply leaves edit mode with no save or status change.
        String data = Utils.get(etCustomFieldValue);
        if (data.equals(lastData)) {
            enableControls(false);
            return;
        }
        // Invalid input shows a snackbar and keeps edit mode open.
        if (!isValid(data)) return;
        // On the edit-task screen the value is committed in memory only; event is not changed
        // here.
        if (isEditTask) {
            lastData = data;
            customField.setFleet_data(data);
            customField.setData(data);
            customField.setNeedsUpdate(false);
            enableControls(false);
        } else {
            // When caching is required the value goes straight to Realm instead of the server.
            if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
                updateCustomFieldAndDb(data);
            } else {
                // Hides save and disables input so resolveEditSaveAction ignores clicks until a
                // callback returns.
                vSave.setVisibility(View.GONE);
                vProgress.setVisibility(View.VISIBLE);
                etCustomFieldValue.setEnabled(false);
                event = Constants.ActionEvent.UPDATING;

                // data is captured here and reused by the callbacks, so later typing does not
                // change what gets committed.
                MultipartParams params = new MultipartParams.Builder()
                        .add("access_token", Dependencies.getAccessToken(activity))
                        .add("custom_field_label", Utils.assign(customField.getParentLabel(), customField.getLabel()))
                        .add("data", data)
                        .add("job_id", task.getJob_id())
                        .add("lat", LocationUtils.getLATITUDE(activity))
                        .add("lng", LocationUtils.getLONGITUDE(activity))
                        .add("child_label", customField.getChildLabel())
                        .add("item_label", customField.getLabel())
                        .build();
                RestClient.getApiInterface(activity).updateCustomFields(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        // Success commits the value, clears update and sync flags, refreshes the
                        // required marker and updates the stored task if it exists.
                        event = Constants.ActionEvent.SUCCESSFUL;
                        lastData = data;
                        customField.setFleet_data(data);
                        customField.setData(data);
                        customField.setNeedsUpdate(false);
                        customField.setNeedsSync(false);

                        tvRequired.setVisibility(task.isShowRequired(customField, isEditTask) ? View.VISIBLE : View.GONE);
                        enableControls(false);
                        RealmOperations.updateTaskIfExist(activity, task);
                    }

                    @Override
                    public void failure(APIError error) {
                        // Failure reports FAILED unless the status code qualifies for caching, in
                        // which case the value is stored locally and reported as SUCCESSFUL.
                        event = Constants.ActionEvent.FAILED;
                        enableControls(false);
                        if (AppManager.getInstance().isCachingRequiredForTask(activity, error.getStatusCode())) {
                            event = Constants.ActionEvent.SUCCESSFUL;
                            updateCustomFieldAndDb(data);
                        }

                        // A response flagged as job-removed tells the listener the task was
                        // deleted.
                        UniversalPojo universalPojo = (UniversalPojo) error.toResponseModel(UniversalPojo.class);
                        if (universalPojo != null && activity != null) {
                            if (universalPojo.isJobRemoved()) {
                                customViewListener.onTaskDeleted(error.getMessage());
                            }
                        }
                    }
                });
            }
        }
    }


    /**
     * Commits locally and marks the field for later sync.
     */
    private void updateCustomFieldAndDb(String data) {
        enableControls(false);
        customField.setFleet_data(data);
        customField.setData(data);
        customField.setNeedsUpdate(false);
        // needsSync is computed before lastData is overwritten, so it is true only when the value
        // differs from the previous commit.
        customField.setNeedsSync(!data.equals(lastData));
        customField.setUpdatedTimestamp(DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss"));
        lastData = data;
        tvRequired.setVisibility(task.isShowRequired(customField, isEditTask) ? View.VISIBLE : View.GONE);
        RealmOperations.updateRealmDatabase(activity, task);
    }


    /**
     * Empty input is always valid so a value can be cleared; types without a case here accept
     * anything.
     */
    private boolean isValid(String input) {
        if (input.isEmpty()) return true;
        boolean isValid = true;
        String error = null;
        switch (Utils.assign(customField.getData_type(), "Text")) {
            case "Number":
                if (!(isValid = Utils.isNumeric(input)))
                    error = Restring.getString(activity, R.string.enter_numeric_values_only);
                break;
            case "Email":
                if (!(isValid = Utils.isEmailValid(input)))
                    error = Restring.getString(activity, R.string.please_enter_valid_email_text);
                break;
            case "URL":
                if (!(isValid = Utils.isUrlValid(input)))
                    error = Restring.getString(activity, R.string.url_is_not_valid);
                break;
            case "Telephone":
                if (!(isValid = Utils.isValidPhoneNumber(input)))
                    error = Restring.getString(activity, R.string.invalid_phone_number);
                break;
        }
        if (!isValid) Utils.snackBar(activity, error, 0);
        return isValid;
    }


    @Override
    public Constants.ActionEvent getStatus() {
        return event;
    }

    @Override
    public void reflect(CustomField customField) {
        this.customField = customField;
    }

    /**
     * setText fires onTextChanged, which shows save and mirrors the value into the field;
     * performSaveAction then saves unless it equals lastData.
     */
    public void addBarcode(String value) {
        etCustomFieldValue.setText(value);
        etCustomFieldValue.setSelection(etCustomFieldValue.getText().length());
        performSaveAction();
    }

    /**
     * Enables typing for a barcode without calling enableControls, so the edit tile keeps its
     * current visibility.
     */
    public void addBarcodeManually() {
        etCustomFieldValue.setEnabled(true);
        etCustomFieldValue.requestFocus();
        vEdit.setVisibility(View.GONE);
        vSave.setVisibility(View.VISIBLE);
        Utils.showSoftKeyboard(activity, etCustomFieldValue);

    }

    @Override
    public View getItemView() {
        return view;
    }

    @Override
    public Object getView(){
        return this;
    }

    /**
     * Finds this field inside a conditional parent: a top-level field with child items whose label
     * matches this field's parent label, then a child whose value matches the child label,
     * ignoring case.
     */
    private int getConditionalItemPosition(){
        int position = -1;

        for (int i = 0; i < task.getFields().getCustom_field().size(); i++){
            CustomField customField = (CustomField) task.getFields().getCustom_field().get(i);
            // parentItemPosition is set on a label match even when no child matches; with several
            // matches the last one wins.
            if(Utils.hasData(customField.getChildItemList()) && this.customField.getParentLabel() != null && customField.getLabel().equalsIgnoreCase(this.customField.getParentLabel())){
                parentItemPosition = i;
                for(int j = 0; j < customField.getChildItemList().size(); j++){
                    if(!Utils.isEmpty(this.customField.getChildLabel()) && ((ChildItem) customField.getChildItemList().get(j)).getValue().equalsIgnoreCase(this.customField.getChildLabel())){
                        childItemposition = j;
                        // indexOf gives this field's place in the child's item list, or -1 if it
                        // is not found there.
                        position = ((ChildItem) customField.getChildItemList().get(j)).getItems().indexOf(this.customField);
                    }
                }
            }
        }

        return position;
    }
}
