package com.obvalin.fragment.launcher;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.obvalin.LauncherActivity;
import com.obvalin.R;
import com.obvalin.activities.SignUpActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Config;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.plugin.MaterialEditText;
import com.obvalin.structure.BaseFragmentX;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;
import com.obvalin.utility.ViewUtils;

public class LoginFragment extends BaseFragmentX implements View.OnClickListener, OptionsDialog.Listener, TextView.OnEditorActionListener {

    private final String TAG = LoginFragment.class.getSimpleName();

    /**
     * Constant final fields, so onClick can use them as switch case labels.
     */
    private final int iSignIn = R.id.btnSignIn;
    private final int iServer = R.id.tvServerName;
    private final int iForgotPassword = R.id.tvForgotPassword;
    private final int iSignUp = R.id.tvSignUp;

    private static LoginFragment loginFragment;

    private MaterialEditText etEmail, etPassword;
    private TextView tvServer, tvSignUp, tvForgotPassword;
    private Button btnSignIn;
    private boolean isPasswordShowing = false;

    private LauncherActivity activity;
    /**
     * Kept as a field so the single-choice listener can dismiss the picker after it is created.
     */
    private AlertDialog changeServerDialog;

    public static LoginFragment getInstance() {
        if (loginFragment == null) {
            loginFragment = new LoginFragment();
        }
        return loginFragment;
    }

    public static void setInstance(Fragment fragment){
        loginFragment = (LoginFragment) fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (LauncherActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        // Views are wired in onCreateView, so init runs again each time the view is rebuilt.
        init(rootView);
        return rootView;
    }

    private void init(View view) {
        etEmail = (MaterialEditText) view.findViewById(R.id.etEmail);
        etPassword = (MaterialEditText) view.findViewById(R.id.etPassword);

        btnSignIn = (Button) view.findViewById(iSignIn);
        tvServer = (TextView) view.findViewById(iServer);
        tvSignUp = (TextView) view.findViewById(iSignUp);
        tvForgotPassword = (TextView) view.findViewById(iForgotPassword);

        etPassword.setOnEditorActionListener(this);

        Utils.bindFocusChangeListener(etEmail, etPassword);

        // AppManager fills the username field from stored credentials on every view creation.
        AppManager.getInstance().loadCredentials(activity, etEmail);

        TextView tvAppVersionName = (TextView) view.findViewById(R.id.tvAppVersionName);
        // Release builds show the version line and hide the server picker; other builds do the
        // reverse.
        tvAppVersionName.setVisibility(Config.isRelease() ? View.VISIBLE : View.GONE);

        tvServer.setText(Config.getCurrentAppModeName(activity));
        tvServer.setOnClickListener(this);
        tvServer.setVisibility(Config.isRelease() ? View.GONE : View.VISIBLE);

        tvSignUp.setVisibility(Dependencies.isSignupEnabled(activity) ? View.VISIBLE : View.GONE);

        Utils.setOnClickListener(this, btnSignIn, tvForgotPassword, tvSignUp);
        setPasswordListener();

        try {
            // isAdded guards the resource lookups; any failure is only printed and leaves the
            // layout's default texts.
            if (isAdded()) {
                // The sign-up link is made of two separately colored spans appended after whatever
                // text the layout already gives tvSignUp.
                tvSignUp.append(getColoredString(Restring.getString(activity, R.string.new_user), ContextCompat.getColor(activity, R.color.black_30)));
                tvSignUp.append(getColoredString(" " + Restring.getString(activity, R.string.sign_up), ContextCompat.getColor(activity, R.color.accent)));
                tvAppVersionName.setText(Restring.getString(activity, R.string.version_text) + " " + Dependencies.getAppVersionName(activity));
                ((TextView) view.findViewById(R.id.tvSignInText)).setText(Restring.getString(activity, R.string.sign_in));
                etEmail.setHint(Config.isWhiteLabel?Restring.getString(activity, R.string.username_text) : Restring.getString(activity, R.string.username));
                etPassword.setHint(Restring.getString(activity, R.string.password_hint));
                tvForgotPassword.setText(Restring.getString(activity, R.string.forgot_password));
                btnSignIn.setText(Restring.getString(activity, R.string.sign_in));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs on every view creation, so an access-token flag enabled by the manual server dialog
        // is reset to false the next time this view is built.
        Dependencies.saveAccessTokenEnabled(activity, false);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case iSignIn:
                AppManager.getInstance().logFirebaseEvent("sign_in_view_sign_in");
                attemptLogin();
                break;
            case iForgotPassword:
                AppManager.getInstance().logFirebaseEvent("sign_in_view_forgot_password");
                gotoForgotPasswordScreen();
                break;
            case iServer:
                openChangeServerDialog();
                break;
            case iSignUp:
                Transition.startActivity(activity, SignUpActivity.class);
                break;

        }
    }


    /**
     * Builds the MANUAL server dialog. Host and port are prefilled from the current server URL,
     * and device type and sign-up from Dependencies; the composed URL is previewed live. Nothing
     * is saved until Done, and Cancel only restores the server label.
     */
    private void openManualServerDialog(){
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogInflate = inflater.inflate(R.layout.dialog_manual_server, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogInflate);
        EditText etScheme = dialogInflate.findViewById(R.id.etScheme);
        EditText etHost = dialogInflate.findViewById(R.id.etHost);
        EditText etPort = dialogInflate.findViewById(R.id.etPort);
        EditText etDeviceType = dialogInflate.findViewById(R.id.etDeviceType);

        EditText etAccessToken = dialogInflate.findViewById(R.id.etAccessToken);
        TextView tvAccessToken = dialogInflate.findViewById(R.id.tvAccessToken);
        CheckBox cbSignup = dialogInflate.findViewById(R.id.cbSignup);

        Button btnDone = dialogInflate.findViewById(R.id.btnDone);
        Button btnCancel = dialogInflate.findViewById(R.id.btnCancel);
        TextView tvManualUrl = dialogInflate.findViewById(R.id.tvManualUrl);
        TextView tvUrlError = dialogInflate.findViewById(R.id.tvUrlError);

        tvUrlError.setVisibility(View.GONE);
        etDeviceType.setText(String.valueOf(Dependencies.getDeviceType(activity)));
        cbSignup.setChecked(Dependencies.isSignupEnabled(activity));

        // Not cancelable, so the back key cannot close it; Done and Cancel are the exits.
        builder.setCancelable(false);
        // A long press on the preview toggles the access-token label and field together; returning
        // false leaves the long click unconsumed.
        tvManualUrl.setOnLongClickListener(v -> {
            if(tvAccessToken.getVisibility() == View.VISIBLE){
                tvAccessToken.setVisibility(View.GONE);
                etAccessToken.setVisibility(View.GONE);
            }else {
                tvAccessToken.setVisibility(View.VISIBLE);
                etAccessToken.setVisibility(View.VISIBLE);
            }
            return false;
        });

        if(!Utils.isEmpty(etScheme)){
            tvManualUrl.setText(etScheme.getText());
        }
        String[] urlDataSplit = Config.getCurrentAppModeName(activity).equalsIgnoreCase("APP") ? Config.AppMode.APP.getServerUrl().split("://")[1].split("/")
                : Config.getServerUrl(activity).split("://")[1].split(":");

        etHost.setText(urlDataSplit[0]);
        if(urlDataSplit.length > 1){
            // A second part equal to "/" means no port, so the port field is left empty.
            etPort.setText(urlDataSplit[1].equalsIgnoreCase("/") ? "" : urlDataSplit[1].split("/")[0]);
        }

        tvManualUrl.setText(etScheme.getText() + "://" + etHost.getText() + ":" + etPort.getText() + "/");
        final AlertDialog alertDialog = builder.create();

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker already wrote MANUAL into tvServer before opening this dialog, so
                // Cancel restores the mode name still saved in Config.
                alertDialog.dismiss();
                tvServer.setText(Config.getCurrentAppModeName(activity));
            }
        });
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String appServerUrl = etScheme.getText() + "://" + etHost.getText() + ":" + etPort.getText() + "/";
                Prefs.with(activity).save("obvalin_app_manual_mode",appServerUrl);
                Config.setAppMode(activity, Config.AppMode.MANUAL.name());
                // A blank device type falls back to 2960; non-numeric text makes Integer.parseInt
                // throw NumberFormatException, which is not caught here.
                Dependencies.saveDeviceType(activity, Utils.isEmpty(etDeviceType) ? 2960 : Integer.parseInt(Utils.get(etDeviceType)));
                Dependencies.setSignupEnable(activity,cbSignup.isChecked());
                tvSignUp.setVisibility(Dependencies.isSignupEnabled(activity) ? View.VISIBLE : View.GONE);
                // Only a non-empty token triggers a restart: finishAffinity closes this task's
                // activities, and LauncherActivity is started again with CLEAR_TOP.
                if(!Utils.isEmpty(etAccessToken.getText().toString())){
                    Dependencies.saveAccessToken(activity,etAccessToken.getText().toString());
                    Dependencies.saveAccessTokenEnabled(activity, true);
                    activity.finishAffinity();
                    Intent intent = new Intent(activity, LauncherActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                }
                Log.e("app mode: ", appServerUrl);
                alertDialog.dismiss();
            }
        });
        etScheme.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Each of the three watchers hides the error label before an edit and refreshes
                // the preview during it.
                tvUrlError.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tvManualUrl.setText(etScheme.getText() + "://" + etHost.getText() + ":" + etPort.getText() + "/");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        etHost.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                tvUrlError.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tvManualUrl.setText(etScheme.getText() + "://" + etHost.getText() + ":" + etPort.getText() + "/");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        etPort.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                tvUrlError.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tvManualUrl.setText(etScheme.getText() + "://" + etHost.getText() + ":" + etPort.getText() + "/");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        alertDialog.show();
        Utils.showSoftKeyboard(activity, etHost);
    }


    /**
     * Lists every Config.AppMode by name and preselects the one matching the current mode name,
     * falling back to index 0 when none matches.
     */
    private void openChangeServerDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        Config.AppMode[] modes = Config.AppMode.values();

        final String[] appModes = new String[modes.length];
        String title = Config.getCurrentAppModeName(activity);
        int checkedItemIndex = 0;
        for (int i = 0; i < modes.length; i++) {
            final Config.AppMode mode = modes[i];
            appModes[i] = mode.name();
            if (title.equals(appModes[i])) {
                checkedItemIndex = i;
            }
        }

        dialogBuilder.setSingleChoiceItems(appModes, checkedItemIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The label shows the choice at once; for MANUAL the mode itself is saved only by
                // the manual dialog's Done.
                final String newAppMode = appModes[which];

                tvServer.setText(newAppMode);

                if(newAppMode.equalsIgnoreCase("MANUAL")){
                    changeServerDialog.dismiss();
                    openManualServerDialog();
                }else{
                    // Any non-MANUAL choice resets the device type to 2960 and turns sign-up back
                    // on before switching modes.
                    Dependencies.saveDeviceType(activity, 2960);
                    Dependencies.setSignupEnable(activity,true);
                    tvSignUp.setVisibility(Dependencies.isSignupEnabled(activity) ? View.VISIBLE : View.GONE);
                    Config.setAppMode(activity, newAppMode);
                }
                // changeServerDialog is assigned below before show, so it is set by the time a
                // choice reaches this listener.
                changeServerDialog.dismiss();
            }
        });

        changeServerDialog = dialogBuilder.create();

        changeServerDialog.show();
    }

    private void gotoForgotPasswordScreen() {
        // Returns early while the activity's forgotPasswordClickable flag is false; delayClickable
        // is called before the screen is shown.
        if (false == activity.forgotPasswordClickable) {
            return;
        }
        activity.delayClickable();

        Bundle bundle = new Bundle();

        // The username is passed as "email"; ForgotPasswordFragment prefills it only when it is a
        // valid address.
        bundle.putString("email", Utils.get(etEmail));

        activity.showForgotPasswordScreen(ForgotPasswordFragment.getInstance(bundle));
    }

    /**
     * Checks the username, then the password, and stops at the first empty one with a snackbar, so
     * only one message shows at a time.
     */
    private void attemptLogin() {

        try {
            if (Utils.get(etEmail).isEmpty()) {
                Utils.snackBar(activity, Restring.getString(activity, R.string.please_enter_username_text));
                return;
            }
            if (Utils.get(etPassword).isEmpty()) {
                Utils.snackBar(activity, Restring.getString(activity, R.string.please_enter_password_text));
                return;
            }

            loginViaEmail();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loginViaEmail() {
        Utils.hideSoftKeyboard(activity);
        // Locks the form before delegating; nothing in this class calls
        // manageVisibilityAccess(false), so unlocking is left to callers of that public method.
        manageVisibilityAccess(true);
        activity.loginViaEmailPassword(Utils.get(etEmail), Utils.get(etPassword));
    }


    /**
     * @param visibility true means invisible
     */
    public void manageVisibilityAccess(boolean visibility) {
        // true hides the forgot-password link, disables the sign-up link and makes Sign in
        // unclickable with the signing-in text; false reverses all of it.
        int statusVisibility = visibility ? View.INVISIBLE : View.VISIBLE;
        try {
            Utils.setVisibility(statusVisibility, tvForgotPassword);
            btnSignIn.setClickable(!visibility);
            tvSignUp.setEnabled(!visibility);
            btnSignIn.setText(Restring.getString(activity, visibility ? R.string.signing_in_text : R.string.sign_in));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void performPositiveAction(int requestCode, Bundle data) {
        // request code of the sign in action
        if (requestCode == 605) {
            // Retries with the current field values without rerunning attemptLogin's empty checks.
            loginViaEmail();
        }
    }

    @Override
    public void performNegativeAction(int requestCode, Bundle data) {

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done on the password field presses Sign in only while it is clickable, so a login in
        // progress is not resent; returning false leaves the event unconsumed.
        if(actionId== EditorInfo.IME_ACTION_DONE && btnSignIn.isClickable()){
            btnSignIn.performClick();
        }
        return false;
    }

    /**
     * Writes nothing into outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    private static Spannable getColoredString(String text, int color) {
        Spannable spannable = new SpannableString(text);
        // The span covers the whole text, for example 0 to 5 for a five-character string, and
        // exclusive bounds keep text appended later outside it.
        spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    private void setPasswordListener() {
        // Any tap on the password field toggles visibility, not only a tap on the eye icon.
        etPassword.setOnClickListener(v -> {
            try {
                if (isPasswordShowing) {
                    isPasswordShowing = false;
                    ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_show, 0, etPassword);
                    // Masked mode combines the text class with the password variation; the other
                    // branch uses the plain text class, which shows the characters.
                    etPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

                } else {
                    isPasswordShowing = true;
                    ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_hide, 0, etPassword);
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                // Places the cursor at the end of the text after the input type change.
                etPassword.setSelection(etPassword.getText().length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
