package com.obvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.testing.AppDriver;
import com.obvalin.testing.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.Predicate;

/** Steps on the task details screen shared by the attachment and custom-field tests: seed state, results handed back as the host would. */
public abstract class TaskDetailsTestBase {

    protected AppDriver app;

    @After
    public void tearDown() {
        app.stop();
    }
    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        task(1001).addProperty("job_status", "4");
        Shadows.shadowOf(app.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
    }
    @SuppressWarnings("unchecked")
    protected JsonObject task(long id) throws Exception {
        Field f = app.server.store().getClass().getDeclaredField("tasks");
        f.setAccessible(true);
        return ((Map<Long, JsonObject>) f.get(app.server.store())).get(id);
    }
    protected JsonArray history() throws Exception {
        return task(1001).getAsJsonArray("task_history");
    }
    protected TaskDetailsActivity openTask() {
        app.signIn("agent1@example.com", "secret1");
        app.waitIdle();
        return (TaskDetailsActivity) app.click("rlTask");
    }
    /** As the host would: the result of the activity the screen started (the first matching request) comes back. */
    protected Activity handBack(Predicate<Intent> request, int resultCode, Intent data) {
        Activity host = app.current();
        ShadowActivity shadow = Shadows.shadowOf(host);
        ShadowActivity.IntentForResult r;
        do {
            r = shadow.getNextStartedActivityForResult();
        } while (r != null && !request.test(r.intent));
        shadow.receiveResult(r.intent, resultCode, data);
        return app.waitIdle();
    }
    /** Clicks a view of the top activity that finishes it with a result; the driver hands it to the one below. */
    protected Activity clickReturningResult(String idName) {
        return app.click(idName);
    }
    protected Uri picture() throws Exception {
        File file = new File(app.app.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }
    protected Activity scanned(String code) {
        assertTrue(app.current().getClass().getName(), app.current().getClass().getSimpleName().matches("Capture.*|CustomScanner.*"));
        app.current().setResult(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        app.current().finish();
        return app.waitIdle();
    }
    protected JsonArray barcodes() throws Exception {
        JsonArray out = new JsonArray();
        for (com.google.gson.JsonElement e : history()) {
            if ("barcode_added".equals(e.getAsJsonObject().get("type").getAsString())) out.add(e.getAsJsonObject().get("description"));
        }
        return out;
    }
    protected String fieldData(long job, String label) throws Exception {
        for (com.google.gson.JsonElement e : task(job).getAsJsonObject("fields").getAsJsonArray("custom_field")) {
            if (label.equals(e.getAsJsonObject().get("label").getAsString())) return e.getAsJsonObject().get("fleet_data").getAsString();
        }
        return null;
    }

    /** The arrived delivery task 1002 (with the custom fields), opened from its row on home. */
    protected void openDelivery() throws Exception {
        openDelivery("4");
    }

    /** The delivery task 1002 at that status, opened from its row on home. */
    protected void openDelivery(String status) throws Exception {
        task(1002).addProperty("job_status", status);
        app.signIn("agent1@example.com", "secret1");
        app.waitIdle();
        java.util.ArrayList<android.view.View> rows = new java.util.ArrayList<>();
        app.view("recyclerview").findViewsWithText(rows, "Dana Weber", android.view.View.FIND_VIEWS_WITH_TEXT);
        app.click(rows.get(0));
    }

    /** The custom field view on the details screen whose label shows that name. */
    protected android.view.View field(String name) {
        android.view.ViewGroup list = (android.view.ViewGroup) app.view("llCustomFields");
        for (int i = 0; i < list.getChildCount(); i++) {
            java.util.ArrayList<android.view.View> hits = new java.util.ArrayList<>();
            list.getChildAt(i).findViewsWithText(hits, name, android.view.View.FIND_VIEWS_WITH_TEXT);
            if (!hits.isEmpty()) return list.getChildAt(i);
        }
        throw new AssertionError("no field " + name + "\n" + app.tree());
    }

    /** Clicks a view inside a field, as the user taps it. */
    protected void clickIn(String name, String idName) {
        app.click(field(name).findViewById(app.app.getResources().getIdentifier(idName, "id", app.app.getPackageName())));
    }

    protected void typeIn(String name, String idName, String text) {
        ((android.widget.TextView) field(name).findViewById(app.app.getResources().getIdentifier(idName, "id", app.app.getPackageName()))).setText(text);
        app.waitIdle();
    }
}
