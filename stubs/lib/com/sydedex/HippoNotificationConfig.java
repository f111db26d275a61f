// Stand-in for the maker's Hippo chat SDK (not available; chat is unreachable here): a push is the SDK's when its data has the key "hippo_push".
package com.sydedex;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.Map;

public class HippoNotificationConfig {

    private static final String HIPPO_PUSH_KEY = "hippo_push";
    private static final String CONVERSATION_KEY = "conversation";

    private int smallIcon;
    private int largeIcon;
    private boolean notificationSoundEnabled;
    private int priority;

    public HippoNotificationConfig() {
    }

    public boolean isHippoNotification(Map<String, String> data) {
        return data != null && data.containsKey(HIPPO_PUSH_KEY);
    }

    public void setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
    }

    public void setLargeIcon(int largeIcon) {
        this.largeIcon = largeIcon;
    }

    public void setNotificationSoundEnabled(boolean notificationSoundEnabled) {
        this.notificationSoundEnabled = notificationSoundEnabled;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void showNotification(Context context, Map<String, String> data) {
    }

    public static void handleHippoPushNotification(Activity activity, Bundle bundle) {
        if (activity != null && bundle != null && bundle.containsKey(CONVERSATION_KEY)) {
            HippoConfig.showUnavailable(activity);
        }
    }
}
