package com.obvalin.utility;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.obvalin.BuildConfig;
import com.obvalin.structure.BaseApplication;

/**
 * Developer toasts (app state, channel ids, face-compare scores). They are shown in debug builds
 * only, so release users never see them; otherwise they are logged.
 */
public final class Toaster {

    private static final String TAG = Toaster.class.getSimpleName();

    private Toaster() {
    }

    public static void info(String message) {
        show("info", message);
    }

    public static void success(String message) {
        show("success", message);
    }

    public static void error(String message) {
        show("error", message);
    }

    private static void show(String kind, final String message) {
        Log.d(TAG, kind + ": " + message);
        final Context context = BaseApplication.get();
        if (!BuildConfig.DEBUG || context == null) return;
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
    }
}
