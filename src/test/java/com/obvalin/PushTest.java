/*
 * Robolectric tests of push handling: pushes are built as JSON and passed straight into
 * MyFirebaseMessagingService.onMessageReceived. Depending on whether the app is showing or has
 * been restarted, a test checks one of these outcomes: the in-app dialog and tone, a posted
 * notification and its actions, or the shown-on-next-open push kept in prefs. Notification actions
 * go through NotificationReceiver, and their effect is read from job_status in the stub server's
 * store. Other tests cover the inbox kept in NotificationOperations and the new-task offers
 * screen. setUp clears two statics of the service so that one test's notification manager and
 * channel do not carry over.
 */
package com.obvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;
import com.obvalin.activities.NewTaskActivity;
import com.obvalin.database.NotificationOperations;
import com.obvalin.fcm.MyFirebaseMessagingService;
import com.obvalin.model.AppNotification;
import com.obvalin.receiver.NotificationReceiver;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Pushes, the notification inbox and new-task offers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class PushTest {

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        // a static the sandbox keeps from the previous test (the test application clears the click guard)
        MyFirebaseMessagingService.notificationManager = null;
        // Cleared together with notificationManager, so a fresh channel is built for this test.
        MyFirebaseMessagingService.notificationChannel = null;
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** The host delivers a push: {"message": json}. */
    private void push(String json) {
        // Each push gets a newly created service, and the test waits for the main looper before
        // checking results.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("message", json).build());
        app.waitIdle();
    }

    /** A task push sent now (d = its UTC creation time). */
    private static String task(int flag, int jobId, int acceptButton, String message) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "{\"flag\":\"" + flag + "\",\"job_id\":" + jobId + ",\"accept_button\":\"" + acceptButton + "\",\"job_type\":\"0\",\"message\":\""
                + message + "\",\"d\":\"" + utc.format(new Date()) + "\",\"timer\":\"0\"}";
    }

    private Notification posted() {
        NotificationManager nm = (NotificationManager) app.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        List<Notification> all = Shadows.shadowOf(nm).getAllNotifications();
        // Exactly one notification must be posted; the single one found is returned.
        assertEquals(1, all.size());
        return all.get(0);
    }

    private String statusOf(long jobId) {
        return app.server.store().task(jobId).get("job_status").getAsString();
    }

    @Test
    public void aTaskUpdateInTheForegroundPlaysTheToneShowsTheDialogIsStoredAndCountedOnHome() {
        Uri tone = Uri.parse("android.resource://" + app.app.getPackageName() + "/" + R.raw.notification);
        // The tone URI is registered with a 2000 ms duration so the shadow MediaPlayer can load
        // it; the create listener records every player, and exactly one is expected.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.app, tone), new ShadowMediaPlayer.MediaInfo(2000, 0));
        List<MediaPlayer> played = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(player));
        app.signIn("agent1@example.com", "secret1");
        push(task(6, 1001, 0, "Task details changed"));

        assertTrue(app.tree(), app.shows("1001: Task details changed"));
        assertEquals(1, played.size());
        assertEquals(1, new NotificationOperations(app.app).getAllNotifications().size());
        app.click("rlExit");
        assertFalse(app.shows("1001: Task details changed"));
        // After the dialog is closed, home must count the stored push as one notification.
        assertEquals("1", app.text("tvNotificationsCount"));
    }

    @Test
    public void aDeletedTaskInTheBackgroundPostsANotificationThatOpensTheLauncher() {
        app.signIn("agent1@example.com", "secret1");
        // Restarting before the push is how these tests put the app in the background, so the push
        // is posted as a system notification rather than shown in a dialog.
        app.restart();
        push(task(4, 1001, 3, "Task deleted"));

        Notification n = posted();
        assertEquals("Task deleted", Shadows.shadowOf(n).getContentText().toString());
        NotificationManager nm = app.app.getSystemService(NotificationManager.class);
        // The channel's sound must be the app's notification resource, matched by the resource id
        // at the end of the URI.
        assertTrue(nm.getNotificationChannel(n.getChannelId()).getSound().toString().endsWith("/" + R.raw.notification));
        Intent open = Shadows.shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LauncherActivity.class.getName(), open.getComponent().getClassName());
        // With accept_button "3", no actions are expected on the notification.
        assertEquals(0, n.actions == null ? 0 : n.actions.length);
        assertEquals(1, new NotificationOperations(app.app).getAllNotifications().size());
    }

    @Test
    public void theNotificationsAcceptActionAcceptsTheTaskOnTheServer() {
        app.signIn("agent1@example.com", "secret1");
        app.restart();
        push(task(2, 1001, 1, "Task reassigned to you"));

        Notification n = posted();
        // With accept_button "1", the notification carries two actions: Accept first, then
        // Decline.
        assertEquals(2, n.actions.length);
        assertEquals("Decline", n.actions[1].title.toString());
        Intent accept = Shadows.shadowOf(n.actions[0].actionIntent).getSavedIntent();
        // The receiver is called directly with the saved Accept intent; the task must reach status
        // "7" and the notification must be removed.
        new NotificationReceiver().onReceive(app.app, accept);
        app.waitIdle();
        assertEquals("7", statusOf(1001));
        assertTrue(Shadows.shadowOf(app.app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void withTwoNotificationsShownEachAcceptActsOnItsOwnTask() throws Exception {
        app.signIn("agent1@example.com", "secret1");
        app.restart();
        push(task(2, 1001, 1, "Task reassigned to you"));
        push(task(2, 1003, 1, "Task reassigned to you"));
        org.robolectric.shadows.ShadowNotificationManager nm = Shadows.shadowOf(app.app.getSystemService(NotificationManager.class));
        assertEquals(2, nm.getAllNotifications().size());

        // PendingIntents that differ only in extras count as the same. This test therefore checks
        // that the first notification's Accept still acts on task 1001 after the second push. The
        // notifications are looked up by their job ids.
        nm.getNotification(1001).actions[0].actionIntent.send(); // Accept on the first, as the system hands it on
        app.waitIdle();
        assertEquals("7", statusOf(1001));
        assertEquals("0", statusOf(1003));
        assertEquals(null, nm.getNotification(1001));
        assertEquals("Accept", nm.getNotification(1003).actions[0].title.toString());
    }

    @Test
    public void theInboxListsStoredNotificationsAndClearsThem() {
        app.signIn("agent1@example.com", "secret1");
        app.restart();
        // The JSON holds a single closing brace, so this replace adds one "m" field at its end.
        push(task(6, 1001, 3, "Task details changed").replace("}", ",\"m\":\"Gate code|4711\"}"));
        push(task(4, 1003, 3, "Task deleted"));
        app.launch();
        app.waitFor(2000);
        app.click("rlExit"); // the last stored push shows as the app opens
        app.click("llBurgerButton");
        Activity inbox = app.click("rlNotifications");

        assertTrue(app.tree(), inbox instanceof NotificationsActivity);
        assertTrue(app.tree(), app.shows("Deleted"));
        assertTrue(app.tree(), app.shows("Updated"));
        // The entry at index 0 must be the first push, with its "m" value kept as its additional
        // fields.
        assertEquals("Gate code|4711", new NotificationOperations(app.app).getAllNotifications().get(0).getAdditionalFields());
        app.click("tvClearNotifications");
        app.click("btnConfirm");
        assertEquals(0, new NotificationOperations(app.app).getAllNotifications().size());
        assertTrue(app.tree(), app.shows("No notifications for now"));
        assertTrue(app.tree(), app.click("llCloseMenu") instanceof HomeActivity);
    }

    @Test
    public void anAcceptedOfferJoinsTheDaysTasks() {
        app.signIn("agent1@example.com", "secret1");
        app.waitFor(3000);
        Activity offers = app.click("btnNewOrder");
        assertTrue(app.tree(), offers instanceof NewTaskActivity);
        assertTrue(app.tree(), app.shows("Sara Braun, Mock Boulevard 2, 10719 Berlin"));
        app.click("llAccept");
        Activity home = app.waitFor(1000);
        org.robolectric.shadows.ShadowActivity result = Shadows.shadowOf(offers);
        // The offers screen's result code and data are handed to home by hand, as the finished
        // screen's result.
        Shadows.shadowOf(home).receiveResult(new Intent(home, NewTaskActivity.class), result.getResultCode(), result.getResultIntent());
        app.waitFor(1500);

        assertEquals("7", statusOf(1008));
        // Accepting the offer must set task 1008 to status "7" and assign it to fleet "101".
        assertEquals("101", app.server.store().task(1008L).get("fleet_id").getAsString());
        assertTrue(app.tree(), home instanceof HomeActivity);
        androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) app.view("recyclerview");
        // Scrolling to the last row makes the list bind it, so its text can appear in the tree.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        app.waitIdle();
        assertTrue(app.tree(), app.tree().contains("Sara Braun, Mock Boulevard 2"));
    }

    @Test
    public void aPushSavedWhileAwayShowsWhenTheAppOpensAgain() {
        app.signIn("agent1@example.com", "secret1");
        app.restart();
        push(task(6, 1001, 3, "Task details changed"));
        // The push is kept in prefs while the app is away; showing it on the next launch must
        // remove it.
        assertTrue(AppNotification.isAvailableInPrefs(app.app));

        app.launch();
        app.waitFor(2000);
        assertTrue(app.tree(), app.shows("1001: Task details changed"));
        assertFalse(AppNotification.isAvailableInPrefs(app.app));
    }

    @Test
    public void theAppOpenedAfterANewTaskPushInTheBackgroundListsTheOfferAndAcceptsItByTouch() {
        app.signIn("agent1@example.com", "secret1");
        app.waitFor(3000);
        app.restart();
        // A "jobs" list holding task 1008 is added to the new-task push.
        push(task(1, 1008, 1, "New task").replace("}", ",\"jobs\":[{\"job_id\":1008}]}"));
        // The notification's content intent is kept so the app can later be opened from it.
        Intent body = Shadows.shadowOf(posted().contentIntent).getSavedIntent();

        app.launch(); // from its icon: home, which opens the offers at once
        assertTrue(app.tree(), app.waitFor(3000) instanceof NewTaskActivity);
        assertTrue(app.tree(), app.shows("Sara Braun, Mock Boulevard 2, 10719 Berlin"));
        app.click("llClose"); // the calendar opened at once, before home has a date
        app.click("llDate");
        app.waitFor(1000);
        assertEquals(app.tree(), "3", app.text("tvPendingTasksValue")); // today, highlighted
        // The other day is tomorrow, unless tomorrow is the 1st, in which case it is yesterday;
        // this keeps it in the month shown. On the 31st, tomorrow's day of month is 1, so the 30th
        // is used.
        LocalDate other = LocalDate.now().plusDays(LocalDate.now().plusDays(1).getDayOfMonth() == 1 ? -1 : 1);
        app.click(app.calendarDay(other.getDayOfMonth()));
        app.click("llCloseCalender"); // closed before home's refresh has set its date
        app.click("llDate");
        app.click(app.calendarDay(other.getDayOfMonth()));
        app.click("btnViewTasks");
        app.waitFor(1500);
        // A later day must list one customer and an earlier day another, so the expected text
        // follows the direction chosen above.
        assertTrue(app.tree(), app.shows(other.isAfter(LocalDate.now()) ? "Jonas Klein, Test Street 44, 10405 Berlin" : "Mia Schulz, Specimen Square 8, 10117 Berlin"));
        app.restart();
        // Opening from the notification's intent must lead to home, with the offer waiting on the
        // new-order button.
        app.launch(body);
        assertTrue(app.tree(), app.waitFor(3000) instanceof HomeActivity);
        assertEquals("One new Task", app.text("btnNewOrder"));
        assertTrue(app.tree(), app.click("btnNewOrder") instanceof NewTaskActivity);
        app.click("llAccept");
        app.waitFor(1000);
        assertEquals("7", statusOf(1008));
    }
}
