package com.obvalin.utility.mi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;

import com.obvalin.utility.Log;
import com.obvalin.utility.Prefs;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * MIUI (Xiaomi) needs its own "display pop-up windows while running in the background"
 * permission for the navigation bubble; Android cannot check it, so the user is sent to MIUI's
 * permission screen once.
 */
public final class MIUIUtils {

    private static final String PREF_ASKED = "miui_popup_permission_asked";

    private MIUIUtils() {
    }

    /**
     * @return true when it took over by opening MIUI's permission screen (the caller stops there);
     * false on other systems and after the first time
     */
    public static boolean checkForMIUIPermission(Activity activity) {
        if (activity == null || !isMIUI()) return false;
        Prefs prefs = Prefs.with(activity);
        if (prefs.getBoolean(PREF_ASKED, false)) return false;
        prefs.save(PREF_ASKED, true);
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR")
                .putExtra("extra_pkgname", activity.getPackageName());
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.e("MIUIUtils", "checkForMIUIPermission: " + e.getMessage());
            return false;
        }
    }

    private static boolean isMIUI() {
        String version = systemProperty("ro.miui.ui.version.name");
        if (version != null && !version.isEmpty()) return true;
        return "xiaomi".equals(String.valueOf(Build.MANUFACTURER).toLowerCase(Locale.ROOT));
    }

    private static String systemProperty(String key) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Exception e) {
            return null;
        }
    }
}
