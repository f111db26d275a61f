/*
 * Tests the earnings screens under Robolectric through a shared app driver. Each test first runs
 * the helper, which signs in, completes one of today's tasks on the test server and opens
 * earnings. The tests then check the week's chart, the task list and the earning lines of one
 * task. The helper has to come first, because a task only appears in earnings once its status
 * changes have been accepted.
 */
package com.obvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obvalin.activities.EarningDetailsActivity;
import com.obvalin.activities.EarningsActivity;
import com.obvalin.appdata.Dependencies;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.testing.AppDriver;
import com.obvalin.testing.TestApp;
import com.obvalin.utility.Transition;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The week's earnings, one task's earning lines, a completed task in the week. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class EarningsTest {

    /**
     * A new driver is made before each test and stopped after it, so no session or server data
     * carries over between tests.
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

    /** Signs in, completes today's appointment 1003 through the app's client (as the details screen's slider
     *  sends it), then opens earnings as the side menu does. */
    private Activity completeTodaysTaskAndOpenEarnings() throws Exception {
        Activity home = app.signIn("agent1@example.com", "secret1");
        // Sends status 1 and then status 2 for task 1003, in that order, and expects a 200 reply
        // to each; this pair of changes is what the helper means by completing the task.
        for (int status : new int[]{1, 2}) {
            CommonParams p = new CommonParams.Builder().add("access_token", Dependencies.getAccessToken(home))
                    .add("job_id", 1003).add("job_status", status).add("lat", 52.52).add("lng", 13.40).build();
            assertEquals(200, RestClient.getApiInterface(home).changeJobStatus(p.getMap()).execute().body().getStatus());
        }
        // Starts earnings for a result from the signed-in home screen with no extras; waiting
        // until the main looper is idle makes the returned activity the one in front.
        Transition.transitForResult(home, EarningsActivity.class, 534, null);
        return app.waitIdle();
    }

    @Test
    public void completedTaskShowsInTheWeeksChartTotalAndList() throws Exception {
        Activity a = completeTodaysTaskAndOpenEarnings();
        assertTrue(a instanceof EarningsActivity);
        // The amount comes from the server's stored task, so the test does not hard-code it.
        String earned = app.server.store().taskById(1003).get("driver_job_total").getAsString();
        assertTrue(app.tree(), app.shows("ID 1003") && app.shows(earned));
        // java.time numbers Monday as 1, so subtracting 1 gives a bar index from 0 to 6; on a
        // Wednesday the view read is tvBarValue2.
        int today = java.time.LocalDate.now().getDayOfWeek().getValue() - 1;
        assertEquals(Double.parseDouble(earned), Double.parseDouble(app.text("tvBarValue" + today)), 0.001);
        // The bar's date label ends with a line break and the day of the month, e.g. "\n14" on the
        // 14th.
        assertTrue(app.text("tvBarDate" + today).endsWith("\n" + java.time.LocalDate.now().getDayOfMonth()));

        // Next week has no tasks, so the empty message shows; going back a week brings the entry
        // back.
        app.click("tvNextWeek");
        assertTrue(app.tree(), app.shows("All clear"));
        app.click("tvPreWeek");
        assertTrue(app.tree(), app.shows("ID 1003"));
    }

    @Test
    public void taskRowOpensItsEarningLines() throws Exception {
        completeTodaysTaskAndOpenEarnings();
        Activity details = app.click("rlTask");
        assertTrue(details instanceof EarningDetailsActivity);
        assertTrue(app.tree(), app.shows("Base fare") && app.shows("5.00"));
    }
}
