/*
 * Shows a non-cancelable dialog with a progress bar while data syncs. The visible title and
 * message are set from fixed sync strings in init(). The Builder records the activity, listener,
 * purpose, backpack and texts. build() fills a default message and button text, then calls init().
 * Callers then call show(), push values through setProgress(), and end with dismiss(), after which
 * the instance cannot be shown again.
 */
package com.obvalin.dialog;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obvalin.R;
import com.obvalin.appdata.Restring;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

public class DataSyncingDialog {
    private static final String TAG = DataSyncingDialog.class.getSimpleName();
    private String title;
    private String message;
    private String actionButton;
    private int purpose;
    private Dialog alertDialog;
    private Listener listener;
    private Activity activity;
    private Bundle backpack;
    private ProgressBar progressBar;

    private DataSyncingDialog init() {
        try {
            new Handler();
            alertDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            alertDialog.setContentView(R.layout.dialog_data_sync);
            Window window = alertDialog.getWindow();
            // The dim flag is added with an amount of zero, so the screen behind is not darkened.
            window.getAttributes().dimAmount = 0;
            window.getAttributes().windowAnimations = R.style.CustomDialogStyle;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // The back key and outside taps cannot close it; only dismiss() does.
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            TextView tvTitle = alertDialog.findViewById(R.id.tvTitle);
            TextView tvMessage = alertDialog.findViewById(R.id.tvMessage);
            tvTitle.setText(Restring.getString(activity, R.string.data_syncing_in_progress));
            tvMessage.setText(Restring.getString(activity, R.string.it_may_take_few_minutes));
            // Kept for setProgress. It stays null if init failed, and setProgress then skips the
            // animation.
            progressBar = alertDialog.findViewById(R.id.progressBar);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    public void show() {
        if (activity != null && alertDialog != null) {
            try {
                alertDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Acts only while the dialog is showing. It clears alertDialog afterwards, so later show() and
     * dismiss() calls on this instance do nothing.
     */
    public void dismiss() {
        if (activity != null && alertDialog != null && alertDialog.isShowing()) {
            try {
                alertDialog.dismiss();
                alertDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Animates the bar from its current value to the target over 300 ms and slows down near the
     * end; for example, a call with 60 while the bar is at 20 eases from 20 up to 60. The bar's
     * max, set outside this class, bounds the useful range. Animators need a Looper thread, so
     * call this from the UI thread.
     */
    public void setProgress(int progress) {
        Log.i("Progress", "==" + progress);
        if (progressBar != null) {
            // With a single value, ofInt takes the property's current value as the start.
            ObjectAnimator progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", progress);
            progressAnimator.setDuration(300);
            progressAnimator.setInterpolator(new DecelerateInterpolator());
            progressAnimator.start();
        }
    }


    /**
     * Callback shape that carries the purpose code and the backpack.
     */
    public interface Listener {
        void performPostAlertAction(int purposeCode, Bundle backpack);
    }


    public static class Builder {
        private DataSyncingDialog alertDialog;

        public Builder(Activity activity) {
            alertDialog = new DataSyncingDialog();
            alertDialog.activity = activity;
            if (activity instanceof Listener) {
                alertDialog.listener = (Listener) activity;
            }
        }

        public Builder(Fragment fragment) {
            alertDialog = new DataSyncingDialog();
            alertDialog.activity = fragment.getActivity();
            if (fragment instanceof Listener) {
                alertDialog.listener = (Listener) fragment;
            }
        }

        public Builder purpose(int purposeCode) {
            alertDialog.purpose = purposeCode;
            return this;
        }

        public Builder listener(Listener listener) {
            alertDialog.listener = listener;
            return this;
        }

        public Builder backpack(Bundle backpack) {
            alertDialog.backpack = backpack;
            return this;
        }

        /**
         * The resource overloads resolve through Restring with the builder's activity, so they
         * work once the constructor has set it.
         */
        public Builder title(int resId) {
            return title(getString(resId));
        }

        Builder title(String title) {
            alertDialog.title = title;
            return this;
        }

        public Builder message(int resId) {
            return message(getString(resId));
        }

        public Builder message(String message) {
            alertDialog.message = message;
            return this;
        }

        public Builder button(int resId) {
            return button(getString(resId));
        }

        Builder button(String actionButton) {
            alertDialog.actionButton = actionButton;
            return this;
        }

        private String getString(int resId) {
            return Restring.getString(alertDialog.activity,
                    resId);
        }

        /**
         * Fills the message and button fallbacks through Utils.assign, then runs init(); call it
         * after the other setters.
         */
        public DataSyncingDialog build() {
            alertDialog.message = Utils.assign(alertDialog.message, getString(R.string.message));
            alertDialog.actionButton = Utils.assign(alertDialog.actionButton, getString(R.string.ok_text));
            return alertDialog.init();
        }

    }


}
