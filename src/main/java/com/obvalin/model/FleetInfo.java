/*
 * Holds the logged-in agent's profile together with the workspace settings and feature switches
 * that arrive with the login, and turns the raw server values into what screens read. Most int
 * switches become booleans by a comparison with 1, but showTermsAndConditions and
 * isCheckerAuthorizationPending invert that test, so a missing value reads as still due. Several
 * text settings fall back to a localized default through orDefault when Utils.isEmpty reports them
 * empty. Parcelling goes through Gson in both directions, so a new field needs no parcel code.
 * Only a handful of profile, consent and verification setters exist; every other value changes
 * only when the object is read again from JSON.
 */
package com.obvalin.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;
import com.obvalin.model.jungleworks.MapConfig;
import com.obvalin.model.kycdetails.StripeDetails;
import com.obvalin.model.userdata.RuleDefinition;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The logged-in agent (fleet) and the workspace settings that come with the login
 * ({@code fleet_info[0]}). Integer flags are 1 for on. It is kept in preferences through Gson and
 * parcelled as its Gson JSON, so every field survives both.
 */
public class FleetInfo implements Parcelable {

    public static final Creator<FleetInfo> CREATOR = new Creator<FleetInfo>() {
        @Override
        public FleetInfo createFromParcel(Parcel in) {
            // Reads back the single string that writeToParcel wrote. The two sides must stay in
            // step: one string is written and one is read, so adding another write or read on
            // either side alone would misalign the parcel.
            return new Gson().fromJson(in.readString(), FleetInfo.class);
        }

        @Override
        public FleetInfo[] newArray(int size) {
            return new FleetInfo[size];
        }
    };

    /**
     * The fleet_type value that showFreelancerTask treats as a freelance agent; any other type,
     * including 0 when the key is missing, hides freelancer tasks.
     */
    private static final int FLEET_TYPE_FREELANCER = 2;
    /**
     * The vertical value isTaxiTask compares against. An absent key leaves vertical at 0, so the
     * workspace is then not treated as taxi.
     */
    private static final int VERTICAL_TAXI = 1;

    private String access_token;
    private String fleet_id;
    private String user_id;
    private String name;
    private String email;
    private String phone;
    private String fleet_image;
    private String is_available;
    private int registration_status;
    private int fleet_type;
    private int fleet_signup;
    private String fleet_signup_info;
    private String fleet_signup_otp_message;
    private String admin_action_message;
    private String team;
    private int is_team_enabled;

    private String transport_type;
    private String transport_desc;
    private String license;
    private String color;

    private String layout_type;
    private String date_format;
    private String time_format;
    private String call_fleet_as;
    private String call_tasks_as;
    private String distance_in;
    /**
     * Starts at 1, which stays in place when the key is absent because Gson builds the object
     * through the public no-arg constructor. getDistancefactor also replaces 0 or a negative value
     * with 1: a value of 0 gives 1, while 1.6 stays 1.6.
     */
    private double distancefactor = 1;
    private int availability_days_limit;
    private String[] cancel_reasons;
    private int verify_otp_before_job_status;

    private int app_caching;
    private int location_mode;
    private int routing_status;
    private int invoicing_module_status;
    private int udp_enabled;
    private int vertical;

    private int active_task;
    private int sequential_task;
    private int on_demand;
    private int is_task_view;
    private int create_task;
    private int view_schedule;
    private int scan_task;
    private int automatic_barcode;
    private int capacity_management;
    private int earnings_enabled;
    private int fleet_wallet_enabled;
    private int freelancer_enabled;
    private int change_duty_geofence;
    private int block_overlay;
    private int punched;
    private int customer_otp_enabled;
    private int peer_to_peer_chat_enabled;

    private int hippo_chat_enabled;
    private String hippo_token;
    private String hippo_chat_name;

    private int face_authentication;
    private int is_face_profile_image;
    private int compare_face_using_sdk;
    /**
     * Maps the uppercase JSON key "AWS" onto this field, whose Java name differs in case.
     */
    @SerializedName("AWS")
    private AWS aws;

    private int tnc_enabled;
    private String tnc_url;
    private int terms_and_conditions;

    private int stripe_connect;
    private int is_bank_info_required;
    private StripeDetails stripe_details;

    private int checkr_enabled;
    private int checker_authorization;
    private CheckerDocumentUrl checker_document_url;
    private String company_name;

    private ArrayList<CustomField> signup_template_data;
    private String signup_template_name;

    private int app_web_view_enabled;
    private ArrayList<DynamicMenuOptions> app_web_view_token;
    private ArrayList<Rights> fleet_rights;
    /**
     * Starts as an empty list, so getRuleDefinitions returns a list rather than null when the key
     * is missing from the login data.
     */
    private ArrayList<RuleDefinition> rule_definitions = new ArrayList<>();
    private SubscriptionPlan subscription_plan;
    private Map map;
    private MapConfig map_config;

    /**
     * Carried with the login data so that getTaxiTask can find the ride in progress without a
     * separate lookup.
     */
    private List<Task> taxi_tasks;

    public FleetInfo() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole object, nested models and lists such as taxi_tasks and signup_template_data
        // included, goes in as one JSON string, so the parcel grows with those lists.
        dest.writeString(new Gson().toJson(this));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns text unchanged unless Utils.isEmpty reports it empty, and then returns the localized
     * string of defaultResId from Restring. getSelectedTeam, getCallFleetAs, getTaskName and
     * getHippoChatName all resolve their defaults here.
     */
    private static String orDefault(String text, Context context, int defaultResId) {
        return Utils.isEmpty(text) ? Restring.getString(context, defaultResId) : text;
    }

    public String getAccess_token() {
        return access_token;
    }

    public String getFleet_id() {
        return fleet_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getFleet_image() {
        return fleet_image;
    }

    public void setFleet_image(String fleet_image) {
        this.fleet_image = fleet_image;
    }

    public String getIs_available() {
        return is_available;
    }

    public int getRegistration_status() {
        return registration_status;
    }

    public void setRegistration_status(int registration_status) {
        this.registration_status = registration_status;
    }

    public int getFleetType() {
        return fleet_type;
    }

    public int getFleet_Signup() {
        return fleet_signup;
    }

    public String getFleet_signup_info() {
        return fleet_signup_info;
    }

    public String getFleet_signup_otp_message() {
        return fleet_signup_otp_message;
    }

    public String getAdmin_action_message() {
        return admin_action_message;
    }

    public void setAdmin_action_message(String admin_action_message) {
        this.admin_action_message = admin_action_message;
    }

    /**
     * The agent's team, or the "select" prompt when none is set (screens compare against that
     * prompt to send an empty team).
     */
    public String getSelectedTeam(Context context) {
        return orDefault(team, context, R.string.select_text);
    }

    public void setSelectedTeam(String team) {
        this.team = team;
    }

    public boolean isTeamEnabled() {
        return is_team_enabled == 1;
    }

    /**
     * Takes the raw int: pass 1 to make isTeamEnabled and showTeam return true; any other value
     * turns both off.
     */
    public void setIsTeamenabled(int isTeamEnabled) {
        this.is_team_enabled = isTeamEnabled;
    }

    public boolean showTeam() {
        return isTeamEnabled();
    }

    public String getTransport_type() {
        return transport_type;
    }

    public void setTransport_type(String transport_type) {
        this.transport_type = transport_type;
    }

    public String getTransport_desc() {
        return transport_desc;
    }

    public void setTransport_desc(String transport_desc) {
        this.transport_desc = transport_desc;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * 0 pickup and delivery, 1 appointment, 2 field workforce, 3 pickup, 4 delivery.
     */
    public int getLayoutType() {
        // layout_type arrives as a string and is parsed with 0 as the fallback, which the codes
        // above list as pickup and delivery.
        return Utils.toInt(layout_type, 0);
    }

    public void setLayoutType(String layoutType) {
        this.layout_type = layoutType;
    }

    public String getDate_format() {
        return date_format;
    }

    public String getTime_format() {
        return time_format;
    }

    /**
     * What the workspace calls its agents, "Agent" by default.
     */
    public String getCallFleetAs(Context context) {
        return orDefault(call_fleet_as, context, R.string.agent_en);
    }

    /**
     * What the workspace calls its tasks, "Task" by default.
     */
    public String getTaskName(Context context) {
        return orDefault(call_tasks_as, context, R.string.task_en);
    }

    /**
     * Distance unit, "KM" or "MILE".
     */
    public String isDistanceIn() {
        // An empty or missing distance_in reads as "KM". Any other value is returned exactly as
        // sent, without being checked against "MILE".
        return Utils.isEmpty(distance_in) ? "KM" : distance_in;
    }

    public double getDistancefactor() {
        return distancefactor > 0 ? distancefactor : 1;
    }

    public int getAvailability_days_limit() {
        return availability_days_limit;
    }

    public String[] getCancel_reasons() {
        return cancel_reasons;
    }

    /**
     * The status value whose change needs the customer OTP first; 0 when none does.
     */
    public int getVerify_otp_before_job_status() {
        return verify_otp_before_job_status;
    }

    public int getApp_caching() {
        return app_caching;
    }

    /**
     * Value of {@link Constants.LocationMode} the tracking should run in.
     */
    public int getLocationModeType() {
        return location_mode;
    }

    public int getRoutingStatus() {
        return routing_status;
    }

    public int getInvoicingModuleStatus() {
        return invoicing_module_status;
    }

    public boolean isUdpEnable() {
        return udp_enabled == 1;
    }

    public boolean isActiveTask() {
        return active_task == 1;
    }

    public boolean isSequentialTask() {
        return sequential_task == 1;
    }

    public boolean isOnDemand() {
        return on_demand == 1;
    }

    public boolean isTaskView() {
        return is_task_view == 1;
    }

    public boolean isCreateTaskEnable() {
        return create_task == 1;
    }

    public boolean isViewSchedule() {
        return view_schedule == 1;
    }

    public boolean isScanTaskEnable() {
        return scan_task == 1;
    }

    public boolean getAutomatic_barcode() {
        return automatic_barcode == 1;
    }

    public boolean getCapacity_management() {
        return capacity_management == 1;
    }

    public boolean isEarningsEnable() {
        return earnings_enabled == 1;
    }

    public boolean isFleetWalletEnable() {
        return fleet_wallet_enabled == 1;
    }

    public boolean isFreelancerEnable() {
        return freelancer_enabled == 1;
    }

    /**
     * Freelancer tasks are offered to freelance agents only.
     */
    public boolean showFreelancerTask() {
        // Decided by fleet_type alone; the freelancer_enabled switch is not consulted here.
        return fleet_type == FLEET_TYPE_FREELANCER;
    }

    public boolean isChangeDutyGeofence() {
        return change_duty_geofence == 1;
    }

    public boolean isBlockOverlay() {
        return block_overlay == 1;
    }

    public boolean isPunched() {
        return punched == 1;
    }

    public boolean isCustomerOtpEnabled() {
        return customer_otp_enabled == 1;
    }

    public boolean isPeerToPeerChatEnabled() {
        return peer_to_peer_chat_enabled == 1;
    }

    public boolean isHippoChatEnable() {
        return hippo_chat_enabled == 1;
    }

    public String getHippoToken() {
        return hippo_token;
    }

    public String getHippoChatName(Context context) {
        return orDefault(hippo_chat_name, context, R.string.start_chat);
    }

    public boolean isFaceAuthenticationEnabled() {
        return face_authentication == 1;
    }

    public void setFace_authentication(int face_authentication) {
        this.face_authentication = face_authentication;
    }

    public boolean isFaceProfileImageAvailable() {
        return is_face_profile_image == 1;
    }

    public void setIs_face_profile_image(int is_face_profile_image) {
        this.is_face_profile_image = is_face_profile_image;
    }

    public boolean isCompareFaceUsingSDK() {
        return compare_face_using_sdk == 1;
    }

    public AWS getAWS() {
        return aws;
    }

    public boolean isTNCEnabled() {
        return tnc_enabled == 1;
    }

    public String getTNCUrl() {
        return tnc_url;
    }

    /**
     * True until the agent has accepted the terms and conditions.
     */
    public boolean showTermsAndConditions() {
        // Inverted test: any value other than 1, including the 0 left by a missing key, keeps the
        // terms screen due. Calling setTermsAndCondition(1) clears it.
        return terms_and_conditions != 1;
    }

    public void setTermsAndCondition(int termsAndConditions) {
        this.terms_and_conditions = termsAndConditions;
    }

    public boolean isStripeConnect() {
        return stripe_connect == 1;
    }

    public boolean isBankInfoRequired() {
        return is_bank_info_required == 1;
    }

    public void setBankInfoRequired(int bankInfoRequired) {
        this.is_bank_info_required = bankInfoRequired;
    }

    public StripeDetails getStripeDetails() {
        return stripe_details;
    }

    public boolean isCheckrEnable() {
        return checkr_enabled == 1;
    }

    public int getCheckerAuthorization() {
        return checker_authorization;
    }

    public void setCheckerAuthorization(int checkerAuthorization) {
        this.checker_authorization = checkerAuthorization;
    }

    /**
     * True until the agent has authorised the background check.
     */
    public boolean isCheckerAuthorizationPending() {
        // Works like showTermsAndConditions: 0 or a missing value means the authorisation is
        // pending, and setCheckerAuthorization(1) clears it.
        return checker_authorization != 1;
    }

    public CheckerDocumentUrl getCheckerDocumentUrl() {
        return checker_document_url;
    }

    public String getCompanyName() {
        return company_name;
    }

    public ArrayList<CustomField> getSignup_template_data() {
        return signup_template_data;
    }

    public void setSignup_template_data(ArrayList<CustomField> signup_template_data) {
        this.signup_template_data = signup_template_data;
    }

    public String getSignup_template_name() {
        return signup_template_name;
    }

    public boolean isAppWebViewEnable() {
        // Needs both the switch and the menu list. A switch of 1 with a null app_web_view_token
        // still gives false, so callers that read getApp_web_view_token after a true result get a
        // non-null list.
        return app_web_view_enabled == 1 && app_web_view_token != null;
    }

    public ArrayList<DynamicMenuOptions> getApp_web_view_token() {
        return app_web_view_token;
    }

    public ArrayList<Rights> getFleetRights() {
        return fleet_rights;
    }

    public ArrayList<RuleDefinition> getRuleDefinitions() {
        return rule_definitions;
    }

    public SubscriptionPlan getSubscriptionPlan() {
        return subscription_plan;
    }

    public Map getMap() {
        return map;
    }

    public MapConfig getMapConfig() {
        return map_config;
    }

    public boolean isTaxiTask() {
        return vertical == VERTICAL_TAXI;
    }

    public List<Task> getTaxiTaskList() {
        // Returns the stored list itself, which is null when the key was absent; getTaxiTask
        // guards against that case.
        return taxi_tasks;
    }

    /**
     * The taxi ride in progress (started or arrived), or null.
     */
    public Task getTaxiTask() {
        // A missing list yields null instead of throwing while iterating.
        if (taxi_tasks == null) {
            return null;
        }
        // Returns the first task in list order whose status is started or arrived. If several are
        // in progress, the later ones are never returned.
        for (Task task : taxi_tasks) {
            if (task.isInProgress()) {
                return task;
            }
        }
        return null;
    }
}
