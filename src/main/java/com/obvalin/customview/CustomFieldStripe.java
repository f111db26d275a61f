/*
 * Inflates the checklist layout for a task details screen and keeps the current task taken from
 * the TaskDetailsActivity that created it; render returns that same inflated view.
 */
package com.obvalin.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.appdata.Constants;
import com.obvalin.model.CustomField;
import com.obvalin.model.Task;

@SuppressLint("InflateParams")
class CustomFieldStripe {

    private TaskDetailsActivity activity;
    private Task task;
    private View view;
    private CustomField customField;
    private Constants.ActionEvent event;

    private RelativeLayout rlCheckList;
    private TextView tvCustomFieldLabel;
    private TextView tvRequired;
    private final String TAG = getClass().getSimpleName();

    public CustomFieldStripe(Context context) {
        // The context must be a TaskDetailsActivity, because the cast throws otherwise; a null
        // context returns before the task and view are set.
        this.activity = ((TaskDetailsActivity) context);
        if (activity == null) return;
        this.task = activity.getCurrentTask();

        view = LayoutInflater.from(context).inflate(R.layout.layout_custom_field_checklist, null);
    }

    /**
     * The argument is not read; the view inflated in the constructor is returned unchanged.
     */
    public View render(CustomField customField) {
        return view;
    }

    /**
     * Enable/Disable the check list layout in the stripe
     *
     * @param enable true for enable
     */
    private void enableControls(boolean enable) {
        rlCheckList.setEnabled(enable);
    }


    public CustomField getCurrentCustomFields() {
        return this.customField;
    }
}
