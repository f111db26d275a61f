/*
 * Renders a checklist or table custom field as a tappable row that opens a separate screen to edit
 * its items. On a click it bundles the field, the task and the edit-task flag. It then tells the
 * listener where the field sits: its index among the task's top-level custom fields, or, for a
 * field nested under a parent's child item, the parent, child and item indexes. Finally it starts
 * SubTaskActivity for the "Table" data type and CheckListActivity otherwise, each under its own
 * request code. render and updateCustomField refresh the required label.
 */
package com.obvalin.customview;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.activities.CheckListActivity;
import com.obvalin.activities.EditTaskActivity;
import com.obvalin.activities.SubTaskActivity;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;
import com.obvalin.listener.CustomViewListener;
import com.obvalin.model.ChildItem;
import com.obvalin.model.CustomField;
import com.obvalin.model.Task;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

public class CustomFieldCheckList implements View.OnClickListener, CustomField.Listener {
    private final String TAG = getClass().getSimpleName();
    private CustomField customField;
    private Activity activity;
    private Task task;
    private TextView tvRequired,tvCustomFieldLabel;
    private View view;
    private boolean isEditTask = false;
    private RelativeLayout rlCheckList;
    /**
     * customFieldLabel and childLabel are set only by the three-argument constructor; childLabel
     * is matched against a child item's value to locate a nested field.
     */
    private String customFieldLabel, childLabel;
    /**
     * These two indexes are written by getConditionalItemPosition and read by onClick right after
     * it runs.
     */
    private int parentItemPosition;
    private int childItemposition;
    private CustomViewListener customViewListener;
    private Constants.ActionEvent event;

    public CustomFieldCheckList(CustomViewListener customViewListener, String customFieldLabel, String childLabel) {
        this(customViewListener);
        this.customFieldLabel = customFieldLabel;
        this.childLabel = childLabel;
    }

    public CustomFieldCheckList(CustomViewListener customViewListener) {
        // The listener must be an Activity for this cast to succeed; a null listener returns early
        // and leaves the views null, so render would fail.
        this.activity = (Activity) customViewListener;
        if (this.activity == null)
            return;
        this.customViewListener = customViewListener;
        if (customViewListener instanceof EditTaskActivity)
            this.isEditTask = true;
        this.task = customViewListener.getCurrentTask();
        view = LayoutInflater.from(activity).inflate(R.layout.layout_custom_field_checklist, null);
        tvCustomFieldLabel = (TextView) view.findViewById(R.id.tvCustomFieldLabel);
        tvRequired = (TextView) view.findViewById(R.id.tvRequired);
        tvRequired.setText(Restring.getString(activity, R.string.required));
        rlCheckList = (RelativeLayout) view.findViewById(R.id.rlCheckList);
    }

    @Override
    public View render(CustomField customField) {
        this.customField = customField;
        customField.setListener(this);
        tvCustomFieldLabel.setText(customField.getLabelName(activity));
        setRequiredField();
        rlCheckList.setOnClickListener(this);
        return view;
    }

    public void updateCustomField(CustomField customField) {
        // Refreshes the required label for the new field data without touching the label text or
        // the click listener.
        this.customField = customField;
        setRequiredField();
    }

    private void setRequiredField() {
        tvRequired.setVisibility(task.isShowRequired(customField, isEditTask) ? View.VISIBLE : View.GONE);
    }

    @Override
    public Constants.ActionEvent getStatus() {
        return this.event;
    }

    @Override
    public Object getView() {
        return this;
    }

    @Override
    public void reflect(CustomField customField) {
        this.customField = customField;
    }

    @Override
    public void onClick(View v) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(CustomField.class.getName(), customField);
        bundle.putBoolean("is_edit_task", isEditTask);
        bundle.putParcelable(Task.class.getName(), task);
        // A result of -1 means no conditional position was found, so the field is reported by its
        // top-level index instead.
        int listPosition = getConditionalItemPosition();
        if (listPosition == -1) {
            // indexOf gives -1 if the field is not in the top-level list.
            int customFieldPosition = task.getFields().getCustom_field().indexOf(customField);
            customViewListener.setCustomFieldPosition(customFieldPosition);
        } else {
            customViewListener.setConditionalItemPosition(parentItemPosition, childItemposition, listPosition);
        }
        // The data type comparison is case-sensitive, so only exactly "Table" opens
        // SubTaskActivity.
        if (customField.getData_type().equals("Table"))
            Transition.transitForResult(activity, SubTaskActivity.class, 521, bundle);
        else
            Transition.transitForResult(activity, CheckListActivity.class, 517, bundle);
    }

    @Override
    public View getItemView() {
        return view;
    }

    /**
     * Finds this field's index inside the child item of its parent field matching childLabel,
     * or -1 if it is not a conditional item.
     */
    private int getConditionalItemPosition() {
        // The loops do not break, so a later matching parent or child overwrites earlier results.
        // For example, a parent at index 2, a child whose value is "Yes" at index 1, and this
        // field third in that child's items give parentItemPosition 2, childItemposition 1 and a
        // result of 2.
        int pos = -1;
        for (int i = 0; i < task.getFields().getCustom_field().size(); i++) {
            CustomField rfield = (CustomField) task.getFields().getCustom_field().get(i);
            if (Utils.hasData(rfield.getChildItemList())) {
                // A field without a parent label never matches, so the method returns -1.
                if (customField.getParentLabel() != null) {
                    if (rfield.getLabel().equalsIgnoreCase(customField.getParentLabel())) {
                        parentItemPosition = i;
                        for (int j = 0; j < rfield.getChildItemList().size(); j++) {
                            // With an empty childLabel, parentItemPosition is still set but pos
                            // stays -1.
                            if (!Utils.isEmpty(childLabel))
                                if (((ChildItem) rfield.getChildItemList().get(j)).getValue().equalsIgnoreCase(childLabel)) {
                                    childItemposition = j;
                                    // If the field is not in the matched child's items, indexOf
                                    // gives -1 and the caller treats the field as top-level.
                                    pos = ((ChildItem) rfield.getChildItemList().get(j)).getItems().indexOf(customField);
                                }
                        }
                    }
                }
            }
        }
        return pos;
    }
}
