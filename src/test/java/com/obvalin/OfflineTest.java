/*
 * Runs the app under Robolectric against a stub server and checks work done on task 1001 while
 * offline. A test goes offline by stopping the stub server and clearing the shadow
 * ConnectivityManager's active network. It then checks that the work shows on screen at once and
 * waits in the Realm queue. To come back online, a second StubServer built on the same store
 * listens on the saved port, and the saved NetworkInfo is restored. Assertions read that shared
 * store through app.server.store().
 */
package com.obvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvalin.appdata.Dependencies;
import com.obvalin.database.RealmOperations;
import com.obvalin.testing.AppDriver;
import com.obvalin.testing.TestApp;

import stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Offline work and sync (Realm). */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class OfflineTest {

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        // Set on the stub store for fleet "101" before anything is opened, so the app reads it
        // from its first request.
        app.server.store().setFleetSetting("101", "app_caching", 1);
        // Clearing here means RealmOperations.isPending starts false, so a queue left by an
        // earlier test cannot pass or fail these checks.
        RealmOperations.clearOfflineData(app.app); // the in-memory Realm outlives a test
    }

    @After
    public void tearDown() {
        app.stop();
        // Only tests that come back online create back, so it is null in the others.
        if (back != null) back.stop();
    }

    /**
     * Shares app.server's store and reuses its port, so the app's requests reach the same data the
     * assertions read.
     */
    private StubServer back;
    /**
     * The connection that was active before going offline, kept so network(online) can restore it.
     */
    private android.net.NetworkInfo online;

    /** Offline: accept the bakery pickup, add a note and a photo from the gallery; returns the server's port. */
    private int acceptAndNoteOffline() throws Exception {
        org.robolectric.Shadows.shadowOf(app.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
        // The task is opened while still online; only then are the server and the network cut.
        app.openTask(0);
        // The port is read before stop(), because callers start back on this same port.
        int port = app.server.port();
        app.server.stop();
        online = network(null);
        // Three presses of the positive action; the first test then expects the status label to
        // read "Arrived".
        for (int i = 0; i < 3; i++) app.click("rlPositiveAction");
        app.click("rlAddNote");
        app.type("etCustomFieldValue", "Left at the back door");
        app.click("rlSaveDelete");
        app.click("rlAddImages");
        app.click("btnGallery");
        // A 40x30 JPEG in the cache dir is handed back as the result of the activity the screen
        // started for result, as a gallery pick would be.
        java.io.File file = new java.io.File(app.app.getCacheDir(), "picked.jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        org.robolectric.shadows.ShadowActivity host = org.robolectric.Shadows.shadowOf(app.current());
        host.receiveResult(host.getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(file)));
        app.waitIdle();
        app.type("etCaptions", "Parcel at the door");
        app.click("fabSend");
        return port;
    }

    /** The device's connection: null when offline. */
    private android.net.NetworkInfo network(android.net.NetworkInfo info) {
        android.net.ConnectivityManager cm = app.app.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkInfo was = cm.getActiveNetworkInfo();
        // The previous value is returned, so network(null) both cuts the connection and yields the
        // value that restores it.
        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(info);
        return was;
    }

    private String status() {
        // Reads the server store, not the app, so it shows only what has been synced.
        return app.server.store().task(1001).get("job_status").getAsString();
    }

    @Test
    public void offlineAStatusChangeANoteAndAPhotoShowAtOnceAndAreQueued() throws Exception {
        acceptAndNoteOffline();

        assertEquals(app.tree(), "Arrived", app.text("tvTaskStatus"));
        assertTrue(app.tree(), app.tree().contains("Left at the back door"));
        assertTrue(app.tree(), app.view("imgSnapshot").isShown());
        assertTrue(RealmOperations.isPending(app.app));
        // Status "0" and an empty task_history show that nothing reached the server while offline.
        assertEquals("0", status());
        assertEquals("[]", app.server.store().task(1001).getAsJsonArray("task_history").toString());
    }

    @Test
    public void backOnlineTheQueueSyncsAndTheServerMatches() throws Exception {
        back = new StubServer(app.server.store()).listen(acceptAndNoteOffline());
        // A signature is added offline as well, so the sync must also carry signature_image_added.
        app.click("rlAddSignature");
        app.sign();
        app.click("rlUploadSignature");
        // Connectivity returns before the next positive action; after the wait the queue must be
        // empty and the server must show status "2".
        network(online);
        app.click("rlPositiveAction");
        app.waitFor(1000);

        assertFalse(RealmOperations.isPending(app.app));
        String task = app.server.store().task(1001).toString();
        assertTrue(task, task.contains("Left at the back door") && task.contains("Parcel at the door") && task.contains("/files/"));
        assertTrue(task, task.contains("\"image_added\"") && task.contains("\"signature_image_added\""));
        assertEquals("2", status());
    }

    @Test
    public void aCustomFieldAndABarcodeSavedOfflineReachTheServerOnSync() throws Exception {
        // Before the task is opened, the first custom field of task 1002 is copied into task 1001,
        // and the optional field at index 7 is given the value "1".
        com.google.gson.JsonObject fields = app.server.store().task(1001).getAsJsonObject("fields");
        fields.getAsJsonArray("custom_field").add(app.server.store().task(1002).getAsJsonObject("fields").getAsJsonArray("custom_field").get(0).deepCopy());
        fields.getAsJsonArray("app_optional_fields").get(7).getAsJsonObject().addProperty("value", "1"); // barcode
        app.server.store().task(1001).addProperty("job_status", "4");
        app.openTask(0);
        int port = app.server.port();
        app.server.stop();
        online = network(null);
        app.click("rlEdit");
        app.type("etCustomFieldValue", "Dana W.");
        app.click("llEditSave");
        app.click("rlBarCode");
        ((android.widget.TextView) app.view("llBarcode").findViewById(R.id.etCustomFieldValue)).setText("BC-OFFLINE");
        app.click("llSaveDelete");
        back = new StubServer(app.server.store()).listen(port);
        network(online);
        app.click("rlPositiveAction");

        String task = app.server.store().task(1001).toString();
        assertTrue(task, task.contains("\"fleet_data\":\"Dana W.\"") && task.contains("\"barcode_added\""));
    }

    @Test
    public void aTaskDeletedMeanwhileLeavesTheQueueAndTheList() throws Exception {
        back = new StubServer(app.server.store()).listen(acceptAndNoteOffline());
        // While the app is offline, the server sets job_status to "10". After the sync, the queue
        // must be empty, the list must lose "09:00 AM", and the note must never reach the server.
        app.server.store().task(1001).addProperty("job_status", "10");
        network(online);
        app.click("rlPositiveAction");
        app.waitFor(1000);

        assertTrue(app.tree(), app.current() instanceof HomeActivity && !app.tree().contains("09:00 AM"));
        assertFalse(RealmOperations.isPending(app.app));
        assertFalse(app.server.store().task(1001).toString().contains("Left at the back door"));
    }

    @Test
    public void logOutWithQueuedWorkSyncsItBeforeLoggingOut() throws Exception {
        back = new StubServer(app.server.store()).listen(acceptAndNoteOffline());
        // The test leaves the task screen and comes back online, then logs out through the side
        // menu. Both the note and the caption must still be on the server afterwards, with status
        // "4".
        app.back();
        network(online);
        app.click("tvTutorialSkip");
        app.click("llBurgerButton");
        app.click("llProfile");
        app.click("tvLogout");
        app.click("btnConfirm");
        app.waitFor(2000);

        assertTrue(app.tree(), app.current() instanceof LauncherActivity);
        String task = app.server.store().task(1001).toString();
        assertTrue(task, task.contains("Left at the back door") && task.contains("Parcel at the door"));
        assertEquals("4", status());
    }

    @Test
    public void logOutClearsTheTasksKeptOffline() {
        app.signIn("agent1@example.com", "secret1");
        // Signing in with caching on stores task 1001 in Realm; logging out must remove it and
        // clear the access token.
        assertNotNull(RealmOperations.getTaskViaId(app.app, "1001"));

        app.waitFor(1000);
        app.click("tvTutorialSkip");
        app.click("llBurgerButton");
        app.click("llProfile");
        app.click("tvLogout");
        app.click("btnConfirm");

        assertTrue(app.tree(), app.current() instanceof LauncherActivity);
        assertTrue(Dependencies.getAccessToken(app.app).isEmpty());
        assertNull(RealmOperations.getTaskViaId(app.app, "1001"));
    }
}
