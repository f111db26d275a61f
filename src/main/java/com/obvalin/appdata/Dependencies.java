/*
 * Static accessors that persist app, user and device data through Prefs, one key per value. A
 * Bundle and a byte array are held only in static fields for the life of the process. Most members
 * come in save/get pairs sharing a key, and the getter's default decides what a fresh install
 * sees. Login data is stored as one object; fleet info is read from and written into its fleet
 * list. Device helpers combine build fields, telephony identifiers and the advertising ID, using
 * text markers when permission or data is missing.
 */
package com.obvalin.appdata;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.obvalin.R;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.listener.AdvertisingIDListener;
import com.obvalin.model.Filters;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.LoginData;
import com.obvalin.model.userdata.RuleDefinationLocal;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.utility.AndroidAdvertisingIDUtil;
import com.obvalin.utility.Log;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * <h1>Dependencies</h1>
 * <p>{@link Dependencies} contains static accessors for stored app, user and device data.</p>
 */
public class Dependencies {
    /**
     * Default device type returned by getDeviceType until saveDeviceType stores another value.
     */
    public static final int ANDROID = 2960;
    /**
     * Default for isSignupEnabled when "signup_enable" has never been saved.
     */
    public static final boolean isSignupAvailable = true;
    private static byte[] userProfileImagePath;

    /**
     * Expected version code and name. getAppVersionCode compares the installed code with the code
     * constant, and both constants act as defaults if the package lookup fails.
     */
    private static final int DEVICE_APP_CODE_VERSION = 4145;
    private static final String DEVICE_APP_CODE_NAME = "4.1.45";

    public static String getAccessToken(Context context) {
        return Prefs.with(context).getString("obvalin_access_token", "");
    }

    public static void saveAccessToken(Context context, String accessToken) {
        Prefs.with(context).save("obvalin_access_token", accessToken);
    }

    public static int getDeviceType(Context context) {
        return Prefs.with(context).getInt("device_type", ANDROID);
    }

    public static void saveDeviceType(Context activity, int type) {
        Prefs.with(activity).save("device_type", type);
    }


    public static void setSignupEnable(Context context, boolean isAvailable) {
        Prefs.with(context).save("signup_enable", isAvailable);
    }

    public static boolean isSignupEnabled(Context context) {
        return Prefs.with(context).getBoolean("signup_enable", isSignupAvailable);
    }

    public static long getLastRefreshTime(Context context) {
        // 0 means no refresh has been recorded yet.
        return Prefs.with(context).getLong("last_time_in_millis", 0);
    }

    public static void saveLastRefreshTime(Context context, long timeInMillis) {
        Prefs.with(context).save("last_time_in_millis", timeInMillis);
    }

    public static String getDeviceToken(Context context) {
        return Prefs.with(context).getString("obvalin_device_token", "");
    }

    public static void saveDeviceToken(Context context, String token) {
        Prefs.with(context).save("obvalin_device_token", token);
    }


    public static String getDeviceName() {
        // The manufacturer is capitalised and joined to the model with one space; the + "" makes a
        // null manufacturer print as "null".
        return (Utils.capitaliseWords(android.os.Build.MANUFACTURER + "")) + " " + android.os.Build.MODEL;
    }

    public static String getDeviceOSVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Tries the telephony identifier first, then Settings.Secure.ANDROID_ID if that is empty, then
     * "Not Found". It returns "Permission not granted" when either permission check fails or an
     * exception escapes.
     */
    public static String getDeviceId(Activity context) {
        String deviceId = "Not Found";
        if (AppManager.getInstance().isPermissionGranted(context, Manifest.permission.READ_PHONE_STATE)) {
            try {
                TelephonyManager TM = (TelephonyManager) context.getSystemService(Activity.TELEPHONY_SERVICE);
                // A second check through ActivityCompat right before the telephony calls; it
                // returns at once instead of reaching the fallbacks.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return "Permission not granted";
                }
                // With no TelephonyManager, deviceId keeps its initial "Not Found".
                if (TM != null) {
                    // API 26 and above use getImei, older releases use getDeviceId. A failure in
                    // either leaves an empty string so the ANDROID_ID fallback runs.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            deviceId = TM.getImei();
                        } catch (Exception e) {
                            deviceId = "";
                        }

                    } else {
                        try {
                            deviceId = TM.getDeviceId();
                        } catch (Exception e) {
                            deviceId = "";
                        }
                    }
                    Log.e("imei", "=" + deviceId);
                    if (Utils.isEmpty(deviceId)) {
                        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    }
                    if (Utils.isEmpty(deviceId)) {
                        deviceId = "Not Found";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                deviceId = "Permission not granted";
            }
        } else {
            deviceId = "Permission not granted";
        }
        return deviceId;
    }

    /**
     * Reads the installed versionCode and compares it with DEVICE_APP_CODE_VERSION. On a mismatch
     * it shows a dialog whose listener calls finishAffinity, which finishes this activity and
     * those below it with the same affinity, and returns 0. If the lookup throws, versionCode
     * keeps the constant, so the check passes and 4145 is returned.
     */
    public static long getAppVersionCode(Activity context) {
        long versionCode = DEVICE_APP_CODE_VERSION;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (DEVICE_APP_CODE_VERSION != versionCode) {
            new AlertDialog.Builder(context).message("Version Code is Invalid").listener((dialog, which) -> {
                context.finishAffinity();
            }).build().show();
            return 0;
        }
        return versionCode;
    }

    /**
     * Falls back to DEVICE_APP_CODE_NAME only when the lookup throws NameNotFoundException.
     */
    public static String getAppVersionName(Context context) {
        String versionName = DEVICE_APP_CODE_NAME;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }


    /**
     * Offset of the default zone at the current instant, so daylight saving is included. For
     * example, UTC+5:30 gives 19,800,000 ms / 60000 = 330.
     */
    public static long getTimeZoneInMinutes() {
        TimeZone time = TimeZone.getDefault();
        Calendar gregCalendar = GregorianCalendar.getInstance(time);
        return time.getOffset(gregCalendar.getTimeInMillis()) / 60000;
    }

    public static void saveAdvertisingID(Context context, @Nullable String id) {
        Prefs.with(context).save("advertising_id", id);
    }

    public static String getAdvertisingID(Context context) {
        // Returns null until an ID has been saved.
        return Prefs.with(context).getString("advertising_id", null);
    }

    /**
     * Results arrive through AndroidAdvertisingIDUtil callbacks. Only the success path saves the
     * ID. Both paths add "device_desc" (device name plus the ID or "Not Found") when commonParams
     * is given, then call onSuccess, so the listener hears back on failure too.
     */
    public static void getAdvertisingIDWithParam(Context context, CommonParams.Builder commonParams, AdvertisingIDListener advertisingIDListener) {

        AndroidAdvertisingIDUtil getID = new AndroidAdvertisingIDUtil() {
            @Override
            public void onRetrievedID(String id, boolean isAdTrackingLimited) {
                saveAdvertisingID(context, id);
                if (commonParams != null)
                    commonParams.add("device_desc", Dependencies.getDeviceName() + ", AdvertisingID: " + id);
                if (advertisingIDListener != null)
                    advertisingIDListener.onSuccess(commonParams);
            }

            @Override
            public void onFailedToRetrieveID() {
                if (commonParams != null)
                    commonParams.add("device_desc", Dependencies.getDeviceName() + ", AdvertisingID: " + "Not Found");
                if (advertisingIDListener != null)
                    advertisingIDListener.onSuccess(commonParams);
            }
        };
        getID.getID(context);
    }

    public static FleetInfo getFleetInfo(Context context) {
        // Returns null for a null context or when no login data is stored. Otherwise it returns
        // the first entry of the stored fleet list.
        if (context == null || getLoginData(context) == null) return null;

        return getLoginData(context).getFleetInfo().get(0);
    }

    /**
     * Replaces the whole fleet list with a one-element list and rewrites login data. It reads the
     * stored login data first, so login data must already be saved.
     */
    public static void saveFleetInfo(Context context, FleetInfo fleetInfo) {
        LoginData loginData = getLoginData(context);
        ArrayList<FleetInfo> list = new ArrayList<>();
        list.add(fleetInfo);
        loginData.setFleetInfo(list);
        saveLoginData(context, loginData);
    }


    public static void saveFleetId(Context context, String fleetId) {
        Prefs.with(context).save("fleet_id", fleetId);
    }

    public static String getFleetId(Context context) {
        return Prefs.with(context).getString("fleet_id", null);
    }

    public static void saveLoginData(Context context, LoginData loginData) {
        // Stored whole under "login_data" and read back as a LoginData instance by
        // Prefs.getObject.
        Prefs.with(context).save("login_data", loginData);
    }

    public static LoginData getLoginData(Context context) {
        return Prefs.with(context).getObject("login_data", LoginData.class);
    }


    /**
     * Held in memory only and not persisted, so it is empty again after the process restarts.
     */
    private static Bundle hippoBundle;

    public static Bundle getHippoBundle() {
        return hippoBundle;
    }

    public static void setHippoBundle(Bundle hippoBundle) {
        Dependencies.hippoBundle = hippoBundle;
    }


    public static Filters getFilters(Context context) {
        return Prefs.with(context).getObject("filters_home", Filters.class);
    }

    public static void saveFilters(Context context, Filters filters) {
        Prefs.with(context).save("filters_home", filters);
    }


    public static void saveFreelanceFilters(Context context, Filters filters) {
        Prefs.with(context).save("filters_freelance", filters);
    }

    public static Filters getFreeLanceFilters(Context context) {
        return Prefs.with(context).getObject("filters_freelance", Filters.class);
    }

    public static Locale getLocale(Context context) {
        // Builds a Locale from the language code AppManager returns; getStringLocale returns its
        // toString form.
        return new Locale(AppManager.getInstance().getLanguage(context));
    }

    public static String getStringLocale(Context context) {
        return (new Locale(AppManager.getInstance().getLanguage(context))) + "";
    }

    public static boolean isStripeConnectSkipped(Context context) {
        return Prefs.with(context).getBoolean("skip_stripe_connect", false);
    }

    public static void setStripeConnectSkipped(Context context, boolean value) {
        Prefs.with(context).save("skip_stripe_connect", value);
    }

    public static String getChannel(Context context) {
        // Builds the app name, then " UserID:<id>" when fleet info exists, then a fixed agent
        // suffix, and turns every space into an underscore. For example, "My App" with user 7
        // gives "My_App_UserID:7_AndroidAgent:com.supervisorapp.agent".
        String userId = getFleetInfo(context) != null ? (" UserID:" + getFleetInfo(context).getUser_id()) : "";
        return (context.getString(R.string.app_name) + userId + " AndroidAgent:com.supervisorapp.agent").replace(' ', '_');
    }

    public static String getDateFormat(Context context) {
        // Uses the fleet date format, or "dd-MMM-yy" as the fallback Utils.assign supplies.
        // Uppercase D and Y become d and y because SimpleDateFormat reads D as day-of-year and Y
        // as week year, so "DD-MM-YYYY" becomes "dd-MM-yyyy".
        return Utils.assign(AppManager.getInstance().getFleetInfo(context).getDate_format(), "dd-MMM-yy").replace('D', 'd').replace('Y', 'y');
    }

    public static String getTimeFormat(Context context) {
        return Utils.assign(AppManager.getInstance().getFleetInfo(context).getTime_format(), "hh:mm aa");
    }

    public static String getDateAndTimeFormat(Context context) {
        // Joins the date and time formats with a space, for example "dd-MMM-yy hh:mm aa".
        return Utils.assign(getDateFormat(context) + " " + getTimeFormat(context), "dd MMM, yyyy'T'hh:mm aa");
    }

    public static boolean is24HourFormat(Context context) {
        // Any format containing H, the 0–23 hour letter, counts as 24-hour; the default "hh:mm aa"
        // does not.
        return getTimeFormat(context).contains("H");
    }

    public static void saveActionType(Context context, RuleDefinationLocal actionType) {
        Prefs.with(context).save("action_type", actionType);
    }

    static RuleDefinationLocal getActionType(Context context) {
        return Prefs.with(context).getObject("action_type", RuleDefinationLocal.class);
    }


    public static void setLastLanguageUpdateTime(Context context, long time) {
        Prefs.with(context).save("last_restart_time", time);
    }

    public static long getLastLanguageUpdateTime(Context context) {
        return Prefs.with(context).getLong("last_restart_time", 0);
    }

    public static void setFirstLogin(Context context, boolean isFirstLogin) {
        Prefs.with(context).save("first_login_v2", isFirstLogin);
    }

    public static boolean isFirstLogin(Context context) {
        // No default is passed, so Prefs decides the value on a fresh install.
        return Prefs.with(context).getBoolean("first_login_v2");
    }

    public static void saveActivityStillStatus(Context context, boolean status) {
        Prefs.with(context).save("user_activity_status", status);
    }

    public static boolean getActivityStillStatus(Context context) {
        return Prefs.with(context).getBoolean("user_activity_status", false);
    }

    public static long getLastLocationFilterTime(Context context) {
        // Defaults to the current time when nothing is saved, so a first read shows no elapsed
        // time rather than an interval measured from epoch 0.
        return Prefs.with(context).getLong("location_filter_last_time", System.currentTimeMillis());
    }

    public static void saveLastLocationFilterTime(Context context, long time) {
        Prefs.with(context).save("location_filter_last_time", time);
    }

    public static void saveAccessTokenEnabled(Context context, boolean isAccessTokenEnabled) {
        Prefs.with(context).save("access_token_enable", isAccessTokenEnabled);
    }

    public static boolean isAccessTokenEnabled(Context context) {
        // False until saveAccessTokenEnabled stores a value.
        return Prefs.with(context).getBoolean("access_token_enable", false);
    }

    /**
     * Holds image bytes in memory only, not a file path, and is lost when the process ends.
     */
    public static byte[] getUserProfileImagePath() {
        return userProfileImagePath;
    }

    public static void saveUserProfileImage(byte[] path) {
        userProfileImagePath = path;
    }
}
