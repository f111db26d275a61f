/*
 * Drives the signup verification screen and, when opened from the profile, shows the signup
 * template for viewing or editing. In registration mode, render() hides all six status layouts and
 * then shows the one that matches FleetInfo's registration status. The start and restart buttons
 * build a dynamic form from the template's CustomFields, optionally after fetching teams.
 * checkTaskForCompletion() gates submitTemplate(), and a successful submit stores the new status
 * and renders again. Camera, gallery, document, barcode and permission results are routed to the
 * field view at signupTemplatePosition, so that index must point at the requesting field before a
 * picker or scan starts.
 */
package com.obvalin.activities;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.adapter.VerificationDocumentsAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.LoginDataParser;
import com.obvalin.appdata.Restring;
import com.obvalin.customview.SignupTemplateCheckbox;
import com.obvalin.customview.SignupTemplateChecklist;
import com.obvalin.customview.SignupTemplateDocumentView;
import com.obvalin.customview.SignupTemplateDropDown;
import com.obvalin.customview.SignupTemplateImageView;
import com.obvalin.customview.SignupTemplateTextView;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.dialog.TaskMandatoryFieldsDialog;
import com.obvalin.listener.AdvertisingIDListener;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.AppNotification;
import com.obvalin.model.CustomField;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.LoginData;
import com.obvalin.model.SignupTemplateData;
import com.obvalin.model.UniversalPojo;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DocumentUtils;
import com.obvalin.utility.ImageUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VerificationActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Tag used for every error-level log call in this activity.
     */
    private String TAG = VerificationActivity.class.getName();

    private TextView tvFailReason;
    private Button btnRefresh;
    private ProgressBar progressbar;
    private View layoutEnterDetails;
    /**
     * Fleet record whose registration status, messages, team and template drive render() and
     * submitTemplate(); onCreate, acknowledgeVerification, the re-login resolver and render() can
     * each replace it.
     */
    private FleetInfo fleetInfo;
    private AppManager appManager;
    private View layoutStartVerification;
    private View layoutReVerification;
    private View layoutVerificationSuccessful;
    private View layoutVerificationPending;
    private TextView tvSignInText;
    private RecyclerView rvVerificationList;
    private RelativeLayout rlDropDownParent;
    private TextView tvDropDownValue;
    private ImageUtils imageUtils;
    private Button btnUploadDocuments;
    private Spinner spnCustomFieldValues;
    /**
     * Team names backing the spinner; onItemSelected indexes into it, so it must be set before the
     * spinner adapter is attached.
     */
    private ArrayList<String> dropdownList;
    private TextView tvLabel;
    /**
     * Index of the saved team within dropdownList; it starts at 0 and keeps its earlier value when
     * setTeams finds no match.
     */
    private int lastPosition;
    private View layoutTeams;
    private ImageView ivTeams;
    private RelativeLayout rlEnterVerification;
    private TextView tvPendingMessage;
    /**
     * Index into getSignupTemplate() of the field whose picker, scan or delete is in progress; the
     * getCustomField*View lookups read it.
     */
    private int signupTemplatePosition;
    private TextView tvReVerificationReason;
    private View layoutVerificationFailed;
    /**
     * Posts the delayed reveal of the refresh button; askUserToLogout removes its pending
     * callbacks.
     */
    private Handler handler;
    /**
     * Fields rendered by showCustomFields and serialized by submitTemplate; in profile mode they
     * come from the intent, otherwise from the AppManager's fleet info.
     */
    private ArrayList<CustomField> template_data;
    private LinearLayout llCustomFields;
    /**
     * Team list response from getTeamandTagsDetails; showCustomFields only calls setTeams when
     * this is non-null and has teams.
     */
    private UniversalPojo teamAndTagPojo;
    /**
     * Only the value 525 lets a scan result reach the barcode field in onActivityResult.
     */
    private int barcodeRequestCode;
    /**
     * True when the intent extra keyed by ProfileActivity's class name is set; it switches between
     * the profile form and the status-driven registration flow.
     */
    private boolean isProfile;
    private String templateName;
    /**
     * Controls whether the profile form shows its Edit button and is sent to the server as
     * is_editable 1 or 0.
     */
    private boolean isEditable;
    private LinearLayout llBack;


    /**
     * Declared final and initialized from R.id constants so onClick can use them as case labels.
     */
    private final int
            iStartVerification = R.id.btnStartVerification,
            iUploadDocuments = R.id.btnUploadDocuments,
            iRestartVerification = R.id.btnRestartVerification,
            iAcknowledgeVerification = R.id.btnContinue,
            iRefresh = R.id.btnRefresh;

    /**
     * Reads the mode flags, caches views, resolves fleetInfo, builds the form or the status view,
     * then wires clicks and localized strings; initId must run first because it sets appManager,
     * which the fleetInfo block uses.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);
        // With no extras, isProfile and isEditable stay false and templateName stays null, which
        // selects registration mode.
        if (getIntent().getExtras() != null) {
            isProfile = getIntent().getExtras().getBoolean(ProfileActivity.class.getName());
            isEditable = getIntent().getExtras().getBoolean("is_editable");
            templateName = getIntent().getExtras().getString(SignupTemplateData.class.getName());
        }
        initId();
        try {
            // A restored state bundle wins over the intent extras; if both are null, the
            // NullPointerException lands in the catch, which falls back to the fleet info already
            // held by AppManager.
            Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
            FleetInfo fleetInfo = bundle.getParcelable(FleetInfo.class.getName());
            this.fleetInfo = fleetInfo;
            appManager.setFleetInfo(fleetInfo);
        } catch (Exception ignored) {
            this.fleetInfo = appManager.getFleetInfo();
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Profile mode replaces the fleet's template with the list passed in the intent, hides the
        // sign-in text, and offers Edit only when editing is allowed; the form sits 67dp down here
        // versus 30dp in registration mode.
        if (isProfile) {
            template_data = getIntent().getExtras().getParcelableArrayList(UniversalPojo.class.getName());
            fleetInfo.setSignup_template_data(template_data);
            tvSignInText.setVisibility(View.GONE);
            rlEnterVerification.setVisibility(View.VISIBLE);
            btnUploadDocuments.setVisibility(isEditable ? View.VISIBLE : View.GONE);
            btnUploadDocuments.setText(Restring.getString(this, isEditable ? R.string.edit : R.string.continue_text));
            params.setMargins(0, Utils.dpToPx(this, 67), 0, 0);
            // Builds the fields read-only first; the Edit button later rebuilds them as editable.
            showEnterDocumentsUI();
        } else {
            rlEnterVerification.setVisibility(View.GONE);
            template_data = getSignupTemplate();
            params.setMargins(0, Utils.dpToPx(this, 30), 0, 0);
        }
        rvVerificationList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rvVerificationList.setNestedScrollingEnabled(false);
        // The document list shows only visible, non-read-only fields, taken from
        // getSignupTemplate() rather than template_data.
        ArrayList<CustomField> filteredData = new ArrayList<>();
        for (CustomField customField : getSignupTemplate()) {
            if (customField.isShow() && !customField.isReadOnly())
                filteredData.add(customField);
        }
        VerificationDocumentsAdapter adapter = new VerificationDocumentsAdapter(this, filteredData);
        rvVerificationList.setAdapter(adapter);
        // llBack only gets its click listener here, since initId does not register it.
        Utils.setOnClickListener(this,
                findViewById(R.id.btnStartVerification),
                findViewById(R.id.btnUploadDocuments),
                findViewById(R.id.btnRestartVerification),
                findViewById(R.id.btnContinue),
                btnRefresh,llBack);
        // Chooses which status layout to show before the form's top margin is applied.
        render();
        layoutEnterDetails.setLayoutParams(params);
        if (isProfile) {
            // Team is shown but locked in profile mode: the dropdown parent is disabled and the
            // arrow becomes a lock icon.
            layoutTeams.setVisibility(fleetInfo.isTeamEnabled() ? View.VISIBLE : View.GONE);
            tvDropDownValue.setText(fleetInfo.getSelectedTeam(this));
            rlDropDownParent.setEnabled(false);
            ivTeams.setImageResource(R.drawable.ic_icon_lock_field);
        }
        setStrings();
    }

    /**
     * Replaces every static label and button text with its Restring-localized value; it runs after
     * render so it overrides layout defaults.
     */
    private void setStrings()
    {
        ((TextView) findViewById(R.id.tvAdditionInfo)).setText(Restring.getString(this,R.string.additional_info));
        ((TextView) findViewById(R.id.tvSignInText)).setText(Restring.getString(this,R.string.enter_info));
        ((TextView) findViewById(R.id.tvReVerification)).setText(Restring.getString(this,R.string.re_verification_required));
        ((Button) findViewById(R.id.btnRestartVerification)).setText(Restring.getString(this,R.string.restart_verification));

        ((TextView) findViewById(R.id.tvNeedForVerification)).setText(Restring.getString(this,R.string.need_for_verification));
        ((Button) findViewById(R.id.btnRestartVerification)).setText(Restring.getString(this,R.string.restart_verification));
        ((Button) findViewById(R.id.btnStartVerification)).setText(Restring.getString(this,R.string.continue_text));
        ((TextView) findViewById(R.id.tvLogoutStartVerification)).setText(Restring.getString(this,R.string.logout));

        ((TextView) findViewById(R.id.tvLogoutLabel)).setText(Restring.getString(this,R.string.logout));
        ((TextView) findViewById(R.id.tvEnterAdditionInfo)).setText(Restring.getString(this,R.string.enter_info));

        ((TextView) findViewById(R.id.tvSuccessfull)).setText(Restring.getString(this,R.string.sucessfull_verification));
        ((TextView) findViewById(R.id.tvSuccessfulAccount)).setText(Restring.getString(this,R.string.tap_continue_new));
        ((TextView) findViewById(R.id.btnContinue)).setText(Restring.getString(this,R.string.continue_text));
        ((TextView) findViewById(R.id.tvLogoutSuccessful)).setText(Restring.getString(this,R.string.logout));

        ((TextView) findViewById(R.id.tvVerificationFailed)).setText(Restring.getString(this,R.string.verification_failed));
        ((TextView) findViewById(R.id.tvFailReason)).setText(Restring.getString(this,R.string.verification_failed_message));
        ((TextView) findViewById(R.id.tvAccountReview)).setText(Restring.getString(this,R.string.pending_verification));
        ((TextView) findViewById(R.id.tvAccountReview)).setText(Restring.getString(this,R.string.pending_verification));
        ((TextView) findViewById(R.id.tvPendingLogout)).setText(Restring.getString(this,R.string.logout));

        ((Button) findViewById(R.id.btnLogutSuccess)).setText(Restring.getString(this,R.string.logout));
        btnRefresh.setText(Restring.getString(this,R.string.refresh));

    }

    /**
     * Looks up and caches every view used later and registers click listeners for the action
     * buttons and the team dropdown row.
     */
    private void initId() {
        appManager = getAppManager();
        rvVerificationList = findViewById(R.id.rvVerificationList);
        llCustomFields = findViewById(R.id.llCustomFields);
        layoutEnterDetails = findViewById(R.id.layoutEnterVerificationDetails);
        layoutStartVerification = findViewById(R.id.layoutStartVerification);
        layoutVerificationPending = findViewById(R.id.layoutVerificationPending);
        layoutReVerification = findViewById(R.id.layoutReVerification);
        layoutVerificationSuccessful = findViewById(R.id.layoutVerificationSuccessful);
        layoutVerificationFailed = findViewById(R.id.layoutVerificationFailed);
        progressbar = findViewById(R.id.progressBar);
        tvPendingMessage = findViewById(R.id.tvMessage);
        tvFailReason = findViewById(R.id.tvFailReason);
        llBack = findViewById(com.supervisorapp.agent.R.id.llBack);
        tvSignInText = findViewById(R.id.tvSignInText);
        btnRefresh = findViewById(iRefresh);
        progressbar = findViewById(R.id.progressBar);
        tvPendingMessage = findViewById(R.id.tvMessage);
        tvReVerificationReason = findViewById(R.id.tvReVerificationReason);
        tvFailReason = findViewById(R.id.tvFailReason);
        rlEnterVerification = findViewById(R.id.rlEnterVerification);
        layoutTeams = findViewById(R.id.layoutTeams);
        tvLabel = findViewById(R.id.tvLabel);
        tvDropDownValue = findViewById(R.id.tvDropDownValue);
        spnCustomFieldValues = findViewById(R.id.spnCustomFieldValues);
        rlDropDownParent = findViewById(R.id.rlDropDownParent);
        ivTeams = findViewById(R.id.vDownArrow);
        btnUploadDocuments = findViewById(R.id.btnUploadDocuments);
        Utils.setOnClickListener(this,
                findViewById(R.id.btnStartVerification),
                findViewById(R.id.btnUploadDocuments),
                findViewById(R.id.btnRestartVerification),
                findViewById(R.id.btnContinue),
                btnRefresh,
                rlDropDownParent);
    }

    /**
     * Hides all six status layouts, then shows the one that matches the registration status; in
     * profile mode it only animates the form in.
     */
    private void render() {
        // Falls back to the singleton's fleet info when onCreate left the field null.
        if (fleetInfo == null)
            fleetInfo = AppManager.getInstance().getFleetInfo();
        Utils.setVisibility(View.GONE,
                layoutEnterDetails,
                layoutStartVerification,
                layoutVerificationPending,
                layoutReVerification,
                layoutVerificationSuccessful,
                layoutVerificationFailed);
        if (!isProfile) {
            // registration status codes as sent by the server
            switch (fleetInfo.getRegistration_status()) {
                // Status 3 shows the start layout, 5 the failed layout, and 6 the re-verification
                // layout; each is handled before the default branch looks at the other codes.
                case 3:
                    layoutStartVerification.setVisibility(View.VISIBLE);
                    break;
                case 5:
                    layoutVerificationFailed.setVisibility(View.VISIBLE);
                    break;
                case 6:
                    layoutReVerification.setVisibility(View.VISIBLE);
                    break;
                default:
                    // For any other status, a fleet with the Checkr flags enabled, its
                    // authorization pending and a non-empty template is handed to LoginDataParser,
                    // and none of the six layouts is shown here.
                    if (fleetInfo.isCheckrEnable() && fleetInfo.isCheckerAuthorizationPending() && fleetInfo.getSignup_template_data() != null && !fleetInfo.getSignup_template_data().isEmpty()) {
                        LoginDataParser loginDataParser = new LoginDataParser(this);
                        loginDataParser.enBundleAndPassData(fleetInfo);
                    } else {
                        // Status 1 leaves for home, 4 starts the pending animation, 7 shows
                        // success; any other value leaves every layout hidden.
                        switch (fleetInfo.getRegistration_status()) {
                            case 1:
                                this.goToHome();
                                break;
                            case 4:
                                showPendingVerificationUI();
                                break;
                            case 7:
                                layoutVerificationSuccessful.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
            }
            // Texts are refreshed for every status so that whichever layout is visible shows
            // current server messages; failed and re-verification share the admin message.
            tvPendingMessage.setText(fleetInfo.getFleet_signup_info());
            tvReVerificationReason.setText(fleetInfo.getAdmin_action_message());
            tvFailReason.setText(fleetInfo.getAdmin_action_message());
        } else
            showTemplateDetails();
    }


    /**
     * Marks the fleet available when is_available is 1, then opens StripeActivity with button_type
     * 0 when bank info is required, Stripe Connect is on and it was not skipped, and HomeActivity
     * otherwise.
     */
    private void goToHome() {
        Bundle bundle = new Bundle();
        if (fleetInfo != null) {
            boolean isAvailable = Utils.toInt(fleetInfo.getIs_available()) == 1;
            getAppManager().setFleetStatus(this, isAvailable);
            bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
            if (fleetInfo.isBankInfoRequired() && fleetInfo.isStripeConnect() && !Dependencies.isStripeConnectSkipped(this)) {
                bundle.putInt("button_type", 0);
                Transition.transit(this, StripeActivity.class, bundle);
            } else
                Transition.transit(this, HomeActivity.class, bundle);
        } else
            Transition.transit(this, HomeActivity.class, bundle);
    }

    /**
     * Clears and rebuilds the whole form from template_data, so each call discards earlier field
     * views and makes fresh ones.
     */
    private void showCustomFields(boolean isEditable) {
        llCustomFields.removeAllViews();
        for (CustomField customField : template_data) {
            Log.e(TAG, customField.toString());
            if (customField.isShow()) {
                View view = null;
                // isEditable only affects rendering in profile mode; in registration mode the
                // read-only flag is left as the field already has it.
                if (isProfile)
                    customField.setReadableFromProfile(!isEditable);
                switch (customField.getData_type()) {
                    case "Dropdown":
                        view = new SignupTemplateDropDown(this).render(customField);
                        break;
                    case "Image":
                        view = new SignupTemplateImageView(this).render(customField);
                        break;
                    case "Checkbox":
                        view = new SignupTemplateCheckbox(this).render(customField);
                        break;
                    case "Checklist":
                        view = new SignupTemplateChecklist(this).render(customField);
                        break;
                    // Table fields produce no view.
                    case "Table":
                        break;
                    case "Date":
                    case "Date-Today":
                    case "Date-Future":
                    case "Date-Past":
                    case "Date-Time":
                    case "Datetime-Future":
                    case "Datetime-Past":
                    case "Telephone":
                    case "Text":
                    case "Number":
                    case "Email":
                    case "URL":
                    case "Barcode":
                        view = new SignupTemplateTextView(this).render(customField);
                        break;
                    case "DocumentWithExpiry":
                    case "Document":
                        view = new SignupTemplateDocumentView(this).render(customField);
                        break;
                    // An unrecognized data type gets no view and has its required flag set to "0".
                    default:
                        customField.setRequired("0");
                        break;
                }
                if (view != null) {
                    llCustomFields.addView(view);
                }

            }
        }
        // The team picker appears only when teams are enabled and a non-empty team list was
        // fetched.
        if(fleetInfo.isTeamEnabled() && teamAndTagPojo!=null && teamAndTagPojo.getTeams() != null && !teamAndTagPojo.getTeams().isEmpty())
        {
            setTeams(teamAndTagPojo);
        }
    }

    public void logout(View view) {
        askUserToLogout();
    }

    /**
     * Stops the pending-screen timer and shows refresh at once so the spinner does not hang behind
     * the dialog; only a positive answer logs out.
     */
    private void askUserToLogout() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            progressbar.setVisibility(View.GONE);
            btnRefresh.setVisibility(View.VISIBLE);
        }
        new OptionsDialog.Builder(this).listener(new OptionsDialog.Listener() {
            @Override
            public void performPositiveAction(int id, Bundle bundle) {
                performLogoutAction(VerificationActivity.this);
            }

            @Override
            public void performNegativeAction(int id, Bundle bundle) {
                getAppManager().logFirebaseEvent("task_list_action_icon_logout_no");
            }
        }).build().show();
    }

    /**
     * Calls the logout endpoint and invalidates the local session only on success; on failure
     * nothing happens and the user stays signed in.
     */
    private void performLogoutAction(final Activity activity) {
        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .build();
        RestClient.getApiInterface(activity).fleetLogout(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(CommonResponse response) {
                getAppManager().invalidateSession(activity, false);
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    /**
     * Routes button taps; the upload button's current label decides whether it enters edit mode or
     * saves.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case iRefresh:
                loginViaAccessToken();
                break;
            case iUploadDocuments:
                // The label works as state: Edit rebuilds editable fields and relabels to Save;
                // any other label validates and submits, and nothing is sent when a field is
                // incomplete.
                if (btnUploadDocuments.getText().toString().equals(Restring.getString(this, R.string.edit))) {
                    showCustomFields(true);
                    btnUploadDocuments.setText(Restring.getString(this, R.string.save));
                } else if (checkTaskForCompletion())
                    submitTemplate();
                break;
            case iStartVerification:
            case iRestartVerification:
                // With teams enabled, the form is shown only after the team fetch succeeds, so the
                // picker has data; otherwise it opens at once.
                if (getAppManager().getFleetInfo().isTeamEnabled())
                    getTeamandTagsDetails();
                else {
                    layoutReVerification.setVisibility(View.GONE);
                    showEnterDocumentsUI();
                }
                break;
            case iAcknowledgeVerification:
                acknowledgeVerification();
                break;
            // The row itself is a proxy that opens the hidden spinner's list.
            case R.id.rlDropDownParent:
                spnCustomFieldValues.performClick();
                break;
            // Back arrow only exits in profile mode; in registration mode the tap is ignored.
            case com.supervisorapp.agent.R.id.llBack:
                if(isProfile) {
                    goToProfile();
                }
            default:
                break;
        }
    }

    private void goToProfile() {
        Transition.exit(this);
    }

    /**
     * In registration mode back presses are swallowed, keeping the user on the verification
     * screen; in profile mode it runs the exit transition and then finishes normally.
     */
    @Override
    public void onBackPressed() {
        if (isProfile) {
            goToProfile();
            super.onBackPressed();
        }
    }



    /**
     * Tells the server the success screen was seen, saves the returned login data, reloads
     * fleetInfo from storage and passes the data to LoginDataParser to continue.
     */
    private void acknowledgeVerification() {

        CommonParams.Builder builder = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this));
        RestClient.getApiInterface(this).acknowledgeSignupVerification(builder.build().getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true,true) {
            @Override
            public void success(CommonResponse response) {
                LoginData loginData = response.toResponseModel(LoginData.class);
                Dependencies.saveLoginData(VerificationActivity.this, loginData);
                fleetInfo = Dependencies.getFleetInfo(VerificationActivity.this);
                LoginDataParser loginDataParser;
                loginDataParser = new LoginDataParser(VerificationActivity.this);
                loginDataParser.parseLoginData2(loginData);
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    /**
     * Serializes each template field into a JSON array with label, data and, for
     * DocumentWithExpiry, expiry_date, then submits it with the team and template name.
     */
    private void submitTemplate() {

        JSONArray jsonArray = new JSONArray();
        for (CustomField customField : template_data) {
            JSONObject jsonObject = new JSONObject();
            // A field whose JSON put throws is logged and left out, while the rest are still sent.
            try {
                jsonObject.put("label", customField.getLabel());
                jsonObject.put("data", Utils.assign(customField.getFleet_data(), customField.getData()));
                if (customField.getData_type().equalsIgnoreCase("DocumentWithExpiry"))
                    jsonObject.put("expiry_date", customField.getExpiry_date());
                jsonArray.put(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        CommonParams.Builder builder = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("fields", jsonArray.toString())
                .add("team", tvDropDownValue.getText().toString().equals(Restring.getString(this, R.string.select_text)) ? Restring.getString(this, R.string.empty) : tvDropDownValue.getText())
                .add("template_name", isEditable ? templateName : Utils.assign(fleetInfo.getSignup_template_name()))
                .add("is_editable", isEditable ? 1 : 0);
        RestClient.getApiInterface(this).submitSignUpTemplate(builder.build().getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true,true) {
            @Override
            public void success(CommonResponse response) {
                // On success the new status, team and template are written back to fleetInfo and
                // stored in AppManager before the UI changes.
                UniversalPojo universalPojo = response.toResponseModel(UniversalPojo.class);
                fleetInfo.setRegistration_status(universalPojo.getRegistration_status());
                fleetInfo.setSelectedTeam(tvDropDownValue.getText().toString());
                fleetInfo.setSignup_template_data(template_data);
                getAppManager().setFleetInfo(fleetInfo);
                // Profile mode returns to read-only view with the Edit label; registration mode
                // re-renders, so the new status picks the next layout.
                if (isProfile) {
                    btnUploadDocuments.setText(Restring.getString(VerificationActivity.this, R.string.edit));
                    showCustomFields(false);
                } else {
                    render();
                }

            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    /**
     * Slides the pending layout in; at animation start it hides the form and shows a spinner for
     * 5000 ms, then swaps it for the refresh button.
     */
    private void showPendingVerificationUI() {
        YoYo.with(Techniques.SlideInUp)
                .duration(400)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        layoutVerificationPending.setVisibility(View.VISIBLE);
                        layoutEnterDetails.setVisibility(View.GONE);
                        progressbar.setVisibility(View.VISIBLE);
                        btnRefresh.setVisibility(View.GONE);

                        // A fresh Handler replaces the field so askUserToLogout can cancel this
                        // delayed reveal.
                        handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                progressbar.setVisibility(View.GONE);
                                btnRefresh.setVisibility(View.VISIBLE);
                            }
                        }, 5000);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).playOn(layoutVerificationPending);
    }

    /**
     * Builds the fields read-only and, outside profile mode, animates the form in; in profile mode
     * onCreate and render handle visibility.
     */
    private void showEnterDocumentsUI() {
        showCustomFields(false);
        if (!isProfile)
            showTemplateDetails();
    }

    /**
     * Makes the form visible as the slide-up animation starts, so it is shown even though the
     * start layout was hidden by render.
     */
    private void showTemplateDetails() {
        YoYo.with(Techniques.SlideInUp)
                .duration(400)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        layoutEnterDetails.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).playOn(layoutEnterDetails);
    }

    /**
     * Sets the active field index directly; the lookups for picker results use it.
     */
    public void setCustomFieldPosition(int position) {
        signupTemplatePosition = position;
    }


    /**
     * Only RESULT_OK results are handled; each branch finds the active field's view by
     * signupTemplatePosition and does nothing when that view is of another type.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "onActivityResult==" + requestCode);
        if(resultCode==RESULT_OK){
            switch(requestCode){
                // 512 is the camera code set in onRequestPermissionsResult; the captured image is
                // compressed and saved by the image field.
                case 512:
                    SignupTemplateImageView cfImage=getCustomFieldImageView();
                    if(cfImage!=null) {
                        cfImage.compressAndSaveImageBitmap();
                    }
                    break;
                // 513 is the gallery code; the picked file is copied locally first, and a read
                // failure shows a retry snackbar.
                case 513:
                    SignupTemplateImageView cfGallery = getCustomFieldImageView();
                    if (cfGallery != null) {
                        try {
                            cfGallery.imageUtils.copyFileFromUri(data.getData());
                            cfGallery.compressAndSaveImageBitmap();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Utils.snackBar(VerificationActivity.this, Restring.getString(VerificationActivity.this, R.string.could_not_read_from_source_text) +
                                    " , " + Restring.getString(VerificationActivity.this, R.string.please_try_again_later), 0);
                        }
                    }
                    break;
                // 547 compresses and saves an image for the active document field.
                case 547:
                    SignupTemplateDocumentView cfDocument = getCustomFieldDocumentView();
                    if (cfDocument != null) {
                        cfDocument.compressAndSaveImageBitmap();
                    }
                    break;

                // For 546, a document field with expiry accepts an existing image URI as an image
                // and returns early; everything else is checked as a document file.
                case 546:
                    Uri uri = data.getData();
                    SignupTemplateDocumentView cfDocumentDocument = getCustomFieldDocumentView();
                    if(cfDocumentDocument != null && cfDocumentDocument.isDocTypeExpiry()) {
                        if (Utils.checkImageUriExists(this, uri) != null) {
                            try {
                                cfDocumentDocument.imageUtils.copyFileFromUri(data.getData());
                                cfDocumentDocument.compressAndSaveImageBitmap();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                    }
                    String path = DocumentUtils.getFilePath(this, uri);
                    // A missing path or unknown MIME type is rejected with an alert.
                    if(Utils.isEmpty(path) ||Utils.getMimeType(path)==null){
                        new AlertDialog.Builder(this).message(Restring.getString(this, R.string.unsupported_documented_added)).button(R.string.ok_text).listener(new AlertDialog.Listener() {
                            @Override
                            public void performPostAlertAction(int requestCode, Bundle bundle) {
                            }
                        }).build().show();
                    }else if (Utils.getMimeType(path).equals("application/pdf") || Utils.getMimeType(path).equals("text/csv") ||
                            Utils.getMimeType(path).equals("text/comma-separated-values") || Utils.getMimeType(path).equals("application/msword") ||
                            Utils.getMimeType(path).equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document") || Utils.getMimeType(path).equals("application/vnd.ms-powerpoint") ||
                            Utils.getMimeType(path).equals("application/vnd.openxmlformats-officedocument.presentationml.presentation") || Utils.getMimeType(path).equals("application/vnd.ms-excel") ||
                            Utils.getMimeType(path).equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") || Utils.getMimeType(path).equals("text/plain")
                            ){
                        cfDocumentDocument.uploadCustomFieldDocAndImage(path, true);
                    }else{
                        new AlertDialog.Builder(this).message(Restring.getString(this, R.string.unsupported_documented_added)).button(R.string.ok_text).listener(new AlertDialog.Listener() {
                            @Override
                            public void performPostAlertAction(int requestCode, Bundle bundle) {
                            }
                        }).build().show();
                    }
                    break;
                default:
                    // any other request code is checked for a barcode scan result
                    IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                    if (result != null) {
                        if (result.getContents() == null) {
                            Toast.makeText(this, Restring.getString(this, R.string.canceled_text), Toast.LENGTH_LONG).show();
                        } else {
                            // The scan result is applied only while barcodeRequestCode is 525;
                            // other codes drop it silently.
                            if (barcodeRequestCode == 525) {
                                SignupTemplateTextView cfBarcode = getCustomFieldBarcode();
                                if (cfBarcode != null) {
                                    cfBarcode.addBarcode(result.getContents());
                                }
                            }
                        }
                    } else {
                        // Non-scan results with unknown codes are passed to the base class.
                        super.onActivityResult(requestCode, resultCode, data);
                    }
                    break;
            }
        }
    }

    /**
     * Only the first grant result is checked; a granted camera or gallery permission launches it
     * with the request code that onActivityResult expects.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        Log.e(TAG, "onRequestPermissionsResult" + requestCode);
        // Created lazily because only this callback uses the activity's own ImageUtils.
        if (imageUtils == null) {
            imageUtils = new ImageUtils(this);
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 2:
                    imageUtils.setCameraRequestCode(512);
                    imageUtils.startCamera();
                    break;
                case 4:
                    imageUtils.setGalleryRequestCode(513);
                    imageUtils.openGallery();
                    break;
                // Codes 3 and 5 go straight to compressing the active image field's bitmap.
                case 3:
                case 5:
                    getCustomFieldImageView().compressAndSaveImageBitmap();
                    break;

            }
        } else {
            Utils.snackBar(this, Restring.getString(this, R.string.permission_was_not_granted_text), getWindow().getDecorView().findViewById(android.R.id.content), 2);
        }

    }

    /**
     * Deletes an image by position from the active image field, and does nothing if the active
     * field is not an image field.
     */
    public void deleteCustomFieldImage(int imagePosition) {
        SignupTemplateImageView image= getCustomFieldImageView();
        if(image!=null){
            image.deleteImage(imagePosition);
        }
    }

    /**
     * Same as the image case, but for the active document field's entries.
     */
    public void deleteCustomFieldDocument(int position) {
        SignupTemplateDocumentView document=getCustomFieldDocumentView();
        if(document!=null){
            document.deleteImage(position);
        }
    }



    /**
     * Applies a pushed status change on the UI thread, since it may arrive from another thread,
     * then re-renders so the matching layout appears.
     */
    public void updateRegistrationStatus(final AppNotification appNotification) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fleetInfo.setRegistration_status(appNotification.getRegistration_status());
                fleetInfo.setAdmin_action_message(appNotification.getAdmin_action_message());
                render();
            }
        });
    }

    /**
     * Re-authenticates with the saved token to poll for a status change, hiding refresh and
     * showing the spinner until the resolver answers.
     */
    private void loginViaAccessToken() {
        progressbar.setVisibility(View.VISIBLE);
        btnRefresh.setVisibility(View.GONE);
        CommonParams.Builder builder = new CommonParams.Builder()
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
                .add("apk_validation", 1);

        // The advertising ID is added to the builder asynchronously, and the request is sent only
        // from its onSuccess callback.
        Dependencies.getAdvertisingIDWithParam(this, builder, new AdvertisingIDListener() {
            @Override
            public void onSuccess(CommonParams.Builder builder) {
                RestClient.getApiInterface(VerificationActivity.this).fleetAccessTokenLogin(builder.build().getMap()).enqueue(getResponseResolver());
            }
        });

    }

    /**
     * Builds the resolver for the token login: on success it saves the login data, takes the first
     * fleet in the response and re-renders; either outcome restores the refresh button.
     */
    private ResponseResolver<CommonResponse> getResponseResolver() {
        Log.e(TAG, "getResponseResolver");
        return new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(CommonResponse response) {
                LoginData loginData = response.toResponseModel(LoginData.class);
                Dependencies.saveLoginData(VerificationActivity.this, loginData);
                fleetInfo = loginData.getFleetInfo().get(0);
                template_data = fleetInfo.getSignup_template_data();
                tvPendingMessage.setText(fleetInfo.getFleet_signup_info());
                progressbar.setVisibility(View.GONE);
                btnRefresh.setVisibility(View.VISIBLE);
                render();
            }

            @Override
            public void failure(APIError error) {
                progressbar.setVisibility(View.GONE);
                btnRefresh.setVisibility(View.VISIBLE);
            }
        };
    }

    /**
     * Locates the field by equals() in the AppManager template; an absent field gives -1, which
     * getCustomFieldBarcode treats as no field.
     */
    public void setCustomFieldPosition(CustomField customField) {
        this.signupTemplatePosition = getSignupTemplate().indexOf(customField);
        Log.i("signupTemplatePosition", "==" + signupTemplatePosition);
        Log.i("getSignup_template_data", "==" + getSignupTemplate().size());
    }

    /**
     * Must be 525 before a scan for onActivityResult to deliver the result to the barcode field.
     */
    public void setBarcodeRequestCode(int code) {
        this.barcodeRequestCode = code;
    }

    /**
     * Offers scan or manual entry; scan results come back through onActivityResult's default
     * branch, while manual entry switches the active barcode field to typing and opens the
     * keyboard.
     */
    public void scanBarcodePopup(String tag) {
        Utils.hideSoftKeyboard(this);
        new OptionsDialog.Builder(this)
                .message(tag)
                .positiveButton(R.string.scan)
                .negativeButton(R.string.manually)
                .listener(new OptionsDialog.Listener() {

                    @Override
                    public void performPositiveAction(int id, Bundle bundle) {
                        IntentIntegrator integrator = new IntentIntegrator(VerificationActivity.this);
                        integrator.setOrientationLocked(false);
                        integrator.initiateScan();

                    }

                    @Override
                    public void performNegativeAction(int id, Bundle bundle) {
                        SignupTemplateTextView cfBarcode = getCustomFieldBarcode();
                        Log.i("cfBarcode","=="+cfBarcode);
                        if (cfBarcode != null) {
                            cfBarcode.addBarcodeManually();
                            Utils.showSoftKeyboard(VerificationActivity.this);
                        }
                    }

                }).build().show();
    }

    /**
     * Returns the active field's view as a barcode text view, or null when the index is out of
     * range, the view is missing or of another type; for example index 2 of five fields whose view
     * is an image view yields null.
     */
    private SignupTemplateTextView getCustomFieldBarcode() {
        SignupTemplateTextView cf = null;
        ArrayList<CustomField> template = getSignupTemplate();
        if (template != null && !template.isEmpty() && signupTemplatePosition >=0  && signupTemplatePosition < template.size()) {
            CustomField customField = null;
            if (signupTemplatePosition < template.size()) {
                customField = template.get(signupTemplatePosition);
            }
            if (customField != null) {
                Object cfObject = customField.getView();
                if (cfObject instanceof SignupTemplateTextView) {
                    cf = (SignupTemplateTextView) cfObject;
                }
            }
        }
        return cf;

    }

    /**
     * Returns the active field's view if it is an image view, else null; only the upper bound of
     * the index is checked here.
     */
    private SignupTemplateImageView getCustomFieldImageView() {
        SignupTemplateImageView cf = null;
        ArrayList<CustomField> template = getSignupTemplate();
        if (template != null && !template.isEmpty()) {
            CustomField customField = null;
            if (signupTemplatePosition < template.size()) {
                customField = template.get(signupTemplatePosition);
            }
            if (customField != null) {
                Object cfObject = customField.getView();
                if (cfObject instanceof SignupTemplateImageView) {
                    cf = (SignupTemplateImageView) cfObject;
                }
            }
        }
        return cf;

    }

    /**
     * Same lookup as the image one, for document views.
     */
    private SignupTemplateDocumentView getCustomFieldDocumentView() {
        SignupTemplateDocumentView cf = null;
        ArrayList<CustomField> template = getSignupTemplate();
        if (template != null && !template.isEmpty()) {
            CustomField customField = null;
            if (signupTemplatePosition < template.size()) {
                customField = template.get(signupTemplatePosition);
            }
            if (customField != null) {
                Object cfObject = customField.getView();
                if (cfObject instanceof SignupTemplateDocumentView) {
                    cf = (SignupTemplateDocumentView) cfObject;
                }
            }
        }
        return cf;

    }

    /**
     * Collects every blocking field from the AppManager template, shows them in one dialog, and
     * returns false if any exist; with nothing to report it returns true and shows nothing.
     */
    private boolean checkTaskForCompletion() {
        boolean infoEntered = true;
        ArrayList<String> messages = new ArrayList<>();
        ArrayList<CustomField> customFields = getSignupTemplate();
        for (CustomField customField : customFields) {
            if (customField.isInComplete()) {
                infoEntered = false;

                // An incomplete field still in an intermediate status gets a suffix, so it reads
                // "Label (message...)" instead of just the label.
                String state = "";
                Constants.ActionEvent status=customField.getStatus();
                if(status!=null && status!= Constants.ActionEvent.NONE && status!= Constants.ActionEvent.SUCCESSFUL){
                    state=" ("+status.getMessage(this)+"...)";
                }
                messages.add(customField.getLabelName(this)+state);
            }else if(customField.getData_type().equalsIgnoreCase("DocumentWithExpiry") &&
                    !customField.isReadOnly() && Utils.isEmpty(customField.getExpiry_date()) &&
                    (customField.isMandatory() ||  !Utils.isEmpty(customField.getData()) || !Utils.isEmpty(customField.getFleet_data()))){
                infoEntered = false;
                String state = ": "+Restring.getString(this,R.string.expiry_date_text)+" "+Restring.getString(this,R.string.is_mandatory);
                messages.add(customField.getLabelName(this)+state);
            }
        }

        if (!infoEntered) {

            TaskMandatoryFieldsDialog.Builder builder = new TaskMandatoryFieldsDialog.Builder(this);
            builder.message(Restring.getString(VerificationActivity.this,R.string.fields_mandatory_text));
            if (!infoEntered)
                builder.add(Restring.getString(VerificationActivity.this,R.string.custom_fields_text), messages.toArray(new String[messages.size()]), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            builder.itemBullet('*').subItemBullet('-').listener(new TaskMandatoryFieldsDialog.Listener() {
                @Override
                public void performPostAlertAction(Bundle bundle) {

                }
            }).build().show();
        }
        return infoEntered;
    }

    /**
     * Opens the dialer with the localized support number.
     */
    public void callSupport(View view) {
        Utils.openCallDialer(this, Restring.getString(this, R.string.support_phone));
    }

    /**
     * Reads the template from AppManager on each call, so it reflects whatever fleet info was last
     * stored there rather than template_data.
     */
    public ArrayList<CustomField> getSignupTemplate() {
        return getAppManager().getFleetInfo().getSignup_template_data();
    }

    /**
     * Fetches teams before showing the form; on failure nothing changes and the start or
     * re-verification layout stays up.
     */
    private void getTeamandTagsDetails() {

        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .build();
        RestClient.getApiInterface(this).getTeamTagsOnSignup(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true,true) {
            @Override
            public void success(CommonResponse response) {
                teamAndTagPojo = response.toResponseModel(UniversalPojo.class);
                layoutReVerification.setVisibility(View.GONE);
                showEnterDocumentsUI();
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    /**
     * Fills the spinner with the fetched teams and preselects the saved team by case-insensitive,
     * trimmed match; the loop does not break, so the last match wins.
     */
    private void setTeams(UniversalPojo teamAndTagPojo) {
        layoutTeams.setVisibility(View.VISIBLE);
        tvLabel.setText(Restring.getString(this, R.string.select_your_team));
        String selectedValue = fleetInfo.getSelectedTeam(this).trim();
        dropdownList = teamAndTagPojo.getTeams();
        ArrayAdapter adapter = new ArrayAdapter(VerificationActivity.this, R.layout.layout_custom_field_drop_down_list_item, dropdownList);
        spnCustomFieldValues.setAdapter(adapter);
        spnCustomFieldValues.setOnItemSelectedListener(this);

        for (int i = 0; i < dropdownList.size(); i++) {
            String agentTeam = (String) dropdownList.get(i);
            if (selectedValue.equalsIgnoreCase(agentTeam.trim())) {
                lastPosition = i;
            }
        }
        // Selecting the row makes the listener set above report it through onItemSelected, which
        // writes the name into tvDropDownValue for submitTemplate.
        spnCustomFieldValues.setSelection(lastPosition);
        // The team row stays tappable only outside profile mode.
        layoutTeams.setEnabled(!isProfile);
    }


    /**
     * Copies the chosen team name into the visible label that submitTemplate reads.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        tvDropDownValue.setText(dropdownList.get(position));
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
    /**
     * Hides the soft keyboard when a touch on an up or move event lands outside the focused
     * EditText, then always dispatches normally.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            View v = this.getCurrentFocus();
            if (v != null &&
                    (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) &&
                    v instanceof EditText) {
                int scrcoords[] = new int[2];
                v.getLocationOnScreen(scrcoords);
                // Converts the raw screen point into the EditText's parent coordinates; e.g. rawX
                // 100, left 16 and on-screen x 40 give x 76, which is then compared with left and
                // right.
                float x = event.getRawX() + v.getLeft() - scrcoords[0];
                float y = event.getRawY() + v.getTop() - scrcoords[1];

                // Makes the content root focusable in touch mode and clears focus on it on every
                // such event.
                this.findViewById(android.R.id.content).setFocusableInTouchMode(true);
                this.findViewById(android.R.id.content).clearFocus();

                if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {
                    Utils.hideSoftKeyboard(this);
                }
            }
            return super.dispatchTouchEvent(event);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }

}
