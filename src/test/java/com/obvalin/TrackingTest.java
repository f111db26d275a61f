/*
 * Tests for background location tracking while on duty. Signing in starts MeteringService in the
 * foreground. Simulated GPS fixes reach it through the shadow LocationManager, and the path it
 * uploads lands in the fake server's store under fleet "101". setUp clears static singletons of
 * App Startup and WorkManager before the AppDriver is built, and those of the metering package
 * after it. It then grants location permissions and enables both providers. The tests move app
 * time forward with waitFor to pass upload intervals, the five-minute watchdog and the stillness
 * timeout. They check that going off duty, an expired session or standing still each end tracking.
 */
package com.obvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.DetectedActivity;
import com.google.gson.JsonObject;
import com.obvalin.metering.MeteringService;
import com.obvalin.testing.AppDriver;
import com.obvalin.testing.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.util.Collections;
import java.util.List;

/** Location tracking while on duty. */
@RunWith(RobolectricTestRunner.class)
// the metering package (fix intervals) and WorkManager (delays) read System.currentTimeMillis: on the device clock here
@Config(application = TestApp.class, shadows = TrackingTest.LocationSetting.class, instrumentedPackages = {"com.obvalin.metering", "androidx.work"})
public class TrackingTest {

    /** Android 15 answers the old per-provider location setting from the location service; here from the setting itself. */
    @org.robolectric.annotation.Implements(Settings.Secure.class)
    public static class LocationSetting extends org.robolectric.shadows.ShadowSettings.ShadowSecure {
        /**
         * Replaces Settings.Secure.isLocationProviderEnabled, so the answer comes from the
         * LOCATION_PROVIDERS_ALLOWED string that setUp writes.
         */
        @org.robolectric.annotation.Implementation
        protected static boolean isLocationProviderEnabled(android.content.ContentResolver cr, String provider) {
            String allowed = Settings.Secure.getString(cr, Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // Matches whole names in the comma list: with "gps,network", "gps" and "network" are
            // enabled but "passive" is not. A missing setting means no provider is enabled.
            return allowed != null && java.util.Arrays.asList(allowed.split(",")).contains(provider);
        }
    }

    private AppDriver app;
    // The application's shadow, used to grant permissions and to pop the intents of services the
    // app started and stopped.
    private ShadowApplication device;

    @Before
    public void setUp() throws Exception {
        // WorkManager, started once by App Startup, would keep the first test's application
        clear(androidx.startup.AppInitializer.class, "sInstance");
        // Both WorkManagerImpl instance fields are nulled, so neither one is left over when the
        // new AppDriver builds its application.
        clear(androidx.work.impl.WorkManagerImpl.class, "sDelegatedInstance");
        clear(androidx.work.impl.WorkManagerImpl.class, "sDefaultInstance");
        app = new AppDriver();
        // singletons the sandbox keeps from the previous test
        clear(com.obvalin.metering.DatabaseMM.class, "dbInstance");
        // The distance calculator's instance and its stored location update are both nulled, so no
        // location held from an earlier test remains.
        clear(com.obvalin.metering.GpsDistanceCalculator.class, "instance");
        clear(com.obvalin.metering.GpsDistanceCalculator.class, "gpsLocationUpdate");
        device = Shadows.shadowOf(app.app);
        device.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Global.putInt(app.app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        // The provider list that the LocationSetting shadow reads.
        Settings.Secure.putString(app.app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps,network");
        LocationManager lm = app.app.getSystemService(LocationManager.class);
        // The LocationManager shadow keeps its own enabled flags, so both providers are enabled
        // there as well as in the secure setting.
        Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Shadows.shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    // Nulls a static field by reflection. A wrong name throws NoSuchFieldException, which fails
    // setUp before any test runs.
    private static void clear(Class<?> cls, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** A GPS fix, 7.5 m accurate at 34.5 m, taken now. */
    private void fix(double lat, double lng) {
        // The fix carries both wall-clock time and elapsed-realtime nanos. simulateLocation hands
        // it to the app's listeners, and waitIdle then lets the app process it.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(7.5f);
        l.setAltitude(34.5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Shadows.shadowOf(app.app.getSystemService(LocationManager.class)).simulateLocation(l);
        app.waitIdle();
    }

    /** The metering service the app started in the foreground, run as the system would. */
    private MeteringService startedService() {
        // Pops the next started-service intent and checks that it names MeteringService. The
        // service is then built from that same intent and taken through create and onStartCommand
        // with start id 1, so it runs the way the system would run it.
        Intent started = device.getNextStartedService();
        assertNotNull("no service started", started);
        assertEquals(MeteringService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(MeteringService.class, started).create().startCommand(0, 1).get();
    }

    private List<JsonObject> uploaded(int atLeast) {
        // Polls up to 100 times, 100 ms apart, until fleet 101's path has at least atLeast points.
        // It returns the path whatever its size, so the caller's assertion reports any shortfall.
        for (int i = 0; i < 100 && app.server.store().path("101").size() < atLeast; i++) app.waitFor(100);
        return app.server.store().path("101");
    }

    @Test
    public void onDutyTheServiceTracksTheFixesAndUploadsThePathOffDutyStopsIt() {
        app.signIn("agent1@example.com", "secret1");
        MeteringService service = startedService();
        Notification n = Shadows.shadowOf(service).getLastForegroundNotification();
        assertEquals("Fetching your location", Shadows.shadowOf(n).getContentText().toString());

        // Five fixes, each 0.001 degrees of latitude north of the last, with 10 s of app time
        // after each, so the service's interval passes between them.
        for (int i = 0; i < 5; i++) {
            fix(52.5200 + i * 0.001, 13.4050);
            app.waitFor(10000);
        }
        List<JsonObject> path = uploaded(2);
        assertTrue(path.toString(), path.size() >= 2);
        // The first uploaded point is the second fix, 52.5200 + 1 × 0.001 = 52.521, not the first.
        assertEquals(52.521, path.get(0).get("lat").getAsDouble(), 1e-6);
        assertEquals(7.5, path.get(0).get("acc").getAsDouble(), 1e-6);
        assertEquals(34.5, path.get(0).get("alt").getAsDouble(), 1e-6);

        // Skips the tutorial overlay, opens the side menu and taps the fleet status toggle to go
        // off duty. The 6 s wait gives the stop time to reach the service and the server.
        app.click("tvTutorialSkip");
        app.click("llBurgerButton");
        app.click("vFleetStatus");
        app.waitFor(6000);
        Intent stopped = device.getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(MeteringService.class.getName(), stopped.getComponent().getClassName());
        assertFalse(app.server.store().fleetAvailable("101"));
    }

    @Test
    public void anExpiredSessionOnUploadEndsTheSessionAndTracking() {
        app.signIn("agent1@example.com", "secret1");
        startedService();
        // Fleet 101's sessions expire before any fix is sent, so the first upload meets an expired
        // session.
        app.server.store().expireSessions("101");
        for (int i = 0; i < 5; i++) {
            fix(52.5200 + i * 0.001, 13.4050);
            app.waitFor(10000);
        }
        // Waits up to 100 rounds of 100 ms for the app to fall back to LauncherActivity.
        for (int i = 0; i < 100 && !(app.current() instanceof LauncherActivity); i++) app.waitFor(100);

        assertTrue(app.tree(), app.current() instanceof LauncherActivity);
        assertTrue(com.obvalin.appdata.Dependencies.getAccessToken(app.app).isEmpty());
        assertFalse(com.obvalin.appdata.AppManager.getInstance().getFleetStatus(app.app));
        // No point is stored, because the session had expired before the first upload.
        assertEquals(0, app.server.store().path("101").size());
    }

    @Test
    public void withNoFixForFiveMinutesTheWatchdogShowsItsNotification() {
        app.signIn("agent1@example.com", "secret1");
        startedService();
        fix(52.5200, 13.4050);
        // A single fix followed by six minutes without another goes past the watchdog's five
        // minutes.
        app.waitFor(6 * 60 * 1000);

        android.app.AlarmManager alarms = app.app.getSystemService(android.app.AlarmManager.class);
        Intent check = null;
        // Searches the scheduled alarms for one whose PendingIntent holds the CHECK_LOCATION
        // action; if several match, the last one wins. The receiver is then called directly with
        // that intent instead of firing the alarm.
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : Shadows.shadowOf(alarms).getScheduledAlarms()) {
            Intent saved = a.operation == null ? null : Shadows.shadowOf(a.operation).getSavedIntent();
            if (saved != null && "com.mapmeter.CHECK_LOCATION".equals(saved.getAction())) check = saved;
        }
        assertNotNull("no watchdog alarm", check);
        new com.obvalin.metering.MeteringAlarmReceiver().onReceive(app.app, check);

        android.app.NotificationManager nm = app.app.getSystemService(android.app.NotificationManager.class);
        // The watchdog notification is looked up by id 2, and its text must match the app's
        // error_in_fetching_locations_message string.
        Notification n = Shadows.shadowOf(nm).getNotification(2);
        assertNotNull(n);
        assertEquals(app.app.getString(R.string.error_in_fetching_locations_message), Shadows.shadowOf(n).getContentText().toString());
    }

    @Test
    public void theTravelSummaryShowsTheDaysUploadedPath() throws Exception {
        // Removes the seeded location_history from the store by reflection, so the summary counts
        // only the points this test uploads.
        java.lang.reflect.Field seed = app.server.store().getClass().getDeclaredField("seed");
        seed.setAccessible(true);
        ((com.google.gson.JsonObject) seed.get(app.server.store())).remove("location_history"); // only today's uploads
        app.signIn("agent1@example.com", "secret1");
        startedService();
        for (int i = 0; i < 5; i++) {
            fix(52.5200 + i * 0.001, 13.4050);
            app.waitFor(10000);
        }
        // Here the five fixes leave exactly three uploaded points.
        assertEquals(3, uploaded(3).size());

        app.click("tvTutorialSkip");
        app.click("btnTravelSummary");
        app.waitFor(2000);
        // Three points, each 0.001 degrees of latitude apart, span 0.002 degrees, which is about
        // 0.22 km; the screen shows that as "0.2".
        assertEquals("0.2", app.text("tvDistanceCovered"));
        assertEquals(app.app.getString(R.string.km_covered_text), app.text("tvDistanceLabel"));
    }

    /** Activity recognition reports that the agent started the given activity, to what the app asked for. */
    private void entered(int activity) {
        // Delivers one ENTER transition for the given activity type through
        // ActivityRecognitionClient.deliverTransitions, stamped with the current elapsed-realtime
        // nanos.
        ActivityRecognitionClient.deliverTransitions(Collections.singletonList(new ActivityTransitionEvent(activity,
                ActivityTransition.ACTIVITY_TRANSITION_ENTER, SystemClock.elapsedRealtimeNanos())));
    }

    @Test
    public void stillForFiveMinutesStopsTrackingUntilTheAgentMovesAgain() {
        app.signIn("agent1@example.com", "secret1");
        startedService();
        long at = SystemClock.uptimeMillis();
        entered(DetectedActivity.STILL);
        Intent stopped = null;
        // Polls every 10 s of app time, for up to 300 rounds (50 minutes), until a stopped service
        // appears. The later assertion checks that at least five minutes had passed by then.
        for (int i = 0; i < 300 && stopped == null; i++) {
            app.waitFor(10000);
            stopped = device.getNextStoppedService();
        }
        assertNotNull(stopped);
        assertTrue(SystemClock.uptimeMillis() - at >= 5 * 60 * 1000);
        assertEquals(MeteringService.class.getName(), stopped.getComponent().getClassName());
        // Standing still stops tracking, but unlike going off duty it leaves the agent available
        // on the server.
        assertTrue(app.server.store().fleetAvailable("101"));

        entered(DetectedActivity.WALKING);
        app.waitIdle();
        // After a WALKING transition MeteringService must be started again; startedService asserts
        // that it was.
        startedService();
    }
}
