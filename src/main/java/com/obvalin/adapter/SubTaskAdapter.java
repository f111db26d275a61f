/*
 * Renders a table custom field as a list of rows, one per BodyList. TableField draws every cell
 * except the status column, which drives Complete and Cancel buttons or a completed or cancelled
 * badge with an undo control. A tap writes the status code ("1" completed, "2" cancelled, "0"
 * reverted) into the in-memory row. In edit mode it then only rewrites the field's serialized
 * fleet data. Otherwise it saves the change, to Realm when the task needs caching or else to the
 * server, which falls back to Realm or restores the old value on failure. hitCount tracks saves in
 * flight for getStatus. Cells are matched to head by index, so each row must line up with head.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.obvalin.R;
import com.obvalin.activities.SubTaskActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.customview.TableField;
import com.obvalin.database.RealmOperations;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.BodyList;
import com.obvalin.model.CustomField;
import com.obvalin.model.subtask.Body;
import com.obvalin.model.subtask.Head;
import com.obvalin.model.subtask.TableData;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class SubTaskAdapter extends RecyclerView.Adapter<SubTaskAdapter.ViewHolder> {

    /**
     * Column descriptors in cell order: cell i of every row is typed by head.get(i).
     */
    private final List<Head> head;
    private Context context;
    private List<BodyList> bodyList;
    private SubTaskActivity activity;
    private final String TAG = SubTaskAdapter.class.getSimpleName();
    /**
     * Set to UPDATING, SUCCESSFUL or FAILED as a save moves through performSaveAction.
     */
    private Constants.ActionEvent event;
    /**
     * Incremented once per performSaveAction. Decremented when that save ends, by server success,
     * by a local write in updateDatabase, or by reverting after a failure.
     */
    private int hitCount;
    private boolean isEditTask = false;
    /**
     * Handed to every TableField render. It stays null until upDateAdapter supplies one.
     */
    private LinkedTreeMap<String, String> linkedTreeMap;


    public SubTaskAdapter(Activity activity, List<BodyList> bodyList, List<Head> head, boolean isEditTask) {
        this.bodyList = bodyList;
        this.head = head;
        this.isEditTask = isEditTask;
        this.activity = ((SubTaskActivity) activity);
    }

    /**
     * Replaces the rows and map but redraws only the given position. Other rows keep their old
     * views until they are rebound.
     */
    public void upDateAdapter(Activity activity, List<BodyList> bodyList, LinkedTreeMap<String, String> linkedTreeMap, int position) {
        this.bodyList = bodyList;
        this.linkedTreeMap = linkedTreeMap;
        notifyItemChanged(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept for the Restring lookups in onBindViewHolder, which runs only after a holder has
        // been created.
        context = parent.getContext();
        View itemView = LayoutInflater.from(context).inflate(R.layout.layout_subtask_item, null);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        List<Body> items = bodyList.get(position);
        // In edit mode, each cell is stamped with the index of the row it belongs to before
        // rendering.
        if (isEditTask) {
            for (int i = 0; i < items.size(); i++) {
                Body body = items.get(i);
                body.setPosition(position);
            }
        }

        // Holders are recycled, so the cell views added for a previous row must be removed first
        // or they would pile up.
        holder.llTableFields.removeAllViews();
        holder.btnComplete.setText(Restring.getString(context, R.string.complete));
        holder.btnCancel.setText(Restring.getString(context, R.string.cancel));

        // Reads head.get(i) for each cell, so a row with more cells than head has columns throws.
        for (int i = 0; i < items.size(); i++) {
            if (!Utils.assign(head.get(i).getType()).equalsIgnoreCase("status")) {
                View formItemView = new TableField(activity).render(items.get(i), head.get(i), isEditTask, linkedTreeMap);
                holder.llTableFields.addView(formItemView);
            } else {
                // Status column: "1" = completed, "2" = cancelled, anything else = pending
                if (isEditTask) {
                    // getVal("") returns the status code that selects the display: "1" shows the
                    // green completed badge, "2" the cancelled badge, anything else the Complete
                    // and Cancel buttons.
                    switch (items.get(i).getVal("")) {
                        case "1":
                            holder.linearTaskCompleted.setVisibility(View.VISIBLE);
                            holder.llCompleteCancel.setVisibility(View.GONE);
                            holder.btnAction.setBackgroundResource(R.drawable.table_action_completed_button_background);
                            holder.btnAction.setText(Restring.getString(activity, R.string.completed));
                            break;
                        case "2":
                            holder.linearTaskCompleted.setVisibility(View.VISIBLE);
                            holder.llCompleteCancel.setVisibility(View.GONE);
                            holder.btnAction.setBackgroundResource(R.drawable.table_action_button_background);
                            holder.btnAction.setText(Restring.getString(activity, R.string.canceled_text));
                            break;
                        default:
                            holder.llCompleteCancel.setVisibility(View.VISIBLE);
                            holder.linearTaskCompleted.setVisibility(View.GONE);
                            break;
                    }
                } else {
                    // Outside edit mode, the same three-way display applies only when the current
                    // task is editable for this field.
                    if (activity.getCurrentTask().isEditable(activity.getCurrentTaskCustomField(), isEditTask)) {

                        switch (items.get(i).getVal("")) {
                            case "1":
                                holder.linearTaskCompleted.setVisibility(View.VISIBLE);
                                holder.llCompleteCancel.setVisibility(View.GONE);
                                holder.btnAction.setBackgroundResource(R.drawable.table_action_completed_button_background);
                                holder.btnAction.setText(Restring.getString(activity, R.string.completed));
                                break;
                            case "2":
                                holder.linearTaskCompleted.setVisibility(View.VISIBLE);
                                holder.llCompleteCancel.setVisibility(View.GONE);
                                holder.btnAction.setBackgroundResource(R.drawable.table_action_button_background);
                                holder.btnAction.setText(Restring.getString(activity, R.string.canceled_text));
                                break;
                            default:
                                holder.llCompleteCancel.setVisibility(View.VISIBLE);
                                holder.linearTaskCompleted.setVisibility(View.GONE);
                                break;
                        }

                    } else {
                        // For a task that is not editable, both controls start hidden. A completed
                        // task then shows the badge without undo for rows marked "1" or "2", and
                        // hides it for pending rows.
                        holder.llCompleteCancel.setVisibility(View.GONE);
                        holder.linearTaskCompleted.setVisibility(View.GONE);
                        if (activity.getCurrentTask().isCompleted()) {
                            holder.rlUndo.setVisibility(View.GONE);
                            holder.linearTaskCompleted.setVisibility(View.VISIBLE);
                            switch (items.get(i).getVal("")) {
                                case "1":
                                    holder.btnAction.setBackgroundResource(R.drawable.table_action_completed_button_background);
                                    holder.btnAction.setText(Restring.getString(activity, R.string.completed));
                                    break;
                                case "2":
                                    holder.btnAction.setBackgroundResource(R.drawable.table_action_button_background);
                                    holder.btnAction.setText(Restring.getString(activity, R.string.canceled_text));
                                    break;
                                default:
                                    holder.linearTaskCompleted.setVisibility(View.GONE);
                                    break;
                            }
                        }
                    }
                }

            }

            // Any cell flagged editable hides both status controls. This check runs after each
            // cell, so one editable cell anywhere in the row overrides the status display.
            if (items.get(i).isEditable()) {
                holder.llCompleteCancel.setVisibility(View.GONE);
                holder.linearTaskCompleted.setVisibility(View.GONE);
            }

        }
    }


    @Override
    public int getItemCount() {
        return bodyList.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private LinearLayout llTableFields;
        private LinearLayout linearTaskCompleted, llCompleteCancel;
        private final Button btnComplete, btnCancel, btnAction;
        private final RelativeLayout rlUndo;


        ViewHolder(View view) {
            super(view);
            llTableFields = view.findViewById(R.id.llTablesItems);
            linearTaskCompleted = view.findViewById(R.id.linearTaskCompleted);
            llCompleteCancel = view.findViewById(R.id.llCompleteCancel);
            btnComplete = view.findViewById(R.id.btnComplete);
            btnCancel = view.findViewById(R.id.btnCancel);
            btnAction = view.findViewById(R.id.btnAction);
            rlUndo = view.findViewById(R.id.rlRevert);
            btnComplete.setOnClickListener(this);
            btnCancel.setOnClickListener(this);
            rlUndo.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Log.d(TAG, "onClick " + getAdapterPosition() + " ");
            int current_position = getAdapterPosition();
            // NO_POSITION means the holder is no longer bound to a row, for example while it is
            // being removed, so there is no row to update.
            if (current_position == RecyclerView.NO_POSITION) {
                return;
            }
            BodyList rowItem = bodyList.get(current_position);
            // The previous status is captured before it is overwritten, so a failed server save
            // can put it back.
            String old_data = rowItem.get(getStatusPosition(bodyList.get(current_position))).getVal("");
            Bundle bundle = new Bundle();
            switch (v.getId()) {
                case R.id.btnComplete:
                    try {
                        bundle.putString("action", "COMPLETED");
                        // The in-memory row is updated first so the redraw shows the new state
                        // before any save finishes.
                        bodyList.get(current_position).get(getStatusPosition(bodyList.get(current_position))).setVal("1");
                        // In edit mode the change is mirrored into the activity's table data and
                        // serialized into fleet_data, then the method returns. This skips
                        // performSaveAction and the analytics event. If the mirroring throws,
                        // control falls through to a normal save.
                        if (isEditTask) {
                            TableData updatedSubTask;
                            try {
                                updatedSubTask = activity.getSubTasks();
                                updatedSubTask.getBody().get(current_position).get(getStatusPosition(bodyList.get(current_position))).setVal("1");
                                activity.getCurrentTaskCustomField().setFleet_data(new Gson().toJson(updatedSubTask));
                                notifyDataSetChanged();
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // getStatusPosition picks the column. For example, completing row 2 of a
                        // table whose status column is index 3 saves row=2, col=3, value "1".
                        performSaveAction(getStatusPosition(bodyList.get(current_position)), current_position, "1", old_data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.btnCancel:
                    try {
                        bundle.putString("action", "CANCELLED");
                        bodyList.get(current_position).get(getStatusPosition(bodyList.get(current_position))).setVal("2");
                        if (isEditTask) {
                            TableData updatedSubTask;
                            try {
                                updatedSubTask = activity.getSubTasks();
                                updatedSubTask.getBody().get(current_position).get(getStatusPosition(bodyList.get(current_position))).setVal("2");
                                activity.getCurrentTaskCustomField().setFleet_data(new Gson().toJson(updatedSubTask));
                                notifyDataSetChanged();
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        performSaveAction(getStatusPosition(bodyList.get(current_position)), current_position, "2", old_data);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.rlRevert:
                    try {
                        bundle.putString("action", "INITIAL");
                        bodyList.get(current_position).get(getStatusPosition(bodyList.get(current_position))).setVal("0");
                        if (isEditTask) {
                            TableData updatedSubTask;
                            try {
                                updatedSubTask = activity.getSubTasks();
                                updatedSubTask.getBody().get(current_position).get(getStatusPosition(bodyList.get(current_position))).setVal("0");
                                activity.getCurrentTaskCustomField().setFleet_data(new Gson().toJson(updatedSubTask));
                                notifyDataSetChanged();
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        performSaveAction(getStatusPosition(bodyList.get(current_position)), current_position, "0", old_data);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
            // Logged only for taps that reach this point; edit-mode taps returned earlier.
            AppManager.getInstance().logFirebaseEvent("custom_field_table_status", bundle);
            notifyDataSetChanged();


        }
    }

    /**
     * Saves one cell change and keeps hitCount balanced on every path. The caching path writes
     * locally right away without a network call. Otherwise the server is updated with the field
     * label, job id, row, column and the device's current location.
     */
    private void performSaveAction(final int col, final int row, final String value, final String oldValue) {
        hitCount++;
        this.event = Constants.ActionEvent.UPDATING;
        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            updateDatabase(value, row, col);

            // Row and column are passed to Realm as strings, built by concatenating with "".
            RealmOperations.updateSubTask(activity, activity.getCurrentTaskCustomField().getLabel(), activity.getCurrentTask().getJob_id(), value, row + "", col + "");
        } else {
            Call<CommonResponse> call = RestClient.getApiInterface(activity).updateTableFields(new CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(activity))
                    .add("custom_field_label", activity.getCurrentTaskCustomField().getLabel())
                    .add("data", value)
                    .add("job_id", activity.getCurrentTask().getJob_id())
                    .add("row", row)
                    .add("col", col)
                    .add("lat", LocationUtils.getLATITUDE(activity))
                    .add("lng", LocationUtils.getLONGITUDE(activity))
                    .build().getMap());
            call.enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
                @Override
                public void success(CommonResponse responseBody) {
                    // On success the value is mirrored into the activity's table data and
                    // fleet_data, the same as updateDatabase does, but the task is not written to
                    // Realm here.
                    event = Constants.ActionEvent.SUCCESSFUL;
                    TableData updatedSubTask;
                    try {
                        updatedSubTask = activity.getSubTasks();
                        updatedSubTask.getBody().get(row).get(col).setVal(value);
                        activity.getCurrentTaskCustomField().setFleet_data(new Gson().toJson(updatedSubTask));
                        Log.e(TAG, "performSaveAction: " + updatedSubTask);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    hitCount--;
                }

                @Override
                public void failure(APIError error) {
                    // When the error's status code calls for caching, the change is kept and
                    // stored locally as if offline, so the in-memory value is not reverted.
                    if (AppManager.getInstance().isCachingRequiredForTask(activity, error.getStatusCode())) {
                        // updateDatabase already decrements hitCount
                        updateDatabase(value, row, col);
                        RealmOperations.updateSubTask(activity, activity.getCurrentTaskCustomField().getLabel(), activity.getCurrentTask().getJob_id(), value, row + "", col + "");
                    } else {
                        event = Constants.ActionEvent.FAILED;
                        // Otherwise the cell goes back to oldValue and the list is redrawn, which
                        // restores the buttons the row had before the tap.
                        bodyList.get(row).get(col).setVal(oldValue);
                        notifyDataSetChanged();
                        hitCount--;
                    }
                }
            });
        }

    }

    /**
     * Writes the value into the activity's table data and reserializes it into the current field's
     * fleet_data. It then puts that field back into the task's custom field list, replacing the
     * first entry with the same label, and persists the whole task to Realm. This also decrements
     * hitCount, so callers must not decrement again.
     */
    private void updateDatabase(String value, int row, int col) {
        this.event = Constants.ActionEvent.SUCCESSFUL;

        CustomField customField = activity.getCurrentTaskCustomField();
        TableData updatedSubTask;
        try {
            updatedSubTask = activity.getSubTasks();
            updatedSubTask.getBody().get(row).get(col).setVal(value);
            customField.setFleet_data(new Gson().toJson(updatedSubTask));
            Log.e(TAG, "performSaveAction: " + updatedSubTask);
        } catch (Exception e) {
            e.printStackTrace();
        }

        hitCount--;

        ArrayList<CustomField> customFields = activity.getCurrentTask().getFields().getCustom_field();
        for (int i = 0; i < customFields.size(); i++) {
            if (customFields.get(i).getLabel().equals(customField.getLabel())) {
                customFields.set(i, customField);
                Log.e(TAG, "CustomField Changed");
                break;
            }
        }
        RealmOperations.updateRealmDatabase(activity, activity.getCurrentTask());
    }

    /**
     * True while at least one save started by performSaveAction has not yet finished.
     */
    public boolean getStatus() {
        return hitCount > 0;
    }

    /**
     * Returns the first column index, within the row's size, whose head type is "status"
     * (case-insensitive). It returns 0 when no such column exists.
     */
    private int getStatusPosition(List<Body> data) {
        int pos = 0;
        for (int i = 0; i < data.size(); i++) {
            if (Utils.assign(head.get(i).getType()).equalsIgnoreCase("status")) {
                pos = i;
                break;
            }
        }
        return pos;
    }


}
