/*
 * Picks the backend base URL from an app mode stored in preferences under "obvalin_app_mode".
 * getServerUrl first checks whether the stored mode name is MANUAL, ignoring case. If so, it
 * returns the URL saved under "obvalin_app_manual_mode", falling back to the APP URL. Otherwise
 * getCurrentAppMode resolves the mode and writes its name back to preferences on every call, so
 * the stored value follows the resolved mode.
 */
package com.obvalin.appdata;

import android.content.Context;
import android.os.Build;

import com.obvalin.utility.Prefs;

public class Config {
    /**
     * Captured once when the class is initialised, from the running platform's SDK level.
     */
    public static final int DEVICE_API_LEVEL = Build.VERSION.SDK_INT;
    public static boolean isPunched = false;
    public static boolean isWhiteLabel = true;
    public static final boolean SAVE_LOG_FILES = false;

    public enum AppMode {
        APP("https://api.backend.example/", "app"),
        BETA("https://node1-api.backend.example:444/", "beta"),
        NADEEM("https://dev1-api.backend.example:444/", "test"),
        ANKITA("https://dev2-api.backend.example:444", "test"),
        NEHA("https://dev3-api.backend.example:444/", "test"),
        VAIBHAW("https://dev4-api.backend.example:444/", "test"),
        MANUAL("https://dev5-api.backend.example:444/", "manual");
        private final String serverUrl;
        AppMode(String serverUrl, String tag) {
            this.serverUrl = serverUrl;
        }

        public String getServerUrl() {
            return serverUrl;
        }
    }

    /**
     * APP is the fallback everywhere a mode or URL is missing: the unset-preference default, the
     * manual-URL default and the release mode.
     */
    private static AppMode getDefaultAppMode() {
        return AppMode.APP;
    }

    private static AppMode getCurrentAppMode(Context context) {
        // Because isRelease returns true, the stored mode is ignored here. A stored "BETA"
        // resolves to APP, and the next step overwrites the preference with "APP".
        AppMode appMode = isRelease() ? getDefaultAppMode() : getAppMode(context);
        setAppMode(context, appMode.name());
        return appMode;
    }

    public static String getServerUrl(Context context) {
        // This check reads the raw preference before getCurrentAppMode can overwrite it, so a
        // stored MANUAL still reaches the manual URL.
        if (getCurrentAppModeName(context).equalsIgnoreCase(AppMode.MANUAL.name())) {
            return Prefs.with(context).getString("obvalin_app_manual_mode", getDefaultAppMode().getServerUrl());
        }
        return getCurrentAppMode(context).getServerUrl();
    }

    public static void setAppMode(Context context, String mode) {
        Prefs.with(context).save("obvalin_app_mode", mode);
    }

    private static AppMode getAppMode(Context context) {
        // valueOf needs an exact constant name, and any other stored string makes it throw
        // IllegalArgumentException.
        return AppMode.valueOf(getCurrentAppModeName(context));
    }

    public static String getCurrentAppModeName(Context context) {
        return Prefs.with(context).getString("obvalin_app_mode", getDefaultAppMode().name());
    }


    private static boolean isAutomatedBuild() {
        return false;
    }

    public static boolean isRelease() {
        return true;
    }

}
