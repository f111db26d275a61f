/*
 * Builds and runs a dialog that collects a four-character one-time code. The Builder records the
 * host activity, listener, purpose code and an optional Bundle. build() then fills in text values
 * and calls init(), which inflates the layout and wires the handlers. Every edit passes through
 * GenericTextWatcher, which keeps one character per field and moves focus forward or back. Once
 * all four fields hold text, onOtpCompleted locks them and sends the joined code to the listener
 * under MESSAGE. Cancelling routes through onDialogCancel to the negative callback, and clearOtp
 * resets the dialog after a rejected code.
 */
package com.obvalin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obvalin.R;
import com.obvalin.appdata.Restring;
import com.obvalin.plugin.MaterialEditText;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

/**
 * Dialog Box to take the user's OTP with 4 digits
 */

public class OtpDialog {

    /**
     * Keys
     */
    public static final String MESSAGE = "message";

    /**
     * LOG
     */
    private final String TAG = OtpDialog.class.getSimpleName();

    /**
     * DIALOG OTP
     */
    private Dialog dialog;
    /**
     * The four single-character code fields, concatenated in etOTP1 to etOTP4 order to form the
     * submitted code.
     */
    private MaterialEditText etOTP1;
    private MaterialEditText etOTP2;
    private MaterialEditText etOTP3;
    private MaterialEditText etOTP4;
    /**
     * Error view that doubles as a button: tapping it cancels like btnCancel, and clearOtp shows
     * it for 1.5 seconds.
     */
    private TextView btnError;
    /**
     * Visible only while a submitted code is awaiting a result; init and clearOtp hide it.
     */
    private ProgressBar progressOtp;

    private Button btnCancel;

    /**
     * Taken from the host in the Builder constructor when the host implements Listener, or set by
     * listener(). When null, a complete code is not sent and cancelling only dismisses.
     */
    private Listener listener;
    /**
     * Returned to both callbacks. onOtpCompleted creates it if null and writes the code under
     * MESSAGE, so a caller-supplied Bundle is changed and keeps the last code entered.
     */
    private Bundle backpack;
    private Activity activity;
    private String hint;

    private String message;
    private String positiveButton;
    private String negativeButton;
    private String errorMessage;
    /**
     * Passed unchanged to both callbacks so one listener can tell several dialogs apart; it is 0
     * unless purpose() is called.
     */
    private int purposeCode;

    /**
     * This function can be used to initialize the dialog
     *
     * @return returns the Dialog
     */
    private OtpDialog init() {
        // Any setup exception is logged and swallowed, so build() returns the instance even when
        // some views were not assigned.
        try {
            dialog = new Dialog(activity, R.style.DialogTheme);
            dialog.setContentView(R.layout.dialog_otp);


            etOTP1 = dialog.findViewById(R.id.etOTP1);
            etOTP2 = dialog.findViewById(R.id.etOTP2);
            etOTP3 = dialog.findViewById(R.id.etOTP3);
            etOTP4 = dialog.findViewById(R.id.etOTP4);
            btnError = dialog.findViewById(R.id.otp_dialog_tv_error);
            progressOtp = dialog.findViewById(R.id.otp_dialog_progress);

            // Must run after the four fields are found, since it attaches handlers to each of
            // them.
            setFilters();

            Window window = dialog.getWindow();
            // Dims the activity behind to 0.6; the dimAmount only takes effect because
            // FLAG_DIM_BEHIND is added next.
            window.getAttributes().dimAmount = 0.6f;
            window.getAttributes().windowAnimations = R.style.CustomDialogStyle;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Back presses and outside taps do not cancel, so the cancel listener below fires only
            // when cancel() is called explicitly.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            // Resizes the window for the soft keyboard so the fields stay in view while typing.
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    onDialogCancel();
                }
            });

            btnCancel = dialog.findViewById(R.id.btnCancel);

            progressOtp.setVisibility(View.GONE);
            btnCancel.setText(negativeButton);

            TextView tvOtpTitle = dialog.findViewById(R.id.tv_otp_title);
            TextView tvOtpLabel = dialog.findViewById(R.id.tv_otp_label);
            // Title, label and error texts are resource strings resolved through Restring against
            // the host activity.
            tvOtpTitle.setText(Restring.getString(activity, R.string.customer_otp_title));
            tvOtpLabel.setText(Restring.getString(activity, R.string.customer_otp_message));
            btnError.setText(Restring.getString(activity, R.string.wrong_otp));
            btnCancel.setText(negativeButton);

            btnError.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDialogCancel();
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDialogCancel();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "init: " + e.getMessage());
        }
        return this;
    }

    /**
     * This function can be used to know if the dialog is showing or not
     * @return returns the status of the Dialog
     */
    public boolean isShowing() {
        // Null-safe, so it returns false before build or when init failed before creating the
        // dialog.
        return dialog != null && dialog.isShowing();
    }

    /**
     * This function can be used to perform activities after cancellation of dialog
     */
    public void onDialogCancel() {
        // Dismisses first, then reports. The bundle may still hold a MESSAGE value from an earlier
        // attempt.
        dialog.dismiss();
        if (null != listener) {
            listener.performNegativeAction(purposeCode, backpack);
        }
    }

    /**
     * A single space counts as non-empty, because the text is not trimmed here.
     */
    private boolean isNotEmpty(@NonNull EditText editText) {
        return !editText.getText().toString().isEmpty();
    }

    /**
     * Disables the fields and passes the entered OTP to the listener, showing progress until a result comes back
     */
    private void onOtpCompleted() {
        // Locks the fields so nothing changes while the code is being checked; clearOtp unlocks
        // them.
        etOTP1.setEnabled(false);
        etOTP2.setEnabled(false);
        etOTP3.setEnabled(false);
        etOTP4.setEnabled(false);

        // validate returns true when a field is empty, so the code is sent only when it returns
        // false. The watcher calls this only after all four fields hold text.
        if (!validate()) {
            // For example, fields holding 1, 2, 3 and 4 give "1234".
            String inputText = etOTP1.getText().toString()
                    + etOTP2.getText().toString()
                    + etOTP3.getText().toString()
                    + etOTP4.getText().toString();

            if (null != listener) {
                if (backpack == null) {
                    backpack = new Bundle();
                }
                backpack.putString(MESSAGE, inputText);
                listener.performPositiveAction(purposeCode, backpack);
                // Progress shows and cancel hides only when a listener exists. clearOtp hides the
                // progress again, and cancel returns after its delay or on the next edit.
                progressOtp.setVisibility(View.VISIBLE);
                btnCancel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * To check if any Otp field is empty
     * @return returns true if a field is empty
     */
    private boolean validate() {
        // Fields are checked from last to first, so focus ends on the leftmost empty one. For
        // example, if fields 2 and 4 are empty, focus goes to etOTP2 and two snackbars are
        // requested.
        View focusView = null;
        boolean cancel = false;

        if (TextUtils.isEmpty(etOTP4.getText().toString())) {
            Utils.snackBar(activity, Restring.getString(activity, R.string.verification_code_field_required), 0);
            focusView = etOTP4;
            cancel = true;
        }

        if (TextUtils.isEmpty(etOTP3.getText().toString())) {
            Utils.snackBar(activity, Restring.getString(activity, R.string.verification_code_field_required), 0);
            focusView = etOTP3;
            cancel = true;
        }

        if (TextUtils.isEmpty(etOTP2.getText().toString())) {
            Utils.snackBar(activity, Restring.getString(activity, R.string.verification_code_field_required), 0);
            focusView = etOTP2;
            cancel = true;
        }

        if (TextUtils.isEmpty(etOTP1.getText().toString())) {
            Utils.snackBar(activity, Restring.getString(activity, R.string.verification_code_field_required), 0);
            focusView = etOTP1;
            cancel = true;
        }
        // focusView is non-null whenever cancel is true, because every branch that sets cancel
        // also sets it.
        if (cancel) {
            focusView.requestFocus();
        }
        return cancel;
    }

    /**
     * This function can be used to set text watchers and key listeners on all the text edit fields
     */
    private void setFilters() {
        // Each handler is bound to its own field and switches on that field's id to pick its
        // neighbours.
        etOTP1.addTextChangedListener(new GenericTextWatcher(etOTP1));
        etOTP2.addTextChangedListener(new GenericTextWatcher(etOTP2));
        etOTP3.addTextChangedListener(new GenericTextWatcher(etOTP3));
        etOTP4.addTextChangedListener(new GenericTextWatcher(etOTP4));

        etOTP1.setOnKeyListener(new GenericKeyListener(etOTP1));
        etOTP2.setOnKeyListener(new GenericKeyListener(etOTP2));
        etOTP3.setOnKeyListener(new GenericKeyListener(etOTP3));
        etOTP4.setOnKeyListener(new GenericKeyListener(etOTP4));
    }

    /**
     * Moves focus back when delete is pressed in an already-empty field, a case where no text
     * change fires for the watcher.
     */
    private class GenericKeyListener implements View.OnKeyListener {
        private EditText editText;

        private GenericKeyListener(EditText editText) {
            this.editText = editText;
        }

        @Override
        public boolean onKey(@NonNull View view, int keyCode, KeyEvent event) {
            switch (editText.getId()) {
                case R.id.etOTP1:
                    // In the first field, any key only moves the cursor to the end of its text.
                    if (isNotEmpty(etOTP1)) {
                        etOTP1.setSelection(etOTP1.getText().length());
                    }
                    break;

                case R.id.etOTP2:
                    // Backspace in an empty etOTP2 jumps to etOTP1 with the cursor at the end, so
                    // deleting continues backward. There is no event-action check, so this runs on
                    // both key down and key up.
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        if (etOTP2.getText().toString().trim().length() == 0) {
                            etOTP1.requestFocus();
                            if (isNotEmpty(etOTP1)) {
                                etOTP1.setSelection(etOTP1.getText().length());
                            }
                        }
                    }
                    break;

                case R.id.etOTP3:
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        if (etOTP3.getText().toString().trim().length() == 0) {
                            etOTP2.requestFocus();
                            if (isNotEmpty(etOTP2)) {
                                etOTP2.setSelection(etOTP2.getText().length());
                            }

                        }
                    }
                    break;

                case R.id.etOTP4:
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        if (etOTP4.getText().toString().trim().length() == 0) {
                            etOTP3.requestFocus();
                            if (isNotEmpty(etOTP3)) {
                                etOTP3.setSelection(etOTP3.getText().length());
                            }

                        }
                    }
                    break;

                default:
                    break;
            }

            // Returns false so the key event is not consumed and the field still handles it
            // normally.
            return false;
        }
    }

    /**
     * Generic Text Watcher which can perform operations on every text field set to it
     */
    private class GenericTextWatcher implements TextWatcher {
        private EditText editText;

        private GenericTextWatcher(EditText editText) {
            this.editText = editText;
        }


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Any edit hides a visible error view and restores the cancel button, ahead of
            // clearOtp's 1.5-second timer.
            if (btnError.getVisibility() == View.VISIBLE) {
                btnError.setVisibility(View.GONE);
                btnCancel.setVisibility(View.VISIBLE);
            }

            // A field that became empty hands focus to the previous field; etOTP1 has no previous
            // field.
            if (s.length() == 0) {
                switch (editText.getId()) {
                    case R.id.etOTP2:
                        etOTP1.requestFocus();
                        etOTP1.setSelection(etOTP1.getText().length());
                        break;

                    case R.id.etOTP3:
                        etOTP2.requestFocus();
                        etOTP2.setSelection(etOTP2.getText().length());
                        break;

                    case R.id.etOTP4:
                        etOTP3.requestFocus();
                        etOTP3.setSelection(etOTP3.getText().length());
                        break;

                    default:
                        break;
                }
            } else if (s.length() == 1) {
                switch (editText.getId()) {
                    case R.id.etOTP1:
                        etOTP2.requestFocus();
                        etOTP2.setSelection(etOTP2.getText().length());
                        break;

                    case R.id.etOTP2:
                        etOTP3.requestFocus();
                        etOTP3.setSelection(etOTP3.getText().length());
                        break;

                    case R.id.etOTP3:
                        etOTP4.requestFocus();
                        etOTP4.setSelection(etOTP4.getText().length());
                        break;

                    default:
                        break;
                }
            } else if (s.length() > 1) {
                switch (editText.getId()) {
                    case R.id.etOTP1:
                        etOTP1.setText(String.valueOf(s.charAt(1)));
                        etOTP2.requestFocus();
                        etOTP2.setSelection(etOTP2.getText().length());
                        break;

                    case R.id.etOTP2:
                        etOTP2.setText(String.valueOf(s.charAt(1)));
                        etOTP3.requestFocus();
                        etOTP3.setSelection(etOTP3.getText().length());
                        break;

                    case R.id.etOTP3:
                        etOTP3.setText(String.valueOf(s.charAt(1)));
                        etOTP4.requestFocus();
                        etOTP4.setSelection(etOTP4.getText().length());
                        break;

                    case R.id.etOTP4:
                        etOTP4.requestFocus();
                        etOTP4.setText(String.valueOf(s.charAt(1)));
                        break;

                    default:
                        break;
                }
            }
            // Submits as soon as every field has text, whichever field changed last.
            if (isNotEmpty(etOTP1) && isNotEmpty(etOTP2)
                    && isNotEmpty(etOTP3) && isNotEmpty(etOTP4)) {
                onOtpCompleted();
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * This function can be used to display the dialog on the screen
     */
    public void show() {
        // Does nothing until build has created the dialog.
        if (activity != null && dialog != null) {
            dialog.show();
        }
    }

    /**
     * To clear the fields of all the text edit fields
     */
    public void clearOtp() {
        // Clearing each field fires the watcher, which pulls focus backward, so focus is set to
        // etOTP1 afterwards.
        etOTP1.setText("");
        etOTP2.setText("");
        etOTP3.setText("");
        etOTP4.setText("");

        // Undoes the lock applied in onOtpCompleted so the user can enter the code again.
        etOTP1.setEnabled(true);
        etOTP2.setEnabled(true);
        etOTP3.setEnabled(true);
        etOTP4.setEnabled(true);

        etOTP1.requestFocus();

        progressOtp.setVisibility(View.GONE);
        // Made visible only after clearing, because the watcher hides a visible error view on
        // every text change.
        btnError.setVisibility(View.VISIBLE);

        // After 1500 ms the error view hides and the cancel button returns.
        btnError.postDelayed(new Runnable() {
            @Override
            public void run() {
                btnError.setVisibility(View.GONE);
                btnCancel.setVisibility(View.VISIBLE);
            }
        }, 1500);
    }

    /**
     * This function can be used to hide the dialog on the screen
     */
    public void hide() {
        // Dismisses without calling the listener, unlike onDialogCancel.
        if (activity != null && dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * using this listener, we can perform further tasks on the basis of the input.
     */
    public interface Listener {
        /**
         * Receives the entered code in the bundle under MESSAGE.
         */
        void performPositiveAction(int purpose, Bundle backpack);

        /**
         * Called after the dialog has been dismissed by cancel, the cancel button or the error
         * view.
         */
        void performNegativeAction(int purpose, Bundle backpack);
    }

    /**
     * This can be used to set and show a OTP dialog box
     */
    public static class Builder {

        private OtpDialog otpDialog;

        /**
         * The activity hosts the dialog and becomes the listener if it implements Listener.
         */
        public Builder(@NonNull Activity activity) {
            otpDialog = new OtpDialog();
            otpDialog.activity = activity;
            if (activity instanceof OtpDialog.Listener) {
                otpDialog.listener = (OtpDialog.Listener) activity;
            }
        }

        /**
         * The fragment itself, not its activity, becomes the listener when it implements Listener,
         * while its activity hosts the dialog.
         */
        public Builder(@NonNull Fragment fragment) {
            otpDialog = new OtpDialog();
            otpDialog.activity = fragment.getActivity();
            if (fragment instanceof OtpDialog.Listener) {
                otpDialog.listener = (OtpDialog.Listener) fragment;
            }
        }

        public Builder purpose(int purpose) {
            otpDialog.purposeCode = purpose;
            return this;
        }

        public Builder errorMessage(String errorMessage) {
            otpDialog.errorMessage = errorMessage;
            return this;
        }

        /**
         * Replaces any listener picked up from the host in the constructor.
         */
        public Builder listener(Listener listener) {
            otpDialog.listener = listener;
            return this;
        }

        /**
         * The Bundle is kept, not copied, so the MESSAGE entry written later lands in the caller's
         * object.
         */
        public Builder backpack(Bundle backpack) {
            otpDialog.backpack = backpack;
            return this;
        }

        public Builder hint(@Nullable String hint) {
            otpDialog.hint = hint;
            return this;
        }

        public Builder message(@Nullable String message) {
            otpDialog.message = message;
            return this;
        }

        public Builder positiveButton(String text) {
            otpDialog.positiveButton = text;
            return this;
        }


        public Builder negativeButton(String text) {
            otpDialog.negativeButton = text;
            return this;
        }

        public OtpDialog build() {
            // Each text value passes through Utils.assign with a resource string resolved against
            // the host activity.
            otpDialog.hint = Utils.assign(otpDialog.hint, getString(R.string.add_text_here_text));
            otpDialog.message = Utils.assign(otpDialog.message, getString(R.string.empty));
            otpDialog.errorMessage = Utils.assign(otpDialog.errorMessage, getString(R.string.field_cannot_be_left_blank));
            otpDialog.positiveButton = Utils.assign(otpDialog.positiveButton, getString(R.string.ok_text));
            otpDialog.negativeButton = Utils.assign(otpDialog.negativeButton, getString(R.string.cancel_text));

            // init runs last so negativeButton is already set when the cancel button text is
            // applied.
            return otpDialog.init();
        }

        private String getString(int resourceId) {
            return Restring.getString(otpDialog.activity, resourceId);
        }

    }
}
