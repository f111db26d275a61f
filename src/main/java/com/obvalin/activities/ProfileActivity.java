/*
 * Shows the signed-in user's profile and lets them edit it: name, phone, email, password, team,
 * profile picture and subscription plan details. init binds views, listeners and localized labels.
 * render then fills the fields from a FleetInfo taken from saved state, the launching intent or
 * the app manager, in that order of preference. Tapping edit switches the form into edit mode, and
 * saving validates the input and posts it to the edit-profile endpoint. A picked or captured
 * picture is compressed and uploaded as multipart. Every flow updates the shared fleetInfo model,
 * which is handed back to the caller on back, and isProfileUpdating blocks leaving while a request
 * runs.
 */
package com.obvalin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.amazonaws.util.IOUtils;
import com.supervisorapp.agent.R;
import com.obvalin.appdata.AccessControl;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.SignupTemplateData;
import com.obvalin.model.SubscriptionPlan;
import com.obvalin.model.UniversalPojo;
import com.obvalin.plugin.MaterialEditText;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.ImageUtils;
import com.obvalin.utility.PicassoUtils;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;
import com.obvalin.utility.ViewUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Serves as the one click listener for every view registered in init and as the editor-action
 * listener for the retype-password field, so onClick and onEditorAction dispatch by view id and
 * IME action.
 */
public class ProfileActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {

    private ImageUtils imageUtils;
    private TextView tvCancel;
    private RelativeLayout rlProfileEdit;
    private ImageView imgUserImage;
    private ProgressBar loadingSpinner;
    private TextView tvContactAdmin;
    private TextView tvAccountDetails;
    private LinearLayout llNewPassword;
    private LinearLayout llRetypePassword;
    private MaterialEditText metName, metEmail, metPassword;
    private MaterialEditText metPhone, metNewPassword, metRetypePassword;
    private ImageView imgRightLockPhone;
    private ImageView imgRightLockPassword;
    private ImageView imgRightLockName;
    private ImageView imgLeftPassword;
    private ImageView imgLeftUser;
    private ImageView imgLeftPhone;
    private Button btndoneEditing;
    private LinearLayout llEdit;
    private FleetInfo fleetInfo;
    private ScrollView scrollProfile;
    private RelativeLayout rlSignupdetails, profileRl;
    /**
     * Set to true just before an upload or profile edit request and reset in both its success and
     * failure callbacks; performBackAction refuses to leave while it is true.
     */
    private boolean isProfileUpdating;
    private final int iBack = R.id.llBack;
    private final int iLogout = R.id.tvLogout;
    private TextView tvLogout;
    private LinearLayout llTeams;
    private MaterialEditText metTeam;
    private Spinner spnTeams;
    private ImageView imgRightLockTeam;
    private ImageView imgLeftTeam;

    @Override
    protected void init(int layoutId) {
        // The layoutId argument is not used here; the profile layout is always the one handed to
        // the superclass.
        super.init(com.obvalin.R.layout.activity_profile);
        getAppManager().logFirebaseEvent("hamburger_profile");
        // Must run before the steps below, because each of them dereferences view fields that
        // initView assigns.
        initView();
        scrollProfile.setSmoothScrollingEnabled(true);
        metRetypePassword.setOnEditorActionListener(this);
        // Every view listed here goes to this activity's onClick, which tells them apart by view
        // id.
        Utils.setOnClickListener(this, findViewById(R.id.llBack), tvLogout, btndoneEditing, profileRl, tvCancel, rlSignupdetails, metTeam, llEdit);
        // The three show/hide toggles keep their own visibility flags, which performEditAction
        // resets.
        setPasswordListener();
        setNewPasswordListener();
        setConfirmPasswordListener();
        setFloatingLabelText();
        setStrings();
        // Runs after the labels are set and may hide the picture-edit overlay and the edit row,
        // depending on the agent rules.
        setAccessControl();
        // Reads the plan from the app manager's FleetInfo rather than the fleetInfo field, which
        // render only fills later.
        setSubscriptionDetails();
    }

    /**
     * Fills the subscription section only when the fleet has a plan and its fleet type is 2. Each
     * row (validity, task count, plan name, description) is made visible only when its value is
     * present; when it is absent this method leaves the row's visibility untouched.
     */
    private void setSubscriptionDetails() {
        // A null FleetInfo yields a null plan, so the fleet type check that follows only runs when
        // getFleetInfo() returned a non-null value.
        final SubscriptionPlan subscriptionPlan = getAppManager().getFleetInfo() != null ? getAppManager().getFleetInfo().getSubscriptionPlan() : null;
        if (subscriptionPlan != null && getAppManager().getFleetInfo().getFleetType() == 2) {
            TextView tvSubscriptionLabel = findViewById(com.obvalin.R.id.tvSubscriptionLabel);
            tvSubscriptionLabel.setVisibility(View.VISIBLE);
            tvSubscriptionLabel.setText(Restring.getString(this, com.obvalin.R.string.subscription_details));
            // The time zone offset in minutes, the date format and the locale are read once and
            // used for both ends of the validity range.
            final long timeZone = Dependencies.getTimeZoneInMinutes();
            final String dateFormat = Dependencies.getDateFormat(this);
            final Locale locale = Dependencies.getLocale(this);
            if (!Utils.isEmpty(subscriptionPlan.getStartDate()) && !Utils.isEmpty(subscriptionPlan.getEndDate())) {
                MaterialEditText etPlanValidity = findViewById(com.obvalin.R.id.etPlanValidity);
                findViewById(com.obvalin.R.id.llPlanValidity).setVisibility(View.VISIBLE);
                etPlanValidity.setFloatingLabelText(Restring.getString(this, com.obvalin.R.string.plan_validity));
                // When the raw start and end strings are identical, that string is shown as it is,
                // without parsing or time zone conversion.
                if (subscriptionPlan.getStartDate().equals(subscriptionPlan.getEndDate())) {
                    etPlanValidity.setText(subscriptionPlan.getStartDate());
                } else {
                    Date date1 = DateUtils.getInstance().convertTimeIntoTimezone(subscriptionPlan.getStartDate(), timeZone, this);
                    Date date2 = DateUtils.getInstance().convertTimeIntoTimezone(subscriptionPlan.getEndDate(), timeZone, this);
                    String firstDate = DateUtils.getInstance().getFormattedDate(date1, dateFormat, locale);
                    String lastDate = DateUtils.getInstance().getFormattedDate(date2, dateFormat, locale);
                    // Two different timestamps can still format to the same text, for example a
                    // start and an end on the same day at different hours. Then only one date is
                    // shown instead of a "first - last" range.
                    if (firstDate.equals(lastDate)) {
                        etPlanValidity.setText(firstDate);
                    } else {
                        etPlanValidity.setText(String.format("%s - %s", firstDate, lastDate));
                    }
                }
            }
            if (subscriptionPlan.getTasksCount() != null) {
                MaterialEditText etTaskCount = findViewById(com.obvalin.R.id.etTaskCount);
                // A count of -1 is shown as the localized "unlimited" text instead of as a number.
                if (subscriptionPlan.getTasksCount() == -1) {
                    etTaskCount.setText(Restring.getString(this, com.obvalin.R.string.unlimited));
                } else {
                    etTaskCount.setText(String.valueOf(subscriptionPlan.getTasksCount()));
                }
                String tasksText = Restring.getString(this, com.obvalin.R.string.max_number_of_tasks);
                // For English only, the stock task word in the label is replaced with the fleet's
                // own term from callTaskas and the s_word suffix is appended. Other languages keep
                // the translated label unchanged. replaceAll treats the task_en string as a
                // regular expression.
                etTaskCount.setFloatingLabelText(getAppManager().isEnglishLanguage(this) ? tasksText.replaceAll(getString(com.obvalin.R.string.task_en), getAppManager().callTaskas(this)) + getString(com.obvalin.R.string.s_word) : tasksText);
                findViewById(com.obvalin.R.id.llTaskCount).setVisibility(View.VISIBLE);
            }
            if (!Utils.isEmpty(subscriptionPlan.getPlanName())) {
                MaterialEditText etPlanName = findViewById(com.obvalin.R.id.etPlanName);
                etPlanName.setText(subscriptionPlan.getPlanName());
                etPlanName.setFloatingLabelText(Restring.getString(this, com.obvalin.R.string.plan_name));
                findViewById(com.obvalin.R.id.llPlanName).setVisibility(View.VISIBLE);
            }
            if (!Utils.isEmpty(subscriptionPlan.getPlanDescrption())) {
                MaterialEditText etPlanDescription = findViewById(com.obvalin.R.id.etPlanDescription);
                etPlanDescription.setText(subscriptionPlan.getPlanDescrption());
                etPlanDescription.setFloatingLabelText(Restring.getString(this, com.obvalin.R.string.description));
                findViewById(com.obvalin.R.id.llPlanDescription).setVisibility(View.VISIBLE);
            }
        }
    }

    private void initView() {
        // ImageUtils is bound to this activity and later drives the camera, the gallery picker,
        // copying and compression for the profile picture.
        imageUtils = new ImageUtils(this);
        tvCancel = (TextView) findViewById(com.obvalin.R.id.tvCancel);
        rlProfileEdit = (RelativeLayout) findViewById(com.obvalin.R.id.rlProfileEdit);
        imgUserImage = (ImageView) findViewById(com.obvalin.R.id.profileImg);
        loadingSpinner = (ProgressBar) findViewById(com.obvalin.R.id.loading_spinner);
        tvContactAdmin = (TextView) findViewById(com.obvalin.R.id.tvContactAdmin);
        tvAccountDetails = (TextView) findViewById(com.obvalin.R.id.tvAccountDetails);
        llNewPassword = (LinearLayout) findViewById(com.obvalin.R.id.llNewPassword);
        llRetypePassword = (LinearLayout) findViewById(com.obvalin.R.id.llRetypePassword);
        metName = (MaterialEditText) findViewById(com.obvalin.R.id.metName);
        metEmail = (MaterialEditText) findViewById(com.obvalin.R.id.metEmail);
        metPassword = (MaterialEditText) findViewById(com.obvalin.R.id.metPassword);
        metPhone = (MaterialEditText) findViewById(com.obvalin.R.id.metPhone);
        metNewPassword = (MaterialEditText) findViewById(com.obvalin.R.id.metNewPassword);
        metRetypePassword = (MaterialEditText) findViewById(com.obvalin.R.id.metRetypePassword);
        btndoneEditing = (Button) findViewById(com.obvalin.R.id.btnDoneEditing);
        llEdit = (LinearLayout) findViewById(com.obvalin.R.id.llEdit);
        imgRightLockName = (ImageView) findViewById(com.obvalin.R.id.imgRightLockUser);
        imgRightLockPassword = (ImageView) findViewById(com.obvalin.R.id.imgRightLockPassword);
        imgRightLockPhone = (ImageView) findViewById(com.obvalin.R.id.imgRightLockPhone);
        imgLeftPassword = (ImageView) findViewById(com.obvalin.R.id.imgLeftPassword);
        imgLeftPhone = (ImageView) findViewById(com.obvalin.R.id.imgLeftPhone);
        imgLeftUser = (ImageView) findViewById(com.obvalin.R.id.imgLeftUser);
        scrollProfile = (ScrollView) findViewById(com.obvalin.R.id.scrollProfile);
        rlSignupdetails = (RelativeLayout) findViewById(com.obvalin.R.id.rlSignupdetails);
        tvCancel = (TextView) findViewById(com.obvalin.R.id.tvCancel);
        loadingSpinner = findViewById(com.obvalin.R.id.loading_spinner);
        profileRl = findViewById(com.obvalin.R.id.profileRl);
        tvLogout = findViewById(R.id.tvLogout);
        tvAccountDetails = findViewById(com.obvalin.R.id.tvAccountDetails);
        llNewPassword = findViewById(com.obvalin.R.id.llNewPassword);
        llRetypePassword = findViewById(com.obvalin.R.id.llRetypePassword);
        llTeams = findViewById(com.obvalin.R.id.llTeams);
        metTeam = findViewById(com.obvalin.R.id.metTeam);
        spnTeams = findViewById(com.obvalin.R.id.spnTeams);
        imgRightLockTeam = findViewById(com.obvalin.R.id.imgRightLockTeam);
        imgLeftTeam = findViewById(com.obvalin.R.id.imgLeftTeam);
    }

    /**
     * Agent rules are applied only when they exist; with no rules, the picture container and the
     * edit row keep the state the layout gives them. Without picture permission the container
     * stops taking taps and its edit overlay is removed. The edit row is shown only with
     * profile-data permission.
     */
    private void setAccessControl() {
        if (AccessControl.getAgentRules(this) != null) {
            if (!AccessControl.isUpdateProfilePic(this)) {
                profileRl.setClickable(false);
                rlProfileEdit.setVisibility(View.GONE);
            }
            llEdit.setVisibility(AccessControl.isUpdateProfileData(this) ? View.VISIBLE : View.GONE);

        }
    }

    /**
     * Each field gets the same localized string as both its floating label and its hint; cancel
     * later restores the password hint after edit mode changes it.
     */
    private void setFloatingLabelText() {
        metName.setFloatingLabelText(Restring.getString(this, com.obvalin.R.string.name));
        metPhone.setFloatingLabelText(Restring.getString(this, com.obvalin.R.string.phone));
        metEmail.setFloatingLabelText(Restring.getString(this, com.obvalin.R.string.email));
        metPassword.setFloatingLabelText(Restring.getString(this, com.obvalin.R.string.password_hint));
        metNewPassword.setFloatingLabelText(Restring.getString(this, com.obvalin.R.string.new_password));
        metRetypePassword.setFloatingLabelText(Restring.getString(this, com.obvalin.R.string.retype_new_password));
        metName.setHint(Restring.getString(this, com.obvalin.R.string.name));
        metPhone.setHint(Restring.getString(this, com.obvalin.R.string.phone));
        metEmail.setHint(Restring.getString(this, com.obvalin.R.string.email));
        metPassword.setHint(Restring.getString(this, com.obvalin.R.string.password_hint));
        metNewPassword.setHint(Restring.getString(this, com.obvalin.R.string.new_password));
        metRetypePassword.setHint(Restring.getString(this, com.obvalin.R.string.retype_new_password));
        btndoneEditing.setText(Restring.getString(this, com.obvalin.R.string.save));
    }

    /**
     * Sets static screen titles and button labels from localized strings, so these texts follow
     * the app's Restring resources rather than the layout's text.
     */
    private void setStrings() {
        ((TextView) findViewById(com.obvalin.R.id.tvProfileTitle)).setText(Restring.getString(this, com.obvalin.R.string.my_profile));
        ((TextView) findViewById(com.obvalin.R.id.tvEditLabel)).setText(Restring.getString(this, com.obvalin.R.string.edit));
        tvLogout.setText(Restring.getString(this, com.obvalin.R.string.logout));
        tvContactAdmin.setText(Restring.getString(this, com.obvalin.R.string.please_contact_system_administrator_to_update_your_profile_picture));
        tvCancel.setText(Restring.getString(this, com.obvalin.R.string.cancel));
        ((TextView) findViewById(com.obvalin.R.id.tvAdditionalInfo)).setText(Restring.getString(this, com.obvalin.R.string.additional_info));
        tvAccountDetails.setText(Restring.getString(this, com.obvalin.R.string.account_details));
    }

    /**
     * True while the current-password field shows plain text; it is read and flipped only by the
     * click listener below and reset by performEditAction.
     */
    private boolean isPasswordShowing = false;

    /**
     * Clears the field's compound drawables first, so no eye icon shows in read mode until
     * performEditAction adds one. Each tap on the field then toggles between masked and plain
     * input and swaps the icon to match.
     */
    private void setPasswordListener() {
        ViewUtils.setCompoundDrawables(0, 0, 0, 0, metPassword);
        metPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the text is visible it is masked again and the "show" icon is offered;
                // otherwise the text is unmasked and the "hide" icon is offered.
                if (isPasswordShowing) {
                    isPasswordShowing = false;
                    ViewUtils.setCompoundDrawables(0, 0, com.obvalin.R.drawable.ic_password_show, 0, metPassword);
                    metPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    isPasswordShowing = true;
                    ViewUtils.setCompoundDrawables(0, 0, com.obvalin.R.drawable.ic_password_hide, 0, metPassword);
                    metPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                // Changing the input type can move the cursor, so it is put back at the end of the
                // current text.
                metPassword.setSelection(metPassword.getText().length());
            }
        });
    }

    /**
     * Tracks whether the new-password field is unmasked; it works like isPasswordShowing and is
     * reset in performEditAction.
     */
    private boolean isNewPasswordShowing = false;

    /**
     * Same masked/plain toggle as the current-password field. No initial drawable clearing is done
     * here, so the field keeps whatever icon the layout or edit mode gave it.
     */
    private void setNewPasswordListener() {
        metNewPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNewPasswordShowing) {
                    isNewPasswordShowing = false;
                    ViewUtils.setCompoundDrawables(0, 0, com.obvalin.R.drawable.ic_password_show, 0, metNewPassword);
                    metNewPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    isNewPasswordShowing = true;
                    ViewUtils.setCompoundDrawables(0, 0, com.obvalin.R.drawable.ic_password_hide, 0, metNewPassword);
                    metNewPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                metNewPassword.setSelection(metNewPassword.getText().length());
            }
        });
    }

    /**
     * Tracks whether the retype field is unmasked; it is reset together with the other two flags
     * when edit mode starts.
     */
    private boolean isConfirmPasswordShowing = false;

    /**
     * Same toggle for the retype field. This field also carries the IME "done" listener registered
     * in init.
     */
    private void setConfirmPasswordListener() {
        metRetypePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isConfirmPasswordShowing) {
                    isConfirmPasswordShowing = false;
                    ViewUtils.setCompoundDrawables(0, 0, com.obvalin.R.drawable.ic_password_show, 0, metRetypePassword);
                    metRetypePassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    isConfirmPasswordShowing = true;
                    ViewUtils.setCompoundDrawables(0, 0, com.obvalin.R.drawable.ic_password_hide, 0, metRetypePassword);
                    metRetypePassword.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                metRetypePassword.setSelection(metRetypePassword.getText().length());
            }
        });
    }


    /**
     * Chooses the FleetInfo source by priority: saved instance state, then intent extras, then the
     * app-wide copy. A saved state bundle wins even when it holds no parcel, in which case
     * fleetInfo stays null and the screen is not filled.
     */
    @Override
    protected void render(Bundle state) {
        if (state != null) {
            this.fleetInfo = state.getParcelable(FleetInfo.class.getName());
        } else if (getIntent().getExtras() != null) {
            this.fleetInfo = getIntent().getExtras().getParcelable(FleetInfo.class.getName());
        } else {
            this.fleetInfo = AppManager.getInstance().getFleetInfo();
        }
        if (fleetInfo == null) {
            return;
        }
        String name = Utils.assign(fleetInfo.getName());
        metName.setText(name);
        String phone = Utils.assign(fleetInfo.getPhone());
        metPhone.setText(phone);
        String email = Utils.assign(fleetInfo.getEmail());
        // An empty email is replaced by the localized "email" text instead of leaving the field
        // blank.
        metEmail.setText(email.isEmpty() ? Restring.getString(this, com.obvalin.R.string.email) : email);
        String fleetImage = Utils.assign(fleetInfo.getFleet_image());
        // The signup details row is revealed only when getFleet_Signup() is 1 and Dependencies
        // reports signup as enabled.
        if (fleetInfo.getFleet_Signup() == 1 && Dependencies.isSignupEnabled(this)) {
            rlSignupdetails.setVisibility(View.VISIBLE);
        }
        // With no image URL the ImageView keeps the layout's image; otherwise the picture loads as
        // a circle with the placeholder shown while it loads.
        if (fleetImage != null && !fleetImage.isEmpty()) {
            PicassoUtils.loadCircularImage(fleetImage, imgUserImage, com.obvalin.R.mipmap.profile_placeholder);
        }
        // The team field is shown or hidden by showTeam() and stays disabled until edit mode
        // enables it.
        llTeams.setVisibility(fleetInfo.showTeam() ? View.VISIBLE : View.GONE);
        metTeam.setEnabled(false);
        metTeam.setText(fleetInfo.getSelectedTeam(this));
        // Team choices are fetched only when the team row is shown; the response fills the spinner
        // in setTeams.
        if (fleetInfo != null && fleetInfo.showTeam()) {
            getTeamandTagsDetails();
        }
    }

    @Override
    public void onClick(View view) {
        // Cases mix ids from the app's R and com.obvalin.R, matching the ids used when the views
        // were bound.
        switch (view.getId()) {
            case com.obvalin.R.id.btnDoneEditing:
                updateProfile();
                break;

            case R.id.llBack:
                performBackAction();
                break;

            case com.obvalin.R.id.llEdit:
                getAppManager().logFirebaseEvent("hamburger_profile_edit");
                performEditAction();
                break;

            // The team text field only displays a value; tapping it opens the spinner's dropdown,
            // and the spinner's selection listener writes the chosen team back into metTeam.
            case com.obvalin.R.id.metTeam:
                spnTeams.performClick();
                break;

            case com.obvalin.R.id.profileRl:
                // With face authentication on and a face profile image already present, the
                // picture cannot be changed here, so the contact-admin note is shown and no picker
                // opens.
                if (fleetInfo.isFaceAuthenticationEnabled() && fleetInfo.isFaceProfileImageAvailable()) {
                    tvContactAdmin.setVisibility(View.VISIBLE);
                    return;
                }
                getAppManager().logFirebaseEvent("open_profile_image_choser_dialog");
                Utils.hideSoftKeyboard(this);
                // With face authentication on, the camera is forced with request code 301 so the
                // picture is a fresh capture; otherwise the gallery picker is used.
                if (fleetInfo.isFaceAuthenticationEnabled()) {
                    imageUtils.cameraRequestCode = 301;
                    imageUtils.startCamera();
                } else {
                    imageUtils.pickImage();
                }
                break;

            case com.obvalin.R.id.rlSignupdetails:
                signupData();
                break;

            case com.obvalin.R.id.tvCancel:
                performCancelAction();
                break;

            case R.id.tvLogout:
                getAppManager().askUserToLogout(this);
                break;
        }
    }

    @Override
    protected void onPause() {
        // Hiding the keyboard before pausing keeps it from staying open over the next screen.
        Utils.hideSoftKeyboard(this);
        super.onPause();
    }

    /**
     * Switches the form into edit mode. Lock icons and the edit row hide, the new-password rows
     * and save button show, and name, phone and password become editable. All three password
     * fields are reset to masked with the "show" icon.
     */
    private void performEditAction() {
        tvCancel.setVisibility(View.VISIBLE);
        ViewUtils.hide(imgRightLockPhone, imgRightLockPassword, imgRightLockName, imgRightLockTeam, llEdit);
        ViewUtils.show(llNewPassword, llRetypePassword, btndoneEditing);
        ViewUtils.setFocusableInTouchMode(true, metName, metPhone, metPassword);
        ViewUtils.setCompoundDrawables(0, 0, com.obvalin.R.drawable.ic_password_show, 0, metPassword, metNewPassword, metRetypePassword);
        ViewUtils.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, metPassword, metNewPassword, metRetypePassword);
        // The flags must match the masked state just set; otherwise the next tap on a password
        // field would toggle the wrong way.
        isPasswordShowing = isConfirmPasswordShowing = isNewPasswordShowing = false;
        metName.requestFocus();
        metPassword.setHint(Restring.getString(this, com.obvalin.R.string.current_password));
        // Clearing these fields matters because updateProfile treats any non-empty password field
        // as a requested password change, so the sample text that cancel leaves in the
        // current-password field would otherwise count as one.
        metPassword.setText("");
        metNewPassword.setText("");
        metRetypePassword.setText("");
        metTeam.setEnabled(true);
        metTeam.setFloatingLabelText(Restring.getString(this, com.obvalin.R.string.select_your_team));
        tvAccountDetails.setText(Restring.getString(this, com.obvalin.R.string.edit));
        tvAccountDetails.setText(Restring.getString(this, com.obvalin.R.string.edit_account_details));
        metName.requestFocus();
        // Name is focused and the keyboard opened so the user can start typing right away.
        Utils.showSoftKeyboard(ProfileActivity.this, metName);
        setEditIcons();
    }

    /**
     * Leaves edit mode and restores the read-only look. Name and phone revert to the fleetInfo
     * values, discarding unsaved edits, and the current-password field gets back its hint and
     * sample text. It is also called after a successful save, when fleetInfo already holds the
     * saved values.
     */
    private void performCancelAction() {
        ViewUtils.show(llEdit, imgRightLockPhone, imgRightLockPassword, imgRightLockName, imgRightLockTeam);
        ViewUtils.hide(tvCancel, llNewPassword, llRetypePassword, btndoneEditing);
        ViewUtils.setFocusableInTouchMode(false, metName, metPhone, metPassword);
        ViewUtils.setCompoundDrawables(0, 0, 0, 0, metPassword);
        metPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        tvAccountDetails.setText(Restring.getString(this, com.obvalin.R.string.account_details));
        Utils.hideSoftKeyboard(ProfileActivity.this);
        setNormalIcons();
        metPassword.setHint(Restring.getString(this, com.obvalin.R.string.password_hint));
        metPassword.setText(Restring.getString(this, com.obvalin.R.string.sample_password));
        metName.clearFocus();
        metPhone.clearFocus();
        metPassword.clearFocus();
        metTeam.setEnabled(false);
        metTeam.setFloatingLabelText(Restring.getString(this, com.obvalin.R.string.team));
        // fleetInfo can still be null when render found no source, so the revert is skipped then.
        if (fleetInfo != null) {
            metName.setText(fleetInfo.getName());
            metPhone.setText(fleetInfo.getPhone());
        }
        // Scrolls back to the top so the profile header is visible after leaving edit mode.
        scrollProfile.smoothScrollTo(0, 0);
    }


    @Override
    public void onSaveInstanceState(Bundle state) {
        // Saving fleetInfo lets render restore it, including values committed by a save, when the
        // activity is recreated.
        state.putParcelable(FleetInfo.class.getName(), fleetInfo);
        super.onSaveInstanceState(state);
    }

    @Override
    public void onBackPressed() {
        // The system back button goes through the same guard as the on-screen back control.
        performBackAction();
    }

    /**
     * While a request runs, a snackbar asks the user to wait instead of leaving. Otherwise the
     * possibly updated fleetInfo is returned as RESULT_OK under FleetInfo's class name, the same
     * key render reads.
     */
    private void performBackAction() {
        if (isProfileUpdating) {
            Utils.snackBar(this, Restring.getString(this, com.obvalin.R.string.please_wait_while_updating_data_text), imgUserImage, 2);
        } else {
            Utils.hideSoftKeyboard(this);
            Bundle bundle = new Bundle();
            bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
            setResult(RESULT_OK, new Intent().putExtras(bundle));
            Transition.exit(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks and captures are ignored, so the current picture and model
        // stay as they were.
        if (resultCode == RESULT_OK) {
            // 302: gallery pick, 301: camera capture, 508: updated fleet info
            switch (requestCode) {
                case 302:
                    try {
                        // The gallery content is copied through ImageUtils before the shared
                        // compress-and-upload step. A read failure shows a snackbar and nothing is
                        // uploaded.
                        imageUtils.copyFileFromUri(data.getData());
                        compressAndSaveImageBitmap();
                        getAppManager().logFirebaseEvent("profile_image_gallery");
                    } catch (IOException e) {
                        e.printStackTrace();
                        Utils.snackBar(this, Restring.getString(this, com.obvalin.R.string.could_not_read_from_source_text), findViewById(com.obvalin.R.id.rlParent), 0);
                    }
                    break;
                case 301:
                    // Camera captures go straight to compression, with no copy step.
                    compressAndSaveImageBitmap();
                    getAppManager().logFirebaseEvent("profile_image_camera");
                    break;
                case 508:
                    // Replaces the shared model with the one returned under FleetInfo's class
                    // name; back navigation later passes it to the caller.
                    fleetInfo = data.getParcelableExtra(FleetInfo.class.getName());
                    break;
            }
        }
    }

    /**
     * compressImage returns a path or null. On success the compressed image is previewed at once,
     * before the upload finishes, and then uploaded; null shows the "could not read" snackbar.
     */
    private void compressAndSaveImageBitmap() {
        String file = imageUtils.compressImage();
        if (file != null) {
            PicassoUtils.loadCircularImage(file, imgUserImage, com.obvalin.R.mipmap.profile_placeholder);
            uploadProfilePic(file);
        } else {
            Utils.snackBar(this, Restring.getString(this, com.obvalin.R.string.could_not_read_from_source_text), findViewById(com.obvalin.R.id.rlParent), 0);
        }
    }

    /**
     * Uploads the file as the multipart field fleet_image with the session fields. The spinner and
     * isProfileUpdating cover the request. The sent timezone is the negated minute offset, so an
     * offset of 330 is sent as -330, the same convention updateProfile uses.
     */
    private void uploadProfilePic(final String file) {
        isProfileUpdating = true;
        loadingSpinner.setVisibility(View.VISIBLE);
        MultipartParams params = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("timezone", -(Dependencies.getTimeZoneInMinutes()))
                .add("device_type", Dependencies.getDeviceType(this))
                .add("device_token", Dependencies.getDeviceToken(this))
                .addFile("fleet_image", new File(file))
                .build();
        RestClient.getApiInterface(this).uploadProfilePic(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, false) {
            @Override
            public void success(CommonResponse commonResponse) {
                // Stores the server's image URL on fleetInfo and sets its face-profile-image flag
                // to 1, so the model returned on back reflects the new picture.
                isProfileUpdating = false;
                loadingSpinner.setVisibility(View.GONE);
                UniversalPojo data = commonResponse.toResponseModel(UniversalPojo.class);
                fleetInfo.setFleet_image(data.getFleetImage());
                fleetInfo.setIs_face_profile_image(1);
                // This check reads the fleet info stored in Dependencies, not the activity's
                // field. When face authentication is on, the uploaded file's bytes are also saved
                // through Dependencies; a failure there is only printed and does not affect the
                // completed upload.
                if (Dependencies.getFleetInfo(ProfileActivity.this).isFaceAuthenticationEnabled()) {
                    try (FileInputStream inputStream = new FileInputStream(new File(file))) {
                        Dependencies.saveUserProfileImage(IOUtils.toByteArray(inputStream));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void failure(APIError error) {
                isProfileUpdating = false;
                loadingSpinner.setVisibility(View.GONE);
                // The failure dialog appends the server error text to the localized message. Retry
                // uploads the same file path again; cancel does nothing further.
                OptionsDialog.Builder optionsDialog = new OptionsDialog.Builder(ProfileActivity.this)
                        .message(Restring.getString(ProfileActivity.this, com.obvalin.R.string.failed_to_save_profile_text) + error.getMessage())
                        .positiveButton(com.obvalin.R.string.retry_text)
                        .negativeButton(com.obvalin.R.string.cancel_text)
                        .listener(new OptionsDialog.Listener() {
                            @Override
                            public void performPositiveAction(int requestCode, Bundle bundle) {
                                uploadProfilePic(file);
                            }

                            @Override
                            public void performNegativeAction(int requestCode, Bundle bundle) {
                            }
                        });
                optionsDialog.build().show();
            }
        });
    }

    /**
     * Validates and submits profile edits. Phone is checked first, then name, then the optional
     * password change; each failure marks a field and returns without sending a request.
     */
    private void updateProfile() {
        Utils.hideSoftKeyboard(ProfileActivity.this);
        // Keeps only digits and dots, so "+1 (555) 123-4567" becomes "15551234567" before it is
        // validated and compared with the stored phone.
        final String phone = Utils.get(metPhone).replaceAll("[^\\d.]", "");
        if (!Utils.isValidPhoneNumber(phone)) {
            Utils.setErrorOn(metPhone, Restring.getString(ProfileActivity.this, com.obvalin.R.string.invalid_phone_number));
            return;
        }
        final String name = Utils.get(metName);
        // Stops when the name helper reports the field empty, passing it the localized "required"
        // text.
        if (Utils.isEmpty(metName, Restring.getString(this, com.obvalin.R.string.required))) {
            return;
        }
        // The first element becomes the first name; a second element, when present, becomes the
        // last name, otherwise the last name stays empty.
        final String nameArr[] = Utils.splitViaFirstCharacter(name, ' ');
        final String firstName = nameArr[0];
        String lastName = "";
        if (nameArr.length > 1) {
            lastName = nameArr[1];
        }

        // Changes are measured against fleetInfo. The team counts as changed only when the team
        // row is shown for this fleet.
        boolean isNameChanged = !name.equals(Utils.assign(fleetInfo.getName()));
        boolean isPhoneChanged = !phone.equals(Utils.assign(fleetInfo.getPhone()));
        boolean isTeamChanged = fleetInfo.showTeam() ? !fleetInfo.getSelectedTeam(this).equals(metTeam.getText().toString()) : false;

        String oldPass = null, newPass = null;
        // Any non-empty password field means a password change is requested. Then all three fields
        // must be filled, the new password must differ from the current one, be at least 6
        // characters long and match the retype after trimming. Errors go on the retype field.
        if (!metPassword.getText().toString().equals("")
                || !metNewPassword.getText().toString().equals("")
                || !metRetypePassword.getText().toString().equals("")) {

            if (Utils.areEmpty(metPassword, metNewPassword, metRetypePassword)) {
                return;
            }
            oldPass = Utils.get(metPassword);
            newPass = Utils.get(metNewPassword);
            String reNewPass = Utils.get(metRetypePassword);
            // Only the new password is trimmed here, so current "secret1" and new " secret1 "
            // count as the same and are rejected.
            if (newPass.trim().equals(oldPass)) {
                Utils.setErrorOn(metRetypePassword, Restring.getString(ProfileActivity.this, com.obvalin.R.string.use_another_password));
                return;
            }
            // For example, "abc12" has 5 characters and is rejected as too short.
            if (newPass.length() < 6) {
                Utils.setErrorOn(metRetypePassword, Restring.getString(ProfileActivity.this, com.obvalin.R.string.password_too_short));
                return;
            }
            if (!reNewPass.trim().equals(newPass.trim())) {
                Utils.setErrorOn(metRetypePassword, Restring.getString(ProfileActivity.this, com.obvalin.R.string.password_not_match));
                return;
            }
            getAppManager().logFirebaseEvent("hamburger_password");
            getAppManager().logFirebaseEvent("hamburger_retype_password");
        } else if (!isPhoneChanged && !isNameChanged && !isTeamChanged) {
            performCancelAction();
            return;
        }
        // Set before the request is sent so back navigation is blocked until a callback clears it.
        isProfileUpdating = true;
        if (isNameChanged) {
            getAppManager().logFirebaseEvent("hamburger_profile_edit_name");
        }
        if (isPhoneChanged) {
            getAppManager().logFirebaseEvent("hamburger_profile_edit_phone");
        }
        // Password keys are included only when a change passed validation above, since oldPass is
        // non-null only on that path. If the team field still shows the "select" text, the
        // localized "empty" string is sent instead.
        CommonParams params = oldPass != null ?
                new CommonParams.Builder()
                        .add("access_token", Dependencies.getAccessToken(this))
                        .add("timezone", -(Dependencies.getTimeZoneInMinutes()))
                        .add("device_type", Dependencies.getDeviceType(this))
                        .add("device_token", Dependencies.getDeviceToken(this))
                        .add("username", name)
                        .add("first_name", firstName)
                        .add("last_name", lastName)
                        .add("phone", phone)
                        .add("old_password", oldPass)
                        .add("new_password", newPass)
                        .add("team", metTeam.getText().toString().equals(Restring.getString(ProfileActivity.this, com.obvalin.R.string.select_text)) ? Restring.getString(ProfileActivity.this, com.obvalin.R.string.empty) : metTeam.getText())
                        .build()
                :
                new CommonParams.Builder()
                        .add("access_token", Dependencies.getAccessToken(this))
                        .add("timezone", -(Dependencies.getTimeZoneInMinutes()))
                        .add("device_type", Dependencies.getDeviceType(this))
                        .add("device_token", Dependencies.getDeviceToken(this))
                        .add("username", name)
                        .add("first_name", firstName)
                        .add("last_name", lastName)
                        .add("phone", phone)
                        .add("team", metTeam.getText().toString().equals(Restring.getString(ProfileActivity.this, com.obvalin.R.string.select_text)) ? Restring.getString(ProfileActivity.this, com.obvalin.R.string.empty) : metTeam.getText())
                        .build();

        RestClient.getApiInterface(ProfileActivity.this).editProfile(params.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(ProfileActivity.this, true, false) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        // The response is parsed only to read the new access token, which replaces
                        // the stored one.
                        UniversalPojo data = commonResponse.toResponseModel(UniversalPojo.class);
                        isProfileUpdating = false;
                        // Commits name, phone and team to fleetInfo before performCancelAction
                        // re-reads them into the fields.
                        fleetInfo.setName(name);
                        fleetInfo.setPhone(phone);
                        metName.setText(fleetInfo.getName());
                        metPhone.setText(fleetInfo.getPhone());
                        fleetInfo.setSelectedTeam(metTeam.getText().toString());
                        Dependencies.saveAccessToken(ProfileActivity.this, data.getAccessToken());
                        performCancelAction();
                    }

                    @Override
                    public void failure(APIError error) {
                        Log.e("performSave: ", "hit fail");
                        isProfileUpdating = false;
                        // Retry calls updateProfile again, re-running validation on the current
                        // field values. Cancel discards the edits by leaving edit mode.
                        OptionsDialog.Builder optionsDialog = new OptionsDialog.Builder(ProfileActivity.this)
                                .message(Restring.getString(ProfileActivity.this, com.obvalin.R.string.failed_to_save_profile_text) + error.getMessage())
                                .positiveButton(com.obvalin.R.string.retry_text)
                                .negativeButton(com.obvalin.R.string.cancel_text)
                                .listener(new OptionsDialog.Listener() {
                                    @Override
                                    public void performPositiveAction(int requestCode, Bundle bundle) {
                                        updateProfile();
                                    }

                                    @Override
                                    public void performNegativeAction(int requestCode, Bundle bundle) {
                                        performCancelAction();
                                    }
                                });
                        optionsDialog.build().show();
                    }
                });
    }


    /**
     * Swaps the left-hand field icons to the set used in edit mode; setNormalIcons restores the
     * light set on cancel.
     */
    private void setEditIcons() {
        imgLeftPhone.setImageResource(com.obvalin.R.drawable.ic_phone);
        imgLeftUser.setImageResource(com.obvalin.R.drawable.ic_user);
        imgLeftPassword.setImageResource(com.obvalin.R.drawable.ic_icon_lock_field);
        imgLeftTeam.setImageResource(com.obvalin.R.drawable.team_icon);
    }

    /**
     * Restores the light left-hand icons shown in read mode; called from performCancelAction.
     */
    private void setNormalIcons() {
        imgLeftPhone.setImageResource(com.obvalin.R.drawable.ic_phone_light);
        imgLeftUser.setImageResource(com.obvalin.R.drawable.ic_user_light);
        imgLeftPassword.setImageResource(com.obvalin.R.drawable.ic_icon_lock_field_light);
        imgLeftTeam.setImageResource(com.obvalin.R.drawable.team_icon_light);
    }

    /**
     * "Done" on the retype-password keyboard clicks the save button, which reaches updateProfile
     * through onClick. Returning false leaves the event unconsumed.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            btndoneEditing.performClick();
        }
        return false;
    }

    /**
     * Requests this fleet's signup template, sending mobile_device as 1. If the template has
     * items, VerificationActivity opens with request code 530 and gets fleetInfo updated with the
     * response's team-enabled flag, the items, the template name, an is_editable flag and a true
     * marker keyed by this class's name. A missing or empty item list shows "no data found".
     */
    private void signupData() {

        CommonParams params = new CommonParams.Builder()
                .add("fleet_access_token", Dependencies.getAccessToken(this))
                .add("fleet_id", Utils.toInt(fleetInfo.getFleet_id()))
                .add("mobile_device", 1)
                .build();

        RestClient.getApiInterface(ProfileActivity.this).viewSignupFleet(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(ProfileActivity.this, true, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                SignupTemplateData data = commonResponse.toResponseModel(SignupTemplateData.class);
                if ((data.getSignup_template_items() != null && !data.getSignup_template_items().isEmpty())) {
                    Bundle bundle = new Bundle();
                    fleetInfo.setIsTeamenabled(data.isTeamEnabled());
                    bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
                    bundle.putParcelableArrayList(UniversalPojo.class.getName(), data.getSignup_template_items());
                    bundle.putString(SignupTemplateData.class.getName(), data.getSignup_template_name());
                    bundle.putBoolean(ProfileActivity.class.getName(), true);
                    bundle.putBoolean("is_editable", data.isEditable());
                    Transition.transitForResult(ProfileActivity.this, VerificationActivity.class, 530, bundle);
                } else {
                    Utils.snackBar(ProfileActivity.this, Restring.getString(ProfileActivity.this, com.obvalin.R.string.no_data_found), rlSignupdetails, 0);
                }
            }

            @Override
            public void failure(APIError error) {
                error.getMessage();
            }
        });
    }

    /**
     * Sends only the access token. On failure nothing happens, so the team field keeps the text
     * render gave it.
     */
    private void getTeamandTagsDetails() {
        final CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .build();
        RestClient.getApiInterface(this).getTeamTagsOnSignup(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                UniversalPojo data = commonResponse.toResponseModel(UniversalPojo.class);
                setTeams(data);
            }

            @Override
            public void failure(APIError error) {
            }

        });
    }

    /**
     * Fills the spinner with the server's team names, and picking an entry copies its text into
     * metTeam. The start position is the last entry whose trimmed text matches the stored team,
     * ignoring case, or 0 if none matches. For example, with entries "North" and " south " and
     * stored team "South", position 1 is selected.
     */
    private void setTeams(final UniversalPojo universalPojo) {
        final ArrayList<String> dropdownList = universalPojo.getTeams();
        ArrayAdapter arrayAdapter = new ArrayAdapter(this, com.obvalin.R.layout.layout_custom_field_drop_down_list_item, dropdownList);
        spnTeams.setAdapter(arrayAdapter);
        spnTeams.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                metTeam.setText(dropdownList.get(position));

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        int position = 0;
        for (int i = 0; i < dropdownList.size(); i++) {
            String value = dropdownList.get(i).trim();
            if (fleetInfo.getSelectedTeam(this).trim().equalsIgnoreCase(value)) {
                position = i;
            }
        }
        spnTeams.setSelection(position);
    }
}
