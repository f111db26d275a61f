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

/** Issue 12: notes, photos, signature and barcodes on an arrived task. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class TaskAttachmentsTest {

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        task(1001).addProperty("job_status", "4");
        // the last click of an earlier test is still in the static (Robolectric keeps statics between tests)
        Field lastClick = com.obvalin.utility.Utils.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        lastClick.setLong(null, -1000);
        Shadows.shadowOf(app.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @SuppressWarnings("unchecked")
    private JsonObject task(long id) throws Exception {
        Field f = app.server.store().getClass().getDeclaredField("tasks");
        f.setAccessible(true);
        return ((Map<Long, JsonObject>) f.get(app.server.store())).get(id);
    }

    private JsonArray history() throws Exception {
        return task(1001).getAsJsonArray("task_history");
    }

    private TaskDetailsActivity openTask() {
        app.signIn("agent1@example.com", "secret1");
        app.waitIdle();
        return (TaskDetailsActivity) app.click("rlTask");
    }

    @Test
    public void noteIsTypedSavedAndDeletedAndAnEmptyOneIsRefused() throws Exception {
        openTask();
        app.click("rlAddNote");
        app.click("rlAddNote");
        assertTrue(app.tree(), app.shows("Please enter note value"));
        app.type("etCustomFieldValue", "Left at the back door");
        app.click("rlSaveDelete");
        app.waitFor(500);
        JsonObject h = history().get(history().size() - 1).getAsJsonObject();
        assertEquals("text_added", h.get("type").getAsString());
        assertEquals("Left at the back door", h.get("description").getAsString());
        assertTrue(app.tree(), app.tree().contains("Left at the back door"));

        app.click("rlSaveDelete");
        app.waitFor(500);
        assertEquals(0, history().size());
        assertTrue(app.tree(), !app.tree().contains("Left at the back door"));
    }

    /** As the host would: the result of the activity the screen started (the first matching request) comes back. */
    private Activity handBack(Predicate<Intent> request, int resultCode, Intent data) {
        Activity host = app.current();
        ShadowActivity shadow = Shadows.shadowOf(host);
        ShadowActivity.IntentForResult r;
        do {
            r = shadow.getNextStartedActivityForResult();
        } while (r != null && !request.test(r.intent));
        shadow.receiveResult(r.intent, resultCode, data);
        return app.waitIdle();
    }

    /** Clicks a view of the top activity that finishes it with a result, and hands that result to the one below. */
    private Activity clickReturningResult(String idName) {
        Activity top = app.current();
        app.view(idName).performClick();
        ShadowActivity shadow = Shadows.shadowOf(top);
        int code = shadow.getResultCode();
        Intent data = shadow.getResultIntent();
        app.waitIdle();
        return handBack(i -> i.getComponent() != null && i.getComponent().getClassName().equals(top.getClass().getName()), code, data);
    }

    private Uri picture() throws Exception {
        File file = new File(app.app.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void photoFromTheGalleryIsCaptionedUploadedShownAndDeleted() throws Exception {
        openTask();
        app.click("rlAddImages");
        app.click("btnGallery");
        handBack(i -> Intent.ACTION_PICK.equals(i.getAction()), Activity.RESULT_OK, new Intent().setData(picture()));
        assertTrue(app.tree(), app.current() instanceof com.obvalin.activities.EditImageActivity);
        app.type("etCaptions", "Parcel at the door");
        clickReturningResult("fabSend");
        app.waitFor(500);

        JsonObject h = history().get(history().size() - 1).getAsJsonObject();
        assertEquals("image_added", h.get("type").getAsString());
        assertEquals("Parcel at the door", h.get("extra_fields").getAsString());
        String url = h.get("description").getAsString();
        assertTrue(url, url.startsWith(app.server.url()) && url.contains("/files/"));

        app.click("imgSnapshot");
        assertTrue(app.tree(), app.shows("Parcel at the door") && app.tree().contains("TouchImageView"));
        app.click("llBack");
        app.click("llDeleteImage");
        app.click("btnConfirm");
        app.waitFor(500);
        assertEquals(0, history().size());
        assertTrue(app.tree(), !app.tree().contains("#imgSnapshot"));
    }

    private void sign() {
        android.view.View pad = app.view("spSignaturePad");
        long t = android.os.SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 1; i <= 5; i++) {
            pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, android.view.MotionEvent.ACTION_MOVE, 10 + i * 30, 10 + i * 15, 0));
        }
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 200, android.view.MotionEvent.ACTION_UP, 160, 85, 0));
        app.waitIdle();
    }

    @Test
    public void signatureIsSignedClearedSavedUploadedAndShownWhenTheTaskReopens() throws Exception {
        openTask();
        app.click("rlAddSignature");
        sign();
        app.click("tvReset");
        assertTrue(((com.github.gcacace.signaturepad.views.SignaturePad) app.view("spSignaturePad")).isEmpty());
        sign();
        app.click("rlUploadSignature");
        app.waitFor(1000);

        JsonObject h = history().get(history().size() - 1).getAsJsonObject();
        assertEquals("signature_image_added", h.get("type").getAsString());
        assertTrue(h.toString(), h.get("description").getAsString().startsWith(app.server.url()));

        app.back();
        app.click("rlTask");
        app.waitFor(1000);
        assertTrue(app.tree(), app.view("imgSignature").isShown());
        assertTrue(app.tree(), ((android.widget.ImageView) app.view("imgSignature")).getDrawable() != null);
    }

    private Activity scanned(String code) {
        assertTrue(app.current().getClass().getName(), app.current().getClass().getSimpleName().matches("Capture.*|CustomScanner.*"));
        app.current().finish();
        app.waitIdle();
        return handBack(i -> "com.google.zxing.client.android.SCAN".equals(i.getAction()), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code));
    }

    private JsonArray barcodes() throws Exception {
        JsonArray out = new JsonArray();
        for (com.google.gson.JsonElement e : history()) {
            if ("barcode_added".equals(e.getAsJsonObject().get("type").getAsString())) out.add(e.getAsJsonObject().get("description"));
        }
        return out;
    }

    @Test
    public void barcodesTypedOrScannedAreAddedAndDeleted() throws Exception {
        for (com.google.gson.JsonElement e : task(1001).getAsJsonObject("fields").getAsJsonArray("app_optional_fields")) {
            if ("barcode".equals(e.getAsJsonObject().get("label").getAsString())) e.getAsJsonObject().addProperty("value", "1");
        }
        openTask();
        app.click("rlBarCode");
        app.type("etCustomFieldValue", "BC-TYPED");
        app.click("llSaveDelete");
        app.click("rlBarCode");
        app.click("llSaveDelete");
        scanned("BC-SCANNED");
        app.waitFor(500);
        assertEquals("[\"BC-TYPED\",\"BC-SCANNED\"]", barcodes().toString());
        assertTrue(app.tree(), app.tree().contains("BC-SCANNED") && app.tree().contains("BC-TYPED"));

        app.click("llSaveDelete");
        app.waitFor(500);
        assertEquals(1, barcodes().size());
        assertEquals(1, ((android.view.ViewGroup) app.view("llBarcode")).getChildCount());
    }

    @Test
    public void deliveryBarcodeCheckAcceptsTheRightCodeAndRefusesAWrongOne() throws Exception {
        task(1002).addProperty("job_status", "4");
        app.signIn("agent1@example.com", "secret1");
        app.waitIdle();
        java.util.ArrayList<android.view.View> rows = new java.util.ArrayList<>();
        app.view("recyclerview").findViewsWithText(rows, "Dana Weber", android.view.View.FIND_VIEWS_WITH_TEXT);
        ((android.view.View) rows.get(0).getParent()).findViewById(app.view("rlTask").getId()).performClick();
        app.waitIdle();
        app.waitFor(1000);
        app.click("scanBarCodeIV");
        scanned("PKG-WRONG");
        assertTrue(app.tree(), app.shows(app.app.getString(R.string.could_not_read_barcode)));
        assertTrue(app.tree(), app.shows(app.app.getString(R.string.not_verified)));

        app.waitFor(1000);
        app.click("scanBarCodeIV");
        scanned("PKG-1002-A");
        app.waitFor(500);
        assertTrue(app.tree(), app.shows(app.app.getString(R.string.verified)));
        String stored = fieldData(1002, "Parcels");
        assertTrue(stored, stored.contains("\"is_verified\":1"));
    }

    private String fieldData(long job, String label) throws Exception {
        for (com.google.gson.JsonElement e : task(job).getAsJsonObject("fields").getAsJsonArray("custom_field")) {
            if (label.equals(e.getAsJsonObject().get("label").getAsString())) return e.getAsJsonObject().get("fleet_data").getAsString();
        }
        return null;
    }
}
