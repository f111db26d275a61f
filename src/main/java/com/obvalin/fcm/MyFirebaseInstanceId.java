package com.obvalin.fcm;

import android.content.Context;
import android.os.Handler;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.obvalin.appdata.Dependencies;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;

public class MyFirebaseInstanceId {
    private static FCMTokenInterface fcmTokenCallback;
    private static Handler handlerOs = new Handler();
    private static final int FCM_CALL_TIMEOUT = 20 * 1000;

    /* *
     * On setting callback {@param fcmTokenCallback} the process to get token from FCM will be started
     * if the device is offline then no task will be performed
     *
     * @param fcmTokenCallback  {@link FCMTokenInterface}
     *
     * */
    public static void setCallback(FCMTokenInterface fcmTokenCallback, Context context) {
        if (NetworkUtils.isDeviceOnline(context)) {
            FirebaseApp.initializeApp(context);
            MyFirebaseInstanceId.fcmTokenCallback = fcmTokenCallback;
            startHandler();
            checkFCMToken(context);
        }
    }

    /* *
     * for canceling the request if FCM not responding properly
     * on calling this method {@link Handler#postDelayed()} will be initiated
     * which will report a failure to the callback if FCM not returns token
     * after timeout {@link #FCM_CALL_TIMEOUT}
     *
     * */
    private static void startHandler() {
        handlerOs.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (fcmTokenCallback != null) {
                    FCMTokenInterface callback = fcmTokenCallback;
                    fcmTokenCallback = null;
                    callback.onFailure();
                }
            }
        }, FCM_CALL_TIMEOUT);
    }

    /* *
     * clearing the handler
     *
     * */
    private static void clearHandler() {
        handlerOs.removeCallbacksAndMessages(null);
    }

    /* *
     * to get the fcm token
     * on completion callback to {@link FCMTokenInterface#onTokenReceived}
     *
     * */
    private static void checkFCMToken(final Context context) {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
            String token;
            if (!task.isSuccessful() || task.getResult() == null) {
                Log.e("getInstanceId failed", task.getException() != null ? task.getException().toString() : task.toString());
                token = "Not Found";
            } else {
                token = task.getResult().getToken();
            }
            Log.e("Device Token>>>>>>>>>>>>  ", token);
            if (context != null) {
                Dependencies.saveDeviceToken(context, token);
            }
            if (MyFirebaseInstanceId.fcmTokenCallback != null) {
                MyFirebaseInstanceId.fcmTokenCallback.onTokenReceived(token);
                MyFirebaseInstanceId.fcmTokenCallback = null;
                clearHandler();
            }
        });
    }
}
