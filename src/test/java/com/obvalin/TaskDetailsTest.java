/*
 * Walks tasks from the home list through the details screen against a fake server, checking each
 * step both by the on-screen label and by the job_status code the server stored. In these tests
 * accept stores "7", start "1", arrive "4", complete "2", decline "8" and fail "9". The status
 * change runs after a location upload on another thread, so act clicks and then settle polls until
 * the loading label is gone before anything is asserted. openTask(row) opens a home row: row 0 is
 * task 1001, row 1 is the delivery 1002 and row 2 is task 1003. Each test seeds the server store
 * first, because the screen reads task and fleet settings when it opens.
 */
package com.obvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.activities.RelatedTaskActivity;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.activities.TaskEarningDetailsActivity;
import com.obvalin.database.RealmOperations;
import com.obvalin.services.DownloadService;
import com.obvalin.testing.AppDriver;
import com.obvalin.testing.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** A task's details, moving it along, its menu, related tasks, contact, export and earnings. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class TaskDetailsTest {

    /**
     * Created fresh before each test and stopped after it, so store changes made by one test do
     * not carry into the next.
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

    /**
     * Reads the raw status code from the fake server's store, independent of what the screen
     * shows.
     */
    private String statusOf(long jobId) {
        return app.server.store().task(jobId).get("job_status").getAsString();
    }

    private Activity openTask(int row) {
        return app.openTask(row);
    }

    /** Clicks, then waits out the status change (it runs after the location upload, on another thread). */
    private Activity act(String id) {
        app.click(id);
        return settle();
    }

    /**
     * Polls up to 100 times, each time waiting for idle and then 100 ms more while tvLoadingText
     * is shown, so the longest wait is about ten seconds. It returns as soon as the label is
     * absent or hidden; if it never hides, the current activity is returned anyway so the
     * following assertions can report the state.
     */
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
        // Paired by index: click i must show shown[i] and store stored[i], for example the second
        // click gives "Started" and "1".
        String[] shown = {"Accepted", "Started", "Arrived"};
        String[] stored = {"7", "1", "4"};
        for (int i = 0; i < shown.length; i++) {
            act("rlPositiveAction");
            assertEquals(app.tree(), shown[i], app.text("tvTaskStatus"));
            assertEquals(stored[i], statusOf(1001));
        }
        // The fourth click completes the pickup and opens the earnings screen instead of staying
        // on the details screen.
        Activity a = act("rlPositiveAction");

        assertEquals("2", statusOf(1001));
        assertTrue(app.tree(), a instanceof TaskEarningDetailsActivity);
        app.click("btnContinue");
        // Continuing from the earnings screen opens the next task, the related delivery 1002.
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
        // The second click would start the delivery, but its pickup 1001 is not done, so the
        // status stays "7" and a refusal dialog appears instead.
        act("rlPositiveAction");

        assertEquals("7", statusOf(1002));
        assertTrue(app.tree(), app.tree().contains("\"Pickup not completed First\""));
        // The dialog's confirm button opens the pickup task that has to be finished first.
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
        // After accepting, the negative action in the options opens a list of fail reasons, which
        // the next steps use.
        act("rlPositiveAction");
        app.click("rlMoreOptions");
        act("btnNegativeAction");
        RecyclerView reasons = (RecyclerView) app.view("dialog_radio_buttons_rv_list");
        // Child 1 of the reason list is the one stored as "Wrong address".
        app.click(reasons.getChildAt(1));
        act("dialog_radio_buttons_btn_ok");
        assertEquals("9", statusOf(1001));
        assertEquals("Wrong address", app.server.store().task(1001L).get("reason").getAsString());
    }

    @Test
    public void failingADeliveryBeforeItsPickupWithATypedReasonClosesTheReasons() {
        openTask(1);
        act("rlPositiveAction");
        app.click("rlMoreOptions");
        act("btnNegativeAction");
        RecyclerView reasons = (RecyclerView) app.view("dialog_radio_buttons_rv_list");
        // The reason typed under Other goes with the fail request, but the delivery is still
        // refused because its pickup is not done.
        app.click(reasons.getChildAt(reasons.getChildCount() - 1)); // Other
        app.type("etOther", "Gate locked");
        act("dialog_radio_buttons_btn_ok");
        assertTrue(app.tree(), app.tree().contains("\"Pickup not completed First\""));
        // The reason dialog's OK button is gone from the tree, so the reason list was closed when
        // the refusal appeared.
        assertTrue(app.tree(), !app.tree().contains("#dialog_radio_buttons_btn_ok"));
        assertEquals("7", statusOf(1002));
    }

    @Test
    public void aMissingMandatoryFieldStopsCompletion() {
        openTask(2);
        // Three clicks bring task 1003 to arrived; the fourth, completion, is stopped by the
        // missing mandatory field.
        for (int i = 0; i < 3; i++) act("rlPositiveAction");
        assertEquals("4", statusOf(1003));

        act("rlPositiveAction");
        assertTrue(app.tree(), app.shows("Please fill in these mandatory fields"));
        assertEquals("4", statusOf(1003));
    }

    @Test
    public void outsideTheSuccessRadiusTheTaskCannotBeCompleted() {
        // The 100 m radius is put on the task before it is opened, so the screen works with it,
        // and completion is refused while the status stays arrived.
        app.server.store().task(1001L).addProperty("successful_radius", 100);
        openFirstTask();
        for (int i = 0; i < 4; i++) act("rlPositiveAction");

        assertTrue(app.tree(), app.tree().contains("You should be in range of 100m"));
        assertEquals("4", statusOf(1001));
        assertEquals("Arrived", app.text("tvTaskStatus"));
    }

    @Test
    public void aWrongDeliveryBarcodeLeavesTheCompleteButtonUsable() {
        // Three settings together make completion require a scan: the fleet's automatic_barcode
        // flag, the expected code and the task's verify_barcode_at_delivery flag.
        app.server.store().fleetInfo("101").addProperty("automatic_barcode", 1);
        app.server.store().task(1001L).addProperty("barcode", "PKG-1001");
        app.server.store().task(1001L).getAsJsonObject("fields").addProperty("verify_barcode_at_delivery", 1);
        openFirstTask();
        for (int i = 0; i < 4; i++) act("rlPositiveAction");
        assertTrue(app.tree(), app.current() instanceof com.obvalin.activities.CustomScannerActivity);
        // A code different from PKG-1001 is returned from the scanner, as a user scanning the
        // wrong parcel would.
        app.current().setResult(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "PKG-9999"));
        app.current().finish();
        settle();

        assertTrue(app.tree(), app.tree().contains("Invalid barcode"));
        // After the refusal the complete button is shown and the loader is hidden, so the driver
        // can try again.
        assertTrue(app.tree(), app.view("rlPositiveAction").isShown() && !app.current().findViewById(R.id.tvLoadingText).isShown());
        assertEquals("4", statusOf(1001));
    }

    @Test
    public void theMenuChangesTheStatusAsTheAdminWould() {
        // One rule with action_type 1 and change_job_status 1 is what makes "Change status" appear
        // in this fleet's menu.
        app.server.store().fleetInfo("101").add("rule_definitions", com.google.gson.JsonParser.parseString("[{\"action_type\":1,\"change_job_status\":1}]"));
        openFirstTask();
        app.click("ivMoreOptions");
        app.clickText("Change status");
        RecyclerView statuses = (RecyclerView) app.view("dialog_buttons_rv_list");
        // Child 3 of the status list is the one stored as "1" and shown as "Started".
        app.click(statuses.getChildAt(3));
        Activity a = app.click("dialog_buttons_btn_ok");

        assertEquals("1", statusOf(1001));
        assertEquals(app.tree(), "Started", app.text("tvTaskStatus"));
    }

    @Test
    public void relatedTasksListTheGroupAndOpenTheChosenOne() {
        // Giving task 1007 the same relationship value adds it to 1001's group, which then lists
        // three tasks.
        app.server.store().task(1007L).addProperty("pickup_delivery_relationship", "rel-1001");
        openFirstTask();
        app.click("ivMoreOptions");
        Activity a = app.clickText("Go to related tasks");

        assertTrue(app.tree(), a instanceof RelatedTaskActivity);
        RecyclerView list = a.findViewById(R.id.recyclerview);
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(app.tree(), app.shows("11:00 AM - Delivery  Assigned"));
        // Scrolling and waiting for idle first makes sure position 2 has a laid-out view, since
        // findViewByPosition only finds views that are laid out.
        list.scrollToPosition(2);
        app.waitIdle();
        a = app.click(list.getLayoutManager().findViewByPosition(2).findViewById(R.id.rlTask));
        assertTrue(app.tree(), a instanceof TaskDetailsActivity);
        assertEquals("1007", app.text("tvTaskId"));
        assertEquals("Collect returned goods", app.text("tvDescription"));
    }

    @Test
    public void navigateHandsTheAddressToAMapsAppAndCallDialsOrAsksForAMaskedCall() {
        android.content.pm.PackageInfo maps = new android.content.pm.PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        // A maps package is installed in the shadow package manager so the navigation intent can
        // target it.
        Shadows.shadowOf(app.app.getPackageManager()).installPackage(maps);
        openFirstTask();
        app.click("rlAddress");
        Activity a = app.current();
        app.touch(app.view("tvNegativeAction"));
        Intent nav = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", nav.getPackage());
        // The address goes out as a google.navigation query with the task's coordinates.
        assertTrue(nav.getDataString(), nav.getDataString().startsWith("google.navigation:q=52.531,13.3847"));

        act("rlPositiveAction");
        app.waitFor(1000);
        a = app.current();
        app.touch(a.findViewById(R.id.rlCall));
        Intent dial = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // A plain task dials the customer's number through ACTION_DIAL.
        assertTrue(dial.getDataString(), dial.getDataString().startsWith("tel:") && dial.getDataString().contains("5550101"));

        // Turning on masking for 1003 makes its call button ask the server for a masked call
        // instead of dialing; the request shows the message and is recorded as masked_call in the
        // task history.
        app.server.store().task(1003L).addProperty("has_masking", 1);
        app.back();
        app.waitFor(1000);
        RecyclerView list = app.current().findViewById(R.id.recyclerview);
        list.scrollToPosition(2);
        app.waitIdle();
        app.click(list.getLayoutManager().findViewByPosition(2).findViewById(R.id.rlTask));
        act("rlPositiveAction");
        app.waitFor(1000);
        app.click("rlCall");
        assertTrue(app.tree(), app.shows("You will get a call shortly that connects you to the customer"));
        assertTrue(app.server.store().task(1003L).get("task_history").toString().contains("masked_call"));
    }

    @Test
    public void theTaskExportsAsAPdfAndItsEarningsTakeTheCustomersRating() {
        // Read storage permission is granted so the export goes ahead and starts the download
        // service.
        Shadows.shadowOf(app.app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        app.server.store().task(1001L).getAsJsonObject("fields").addProperty("is_rating_comment_enabled", 1);
        openFirstTask();
        app.click("ivMoreOptions");
        app.clickText("Export task");
        Intent download = Shadows.shadowOf(app.app).getNextStartedService();
        // Other services may have been started first, so they are skipped until DownloadService's
        // intent is found.
        while (!download.getComponent().getClassName().equals(DownloadService.class.getName())) {
            download = Shadows.shadowOf(app.app).getNextStartedService();
        }
        String url = download.getStringExtra("download_path");
        assertTrue(url, url.startsWith(app.server.url() + "files/") && url.endsWith("task-1001.pdf"));
        app.snackbarGone(); // "File downloading", over the action row

        // Four clicks complete the task; the rating set on the earnings screen is sent on continue
        // and must reach both the server and the local Realm copy.
        for (int i = 0; i < 4; i++) act("rlPositiveAction");
        assertTrue(app.tree(), app.current() instanceof TaskEarningDetailsActivity);
        ((android.widget.RatingBar) app.view("rbUserRating")).setRating(4);
        app.click("btnContinue");
        assertEquals(4.0, app.server.store().task(1001L).get("customer_rating").getAsDouble(), 0.001);
        assertEquals("kept with the task", 4.0, RealmOperations.getTaskViaId(app.app, "1001").getCustomer_rating(), 0.001);
    }
}
