/*
 * Shows four one-character code fields, moves focus between them as characters are typed or
 * deleted, and sends the joined code with the stored access token for verification. A successful
 * verification, or a registration-status notification, leads one of two ways. When no named
 * FleetInfo was passed in, it does an access-token login and hands the result to LoginDataParser.
 * Otherwise it copies the new registration status into fleetInfo and passes that on instead. While
 * a verification is in flight, the verify, resend and logout controls are made unclickable, and
 * only the failure callbacks make them clickable again. Resend, and a logout behind a confirmation
 * dialog, also call the server with the access token.
 */
package com.obvalin.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.LoginDataParser;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.dialog.ProgressDialog;
import com.obvalin.listener.AdvertisingIDListener;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.AppNotification;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.LoginData;
import com.obvalin.model.UniversalPojo;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Utils;

import retrofit2.Call;

public class OTPActivity extends BaseActivity implements View.OnClickListener, Constants {

    /**
     * Compared in onClick against the clicked view's id to choose between verifying and resending.
     */
    private final int iVerify = R.id.btnVerify;
    private final int iResendOTP = R.id.tvResendOTP;
    private EditText etOTP1, etOTP2, etOTP3, etOTP4;
    private Button btnVerify;
    private TextView tvResndOTP;
    /**
     * Read once in onCreate. When it is null or has no name, a successful verification triggers
     * loginViaAccessToken instead of passing this object on.
     */
    private FleetInfo fleetInfo;
    private final String TAG = SubTaskActivity.class.getName();
    private TextView tvLogout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);


        // Saved state is preferred, but intent extras are used when there is no saved state or it
        // holds no FleetInfo. Any exception is swallowed, leaving fleetInfo null.
        try {
            Bundle bundle = savedInstanceState;
            if (bundle == null || bundle.getParcelable(FleetInfo.class.getName()) == null) {
                bundle = getIntent().getExtras();
            }
            if (bundle != null) {
                fleetInfo = bundle.getParcelable(FleetInfo.class.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // initData must run first, because setFilters and setStrings dereference the view fields
        // it assigns.
        initData();
        setFilters();
        setStrings();
    }


    private void setStrings() {
        ((TextView) findViewById(R.id.tvVerifyMobileTitle)).setText(Restring.getString(this, R.string.verify_mobile_number));
        ((TextView) findViewById(R.id.tvEnterOtpLabel)).setText(Restring.getString(this, R.string.otp_message));
        tvResndOTP.setText(Restring.getString(this, R.string.resend_otp));
        btnVerify.setText(Restring.getString(this, R.string.verify));
        tvLogout.setText(Restring.getString(this, R.string.logout));
    }

    /**
     * Initialization of views
     */
    private void initData() {
        etOTP1 = findViewById(R.id.etOTP1);
        etOTP2 = findViewById(R.id.etOTP2);
        etOTP3 = findViewById(R.id.etOTP3);
        etOTP4 = findViewById(R.id.etOTP4);
        btnVerify = findViewById(R.id.btnVerify);
        tvResndOTP = findViewById(R.id.tvResendOTP);
        tvLogout = findViewById(com.supervisorapp.agent.R.id.tvLogout);
        // Logs the signup message when fleetInfo exists, and null otherwise, so a missing
        // FleetInfo does not throw here.
        Log.i("messsage", "==" + (fleetInfo != null ? fleetInfo.getFleet_signup_otp_message() : null));
        // Only verify and resend are wired to onClick. tvLogout gets no listener here, and
        // logout(View) is the public entry for logging out.
        Utils.setOnClickListener(this, btnVerify, tvResndOTP);
    }

    /**
     * To set the text watcher on EditTexts
     */
    private void setFilters() {
        // Each field gets its own watcher and key listener, and both branch on that field's id to
        // decide where focus goes next.
        this.etOTP1.addTextChangedListener(new GenericTextWatcher(this.etOTP1));
        this.etOTP2.addTextChangedListener(new GenericTextWatcher(this.etOTP2));
        this.etOTP3.addTextChangedListener(new GenericTextWatcher(this.etOTP3));
        this.etOTP4.addTextChangedListener(new GenericTextWatcher(this.etOTP4));

        this.etOTP1.setOnKeyListener(new GenericKeyListener(this.etOTP1));
        this.etOTP2.setOnKeyListener(new GenericKeyListener(this.etOTP2));
        this.etOTP3.setOnKeyListener(new GenericKeyListener(this.etOTP3));
        this.etOTP4.setOnKeyListener(new GenericKeyListener(this.etOTP4));
    }


    /**
     * Handle EditText's delete action
     */
    private class GenericKeyListener implements View.OnKeyListener {

        private EditText editText;

        private GenericKeyListener(EditText editText) {
            this.editText = editText;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            switch (this.editText.getId()) {
                case R.id.etOTP2:
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        if (etOTP2.getText().toString().trim().length() == 0) {
                            OTPActivity.this.etOTP1.requestFocus();
                        }
                    }
                    break;
                case R.id.etOTP3:
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        if (etOTP3.getText().toString().trim().length() == 0) {
                            OTPActivity.this.etOTP2.requestFocus();
                        }
                    }
                    break;
                case R.id.etOTP4:
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        if (etOTP4.getText().toString().trim().length() == 0) {
                            OTPActivity.this.etOTP3.requestFocus();
                        }
                    }
                    break;
            }
            // Returning false leaves the key event unconsumed, so the field still applies its
            // normal delete behaviour.
            return false;
        }
    }


    /**
     * Handle on changed text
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
            // Any non-empty text moves focus forward, so typing "7" into etOTP1 moves focus to
            // etOTP2. Clearing a field moves focus back, the same way the key listener does.
            if (s.length() >= 1) {
                switch (this.editText.getId()) {
                    case R.id.etOTP1:
                        OTPActivity.this.etOTP2.requestFocus();
                        break;
                    case R.id.etOTP2:
                        OTPActivity.this.etOTP3.requestFocus();
                        break;
                    case R.id.etOTP3:
                        OTPActivity.this.etOTP4.requestFocus();
                        break;
                    case R.id.etOTP4:
                        // Filling the last field drops focus, hides the keyboard and submits the
                        // code without the user tapping verify.
                        etOTP4.clearFocus();
                        Utils.hideSoftKeyboard(OTPActivity.this);
                        // performClick goes through onClick to validate, so an empty earlier field
                        // still blocks submission.
                        btnVerify.performClick();
                        break;
                }
            } else if (s.length() == 0) {
                switch (this.editText.getId()) {
                    case R.id.etOTP2:
                        OTPActivity.this.etOTP1.requestFocus();
                        break;
                    case R.id.etOTP3:
                        OTPActivity.this.etOTP2.requestFocus();
                        break;
                    case R.id.etOTP4:
                        OTPActivity.this.etOTP3.requestFocus();
                        break;
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * handle click events
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == iVerify) {
            validate();
        } else if (id == iResendOTP) {
            resendOTP();
        }
    }

    /**
     * validate the OTP entered
     */
    private void validate() {

        // Fields are checked from last to first, so focusView ends on the earliest empty one. For
        // example, with etOTP2 and etOTP4 empty, focus goes to etOTP2. A snackbar is shown once
        // for each empty field.
        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(etOTP4.getText().toString())) {
            Utils.snackBar(this, Restring.getString(this, R.string.verification_code_field_required), 0);
            focusView = etOTP4;
            cancel = true;
        }

        if (TextUtils.isEmpty(etOTP3.getText().toString())) {
            Utils.snackBar(this, Restring.getString(this, R.string.verification_code_field_required), 0);
            focusView = etOTP3;
            cancel = true;
        }

        if (TextUtils.isEmpty(etOTP2.getText().toString())) {
            Utils.snackBar(this, Restring.getString(this, R.string.verification_code_field_required), 0);
            focusView = etOTP2;
            cancel = true;
        }

        if (TextUtils.isEmpty(etOTP1.getText().toString())) {
            Utils.snackBar(this, Restring.getString(this, R.string.verification_code_field_required), 0);
            focusView = etOTP1;
            cancel = true;
        }

        if (cancel) {
            // focusView is non-null whenever cancel is true, because every branch that sets cancel
            // also sets focusView.
            focusView.requestFocus();
        } else {
            verifyOTP();
        }
    }

    /**
     * Controls are made unclickable before the request. They become clickable again only in this
     * call's failure callback or the access-token login's failure callback, so a success leaves
     * them disabled while the next step proceeds.
     */
    private void verifyOTP() {

        // disable the buttons until the service responds
        btnVerify.setClickable(false);
        btnVerify.setText(Restring.getString(this, R.string.verifying));
        tvResndOTP.setClickable(false);
        tvLogout.setClickable(false);
        // convert the otp to string
        String otp = etOTP1.getText().toString()
                + etOTP2.getText().toString()
                + etOTP3.getText().toString()
                + etOTP4.getText().toString();

        // make network call for otp verification
        final CommonParams.Builder builder = new CommonParams.Builder();
        builder.add("otp", otp);
        builder.add("access_token", Dependencies.getAccessToken(this));

        RestClient.getApiInterface(this).verifyOTP(builder.build().getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                // Without a named fleetInfo, verification is followed by a second request, the
                // access-token login. Its resolver handles the success and restores the controls
                // on failure.
                if (fleetInfo == null || fleetInfo.getName() == null) {
                    loginViaAccessToken();
                } else {
                    // The registration status returned by verification is copied into fleetInfo
                    // before LoginDataParser receives it.
                    UniversalPojo pojo = commonResponse.toResponseModel(UniversalPojo.class);
                    fleetInfo.setRegistration_status(pojo.getRegistration_status());
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
                    new LoginDataParser(OTPActivity.this).enBundleAndPassData(fleetInfo);
                }
            }

            @Override
            public void failure(APIError error) {
                // Restores the controls and the button label, so the user can retry or resend.
                btnVerify.setClickable(true);
                // enable the button after service response
                btnVerify.setText(Restring.getString(OTPActivity.this, R.string.verify));
                tvResndOTP.setClickable(true);
                tvLogout.setClickable(true);
            }
        });
    }

    private void resendOTP() {

        // make network call for resending the otp
        final CommonParams.Builder builder = new CommonParams.Builder();
        builder.add("access_token", Dependencies.getAccessToken(this));

        // Success shows the server's message in a snackbar. Failure does nothing extra here.
        RestClient.getApiInterface(this).resendOTP(builder.build().getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                Utils.snackBar(OTPActivity.this, commonResponse.getMessage(), 1);
            }

            @Override
            public void failure(APIError error) {
            }
        });

    }

    /**
     * Public entry for logging out. It only delegates to the confirmation flow.
     */
    public void logout(View view) {
        askUserToLogout();
    }


    private void askUserToLogout() {
        getAppManager().logFirebaseEvent("task_list_action_icon_logout");
        // When caching is enabled and the device is offline, logout is refused with a snackbar and
        // no dialog is shown.
        if (getAppManager().isCachingEnable(this)) {
            if (!NetworkUtils.isDeviceOnline(this)) {
                Utils.snackBar(this, Restring.getString(this, R.string.not_connected_to_internet_text), 0);
                return;
            }
        }
        new OptionsDialog.Builder(this).listener(new OptionsDialog.Listener() {
            @Override
            public void performPositiveAction(int command, Bundle data) {
                // Confirming starts the server logout. Declining only logs an analytics event.
                performLogoutAction(OTPActivity.this);
            }

            @Override
            public void performNegativeAction(int command, Bundle data) {
                getAppManager().logFirebaseEvent("task_list_action_icon_logout_no");
            }
        }).build().show();
    }

    /**
     * Method to logout the fleet
     */
    private void performLogoutAction(final Activity activity) {

        // make network call for logout
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .build();

        // The session is invalidated only after the server confirms the logout. On failure the
        // user stays on this screen.
        Call<CommonResponse> commonResponseCall = RestClient.getApiInterface(activity).fleetLogout(commonParams.getMap());
        commonResponseCall.enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                getAppManager().invalidateSession(activity, false);
            }

            @Override
            public void failure(APIError error) {
            }
        });
    }


    private void loginViaAccessToken() {
        Log.e(TAG, "loginViaAccessToken");
        // Builds the device, location, version and battery parameters, then hands the builder to
        // getAdvertisingIDWithParam. That call sends the login request from its onSuccess
        // callback.
        Dependencies.getAdvertisingIDWithParam(this, new CommonParams.Builder()
                .add("device_type", Integer.toString(Dependencies.getDeviceType(this)))
                .add("access_token", Dependencies.getAccessToken(this))
                .add("device_token", Dependencies.getDeviceToken(this))
                .add("latitude", LocationUtils.LATITUDE)
                .add("longitude", LocationUtils.LONGITUDE)
                .add("app_version", Dependencies.getAppVersionCode(this))
                .add("device_os", Dependencies.getDeviceOSVersion())
                .add("imei_number", Dependencies.getDeviceId(this))
                .add("store_version", Dependencies.getAppVersionName(this))
                .add("bat_lvl", Utils.getBatteryLevel(this))
                .add("version", "v2")
                .add("apk_validation", 1), new AdvertisingIDListener() {
            @Override
            public void onSuccess(CommonParams.Builder builder) {

                RestClient.getApiInterface(OTPActivity.this).fleetAccessTokenLogin(builder.build().getMap()).enqueue(getResponseResolver());
            }
        });

    }

    /**
     * Serves as the continuation of verification when there is no named fleetInfo. Login data is
     * saved before it is parsed, and failure restores the same controls that verifyOTP disabled.
     */
    private ResponseResolver<CommonResponse> getResponseResolver() {
        Log.e(TAG, "getResponseResolver");
        return new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(CommonResponse responseModel) {
                LoginData data = responseModel.toResponseModel(LoginData.class);
                Dependencies.saveLoginData(OTPActivity.this, data);
                new LoginDataParser(OTPActivity.this).parseLoginData2(data);
            }

            @Override
            public void failure(APIError error) {
                btnVerify.setClickable(true);
                btnVerify.setText(Restring.getString(OTPActivity.this, R.string.verify));
                tvResndOTP.setClickable(true);
                tvLogout.setClickable(true);
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * The back press is swallowed, so this screen can only be left by verifying or logging out.
     */
    @Override
    public void onBackPressed() {
        //do nothing
    }


    /**
     * Posts to the UI thread so the views and dialog are touched there. It mirrors the
     * verification-success branch: with no named fleetInfo it logs in via access token. Otherwise
     * it shows a progress dialog for 1500 ms and then passes fleetInfo on with the notification's
     * registration status.
     */
    public void updateRegistrationStatus(AppNotification appNotification) {

        runOnUiThread(() -> {

            if (fleetInfo == null || fleetInfo.getName() == null) {
                loginViaAccessToken();
            } else {

                ProgressDialog.show(OTPActivity.this);
                new Handler().postDelayed(() -> {
                    ProgressDialog.dismiss();
                    fleetInfo.setRegistration_status(appNotification.getRegistration_status());
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
                    new LoginDataParser(OTPActivity.this).enBundleAndPassData(fleetInfo);
                }, 1500);
            }
        });
    }
}
