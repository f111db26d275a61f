/*
 * Application subclass that sets up libraries at process start and keeps process-wide state in
 * static fields. ProcessLifecycleOwner drives isForeground through the ON_START and ON_STOP
 * callbacks, while BaseActivity writes isKillState. get() returns the instance stored at the end
 * of onCreate.
 */
package com.obvalin.structure;

import android.content.SharedPreferences;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sydedex.activity.HippoActivityLifecycleCallback;
import com.squareup.picasso.Picasso;
import com.obvalin.utility.Toaster;

import io.paperdb.Paper;

import java.io.File;

public class BaseApplication extends MultiDexApplication implements LifecycleObserver {

    /**
     * Null until onCreate reaches its last line.
     */
    public static BaseApplication baseContext;
    public static boolean isForeground, isKillState;

    @Override
    public void onCreate() {
        // Registered before super.onCreate, ahead of the rest of the setup.
        HippoActivityLifecycleCallback.register(this);
        super.onCreate();
        // Deletes the cached ZoomTables data once, then remembers that it was done.
        try {
            SharedPreferences preferences = getSharedPreferences("google_bug_154855417", MODE_PRIVATE);
            // Only the key's presence is checked, and the delete result is ignored, so the marker
            // is written even when no file existed.
            if (!preferences.contains("fixed")) {
                File dbFile = new File(getFilesDir(), "ZoomTables.data");
                dbFile.delete();
                preferences.edit().putBoolean("fixed", true).apply();
            }
        } catch (Exception ignored) {
        }

        Paper.init(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        Picasso.setSingletonInstance(new Picasso.Builder(this).build());
        // After this registration, the annotated methods below fire once per process-wide start
        // and stop, not per activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        baseContext = this;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        isForeground = true;
        Toaster.info("Foreground");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        isForeground = false;
        Toaster.info("Background");
    }

    /**
     * Returns null if called before onCreate finishes.
     */
    public static BaseApplication get() {
        return baseContext;
    }

}
