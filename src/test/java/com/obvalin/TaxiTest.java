/*
 * Drives a driver account's taxi ride, task 1012, on the taxi screen and on the ride-completed
 * page, checking both the view tree and the status code stored on the fake server. A ride already
 * in progress sends the driver straight to the taxi screen after sign-in. A new ride is accepted,
 * started only after the correct four-digit code, and then arrives. Completion shows an invoice
 * page whose back button leads home. As in the details tests, act clicks and settle waits for the
 * loading label to hide, because the status change follows a location upload on another thread.
 */
package com.obvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;

import com.obvalin.activities.TaxiActivity;
import com.obvalin.activities.RideCompletedWebView;
import com.obvalin.testing.AppDriver;
import com.obvalin.testing.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** Taxi rides on the taxi screen, and the ride-completed page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class TaxiTest {

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private String statusOf(long jobId) {
        return app.server.store().task(jobId).get("job_status").getAsString();
    }

    /** Clicks, then waits out the status change (it runs after the location upload, on another thread). */
    private Activity act(String id) {
        app.click(id);
        return settle();
    }

    private Activity settle() {
        for (int i = 0; i < 100; i++) {
            Activity a = app.waitIdle();
            android.view.View busy = a.findViewById(R.id.tvLoadingText);
            if (busy == null || !busy.isShown()) return a;
            app.waitFor(100);
        }
        return app.current();
    }

    private void typeOtp(String otp) {
        // Types one character into each of etOTP1 to etOTP4, so "4321" puts 4, 3, 2 and 1 in
        // order; the string needs at least four characters.
        for (int i = 0; i < 4; i++) app.type("etOTP" + (i + 1), otp.substring(i, i + 1));
        settle();
    }

    @Test
    public void anOnDutyDriverWithARideInProgressLandsOnTheTaxiScreen() {
        // With the ride stored as started, sign-in alone lands on the taxi screen, which offers
        // Arrive next.
        app.server.store().task(1012L).addProperty("job_status", "1");
        Activity a = app.signIn("driver3@example.com", "secret3");

        assertTrue(app.tree(), a instanceof TaxiActivity);
        assertEquals("1012", app.text("tvTaskId"));
        assertEquals("Started", app.text("tvTaskStatus"));
        assertEquals("Arrive", app.text("tvPositiveAction"));
    }

    @Test
    public void aRideFromHomeIsAcceptedStartedWithTheRidersOtpAndArrives() {
        app.signIn("driver3@example.com", "secret3");
        app.waitFor(1000);
        Activity a = app.click("rlTask");
        assertTrue(app.tree(), a instanceof TaxiActivity);
        assertEquals("Nina Lang", app.text("tvName"));
        act("rlPositiveAction");
        assertEquals("7", statusOf(1012));

        // Starting the ride opens the code entry without an error yet, with its label laid out
        // above the first box.
        act("rlPositiveAction");
        assertFalse(app.tree(), app.shows("Wrong otp"));
        assertTrue(app.view("tv_otp_label").getBottom() <= app.view("etOTP1").getTop());
        // A wrong code leaves the ride accepted and clears the first box; "4321" is then accepted
        // and starts the ride.
        typeOtp("1111");
        assertEquals("the wrong code is refused", "7", statusOf(1012));
        assertEquals("", app.text("etOTP1"));
        typeOtp("4321");
        assertEquals("1", statusOf(1012));
        assertEquals("Started", app.text("tvTaskStatus"));
        act("rlPositiveAction");
        assertEquals("4", statusOf(1012));
        assertEquals("Arrived", app.text("tvTaskStatus"));
    }

    @Test
    public void completingTheRideShowsItsInvoiceAndBackGoesHome() {
        // A stored arrived status makes sign-in land on the taxi screen, so the positive action
        // completes the ride.
        app.server.store().task(1012L).addProperty("job_status", "4");
        app.signIn("driver3@example.com", "secret3");
        Activity a = act("rlPositiveAction");

        assertEquals("2", statusOf(1012));
        assertTrue(app.tree(), a instanceof RideCompletedWebView);
        assertEquals("Ride completed", app.text("tvTitle"));
        // Reads the HTML the invoice WebView was given through loadDataWithBaseURL.
        String html = Shadows.shadowOf((WebView) app.view("webViewInvoice")).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Invoice for task 1012") && html.contains("Nina Lang"));
        a = app.click("llBack");
        assertTrue(app.tree(), a instanceof HomeActivity);
    }
}
