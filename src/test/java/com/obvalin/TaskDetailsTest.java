package com.obvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.activities.TaskEarningDetailsActivity;
import com.obvalin.appdata.Dependencies;
import com.obvalin.model.userdata.RuleDefinationLocal;
import com.obvalin.model.userdata.RuleDefinition;
import com.obvalin.testing.AppDriver;
import com.obvalin.testing.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;

/** Issue 11: a task's details, moving it along, its menu, related tasks, contact, export and earnings. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class TaskDetailsTest {

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        // Utils' click guard keeps the last click's time across tests, while each test's clock starts again.
        java.lang.reflect.Field last = com.obvalin.utility.Utils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.set(null, 0L);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private String statusOf(long jobId) {
        return app.server.store().task(jobId).get("job_status").getAsString();
    }

    /** Signs in as agent1 and opens a row of home's list: 0 the bakery pickup 1001, 1 its delivery 1002, 2 the visit 1003. */
    private Activity openTask(int row) {
        app.signIn("agent1@example.com", "secret1");
        app.waitFor(1000);
        RecyclerView list = app.current().findViewById(R.id.recyclerview);
        list.scrollToPosition(row);
        app.waitIdle();
        list.getLayoutManager().findViewByPosition(row).findViewById(R.id.rlTask).performClick();
        return app.waitIdle();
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

    private Activity openFirstTask() {
        return openTask(0);
    }

    @Test
    public void aTaskFromHomeShowsItsCustomerAddressTimeStatusAndDescription() {
        Activity a = openFirstTask();

        assertTrue(app.tree(), a instanceof TaskDetailsActivity);
        assertEquals("Corner Bakery", app.text("tvName"));
        assertEquals("Example Street 12, 10115 Berlin", app.text("tvAddress"));
        assertTrue(app.text("tvTimeAndType"), app.text("tvTimeAndType").startsWith("09:00 am"));
        assertEquals("Assigned", app.text("tvTaskStatus"));
        assertEquals("Collect two boxes of pastries for Dana Weber", app.text("tvDescription"));
    }

    @Test
    public void acceptStartArriveCompleteMovesTheTaskAndHomeShowsItDone() {
        openFirstTask();
        String[] shown = {"Accepted", "Started", "Arrived"};
        String[] stored = {"7", "1", "4"};
        for (int i = 0; i < shown.length; i++) {
            act("rlPositiveAction");
            assertEquals(app.tree(), shown[i], app.text("tvTaskStatus"));
            assertEquals(stored[i], statusOf(1001));
        }
        Activity a = act("rlPositiveAction");

        assertEquals("2", statusOf(1001));
        assertTrue(app.tree(), a instanceof TaskEarningDetailsActivity);
        app.click("btnContinue");
        assertEquals("the delivery comes next", "1002", app.text("tvTaskId"));
        a = app.back();
        assertTrue(app.tree(), a instanceof HomeActivity);
        assertTrue(app.tree(), app.shows("09:00 AM - Pickup  Successful"));
    }

    @Test
    public void aDeliveryBeforeItsPickupIsRefusedAndGoToPickupFetchesThePickup() {
        openTask(1);
        act("rlPositiveAction");
        assertEquals("7", statusOf(1002));
        act("rlPositiveAction");

        assertEquals("7", statusOf(1002));
        assertTrue(app.tree(), app.tree().contains("\"Pickup not completed First\""));
        app.click("btnConfirm");
        assertEquals(app.tree(), "1001", app.text("tvTaskId"));
        assertEquals("Corner Bakery", app.text("tvName"));
    }

    @Test
    public void declineEndsTheTaskOnTheServer() {
        openFirstTask();
        app.click("rlMoreOptions");
        assertEquals("Decline", app.text("btnNegativeAction"));
        act("btnNegativeAction");
        assertEquals("8", statusOf(1001));
    }

    @Test
    public void failWithAChosenReasonEndsTheTaskWithThatReason() {
        openFirstTask();
        act("rlPositiveAction");
        app.click("rlMoreOptions");
        act("btnNegativeAction");
        RecyclerView reasons = (RecyclerView) app.view("dialog_radio_buttons_rv_list");
        reasons.getChildAt(1).performClick();
        act("dialog_radio_buttons_btn_ok");
        assertEquals("9", statusOf(1001));
        assertEquals("Wrong address", app.server.store().task(1001L).get("reason").getAsString());
    }

    @Test
    public void aMissingMandatoryFieldStopsCompletion() {
        openTask(2);
        for (int i = 0; i < 3; i++) act("rlPositiveAction");
        assertEquals("4", statusOf(1003));

        act("rlPositiveAction");
        assertTrue(app.tree(), app.shows("Fields mandatory"));
        assertEquals("4", statusOf(1003));
    }

    @Test
    public void outsideTheSuccessRadiusTheTaskCannotBeCompleted() {
        app.server.store().task(1001L).addProperty("successful_radius", 100);
        openFirstTask();
        for (int i = 0; i < 4; i++) act("rlPositiveAction");

        assertTrue(app.tree(), app.tree().contains("You should be in range of 100m"));
        assertEquals("4", statusOf(1001));
        assertEquals("Arrived", app.text("tvTaskStatus"));
    }

    @Test
    public void theMenuChangesTheStatusAsTheAdminWould() {
        HashMap<Integer, RuleDefinition> rules = new HashMap<>();
        rules.put(1, new Gson().fromJson("{\"action_type\":1,\"change_job_status\":1}", RuleDefinition.class));
        RuleDefinationLocal local = new RuleDefinationLocal();
        local.setMapActionType(rules);
        Dependencies.saveActionType(app.app, local);
        openFirstTask();
        app.click("ivMoreOptions");
        app.clickText("Change status");
        RecyclerView statuses = (RecyclerView) app.view("dialog_buttons_rv_list");
        statuses.getChildAt(3).performClick();
        Activity a = app.click("dialog_buttons_btn_ok");

        assertEquals("1", statusOf(1001));
        assertEquals(app.tree(), "Started", app.text("tvTaskStatus"));
    }
}
