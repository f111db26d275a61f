/*
 * Shows a dialog for an incoming task notification with the job's time, customer, address, extra
 * label/value fields and an optional second delivery leg, plus accept, decline and exit controls.
 * A Builder fills one instance, and build() calls init(), which lays out the views and may start a
 * one-second countdown that reports the task as ignored when it runs out. Accept, decline and
 * timeout go through changeTaskStatus, which posts the new status and calls notifyListener whether
 * the request succeeds or fails. notifyListener may open the taxi screen, then hands the
 * notification to the listener in a Bundle or refreshes home data. show() must follow build(), and
 * it either displays the dialog or, when delivery was too late, skips straight to notifying.
 */
package com.obvalin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.activities.TaxiActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.database.RealmOperations;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.AppNotification;
import com.obvalin.model.Task;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Notification dialog
 */

public class TaskNotificationDialog{

    private final String TAG = this.getClass().getSimpleName();
    private Activity activity;
    private Dialog notificationDialog;
    private AppNotification appNotification;

    private String positiveButton;
    private String negativeButton;
    /**
     * Passed back unchanged to the listener so a caller can tell its dialogs apart; it is 0 unless
     * purpose() is called.
     */
    private int purposeCode = 0;
    /**
     * Caller data returned to the listener; notifyListener creates it when absent and adds the
     * notification under the AppNotification class name.
     */
    private Bundle backpack;
    private Listener listener;

    private TextView tvTimer;
    /**
     * Seconds left on the countdown, set in init from the notification timer minus elapsed time
     * and decremented on each tick; show() also uses it to widen its display window.
     */
    private long timeInSeconds;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the dialog; dismiss
     * and cancel clear every pending tick with removeCallbacksAndMessages(null).
     */
    private Handler handler = new Handler();
    /**
     * Each tick either expires the notification or shows the current value, decrements it and
     * reposts itself after 1000 ms. With timeInSeconds 3 the timer shows 3, 2 and 1, and the
     * fourth tick, about three seconds after the start, sends IGNORED.
     */
    private final Runnable runnableLogic = new Runnable() {
        @Override
        public void run() {
            // Views are only touched on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The zero check comes before the decrement, so 0 itself is never shown;
                    // expiry removes the stored notification and dismisses before the status is
                    // sent.
                    if (timeInSeconds == 0) {
                        appNotification.removeFromDatabase(activity);
                        dismiss();
                        changeTaskStatus(appNotification.getJob_id(), Constants.TaskStatus.IGNORED.value, null);
                    } else {
                        tvTimer.setText(Utils.getTimeAsCounter(timeInSeconds));
                        --timeInSeconds;
                        handler.postDelayed(runnableLogic, 1000);
                    }
                }
            });
        }
    };

    /**
     * The builder owns a single dialog instance that every setter changes in place, so all options
     * must be set before build().
     */
    public static class Builder {
        private TaskNotificationDialog dialog;

        /**
         * An activity that implements Listener becomes the listener automatically; a later
         * listener() call replaces it.
         */
        public Builder(Activity activity) {
            dialog = new TaskNotificationDialog();
            dialog.activity = activity;
            if(activity instanceof TaskNotificationDialog.Listener){
                dialog.listener = (TaskNotificationDialog.Listener) activity;
            }

        }

        /**
         * The fragment's host activity is the context, while the fragment itself becomes the
         * listener if it implements the interface.
         */
        public Builder(Fragment fragment){
            dialog = new TaskNotificationDialog();
            dialog.activity = fragment.getActivity();
            if(fragment instanceof TaskNotificationDialog.Listener){
                dialog.listener = (TaskNotificationDialog.Listener) fragment;
            }
        }

        public Builder purpose(int purpose) {
            dialog.purposeCode = purpose;
            return this;
        }

        public Builder listener(TaskNotificationDialog.Listener listener) {
            dialog.listener = listener;
            return this;
        }

        public Builder backpack(Bundle backpack) {
            dialog.backpack = backpack;
            return this;
        }

        public Builder notification(AppNotification notification){
            dialog.appNotification = notification;
            return this;
        }



        public Builder positiveButton(String positiveButton) {
            dialog.positiveButton = positiveButton;
            return this;
        }

        public Builder negativeButton(String negativeButton) {
            dialog.negativeButton = negativeButton;
            return this;
        }

        /**
         * Default accept and decline texts are filled in here, but init replaces both with the
         * notification's own texts; init returns null for a timed-out notification, and so does
         * build().
         */
        public TaskNotificationDialog build() {
            dialog.positiveButton = Utils.assign(dialog.positiveButton, getString( R.string.accept_text));
            dialog.negativeButton = Utils.assign(dialog.negativeButton, getString(R.string.decline_text));
            return dialog.init();
        }

        /**
         * Strings are resolved through Restring against the dialog's activity.
         */
        private String getString(int id) {
            return Restring.getString(dialog.activity, id);
        }

    }

    /**
     * To initialize complete dialog
     *
     * @return instance
     */
    private TaskNotificationDialog init() {
        try {
            // Multi-task notifications are switched to the pickup job type before any field is
            // read for display.
            if(appNotification.isMultiTask()){
                appNotification.setJob_type(String.valueOf(Constants.TaskType.PICK_UP.value));
            }
            notificationDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            notificationDialog.setContentView(R.layout.dialog_task_notification);

            Window window = notificationDialog.getWindow();
            window.getAttributes().dimAmount = 0.6f;
            window.getAttributes().windowAnimations = R.style.CustomDialogStyle;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            notificationDialog.setCancelable(true);
            notificationDialog.setCanceledOnTouchOutside(true);
            // Cancelling with back or an outside tap only stops the countdown; no status is sent
            // and the listener is not told.
            notificationDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    handler.removeCallbacksAndMessages(null);
                }
            });

            TextView messageView = notificationDialog.findViewById(R.id.tvMessage);
            String notificationMessage = Utils.assign(appNotification.getMessage(), Restring.getString(activity, R.string.obvalin_notification));
            // The job id prefixes the message, so job 42 shows as "42: " followed by the message
            // text.
            messageView.setText(appNotification.getJob_id() + ": " + notificationMessage);
            tvTimer = notificationDialog.findViewById(R.id.tvTimer);

            TextView tvDateTime = notificationDialog.findViewById(R.id.tvDateTime);
            TextView tvTaskType = notificationDialog.findViewById(R.id.tvTaskType);
            TextView tvCustomerName = notificationDialog.findViewById(R.id.tvCustomerName);
            TextView tvTaskAddress = notificationDialog.findViewById(R.id.tvTaskAddress);


            // Only the text before the first comma of the date is kept, so a date "A, B" gives a
            // start line of the upper-cased time, then ", A".
            String date = Utils.assign(appNotification.getDate(activity)).split(",")[0];
            String taskStartTime = Utils.assign(appNotification.getTime(activity)).toUpperCase() + ", " + date;
            String taskCustomerName = "";
            // With a delivery leg, the first block shows the pickup name and the customer name
            // moves to the second block.
            if(appNotification.hasDelivery()){
                taskCustomerName = appNotification.getPick_name();
            } else {
                taskCustomerName = appNotification.getCust_name();
            }
            String taskAddress = Utils.assign(appNotification.getTaskAddress());

            tvDateTime.setText(taskStartTime);
            tvCustomerName.setText(taskCustomerName);
            tvTaskAddress.setText(taskAddress);

            // Additional fields come as a pipe-separated list of alternating labels and values.
            // The loop runs length/2 times, so "t_d|Fragile|Floor|3" yields two rows with the
            // label "t_d" shown as Description, while "a|b|c" yields one row and drops "c".
            if (!appNotification.getAdditionalFields().isEmpty()) {
                final LinearLayout llTaskLayout = notificationDialog.findViewById(R.id.llTaskLayout);
                final String[] additionalArrays = appNotification.getAdditionalFields().split("\\|");
                Log.i(TAG, "additionalFields length=" + additionalArrays.length);

                TextView labelTextView;
                TextView valueTextView;
                for (int i = 0; i < additionalArrays.length/2; i++) {
                    labelTextView = new TextView(activity);
                    labelTextView.setTextColor(ContextCompat.getColor(activity, R.color.app_text_color));
                    valueTextView = new TextView(activity);
                    // Set Typeface.

                    valueTextView.setTextAppearance(activity, R.style.CustomTextAppearance_Regular);
                    labelTextView.setTextAppearance(activity, R.style.CustomTextAppearance_Regular);
                    labelTextView.setPadding(0, 10, 0, 0);
                    valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14F);
                    labelTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F);

                    valueTextView.setTextColor(ContextCompat.getColor(activity, R.color.app_text_color_99));

                    labelTextView.setText(additionalArrays[i*2].equalsIgnoreCase("t_d") ? "Description" : additionalArrays[i*2]);
                    valueTextView.setText(additionalArrays[i*2+1]);

                    llTaskLayout.addView(labelTextView);
                    llTaskLayout.addView(valueTextView);
                }
                final ScrollView scrollView = notificationDialog.findViewById(R.id.scrollView);
                // The scroll is posted so it runs after the new rows have been laid out; run at
                // once, it would stop short of the bottom.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }
                });
            }

            // Delivery notifications show two blocks: this one becomes the pickup, and the second
            // block shows the end time, the customer and the end address, or a no-address text.
            if(appNotification.hasDelivery()){

                tvTaskType.setText(Restring.getString(activity, R.string.pickup));
                LinearLayout llSecondTaskLayout = notificationDialog.findViewById(R.id.llSecondTaskLayout);
                View vFirstSecondTaskDivider = notificationDialog.findViewById(R.id.vFirstSecondTaskDivider);
                Utils.setVisibility(View.VISIBLE, llSecondTaskLayout, vFirstSecondTaskDivider);
                TextView tvSecondDateTime = notificationDialog.findViewById(R.id.tvSecondDateTime);
                TextView tvSecondTaskType = notificationDialog.findViewById(R.id.tvSecondTaskType);
                TextView tvSecondCustomerName = notificationDialog.findViewById(R.id.tvSecondCustomerName);
                TextView tvSecondTaskAddress = notificationDialog.findViewById(R.id.tvSecondTaskAddress);
                String taskDate = Utils.assign(appNotification.getDate(activity)).split(",")[0];
                String endTime = Utils.assign(appNotification.getEndTime(activity)).toUpperCase() + ", " + taskDate;
                String customerName = appNotification.getCust_name();
                String endAddress = Utils.assign(appNotification.getEnd_address(), Restring.getString(activity, R.string.no_address_specified));
                tvSecondDateTime.setText(endTime);
                tvSecondCustomerName.setText(customerName);
                tvSecondTaskType.setText(Restring.getString(activity, R.string.delivery_text));
                tvSecondTaskAddress.setText(endAddress);
            }

            if(taskStartTime.isEmpty()){
                tvDateTime.setVisibility(View.GONE);
            }
            if(taskCustomerName.isEmpty()){
                tvCustomerName.setVisibility(View.GONE);
            }
            if(taskAddress.isEmpty()){
                tvTaskAddress.setVisibility(View.GONE);
            }


            // Timer setup
            final long timerSeconds = appNotification.getTimer();
            long differenceSeconds = appNotification.getArrived_at();
            differenceSeconds = (System.currentTimeMillis() - differenceSeconds)/1000;
            differenceSeconds = timerSeconds - differenceSeconds;

            // A positive remainder starts the countdown; a positive timer that has already run out
            // returns null, so no dialog is built; a zero timer continues without a visible
            // countdown.
            if(differenceSeconds > 0){
                // Start the countdown
                timeInSeconds = differenceSeconds;
                tvTimer.setVisibility(View.VISIBLE);
                handler.post(runnableLogic);

            } else if(timerSeconds > 0){
                // Notification timed out
                return null;
            }

            // The notification's own button texts replace the builder's values here.
            positiveButton = appNotification.getPositiveButtonText(activity);
            negativeButton = appNotification.getNegativeButtonText(activity);

            // OK/Accept CTA Button
            Button btnPositive = notificationDialog.findViewById(R.id.btnPositive);
            btnPositive.setText(positiveButton);
            // Accept dismisses first, which also stops the countdown, then sends the
            // notification's next positive status.
            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    changeTaskStatus(appNotification.getJob_id(), appNotification.getNextPositiveStatus(), null);
                }
            });

            // Negative CTA Button
            Button btnNegative = notificationDialog.findViewById(R.id.btnNegative);
            btnNegative.setText(negativeButton);
            // Decline may first ask for a reason, see checkForReason.
            btnNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkForReason();
                }
            });

            // Cross CTA
            View.OnClickListener pushNotificationExit = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    notifyListener();
                }
            };

            RelativeLayout rlExit = notificationDialog.findViewById(R.id.rlExit);
            rlExit.setOnClickListener(pushNotificationExit);

             // 0: Acknowledged
            if (appNotification.getAccept_button() == 0) {
                btnNegative.setVisibility(View.GONE);
                btnPositive.setText(Restring.getString(activity, R.string.acknowledge_text));
            }
            // Flags other than 1 and 2: only an OK button
            if (appNotification.getFlag() != 2 && appNotification.getFlag() != 1) {
                btnNegative.setVisibility(View.GONE);
                btnPositive.setText(Restring.getString(activity, R.string.ok_text));
                btnPositive.setOnClickListener(pushNotificationExit);
            }
             // 3: Just notify
            if (appNotification.getAccept_button() == 3) {
                btnNegative.setVisibility(View.GONE);
                btnPositive.setText(Restring.getString(activity, R.string.ok_text));
                btnPositive.setOnClickListener(pushNotificationExit);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "init: " + e.getMessage());
        }
        return this;
    }

    /**
     * To dismiss push notification dialog if added
     */
    public void dismiss() {
        try {
            if (notificationDialog != null && notificationDialog.isShowing() && activity != null) {
                notificationDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(handler != null){
            handler.removeCallbacksAndMessages(null);
        }

    }

    /**
     * To notify the Listener about the task status change
     */
    private void notifyListener() {
        if (appNotification.isTaxiTask()) {
            // This local uses AppManager's current activity, not the activity the dialog was built
            // with.
            Activity activity = AppManager.getInstance().getActivity();
            if (activity != null && !(activity instanceof TaxiActivity)) {
                getTaskFromServer("" + appNotification.getJob_id(), activity);
            }
        }
        if (listener == null) {
            if (AppManager.getInstance().getActivity() instanceof HomeActivity) {
                AppManager.getInstance().refreshHomeData(this.activity, "home_refresh_forground_push_click");

            }
            return;
        }
        if (backpack == null) {
            backpack = new Bundle();
        }
        // Adding the notification to the result data
        backpack.putParcelable(AppNotification.class.getName(), appNotification);
        // Adding the backpack data to the listener result function
        listener.onTaskStatusChanged(purposeCode, backpack);
    }

    /**
     * Fetches the task by id. Only when the first returned task is in progress is it saved locally
     * and opened in TaxiActivity, with clear-top, finishAffinity and a slide animation; a failed
     * request is ignored.
     */
    private void getTaskFromServer(final String jobId, final Activity activity) {
        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("job_id", jobId)
                .build();
        RestClient.getApiInterface(activity).viewTaskViaId(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, true, false) {
            @Override
            public void success(CommonResponse response) {
                Task[] task = response.toResponseModel(Task[].class);
                if (task.length > 0 && task[0].isInProgress()) {
                    RealmOperations.updateTaskIfExist(activity, task[0]);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(Task.class.getName(), task[0]);
                    Intent intent = new Intent(activity, TaxiActivity.class);
                    intent.putExtras(bundle);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                    // Finishing the affinity closes this activity and the ones below it in the
                    // same task, so TaxiActivity is left as the screen in front.
                    ActivityCompat.finishAffinity(activity);
                    activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
                }
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    /**
     * Posts the new status with the current latitude and longitude and a fixed version "v2";
     * reason is null except for a cancellation. The stored notification is removed only on
     * success, but the listener is notified in both outcomes, so the caller always gets a result.
     */
    private void changeTaskStatus(int jobId, final int jobStatus, String reason) {

        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("job_status", jobStatus)
                .add("job_id", jobId)
                .add("reason", reason)
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("version", "v2")
                .add("lng", LocationUtils.getLONGITUDE(activity)).build();

        RestClient.getApiInterface(activity).changeJobStatus(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, true, true) {
            @Override
            public void success(CommonResponse response) {
                if (null != appNotification && null != activity) {
                    appNotification.removeFromDatabase(activity);
                }
                notifyListener();
            }

            @Override
            public void failure(APIError error) {
                notifyListener();
            }
        });
    }

    /**
     * The notification's server timestamp is turned into local time and compared with its arrival
     * time; if it can't be parsed, notified_at becomes arrivedAt and the delay is 0, so the dialog
     * shows. The allowed delay is the remaining countdown plus 120 s: with 18 s left the window is
     * 138,000 ms, so a 150,000 ms delay skips the dialog and notifies the listener directly.
     */
    public void show() {
        try {
            long arrivedAt = appNotification.getArrived_at();
            long notified_at = 0;
            try {
                final String timeStamp = DateUtils.getInstance().convertToLocal(appNotification.getTimeStamp(), "yyyy-MM-dd HH:mm:ss");
                notified_at = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH).parse(timeStamp).getTime();
            } catch (ParseException | NullPointerException e) {
                e.printStackTrace();
                notified_at = arrivedAt;
            }
            long differenceMs = arrivedAt - notified_at;
            Log.e(TAG, "Current: " + arrivedAt);
            Log.e(TAG, "Notified At: " + notified_at);
            Log.e(TAG, "Delay: " + differenceMs + "ms");
            Log.e(TAG, "TimeInSeconds: " + timeInSeconds + "s");
            if (differenceMs < timeInSeconds * 1000 + 120 * 1000) {
                try {
                    if (activity != null && notificationDialog != null) {
                        notificationDialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                dismiss();
                notifyListener();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * To check if user has to input the task fail or cancel reason
     */
    private void checkForReason() {
        // A cancellation needs a typed reason: submitting dismisses and sends the status with the
        // message, while discarding does nothing and leaves this dialog and its countdown running.
        // Every other negative status is sent at once without a reason.
        final int intendedStatus = appNotification.getNextNegativeStatus();
        if (intendedStatus == Constants.TaskStatus.CANCELED.value) {
            new TextInputDialog.Builder(activity)
                    .hint(Restring.getString(activity, R.string.add_a_reason_text))
                    .positiveButton(Restring.getString(activity, R.string.submit))
                    .negativeButton(Restring.getString(activity, R.string.discard_text))
                    .listener(new TextInputDialog.Listener() {
                        @Override
                        public void performPositiveAction(int purpose, Bundle backpack) {
                            dismiss();
                            changeTaskStatus(appNotification.getJob_id(), intendedStatus, backpack.getString("message"));
                        }

                        @Override
                        public void performNegativeAction(int purpose, Bundle backpack) {
                        }
                    })
                    .build().show();
        } else {
            dismiss();
            changeTaskStatus(appNotification.getJob_id(), intendedStatus, null);
        }
    }

    /**
     * Interface to notify listener on task status change;
     */
    public interface Listener {
        void onTaskStatusChanged(int purposeCode, Bundle result);
    }
}
