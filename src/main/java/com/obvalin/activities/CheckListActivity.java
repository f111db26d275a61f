/*
 * Edits a checklist-type custom field and returns it to the caller. init takes the field, its task
 * and the edit flag from the saved state, or from the intent extras on first launch. The keys are
 * the class names plus "is_edit_task". getChecklist parses the field's JSON into items, which
 * CheckListAdapter displays. On back, the items are serialized into the field's data, and the
 * field is returned with RESULT_OK. Leaving is blocked while the adapter reports a pending update.
 */
package com.obvalin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.supervisorapp.agent.R;
import com.obvalin.adapter.CheckListAdapter;
import com.obvalin.model.CustomField;
import com.obvalin.model.CustomFieldCheckListItem;
import com.obvalin.model.Task;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Log;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

public class CheckListActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = CheckListActivity.class.getName();
    private CheckListAdapter checkListAdapter;
    private ArrayList<CustomFieldCheckListItem> checkListItems;
    private CustomField customField;
    private RecyclerView rvCheckList;
    private boolean isEditTask;
    private Task currentTask;
    private final int iBack = R.id.llBack;

    @Override
    protected void onCreate(Bundle savedI) {
        super.onCreate(savedI);
        setContentView(com.obvalin.R.layout.activity_check_list);
        init(savedI);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llBack:
                performBackAction();
                break;
        }
    }

    private void init(Bundle savedInstanceState) {
        Log.e(TAG, "init");
        if (savedInstanceState == null) {
            // On recreation, the saved bundle written by onSaveInstanceState takes priority; only
            // a fresh launch reads the intent extras.
            savedInstanceState = getIntent().getExtras();
        }
        if (savedInstanceState != null) {
            this.customField = savedInstanceState.getParcelable(CustomField.class.getName());
            this.currentTask = (Task) savedInstanceState.getParcelable(Task.class.getName());
            // A missing flag reads as false, so the checklist opens as not editing.
            this.isEditTask = savedInstanceState.getBoolean("is_edit_task");
        }
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        findViewById(iBack).setOnClickListener(this);
        rvCheckList = findViewById(com.obvalin.R.id.rvCheckList);
        rvCheckList.setLayoutManager(new LinearLayoutManager(this));
        setAdapter();
        // customField must have come from one of the bundles; if it did not, this line throws
        // NullPointerException.
        tvTitle.setText(customField.getLabelName(this));
    }

    public void performBackAction() {
        // While getStatus is true, the user gets a snackbar and the activity stays open, with no
        // result set.
        if (checkListAdapter != null && checkListAdapter.getStatus()) {
            Utils.snackBar(this, getString(com.obvalin.R.string.please_wait_while_updating_data_text), findViewById(com.obvalin.R.id.rlParent), 2);
            return;
        }
        // Gson turns a null list into the text "null", so the data is only overwritten when the
        // list exists.
        String checkListData = new Gson().toJson(checkListItems, new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
        }.getType());
        if (checkListItems != null) {
            // The list written back is the same one handed to the adapter, so it carries whatever
            // state that list holds at exit.
            customField.setData(checkListData);
        }
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable(CustomField.class.getName(), customField);
        Log.e(TAG, "CustomField Sent: " + customField.toString());
        intent.putExtras(bundle);
        // The caller receives RESULT_OK and the field under its class-name key, even when parsing
        // failed and the data is unchanged.
        setResult(-1, intent);
        Transition.exit(this);
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }

    private void setAdapter() {
        try {
            // If parsing throws, checkListItems is never assigned and stays null, so no adapter is
            // set and back returns the field untouched.
            checkListItems = getChecklist(this.customField);
            // Gson returns null for null or empty JSON input, and in that case the list shows no
            // adapter rather than an empty one.
            if (checkListItems != null) {
                checkListAdapter = new CheckListAdapter(this, checkListItems, isEditTask, this.customField);
                rvCheckList.setAdapter(checkListAdapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.snackBar(this, getString(com.obvalin.R.string.parse_problem), findViewById(com.obvalin.R.id.rlParent), 0);
        }
    }

    private ArrayList<CustomFieldCheckListItem> getChecklist(CustomField customField) {
        Log.e(TAG, "CustomField: " + customField.toString());
        Log.e(TAG, "CustomField Data: " + customField.getData());
        // Fleet data wins only when it is non-null and non-empty; for example, fleet_data "" with
        // data "[...]" parses data, and fleet_data "[...]" parses fleet_data.
        if (customField.getFleet_data() == null) {
            return new Gson().fromJson(customField.getData(), new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
            }.getType());
        }
        if (customField.getFleet_data().equalsIgnoreCase("")) {
            return new Gson().fromJson(customField.getData(), new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
            }.getType());
        }
        return new Gson().fromJson(customField.getFleet_data(), new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
        }.getType());
    }

    public CustomField getCurrentTaskCustomField() {
        return customField;
    }

    public Task getCurrentTask() {
        return currentTask;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys match the ones init reads, so recreation restores the same field, task and
        // flag.
        outState.putParcelable(Task.class.getName(), this.currentTask);
        outState.putParcelable(CustomField.class.getName(), this.customField);
        outState.putBoolean("is_edit_task", this.isEditTask);
        super.onSaveInstanceState(outState);
    }
}
