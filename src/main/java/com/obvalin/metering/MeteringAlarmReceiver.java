/*
 * Watches location fetching, triggered by the repeating CHECK_LOCATION alarm that MeteringService
 * schedules. On each broadcast it measures the time since GpsDistanceCalculator's last good
 * location and writes a GpsState bucket to the "gps_state" preference. As that gap grows, it asks
 * the location fetchers to refresh. Separately, once five minutes or more have passed since
 * cancelNotification last ran, it posts an ongoing alert, shown only for fleet users whose
 * location mode is not foreground. The static lastLocationTime links the two methods:
 * cancelNotification writes it and onReceive reads it, so no alert fires in a process until
 * cancelNotification has run once.
 */
package com.obvalin.metering;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.obvalin.LauncherActivity;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;
import com.obvalin.metering.datastructure.GpsState;
import com.obvalin.utility.Log;
import com.obvalin.utility.Prefs;

public class MeteringAlarmReceiver extends BroadcastReceiver {

    /**
     * Shared by sendNotification and cancelNotification, so cancel removes exactly the alert this
     * class posts.
     */
    private static final int NOTIFICATION_ID = 2;
    private static final long MINUTE = 60 * 1000;
    private static final long HALF_MINUTE = MINUTE / 2;
    private static final long MAX_TIME_BEFORE_LOCATION_UPDATE = 2 * MINUTE;
    /**
     * The action MeteringService puts on its alarm intent; onReceive does nothing for any other
     * action.
     */
    static final String CHECK_LOCATION = "com.mapmeter.CHECK_LOCATION";
    private static long lastLocationTime;

    public MeteringAlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (CHECK_LOCATION.equals(intent.getAction())) {
                // Check if locations are being fetched
                long timeSinceLastGoodLocation = System.currentTimeMillis() - GpsDistanceCalculator.lastGoodLocationTime;
                // A value of 0 means cancelNotification has not run in this process, so the
                // five-minute alert check is skipped.
                if (lastLocationTime > 0) {
                    long timeSinceLastLocationUpdate = System.currentTimeMillis() - lastLocationTime;
                    Log.i("Time difference", "==" + timeSinceLastLocationUpdate);
                    if (timeSinceLastLocationUpdate >= 5 * MINUTE) {
                        sendNotification(context);
                    }
                }
                // Buckets by gap: 6 min or more gives GREATER_SIX, over 3.5 min gives
                // GREATER_FOUR, over 2 min gives TWO_LESS_FOUR, and anything else gives ZERO_TWO.
                // For example, a 200 s gap is over 120 s but not over 210 s, so it gives
                // TWO_LESS_FOUR and a refresh.
                if (timeSinceLastGoodLocation >= 6 * MINUTE) {
                    Prefs.with(context).save("gps_state", GpsState.GREATER_SIX.getOrdinal());
                    // Resetting and persisting lastGoodLocationTime restarts the count. The next
                    // checks then fall back through the lower buckets instead of staying at
                    // GREATER_SIX.
                    GpsDistanceCalculator.lastGoodLocationTime = System.currentTimeMillis();
                    GpsDistanceCalculator.saveLastLocationTimeToSP(context, GpsDistanceCalculator.lastGoodLocationTime);
                } else if (timeSinceLastGoodLocation > 3 * MINUTE + HALF_MINUTE) {
                    // The refresh is skipped only when the previous state was TWO_LESS_FOUR, whose
                    // branch has just refreshed. From GREATER_FOUR or any other state, each check
                    // in this range refreshes again.
                    if (Prefs.with(context).getInt("gps_state", GpsState.ZERO_TWO.getOrdinal()) != GpsState.TWO_LESS_FOUR.getOrdinal()) {
                        GpsDistanceCalculator.gpsLocationUpdate.refreshLocationFetchers(context);
                    }
                    Prefs.with(context).save("gps_state", GpsState.GREATER_FOUR.getOrdinal());
                } else if (timeSinceLastGoodLocation > 2 * MINUTE) {
                    GpsDistanceCalculator.gpsLocationUpdate.refreshLocationFetchers(context);
                    Prefs.with(context).save("gps_state", GpsState.TWO_LESS_FOUR.getOrdinal());
                } else {
                    Prefs.with(context).save("gps_state", GpsState.ZERO_TWO.getOrdinal());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendNotification(Context context) {
        AppManager appManager = AppManager.getInstance();
        boolean is_fleet_status = appManager.getFleetStatus(context);
        // The alert needs both a fleet status and a location mode other than FOREGROUND_MODE;
        // otherwise the method does nothing.
        boolean isInternetAvailableInBackground = (appManager.getLocationMode(context)) != Constants.LocationMode.FOREGROUND_MODE;
        if (is_fleet_status && isInternetAvailableInBackground) {
            String alertText = Restring.getString(context, R.string.error_in_fetching_locations_message);
            Intent intent = new Intent(context.getApplicationContext(), LauncherActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.ic_notif)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(alertText))
                    .setColor(ContextCompat.getColor(context, R.color.caution_red))
                    .setContentText(alertText);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // On O and later the notification must name a channel, so one is created with high
            // importance. Below O there is no channel, and app_name is set as the title instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel("some_id", "notification", NotificationManager.IMPORTANCE_HIGH);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                builder.setChannelId("some_id");
            } else
                builder.setContentTitle(Restring.getString(context, R.string.app_name));

            builder.setContentIntent(pIntent);
            Notification notification = builder.build();
            // Assigning rather than OR-ing replaces every flag build() set with
            // FLAG_ONGOING_EVENT, so the alert stays until cancelNotification removes it.
            notification.flags = Notification.FLAG_ONGOING_EVENT;

            if (notificationManager != null) {
                notificationManager.notify(NOTIFICATION_ID, notification);
            }
        }
    }

    public static void cancelNotification(Context context) {
        try {
            // Stamping the current time here arms the five-minute check in onReceive and restarts
            // its count.
            lastLocationTime = System.currentTimeMillis();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFICATION_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
