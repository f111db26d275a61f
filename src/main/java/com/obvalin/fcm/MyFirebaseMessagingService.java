/*
 * Receives Firebase push messages and turns them into app actions and system notifications.
 * onMessageReceived marks the push in AppManager, routes it through resolvePushNotification, then
 * may relay the raw "message" payload as a UDP datagram. Hippo chat pushes go either to the Hippo
 * SDK or to the locally built showHippoNotification, depending on BaseApplication.isKillState.
 * Other pushes are parsed into an AppNotification and dispatched by numeric flag: some only update
 * location settings or the open screen, and the rest reach analyseNotification in the foreground
 * or resolveNotificationAction otherwise, both of which end in sendNotification. Notification
 * managers and channels are static and created lazily, so every instance of the service shares
 * them.
 */
package com.obvalin.fcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.sydedex.HippoNotificationConfig;
import com.sydedex.database.CommonData;
import com.sydedex.model.FuguConversation;
import com.obvalin.HomeActivity;
import com.obvalin.LauncherActivity;
import com.obvalin.R;
import com.obvalin.activities.FreeLancerTaskActivity;
import com.obvalin.activities.OTPActivity;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.activities.TaxiActivity;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Keys;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.model.AppNotification;
import com.obvalin.receiver.NotificationReceiver;
import com.obvalin.structure.BaseApplication;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** the class to receive firebase push **/
public class MyFirebaseMessagingService extends FirebaseMessagingService {
  private static final String TAG = MyFirebaseMessagingService.class.getName(); // the log tag
  /**
   * A single config per service instance; its icons, sound and priority are set again on every
   * Hippo push before it is used.
   */
  private HippoNotificationConfig hippoNotificationConfig =new HippoNotificationConfig();
  /**
   * Cached by sendNotification on first use and reused by clearNotification, so it stays null
   * until a panel notification has been built in this process.
   */
  public static NotificationManager notificationManager;
  private static NotificationManager notificationHippoManager;
  public static NotificationChannel notificationChannel;
  private static NotificationChannel notificationHippoChannel;
  /**
   * Overwritten from AppManager on every non-Hippo push that reaches the routing stage; it holds
   * only the status read for the latest push.
   */
  private static Constants.AppStatus appStatus;

  /**
   * To Clear notification when required
   *
   * @param context - The Context
   * */
  public static void clearNotification(Context context) {
    // Uses the cached manager when there is one; otherwise it fetches a local manager from the
    // given context. Any exception is printed and swallowed, so callers never see a failure.
    try {
      if (notificationManager != null) {
        notificationManager.cancelAll();
      } else {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) notificationManager.cancelAll();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    // Set before processing, so the push is recorded even if parsing or routing throws below.
    AppManager.getInstance().setFirebasePush(true);
    try {
      // Both calls share one try, so an exception while resolving the push skips the UDP relay for
      // that message.
      resolvePushNotification(remoteMessage);
      informServerViaUDP(remoteMessage.getData().get("message"));
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Logging runs after the try, so it still happens when processing failed.
    if (remoteMessage.getData().size() > 0) {
      Log.d(TAG, "Message data payload: " + remoteMessage.getData());
    }
    Log.e(TAG, "Received a GCM: " + remoteMessage.getData().get("message"));
  }
  private void informServerViaUDP(String msg) {
    // Nothing is sent unless AppManager reports UDP as enabled for this context.
    if(! AppManager.getInstance().isUdpEnable(this)) return;
    int port = 8015;
    DatagramSocket clientSocket = null;
    try {
      JSONObject json = new JSONObject();
      json.put("device_type", Dependencies.getDeviceType(this));
      json.put("fleet_id", Dependencies.getFleetId(getApplicationContext()));
      json.put("flag", 1);
      // The push text must be a JSON object; anything else throws here and is caught below, so no
      // datagram is sent. The sent payload has the shape {"device_type":…, "fleet_id":…, "flag":1,
      // "data":{original message}}.
      json.put("data", new JSONObject(msg));
      msg = json.toString();
      clientSocket = new DatagramSocket();
      InetAddress IPAddress = InetAddress.getByName("udp.dispatch-relay.example");
      // Length and payload both come from getBytes with the platform default charset, so they
      // always agree. A multi-byte character makes the byte length larger than the string length.
      int msg_length = msg.getBytes().length;
      byte[] message = msg.getBytes();
      DatagramPacket p = new DatagramPacket(message, msg_length, IPAddress, port);
      clientSocket.send(p);
      Log.i("Message", "==" + msg);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // The socket is closed whether or not the send succeeded; it stays null only if the failure
      // came before it was created.
      if (clientSocket != null) clientSocket.close();
    }
  }

  /**
   * Resolve the push notification through
   * flag associated to it.
   *
   * @param remoteMessage - The RemoteMessage
   * */
  private void resolvePushNotification(RemoteMessage remoteMessage) throws Exception {
    String strNotifJson = remoteMessage.getData().get("message");
    Log.e(TAG, "Message: " + strNotifJson);

    // The check runs on the whole data map. This branch always returns, so Hippo pushes never
    // reach the flag handling below.
    if (hippoNotificationConfig.isHippoNotification(remoteMessage.getData())) {

      hippoNotificationConfig.setSmallIcon(R.mipmap.ic_notif);
      hippoNotificationConfig.setLargeIcon(R.mipmap.ic_launcher);
      hippoNotificationConfig.setNotificationSoundEnabled(true);

      hippoNotificationConfig.setPriority(NotificationCompat.PRIORITY_HIGH);

      // While the app is alive the Hippo SDK shows the notification, otherwise it is built here

      if (!BaseApplication.isKillState) {
        checkTansactionIDExist(remoteMessage);
        hippoNotificationConfig.showNotification(getApplicationContext(), remoteMessage.getData());
      } else {
        showHippoNotification(remoteMessage.getData(), getApplicationContext());
      }
      return;
    }

    // Gson maps the "message" JSON onto AppNotification. The arrival time is stamped locally in
    // epoch milliseconds and is not taken from the payload.
    AppNotification appNotification = new Gson().fromJson(strNotifJson, AppNotification.class);
    appNotification.setArrived_at(Long.toString(System.currentTimeMillis()));
    int flag = appNotification.getFlag();
    Log.e(TAG, "flag: " + flag);
    // First pass by flag: 9, 14, 10 and 26 end handling here; 25 and 15 act on the open screen and
    // then continue to storage and display; any other flag passes through untouched.
    switch (flag) {
      case 9:
        return;
      case 14:
        AppManager appManager = AppManager.getInstance();
        // The location mode comes from the push's battery_usage. The location service restarts
        // only if the activity-still status is false and the user is logged in; flag 10 repeats
        // the restart without changing the mode.
        appManager.setLocationMode(getApplicationContext(), appNotification.getBattery_usage());
        if (! Dependencies.getActivityStillStatus(BaseApplication.get())) {
          if (AppManager.getInstance().isLoggedIn(this))
            AppManager.getInstance().restartLocationUpdateService(getApplicationContext());
        }
        return;
      case 10:
        if (! Dependencies.getActivityStillStatus(BaseApplication.get())) {
          if (AppManager.getInstance().isLoggedIn(this))
            AppManager.getInstance().restartLocationUpdateService(getApplicationContext());
        }
        return;

      case 26:
        // Flag 26 reaches the freelancer screen only if it is the current activity; otherwise it
        // is dropped silently.
        if (AppManager.getInstance().getActivity() instanceof FreeLancerTaskActivity) {
          FreeLancerTaskActivity freeLancerTaskActivity = (FreeLancerTaskActivity) AppManager.getInstance().getActivity();
          freeLancerTaskActivity.managePush(appNotification);
        }
        return;

      case 25:
        if (AppManager.getInstance().getActivity() instanceof FreeLancerTaskActivity) {
          FreeLancerTaskActivity freeLancerTaskActivity = (FreeLancerTaskActivity) AppManager.getInstance().getActivity();
          freeLancerTaskActivity.managePush(appNotification);
        }
        // Unlike 26, flag 25 breaks instead of returning, so it is also stored and shown as a
        // notification.
        break;
      case 15:
        // Flag 15 updates the registration status on whichever verification or OTP screen is open;
        // with neither open, it just continues.
        if (AppManager.getInstance().getActivity() instanceof VerificationActivity) {
          ((VerificationActivity) AppManager.getInstance().getActivity()).updateRegistrationStatus(appNotification);
        } else if (AppManager.getInstance().getActivity() instanceof OTPActivity) {
          ((OTPActivity) AppManager.getInstance().getActivity()).updateRegistrationStatus(appNotification);
        } else if (AppManager.getInstance().getActivity() instanceof OTPActivity) {
          ((OTPActivity) AppManager.getInstance().getActivity()).updateRegistrationStatus(appNotification);
        }
    }

    Log.e(TAG, "not return: " + flag);

    // Flags 2, 6 and 4 are stored in the database, and the home badge is refreshed only when
    // HomeActivity is the current activity.
    switch (flag) {
      case 2:
      case 6:
      case 4:
        //store the notification into DB
        appNotification.saveToDatabase(getApplicationContext());
        //need to update badge on dashboard
        if (AppManager.getInstance().getActivity() instanceof HomeActivity) {
          ((HomeActivity) AppManager.getInstance().getActivity()).manageNotificationBadge();
        }
    }

    // A null status is handled like IN_BACKGROUND, so a push arriving before the status is known
    // still produces a panel notification.
    appStatus = AppManager.getInstance().getAppStatus();
    if (appStatus == null) {
      resolveNotificationAction(appNotification);
    } else
      switch (appStatus) {
        case IN_BACKGROUND:
          resolveNotificationAction(appNotification);
          break;
        case IN_FOREGROUND:
          analyseNotification(appNotification);
          break;
      }
  }

  /**
   * Passes the push payload to the open task screen to check its transaction id
   * remoteMessage {@link  RemoteMessage}
   * */
  private void checkTansactionIDExist(RemoteMessage remoteMessage) {
    // Only the task details or taxi screen receives the payload. A parse failure is printed and
    // the SDK notification is still shown afterwards.
    if (AppManager.getInstance().getActivity() instanceof TaskDetailsActivity) {
      try {
        JSONObject jsonObject = new JSONObject(remoteMessage.getData().get("message"));
        ((TaskDetailsActivity) AppManager.getInstance().getActivity()).checkTransactionIDExist(jsonObject);
      } catch (Exception e) {
        e.printStackTrace();
      }

    } else if (AppManager.getInstance().getActivity() instanceof TaxiActivity) {
      try {
        JSONObject jsonObject = new JSONObject(remoteMessage.getData().get("message"));
        ((TaxiActivity) AppManager.getInstance().getActivity()).checkTransactionIDExist(jsonObject);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * analyse the notification according to the flag and controls its action
   *
   * @param appNotification - the firebase notification object
   * */
  private void analyseNotification(AppNotification appNotification) {
    // In the foreground with LauncherActivity open, a panel notification is posted as if in the
    // background. Otherwise the ringtone plays (except for flag 8), the app shows its own
    // notification, and home data is refreshed when required; flag 3, for example, gives the job
    // tag "home_refresh_foreground_push_job_3".
    final AppManager appManager = AppManager.getInstance();
    if (appManager.getActivity() instanceof LauncherActivity) {
      sendNotification(appNotification);
    } else {
      if (appNotification.getFlag() != 8)
        ringtone();
      appManager.showNotification(appNotification);
      if(appManager.checkHomeApiRequiredForNotification(appNotification)) {
        AppManager.getInstance().refreshHomeData(this, "home_refresh_foreground_push_job_" + appNotification.getFlag());
      }
    }
  }

  /**
   * perform the three basic action like
   * show notification to display in notification panel when
   * app is in background
   *
   * @param appNotification - the firebase notification object
   * */
  private void resolveNotificationAction(AppNotification appNotification) {
    // Flag 7 also plays the ringtone and updates fleet availability, where is_available 1 means
    // available and any other value means unavailable. Flag 8 is ignored in the background, and
    // every other flag is posted to the panel.
    switch (appNotification.getFlag()) {
      case 7:
        //called when app is bg and show notification
        ringtone();
        sendNotification(appNotification);
        AppManager.getInstance().setFleetStatus(getApplicationContext(), appNotification.getIs_available() == 1);
        break;

      case 8:
        break;

      default:
        sendNotification(appNotification);
        break;
    }
  }

  /**
   * to form a notification and display in notification panel
   *
   * @param appNotification - the firebase notification object
   * */
  private void sendNotification(final AppNotification appNotification) {
    // Each action intent targets NotificationReceiver and carries the AppNotification under the
    // receiver's class name, so the receiver can read it back.
    Bundle bundle = new Bundle();
    bundle.putParcelable(NotificationReceiver.class.getName(), appNotification);

    Intent acceptIntent = getNotificationIntent();
    acceptIntent.putExtras(bundle);

    Intent declineIntent = getNotificationIntent();
    declineIntent.setAction("decline");
    declineIntent.putExtras(bundle);

    Intent openIntent = getNotificationIntent();
    openIntent.setAction("open");
    openIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    openIntent.putExtras(bundle);

    // accept_button 0 gives "acknowledge", 1 gives "accept" plus a decline button, and 2 gives
    // "ok". Any other value leaves the action null, so no positive button is added.
    if (appNotification.getAccept_button() == 0) {
      acceptIntent.setAction("acknowledge");
    } else if (appNotification.getAccept_button() == 1) {
      acceptIntent.setAction("accept");
    } else if (appNotification.getAccept_button() == 2) {
      acceptIntent.setAction("ok");
    }

    // Flag 8 is never posted to the panel. If the current activity implements
    // TaskNotificationDialog.Listener, the flag is passed to it on the UI thread, and handling
    // stops either way.
    if (appNotification.getFlag() == 8) {
      // Flag 8 is passed to the open screen instead of being shown in the panel
      try {
        Activity activity = AppManager.getInstance().getActivity();
        if (activity instanceof TaskNotificationDialog.Listener) {
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              ((TaskNotificationDialog.Listener) activity).onTaskStatusChanged(appNotification.getFlag(), null);
            }
          });

        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      return;
    }

    Context context = getApplicationContext();

    // Every flag except 1 is stored in shared preferences. Flag 16 then resets the stored
    // notifications through resetNotification.
    if (appNotification.getFlag() != 1) {
      appNotification.saveToSharedPreferences(context);
    }

    if (appNotification.getFlag() == 16)
      AppNotification.resetNotification(context);

    String message = Utils.assign(appNotification.getMessage(), getString(R.string.obvalin_notification));
    if (notificationManager == null)
      notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    Intent notifyIntent = new Intent(this, LauncherActivity.class);
    notifyIntent.setAction(Intent.ACTION_MAIN);

    // Flags 2, 6 and 4 always trigger a home refresh. Flag 1 does so only if the task could not be
    // inserted into the global task list.
    if (appNotification.getFlag() == 2 || appNotification.getFlag() == 6 || appNotification.getFlag() == 4) {
      AppManager.getInstance().refreshHomeData(this, "home_refresh_background_push_job_" + appNotification.getFlag());
    }

if (appNotification.getFlag() == 1) {

  AppManager appManager = AppManager.getInstance();
  if(appManager == null || ! appManager.setNewTaskInGlobalTaskFromNotification(appNotification)){
    AppManager.getInstance().refreshHomeData(this, "home_refresh_background_push_job_" + appNotification.getFlag());
  }
    }

    // Storage and refreshes above still happen when the notifications setting is off; only the
    // panel notification is skipped.
    if (!AppManager.getInstance().getSetting(context, Keys.Setting.NOTIFICATIONS)) return;

    notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    // Request code 0 with FLAG_UPDATE_CURRENT means every panel notification shares one
    // PendingIntent that opens LauncherActivity.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The channel is built once per process. Android does not change the sound or vibration of
      // an existing channel, so later changes to the tone or vibration setting do not reach it.
      if (notificationChannel == null) {
        notificationChannel = new NotificationChannel("notification_channel", getString(R.string.app_notifcation), NotificationManager.IMPORTANCE_HIGH);
        // Pattern {0, x} means no delay, then vibration for x ms: 3000 ms when the vibration
        // setting is 0, otherwise 500 ms.
        notificationChannel.setVibrationPattern(new long[]{0, AppManager.getInstance().getNotificationVibration(context) == 0 ? 3000 : 500});
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationChannel.setBypassDnd(true);
        notificationChannel.setShowBadge(true);
        notificationChannel.enableLights(true);
        String tone = AppManager.getInstance().getNotificationTone(context);
        // An empty stored tone falls back to the bundled raw notification sound, addressed by an
        // android.resource URI; the same fallback is used at 504 and in ringtone.
        if (Utils.isEmpty(tone))
          tone = "android.resource://" + getPackageName() + "/" + R.raw.notification;
        notificationChannel.setSound(Uri.parse(tone), new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
      }
      if (notificationManager != null)
        notificationManager.createNotificationChannel(notificationChannel);
    }

    // The channel id must match the one created above. Priority, vibration and sound set on the
    // builder apply on versions before channels existed.
    NotificationCompat.Builder notificationBuilder =
            new NotificationCompat.Builder(this, "notification_channel")
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setSmallIcon(R.mipmap.ic_notif)
                    .setContentTitle(getString(R.string.app_name))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentText(message)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setChannelId("notification_channel");

    notificationBuilder.setContentIntent(pendingIntent);
    // Both action PendingIntents use the job id as the request code; they stay distinct because
    // their intent actions differ, and FLAG_UPDATE_CURRENT refreshes their extras.
    if (acceptIntent.getAction() != null)
      notificationBuilder.addAction(0, appNotification.getPositiveButtonText(this), PendingIntent.getBroadcast(this, appNotification.getJob_id(), acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    if (appNotification.getAccept_button() == 1)
      notificationBuilder.addAction(0, appNotification.getNegativeButtonText(this), PendingIntent.getBroadcast(this, appNotification.getJob_id(), declineIntent, PendingIntent.FLAG_UPDATE_CURRENT));

    if (AppManager.getInstance().getNotificationVibration(context) == 0) {
      notificationBuilder.setVibrate(new long[]{0, 3000});
    } else {
      notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
    }

    String tone = AppManager.getInstance().getNotificationTone(context);
    if (Utils.isEmpty(tone))
      tone = "android.resource://" + getPackageName() + "/" + R.raw.notification;
    notificationBuilder.setSound(Uri.parse(tone));

    Notification notification = notificationBuilder.build();
    // The notification is removed when tapped. When the repeat setting is on, FLAG_INSISTENT keeps
    // the sound repeating until the user acts on it.
    notification.flags |= Notification.FLAG_AUTO_CANCEL;

    if (AppManager.getInstance().getSetting(context, Keys.Setting.REPEAT_NOTIFICATIONS)) {
      notification.flags |= Notification.FLAG_INSISTENT;
    }
    notification.defaults |= Notification.DEFAULT_LIGHTS;

    // Posting under the job id replaces any earlier notification for the same job instead of
    // stacking another one.
    notificationManager.notify(appNotification.getJob_id(), notification);
  }

  /**
   * play notification ringtone
   *
   */
  private void ringtone() {
    try {
      // The work is posted to the main looper so that the player and the delayed stop run on the
      // main thread. The device vibrates for 1 s and the tone plays, then both stop after 2 s.
      new Handler(getMainLooper()).post(() -> {
        try {
          Vibrator vibe = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
          if (vibe != null) {
            vibe.vibrate(1000);
          }
          Log.v("Start play", "Play");
          String tone = AppManager.getInstance().getNotificationTone(getApplicationContext());
          if (Utils.isEmpty(tone)) {
            tone = "android.resource://" + getPackageName() + "/" + R.raw.notification;
          }
          final MediaPlayer mp = MediaPlayer.create(getApplicationContext(), Uri.parse(tone));
          mp.start();
          // This Handler is created inside the main-looper runnable, so the stop and release also
          // run on the main thread.
          new Handler().postDelayed(() -> {
            mp.stop();
            mp.release();
            if (vibe != null) {
              vibe.cancel();
            }
          }, 2000);
          Log.v("Play", "Play");
        } catch (Exception e) {
          e.printStackTrace();
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * To get the intent for the NotificationReceiver
   * @return - The Notification Intent
   * */
  private Intent getNotificationIntent() {
    // Every action intent (accept, decline, open) starts from this base and differs only in its
    // action and category.
    Intent intent = new Intent(this, NotificationReceiver.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return intent;
  }

  /**
   * To show notification for fugu chat
   *
   * @param data The data to be shown in Fugu Notification
   * @param context The Context
   * */
  private void showHippoNotification(Map<String, String> data, Context context) {
    try {
      // Only JSONException is caught here; other exceptions, such as from missing user details,
      // propagate to onMessageReceived.
      JSONObject jsonObject = new JSONObject(data.get("message"));
      if (notificationHippoManager == null)
        notificationHippoManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

      // now Fugu Notification is generated using this conversation parameters.

      FuguConversation conversation = new FuguConversation();
      conversation.setChannelId(jsonObject.getLong("channel_id"));
      conversation.setEnUserId(CommonData.getUserDetails().getData().getEn_user_id());
      conversation.setUserId(CommonData.getUserDetails().getData().getUserId());
      conversation.setLabel(jsonObject.getString("label"));
      conversation.setLabelId(jsonObject.getLong("label_id"));
      conversation.setDisableReply(0);

      // this are set for notification and it should be only in notification not anywhere else.
      if (conversation.getChannelId() < 0 && conversation.getLabelId() > 0) {
        conversation.setOpenChat(true);
      }

      conversation.setStartChannelsActivity(true);

      Bundle mBundle = new Bundle();
      mBundle.putString("conversation", new Gson().toJson(conversation));
      // The same bundle is stored in Dependencies and attached to the launch intent, so the
      // conversation is available either way.
      Dependencies.setHippoBundle(mBundle);

      Intent notifyIntent = new Intent(this, LauncherActivity.class);
      notifyIntent.setAction(Intent.ACTION_MAIN);
      notifyIntent.putExtras(mBundle);
      notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);

      PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        if (notificationHippoChannel == null) {
          // Uses the same channel id as sendNotification; whichever creates "notification_channel"
          // first in the process fixes its sound and vibration.
          notificationHippoChannel = new NotificationChannel("notification_channel", getString(R.string.app_notifcation), NotificationManager.IMPORTANCE_HIGH);
          notificationHippoChannel.enableLights(true);
          notificationHippoChannel.setLightColor(Color.RED);
          notificationHippoChannel.enableVibration(true);
          notificationHippoChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

          AudioAttributes attributes = new AudioAttributes.Builder()
                  .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                  .setUsage(AudioAttributes.USAGE_ALARM).build();

          notificationHippoChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), attributes);

        }
        if (notificationHippoChannel != null)
          notificationHippoManager.createNotificationChannel(notificationHippoChannel);
      }

      NotificationCompat.Builder notificationBuilder =
              new NotificationCompat.Builder(this, "notification_channel")
                      .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                      .setSmallIcon(R.mipmap.ic_notif)
                      .setDefaults(Notification.DEFAULT_SOUND)
                      .setContentTitle(jsonObject.getString("title"))
                      .setStyle(new NotificationCompat.BigTextStyle().bigText(jsonObject.getString("new_message")))
                      .setContentText(jsonObject.getString("new_message"))
                      .setAutoCancel(true)
                      .setPriority(Notification.PRIORITY_HIGH)
                      .setChannelId("notification_channel");

      notificationBuilder.setContentIntent(pendingIntent);

      Notification notification = notificationBuilder.build();

      // getIdentifier returns 0 when the platform has no "right_icon" id, so the large icon on the
      // right is hidden only when it resolves, and only in views that exist.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        int viewId = context.getResources().getIdentifier("right_icon", "id", "android");
        if (viewId != 0) {
          if (notification.headsUpContentView != null)
            notification.headsUpContentView.setViewVisibility(viewId, View.INVISIBLE);
          if (notification.bigContentView != null)
            notification.bigContentView.setViewVisibility(viewId, View.INVISIBLE);
        }
      }

      // The fixed id 1 makes each Hippo notification replace the previous one rather than stack.
      notificationHippoManager.notify(1, notification);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
