// Stand-in for the maker's Hippo chat SDK (not available; chat is unreachable here): init fails, unread counts are 0, opening a chat shows a Toast.
package com.sydedex;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.sydedex.activity.HippoActivityLifecycleCallback;

import org.json.JSONObject;

public class HippoConfig {

    static final String CHAT_UNAVAILABLE = "Chat is unavailable";
    private static final int CODE_UNREACHABLE = -1;
    private static final HippoConfig INSTANCE = new HippoConfig();

    private volatile Context context;
    private volatile HippoConfigAttributes attributes;

    public interface UnreadCountListener {
        void onUnreadCount(int code, int unreadCount);
    }

    private HippoConfig() {
    }

    public static HippoConfig getInstance() {
        return INSTANCE;
    }

    public static void initHippoConfig(Activity activity, HippoConfigAttributes attributes, final HippoInitCallback callback) {
        INSTANCE.attributes = attributes;
        if (activity != null) INSTANCE.context = activity.getApplicationContext();
        if (callback != null) post(callback::onErrorResponse);
    }

    public void showConversations(Activity activity, String title) {
        if (activity != null) showUnavailable(activity);
    }

    public void setCallbackListener(final UnreadCount listener) {
        if (listener != null) post(() -> listener.count(0));
    }

    public void fetchUnreadCountForRequest(ChatByUniqueIdAttributes attributes, final UnreadCountListener listener) {
        if (listener != null) post(() -> listener.onUnreadCount(CODE_UNREACHABLE, 0));
    }

    public void setUpdatedChannelForCount(JSONObject channel) {
    }

    public void openChatByUniqueId(ChatByUniqueIdAttributes attributes) {
        Context target = context != null ? context : HippoActivityLifecycleCallback.getApplicationContext();
        if (target != null) showUnavailable(target);
    }

    static void showUnavailable(final Context target) {
        Runnable show = () -> Toast.makeText(target, CHAT_UNAVAILABLE, Toast.LENGTH_SHORT).show();
        if (Looper.myLooper() == Looper.getMainLooper()) show.run();
        else post(show);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
