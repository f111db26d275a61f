/*
 * Shows one task to the driver and drives its status changes. A status change runs through
 * getUpdatableCustomFields, which gathers edited custom fields for the request, then updateTask,
 * which records a history entry, syncs the task into parentTasksList and the app manager, and
 * picks the next pending task. checkNextOption then opens the earnings screen, the invoice or the
 * next job, or goes back, or re-renders. Tasks load from the Realm cache or the server depending
 * on whether caching is required, and remote notifications reload or close the screen. Every exit
 * goes through performBackAction, which packs reloadTasksList, taskDeleted, isTaskStatusChanged
 * and shouldAPiHit into the result intent.
 */
package com.obvalin.activities;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.widget.NestedScrollView;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.dialog.OtpDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.listener.CustomViewListener;
import com.obvalin.location.LocationFetcher;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.AppNotification;
import com.obvalin.model.ChildItem;
import com.obvalin.model.CustomField;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.JobEarningsReport;
import com.obvalin.model.Task;
import com.obvalin.model.TaskHistory;
import com.obvalin.model.offlinedatabase.RealmTask;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import io.realm.RealmResults;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance receives map, signature, notification dialog, seek bar, media completion, custom
 * view, popup menu and location callbacks, so all of them share the fields below, above all
 * currentTask.
 */
public class TaskDetailsActivity extends BaseActivity implements OnMapReadyCallback, View.OnClickListener, SignaturePad.OnSignedListener,
        TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener, CustomViewListener,
        PopupMenu.OnMenuItemClickListener, LocationFetcher.OnLocationChangedListener {
    /**
     * Taken from the runtime class, so a subclass logs under its own simple name.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Public so other code can assign it; onPause cancels it through onDialogCancel so no OTP
     * dialog stays open while the screen is paused.
     */
    public OtpDialog otpDialog;
    /**
     * Returned to the caller as "is_task_status_changed".
     */
    private boolean isTaskStatusChanged;
    /**
     * Returned as "update_all_data". It is set when the task is deleted, on a status change that
     * does not complete the task, and after every successful fetch by id that returns a task.
     */
    private boolean taskDeleted;
    /**
     * Returned as "reload_tasks_list". It is set for pickup/delivery tasks with a linked
     * counterpart and on every status-change notification.
     */
    private boolean reloadTasksList;
    /**
     * Set when a status notification concerns a job other than the one shown.
     */
    private boolean reloadRelatedTask;
    /**
     * While true, back navigation is refused with a "please wait" snackbar.
     */
    private boolean isStatusChangeInProgress;
    /**
     * When it carries formula fields, a successful task opens the earnings screen before anything
     * else.
     */
    private JobEarningsReport jobEarningsReport;
    /**
     * Its OTP setting decides whether the next task may be started automatically in updateTask.
     */
    private FleetInfo fleetInfo;
    /**
     * When true, updateTask never picks a next task, so completion leads to earnings, invoice or
     * back navigation instead.
     */
    private boolean isFilterAvailable;
    /**
     * Returned as "should_api_hit".
     */
    private boolean shouldAPiHit;
    /**
     * Containers that itemAdded inspects to decide whether a "required" label comes back after a
     * deletion.
     */
    private LinearLayout llNotes, llBarcode, llImages;
    private TextView tvNotesRequired, tvBarCodesRequired, tvSignatureRequired, tvImagesRequired;
    /**
     * Tasks of the list this screen was opened from. It is searched for the next pending task and
     * for pending pickups, and updateCurrentTask keeps the shown task's entry current.
     */
    private ArrayList<Task> parentTasksList;

    /**
     * Builds the custom-field payload for a status change. Only SUCCESSFUL and STARTED yield
     * entries: fields marked isBeforeStart go with STARTED, all others with SUCCESSFUL. Each sent
     * field is marked as no longer needing an update, so a second call does not resend it.
     */
    private JSONArray getUpdatableCustomFields(int taskAction) {
        Log.e(TAG, "getUpdatableCustomFields");
        JSONArray customFields = new JSONArray();
        if (taskAction == Constants.TaskStatus.SUCCESSFUL.value
                || taskAction == Constants.TaskStatus.STARTED.value) {
            if (currentTask.hasCustomFields()) {
                List<CustomField> customFields1 = currentTask.getFields().getCustom_field();
                for (CustomField customField : customFields1) {
                    // A field is sent only if it needs an update and its before-start flag matches
                    // the action. For example, a before-start field is skipped on SUCCESSFUL and
                    // an ordinary field is skipped on STARTED.
                    if (customField.needsUpdate() && ((taskAction == Constants.TaskStatus.SUCCESSFUL.value
                            && !customField.isBeforeStart())
                            || (customField.isBeforeStart() && taskAction == Constants.TaskStatus.STARTED.value))) {
                        // The label is chosen by Utils.assign between the parent label and the own
                        // label. The value is chosen among the updated value, fleet_data and the
                        // original data, in that nesting order.
                        String label = Utils.assign(customField.getParentLabel(), customField.getLabel());
                        String data = Utils.assign(customField.getUpdatedValue(), Utils.assign(customField.getFleet_data(), customField.getData()));
                        JSONObject cFieldObj = new JSONObject();
                        try {
                            cFieldObj.put("custom_field_label", label);
                            cFieldObj.put("data", data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Storing the sent value as fleet_data makes it the value shown and reused
                        // later, and clearing needsUpdate stops it from being sent twice.
                        customField.setFleet_data(data);
                        customField.setNeedsUpdate(false);
                        customFields.put(cFieldObj);
                    }
                    // Conditional fields run this block whether or not the parent was sent above,
                    // so pending nested fields of the selected option are still picked up.
                    if (customField.getData_type().equals("Conditional-Dropdown") ||
                            customField.getData_type().equals("Conditional-Checkbox")) {
                        if (Utils.hasData(customField.getFleet_data())) {
                            for (int i = 0; i < customField.getChildItemList().size(); i++) {
                                ChildItem childItem = (ChildItem) customField.getChildItemList().get(i);
                                // Only the child item whose value equals the selected fleet_data,
                                // ignoring case, contributes its nested fields.
                                if (childItem.getValue().equalsIgnoreCase(customField.getFleet_data())) {
                                    for (CustomField customField1 : childItem.getItems()) {
                                        if (customField1.needsUpdate()) {
                                            // The outer check admits only SUCCESSFUL or STARTED,
                                            // so the else branch below handles STARTED. Nested
                                            // entries also carry child_label and item_label.
                                            if (taskAction == Constants.TaskStatus.SUCCESSFUL.value) {

                                                if (!customField1.isBeforeStart()) {

                                                    String child_label = Utils.assign(customField1.getParentLabel(), customField1.getLabel());
                                                    String item_label = customField1.getLabel();
                                                    String item_data = Utils.assign(customField1.getUpdatedValue(), Utils.assign(customField1.getFleet_data(), customField1.getData()));
                                                    JSONObject palieOject = new JSONObject();
                                                    try {
                                                        palieOject.put("data", item_data);
                                                        palieOject.put("custom_field_label", child_label);
                                                        palieOject.put("child_label", customField1.getChildLabel());
                                                        palieOject.put("item_label", item_label);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                    customField1.setFleet_data(item_data);
                                                    customField1.setNeedsUpdate(false);
                                                    customFields.put(palieOject);
                                                }
                                            } else {
                                                if (customField1.isBeforeStart()) {
                                                    String child_label = Utils.assign(customField1.getParentLabel(), customField1.getLabel());
                                                    String item_label = customField1.getLabel();
                                                    String item_data = Utils.assign(customField1.getUpdatedValue(), Utils.assign(customField1.getFleet_data(), customField1.getData()));
                                                    JSONObject palieOject = new JSONObject();
                                                    try {
                                                        palieOject.put("custom_field_label", child_label);
                                                        palieOject.put("data", item_data);
                                                        palieOject.put("child_label", customField1.getChildLabel());
                                                        palieOject.put("item_label", item_label);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    customField1.setFleet_data(item_data);
                                                    customField1.setNeedsUpdate(false);
                                                    customFields.put(palieOject);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }


                }
            }
        }
        // Returns null rather than an empty array when no field qualified.
        return customFields.length() == 0 ? null : customFields;
    }

    /**
     * Loads a task by id. When caching is required it reads the Realm row with the same taskId and
     * parses its stored JSON with Gson. If there is no row, only a "not connected" snackbar
     * appears. Otherwise it asks the server through viewTaskViaId and API failures are ignored.
     */
    private void getTaskById(String taskId) {
        Log.e(TAG, "getTaskById: " + taskId);
        if (getAppManager().isCachingRequiredForTask(TaskDetailsActivity.this)) {
            RealmResults<RealmTask> realmTasks = RealmOperations.getRealmInstance(TaskDetailsActivity.this).where(RealmTask.class).equalTo("taskId", taskId).findAll();
            if (realmTasks == null || realmTasks.isEmpty()) {
                Utils.snackBar(this, Restring.getString(this, R.string.not_connected_to_internet_text), 0);
            } else {
                try {
                    // The row stores the task as a JSON string. A parse error is caught and
                    // logged, leaving currentTask and the screen as they were.
                    JSONObject realmtask = new JSONObject(realmTasks.get(0).getTask());
                    Log.i("realm task", "==" + realmTasks.get(0).getTask());
                    currentTask = new Gson().fromJson(realmtask.toString(), new TypeToken<Task>() {
                    }.getType());
                    render();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {

            CommonParams commonParams = new CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(this))
                    .add("job_id", taskId)
                    .build();
            RestClient.getApiInterface(this)
                    .viewTaskViaId(commonParams.getMap())
                    .enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
                        @Override
                        public void success(CommonResponse commonResponse) {
                            Task[] tasks = commonResponse.toResponseModel(Task[].class);
                            if (tasks != null && tasks.length > 0) {
                                // Only the first returned task is used; it is written back to
                                // Realm if a row for it already exists.
                                currentTask = tasks[0];
                                RealmOperations.updateTaskIfExist(TaskDetailsActivity.this, currentTask);
                                taskDeleted = true;
                            }
                            // render runs even when the response holds no task, redrawing the
                            // previous currentTask.
                            render();
                        }

                        @Override
                        public void failure(APIError error) {

                        }
                    });
        }

    }

    /**
     * Reloads the task from the server after it was changed remotely.
     */
    private void getTaskFromServer(String taskId) {
        Log.e(TAG, "getTaskFromServer: " + taskId);
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", taskId)
                .build();
        // The same request as getTaskById, except the cache is never consulted.
        RestClient.getApiInterface(this)
                .viewTaskViaId(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        Task[] tasks = commonResponse.toResponseModel(Task[].class);
                        if (tasks.length > 0) {
                            currentTask = tasks[0];
                            RealmOperations.updateTaskIfExist(TaskDetailsActivity.this, currentTask);
                            // A driver with an active task leaves once the reloaded task is
                            // completed. With false, performBackAction still sets RESULT_OK but
                            // closes with finish() instead of the shared-element transition.
                            if (getAppManager().getFleetInfo() != null && getAppManager().getFleetInfo().isActiveTask() && currentTask.isCompleted()) {
                                performBackAction(false);
                            } else {
                                render();
                            }
                        }
                    }

                    @Override
                    public void failure(APIError error) {

                    }
                });
    }

    /**
     * Replaces the first list entry with the same job_id by currentTask. It does nothing when the
     * list is empty or has no match.
     */
    private void updateCurrentTask() {
        if (Utils.hasData(parentTasksList)) {
            for (int i = 0; i < parentTasksList.size(); i++) {
                if (parentTasksList.get(i).getJob_id().equals(currentTask.getJob_id())) {
                    parentTasksList.set(i, currentTask);
                    break;
                }
            }
        }
    }

    /**
     * Applies taskAction locally: stores the new status, appends a "state_changed" history entry,
     * reports the last location, then chooses what to show next. When isTaskCompleted is false the
     * screen closes instead.
     */
    private void updateTask(int taskAction, boolean isTaskCompleted) {
        dismissSnackbar();
        currentTask.setJob_status(taskAction + "");
        TaskHistory history = new TaskHistory();
        history.setType("state_changed");
        String status = Restring.getString(this, currentTask.getTaskStatusDescription());
        history.setDescription(status + " " + Restring.getString(this, R.string.at_text));
        // The current local time is formatted as an ISO-style string, then passed through
        // convertToUTC for the history timestamp.
        String localTime = DateUtils.getInstance().getFormattedDate(new Date(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        history.setCreation_datetime(DateUtils.getInstance().convertToUTC(localTime));
        getAppManager().updateTaskStatus(LocationUtils.getLastLatLng(this));
        currentTask.getTask_history().add(history);
        // Syncing before the search below means parentTasksList already holds the updated status,
        // so the just-finished task is filtered out as completed.
        updateCurrentTask();
        getAppManager().setCurrentTask(currentTask);

        // pick the next pending task
        Task nextTask = null;
        // Routed example: the current task A is on route R1 and the pending tasks are [B on R2, C
        // on R1]. B is skipped and C becomes next. A non-routed task takes the first pending task
        // with a different job_id.
        if (!isFilterAvailable && currentTask.isCompleted() && parentTasksList != null && !parentTasksList.isEmpty()) {
            ArrayList<Task> tasks = new ArrayList<>();
            for (Task task : parentTasksList) {
                if (!task.isCompleted()) tasks.add(task);
            }
            for (int i = 0; i < tasks.size(); i++) {
                Task task = tasks.get(i);
                if (currentTask.isRoutedTask()) {
                    if (currentTask.getRoute_id().equalsIgnoreCase(task.getRoute_id()) && task.isRoutedTask()) {
                        nextTask = task;
                        break;
                    }
                } else if (!task.getJob_id().equals(currentTask.getJob_id())) {
                    nextTask = task;
                    break;
                }
            }
        }

        if (!isTaskCompleted) {
            taskDeleted = true;
        }
        // A pickup with a delivery, or a delivery with a pickup, changes its counterpart too, so
        // the list is reloaded.
        if ((currentTask.getTaskType() == Constants.TaskType.PICK_UP && currentTask.hasDelivery())
                || (currentTask.getTaskType() == Constants.TaskType.DELIVERY && currentTask.hasPickup())) {
            reloadTasksList = true;
        }

        if (isTaskCompleted) {
            if (nextTask != null) {
                // The next task starts automatically only if no OTP is required before start, it
                // is not a taxi task, the fleet is on-demand, its next status is "start" and it
                // has no before-start fields. Otherwise checkNextOption decides.
                if (fleetInfo.getVerify_otp_before_job_status() != Constants.TaskStatus.STARTED.value
                        && !nextTask.isTaxiTask() && getFleetInfo().isOnDemand()
                        && nextTask.isNextStatusIsStart() && !isBeforeStartEnable(nextTask)) {
                    changeTaskStatus(nextTask);
                } else {
                    checkNextOption(nextTask);
                }
                // The app manager tracks nextTask on both branches, whether it was started
                // automatically or not.
                getAppManager().setCurrentTask(nextTask);
            } else checkNextOption(null);
        } else performBackAction(true);
    }

    /**
     * For a delivery task outside a route, asks the user to go to a pending pickup first.
     *
     * @return true if a pending pickup was found
     */
    private boolean isPickupAvailable() {
        // Applies only to non-routed deliveries. The dialog is posted to the UI thread and true is
        // returned at once, before the user answers.
        if (!currentTask.isRoutedTask() && parentTasksList != null && !parentTasksList.isEmpty() && currentTask.getTaskType() == Constants.TaskType.DELIVERY) {
            for (Task pTask : parentTasksList) {
                if (pTask.getTaskType() == Constants.TaskType.PICK_UP && !pTask.isCompleted()) {
                    runOnUiThread(() -> askUserToGoToPickup(pTask));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Chooses in fixed priority: earnings screen, invoice, next job, back navigation for a
     * completed task, else re-render. nextTask is passed to earnings and invoice so they can
     * continue to it.
     */
    private void checkNextOption(Task nextTask) {
        if (isOpenEarningScreen()) {
            openEarningsActivity(true, nextTask);
        } else if (isInvoiceAvailable()) {
            showInvoice(false, nextTask);
        } else if (nextTask != null) {
            openNextJob(nextTask);
        } else if (currentTask.isCompleted()) {
            performBackAction(true);
        } else {
            render();
        }
    }

    /**
     * An invoice appears only for a successful task that has one, and only while the device is
     * online.
     */
    private boolean isInvoiceAvailable() {
        return currentTask.isSuccessful() && currentTask.hasInvoice(this) && NetworkUtils.isDeviceOnline(this);
    }

    /**
     * A successful task with formula fields in the earnings report always opens the earnings
     * screen, copying the report totals into driver_job_total when the task already has a total.
     * Without formula fields, rating must be enabled, the task must be an admin task and the
     * device online.
     */
    private boolean isOpenEarningScreen() {
        if (currentTask.isSuccessful()) {
            if (jobEarningsReport != null && (jobEarningsReport.hasFormulaFields() || jobEarningsReport.hasCustomerFormulaFields())) {
                if (currentTask.getDriverJobTotal() != null) {
                    currentTask.setDriver_job_total(jobEarningsReport.getTotal_fields());
                }
                return true;
            }
            return currentTask.isRatingAndCommentEnable() && currentTask.isAdminTask() && NetworkUtils.isDeviceOnline(this);
        }
        return false;
    }

    private void openNextJob(Task nextTask) {
        // Scrolls to the top and clears isSetTaskLocation so the map re-centres on the new task.
        // It re-centres now only when the map is ready, the location button shows and the device
        // is online.
        vScrollTaskDetails.scrollTo(0, 0);
        currentTask = nextTask;
        isSetTaskLocation = false;
        if (googleMap != null && fabCurrentLocation != null && fabCurrentLocation.getVisibility() == View.VISIBLE && NetworkUtils.isDeviceOnline(this)) {
            setTaskLocation();
        }
        render();
    }

    /**
     * Reads a cached task by job id. A missing row or bad JSON raises an exception that is caught,
     * so the method then returns null.
     */
    private Task getPickupTask(String jobid) {
        Task pickTask = null;
        RealmResults<RealmTask> realmTasks = RealmOperations.getRealmInstance(TaskDetailsActivity.this).where(RealmTask.class).equalTo("taskId", jobid).findAll();

        try {
            JSONObject realmtask = new JSONObject(realmTasks.get(0).getTask());
            Log.i("realm task", "==" + realmTasks.get(0).getTask());

            pickTask = new Gson().fromJson(realmtask.toString(), new TypeToken<Task>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pickTask;
    }

    private void askUserToGoToPickup(Task pickupTask) {
        String message = Restring.getString(this, R.string.pickup_not_completed) + " " + Restring.getString(this, R.string.first_text);
        new OptionsDialog.Builder(this).message(message).positiveButton(R.string.go_to_pickup_text).negativeButton(R.string.cancel_text).listener(new OptionsDialog.Listener() {
            @Override
            public void performPositiveAction(int requestCode, Bundle bundle) {
                currentTask = pickupTask;
                render();
            }

            @Override
            public void performNegativeAction(int requestCode, Bundle bundle) {
                // Cancelling clears the loading state and resets the sliders so the driver can try
                // again.
                showLoading(false);
                resetSliders();
            }
        }).build().show();
    }

    /**
     * Closes with the transition, an empty message and no admin-ended flag.
     */
    public void performBackAction(boolean setResult) {
        performBackAction(setResult, "", false);
    }

    /**
     * Checks in order: status change in progress, progress error, uploads running, then an open
     * signature view. An open signature view is hidden and the back press is consumed. With no
     * currentTask nothing is blocked.
     */
    private boolean isRestrictBackScreen() {
        if (currentTask != null) {
            if (isStatusChangeInProgress) {
                Utils.snackBar(this, Restring.getString(this, R.string.please_wait_text));
                return true;
            } else if (showHitsProgressError()) {
                return true;
            } else if (isAppOptionalImageUploading() || isAudioUploading() || isDocumentUploading()
                    || isCustomFieldImageUploading()) {
                return true;
            } else if (vSignatureView != null && vSignatureView.getVisibility() == View.VISIBLE) {
                hideSignatureView();
                return true;
            }
        } else return false;

        return false;
    }

    public void performBackAction(boolean setResult, String message, boolean jobEndedbyAdmin) {
        try {
            // The task is saved to Realm before the blocking checks, so it is stored even when
            // leaving is refused.
            RealmOperations.updateTaskIfExist(this, currentTask);
            dismissSnackbar();
            if (isRestrictBackScreen()) return;

            Utils.hideSoftKeyboard(this);

            Bundle returningBundle = new Bundle();
            // These extras tell the caller what to refresh. "job_status_changed" is added only
            // when an admin ended the job.
            returningBundle.putBoolean("reload_tasks_list", reloadTasksList);
            returningBundle.putBoolean("update_all_data", taskDeleted);
            returningBundle.putBoolean("is_task_status_changed", isTaskStatusChanged);
            returningBundle.putString("delete_message", message);
            returningBundle.putBoolean("should_api_hit", shouldAPiHit);
            if (jobEndedbyAdmin) {
                returningBundle.putString("job_status_changed", message);
            }
            Intent intent = new Intent();
            intent.putExtras(returningBundle);
            this.setResult(RESULT_OK, intent);
            if (getFleetInfo() != null && getFleetInfo().isActiveTask()) {
                // For a driver with an active task, a missing or completed task exits through
                // Transition.exit. Otherwise setResult picks the transition finish over a plain
                // finish.
                if (currentTask == null || currentTask.isCompleted()) Transition.exit(this);
                else if (setResult) supportFinishAfterTransition();
                else finish();
            } else if (setResult) supportFinishAfterTransition();
            else finish();

        } catch (Exception ex) {
            // Any exception still closes the screen.
            supportFinishAfterTransition();
            ex.printStackTrace();
        }
    }

    @Override
    public void onTaskDeleted(String message) {
        // Marking the task deleted makes the caller refresh all data.
        taskDeleted = true;
        performBackAction(true, message, false);
    }

    @Override
    public void onTaskStatusChanged(int status, Bundle bundle) {
        // Set even when the bundle is null, so the list reloads on any status notification.
        reloadTasksList = true;

        if (bundle == null) return;
        AppNotification appNotification = bundle.getParcelable(AppNotification.class.getName());
        // The notification's numeric job id is compared with currentTask's id parsed by
        // Utils.toInt.
        if (appNotification != null && appNotification.getJob_id() == Utils.toInt(currentTask.getJob_id())) {
            // close a sub task or checklist screen opened on top first
            if (getAppManager().getActivity() instanceof SubTaskActivity) {
                ((SubTaskActivity) getAppManager().getActivity()).performBackAction();
            } else if (getAppManager().getActivity() instanceof CheckListActivity) {
                ((CheckListActivity) getAppManager().getActivity()).performBackAction();
            }
            // flag 4: the job was deleted
            if (appNotification.getFlag() == 4) {
                taskDeleted = true;
                Utils.snackBar(this, Restring.getString(this, R.string.this_job_has_been_deleted), 0);
                // Waits 3 seconds, ticking each second with nothing to do, so the snackbar stays
                // readable. Then it dismisses the notification dialog and leaves.
                new CountDownTimer(3000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        getAppManager().dismissNotificationDialog();
                        performBackAction(true);
                    }
                }.start();
            } else {
                // Any other flag for this job reloads it from the server without the cache.
                getTaskFromServer(currentTask.getJob_id());
            }

        } else {
            reloadRelatedTask = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops and the download receiver is unregistered. An exception when it is not
        // registered is caught and logged.
        stopPlayer();
        try {
            unregisterReceiver(mFileDownloadReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (otpDialog != null) {
            otpDialog.onDialogCancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Listens for DownloadManager completions only while the screen is in the foreground,
            // paired with onPause.
            registerReceiver(mFileDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hides a "required" label once an item of that kind exists. After a deletion it shows the
     * label again only if nothing is left and the app-optional field is mandatory.
     */
    public void itemAdded(String flag) {

        switch (flag) {
            case "text_added":
            case "text_updated": {
                tvNotesRequired.setVisibility(View.GONE);
                break;
            }

            case "text_deleted": {
                if (llNotes.getChildCount() == 0) {
                    tvNotesRequired.setVisibility(currentTask.getAppOptionalField("notes").isMandatory() ? View.VISIBLE : View.GONE);
                }
                break;
            }

            case "barcode_added":
            case "barcode_updated": {
                tvBarCodesRequired.setVisibility(View.GONE);
                break;
            }

            case "barcode_deleted": {
                if (llBarcode.getChildCount() == 0) {
                    tvBarCodesRequired.setVisibility(currentTask.getAppOptionalField("barcode").isMandatory() ? View.VISIBLE : View.GONE);
                }
                break;
            }

            case "signature_image_added":
            case "signature_image_updated": {
                tvSignatureRequired.setVisibility(View.GONE);
                break;
            }

            case "image_added":
            case "image_updated": {
                tvImagesRequired.setVisibility(View.GONE);
                break;
            }

            case "image_deleted": {
                // Images check the container's visibility rather than its child count. Signatures
                // have no deleted case here.
                if (llImages.getVisibility() == View.GONE) {
                    tvImagesRequired.setVisibility(currentTask.getAppOptionalField("images").isMandatory() ? View.VISIBLE : View.GONE);
                }
                break;
            }
        }
    }

    private void moveToCurrentPosition() {
        if (googleMap != null) {
            // Centres on LocationUtils' stored coordinates at zoom 13 with a 41.25 degree tilt,
            // animated. It does nothing before the map is ready.
            LatLng latLng = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latLng)
                    .zoom(13)
                    .tilt(41.25f)
                    .build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    private BroadcastReceiver mFileDownloadReceiver;
    private FloatingActionButton fabCurrentLocation;
    /**
     * Package-private and shared by every method here. Loading, notifications, next-task selection
     * and the pickup dialog all replace it.
     */
    Task currentTask;
    /**
     * Cleared when switching tasks so the map is centred on the new task's location again.
     */
    private boolean isSetTaskLocation;
    private GoogleMap googleMap;
    private View vSignatureView;
    private NestedScrollView vScrollTaskDetails;
}
