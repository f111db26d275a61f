package com.obvalin.testing;

import com.obvalin.appdata.AppManager;
import com.obvalin.fragment.launcher.ForgotPasswordFragment;
import com.obvalin.fragment.launcher.LoginFragment;
import com.obvalin.fragment.launcher.SplashFragment;
import com.obvalin.structure.BaseApplication;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

/**
 * The app's own Application, after clearing the statics that Robolectric keeps from one test to the next in its
 * sandbox (Picasso's singleton, which BaseApplication sets once per process; the app state; the double-click guard; FileProvider's roots; the snackbar queue; the offline store; the notifications' database
 * connection, opened in an earlier test's data directory; the launcher's fragment singletons).
 */
public class TestApp extends BaseApplication {

    @Override
    public void onCreate() {
        clear(Picasso.class, "singleton");
        clear(AppManager.class, "instance");
        io.realm.Realm.reset(); // the in-memory Realm's offline data
        clear(com.obvalin.database.NotificationOperations.class, "database");
        // Utils' double-click guard keeps the last click's time, while each test's clock starts again
        try {
            Field last = com.obvalin.utility.Utils.class.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            last.set(null, -1_000_000L);
            // FileProvider keeps the roots of the first test's app directories, while each test has new ones
            Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
            // Material's snackbar queue keeps an earlier test's snackbar as the current one, and a new one waits for it
            clear(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        SplashFragment.setInstance(null);
        LoginFragment.setInstance(null);
        ForgotPasswordFragment.setInstance(null);
        super.onCreate();
    }

    static void clear(Class<?> cls, String field) {
        try {
            Field f = cls.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
