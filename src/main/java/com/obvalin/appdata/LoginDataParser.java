/*
 * Turns a login response into saved session state and then sends the user to the next screen.
 * parseLoginData2 checks the first fleet record and stores its token, rules and feature flags. It
 * then either shows an update popup through analyseUpdate or calls enBundleAndPassData directly.
 * enBundleAndPassData may first ask for terms consent, whose server call re-enters it. Otherwise
 * it picks a screen from the registration status, and for approved users with taxi tasks it may
 * first fetch today's tasks through getTaskDetails. Errors reach the hosting activity through
 * throwLoginError, but only if that activity implements OnLoginFailedListener.
 */
package com.obvalin.appdata;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.activities.BackgroundCheckActivity;
import com.obvalin.activities.OTPActivity;
import com.obvalin.activities.StripeActivity;
import com.obvalin.activities.TaxiActivity;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.dialog.ProgressDialog;
import com.obvalin.dialog.TermsConditionDialog;
import com.obvalin.listener.OnLoginFailedListener;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.FullDayTaskData;
import com.obvalin.model.LoginData;
import com.obvalin.model.Popup;
import com.obvalin.model.Task;
import com.obvalin.model.userdata.RuleDefinationLocal;
import com.obvalin.model.userdata.RuleDefinition;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;

/**
 * Holds one Activity for its whole lifetime and uses it as the context for storage, dialogs,
 * network calls and screen transitions.
 */
public class LoginDataParser {

    private final String TAG = getClass().getSimpleName();

    private Activity activity;

    public LoginDataParser(Activity activity) {
        this.activity = activity;
    }

    /**
     * Marks the user as logged in before any check runs, so the flag is already set when an 801,
     * 802 or 803 error is reported. Any exception thrown in the try block is caught and reported
     * as 802 with a localized message. That includes an empty fleet list and anything thrown while
     * analyseUpdate builds its dialog.
     */
    public void parseLoginData2(LoginData loginData) {
        AppManager.getInstance().setLoggedIn(activity, true);
        try {
            // Only the first fleet record in the list is used; any others are ignored.
            FleetInfo fleetInfo = loginData.getFleetInfo().get(0);

            Popup popup = loginData.getPopup();
            // A popup with no title counts as no popup, so login goes straight on to routing.
            popup = popup.getTitle() == null ? null : popup;

            // These checks run before anything is saved, so an 801 or 803 error leaves the stored
            // fleet data as it was.
            if (fleetInfo == null) {
                throwLoginError(801, "FleetInfo = null.");
                return;
            }

            if (fleetInfo.getAccess_token() == null) {
                throwLoginError(803, "Access token not found in FleetInfo");
                return;
            }

            Dependencies.saveFleetId(activity, fleetInfo.getFleet_id());
            Dependencies.saveAccessToken(activity, fleetInfo.getAccess_token());
            AppManager.getInstance().setFleetInfo(fleetInfo);
            Dependencies.saveFleetInfo(activity, fleetInfo);
            // Builds a lookup keyed by action type; if two rules share an action type, the later
            // one in the list overwrites the earlier one.
            HashMap<Integer, RuleDefinition> rules = new HashMap<>();
            for (RuleDefinition rule : fleetInfo.getRuleDefinitions()) rules.put(rule.getActionType(), rule);
            RuleDefinationLocal actionTypes = new RuleDefinationLocal();
            actionTypes.setMapActionType(rules);
            Dependencies.saveActionType(activity, actionTypes);
            Dependencies.saveUserProfileImage(null);

            AppManager.getInstance().setLocationMode(activity, fleetInfo.getLocationModeType());
            // These flags arrive as integers where only 1 means on; any other value, including 0,
            // turns the feature off.
            AppManager.getInstance().setRouting(activity, fleetInfo.getRoutingStatus() == 1);
            AppManager.getInstance().setInvoicingModule(activity, fleetInfo.getInvoicingModuleStatus() == 1);
            AppManager.getInstance().setCaching(activity, fleetInfo.getApp_caching() == 1);
            AppManager.getInstance().setUdpMode(activity, fleetInfo.isUdpEnable());

            // With a popup, routing waits for the user. A forced update never continues, and an
            // optional update continues only when the user cancels.
            if (popup != null) {
                analyseUpdate(popup, fleetInfo);

            } else {
                enBundleAndPassData(fleetInfo);
            }

        } catch (Exception e) {
            e.printStackTrace();
            throwLoginError(802, Restring.getString(activity, R.string.failed_to_extract_login_data));
        }

        Log.e(TAG, "LOGIN PHASE COMPLETED SUCCESSFULLY");
    }

    // A forced update only offers the update button; otherwise the user may cancel and continue logging in
    private void analyseUpdate(final Popup popup, final FleetInfo fleetInfo) {

        final String title = popup.getTitle();
        final String text = popup.getText();
        final String app_url = popup.getApp_url();

        // Only the exact string "1" makes the update forced; any other value, for example "0",
        // gives the cancelable dialog.
        if (popup.getIs_force().equals("1")) {

            new AlertDialog.Builder(activity)
                    .purpose(604)
                    .title(title)
                    .message(text)
                    .button(R.string.update_text)
                    .listener(new AlertDialog.Listener() {
                        @Override
                        public void performPostAlertAction(int purpose, Bundle bundle) {
                            // Tapping update opens the app link and does not continue the login
                            // flow from here.
                            Utils.redirectUserToUrl(activity, app_url);
                        }
                    })
                    .build()
                    .show();

        } else {

            new OptionsDialog.Builder(activity)
                    .purpose(603)
                    .title(title)
                    .message(text)
                    .positiveButton(R.string.update_text)
                    .negativeButton(R.string.cancel_text)
                    .listener(new OptionsDialog.Listener() {
                        @Override
                        public void performPositiveAction(int purpose, Bundle bundle) {
                            Utils.redirectUserToUrl(activity, app_url);
                        }

                        @Override
                        public void performNegativeAction(int purpose, Bundle bundle) {
                            // Cancel resumes normal routing with the same fleet info that was
                            // already saved.
                            enBundleAndPassData(fleetInfo);
                        }
                    })
                    .build()
                    .show();
        }
    }

    /**
     * If the activity does not implement the listener, the error code and message are dropped.
     */
    private void throwLoginError(int code, String message) {
        if (activity instanceof OnLoginFailedListener) {
            ((OnLoginFailedListener) activity).onLoginFailed(code, message);
        }
    }

    /**
     * Chooses the next screen from the fleet info. Terms consent takes priority, and the
     * registration-status switch runs only when consent is not needed.
     */
    public void enBundleAndPassData(final FleetInfo fleetInfo) {
        // Crash-report tagging happens only in release builds, and on every entry, including the
        // re-entry after consent.
        if (Config.isRelease()) {
            sendDataToFabric(fleetInfo);
        }

        if (fleetInfo.showTermsAndConditions() && fleetInfo.isTNCEnabled()) {
            showTermsAndCondition(fleetInfo);
        } else {
            // Statuses 4 and 7 go to the background check when one is pending and signup template
            // data exists; otherwise they fall through into default. Unknown statuses also land in
            // default and open verification with the fleet info. Status 2 opens OTP entry, and
            // status 1 is the approved path.
            switch (fleetInfo.getRegistration_status()) {
                case 4:
                case 7:
                    if (fleetInfo.isCheckrEnable() && fleetInfo.isCheckerAuthorizationPending() && fleetInfo.getSignup_template_data() != null && !fleetInfo.getSignup_template_data().isEmpty()) {
                        Transition.transit(activity, BackgroundCheckActivity.class);
                        break;
                    }

                default:
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
                    Transition.transit(activity, VerificationActivity.class, bundle);
                    break;
                // Status 1 applies the same background-check gate as statuses 4 and 7. After that
                // it saves the user's availability before any screen is picked.
                case 1:
                    if (fleetInfo.isCheckrEnable() && fleetInfo.isCheckerAuthorizationPending() && fleetInfo.getSignup_template_data() != null && !fleetInfo.getSignup_template_data().isEmpty()) {
                        Transition.transit(activity, BackgroundCheckActivity.class);
                        break;
                    }
                    // The value is converted with Utils.toInt, and only the value 1 counts as
                    // available.
                    boolean is_available = Utils.toInt(fleetInfo.getIs_available()) == 1;
                    AppManager.getInstance().setFleetStatus(activity, is_available);
                    // The taxi screen opens directly only when the fleet has a taxi task, a listed
                    // task is STARTED or ARRIVED, and the availability just saved is on. Otherwise
                    // a non-empty taxi task list triggers a fetch of today's tasks, and an empty
                    // list goes to Stripe or home.
                    if (fleetInfo.isTaxiTask() && getTaxiTask(fleetInfo) != null &&
                            AppManager.getInstance().getFleetStatus(activity)) {
                        Bundle bun = new Bundle();
                        bun.putBoolean("is_from_notification", true);
                        bun.putParcelable(Task.class.getName(), fleetInfo.getTaxiTask());
                        Transition.transit(activity, TaxiActivity.class, bun);
                    } else if (fleetInfo.getTaxiTaskList() != null
                            && !fleetInfo.getTaxiTaskList().isEmpty()) {
                        getTaskDetails(fleetInfo);
                    } else {
                        Bundle bun = new Bundle();
                        bun.putParcelable(FleetInfo.class.getName(), fleetInfo);
                        bun.putInt("button_type", 0);
                        bun.putBoolean("is_first_time_home_open", true);
                        // Stripe onboarding comes first when Stripe Connect is on, bank info is
                        // required and the user has not skipped it. The same rule is repeated in
                        // each branch of getTaskDetails.
                        if (fleetInfo.isStripeConnect() && fleetInfo.isBankInfoRequired() && !Dependencies.isStripeConnectSkipped(activity)) {
                            Transition.transit(activity, StripeActivity.class, bun);
                        } else {
                            Transition.transit(activity, HomeActivity.class, bun);
                        }
                    }
                    break;

                case 2:
                    Bundle bun = new Bundle();
                    bun.putParcelable(FleetInfo.class.getName(), fleetInfo);
                    Transition.transit(activity, OTPActivity.class, bun);
                    break;

            }
        }

    }

    /**
     * Returns the first task in list order whose status is STARTED or ARRIVED, or null if no task
     * matches or the list is empty.
     */
    private Task getTaxiTask(FleetInfo fleetInfo) {
        for (Task task : fleetInfo.getTaxiTaskList()) {
            Constants.TaskStatus taskStatus = task.getTaskStatus();
            if (taskStatus == Constants.TaskStatus.STARTED ||
                    taskStatus == Constants.TaskStatus.ARRIVED) {
                return task;
            }
        }
        return null;
    }

    /**
     * The dialog offers only an agree button, and routing continues only after the server accepts
     * the consent.
     */
    private void showTermsAndCondition(final FleetInfo fleetInfo) {
        new TermsConditionDialog.Builder(activity)
                .button(R.string.agree_text)
                .termUrl(fleetInfo.getTNCUrl())
                .listener(new TermsConditionDialog.Listener() {
                    @Override
                    public void performPostAlertAction(int purpose, Bundle bundle) {
                        updateFleetConsent(fleetInfo);
                    }
                })
                .build()
                .show();
    }

    /**
     * Sends terms_and_conditions=1 with the saved access token. On success the local fleet info is
     * marked as accepted and saved before enBundleAndPassData runs again. On failure nothing
     * happens, so the user is not routed on from this path.
     */
    private void updateFleetConsent(final FleetInfo fleetInfo) {
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("terms_and_conditions", 1)
                .build();

        Call<CommonResponse> call = RestClient.getApiInterface(activity).updateFleetConsent(commonParams.getMap());
        ResponseResolver<CommonResponse> resolver = new ResponseResolver<CommonResponse>(activity, false, false) {
            @Override
            public void success(CommonResponse response) {
                fleetInfo.setTermsAndCondition(1);
                Dependencies.saveFleetInfo(activity, fleetInfo);
                enBundleAndPassData(fleetInfo);
            }

            @Override
            public void failure(APIError error) {
            }
        };
        call.enqueue(resolver);
    }

    // tags crash reports with the fleet id
    private void sendDataToFabric(FleetInfo fleetInfo) {
        try {
            // The fleet id goes through Utils.assign before it is used as the crash-report user
            // id. Any exception is swallowed, so this tagging cannot stop the login flow.
            FirebaseCrashlytics.getInstance().setUserId(Utils.assign(fleetInfo.getFleet_id()));
        } catch (Exception e) {
        }
    }

    /**
     * Fetches today's tasks to decide whether the user should resume a single in-progress taxi
     * task. A parse error and a network failure both fall back to the same Stripe-or-home choice
     * as a normal start.
     */
    private void getTaskDetails(final FleetInfo fleetInfo) {
        CommonParams.Builder params = new CommonParams.Builder();
        params.add("access_token", Dependencies.getAccessToken(activity));
        // Keeps only the text before the first space, which is the date without its time part.
        params.add("date", DateUtils.getInstance().getTodaysDate().split(" ")[0]);
        params.add("version", "v2");

        Call<CommonResponse> call = RestClient.getApiInterface(activity).viewTaskForDate(params.build().getMap());
        ResponseResolver<CommonResponse> resolver = new ResponseResolver<CommonResponse>(activity, false, false) {
            @Override
            public void success(CommonResponse commonResponse) {
                ProgressDialog.dismiss();
                try {
                    FullDayTaskData fullDayTaskData = commonResponse.toResponseModel(FullDayTaskData.class);
                    List<List<Task>> routedAndNormaltasks = new ArrayList<>();
                    List<Task> allTasks = new ArrayList<>();
                    // Routed groups are added before normal groups, and then every group is
                    // flattened into one list. For example, routed [[A]] and data [[B, C]] give
                    // allTasks [A, B, C]. That is more than one task, so the Stripe-or-home path
                    // is taken.
                    if (fullDayTaskData.getRouted_tasks() != null && !fullDayTaskData.getRouted_tasks().isEmpty()) {
                        routedAndNormaltasks.addAll(fullDayTaskData.getRouted_tasks());
                    }
                    if (fullDayTaskData.getData() != null && !fullDayTaskData.getData().isEmpty()) {
                        routedAndNormaltasks.addAll(fullDayTaskData.getData());
                    }
                    for (List<Task> task : routedAndNormaltasks) {
                        allTasks.addAll(task);
                    }
                    // The taxi screen opens only when the day has exactly one task and that task
                    // is an in-progress taxi task.
                    if (allTasks.size() == 1 && allTasks.get(0).isTaxiTask() && allTasks.get(0).isInProgress()) {
                        Bundle bundel = new Bundle();
                        bundel.putBoolean("is_from_notification", true);
                        bundel.putParcelable(Task.class.getName(), allTasks.get(0));
                        Transition.transit(activity, TaxiActivity.class, bundel);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
                        bundle.putInt("button_type", 0);
                        bundle.putBoolean("is_first_time_home_open", true);
                        if (fleetInfo.isStripeConnect() && fleetInfo.isBankInfoRequired() && !Dependencies.isStripeConnectSkipped(activity)) {
                            Transition.transit(activity, StripeActivity.class, bundle);
                        } else {
                            Transition.transit(activity, HomeActivity.class, bundle);
                        }
                    }
                } catch (Exception e) {
                    // A parse or cast error in the response lands here and still moves the user
                    // on.
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
                    bundle.putInt("button_type", 0);
                    bundle.putBoolean("is_first_time_home_open", true);
                    if (fleetInfo.isStripeConnect() && fleetInfo.isBankInfoRequired() && !Dependencies.isStripeConnectSkipped(activity)) {
                        Transition.transit(activity, StripeActivity.class, bundle);
                    } else {
                        Transition.transit(activity, HomeActivity.class, bundle);
                    }
                }
            }

            @Override
            public void failure(APIError error) {
                Bundle bundle = new Bundle();
                bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
                bundle.putInt("button_type", 0);
                bundle.putBoolean("is_first_time_home_open", true);
                if (fleetInfo.isStripeConnect() && fleetInfo.isBankInfoRequired() && !Dependencies.isStripeConnectSkipped(activity)) {
                    Transition.transit(activity, StripeActivity.class, bundle);
                } else {
                    Transition.transit(activity, HomeActivity.class, bundle);
                }
            }
        };

        call.enqueue(resolver);
    }
}
