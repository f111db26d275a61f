/*
 * Drives a task's status changes from the details screen. A slider or button action goes through
 * sendLocationAndChangeTaskStatus, which either hands off to PathUploadReceiver.retrievePaths when
 * the last location upload is stale or calls performChangeTaskStatus right away.
 * performChangeTaskStatus may first require a customer OTP through OtpDialog and checkOtp.
 * changeTaskStatus then runs the pickup, barcode, success-radius and offline-caching checks before
 * it calls the change-status API and updates the Realm copies of the task. The
 * isStatusChangeInProgress flag is shared by all these steps to block double submissions, so each
 * early exit has to release it.
 */
package com.obvalin.activities;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.PopupMenu;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.zxing.integration.android.IntentIntegrator;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.dialog.OtpDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.listener.CustomViewListener;
import com.obvalin.listener.OtpListener;
import com.obvalin.location.LocationFetcher;
import com.obvalin.location.LocationUtils;
import com.obvalin.metering.PathUploadReceiver;
import com.obvalin.metering.utils.MapUtils;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.JobEarningsReport;
import com.obvalin.model.Task;
import com.obvalin.model.UniversalPojo;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Utils;
import java.util.ArrayList;
import java.util.Locale;

public class TaskDetailsActivity extends BaseActivity implements OnMapReadyCallback, View.OnClickListener,
        SignaturePad.OnSignedListener,
        TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener,
        CustomViewListener, PopupMenu.OnMenuItemClickListener, LocationFetcher.OnLocationChangedListener {

    /**
     * The task shown on this screen; its next positive and next negative statuses decide which
     * job_status value is sent.
     */
    Task currentTask;

    private TextView tvLoadingText;

    /**
     * Set to the current job id each time the OTP dialog is opened.
     */
    String currentTaskJobId;
    /**
     * Guard against overlapping status changes: changeTaskStatus returns at once while it is true,
     * and the success, failure and early-exit paths reset it.
     */
    private boolean isStatusChangeInProgress;
    /**
     * Set as soon as a status change is started through sendLocationAndChangeTaskStatus.
     */
    private boolean isTaskStatusChanged;
    private ProgressBar progressBar;
    /**
     * Set when the server reports the task as deleted, and also when the status being sent is
     * ACCEPTED.
     */
    private boolean taskDeleted;
    /**
     * Set after a successful change when parentTasksList holds exactly two tasks.
     */
    private boolean reloadRelatedTask;

    public OtpDialog otpDialog;
    private RelativeLayout rlPositiveAction;
    private Button btnNegativeAction;
    private View layoutSlider;
    /**
     * When true, it blocks the automatic follow-up "start" change that on-demand fleets otherwise
     * chain after an update.
     */
    private boolean isAnyTaskInProgress;
    /**
     * Parsed from the change-status response only when the status sent was SUCCESSFUL.
     */
    private JobEarningsReport jobEarningsReport;
    /**
     * Cached fleet settings; read through getFleetInfo, which loads them from the AppManager on
     * first use.
     */
    private FleetInfo fleetInfo;
    /**
     * Tasks that receive the same status as the current task on accept or decline, both in memory
     * and in Realm.
     */
    private ArrayList<Task> parentTasksList;
    /**
     * Keeps the reason while the barcode scanner runs, because changeTaskStatus returns before the
     * API call on that path.
     */
    private String barcodeReason;
    /**
     * Created on the first startLocationFetcher call and reconnected on later calls, so only one
     * instance is kept.
     */
    private LocationFetcher locationFetcher;

    /**
     * When the fleet defines predefined cancel reasons, the choice is delegated to
     * addReasonForUpdatingStatusDialog with the next negative status. Otherwise a free-text dialog
     * collects the reason.
     */
    private void addReasonDialog() {
        if (getFleetInfo().getCancel_reasons() != null && getFleetInfo().getCancel_reasons().length > 0) {
            addReasonForUpdatingStatusDialog(currentTask.getNextNegativeStatus().value, true);
        } else {
            androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(this);
            alert.setTitle(Restring.getString(this, R.string.add_a_reason_text));
            final LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated against the root view with attachToRoot false, so layout params resolve but
            // the view is only attached through the dialog.
            View vInput = inflater.inflate(R.layout.text_inpu_password, (ViewGroup) getWindow().getDecorView().getRootView(),
                    false);
            final EditText user_feeback = vInput.findViewById(R.id.input);
            user_feeback.setHint(Restring.getString(this, R.string.add_a_reason_text));
            alert.setView(vInput);
            alert.setPositiveButton(Restring.getString(this, R.string.submit), (dialog, whichButton) -> {

                String feedback = user_feeback.getText().toString().trim();
                // The input is trimmed first, so text made only of whitespace counts as empty and
                // gets an error instead of being sent.
                if (feedback.isEmpty()) {
                    user_feeback.setError(Restring.getString(this, R.string.please_add_text_to_proceed_text));
                } else {
                    Utils.hideSoftKeyboard(this, user_feeback);
                    Bundle bundle = new Bundle();
                    // The analytics event records the passive label of the status the task is
                    // about to move to.
                    bundle.putString("status", Restring.getString(this, currentTask.getNextNegativeStatus().passiveResourceId));
                    getAppManager().logFirebaseEvent("task_failed_reason_submitted", bundle);
                    // false marks this as a negative action; the typed reason travels with it to
                    // the server or the pending queue.
                    sendLocationAndChangeTaskStatus(false, feedback);
                    dialog.dismiss();
                }

            });
            alert.setNegativeButton(Restring.getString(this, R.string.discard_text),
                    (dialog, whichButton) -> {
                        Utils.hideSoftKeyboard(this, user_feeback);
                        Bundle bundle = new Bundle();
                        bundle.putString("status", Restring.getString(this, currentTask.getNextNegativeStatus().passiveResourceId));
                        getAppManager().logFirebaseEvent("task_failed_reason_cancelled", bundle);
                        dialog.cancel();
                        // Discarding puts the sliders back so the driver can act again, because no
                        // status change was sent.
                        resetSliders();
                    });
            androidx.appcompat.app.AlertDialog reasonDialog = alert.create();
            reasonDialog.show();
            // The dialog can't be dismissed by touching outside it or pressing back, so it closes
            // only through Submit or Discard.
            reasonDialog.setCanceledOnTouchOutside(false);
            reasonDialog.setCancelable(false);
            user_feeback.requestFocus();
        }
    }


    /**
     * Compares the last location upload time with now. Example: last upload at 10,000 ms and now
     * 16,000 ms gives 6,000 > 5,000, so the paths are retrieved first with the same action and
     * reason. At now 13,000 ms the gap is 3,000, so the change runs at once with
     * errorInLocationUpdate false.
     */
    private void sendLocationAndChangeTaskStatus(boolean isPositiveAction, String reason) {
        long lastLocationUpdated = PathUploadReceiver.getLastLocationUpdated(this);
        isTaskStatusChanged = true;
        if (System.currentTimeMillis() - lastLocationUpdated > 5000) {
            showLoading(true);
            // The "hit_in_progress" preference is cleared before path retrieval starts.
            Prefs.with(this).save("hit_in_progress", false);
            PathUploadReceiver.retrievePaths(this, isPositiveAction, reason);
        } else {
            performChangeTaskStatus(isPositiveAction, reason, false);
        }

    }

    /**
     * While loading, both action controls are hidden and the progress views shown. On hide,
     * manageActionButtonsVisibility decides which controls return instead of showing both again.
     */
    final void showLoading(boolean show) {
        if (show) {
            rlPositiveAction.setVisibility(View.GONE);
            btnNegativeAction.setVisibility(View.GONE);
            tvLoadingText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {

            manageActionButtonsVisibility();
            tvLoadingText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }


    }


    /**
     * True when the next negative status is CANCELED or FAILED, meaning the negative action ends
     * the task rather than only moving it back.
     */
    private boolean checkTaskForFailure() {
        int nextNegativeStatus = currentTask.getNextNegativeStatus().value;
        return nextNegativeStatus == Constants.TaskStatus.CANCELED.value || nextNegativeStatus == Constants.TaskStatus.FAILED.value;
    }


    /**
     * Lazily loads the fleet settings once and reuses the cached object afterwards.
     */
    private FleetInfo getFleetInfo() {
        if (fleetInfo == null) {
            fleetInfo = getAppManager().getFleetInfo();
        }
        return fleetInfo;
    }

    /***
     * performChangeTaskStatus used to change job status.
     *
     * @param isPositiveAction represents positive action or negative action according to order status
     * @param reason represents message attached by driver for negative action
     * @param errorInLocationUpdate represents that there is failure from locations server.
     */
    public void performChangeTaskStatus(boolean isPositiveAction, String reason, boolean errorInLocationUpdate) {
        // Passing a null listener means a verified OTP leads straight to changeTaskStatus.
        performChangeTaskStatus(isPositiveAction, reason, errorInLocationUpdate, null);
    }

    /**
     * change task status, asking for the customer otp first when it is required.
     * @param otpListener callback after Otp checking
     */
    public void performChangeTaskStatus(boolean isPositiveAction, String reason, boolean errorInLocationUpdate, OtpListener otpListener) {
        // The status changes directly unless all of these hold: the target status equals the
        // fleet's verify-before status, customer OTP is enabled, the task's OTP is not yet
        // verified, and the task is an admin task. Example: verify-before status equals the next
        // positive status, OTP is enabled and unverified on an admin task, so the OTP dialog opens
        // instead.
        if (!(((isPositiveAction ? currentTask.getNextPositiveStatus() : currentTask.getNextNegativeStatus()).value
                == fleetInfo.getVerify_otp_before_job_status())
                && getFleetInfo() != null && getFleetInfo().isCustomerOtpEnabled() && currentTask.isOtpNotVerified()) || !currentTask.isAdminTask()) {

            changeTaskStatus(isPositiveAction, reason, errorInLocationUpdate);
        } else {
            // Built inside runOnUiThread, so the dialog is created on the UI thread whichever
            // thread called this.
            runOnUiThread(() -> {
                if (NetworkUtils.isDeviceOnline(TaskDetailsActivity.this)) {
                    currentTaskJobId = currentTask.getJob_id();
                    otpDialog = new OtpDialog.Builder(TaskDetailsActivity.this).listener(new OtpListener() {
                        @Override
                        public void onOtpSuccess(Task currentTask) {
                            // With a listener, success is only reported to it. Without one,
                            // checkOtp verifies against the OTP stored on the activity's task, not
                            // the dialog's argument.
                            if (otpListener != null) {
                                otpListener.onOtpSuccess(getCurrentTask());
                            } else {
                                checkOtp(TaskDetailsActivity.this.currentTask.getOtp(), isPositiveAction, reason, errorInLocationUpdate);
                            }
                        }

                        @Override
                        public void onOtpFailure() {

                        }

                        @Override
                        public void resendOtpClicked() {
                            // Resend re-enters this method with the same arguments, which builds
                            // and shows a new dialog.
                            performChangeTaskStatus(isPositiveAction, reason, errorInLocationUpdate, otpListener);
                        }

                    }).build();
                    otpDialog.show();
                } else {
                    // When offline, only a snackbar is shown; no dialog opens and no status change
                    // is attempted.
                    Utils.snackBar(TaskDetailsActivity.this, Restring.getString(TaskDetailsActivity.this, R.string.not_connected_to_internet_text));
                }
            });
        }
    }

    final void checkOtp(String otp, boolean isPositiveAction, String reason, boolean errorInLocationUpdate) {
        checkOtp(otp, isPositiveAction, reason, errorInLocationUpdate, null);
    }

    /**
     * verifies the task otp, then changes the task status or notifies the listener.
     * @param otpListener notified of the verification result; if null, the status is changed on success.
     */
    final void checkOtp(String otp, boolean isPositiveAction, String reason, boolean errorInLocationUpdate, OtpListener otpListener) {
        // Sends the access token, job id and entered OTP to verifyTaskOtp; the dialog is hidden
        // only after the server accepts.
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", currentTask.getJob_id())
                .add("otp", otp)
                .build();
        RestClient.getApiInterface(this).verifyTaskOtp(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, false) {
            @Override
            public void success(CommonResponse signup) {
                // Updates the task's OTP flag before continuing, then closes the dialog if one is
                // open.
                currentTask.setOtpVerified(0);
                if (otpDialog != null) {
                    otpDialog.hide();
                }
                if (otpListener == null) {
                    changeTaskStatus(isPositiveAction, reason, errorInLocationUpdate);
                } else {
                    otpListener.onOtpSuccess(getCurrentTask());
                }
            }

            @Override
            public void failure(APIError error) {
                if (otpDialog != null) {
                    // On failure the entered digits are cleared so the driver can retype, and the
                    // dialog stays open.
                    otpDialog.clearOtp();
                }
                if (otpListener != null) {
                    otpListener.onOtpFailure();
                }
            }
        });
    }

    /**
     * Does nothing without location permissions. The first call creates the fetcher with a 1000 ms
     * interval; later calls reconnect the existing one.
     */
    private void startLocationFetcher() {
        if (!checkLocationPermissions()) {
            return;
        }

        if (locationFetcher == null) {
            locationFetcher = new LocationFetcher(this, 1000L, 2, this);
        } else {
            locationFetcher.connect();
        }
    }

    /**
     * A radius of 0 or less disables the check. In foreground mode only the last location counts.
     * Otherwise the last good location counts, and if only the last location is inside, the
     * location service restarts but the result is still false. Example: radius 100 and background
     * mode with good distance 150 and last distance 80 gives a restart, a snackbar and false.
     */
    private boolean checkSuccessfulRadius() {
        int successRadius = currentTask.getSuccessFulRadius();
        if (successRadius > 0) {
            double distance = MapUtils.distanceInMeters(currentTask.getLatLng(), LocationUtils.getLastLatLng(this));
            double distance1 = MapUtils.distanceInMeters(currentTask.getLatLng(), LocationUtils.getLastGoodLatLng(this));
            if (AppManager.getInstance().getLocationMode(this) == Constants.LocationMode.FOREGROUND_MODE) {
                if (distance < successRadius) return true;
            } else {
                if (distance1 < successRadius) {
                    return true;
                } else if (distance < successRadius) {
                    AppManager.getInstance().restartLocationUpdateService(getApplicationContext());
                }
            }


            // On failure the message shows the radius, with "m" for English or the localized word
            // for meters, and swaps the word task for the fleet's own term. The guard is released,
            // the sliders reset, and foreground mode starts the fetcher.
            runOnUiThread(() -> {
                Utils.snackBar(TaskDetailsActivity.this, Restring.getString(TaskDetailsActivity.this, R.string.you_should_be_in_range_of) + " "
                        + successRadius + (getAppManager().isEnglishLanguage(TaskDetailsActivity.this) ? "m" : " " + Restring.getString(TaskDetailsActivity.this, R.string.meters))
                        + " " + Restring.getString(TaskDetailsActivity.this, R.string.to_complete_this_task).replace(getString(R.string.task_en)
                        .toLowerCase(Locale.ENGLISH), getAppManager().callTaskas(TaskDetailsActivity.this).toLowerCase(Locale.ENGLISH)), 0);
                isStatusChangeInProgress = false;
                resetSliders();
                if (AppManager.getInstance().getLocationMode(this) == Constants.LocationMode.FOREGROUND_MODE)
                    startLocationFetcher(); //start foreground location updater to reach target location.
            });

            return false;
        } else {
            return true;
        }
    }

    /**
     *performs changeTaskStatus API .
     *
     * @param isPositiveAction represents positive action or negative action according to order status
     * @param reason represents message attached by driver for negative action
     * @param errorInLocationUpdate represents that there is failure from locations server.
     */

    private void changeTaskStatus(boolean isPositiveAction, String reason, boolean errorInLocationUpdate) {
        // A second call while one is running is ignored, so repeated slider gestures send only one
        // request.
        if (isStatusChangeInProgress) return;
        isStatusChangeInProgress = true;
        if (!errorInLocationUpdate) {
            int taskStatus = (isPositiveAction ? currentTask.getNextPositiveStatus() : currentTask
                    .getNextNegativeStatus()).value;
            // For any status other than ACCEPTED, the change stops here when isPickupAvailable
            // returns true, and the guard is released.
            if (taskStatus != Constants.TaskStatus.ACCEPTED.value) {
                if (isPickupAvailable()) {
                    isStatusChangeInProgress = false;
                    return;
                }
            }

            // -1 means there is no next status, so the loading state and sliders are reset and the
            // positive controls hidden.
            if (taskStatus == -1) {
                //free up ui for further action;
                showLoading(false);
                resetSliders();
                isStatusChangeInProgress = false;
                Utils.setVisibility(View.GONE, rlPositiveAction, layoutSlider);
            }

            // Accepting sets taskDeleted before any request is made.
            if (taskStatus == Constants.TaskStatus.ACCEPTED.value) {
                taskDeleted = true;
            }

            if (showHitsProgressError()) return;

            // A delivery to SUCCESSFUL on a task with an unverified barcode needs a scan first
            // when the fleet has automatic barcodes and the task asks for verification at
            // delivery. The reason is kept, the guard released and the scanner launched with
            // request code 555, and this call ends.
            if (!Utils.isEmpty(currentTask.getBarcode()) && !currentTask.isBarcodeVerified() && isPositiveAction && currentTask.getNextPositiveStatus().value == Constants.TaskStatus.SUCCESSFUL.value &&
                    getFleetInfo().getAutomatic_barcode() && currentTask.getFields().getVerify_barcode_at_delivery()) {
                barcodeReason = reason;

                isStatusChangeInProgress = false;
                new IntentIntegrator(TaskDetailsActivity.this).setRequestCode(555)
                        .setOrientationLocked(false).setCaptureActivity(CustomScannerActivity.class).initiateScan();


                return;
            }

            // The success-radius check applies only when the status being sent is SUCCESSFUL;
            // checkSuccessfulRadius handles its own UI reset when it fails.
            if (taskStatus == Constants.TaskStatus.SUCCESSFUL.value) {
                if (!checkSuccessfulRadius()) return;
            }

            // isCachingRequired runs first and may already have stored the status locally, even
            // for tasks that aren't admin tasks. For handled admin tasks on on-demand fleets, a
            // positive change is chained at once when OTP isn't tied to STARTED, no task is in
            // progress and the next status is start.
            if (isCachingRequired(taskStatus, isPositiveAction, reason) && currentTask.isAdminTask()) {
                if (getFleetInfo() != null && getFleetInfo().isOnDemand()
                        && fleetInfo.getVerify_otp_before_job_status() != Constants.TaskStatus.STARTED.value
                        && !isAnyTaskInProgress && currentTask.isNextStatusIsStart()) {
                    performChangeTaskStatus(true, "", false);
                    return;
                } else {
                    isStatusChangeInProgress = false;
                    return;
                }
            }
            // Latitude and longitude come from the last stored location, and the custom fields
            // sent are the ones updatable for this status.
            CommonParams commonparams = new CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(this))
                    .add("job_status", taskStatus)
                    .add("job_id", currentTask.getJob_id())
					.add("reason", reason)
                    .add("custom_fields", getUpdatableCustomFields(taskStatus))
                    .add("lat", LocationUtils.getLATITUDE(this))
                    .add("version", "v2")
                    .add("lng", LocationUtils.getLONGITUDE(this))
                    .build();

            RestClient.getApiInterface(this).changeJobStatus(commonparams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this) {
                @Override
                public void success(final CommonResponse response) {
                    isStatusChangeInProgress = false;
                    // PICK_UP_INCOMPLETE means the pickup must be finished first. Using the job id
                    // from the response, the dialog offers to open that pickup through
                    // getTaskById. Cancel restores the controls. Without a job id nothing is
                    // shown.
                    if (Codes.StatusCode.get(response.getStatus()) == Codes.StatusCode.PICK_UP_INCOMPLETE) {
                        final String jobId = response.toResponseModel(UniversalPojo.class).getJob_id();
                        if (jobId == null) return;
                        String message = Restring.getString(TaskDetailsActivity.this, R.string.pickup_not_completed) + " " + Restring.getString(TaskDetailsActivity.this, R.string.first_text);
                        OptionsDialog dialog = new OptionsDialog.Builder(TaskDetailsActivity.this).message(message).positiveButton(R.string.go_to_pickup_text).negativeButton(R.string.cancel_text).listener(new OptionsDialog.Listener() {
                            @Override
                            public void performPositiveAction(int identifier, Bundle args) {
                                getTaskById(jobId);
                            }

                            @Override
                            public void performNegativeAction(int identifier, Bundle args) {
                                showLoading(false);
                                resetSliders();
                            }
                        }).build();
                        dialog.show();
                    } else if (Codes.StatusCode.get(response.getStatus()) == Codes.StatusCode.TASK_DELETED) {
                        Utils.snackBar(TaskDetailsActivity.this, response.getMessage(), Toast.LENGTH_SHORT);
                        taskDeleted = true;
                        performBackAction(true);
                    } else {
                        if (taskStatus == Constants.TaskStatus.SUCCESSFUL.value)
                            jobEarningsReport = response.toResponseModel(JobEarningsReport.class);
                        // Accept or decline is copied to every parent task and to their Realm
                        // records, so grouped tasks move together.
                        if (taskStatus == Constants.TaskStatus.ACCEPTED.value || taskStatus == Constants.TaskStatus.DECLINED.value) {
                            for (Task task : parentTasksList) {
                                task.setJob_status("" + taskStatus);
                                RealmOperations.updateTaskIfExist(TaskDetailsActivity.this, task);
                            }
                        }
                        if (parentTasksList != null && parentTasksList.size() == 2) {
                            reloadRelatedTask = true;
                        }
                        currentTask.setJob_status("" + taskStatus);
                        // For on-demand fleets, a non-taxi task whose next status is start gets an
                        // immediate second positive change when no task is in progress and
                        // isBeforeStartEnable is false. updateTask is then skipped for the
                        // intermediate status.
                        if (getFleetInfo() != null && getFleetInfo().isOnDemand() && !currentTask.isTaxiTask() && !isBeforeStartEnable(currentTask)
                                && !isAnyTaskInProgress && currentTask.isNextStatusIsStart()) {
                            performChangeTaskStatus(true, "", false);
                            return;
                        }
                        updateTask(taskStatus, isPositiveAction);
                    }
                }

                @Override
                public void failure(APIError error) {
                    // Every failure releases the guard and re-renders. A network error with
                    // caching required for the task still updates the UI as if the change
                    // succeeded; other errors only show the message.
                    isStatusChangeInProgress = false;
                    runOnUiThread(TaskDetailsActivity.this::render);
                    if (Codes.StatusCode.get(error.getStatusCode()) == Codes.StatusCode.NETWORK_ERROR) {
                        if (getAppManager().isCachingRequiredForTask(TaskDetailsActivity.this)) {
                            //update UI.
                            runOnUiThread(() -> updateTask(taskStatus, isPositiveAction));
                        } else {
                            Utils.snackBar(TaskDetailsActivity.this, error.getMessage(), Toast.LENGTH_SHORT);
                        }
                    } else {
                        Utils.snackBar(TaskDetailsActivity.this, error.getMessage(), Toast.LENGTH_SHORT);
                    }

                }
            });
        } else {
            // When the location upload failed, the driver chooses between proceeding (calling
            // changeTaskStatus with no location error) and retrying (running the upload path
            // again). The failure is logged as an api_failure for update_fleet_location.
            isStatusChangeInProgress = false;
            String message = Restring.getString(this, R.string.task_without_location).
                    replace(getString(R.string.task_en), getAppManager().callTaskas(this));
            new OptionsDialog.Builder(this).message(message).positiveButton(Restring.getString(this, R.string.proceed))
                    .negativeButton(Restring.getString(this, R.string.retry_text)).listener(new OptionsDialog.Listener() {
                @Override
                public void performPositiveAction(int identifier, Bundle args) {
                    changeTaskStatus(isPositiveAction, reason, false);
                }

                @Override
                public void performNegativeAction(int identifier, Bundle args) {
                    sendLocationAndChangeTaskStatus(isPositiveAction, reason);
                }
            }).build().show();

            Bundle bundle = new Bundle();
            bundle.putString("api", "update_fleet_location");
            getAppManager().logFirebaseEvent("api_failure", bundle);


        }

    }

    /**
     * Returns true when the change was handled locally or by a sync and the caller must not call
     * the API, and false when caching is disabled or nothing is pending.
     */
    private boolean isCachingRequired(int taskStatus, boolean isPositiveAction, String reason) {
        if (getAppManager().isCachingEnable(this)) {
            if (getAppManager().isCachingRequiredForTask(this)) {
                isStatusChangeInProgress = false;
                // Starting a task whose pickup is not yet completed re-renders the screen and asks
                // the driver to go to the pickup instead of caching the change.
                if (currentTask.hasPickup() && taskStatus == Constants.TaskStatus.STARTED.value) {
                    Task pickupTask = getPickupTask(currentTask.getPickupJobId());
                    if (pickupTask != null && !pickupTask.isCompleted()) {
                        render();
                        askUserToGoToPickup(pickupTask);
                        return true;
                    }
                }
                if (taskStatus == Constants.TaskStatus.ACCEPTED.value || taskStatus == Constants.TaskStatus.DECLINED.value) {
                    for (Task task : parentTasksList) {
                        // For a routed task only parent tasks on the same route id are updated;
                        // otherwise every parent task takes the status.
                        if (currentTask.isRoutedTask()) {
                            if (task.isRoutedTask() && task.getRoute_id().equalsIgnoreCase(currentTask.getRoute_id())) {
                                task.setJob_status("" + taskStatus);
                                RealmOperations.updateTaskIfExist(TaskDetailsActivity.this, task);
                            }
                        } else {
                            task.setJob_status("" + taskStatus);
                            RealmOperations.updateTaskIfExist(TaskDetailsActivity.this, task);
                        }
                    }
                }
                currentTask.setJob_status("" + taskStatus);
                RealmOperations.updateRealmDatabase(this, currentTask);

                //insert this action in pending table.
                RealmOperations.insertPendingAction(this, currentTask.getJob_id(), taskStatus, reason);
                updateTask(taskStatus, isPositiveAction);
                return true;
            } else {
                // When caching is enabled but not needed right now, any pending actions are synced
                // first with this action's arguments, and this call stops without its own request.
                if (RealmOperations.isPending(this)) {
                    //There is pending task list.
                    isStatusChangeInProgress = false;
                    RealmOperations.syncPendingTask(this, isPositiveAction, reason);
                    return true;
                }
            }
        }
        return false;
    }


}
