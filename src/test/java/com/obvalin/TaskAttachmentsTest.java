/*
 * Drives the task details screen of an arrived task through the shared base class and checks the
 * outcome in two places: the fake server's stored task and the rendered view tree. Most tests open
 * task 1001, which the base setUp has set to status "4"; the barcode check uses delivery 1002
 * instead. Activity results from the gallery, image editor and scanner come back through handBack,
 * clickReturningResult and scanned, so each must be called while the matching screen is current.
 * New entries are read from the end of task_history, and a delete is expected to empty it, so each
 * test adds only one entry of its kind to an empty history.
 */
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

/** Notes, photos, signature and barcodes on an arrived task. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class TaskAttachmentsTest extends TaskDetailsTestBase {

    @Test
    public void noteIsTypedSavedAndDeletedAndAnEmptyOneIsRefused() throws Exception {
        openTask();
        // The second click on the same button submits the still-empty note, and the screen answers
        // with the refusal prompt checked next.
        app.click("rlAddNote");
        app.click("rlAddNote");
        assertTrue(app.tree(), app.shows("Please enter note value"));
        app.type("etCustomFieldValue", "Left at the back door");
        // The same id saves here and deletes once a note exists, as the click further down relies
        // on.
        app.click("rlSaveDelete");
        // Gives the save request time to reach the fake server before its stored history is read.
        app.waitFor(500);
        // The newest entry is the last one in task_history.
        JsonObject h = history().get(history().size() - 1).getAsJsonObject();
        assertEquals("text_added", h.get("type").getAsString());
        assertEquals("Left at the back door", h.get("description").getAsString());
        assertTrue(app.tree(), app.tree().contains("Left at the back door"));

        app.click("rlSaveDelete");
        app.waitFor(500);
        // Zero entries means the delete removed the note on the server and not just on screen.
        assertEquals(0, history().size());
        assertTrue(app.tree(), !app.tree().contains("Left at the back door"));
    }

    @Test
    public void photoFromTheGalleryIsCaptionedUploadedShownAndDeleted() throws Exception {
        openTask();
        app.click("rlAddImages");
        app.click("btnGallery");
        // Returns RESULT_OK with the cached JPEG to the first started-for-result request whose
        // action is ACTION_PICK, as a gallery app would, and the screen then opens the image
        // editor.
        handBack(i -> Intent.ACTION_PICK.equals(i.getAction()), Activity.RESULT_OK, new Intent().setData(picture()));
        assertTrue(app.tree(), app.current() instanceof com.obvalin.activities.EditImageActivity);
        app.type("etCaptions", "Parcel at the door");
        // Finishing the editor sends its result back to the details screen, which uploads the
        // photo.
        clickReturningResult("fabSend");
        app.waitFor(500);

        JsonObject h = history().get(history().size() - 1).getAsJsonObject();
        assertEquals("image_added", h.get("type").getAsString());
        // The caption is stored in extra_fields, while description holds the uploaded file's URL
        // on the fake server.
        assertEquals("Parcel at the door", h.get("extra_fields").getAsString());
        String url = h.get("description").getAsString();
        assertTrue(url, url.startsWith(app.server.url()) && url.contains("/files/"));

        // The thumbnail opens a zoomable view with the caption; llBack returns to the details
        // screen so the delete controls can be reached.
        app.click("imgSnapshot");
        assertTrue(app.tree(), app.shows("Parcel at the door") && app.tree().contains("TouchImageView"));
        app.click("llBack");
        app.click("llDeleteImage");
        app.click("btnConfirm");
        app.waitFor(500);
        assertEquals(0, history().size());
        // The tree dump marks views by id with "#", so a missing "#imgSnapshot" means no thumbnail
        // is left.
        assertTrue(app.tree(), !app.tree().contains("#imgSnapshot"));
    }

    @Test
    public void twoPhotosAreBothLaidOutInThePhotoList() throws Exception {
        openTask();
        // Two identical picks; counting rvImages children, rather than adapter items, checks that
        // both photos are actually laid out.
        for (int i = 0; i < 2; i++) {
            app.click("rlAddImages");
            app.click("btnGallery");
            handBack(in -> Intent.ACTION_PICK.equals(in.getAction()), Activity.RESULT_OK, new Intent().setData(picture()));
            clickReturningResult("fabSend");
            app.waitFor(500);
        }
        assertEquals(2, ((android.view.ViewGroup) app.view("rvImages")).getChildCount());
    }

    @Test
    public void signatureIsSignedClearedSavedUploadedAndShownWhenTheTaskReopens() throws Exception {
        openTask();
        app.click("rlAddSignature");
        // The pad is signed, reset and checked empty, then signed again so the upload has strokes
        // to send.
        app.sign();
        app.click("tvReset");
        assertTrue(((com.github.gcacace.signaturepad.views.SignaturePad) app.view("spSignaturePad")).isEmpty());
        app.sign();
        app.click("rlUploadSignature");
        app.waitFor(1000);

        JsonObject h = history().get(history().size() - 1).getAsJsonObject();
        assertEquals("signature_image_added", h.get("type").getAsString());
        assertTrue(h.toString(), h.get("description").getAsString().startsWith(app.server.url()));

        // Going back to home and reopening the task checks that the signature is loaded again from
        // the stored upload and not kept from the earlier screen.
        app.back();
        app.click("rlTask");
        app.waitFor(1000);
        assertTrue(app.tree(), app.view("imgSignature").isShown());
        assertTrue(app.tree(), ((android.widget.ImageView) app.view("imgSignature")).getDrawable() != null);
    }

    @Test
    public void barcodesTypedOrScannedAreAddedAndDeleted() throws Exception {
        // Sets value "1" on the "barcode" optional field in the server copy before the task is
        // opened, so the barcode row is available when the screen loads the task.
        for (com.google.gson.JsonElement e : task(1001).getAsJsonObject("fields").getAsJsonArray("app_optional_fields")) {
            if ("barcode".equals(e.getAsJsonObject().get("label").getAsString())) e.getAsJsonObject().addProperty("value", "1");
        }
        openTask();
        app.click("rlBarCode");
        // A typed code is saved by llSaveDelete; the second llSaveDelete click, with the input
        // left empty, leads to a scanner, which scanned() asserts before returning its code.
        app.type("etCustomFieldValue", "BC-TYPED");
        app.click("llSaveDelete");
        app.click("rlBarCode");
        app.click("llSaveDelete");
        scanned("BC-SCANNED");
        app.waitFor(500);
        // barcodes() keeps history order, so the typed code is expected first and the scanned code
        // second.
        assertEquals("[\"BC-TYPED\",\"BC-SCANNED\"]", barcodes().toString());
        assertTrue(app.tree(), app.tree().contains("BC-SCANNED") && app.tree().contains("BC-TYPED"));

        // With two codes listed, this click removes one of them, leaving one history entry and one
        // row in llBarcode.
        app.click("llSaveDelete");
        app.waitFor(500);
        assertEquals(1, barcodes().size());
        assertEquals(1, ((android.view.ViewGroup) app.view("llBarcode")).getChildCount());
    }

    @Test
    public void deliveryBarcodeCheckAcceptsTheRightCodeAndRefusesAWrongOne() throws Exception {
        openDelivery();
        // Lets the delivery's custom fields load before the scan icon is used.
        app.waitFor(1000);
        app.click("scanBarCodeIV");
        scanned("PKG-WRONG");
        // A code that does not match shows both the read-failure and not-verified messages;
        // nothing is verified.
        assertTrue(app.tree(), app.shows(app.app.getString(R.string.could_not_read_barcode)));
        assertTrue(app.tree(), app.shows(app.app.getString(R.string.not_verified)));

        app.waitFor(1000);
        app.click("scanBarCodeIV");
        scanned("PKG-1002-A");
        app.waitFor(500);
        assertTrue(app.tree(), app.shows(app.app.getString(R.string.verified)));
        // fieldData returns the "Parcels" custom field's fleet_data JSON string, where a matching
        // scan is expected to set is_verified to 1.
        String stored = fieldData(1002, "Parcels");
        assertTrue(stored, stored.contains("\"is_verified\":1"));
    }

    @Test
    public void noteOnATaskDeletedMeanwhileIsNotStoredAndTheScreenCloses() throws Exception {
        openTask();
        // The status change is made on the server after the screen has loaded, so saving the note
        // meets a task the server now treats as gone: nothing is stored and the details screen
        // closes.
        task(1001).addProperty("job_status", "10");
        app.click("rlAddNote");
        app.type("etCustomFieldValue", "Too late");
        app.click("rlSaveDelete");
        app.waitFor(500);
        assertEquals(0, history().size());
        assertTrue(app.tree(), !(app.current() instanceof TaskDetailsActivity));
    }
}
