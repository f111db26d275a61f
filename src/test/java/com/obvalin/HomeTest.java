/*
 * Tests the home screen: the day's tasks as list rows and map markers with status counts, opening
 * a task, the duty switch, new-task offers and the local refresh broadcast. Each test signs in
 * through the driver and skips the tutorial. It then mixes clicks with OkHttp posts that play
 * another client changing task state on the test server. The screen shows those changes only after
 * a pull-to-refresh or the "home_refresh_data" broadcast, or when home comes back to the front.
 * List and map helpers let the main looper settle before they read.
 */
package com.obvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvalin.activities.NewTaskActivity;
import com.obvalin.activities.TaskDetailsActivity;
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

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** The home screen's day of tasks, opening a task, duty, new-task offers, the refresh broadcast. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class HomeTest {

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        // Location permission, an enabled GPS provider and automatic time are set up before any
        // sign-in; with automatic time off the duty switch is refused, as the duty test shows.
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
        // Signs in, checks that home is in front, skips the tutorial and waits 1.1 s so the day's
        // tasks are loaded before anything is read.
        Activity home = app.signIn("agent1@example.com", "secret1");
        assertTrue(app.tree(), home instanceof HomeActivity);
        app.click("tvTutorialSkip");
        return app.waitFor(1100);
    }

    @Test
    public void theDaysTasksShowAsListAndMarkersWithCountsRefreshAndStepping() {
        Activity home = home();
        assertTrue(app.tree(), app.shows("09:00 AM - Pickup  Assigned"));
        assertTrue(app.tree(), app.shows("11:00 AM - Delivery  Assigned"));
        assertTrue(app.tree(), item(home, 2).contains("Lena Hoffmann, Demo Road 21, 10435 Berlin"));
        // Marker titles are job ids, in the same order as the list's three tasks.
        assertEquals(List.of("1001", "1002", "1003"), titles(map(home)));
        assertEquals("3", textOf(home, R.id.tvAssignedCount));
        assertEquals("0", textOf(home, R.id.tvAcceptedCount));

        // Posting status 7 for task 1003 moves one task from the assigned count to the accepted
        // count, but only once the pull below reloads the day.
        post("fleet/change_job_status", "job_id", "1003", "job_status", "7");
        pull(home, R.id.swipeRefreshLayout);
        assertEquals("2", textOf(home, R.id.tvAssignedCount));
        assertEquals("1", textOf(home, R.id.tvAcceptedCount));
        assertTrue(item(home, 2), item(home, 2).contains("02:00 PM - 03:30 PM  Accepted"));

        // Sliding shows the next-task button; stepping forward centres the camera on the second
        // marker, and stepping back centres it on the first.
        app.click("rlSlide");
        app.waitFor(1000);
        assertNotNull(((android.widget.ImageView) app.view("imgNextTask")).getDrawable());
        app.click("imgNextTask");
        Marker second = map(home).getMarkers().get(1);
        assertEquals(second.getPosition(), map(home).getCameraPosition().target);
        app.waitFor(1000);
        app.click("imgPreviousTask");
        assertEquals(map(home).getMarkers().get(0).getPosition(), map(home).getCameraPosition().target);
    }

    @Test
    public void touchingATasksTextOpensItsDetails() {
        Activity home = home();
        // Touching the address text of the third row (position 2) opens details for 1003 and also
        // records 1003 as the current task.
        Activity details = app.click(row(home, 2).findViewById(R.id.tvAddress));

        assertTrue(app.tree(), details instanceof TaskDetailsActivity);
        assertEquals("1003", details.getIntent().getStringExtra("job_id"));
        assertEquals("1003", AppManager.getInstance().getCurrentTask(app.app, null).getJob_id());
    }

    @Test
    public void theDutySwitchChangesTheServersStateAndIsKept() {
        home();
        app.click("llBurgerButton");
        assertEquals("On duty", app.text("tvOnlineStatus"));
        // Switching off duty sets the server's is_available to "0" and the locally kept duty flag
        // to false.
        app.click("vFleetStatus");

        assertEquals("Off duty", app.text("tvOnlineStatus"));
        assertEquals("0", fleetInfo().get("is_available").getAsString());
        assertFalse(AppManager.getInstance().getFleetStatus(app.app));
        // With automatic time off, switching back on is refused: the switch stays unchecked and
        // the server still reports 0.
        Settings.Global.putInt(app.app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        app.click("vFleetStatus"); // refused: the time is not automatic
        assertFalse(((android.widget.CompoundButton) app.view("vFleetStatus")).isChecked());
        assertEquals("0", fleetInfo().get("is_available").getAsString());
        Settings.Global.putInt(app.app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        // After a restart and launch with automatic time on, home opens directly with the tutorial
        // hidden; switching on sets is_available to "1" and hides the duty layout.
        app.restart();
        app.launch();
        Activity home = app.waitFor(3000);
        assertTrue(app.tree(), home instanceof HomeActivity);
        assertEquals("the tutorial shows once", View.GONE, home.findViewById(R.id.rlTutorialsParent).getVisibility());
        app.click("switchFleetStatus");

        assertEquals("1", fleetInfo().get("is_available").getAsString());
        assertTrue(AppManager.getInstance().getFleetStatus(app.app));
        assertEquals(View.GONE, home.findViewById(R.id.layout_fleet_status).getVisibility());
    }

    @Test
    public void aNewTaskOfferShowsAndOpensTheOffersScreen() {
        home();
        assertEquals("One new Task", app.text("btnNewOrder"));
        // Waits a second before clicking the offer button.
        app.waitFor(1000);
        Activity offers = app.click("btnNewOrder");

        assertTrue(app.tree(), offers instanceof NewTaskActivity);
        assertTrue(app.tree(), app.shows("Mock Boulevard 2, 10719 Berlin") || app.tree().contains("Mock Boulevard 2"));
        // Closing the offers screen returns to home.
        assertTrue(app.tree(), app.click("llClose") instanceof HomeActivity);
    }

    @Test
    public void theRefreshBroadcastReloadsInTheForegroundOrWhenHomeComesBack() {
        Activity home = home();
        post("fleet/change_job_status", "job_id", "1001", "job_status", "7");
        // With home in front, the broadcast reloads the day, so the accepted count becomes 1.
        broadcast();
        app.waitFor(1500);
        assertEquals("1", textOf(home, R.id.tvAcceptedCount));

        app.waitFor(1000);
        // While the offers screen is in front, a second change plus broadcast leaves home's count
        // at 1; the count reaches 2 only after going back to home.
        assertTrue(app.click("btnNewOrder") instanceof NewTaskActivity);
        post("fleet/change_job_status", "job_id", "1003", "job_status", "7");
        broadcast();
        app.waitFor(1500);
        assertEquals("1", textOf(home, R.id.tvAcceptedCount));

        app.back();
        app.waitFor(2000);
        assertTrue(app.current() instanceof HomeActivity);
        assertEquals("2", textOf(home, R.id.tvAcceptedCount));
    }

    // ---- helpers ----

    /** The list's row at a position, scrolled to as the user would. */
    private View row(Activity home, int position) {
        RecyclerView list = home.findViewById(R.id.recyclerview);
        // Scrolling and idling first makes sure the row is laid out; for a position that is not
        // laid out, findViewHolderForAdapterPosition gives null and this line would throw.
        list.scrollToPosition(position);
        app.waitIdle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String item(Activity home, int position) {
        View row = row(home, position);
        // Joins time-and-type and address, e.g. "11:00 AM - Delivery  Assigned | " followed by the
        // address.
        return textOf(row, R.id.tvTimeAndType) + " | " + textOf(row, R.id.tvAddress);
    }

    private void broadcast() {
        // Sent through the local broadcast manager with the action name home listens for; the
        // extra only carries a test value.
        LocalBroadcastManager.getInstance(app.app).sendBroadcast(new Intent("home_refresh_data").putExtra("home_refresh", "test"));
    }

    private static String textOf(Activity a, int id) {
        // Searches from the decor view, so any view in the window can be found.
        return textOf(a.getWindow().getDecorView(), id);
    }

    private static String textOf(View v, int id) {
        return ((android.widget.TextView) v.findViewById(id)).getText().toString();
    }

    private GoogleMap map(Activity home) {
        // A one-element array holds the map because the callback cannot assign a captured local;
        // waitIdle lets the callback run, and the result is null if it never did.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.google_map)).getMapAsync(m -> map[0] = m);
        app.waitIdle();
        return map[0];
    }

    private static List<String> titles(GoogleMap map) {
        List<String> out = new ArrayList<>();
        // Titles come in the order the map returns its markers.
        for (Marker m : map.getMarkers()) out.add(m.getTitle());
        return out;
    }

    /** The pull-to-refresh gesture's outcome: the layout's own listener is called, as when the user pulls. */
    private void pull(Activity home, int id) {
        try {
            SwipeRefreshLayout layout = home.findViewById(id);
            // The listener lives in a private field, so it is read by reflection;
            // setRefreshing(true) first puts the layout in the state a real pull leaves, then
            // onRefresh starts the screen's reload.
            Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            layout.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
            app.waitIdle();
        } catch (ReflectiveOperationException e) {
            // Any reflective failure becomes an unchecked exception, which fails the test.
            throw new IllegalStateException(e);
        }
    }

    private JsonObject fleetInfo() {
        // Logs in again with the token and reads the first entry of data.fleet_info, whose
        // is_available the duty test checks.
        return JsonParser.parseString(post("fleet_access_token_login")).getAsJsonObject()
                .getAsJsonObject("data").getAsJsonArray("fleet_info").get(0).getAsJsonObject();
    }

    /** A request to the stand-in server with the signed-in agent's token (as another client would make). */
    private String post(String path, String... kv) {
        FormBody.Builder body = new FormBody.Builder().add("access_token", Dependencies.getAccessToken(app.app));
        // kv alternates names and values and must have an even length, or kv[i + 1] throws; e.g.
        // "job_id", "1003" adds job_id=1003 after the token.
        for (int i = 0; i < kv.length; i += 2) body.add(kv[i], kv[i + 1]);
        // The body is read inside the try, before try-with-resources closes the response; an
        // IOException becomes an unchecked exception.
        try (okhttp3.Response r = new OkHttpClient().newCall(new Request.Builder().url(app.server.url() + path).post(body.build()).build()).execute()) {
            return r.body().string();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
