/*
 * Shows a modal two-button confirmation dialog and reports the choice to a Listener, along with a
 * caller-chosen purpose code and Bundle, so one listener can tell several confirmations apart. The
 * Builder gathers the context and texts. build() fills any missing title, message and button
 * labels from default strings, then calls init(), which creates the dialog and wires both buttons.
 * Each button dismisses the dialog before calling the listener. The back key and outside taps do
 * not close it, so the buttons are the only way out.
 */
package com.obvalin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obvalin.R;
import com.obvalin.appdata.Restring;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

public class ConfirmationDialog {
    private static final String TAG = ConfirmationDialog.class.getSimpleName();
    private Activity activity;
    private String title;
    private String message;
    private String positiveButton;
    private String negativeButton;
    private int purposeCode;
    /**
     * Taken from the activity or fragment in the Builder constructor when it implements Listener;
     * listener() replaces it. When it is null, the buttons only dismiss.
     */
    private Listener listener;
    private Dialog optionsDialog;
    /**
     * Handed back unchanged to whichever callback fires.
     */
    private Bundle backpack;

    /**
     * Exceptions are printed and logged, and this is still returned; show() skips the call when
     * optionsDialog was never created.
     */
    private ConfirmationDialog init() {
        try {
            optionsDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            optionsDialog.setContentView(R.layout.dialog_confirmation);
            Window window = optionsDialog.getWindow();
            window.getAttributes().dimAmount = 0.6f;
            window.getAttributes().windowAnimations = R.style.CustomDialogStyle;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // With no cancel path, every close goes through a button, so one of the two callbacks
            // always runs, provided a listener is set.
            optionsDialog.setCancelable(false);
            optionsDialog.setCanceledOnTouchOutside(false);
            TextView tvTitle = optionsDialog.findViewById(R.id.tvTitle);
            TextView tvMessage = optionsDialog.findViewById(R.id.tvMessage);
            tvTitle.setText(title);
            // The message goes through Utils.fromHtml, so callers may put markup in it.
            tvMessage.setText(Utils.fromHtml(message));
            Button btnConfirm = optionsDialog.findViewById(R.id.btnConfirm);
            Button btnCancel = optionsDialog.findViewById(R.id.btnCancel);
            btnConfirm.setText(positiveButton);
            btnCancel.setText(negativeButton);
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismissing first means the dialog is already closed when the listener runs.
                    optionsDialog.dismiss();
                    if (listener != null) {
                        listener.performPositiveAction(purposeCode, backpack);
                    }
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    optionsDialog.dismiss();
                    if (listener != null) {
                        listener.performNegativeAction(purposeCode, backpack);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "init: " + e.getMessage());
        }
        return this;
    }

    /**
     * The dialog is not cleared on dismiss, so the same instance can be shown again.
     */
    public void show() {
        if (activity != null && optionsDialog != null) {
            optionsDialog.show();
        }
    }

    /**
     * Public, so an activity or fragment can implement it and be picked up automatically by the
     * Builder constructors.
     */
    public interface Listener {
        void performPositiveAction(int purposeCode, Bundle backpack);

        void performNegativeAction(int purposeCode, Bundle backpack);
    }


    public static class Builder {
        private ConfirmationDialog optionsDialog;

        public Builder(Activity activity) {
            optionsDialog = new ConfirmationDialog();
            optionsDialog.activity = activity;
            if (activity instanceof Listener) {
                optionsDialog.listener = (Listener) activity;
            }
        }

        /**
         * If the fragment is not attached, activity is null and show() does nothing.
         */
        public Builder(Fragment fragment) {
            optionsDialog = new ConfirmationDialog();
            optionsDialog.activity = fragment.getActivity();
            if (fragment instanceof Listener) {
                optionsDialog.listener = (Listener) fragment;
            }
        }

        public Builder purpose(int purposeCode) {
            optionsDialog.purposeCode = purposeCode;
            return this;
        }

        public Builder listener(Listener listener) {
            optionsDialog.listener = listener;
            return this;
        }

        public Builder backpack(Bundle backpack) {
            optionsDialog.backpack = backpack;
            return this;
        }

        public Builder title(String title) {
            optionsDialog.title = title;
            return this;
        }

        public Builder message(String message) {
            optionsDialog.message = message;
            return this;
        }

        public Builder positiveButton(String positiveButton) {
            optionsDialog.positiveButton = positiveButton;
            return this;
        }

        public Builder negativeButton(String negativeButton) {
            optionsDialog.negativeButton = negativeButton;
            return this;
        }

        /**
         * Resolves strings through Restring, using the activity held by the builder.
         */
        private String getString(int resId) {
            return Restring.getString(optionsDialog.activity,
                    resId);
        }

        /**
         * Each field keeps the caller's value or falls back to the default through Utils.assign;
         * init then reads all four fields, so every setter must come before this.
         */
        public ConfirmationDialog build() {
            optionsDialog.title = Utils.assign(optionsDialog.title, getString(R.string.confirmation_required_text));
            optionsDialog.message = Utils.assign(optionsDialog.message, getString(R.string.are_you_sure_text));
            optionsDialog.positiveButton = Utils.assign(optionsDialog.positiveButton, getString(R.string.yes_text));
            optionsDialog.negativeButton = Utils.assign(optionsDialog.negativeButton, getString(R.string.no_text));
            return optionsDialog.init();
        }
    }
}
