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

/** Issue 20: creating a pickup and delivery chain; the address comes from reverse geocoding. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class CreateTaskTest {

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        java.lang.reflect.Field last = com.obvalin.utility.Utils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, -1_000_000L); // the tap debounce's static outlives the previous test's clock
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private void tap(String id) {
        app.click(id);
        app.waitFor(1000); // the screen ignores taps closer than 0.9 s and animates its panels
    }

    @Test
    public void pickupAndDeliveryChainIsCreatedAndAnEmptyAddressRefused() {
        Activity home = app.signIn("agent1@example.com", "secret1");
        Bundle extras = new Bundle(); // as home's startCreateTaskActivity passes it
        extras.putParcelable(FleetInfo.class.getName(), home.getIntent().getExtras().getParcelable(FleetInfo.class.getName()));
        Transition.transitForResult(home, CreateTaskActivity.class, 519, extras);
        assertTrue(app.waitIdle() instanceof CreateTaskActivity);
        app.waitFor(1000);
        tap("btnPickup");
        String address = app.text("metAddress");
        assertFalse(address.isEmpty()); // from /search_reverse

        int before = app.server.store().taskCount();
        app.type("metAddress", "");
        tap("btnSaveDetails");
        assertTrue(app.tree(), app.tree().contains("#btnSaveDetails"));

        app.type("metAddress", "Sample Square 5, 10178 Berlin");
        app.type("metUserName", "Kiosk Mitte");
        tap("btnSaveDetails");
        tap("llAddDeliveryPoint");
        app.type("metUserName", "Lena Vogel");
        tap("btnSaveDetails");
        tap("btnCreateOrder");

        assertEquals(before + 2, app.server.store().taskCount());
        JsonObject pickup = app.server.store().taskById(lastId() - 1);
        assertEquals("Sample Square 5, 10178 Berlin", pickup.get("job_pickup_address").getAsString());
        assertEquals("101", pickup.get("fleet_id").getAsString());
        assertFalse(app.current() instanceof CreateTaskActivity);
    }

    @Test
    public void addressPickedBySearchComesBackToTheForm() {
        openCreateTask();
        tap("btnPickup");
        tap("metAddress");
        assertTrue(app.current() instanceof com.obvalin.activities.addNewTask.GetAddress);
        tap("tvAddress");
        app.type("etSearch", "test road");
        app.waitFor(1500); // the search waits 0.8 s after the last keystroke
        assertTrue(app.tree(), app.shows("Test Road 9, 10997 Berlin")); // from /search
        ((androidx.recyclerview.widget.RecyclerView) app.view("rvSearchList")).getChildAt(0).performClick();
        app.waitFor(1000); // /geocode, then back on the map
        tap("btnPickThisLocation");
        assertTrue(app.current() instanceof CreateTaskActivity);
        assertEquals("Test Road 9, 10997 Berlin", app.text("metAddress"));
    }

    @Test
    public void directionsAreTheStraightLineBetweenThePoints() {
        Activity home = app.signIn("agent1@example.com", "secret1");
        com.google.android.gms.maps.model.LatLng from = new com.google.android.gms.maps.model.LatLng(52.531, 13.384);
        com.google.android.gms.maps.model.LatLng to = new com.google.android.gms.maps.model.LatLng(52.5, 13.44);
        java.util.List<com.google.android.gms.maps.model.PolylineOptions> drawn = new java.util.ArrayList<>();
        com.obvalin.utility.apis.GAPIDirections.getInstance().getPolyLineOptionsFromDirection(home, from, to,
                new com.obvalin.utility.apis.ApiCallBack<com.google.android.gms.maps.model.PolylineOptions>() {
                    @Override
                    public void onDataObtained(com.google.android.gms.maps.model.PolylineOptions options) {
                        drawn.add(options);
                    }

                    @Override
                    public void onFailure(String error) {
                        throw new AssertionError(error);
                    }
                });
        app.waitFor(1000);
        assertEquals(1, drawn.size());
        java.util.List<com.google.android.gms.maps.model.LatLng> line = drawn.get(0).getPoints();
        assertEquals(2, line.size());
        assertEquals(from.latitude, line.get(0).latitude, 1e-9);
        assertEquals(from.longitude, line.get(0).longitude, 1e-9);
        assertEquals(to.latitude, line.get(1).latitude, 1e-9);
        assertEquals(to.longitude, line.get(1).longitude, 1e-9);
    }

    private Activity openCreateTask() {
        Activity home = app.signIn("agent1@example.com", "secret1");
        Bundle extras = new Bundle(); // as home's startCreateTaskActivity passes it
        extras.putParcelable(FleetInfo.class.getName(), home.getIntent().getExtras().getParcelable(FleetInfo.class.getName()));
        Transition.transitForResult(home, CreateTaskActivity.class, 519, extras);
        assertTrue(app.waitIdle() instanceof CreateTaskActivity);
        app.waitFor(1000);
        return home;
    }

    private long lastId() {
        long id = 0;
        for (long i = 1; i < 100000; i++) if (app.server.store().taskById(i) != null) id = i;
        return id;
    }
}
