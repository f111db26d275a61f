/*
 * Forwards the OTP dialog's two buttons to the task details screen, using the listener, the
 * positive flag, the reason and the location-error flag captured when the dialog was opened. Both
 * actions first reload the current task from AppManager by job id if the activity has none.
 * Positive passes the entered "message" to checkOtp, using the listener overload only when a
 * listener was given; negative hides loading, resets the sliders and reports failure to the
 * listener.
 */
package com.obvalin.activities;

import android.os.Bundle;

import com.obvalin.appdata.AppManager;
import com.obvalin.dialog.OtpDialog;
import com.obvalin.listener.OtpListener;

class TaskDetailsActivityOtpDialogListener implements OtpDialog.Listener {

    final TaskDetailsActivity taskDetailsActivity;
    final OtpListener otpListener;
    final boolean isPositive;
    final String reason;
    final boolean errorInLocationUpdate;

    TaskDetailsActivityOtpDialogListener(final TaskDetailsActivity taskDetailsActivity, final OtpListener listener, final boolean isPositive, final String reason, final boolean errorInLocationUpdate) {

        this.taskDetailsActivity = taskDetailsActivity;
        this.otpListener = listener;
        this.isPositive = isPositive;
        this.reason = reason;
        this.errorInLocationUpdate = errorInLocationUpdate;
    }

    @Override
    public void performPositiveAction(int requestCode, Bundle bundle) {

        // Restores the task from its job id before checkOtp runs, as the activity may no longer
        // hold it.
        if (taskDetailsActivity.currentTask == null) {

            taskDetailsActivity.currentTask = AppManager.getInstance().getCurrentTask(taskDetailsActivity, taskDetailsActivity.currentTaskJobId);
        }

        if (otpListener != null) {

            // The overload with the listener is used only when a listener was passed in.
            taskDetailsActivity.checkOtp(bundle.getString("message"), isPositive, reason, errorInLocationUpdate, otpListener);

        } else {

            taskDetailsActivity.checkOtp(bundle.getString("message"), isPositive, reason, errorInLocationUpdate);
        }
    }

    @Override
    public void performNegativeAction(int requestCode, Bundle bundle) {

        taskDetailsActivity.showLoading(false);

        if (taskDetailsActivity.currentTask == null) {

            taskDetailsActivity.currentTask = AppManager.getInstance().getCurrentTask(taskDetailsActivity, taskDetailsActivity.currentTaskJobId);
        }

        // Resets the sliders after the OTP is declined and before the failure is reported.
        taskDetailsActivity.resetSliders();

        // With no listener, declining the OTP only resets the screen.
        if (otpListener != null) {
            otpListener.onOtpFailure();
        }
    }
}
