/*
 * Shows a non-cancellable dialog with one text field and OK and Cancel buttons, and reports the
 * typed text to a listener. The nested Builder sets the private fields. build() fills unset text
 * through Utils.assign with string resources, then init() inflates the layout and wires the
 * buttons. OK is blocked while Utils.isEmpty reports the field empty; otherwise the text goes into
 * the backpack bundle under MESSAGE. Both buttons dismiss the dialog before notifying the listener
 * with the purpose code.
 */
package com.obvalin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.obvalin.R;
import com.obvalin.appdata.Restring;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

public class TextInputDialog {

    /**
     * Bundle key under which the positive callback receives the entered text.
     */
    public final static String MESSAGE = "message";

    private final String TAG = TextInputDialog.class.getSimpleName();

    /**
     * Both callbacks run after the dialog has already been dismissed.
     */
    public interface Listener {

        void performPositiveAction(int purposeCode, Bundle bundle);

        void performNegativeAction(int purposeCode, Bundle bundle);

    }

    private Activity activity;

    private int purposeCode;
    private Listener listener;
    private Bundle backpack;
    private String message;
    private String errorMessage;
    private String positiveButton;
    private String negativeButton;
    private String hint;
    private Dialog dialog;

    /**
     * Must run after the Builder has set the text fields. Exceptions are printed and logged, and
     * this instance is still returned.
     */
    private TextInputDialog init() {
        try {
            dialog = new Dialog(activity, R.style.DialogTheme);
            dialog.setContentView(R.layout.dialog_text_input);
            final Window window = dialog.getWindow();
            window.getAttributes().dimAmount = 0.6F;
            window.getAttributes().windowAnimations = R.style.CustomDialogStyle;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            // Resize mode shrinks the window when the keyboard opens, so the field and buttons
            // stay in view.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            final EditText etMessage = dialog.findViewById(R.id.etMessage);
            final Button btnOk = dialog.findViewById(R.id.btnOk);
            final Button btnCancel = dialog.findViewById(R.id.btnCancel);

            etMessage.setHint(hint);
            etMessage.setText(message);
            btnOk.setText(positiveButton);
            btnCancel.setText(negativeButton);

            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Utils.isEmpty is given the error message; a true result leaves the dialog
                    // open with no callback.
                    if (Utils.isEmpty(etMessage, errorMessage)) {
                        return;
                    }
                    dialog.dismiss();
                    if (listener != null) {
                        // A bundle is created only when none was set. A caller's own bundle is
                        // written into directly, so each confirm overwrites its MESSAGE entry.
                        if (backpack == null) {
                            backpack = new Bundle();
                        }
                        backpack.putString(MESSAGE, Utils.get(etMessage));
                        listener.performPositiveAction(purposeCode, backpack);
                    }
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel passes the backpack as given, which is null when none was set.
                    dialog.dismiss();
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
     * Unlike TermsConditionDialog.show(), there is no try/catch, so a failure from Dialog.show()
     * propagates to the caller.
     */
    public void show() {
        if (activity != null && dialog != null) {
            dialog.show();
        }
    }


    public static class Builder {

        private TextInputDialog textInputDialog;

        /**
         * An activity implementing Listener becomes the default listener; a later listener() call
         * replaces it, including with null.
         */
        public Builder(@NonNull Activity activity) {
            textInputDialog = new TextInputDialog();
            textInputDialog.activity = activity;
            if (activity instanceof Listener) {
                textInputDialog.listener = (Listener) activity;
            }
        }

        /**
         * Uses the fragment's host activity as the context, and the fragment itself as the
         * listener when it implements Listener.
         */
        public Builder(@NonNull Fragment fragment) {
            textInputDialog = new TextInputDialog();
            textInputDialog.activity = fragment.getActivity();
            if (fragment instanceof Listener) {
                textInputDialog.listener = (Listener) fragment;
            }
        }

        public Builder purpose(int val) {
            textInputDialog.purposeCode = val;
            return this;
        }

        public Builder errorMessage(String val) {
            this.textInputDialog.errorMessage = val;
            return this;
        }

        public Builder listener(Listener val) {
            textInputDialog.listener = val;
            return this;
        }

        public Builder backpack(Bundle val) {
            textInputDialog.backpack = val;
            return this;
        }

        public Builder hint(String val) {
            textInputDialog.hint = val;
            return this;
        }

        public Builder message(String val) {
            textInputDialog.message = val;
            return this;
        }

        public Builder positiveButton(String val) {
            textInputDialog.positiveButton = val;
            return this;
        }

        public Builder negativeButton(String val) {
            textInputDialog.negativeButton = val;
            return this;
        }

        /**
         * Each unset text gets a resource default before init() runs. Purpose, listener and
         * backpack are read only on click, so the Builder can still change them after build(),
         * because it keeps the same instance.
         */
        public TextInputDialog build() {
            textInputDialog.hint = Utils.assign(textInputDialog.hint, getString(R.string.add_text_here_text));
            textInputDialog.message = Utils.assign(textInputDialog.message, getString(R.string.empty));
            textInputDialog.errorMessage = Utils.assign(textInputDialog.errorMessage, getString(R.string.field_cannot_be_left_blank));
            textInputDialog.positiveButton = Utils.assign(textInputDialog.positiveButton, getString(R.string.ok_text));
            textInputDialog.negativeButton = Utils.assign(textInputDialog.negativeButton, getString(R.string.cancel_text));
            return this.textInputDialog.init();
        }

        private String getString(@StringRes int val) {
            return Restring.getString(textInputDialog.activity, val);
        }
    }

}
