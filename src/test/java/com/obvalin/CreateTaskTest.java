/*
 * Robolectric tests that drive the app through an AppDriver and its test server. Each test signs
 * in and opens CreateTaskActivity with the extras the home screen would pass. It then works the
 * pickup and delivery form, the address screen (by search or by dragging the map) or a task's
 * details map, and finally checks what the server store kept or what the screen shows. A new
 * driver is built before each test and stopped after it. Every tap goes through tap, which waits
 * long enough for the form's tap debounce and its panel animations.
 */
package com.obvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.obvalin.activities.CreateTaskActivity;
import com.obvalin.model.FleetInfo;
import com.obvalin.testing.AppDriver;
import com.obvalin.testing.TestApp;
import com.obvalin.utility.Transition;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Creating a pickup and delivery chain; the address comes from reverse geocoding. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class CreateTaskTest {

    /**
     * One driver per test, created in setUp and stopped in tearDown.
     */
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
        // Resets the saved location so that coordinates a test leaves in these statics do not
        // reach the next test.
        com.obvalin.location.LocationUtils.LATITUDE = com.obvalin.location.LocationUtils.LONGITUDE = 0; // a static
    }

    private void tap(String id) {
        app.click(id);
        app.waitFor(1000); // the screen ignores taps closer than 0.9 s and animates its panels
    }

    @Test
    public void pickupAndDeliveryChainIsCreatedAndAnEmptyAddressRefused() {
        Activity home = app.signIn("agent1@example.com", "secret1");
        Bundle extras = new Bundle(); // as home's startCreateTaskActivity passes it
        // The FleetInfo is copied from the home screen's own intent, under the same class-name
        // key, so the form gets the signed-in agent's fleet.
        extras.putParcelable(FleetInfo.class.getName(), home.getIntent().getExtras().getParcelable(FleetInfo.class.getName()));
        Transition.transitForResult(home, CreateTaskActivity.class, 519, extras);
        assertTrue(app.waitIdle() instanceof CreateTaskActivity);
        app.waitFor(1000);
        tap("btnPickup");
        String address = app.text("metAddress");
        assertFalse(address.isEmpty()); // from /search_reverse

        // The count is taken before saving, so the final check counts only the tasks this test
        // creates.
        int before = app.server.store().taskCount();
        app.type("metAddress", "");
        tap("btnSaveDetails");
        // The save button is still in the view tree, so the form stayed open and the empty address
        // was refused.
        assertTrue(app.tree(), app.tree().contains("#btnSaveDetails"));

        app.type("metAddress", "Sample Square 5, 10178 Berlin");
        app.type("metUserName", "Kiosk Mitte");
        tap("btnSaveDetails");
        tap("llAddDeliveryPoint");
        app.type("metUserName", "Lena Vogel");
        tap("btnSaveDetails");
        tap("btnCreateOrder");

        // Two new tasks: the pickup and the delivery created with it.
        assertEquals(before + 2, app.server.store().taskCount());
        // The pickup is taken as the id just before the highest one, since the delivery is saved
        // after it. For example, if the highest id is 12, the pickup is 11.
        JsonObject pickup = app.server.store().taskById(lastId() - 1);
        assertEquals("Sample Square 5, 10178 Berlin", pickup.get("job_pickup_address").getAsString());
        assertEquals("101", pickup.get("fleet_id").getAsString());
        assertFalse(app.current() instanceof CreateTaskActivity);
        androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) app.view("recyclerview");
        java.util.ArrayList<android.view.View> rows = new java.util.ArrayList<>(); // the pickup's row names its contact and opens
        // A RecyclerView only has views for rows on screen, so the loop scrolls one row at a time
        // and searches until a row with the contact's text turns up or the list runs out.
        for (int i = 0; rows.isEmpty() && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            app.waitIdle();
            list.findViewsWithText(rows, "Kiosk Mitte", android.view.View.FIND_VIEWS_WITH_TEXT);
        }
        assertFalse(app.tree(), rows.isEmpty());
        // Tapping the found row must open that task's details.
        assertTrue(app.tree(), app.click(rows.get(0)) instanceof com.obvalin.activities.TaskDetailsActivity);
    }

    @Test
    public void addressPickedBySearchComesBackToTheForm() {
        openCreateTask();
        tap("btnPickup");
        tap("metAddress");
        // Tapping the address field opens the GetAddress screen instead of a keyboard.
        assertTrue(app.current() instanceof com.obvalin.activities.addNewTask.GetAddress);
        tap("tvAddress");
        app.type("etSearch", "test road");
        app.waitFor(1500); // the search waits 0.8 s after the last keystroke
        assertTrue(app.tree(), app.shows("Test Road 9, 10997 Berlin")); // from /search
        // The first child is the first suggestion the search returned.
        app.click(((androidx.recyclerview.widget.RecyclerView) app.view("rvSearchList")).getChildAt(0));
        app.waitFor(1000); // /geocode, then back on the map
        tap("btnPickThisLocation");
        assertTrue(app.current() instanceof CreateTaskActivity);
        assertEquals("Test Road 9, 10997 Berlin", app.text("metAddress"));
    }

    /** On the address screen: searches "test road" and picks its first result. */
    private void pickSearchedTestRoad() {
        tap("tvAddress");
        app.type("etSearch", "test road");
        app.waitFor(1500); // the search waits 0.8 s after the last keystroke
        app.click(((androidx.recyclerview.widget.RecyclerView) app.view("rvSearchList")).getChildAt(0));
        app.waitFor(1000); // /geocode, then back on the map
        tap("btnPickThisLocation");
    }

    @Test
    public void addressSearchedWhenTheMapFoundNoneCanBePicked() throws Exception {
        openCreateTask();
        tap("btnPickup");
        tap("metAddress");
        // Reflection reaches the store's private places array. The test empties that same array
        // object and later refills it, so the store never holds a different array.
        java.lang.reflect.Field field = app.server.store().getClass().getDeclaredField("places");
        field.setAccessible(true);
        com.google.gson.JsonArray places = (com.google.gson.JsonArray) field.get(app.server.store());
        // The deep copy keeps every place, so it can be put back after the empty lookup.
        com.google.gson.JsonArray all = places.deepCopy();
        while (places.size() > 0) places.remove(0);
        // A touch on the map fragment's view starts a camera move, so the screen looks up the
        // centre again.
        app.touch(((androidx.fragment.app.FragmentActivity) app.current()).getSupportFragmentManager().findFragmentById(R.id.map).getView());
        app.waitFor(1500); // the map settles, and /search_reverse finds no place
        assertEquals("", app.text("tvAddress"));
        // Places are restored before searching, so /search and /geocode find the test place again.
        places.addAll(all);
        pickSearchedTestRoad();
        assertEquals("Test Road 9, 10997 Berlin", app.text("metAddress"));
    }

    @Test
    public void aSavedPickupEditedAndSavedAgainKeepsItsPlaceAndTime() {
        openCreateTask();
        tap("btnPickup");
        tap("metAddress");
        pickSearchedTestRoad();
        // Tomorrow, so the picked date lies in the future.
        java.util.Calendar tomorrow = java.util.Calendar.getInstance();
        tomorrow.add(java.util.Calendar.DATE, 1);
        tap("metDate");
        // The date dialog is answered first and the time dialog after it, in the order the form
        // opens them.
        app.pick(dialog -> ((android.app.DatePickerDialog) dialog).updateDate(tomorrow.get(java.util.Calendar.YEAR),
                tomorrow.get(java.util.Calendar.MONTH), tomorrow.get(java.util.Calendar.DAY_OF_MONTH)));
        app.pick(dialog -> ((android.app.TimePickerDialog) dialog).updateTime(10, 30));
        app.type("metUserName", "Kiosk Mitte");
        tap("btnSaveDetails");
        // Reopens the pickup just saved from the form's task list, to check that it still holds
        // the searched address.
        app.click(((androidx.recyclerview.widget.RecyclerView) app.view("rvTasks")).getChildAt(0)); // the saved pickup's row
        app.waitFor(1000);
        assertEquals("Test Road 9, 10997 Berlin", app.text("metAddress"));
        tap("btnSaveDetails");
        tap("llAddDeliveryPoint");
        app.type("metUserName", "Lena Vogel");
        tap("btnSaveDetails");
        tap("btnCreateOrder");

        JsonObject pickup = app.server.store().taskById(lastId() - 1);
        assertEquals("Kiosk Mitte", pickup.get("job_pickup_name").getAsString());
        assertEquals("52.5", pickup.get("job_pickup_latitude").getAsString()); // Test Road 9's, not the device's
        assertEquals("13.44", pickup.get("job_pickup_longitude").getAsString());
        // %tF gives the day as year-month-day. Only the day, hour and minute are compared, so the
        // seconds and anything after them may vary. Locale.US keeps the digits ASCII.
        String day = String.format(java.util.Locale.US, "%tF 10:30:", tomorrow);
        assertTrue(pickup.get("job_pickup_datetime").getAsString(), pickup.get("job_pickup_datetime").getAsString().startsWith(day));
    }

    @Test
    public void addressPickedByMovingTheMapComesBackToTheForm() {
        openCreateTask();
        tap("btnPickup");
        tap("metAddress");
        // The map is fetched before the touch, so the test can move its camera during the gesture.
        com.google.android.gms.maps.GoogleMap map = map(app.current(), R.id.map);
        android.view.View touch = app.view("map");
        long t = android.os.SystemClock.uptimeMillis();
        // The down event starts a drag. While dragging, the address is cleared and the pick button
        // hidden.
        touch.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 100, 0));
        assertTrue(app.tree(), app.text("tvAddress").isEmpty() && !app.current().findViewById(R.id.btnPickThisLocation).isShown());
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng( // the pan the drag makes
                new com.google.android.gms.maps.model.LatLng(52.5004, 13.4391)));
        // The up event shares down time t and comes 300 ms later, ending the drag.
        touch.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 300, android.view.MotionEvent.ACTION_UP, 400, 300, 0));
        app.waitFor(1500); // settles after 0.5 s still, then /search_reverse of the centre
        assertEquals("Test Road 9, 10997 Berlin", app.text("tvAddress"));
        tap("btnPickThisLocation");
        assertTrue(app.current() instanceof CreateTaskActivity);
        assertEquals("Test Road 9, 10997 Berlin", app.text("metAddress"));
    }

    @Test
    public void directionsToTheTaskAreDrawnOnItsMapAsTheStraightLine() {
        // The fine-location permission is granted so the details screen may use the device's
        // position.
        org.robolectric.Shadows.shadowOf(app.app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.44);
        com.obvalin.location.LocationUtils.saveLocation(app.app, fix); // the device's last fix
        // Opens the first task in the list.
        Activity details = app.openTask(0);
        tap("rlSlide"); // the sheet collapses and shows the map
        app.waitFor(1000);
        java.util.List<com.google.android.gms.maps.model.Polyline> drawn = map(details, R.id.google_map).getPolylines();
        // A single polyline with exactly two points, the device fix and the task's position, so
        // the line is straight and not a routed path.
        assertEquals(1, drawn.size());
        java.util.List<com.google.android.gms.maps.model.LatLng> line = drawn.get(0).getPoints();
        assertEquals(2, line.size());
        assertEquals(52.5, line.get(0).latitude, 1e-5);
        assertEquals(13.44, line.get(0).longitude, 1e-5);
        assertEquals(52.531, line.get(1).latitude, 1e-5);
        assertEquals(13.3847, line.get(1).longitude, 1e-5);
    }

    /** The map of the screen's map fragment. */
    private com.google.android.gms.maps.GoogleMap map(Activity screen, int fragmentId) {
        // A one-element array lets the callback store the map. getMapAsync answers through the
        // main looper, so waitIdle runs before the read, and the result is null if the callback
        // never ran.
        com.google.android.gms.maps.GoogleMap[] map = new com.google.android.gms.maps.GoogleMap[1];
        ((com.google.android.gms.maps.SupportMapFragment) ((androidx.fragment.app.FragmentActivity) screen).getSupportFragmentManager()
                .findFragmentById(fragmentId)).getMapAsync(m -> map[0] = m);
        app.waitIdle();
        return map[0];
    }

    /**
     * Signs in and opens the create-task form. It returns the home activity it started from.
     */
    private Activity openCreateTask() {
        Activity home = app.signIn("agent1@example.com", "secret1");
        Bundle extras = new Bundle(); // as home's startCreateTaskActivity passes it
        extras.putParcelable(FleetInfo.class.getName(), home.getIntent().getExtras().getParcelable(FleetInfo.class.getName()));
        Transition.transitForResult(home, CreateTaskActivity.class, 519, extras);
        assertTrue(app.waitIdle() instanceof CreateTaskActivity);
        app.waitFor(1000);
        return home;
    }

    /**
     * Scans ids 1 to 99999 and keeps the highest one present. It returns 0 for an empty store and
     * never sees ids beyond that range.
     */
    private long lastId() {
        long id = 0;
        for (long i = 1; i < 100000; i++) if (app.server.store().taskById(i) != null) id = i;
        return id;
    }
}
