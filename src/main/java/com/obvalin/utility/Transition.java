package com.obvalin.utility;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obvalin.R;

/**
 * Screen changes with the app's slide animations.
 */
public final class Transition {

    private Transition() {
    }

    /**
     * Opens {@code target} and finishes the current screen.
     */
    public static void transit(Activity activity, Class<?> target) {
        transit(activity, target, false, null);
    }

    public static void transit(Activity activity, Class<?> target, Bundle extras) {
        transit(activity, target, false, extras);
    }

    public static void transit(Activity activity, Class<?> target, boolean clearStack) {
        transit(activity, target, clearStack, null);
    }

    /**
     * Opens {@code target} and finishes the current screen; with {@code clearStack} every other
     * screen of the task is closed too, so {@code target} is left alone.
     */
    public static void transit(Activity activity, Class<?> target, boolean clearStack, Bundle extras) {
        if (activity == null) return;
        Intent intent = new Intent(activity, target);
        if (extras != null) intent.putExtras(extras);
        if (clearStack) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
        activity.finish();
    }

    /**
     * Opens {@code target} for a result; the current screen stays.
     */
    public static void transitForResult(Activity activity, Class<?> target, int requestCode, Bundle extras) {
        if (activity == null) return;
        Intent intent = new Intent(activity, target);
        if (extras != null) intent.putExtras(extras);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * Opens {@code target}; the current screen stays.
     */
    public static void startActivity(Activity activity, Class<?> target) {
        if (activity == null) return;
        activity.startActivity(new Intent(activity, target));
        activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    public static void exit(Activity activity) {
        exit(activity, true);
    }

    /**
     * Finishes the screen, sliding back when {@code animate} (left out when the next screen follows
     * at once).
     */
    public static void exit(Activity activity, boolean animate) {
        if (activity == null) return;
        activity.finish();
        if (animate) activity.overridePendingTransition(R.anim.left_in, R.anim.right_out);
        else activity.overridePendingTransition(0, 0);
    }
}
