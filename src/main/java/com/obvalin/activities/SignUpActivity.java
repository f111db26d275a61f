/*
 * Runs the sign-up screen: it collects name, username, email, phone, password and a dial code,
 * lets the user take a profile photo, and registers the account with the server. A sign-up tap
 * runs attemptSignUp, whose local checks lead to registerUserOnServer. That method then passes
 * through evaluateLoginStatus, which checks network, Play Services and the device token, before it
 * posts the form. registrationStatus holds the outcome of the last check, so onTokenReceived can
 * retry a sign-up that stopped only for a missing token. While a request is in flight the sign-up
 * button is made unclickable; onEditorAction reads that flag, and the failure callback restores
 * it.
 */
package com.obvalin.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.mukesh.countrypicker.Country;
import com.mukesh.countrypicker.CountryPicker;
import com.mukesh.countrypicker.CountryPickerListener;
import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.LoginDataParser;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.fcm.FCMTokenInterface;
import com.obvalin.fcm.MyFirebaseInstanceId;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.UniversalPojo;
import com.obvalin.plugin.MaterialEditText;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.ImageUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.PicassoUtils;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;
import com.obvalin.utility.ViewUtils;

import java.io.IOException;

public class SignUpActivity extends BaseActivity implements View.OnClickListener
        , CountryPickerListener, TextView.OnEditorActionListener, FCMTokenInterface {

    /**
     * Resource ids of views this screen handles; iCountryCode is used to find the country row when
     * click listeners are registered.
     */
    private final int iSignIn = R.id.tvSignIn;
    private final int iProfile = R.id.profileRl;
    private final int iSignUP = R.id.btnSignUp;
    private final int iCountryCode = R.id.rlCountryCode;
    private final String TAG = SignUpActivity.class.getName();
    private CountryPicker countryPicker;
    private ImageView profileImg;
    private TextView tvCountryCode, tvSignIn;
    private MaterialEditText metEmail, metPhone, metPassword, metConfirmPassword, metFirstName,
            metLastName, metUserName;
    private Button btnSignUp;
    private ImageUtils imageUtils;
    /**
     * Each flag records whether its password field shows plain text; the field's click listener
     * flips it and picks the icon and input type from it.
     */
    private boolean isPasswordShowing = false, isConfirmPasswordShowing = false;
    /**
     * Result of the most recent evaluateLoginStatus call; onTokenReceived compares it with
     * NO_DEVICE_TOKEN to decide whether to resume registration.
     */
    private Constants.LoginStatus registrationStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        metEmail = (MaterialEditText) findViewById(R.id.metEmail);
        profileImg = (ImageView) findViewById(R.id.profileImg);
        tvCountryCode = (TextView) findViewById(R.id.tvCountryCode);
        countryPicker = CountryPicker.newInstance(getString(R.string.select_country));
        countryPicker.setCountriesList(Utils.getCountryList());
        countryPicker.setListener(this);
        // The default dial code comes from the SIM's country, with "+1" used when no country can
        // be read.
        Country country = Country.getCountryFromSIM(this);
        tvCountryCode.setText(country != null ? country.getDialCode() : "+1");
        metPhone = (MaterialEditText) findViewById(R.id.metPhone);
        metPassword = (MaterialEditText) findViewById(R.id.metPassword);
        RelativeLayout rlProfile = (RelativeLayout) findViewById(R.id.profileRl);
        metConfirmPassword = (MaterialEditText) findViewById(R.id.metConfirmPassword);
        metFirstName = (MaterialEditText) findViewById(R.id.metFirstName);
        metLastName = (MaterialEditText) findViewById(R.id.metLastName);
        metUserName = (MaterialEditText) findViewById(R.id.metUserName);
        imageUtils = new ImageUtils(this);
        metConfirmPassword.setOnEditorActionListener(this);

        TextView tvTAndC = (TextView) findViewById(R.id.tvTAndC);
        // The terms line is built from two differently colored spans joined by a space; the whole
        // TextView is clickable and opens the terms URL in onClick.
        tvTAndC.append(getColoredString(Restring.getString(this, R.string.read_and_accept), ContextCompat.getColor(this, R.color.black_30)));
        tvTAndC.append(" ");
        tvTAndC.append(getColoredString(Restring.getString(SignUpActivity.this, R.string.t_and_c), ContextCompat.getColor(this, R.color.accent)));
        tvSignIn = (TextView) findViewById(R.id.tvSignIn);
        tvSignIn.append(getColoredString(Restring.getString(SignUpActivity.this, R.string.have_an_account), ContextCompat.getColor(this, R.color.black_30)));
        tvSignIn.append(getColoredString(" " + Restring.getString(SignUpActivity.this, R.string.sign_in), ContextCompat.getColor(this, R.color.accent)));
        btnSignUp = (Button) findViewById(R.id.btnSignUp);
        // Only on API 21 and 22 the country row gets 8 pixels of top padding, since setPadding
        // takes pixels, not dp.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            LinearLayout llCountryCode = (LinearLayout) findViewById(R.id.rlCountryCode);
            llCountryCode.setPadding(0, 8, 0, 0);
        }

        // All five views share this activity's onClick, which dispatches on the view id.
        Utils.setOnClickListener(this, tvSignIn, btnSignUp, tvTAndC, findViewById(iCountryCode), rlProfile);

        setPasswordListener();
        setConfirmPasswordListener();

        setStrings();

    }

    /**
     * Replaces layout texts with Restring lookups; each field uses the same string for its hint
     * and its floating label.
     */
    private void setStrings() {
        ((TextView) findViewById(R.id.tvSignInText)).setText(Restring.getString(this, R.string.sign_up_heading));
        metFirstName.setHint(Restring.getString(this, R.string.first_name));
        metLastName.setHint(Restring.getString(this, R.string.last_name));
        metUserName.setHint(Restring.getString(this, R.string.username_text));
        metEmail.setHint(Restring.getString(this, R.string.your_email));
        metPhone.setHint(Restring.getString(this, R.string.your_phone));
        metPassword.setHint(Restring.getString(this, R.string.password_hint));
        metConfirmPassword.setHint(Restring.getString(this, R.string.confirm_password_text));

        metFirstName.setFloatingLabelText(Restring.getString(this, R.string.first_name));
        metLastName.setFloatingLabelText(Restring.getString(this, R.string.last_name));
        metUserName.setFloatingLabelText(Restring.getString(this, R.string.username_text));
        metEmail.setFloatingLabelText(Restring.getString(this, R.string.your_email));
        metPhone.setFloatingLabelText(Restring.getString(this, R.string.your_phone));
        metPassword.setFloatingLabelText(Restring.getString(this, R.string.password_hint));
        metConfirmPassword.setFloatingLabelText(Restring.getString(this, R.string.confirm_password_text));

        btnSignUp.setText(Restring.getString(this, R.string.sign_up));

    }

    /**
     * Tapping the password field toggles between masked and plain input and swaps the trailing
     * icon to match. After the input type changes, setSelection puts the cursor back at the end of
     * the current text.
     */
    private void setPasswordListener() {
        metPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPasswordShowing) {
                    isPasswordShowing = false;
                    ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_show, 0, metPassword);
                    metPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    isPasswordShowing = true;
                    ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_hide, 0, metPassword);
                    metPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                metPassword.setSelection(metPassword.getText().length());
            }
        });
    }

    /**
     * Same toggle as setPasswordListener but for the confirm field, with its own flag so the two
     * fields switch independently.
     */
    private void setConfirmPasswordListener() {
        metConfirmPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isConfirmPasswordShowing) {
                    isConfirmPasswordShowing = false;
                    ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_show, 0, metConfirmPassword);
                    metConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    isConfirmPasswordShowing = true;
                    ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_hide, 0, metConfirmPassword);
                    metConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                metConfirmPassword.setSelection(metConfirmPassword.getText().length());
            }
        });
    }

    /**
     * Compresses the image that imageUtils currently holds; a null path means it could not be read
     * and shows a snackbar, otherwise the result is shown as a circular image with a placeholder.
     */
    private void compressAndSaveImageBitmap() {
        String compressedImagePath = imageUtils.compressImage();
        if (compressedImagePath == null) {
            Utils.snackBar(SignUpActivity.this, Restring.getString(this, R.string.could_not_read_from_source_text),
                    findViewById(R.id.rlParent), 0);
        } else {
            PicassoUtils.loadCircularImage(compressedImagePath, profileImg, R.mipmap.profile_placeholder);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so the profile image stays unchanged.
        if (resultCode != Activity.RESULT_OK) return;
        switch (requestCode) {
            // 301 is the camera request code set in onClick before startCamera.
            case 301: {
                compressAndSaveImageBitmap();
                getAppManager().logFirebaseEvent("profile_image_camera");
                break;
            }
            // The gallery result is first copied from its Uri into imageUtils and then goes
            // through the same compression; an IOException shows the same snackbar as a failed
            // compression.
            case 302: {
                try {
                    imageUtils.copyFileFromUri(data.getData());
                    compressAndSaveImageBitmap();
                    getAppManager().logFirebaseEvent("profile_image_gallery");
                } catch (IOException e) {
                    e.printStackTrace();
                    Utils.snackBar(SignUpActivity.this, Restring.getString(this, R.string.could_not_read_from_source_text),
                            findViewById(R.id.rlParent), 0);
                }
                break;
            }
        }
    }

    /**
     * Wraps the text in one foreground color span covering its full length, so several pieces can
     * be appended to one TextView in different colors.
     */
    private static Spannable getColoredString(String text, int color) {
        Spannable word = new SpannableString(text);
        word.setSpan(new ForegroundColorSpan(color), 0, word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return word;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvSignIn: {
                performBackAction();
                break;
            }
            case R.id.tvTAndC:
                Utils.redirectUserToUrl(SignUpActivity.this, Restring.getString(this, R.string.t_and_c_url));
                break;
            case R.id.profileRl:
                Utils.hideSoftKeyboard(SignUpActivity.this);
                // The request code is set before the camera starts so that onActivityResult routes
                // the result to the 301 branch.
                imageUtils.cameraRequestCode = 301;
                imageUtils.startCamera();
                break;
            case R.id.rlCountryCode:
                Utils.hideSoftKeyboard(SignUpActivity.this, tvCountryCode);
                // The picker is normally built in onCreate; it is rebuilt here only if that
                // reference is null.
                if (countryPicker == null) {
                    countryPicker = CountryPicker.newInstance(getString(R.string.select_country));
                    countryPicker.setCountriesList(Utils.getCountryList());
                    countryPicker.setListener(this);
                }
                countryPicker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
                break;
            case R.id.btnSignUp: {
                attemptSignUp();
                break;
            }
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one field shows an error
     * at a time: empty fields, username format, email, phone, password length, then the match. The
     * server is contacted only when all of them pass.
     */
    private void attemptSignUp() {
        if (Utils.areEmpty(metUserName, metFirstName, metLastName, metEmail, metPhone, metPassword, metConfirmPassword))
            return;

        if (!Utils.isValidUserName(metUserName.getText().toString())) {
            Utils.setErrorOn(metUserName, Restring.getString(this, R.string.username_vaildation));
            return;
        }

        if (!Utils.isEmailValid(Utils.get(metEmail))) {
            Utils.setErrorOn(metEmail, Restring.getString(this, R.string.please_enter_valid_email_text));
            return;
        }
        if (!Utils.isValidPhoneNumber(metPhone.getText().toString())) {
            Utils.setErrorOn(metPhone, Restring.getString(this, R.string.invalid_phone_number));
            return;
        }
        // The minimum is six characters: "abc12" has 5 and is rejected, while "abc123" passes to
        // the match check.
        if (!(Utils.get(metPassword).length() >= 6)) {
            Utils.setErrorOn(metPassword, Restring.getString(this, R.string.password_too_short));
            return;
        }
        if (!(Utils.get(metPassword).equals(Utils.get(metConfirmPassword)))) {
            Utils.setErrorOn(metConfirmPassword, Restring.getString(this, R.string.password_not_match));
            return;
        }
        registerUserOnServer();
    }

    private void performBackAction() {

        Transition.exit(SignUpActivity.this);
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }

    /**
     * Entry point for both a sign-up tap and later retries from the offline dialog and the token
     * callback. Nothing is sent unless evaluateLoginStatus returns SUCCESS.
     */
    private void registerUserOnServer() {
        Utils.hideSoftKeyboard(this);
        this.registrationStatus = evaluateLoginStatus();
        if (registrationStatus != Constants.LoginStatus.SUCCESS) return;
        // The button and the sign-in link are disabled for the length of the request; the failure
        // callback re-enables both.
        btnSignUp.setText(Restring.getString(SignUpActivity.this, R.string.signing_up));
        btnSignUp.setClickable(false);
        tvSignIn.setEnabled(false);
        // "name" joins first and last name with a space, so "Ann" and "Lee" send "Ann Lee".
        // country_code is the text of tvCountryCode, for example "+1".
        CommonParams commonParams = new CommonParams.Builder()

                .add("name", (Utils.get(metFirstName) + " " + Utils.get(metLastName)))
                .add("first_name", Utils.get(metFirstName))
                .add("last_name", Utils.get(metLastName))
                .add("login_id", Utils.get(metUserName))
                .add("phone", Utils.get(metPhone))
                .add("email", Utils.get(metEmail))
                .add("device_type", Dependencies.getDeviceType(this))
                .add("country_code", Utils.get(tvCountryCode))
                .add("password", Utils.get(metPassword))
                .add("device_token", Dependencies.getDeviceToken(this))
                .build();
        RestClient.getApiInterface(this).fleetSignUp(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        UniversalPojo responseObject = commonResponse.toResponseModel(UniversalPojo.class);

                        // The access token is saved before the user is marked as logged in, so
                        // later screens already have it.
                        Dependencies.saveAccessToken(SignUpActivity.this, responseObject.getAccessToken());

                        SignUpActivity.this.getAppManager().setLoggedIn(SignUpActivity.this, true);
                        SignUpActivity.this.getAppManager().logFirebaseEvent("signup_completed");
                        FleetInfo fleetDetails = responseObject.getFleet_info();
                        // The registration status from the top level of the response is copied
                        // into the fleet info before that object is handed to LoginDataParser.
                        fleetDetails.setRegistration_status(responseObject.getRegistration_status());
                        Bundle bundle = new Bundle();
                        bundle.putParcelable(FleetInfo.class.getName(), fleetDetails);
                        LoginDataParser dataParser = new LoginDataParser(SignUpActivity.this);
                        dataParser.enBundleAndPassData(fleetDetails);
                        // finishAffinity closes this activity and any below it in the same task,
                        // so Back cannot return to sign-up or sign-in.
                        SignUpActivity.this.finishAffinity();
                    }

                    @Override
                    public void failure(APIError error) {
                        SignUpActivity.this.btnSignUp.setText(Restring.getString(SignUpActivity.this, R.string.sign_up));
                        SignUpActivity.this.btnSignUp.setClickable(true);
                        SignUpActivity.this.tvSignIn.setEnabled(true);
                    }
                });
    }

    @Override
    public void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID) {
        tvCountryCode.setText(dialCode);
        Utils.hideSoftKeyboard(this, tvCountryCode);
        countryPicker.dismiss();
    }

    /**
     * Runs the pre-request checks in order and returns the first that fails, and each failure also
     * starts its own way to recover. When offline, it shows a dialog whose retry button calls
     * registerUserOnServer again. A missing device token registers this activity for a token
     * callback, and onTokenReceived then resumes the flow.
     */
    private Constants.LoginStatus evaluateLoginStatus() {
        Log.e(TAG, "evaluateLoginStatus");
        if (!NetworkUtils.isDeviceOnline(this)) {
            new OptionsDialog.Builder(SignUpActivity.this)
                    .
                            message(Constants.StatusDescription.NO_INTERNET.getMessage(this))
                    .positiveButton(R.string.retry_text)
                    .negativeButton(R.string.cancel_text)
                    .listener(new OptionsDialog.Listener() {
                        @Override
                        public void performPositiveAction(int dialogIdentifier, Bundle optionalData) {
                            registerUserOnServer();
                        }

                        @Override
                        public void performNegativeAction(int dialogIdentifier, Bundle optionalData) {

                        }
                    }).build().show();
            return Constants.LoginStatus.NO_INTERNET;
        }
        if (!checkPlayServices()) {
            return Constants.LoginStatus.PLAY_SERVICES_UNAVAILABLE;
        }
        // Reaching this point means the network and Play Services checks both passed, so only the
        // token decides between NO_DEVICE_TOKEN and SUCCESS.
        if (Utils.isEmpty(Dependencies.getDeviceToken(this))) {
            MyFirebaseInstanceId.setCallback(this, SignUpActivity.this);
            return Constants.LoginStatus.NO_DEVICE_TOKEN;
        }
        return Constants.LoginStatus.SUCCESS;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE && btnSignUp.isClickable()) {
            btnSignUp.performClick();
        }
        return false;
    }

    @Override
    public void onTokenReceived(String token) {
        Log.e(TAG, "onDeviceTokenReceived");
        Dependencies.saveDeviceToken(SignUpActivity.this, token);
        if (registrationStatus == Constants.LoginStatus.NO_DEVICE_TOKEN) {
            registerUserOnServer();
        }
    }

    @Override
    public void onFailure() {
        if (isFinishing())
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyFirebaseInstanceId.setCallback(SignUpActivity.this, SignUpActivity.this);
            }
        });
    }

    /**
     * Returns true only when Play Services is available. A user-resolvable problem shows the
     * dialog from GoogleApiAvailability with request code 16061, while any other problem shows a
     * not-supported snackbar.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                googleApiAvailability.getErrorDialog(this, resultCode, 16061)
                        .show();
            } else {
                Utils.snackBar(SignUpActivity.this, Restring.getString(this, R.string.error_device_not_supported), 0);
            }
            return false;
        }
        return true;
    }

}
