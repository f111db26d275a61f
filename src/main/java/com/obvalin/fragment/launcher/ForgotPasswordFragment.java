/*
 * Collects an email on the launcher's forgot-password screen and asks the server to send a reset.
 * A static field holds one shared instance: getInstance reuses it with fresh arguments, and
 * onDestroy releases it. A Submit tap or the keyboard's Done action validates the address, locks
 * the button and posts the email through RestClient. On success the server's message is shown and
 * dismissing it returns to sign-in; on failure the button is unlocked. The host must be a
 * LauncherActivity, because onAttach casts to it.
 */
package com.obvalin.fragment.launcher;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.supervisorapp.agent.R;
import com.obvalin.LauncherActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseFragmentX;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

public class ForgotPasswordFragment extends BaseFragmentX implements View.OnClickListener, OptionsDialog.Listener , TextView.OnEditorActionListener {

    /**
     * The id comes from com.supervisorapp.agent.R while the layout comes from com.obvalin.R, so
     * init finds the button only if this id exists in fragment_forgot_password; a constant final
     * field can also serve as a switch case label.
     */
    private final int iSubmit = com.supervisorapp.agent.R.id.btnSubmit;

    private static ForgotPasswordFragment forgotPasswordFragment;

    private LauncherActivity activity;
    private EditText etEmail;
    private Button btnSubmit;

    /**
     * Non-null arguments replace the old contents entirely, so a stale email never carries over;
     * null arguments leave the existing ones untouched.
     */
    public static ForgotPasswordFragment getInstance(Bundle arguments) {
        if (forgotPasswordFragment == null) {
            forgotPasswordFragment = new ForgotPasswordFragment();
        }
        if(forgotPasswordFragment.getArguments() == null && arguments != null){
            forgotPasswordFragment.setArguments(arguments);
        } else if (arguments != null) {
            // The existing Bundle is edited in place rather than calling setArguments again, which
            // androidx rejects once the fragment's state is saved.
            forgotPasswordFragment.getArguments().clear();
            forgotPasswordFragment.getArguments().putAll(arguments);
        }
        return forgotPasswordFragment;
    }

    public static void setInstance(Fragment fragment){
        forgotPasswordFragment = (ForgotPasswordFragment) fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The shared reference is cleared only while it still points at this instance, so
        // destroying an older copy after setInstance swapped in another leaves the newer one
        // reachable.
        if (forgotPasswordFragment == this) {
            forgotPasswordFragment = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Every Restring lookup and the back navigation use this reference; a host that is not a
        // LauncherActivity fails here with ClassCastException.
        activity = (LauncherActivity) context;
    }

    private static final String TAG = "ForgotPasswordFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.obvalin.R.layout.fragment_forgot_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        init(view);
    }

    private void init(View view) {
        Log.e(TAG, "init");

        etEmail = (EditText) view.findViewById(com.obvalin.R.id.etEmail);
        etEmail.setOnEditorActionListener(this);
        btnSubmit = (Button) view.findViewById(iSubmit);
        btnSubmit.setOnClickListener(this);

        setStrings(view);
    }

    private void setStrings(View view) {
        try {
            ((TextView) view.findViewById(com.obvalin.R.id.tvInformationText)).setText(Restring.getString(activity, com.obvalin.R.string.enter_your_forgot_password_information));
            ((TextView) view.findViewById(com.obvalin.R.id.tvForgotPasswordText)).setText(Restring.getString(activity, com.obvalin.R.string.forgot_password));
            btnSubmit.setText(Restring.getString(activity, com.obvalin.R.string.submit));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Runs on each start. With no arguments getArguments() returns null, and the exception
            // is caught below, leaving the field unchanged. Only a login that passes
            // Utils.isEmailValid is prefilled, so a plain username gives an empty field.
            String login = getArguments().getString("email", "");
            etEmail.setText(Utils.assign(Utils.isEmailValid(login) ? login : ""));
            etEmail.setHint(Restring.getString(activity, com.obvalin.R.string.email));

            Utils.adjustCursor(etEmail);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case iSubmit:
                AppManager.getInstance().logFirebaseEvent("sign_in_forgot_password_submit");
                sendRequestToResetPassword();
                break;
        }
    }

    private void sendRequestToResetPassword() {
        // An invalid address only shows an inline error on etEmail and sends nothing.
        if (Utils.isEmailValid(Utils.get(etEmail))) {
            performResetPasswordAction();
        } else {
            try {
                Utils.setErrorOn(etEmail, Restring.getString(activity, com.obvalin.R.string.please_enter_valid_email_text));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void performResetPasswordAction() {
        // Locked before the call so taps and Done presses are ignored while the request is
        // pending, since onEditorAction checks isClickable.
        lockVisibilityAccess(true);

        ResponseResolver<CommonResponse> resolver = new ResponseResolver<CommonResponse>(activity, false, true) {
            @Override
            public void success(CommonResponse response) {
                // Success never unlocks the button: it keeps the done text, and dismissing the
                // alert returns the user to the sign-in screen.
                new AlertDialog.Builder(activity).message(response.getMessage()).listener(new AlertDialog.Listener() {
                    @Override
                    public void performPostAlertAction(int requestCode, Bundle data) {
                        performBackAction();
                    }
                }).build().show();

                try {
                    btnSubmit.setText(Restring.getString(activity, com.obvalin.R.string.done_capital_text));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {
                // Only failure restores the clickable Submit state, which lets the user retry.
                lockVisibilityAccess(false);
            }
        };

        CommonParams params = new CommonParams.Builder().add("email", Utils.get(etEmail)).build();

        RestClient.getApiInterface(activity).fleetForgotPassword(params.getMap()).enqueue(resolver);
    }

    private void lockVisibilityAccess(boolean enable) {
        btnSubmit.setClickable(!enable);
        try {
            btnSubmit.setText(Restring.getString(activity, enable ? com.obvalin.R.string.please_wait_text : com.obvalin.R.string.submit));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void performBackAction() {
        activity.showSignInScreen(this, false);
    }

    @Override
    public void performPositiveAction(int requestCode, Bundle data) {
        // request code of the reset password action
        if (requestCode == 606) {
            // Reached from an OptionsDialog positive button, this skips email validation and
            // resends whatever is in the field.
            performResetPasswordAction();
        }
    }

    @Override
    public void performNegativeAction(int requestCode, Bundle data) {

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done forwards to the button only while it is clickable, so a pending request blocks it;
        // returning false leaves the event unconsumed for default IME handling.
        if(actionId== EditorInfo.IME_ACTION_DONE && btnSubmit.isClickable()){
            btnSubmit.performClick();
        }
        return false;
    }
}
