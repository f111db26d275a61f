/*
 * Tests the open-jobs screen for a date, opened the way home's "available" entry opens it, with
 * today's date. The screen lists only that date's jobs. Accepting a job gives it to the signed-in
 * agent, and a declined pair stays gone after a reload from the server. A chosen sort order
 * survives closing the filter panel and resets when cleared. Server state is read directly from
 * the test store to confirm each action.
 */
package com.obvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.obvalin.activities.FreeLancerTaskActivity;
import com.obvalin.testing.AppDriver;
import com.obvalin.testing.TestApp;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Transition;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Open jobs of a date, accept and decline, sort and filter. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class FreelancerTest {

    /**
     * Made again for each test and stopped after it.
     */
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private Activity openJobs() {
        Activity home = app.signIn("agent1@example.com", "secret1");
        Bundle extras = new Bundle(); // as home's "available" entry passes its selected date
        extras.putString("selected_date", DateUtils.getInstance().getTodaysDate("yyyy-MM-dd"));
        // Today's date goes in as "yyyy-MM-dd" under "selected_date"; waiting for idle returns the
        // screen once it is in front.
        Transition.transitForResult(home, FreeLancerTaskActivity.class, 553, extras);
        return app.waitIdle();
    }

    @Test
    public void acceptedJobJoinsTheAgentsTasksAndADeclinedOneLeavesTheList() {
        openJobs();
        assertTrue(app.tree(), app.shows("Tom Krause, Far Lane 1, 14467 Potsdam") && app.shows("Sample Square 5, 10178 Berlin"));
        assertFalse(app.tree(), app.shows("Demo Street 3, 10115 Berlin")); // tomorrow's

        // Accepting sets task 2003's fleet_id to the signed-in agent's 101 and its status to 7 on
        // the server, and the job drops out of the list.
        app.click("llAcceptDelivery");
        assertEquals("101", app.server.store().taskById(2003).get("fleet_id").getAsString());
        assertEquals("7", app.server.store().taskById(2003).get("job_status").getAsString());
        assertFalse(app.tree(), app.shows("Tom Krause, Far Lane 1, 14467 Potsdam"));

        app.click("llDeclinePickAndDel");
        assertTrue(app.tree(), app.shows("All clear"));
        // Picking today again in the date picker fetches the list anew, so the empty result comes
        // from the server and not from local removal; the declined task 2001 is stored with status
        // 6.
        app.click("llDate");
        app.waitFor(700);
        app.click("llToday"); // reloaded from the server: the declined pair stays away
        assertTrue(app.tree(), app.shows("All clear"));
        assertEquals("6", app.server.store().taskById(2001).get("job_status").getAsString());
    }

    @Test
    public void sortingSurvivesClosingTheFiltersAndClears() {
        openJobs();
        // Each 700 ms wait lets the filter panel finish moving before the next click lands on it.
        app.click("llFilterIcon");
        app.waitFor(700);
        app.click("rlSortingTime");
        app.click("btnApplyFilter");
        app.waitFor(700);
        app.click("llFilterIcon");
        app.waitFor(700);
        app.click("llCloseFilters"); // reloads the screen's saved filters
        app.waitFor(700);
        app.click("llFilterIcon");
        app.waitFor(700);
        // The dump containing the time-sort tick's id shows the sort is still selected after the
        // panel was closed and opened again.
        assertTrue(app.tree(), app.tree().contains("#imgSortingTime"));
        app.click("rlClearSorting");
        assertFalse(app.tree(), app.tree().contains("#imgSortingTime"));
        // Clearing sets the saved sorting back to 0.
        assertEquals(0, com.obvalin.appdata.Dependencies.getFreeLanceFilters(app.current()).getTaskSorting());
    }
}
