/*
 * Matches the device's lowercased brand and manufacturer text against a table of brand keys, each
 * of which names a settings activity by package and class. getAutoStartPermission tries every row
 * whose key matches, in table order, until one activity starts. When none starts, it opens the
 * app's details page in system settings. The singleton holds no state, and every call reads Build
 * fresh.
 */
package com.obvalin.utility;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

/**
 * Opens the manufacturer's "auto-start" settings screen, on the brands that have one, so the
 * user can let the app restart in the background.
 */
public class AutoStartPermissionHelper {

    /**
     * Each row holds a brand key, a package and an activity class. A key may have several rows,
     * which are tried in this order.
     */
    private static final String[][] AUTO_START_SCREENS = {
            {"xiaomi", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"redmi", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"poco", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"oppo", "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"oppo", "com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"},
            {"realme", "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"vivo", "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"vivo", "com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"},
            {"letv", "com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"},
            {"honor", "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
            {"huawei", "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"huawei", "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
            {"asus", "com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"},
            {"oneplus", "com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"},
    };

    private static AutoStartPermissionHelper instance;

    private AutoStartPermissionHelper() {
    }

    public static synchronized AutoStartPermissionHelper getInstance() {
        if (instance == null) instance = new AutoStartPermissionHelper();
        return instance;
    }

    /**
     * @return whether the device's brand has an auto-start settings screen
     */
    public boolean isBrandExist() {
        String brand = brand();
        for (String[] screen : AUTO_START_SCREENS) {
            // Matches by substring on the combined brand and manufacturer text, so a key found in
            // either field matches.
            if (brand.contains(screen[0])) return true;
        }
        return false;
    }

    /**
     * Opens the brand's auto-start screen; where none opens, the app's own settings page.
     * @return whether the brand's screen was opened
     */
    public boolean getAutoStartPermission(Context context) {
        String brand = brand();
        for (String[] screen : AUTO_START_SCREENS) {
            if (!brand.contains(screen[0])) continue;
            Intent intent = new Intent().setComponent(new ComponentName(screen[1], screen[2]))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // Returns at the first screen that starts, so later rows for the same key are not
                // tried.
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException | SecurityException e) {
                Log.e("AutoStartPermission", "getAutoStartPermission: " + e.getMessage());
            }
        }
        // Reached when no row matched or every matching row failed. It returns false even when the
        // details page opens.
        try {
            context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Log.e("AutoStartPermission", "getAutoStartPermission: " + e.getMessage());
        }
        return false;
    }

    private static String brand() {
        // String.valueOf keeps null Build fields from throwing, and Locale.ROOT avoids
        // locale-specific lowercasing. For example, "Brand" and "Maker" become "brand maker".
        return (String.valueOf(Build.BRAND) + " " + String.valueOf(Build.MANUFACTURER)).toLowerCase(Locale.ROOT);
    }
}
