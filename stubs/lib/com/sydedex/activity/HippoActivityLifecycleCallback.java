// Stand-in for the maker's Hippo chat SDK (not available; chat is unreachable here): remembers the Application for the SDK's messages.
package com.sydedex.activity;

import android.app.Application;
import android.content.Context;

public class HippoActivityLifecycleCallback {

    private static volatile Application application;

    private HippoActivityLifecycleCallback() {
    }

    public static void register(Application app) {
        if (app != null) application = app;
    }

    public static Context getApplicationContext() {
        return application;
    }
}
