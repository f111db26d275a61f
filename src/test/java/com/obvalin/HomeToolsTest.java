/*
 * Tests home's tools: the calendar, filters with search and sort, the travel summary, history,
 * barcode scanning to assign a task, side-menu entries with the support mail, and the face check
 * taken before going on duty. Tests sign in as agent1, or as agent3 for fleet-specific menus and
 * face checks. They drive the UI through the driver and confirm server state with OkHttp posts.
 * Started activities such as the scanner, camera and mail chooser are caught with Robolectric's
 * activity shadow and answered with results, so no real screen runs. Waits of fixed length let
 * panel animations finish before the next click.
 */
package com.obvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Environment;
import android.provider.MediaStore;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.integration.android.IntentIntegrator;
import com.obvalin.activities.AgentWalletActivity;
import com.obvalin.activities.CustomScannerActivity;
import com.obvalin.activities.ScheduleActivity;

import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;
import com.obvalin.testing.AppDriver;
import com.obvalin.testing.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** Calendar, filters and search, travel summary, scan to assign, side menu and support. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class HomeToolsTest {

    /**
     * Made again for each test and stopped after it.
     */
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        // Grants location, enables GPS and turns on automatic time before any sign-in; the duty
        // switch in the face-check tests depends on these.
        Shadows.shadowOf(app.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Shadows.shadowOf((LocationManager) app.app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Settings.Global.putInt(app.app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private Activity home() {
        // Signs in as agent1, checks that home is in front, skips the tutorial and waits 1.1 s for
        // the day to load.
        Activity home = app.signIn("agent1@example.com", "secret1");
        assertTrue(app.tree(), home instanceof HomeActivity);
        app.click("tvTutorialSkip");
        return app.waitFor(1100);
    }

    @Test
    public void theCalendarShowsEachDaysCountPicksADayAndTurnsMonths() {
        Activity home = home();
        app.click("llDate");
        app.waitFor(1000);
        // Also checks that the calendar is not hidden behind the task sheet: onTop looks for any
        // later-drawn sibling covering its centre.
        assertTrue("the calendar shows above the task sheet", onTop(app.view("tvMonthYear")));
        LocalDate today = LocalDate.now();
        // Today's cell shows 3, the number of agent1's tasks today.
        assertEquals(app.tree(), "3", countOn(home, today.getDayOfMonth()));

        String month = app.text("tvMonthYear");
        // Moving one month forward changes the heading and moving back restores it.
        app.click("btnNext");
        assertNotEquals(month, app.text("tvMonthYear"));
        app.click("btnPrevious");
        assertEquals(month, app.text("tvMonthYear"));

        boolean tomorrowThisMonth = today.plusDays(1).getMonth() == today.getMonth();
        // Picks a day of the shown month: tomorrow, or yesterday if tomorrow falls in the next
        // month; on 31 January that gives 30 January, whose first row is expected to read
        // "Successful".
        LocalDate day = tomorrowThisMonth ? today.plusDays(1) : today.minusDays(1);
        app.click(app.calendarDay(day.getDayOfMonth()));
        app.click("btnViewTasks");
        app.waitFor(1500);
        assertTrue(app.tree(), rows(home).get(0).contains(tomorrowThisMonth ? "10:00 AM - Delivery  Accepted" : "Successful"));
    }

    @Test
    public void filtersSearchAndSortApplyToTheListAndAreKept() {
        Activity home = home();
        // Accepting task 1003 on the server and broadcasting the refresh makes one of today's
        // tasks accepted before the filters are used.
        post("fleet/change_job_status", "job_id", "1003", "job_status", "7");
        LocalBroadcastManager.getInstance(app.app).sendBroadcast(new Intent("home_refresh_data"));
        app.waitFor(1500);
        openFilters();
        app.click("rlFilterAccepted");
        assertNotNull(((ImageView) app.view("imgTickAccepted")).getDrawable());
        applyFilters();
        // The status filter leaves only the accepted task, and the saved filter list holds its
        // status "7".
        assertEquals(List.of("02:00 PM - 03:30 PM  Accepted"), times(home));
        assertEquals(List.of("7"), Dependencies.getFilters(app.app).getHomeTaskStatusList());

        openFilters();
        app.click("rlClearStatus");
        // With the status filter cleared, the keyword search alone narrows the list to one row.
        app.type("etSearch", "bakery");
        applyFilters();
        assertEquals(1, rows(home).size());
        assertTrue(rows(home).get(0).contains("Corner Bakery"));

        openFilters();
        app.click("rlClearKeyword");
        app.click("rlSortingTime");
        applyFilters();
        // With the keyword cleared, all three tasks show again and the time sort is saved as 1.
        assertEquals(3, rows(home).size());
        assertEquals(1, Dependencies.getFilters(app.app).getTaskSorting());
    }

    @Test
    public void theTravelSummaryShowsTheDaysDistanceTimeAndTasksDone() {
        Activity home = home();
        app.click("btnTravelSummary");
        app.waitFor(2000);

        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_travel_summary).getVisibility());
        // The distance, hours and task count asserted are the values the test server reports for
        // the day.
        assertEquals("3.7", app.text("tvDistanceCovered"));
        assertEquals("2.3", app.text("tvHours"));
        assertEquals("0", app.text("tvTasks"));
    }

    @Test
    public void historyShowsTheDaysFinishedTasksWithTheirOwnFilters() {
        // agent3 has no tasks today, so the no-task frame shows and history is opened from the
        // side menu.
        Activity home = app.signIn("agent3@example.com", "secret3");
        app.click("tvTutorialSkip");
        assertTrue(app.tree(), home.findViewById(R.id.frameNoTask).isShown());
        app.click("llBurgerButton");
        Activity history = app.click("llHistory");
        app.waitFor(1100);

        // History opens as a second home screen, separate from the first, listing only finished
        // work.
        assertTrue(history != home && history instanceof HomeActivity);
        assertEquals(List.of("08:00 AM - Delivery  Successful"), times(history));
        openFilters();
        // Looks up the history filter entries; the assign filter that the day's home offers is
        // hidden here.
        for (String shown : new String[]{"rlFilterSuccessful", "rlFilterFailed", "rlFilterCancelled"}) app.view(shown);
        assertEquals(View.GONE, history.findViewById(R.id.rlFilterAssign).getVisibility());
        app.click("llCloseFilters");
        app.click("llBack");
        // Leaving history returns to the first home, and pressing back there does not finish it.
        assertTrue(app.current() == home);
        app.back();
        assertTrue("back on the day's home keeps it", app.current() == home && !home.isFinishing());
    }

    @Test
    public void aScannedBarcodeAssignsItsTask() {
        Activity home = home();
        openMenuAtItsEnd();
        app.touch(app.view("btnScanTasks"));
        // The scan button starts the scanner activity; its intent is taken from the shadow, and
        // the result is answered without running it.
        Intent scan = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(CustomScannerActivity.class.getName(), scan.getComponent().getClassName());

        // A scan result for a known barcode assigns that task: the server now gives task 1010
        // fleet_id 101 and status 0.
        Shadows.shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "PKG-1010"));
        app.waitIdle();
        assertTrue(app.tree(), app.tree().contains("Task ORD-1010 assigned to you"));
        JsonObject task = JsonParser.parseString(post("view_task_via_id", "job_id", "1010")).getAsJsonObject()
                .getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals("101", task.get("fleet_id").getAsString());
        assertEquals("0", task.get("job_status").getAsString());

        app.touch(app.view("btnConfirm"));
        Intent again = Shadows.shadowOf(home).getNextStartedActivity();
        // After confirming, scanning the same barcode again reports that the task is already
        // assigned, and an unknown barcode reports that no task was found.
        Shadows.shadowOf(home).receiveResult(again, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "PKG-1010"));
        app.waitIdle();
        assertTrue(app.tree(), app.tree().contains("Task ORD-1010 is already assigned to you"));
        app.touch(app.view("btnConfirm"));
        again = Shadows.shadowOf(home).getNextStartedActivity();
        Shadows.shadowOf(home).receiveResult(again, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "NOPE-1"));
        app.waitIdle();
        assertTrue(app.tree(), app.tree().contains("No task found for barcode NOPE-1"));
    }

    @Test
    public void sideMenuEntriesOpenTheirScreensAndSupportWritesToTheFleetsAddress() {
        Activity home = home();
        // Pairs of a view id and the end of the class name it must start; matching with endsWith
        // accepts both simple and fully qualified names.
        String[][] entries = {{"llProfile", "ProfileActivity"}, {"tvSettings", SettingsActivity.class.getName()},
                {"rlNotifications", "NotificationsActivity"}, {"llEarnings", "EarningsActivity"},
                {"tvAgentWallet", AgentWalletActivity.class.getName()}, {"tvSchedules", ScheduleActivity.class.getName()},
                {"btnCreateTaskSideMenu", "CreateTaskActivity"}};
        for (String[] entry : entries) {
            // The menu is opened and scrolled to its end again for each entry, and each entry must
            // start its own activity.
            openMenuAtItsEnd();
            assertEquals("Create task", app.text("btnCreateTaskSideMenu"));
            app.touch(app.view(entry[0]));
            Intent opened = Shadows.shadowOf(home).getNextStartedActivity();
            assertTrue(entry[0] + " opened " + opened, opened.getComponent().getClassName().endsWith(entry[1]));
        }

        app.waitFor(1000);
        // The flag is set back to true in finally, so a failing touch does not leave it off for
        // later tests.
        com.obvalin.appdata.Config.isWhiteLabel = false; // the fleet's own build asks its server for the support address
        Intent mail;
        try {
            app.touch(app.view("tvSupport"));
            // The support address comes from a server reply, so startedSoon runs the looper until
            // the mail chooser is started.
            mail = startedSoon(home);
        } finally {
            com.obvalin.appdata.Config.isWhiteLabel = true;
        }
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps a SENDTO intent whose mailto subject carries the agent's fleet id 101
        // in brackets, percent-encoded.
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        assertTrue(send.getData().toString(), send.getData().toString().startsWith("mailto:help%40example-logistics.example?subject=Support%20Request%20%5B101%5D"));

        // The tutorial entry of the side menu must show the tutorial above the task sheet.
        app.click("tvTutorialSideMenu");
        assertTrue("the tutorial shows above the task sheet", onTop(app.view("rlTutorialsParent")));
    }

    @Test
    public void goingOnDutyTakesAFaceCheckWhenTheFleetAsks() throws Exception {
        // agent3's fleet takes a photo before duty; with no on-device comparison set, any picture
        // is enough.
        Activity home = signInWithCamera();

        goOnDutyWith(home, Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888));

        assertTrue(app.tree(), AppManager.getInstance().getFleetStatus(app.app));
        // The server reports agent3 as available once the face check has passed.
        JsonObject info = JsonParser.parseString(post("fleet_access_token_login")).getAsJsonObject()
                .getAsJsonObject("data").getAsJsonArray("fleet_info").get(0).getAsJsonObject();
        assertEquals("1", info.get("is_available").getAsString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theFaceCheckOnTheDeviceTakesOnlyTheAgentsOwnPicture() throws Exception {
        // Turns on the on-device face comparison for fleet 103, and uploads a light grey picture
        // as agent3's profile picture before sign-in.
        app.server.store().setFleetSetting("103", "compare_face_using_sdk", 1);
        Bitmap own = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        own.eraseColor(Color.LTGRAY);
        File picture = File.createTempFile("own", ".jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            own.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        setProfilePicture(picture);
        Activity home = signInWithCamera();

        goOnDutyWith(home, Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888)); // another (black) picture
        // A picture that differs from the profile picture shows the comparison error and leaves
        // the agent off duty.
        assertTrue(app.tree(), app.shows(app.app.getString(R.string.face_compare_error)));
        assertFalse(AppManager.getInstance().getFleetStatus(app.app));

        // Touching the switch once more turns it off, so the next helper call's touch turns it on
        // again and retries with the matching picture.
        app.touch(app.view("switchFleetStatus")); // the switch stayed on after the failed check
        goOnDutyWith(home, own);
        assertTrue(app.tree(), AppManager.getInstance().getFleetStatus(app.app));
    }

    @Test
    public void theFleetsOwnSideMenuEntriesOpenTheirScreens() {
        Activity home = app.signIn("agent3@example.com", "secret3");
        app.click("tvTutorialSkip");
        openMenuAtItsEnd();
        app.touch(app.view("tvCapacityManagement"));
        assertTrue(Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName().endsWith("CapacityActivity"));
        app.touch(app.view("llAvailable"));
        assertTrue(Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName().endsWith("FreeLancerTaskActivity"));

        ViewGroup pages = (ViewGroup) app.view("llDynamicMenuOptions");
        assertTrue(app.tree(), app.shows("Fleet handbook"));
        app.touch(pages.getChildAt(0).findViewById(R.id.llDynamicMenuOptions));
        Intent page = Shadows.shadowOf(home).getNextStartedActivity();
        assertTrue(page.getComponent().getClassName().endsWith("DynamicSideMenuWebView"));
        assertEquals("https://handbook.example/agents", page.getStringExtra("url_webview"));
    }

    // ---- helpers ----

    /** Signs in agent3 (face check before duty) on a device with a camera and storage. */
    private Activity signInWithCamera() {
        // Camera and storage permissions, the camera feature, an activity that answers image
        // capture and mounted storage are all needed before the duty switch asks for a photo.
        Shadows.shadowOf(app.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowPackageManager pm = Shadows.shadowOf(app.app.getPackageManager());
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        pm.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity home = app.signIn("agent3@example.com", "secret3");
        app.click("tvTutorialSkip");
        app.waitFor(1100);
        return home;
    }

    /** Turns the duty switch on and takes the photo with the camera, until on duty or the face check fails. */
    private void goOnDutyWith(Activity home, Bitmap face) throws Exception {
        // Touching the switch starts the photo flow; idling 1.2 s lets the app start the capture
        // intent.
        app.touch(app.view("switchFleetStatus"));
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        Intent shot = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // Writes the given face to the file the app reads once the capture result arrives.
        File photo = new File(Environment.getExternalStorageDirectory(), "Supervisor App/snapshots/temp.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            face.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Shadows.shadowOf(home).receiveResult(shot, Activity.RESULT_OK, new Intent());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // Feeds a fresh, accurate location every 20 ms for up to 15 s, until the agent is on duty
        // or the comparison error shows; sleeping lets server replies arrive between looper runs.
        long end = System.currentTimeMillis() + 15000;
        while (!AppManager.getInstance().getFleetStatus(app.app) && !app.shows(app.app.getString(R.string.face_compare_error)) && System.currentTimeMillis() < end) {
            Shadows.shadowOf((LocationManager) app.app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        app.waitIdle();
    }

    /** Sets agent3's profile picture on the server, as the profile screen on another device would. */
    private void setProfilePicture(File picture) throws Exception {
        // Logs in with OkHttp, reads the access token from data.fleet_info, then uploads the
        // picture as a multipart "fleet_image" part; the upload's reply is only closed.
        OkHttpClient http = new OkHttpClient();
        FormBody login = new FormBody.Builder().add("email", "agent3@example.com").add("password", "secret3").build();
        String token;
        try (okhttp3.Response r = http.newCall(new Request.Builder().url(app.server.url() + "fleet_login").post(login).build()).execute()) {
            token = JsonParser.parseString(r.body().string()).getAsJsonObject().getAsJsonObject("data")
                    .getAsJsonArray("fleet_info").get(0).getAsJsonObject().get("access_token").getAsString();
        }
        MultipartBody upload = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("access_token", token)
                .addFormDataPart("fleet_image", picture.getName(), RequestBody.create(MediaType.parse("image/jpeg"), picture)).build();
        http.newCall(new Request.Builder().url(app.server.url() + "edit_profile_information2").post(upload).build()).execute().close();
    }

    /** True when nothing drawn after the view covers its centre: the user sees it. */
    /** Opens the side menu and scrolls it to its end, as the agent does for its last entries. */
    private void openMenuAtItsEnd() {
        app.click("llBurgerButton");
        app.waitFor(1000);
        // The scroll view is the side menu's grandparent; scrolling by the child's height reaches
        // the end, because ScrollView clamps the offset to its range.
        android.widget.ScrollView menu = (android.widget.ScrollView) app.view("layout_side_menu").getParent().getParent();
        menu.scrollTo(0, menu.getChildAt(0).getHeight());
        app.waitIdle();
    }

    /** Opens the filter panel and waits while it bounces in (600 ms), under the task sheet until then. */
    private void openFilters() {
        app.click("llFilterIcon");
        app.waitFor(700);
    }

    /** Applies the filters and waits while the panel slides out (600 ms). */
    private void applyFilters() {
        app.click("btnApplyFilter");
        app.waitFor(700);
    }

    /**
     * Walks from the view up through its parents and checks the siblings drawn after each one; any
     * shown sibling whose bounds contain the view's centre means it is covered. A 200x40 view at
     * (0, 100) has its centre at (100, 120).
     */
    private static boolean onTop(View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        int x = at[0] + v.getWidth() / 2, y = at[1] + v.getHeight() / 2;
        for (View c = v; c.getParent() instanceof ViewGroup; c = (View) c.getParent()) {
            ViewGroup g = (ViewGroup) c.getParent();
            for (int i = g.indexOfChild(c) + 1; i < g.getChildCount(); i++) {
                View over = g.getChildAt(i);
                over.getLocationOnScreen(at);
                if (over.isShown() && x >= at[0] && x < at[0] + over.getWidth() && y >= at[1] && y < at[1] + over.getHeight()) return false;
            }
        }
        return true;
    }

    /** Runs the main looper (replies arrive there) until the activity starts another one. */
    private Intent startedSoon(Activity a) {
        long end = System.currentTimeMillis() + 10000;
        // peekNextStartedActivity does not consume the intent, so the final call still returns it;
        // after 10 s with nothing started, the result is null.
        while (Shadows.shadowOf(a).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return Shadows.shadowOf(a).getNextStartedActivity();
    }

    private String countOn(Activity home, int dayOfMonth) {
        TextView count = app.calendarDay(dayOfMonth).findViewById(R.id.tvCalendarTaskCount);
        // An empty string means the day's count badge is hidden.
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    /** The list's rows: "time and type | address", scrolled through as the user would. */
    private List<String> rows(Activity home) {
        RecyclerView list = home.findViewById(R.id.recyclerview);
        List<String> out = new ArrayList<>();
        // A missing adapter gives an empty list; each row is scrolled to and laid out before it is
        // read.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            app.waitIdle();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            out.add(((TextView) row.findViewById(R.id.tvTimeAndType)).getText() + " | " + ((TextView) row.findViewById(R.id.tvAddress)).getText());
        }
        return out;
    }

    private List<String> times(Activity home) {
        List<String> out = new ArrayList<>();
        // Keeps the part before " | ", e.g. "08:00 AM - Delivery  Successful" out of the full row
        // text.
        for (String r : rows(home)) out.add(r.substring(0, r.indexOf(" | ")));
        return out;
    }

    /** A request to the stand-in server with the signed-in agent's token (as another client would make). */
    private String post(String path, String... kv) {
        FormBody.Builder body = new FormBody.Builder().add("access_token", Dependencies.getAccessToken(app.app));
        // Names and values alternate in kv, which must have an even length; they are added after
        // the agent's token.
        for (int i = 0; i < kv.length; i += 2) body.add(kv[i], kv[i + 1]);
        // The reply body is read before the response is closed; an IOException becomes an
        // unchecked exception, which fails the test.
        try (okhttp3.Response r = new OkHttpClient().newCall(new Request.Builder().url(app.server.url() + path).post(body.build()).build()).execute()) {
            return r.body().string();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
