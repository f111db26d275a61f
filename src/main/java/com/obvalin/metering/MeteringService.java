/*
 * Foreground service that keeps metering alive while the meter is on. Because onStartCommand calls
 * super, each start request runs onStart. onStart takes a partial wake lock, clears any pending
 * restart alarm, starts the GPS distance calculator and schedules two repeating alarms: path
 * uploads to PathUploadReceiver, and the 30-second location check to MeteringAlarmReceiver. When
 * the task is removed or the service is destroyed, restartServiceViaAlarm saves the calculator
 * state. If either stored metering state still reads "on", it schedules a one-shot restart a
 * second later; otherwise it stops the calculator, clears the path and cancels both alarms.
 */
package com.obvalin.metering;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.obvalin.LauncherActivity;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.utility.Log;
import com.obvalin.utility.Prefs;

public class MeteringService extends Service {

    private static final String TAG = MeteringService.class.getSimpleName();
    /**
     * Static, so a single channel object per process is reused by every startLocationNotification
     * call.
     */
    private static NotificationChannel notificationChannel;
    /**
     * Acquired in onStart and released in onDestroy; onStart takes a new lock only when none is
     * held, so repeated start requests do not stack locks.
     */
    private PowerManager.WakeLock pWakeLock;
    /**
     * Used both as the period of the CHECK_LOCATION alarm and as the delay before its first
     * firing.
     */
    public static final long ALARM_REPEAT_INTERVAL = 30000;    // 30 secs
    public static final String UPLOAD_PATH = "com.mapmeter.UPLOAD_PATH";
    /**
     * The check-location PendingIntent uses this value plus one (113), so the two alarm broadcasts
     * have separate request codes.
     */
    public static final int UPLOAD_PATH_PI_REQUEST_CODE = 112;

    public MeteringService() {
        Log.e("MeteringService", " instance created");
    }

    public static GpsDistanceCalculator gpsInstance(Context context) {
        return GpsDistanceCalculator.getInstance(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Entering the foreground here matters because Meter launches the service with
        // startForegroundService, which on O and later requires a startForeground call shortly
        // after.
        startLocationNotification();
        Log.e(TAG, "onCreate");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "onBind");
        // Binding always throws, so the service can only be started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.e(TAG, "onStart");
        if (pWakeLock == null || !pWakeLock.isHeld()) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            pWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OBVALIN");
            pWakeLock.acquire();
        }
        // Removes any restart alarm left by restartServiceViaAlarm, since the service is running
        // again.
        cancelAlarm();
        MeteringService.gpsInstance(this).start();
        // After this, the check-location alarm is set to fire 30 s from now and every 30 s after.
        // checkLocationIntent returns a matching PendingIntent each time, so setting it again
        // replaces the earlier alarm rather than adding one.
        startUploadPathAlarm();
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + ALARM_REPEAT_INTERVAL, ALARM_REPEAT_INTERVAL, checkLocationIntent());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand");
        super.onStartCommand(intent, flags, startId);
        startLocationNotification();
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.e(TAG, "onTaskRemoved");
        restartServiceViaAlarm();
    }

    private void startUploadPathAlarm() {
        Log.e(TAG, "startUploadPathAlarm");
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so alarmUp shows
        // whether an upload alarm was set before. An existing alarm is cancelled before
        // rescheduling.
        boolean alarmUp = PendingIntent.getBroadcast(this, UPLOAD_PATH_PI_REQUEST_CODE,
                new Intent(this, PathUploadReceiver.class).setAction(UPLOAD_PATH),
                PendingIntent.FLAG_NO_CREATE) != null;

        if (alarmUp) {
            cancelUploadPathAlarm();
        }

        Intent intent = new Intent(this, PathUploadReceiver.class);
        intent.setAction(UPLOAD_PATH);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, UPLOAD_PATH_PI_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // The first upload fires immediately, then repeats every getLocationUpdateFrequency()
            // seconds converted to milliseconds. For example, a frequency of 10 gives a 10000 ms
            // period.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), (AppManager.getInstance().getLocationMode(this).getLocationUpdateFrequency()) * 1000, pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cancelUploadPathAlarm() {
        Log.e(TAG, "cancelUploadPathAlarm");
        Intent intent = new Intent(this, PathUploadReceiver.class);
        intent.setAction(UPLOAD_PATH);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, UPLOAD_PATH_PI_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        // Cancelling the PendingIntent itself, not just the alarm, makes a later FLAG_NO_CREATE
        // lookup in startUploadPathAlarm return null.
        pendingIntent.cancel();
    }

    private void restartServiceViaAlarm() {
        Log.e(TAG, "restartServiceViaAlarm");

        try {
            // Saving state has its own try, so a failure there still lets the restart-or-teardown
            // decision run.
            gpsInstance(this).saveState();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String metringState = DatabaseMM.getInstance(this).getMetringState();
            String meteringState_sp = Prefs.with(this).getString("meteringstate", "off");
            // A value of "on" in either store counts as still metering.
            if ("on".equalsIgnoreCase(metringState) || "on".equalsIgnoreCase(meteringState_sp)) {
                Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
                restartServiceIntent.setPackage(getPackageName());

                // Request code 1 and the same explicit service intent as in cancelAlarm, so
                // onStart's cancelAlarm matches and cancels this pending restart.
                PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);

                AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                // ELAPSED_REALTIME is a non-wakeup alarm: it fires about 1 s later, but only once
                // the device is awake.
                alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
            } else {
                // With metering off, the service is torn down instead of restarted, and both
                // repeating alarms are cancelled.
                MeteringService.gpsInstance(this).stop();
                DatabaseMM.getInstance(this).deleteAllCurrentPathItems();
                cancelUploadPathAlarm();
                ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(checkLocationIntent());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cancelAlarm() {
        Log.e(TAG, "cancelAlarm");
        try {
            Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
            restartServiceIntent.setPackage(getPackageName());
            PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            if (alarmService != null) {
                alarmService.cancel(restartServicePendingIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        if (null != pWakeLock) {
            pWakeLock.release();
        }

        // The foreground notification is removed before restartServiceViaAlarm decides whether a
        // restart is scheduled.
        stopForeground(true);
        restartServiceViaAlarm();
    }

    private void startLocationNotification() {
        // Only O and later post a notification and enter the foreground here; below O this method
        // does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Intent intent = new Intent(this, LauncherActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel("notification_metering", getString(R.string.service_notification), NotificationManager.IMPORTANCE_LOW);
            }
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
            notificationChannel.setSound(null, null);
            String alertText = getString(R.string.is_fetching_your_location);

            Notification notification = new NotificationCompat.Builder(this, "notification_metering")
                    .setSmallIcon(R.mipmap.ic_notif)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(alertText))
                    .setContentText(alertText)
                    .setContentIntent(pendingIntent)
                    .setChannelId("notification_metering")
                    .build();
            // Id 1450 differs from MeteringAlarmReceiver's id 2, so the service notification and
            // the location alert do not replace each other.
            startForeground(1450, notification);
        }
    }

    /** The location watchdog's alarm ({@link MeteringAlarmReceiver}). */
    private PendingIntent checkLocationIntent() {
        // Built the same way on every call, with the same component, action and request code 113.
        // It therefore matches the alarm set in onStart, and the cancel in restartServiceViaAlarm
        // finds it.
        Intent intent = new Intent(this, MeteringAlarmReceiver.class).setAction(MeteringAlarmReceiver.CHECK_LOCATION);
        return PendingIntent.getBroadcast(this, UPLOAD_PATH_PI_REQUEST_CODE + 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
