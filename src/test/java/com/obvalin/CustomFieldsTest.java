/*
 * Robolectric tests of the custom fields on a delivery task, driven through the helpers of
 * TaskDetailsTestBase. Each test finds a field by its shown name and works it the way a user
 * would: typing, picking, ticking, scanning, attaching or recording. It then reads the saved value
 * back from the server store with fieldData, keyed by the field's label. Some tests first change
 * the store's task JSON through task(); those changes must be made before the screen opens, since
 * the screen shows what it loads. Tests on the edit screen sign in as a different agent and use
 * task 1013.
 */
package com.obvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.obvalin.testing.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** Custom fields on the arrived delivery task 1002. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class CustomFieldsTest extends TaskDetailsTestBase {

    /**
     * Opens the named field's editor, types the value and saves, then waits for the save to reach
     * the store.
     */
    private void save(String name, String value) {
        clickIn(name, "rlEdit");
        typeIn(name, "etCustomFieldValue", value);
        clickIn(name, "llEditSave");
        app.waitFor(300);
    }

    @Test
    public void textNumberEmailUrlPhoneAndBarcodeFieldsAreSaved() throws Exception {
        openDelivery();
        save("Recipient name", "Dana W.");
        save("Boxes", "3");
        save("Contact e-mail", "dana@example.com");
        save("Tracking URL", "https://example.com/t/1002");
        save("Callback phone", "+4930555020");
        app.waitFor(1000);
        // The barcode field is filled from a scan, not by typing: its save button asks for
        // confirmation, and scanned then hands in the code as the scan result.
        clickIn("Seal code", "llEditSave");
        app.click("btnConfirm");
        scanned("SEAL-77");
        app.waitFor(300);

        // fieldData is keyed by the field's label from the task data, not by its shown name, so
        // "Contact e-mail" is read as Contact_email.
        assertEquals("Dana W.", fieldData(1002, "Recipient_name"));
        assertEquals("3", fieldData(1002, "Boxes"));
        assertEquals("dana@example.com", fieldData(1002, "Contact_email"));
        assertEquals("https://example.com/t/1002", fieldData(1002, "Tracking_url"));
        assertEquals("+4930555020", fieldData(1002, "Callback_phone"));
        assertEquals("SEAL-77", fieldData(1002, "Seal_code"));
        assertTrue(app.tree(), app.shows("dana@example.com") && app.tree().contains("SEAL-77"));
    }

    @Test
    public void valuesTheFieldsOwnCheckRefusesAreNotSaved() throws Exception {
        openDelivery();
        // Each case holds the shown name, an input the field's check rejects, and the name of the
        // string resource holding the expected message.
        String[][] cases = {{"Boxes", "three", "enter_numeric_values_only"}, {"Contact e-mail", "dana@", "please_enter_valid_email_text"},
                {"Tracking URL", "not a url", "url_is_not_valid"}, {"Callback phone", "12", "invalid_phone_number"}};
        for (String[] c : cases) {
            save(c[0], c[1]);
            // The message is looked up by resource name at run time, so the table can hold plain
            // names.
            String message = app.app.getString(app.app.getResources().getIdentifier(c[2], "string", app.app.getPackageName()));
            assertTrue(c[0] + "\n" + app.tree(), app.shows(message));
            clickIn(c[0], "llEditSave");
            app.waitFor(3000); // the snackbar goes before the next field's shows
        }
        for (String label : new String[]{"Boxes", "Contact_email", "Tracking_url", "Callback_phone"}) {
            // The label is the assertion message, so a failure names the field. An empty string
            // means nothing was stored.
            assertEquals(label, "", fieldData(1002, label));
        }
    }

    @Test
    public void checkboxDropDownDateAndDateTimeFieldsAreSaved() throws Exception {
        openDelivery();
        for (String idle : new String[]{"Left at door", "Delivery slot", "Delivered on"}) {
            // No saving progress shows before any value has been changed.
            assertFalse(idle + " shows its saving progress", field(idle).findViewById(R.id.vProgress).isShown());
        }
        // Ticking the checkbox saves at once, without a separate save button.
        clickIn("Left at door", "rlCheckbox");
        clickIn("Delivery slot", "tvDropDownValue");
        app.clickText("Evening");
        app.waitFor(300);
        java.util.Calendar today = java.util.Calendar.getInstance();
        int y = today.get(java.util.Calendar.YEAR), m = today.get(java.util.Calendar.MONTH), d = today.get(java.util.Calendar.DAY_OF_MONTH);
        clickIn("Delivered on", "rootCustomFieldCalendar");
        app.pick(dialog -> ((android.app.DatePickerDialog) dialog).updateDate(y, m, d));
        app.waitFor(1000);
        clickIn("Handover time", "rootCustomFieldCalendar");
        app.pick(dialog -> ((android.app.DatePickerDialog) dialog).updateDate(y, m, d));
        app.pick(dialog -> ((android.app.TimePickerDialog) dialog).updateTime(10, 30));

        // Calendar months start at zero, hence m + 1. For example, January gives m = 0, written as
        // "01", in the form year/month/day.
        String date = String.format(java.util.Locale.US, "%04d/%02d/%02d", y, m + 1, d);
        assertEquals("true", fieldData(1002, "Left_at_door"));
        assertEquals("Evening", fieldData(1002, "Delivery_slot"));
        assertEquals(date, fieldData(1002, "Delivered_on"));
        // The date-time is checked only for the date prefix and the 10:30 time, so its exact
        // format beyond that is left open.
        assertTrue(fieldData(1002, "Handover_time"), fieldData(1002, "Handover_time").startsWith(date) && fieldData(1002, "Handover_time").contains("10:30"));
    }

    @Test
    public void aLockedDropDownFieldShowsItsValueAndDoesNotOpenOnATouch() throws Exception {
        // The stored value is set before the screen opens, so the locked field shows it.
        for (com.google.gson.JsonElement e : task(1002).getAsJsonObject("fields").getAsJsonArray("custom_field")) {
            if ("Delivery_slot".equals(e.getAsJsonObject().get("label").getAsString())) e.getAsJsonObject().addProperty("fleet_data", "Evening");
        }
        openDelivery("7"); // accepted, not started: its fields are locked
        assertTrue(app.tree(), field("Delivery slot").findViewById(R.id.imgLock).isShown());
        assertEquals("Evening", ((android.widget.TextView) field("Delivery slot").findViewById(R.id.tvDropDownValue)).getText().toString());

        clickIn("Delivery slot", "tvDropDownValue");
        // "Morning" is another option of the same field; it would only be on screen if the option
        // list had opened.
        assertFalse(app.tree(), app.shows("Morning"));
        assertEquals("Evening", fieldData(1002, "Delivery_slot"));
    }

    @Test
    public void conditionalFieldShowsTheFollowUpFieldsOfTheChosenValue() throws Exception {
        openDelivery();
        android.widget.Spinner spinner = field("Reason absent").findViewById(R.id.spnCustomFieldValues);
        // Each selection shows only the follow-up fields of its own value: index 1 brings
        // Neighbour name, index 2 brings Place.
        spinner.setSelection(1);
        app.waitFor(300);
        assertTrue(app.tree(), app.shows("Neighbour name") && !app.shows("Place"));
        spinner.setSelection(2);
        app.waitFor(300);
        assertTrue(app.tree(), app.shows("Place") && !app.shows("Neighbour name"));
        save("Place", "Garage");

        assertEquals("Safe place", fieldData(1002, "Reason_absent"));
        // The follow-up's value is kept nested: in the field at index 11, in its second
        // child_items group, in the first item.
        JsonObject place = task(1002).getAsJsonObject("fields").getAsJsonArray("custom_field").get(11).getAsJsonObject()
                .getAsJsonArray("child_items").get(1).getAsJsonObject().getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals("Garage", place.get("fleet_data").getAsString());
    }

    @Test
    public void imageFieldPictureIsCaptionedUploadedAndDeleted() throws Exception {
        Shadows.shadowOf(app.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openDelivery();
        clickIn("Proof photo", "rlAddImages");
        app.click("btnGallery");
        // Answers the gallery pick with a test picture, as the picker activity would.
        handBack(i -> Intent.ACTION_PICK.equals(i.getAction()), Activity.RESULT_OK, new Intent().setData(picture()));
        app.type("etCaptions", "Front door");
        clickReturningResult("fabSend");
        app.waitFor(500);
        String urls = fieldData(1002, "Proof_photo");
        // The field stores a JSON array of URLs on the test server's /files/ path.
        assertTrue(urls, urls.startsWith("[\"" + app.server.url()) && urls.contains("/files/"));
        // The caption is stored with the task.
        assertTrue(task(1002).toString(), task(1002).toString().contains("Front door"));

        androidx.recyclerview.widget.RecyclerView shown = field("Proof photo").findViewById(R.id.rvImages);
        assertEquals(1, shown.getAdapter().getItemCount());
        deleteFirst("Proof photo");
        assertEquals("[]", fieldData(1002, "Proof_photo"));
        assertEquals(android.view.View.GONE, field("Proof photo").findViewById(R.id.llImages).getVisibility());
    }

    /** The first file shown in an image or document field, deleted as the user confirms it. */
    private android.view.View firstFile(String name) {
        androidx.recyclerview.widget.RecyclerView shown = field(name).findViewById(R.id.rvImages);
        // Measuring and laying out the list makes it create its row views; otherwise getChildAt(0)
        // would have no view to return.
        shown.measure(0, 0);
        shown.layout(0, 0, 1000, 300);
        return shown.getChildAt(0);
    }

    private void deleteFirst(String name) {
        // Taps the row's delete icon, then confirms the dialog.
        app.click(firstFile(name).findViewById(R.id.llDeleteImage));
        app.click("btnConfirm");
        app.waitFor(500);
    }

    @Test
    public void documentFieldFileIsUploadedViewedAndDeleted() throws Exception {
        Shadows.shadowOf(app.app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        openDelivery();
        clickIn("Delivery note", "rlAddImages");
        java.io.File pdf = new java.io.File(app.app.getCacheDir(), "note.pdf");
        // A small file starting with a PDF header is handed to the document field.
        java.nio.file.Files.write(pdf.toPath(), "%PDF-1.4 delivery note".getBytes());
        handBack(i -> Intent.ACTION_GET_CONTENT.equals(i.getAction()), Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(pdf)));
        app.waitFor(500);
        String urls = fieldData(1002, "Delivery_note");
        assertTrue(urls, urls.startsWith("[\"" + app.server.url()) && urls.contains("/files/"));
        // The stored entry joins the file name and its MIME type with "&&".
        assertTrue(task(1002).toString(), task(1002).toString().contains("note.pdf&&application/pdf"));

        Activity details = app.current();
        app.touch(firstFile("Delivery note").findViewById(R.id.imgSnapshot));
        // Tapping the file starts a view intent; the shadow hands back that intent, without any
        // viewer running.
        Intent view = Shadows.shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue(app.tree(), app.shows("note.pdf"));
        deleteFirst("Delivery note");
        assertEquals("[]", fieldData(1002, "Delivery_note"));
    }

    /**
     * Sends a single touch event of the given action at (20, 20), with equal down and event times,
     * then lets the main looper run.
     */
    private void touch(android.view.View v, int action) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, action, 20, 20, 0));
        app.waitIdle();
    }

    @Test
    public void audioFieldRecordingIsUploadedAndPlayedBack() throws Exception {
        Shadows.shadowOf(app.app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO);
        openDelivery();
        android.view.View record = field("Voice note").findViewById(R.id.recordBtn);
        // Holding the record button starts recording, and the timer starts at 0:00.
        touch(record, android.view.MotionEvent.ACTION_DOWN);
        assertTrue(app.tree(), app.shows("0:00"));
        byte[] tone = new byte[1600]; // what the microphone gives: 0.2 s of 440 Hz at 8 kHz
        // Each sample is 128 + 100·sin(...), so it stays between 28 and 228; the byte cast stores
        // values above 127 as negatives. 1600 samples at 8000 per second make 0.2 s.
        for (int i = 0; i < tone.length; i++) tone[i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / 8000));
        // The bytes are written to the file the field records into, named from the label and the
        // task id, so releasing the button uploads these bytes.
        java.io.File recording = new java.io.File(com.obvalin.utility.Utils.getDirectory(com.obvalin.appdata.Constants.FileType.AUDIO_FILE), "Voice_note_1002.mp3");
        java.nio.file.Files.write(recording.toPath(), tone);
        app.waitFor(1500);
        touch(record, android.view.MotionEvent.ACTION_UP);
        app.waitFor(500);

        String url = fieldData(1002, "Voice_note");
        assertTrue(url, url.startsWith("[\"" + app.server.url()) && url.contains("/files/"));
        // substring(2, length - 2) strips the leading [" and trailing "] from a one-URL array. The
        // file is then downloaded and compared byte for byte with what was written.
        org.junit.Assert.assertArrayEquals(tone, new java.net.URL(url.substring(2, url.length() - 2)).openStream().readAllBytes());
        assertEquals(android.view.View.VISIBLE, field("Voice note").findViewById(R.id.rlAudioPlayer).getVisibility());
        assertEquals(android.view.View.VISIBLE, field("Voice note").findViewById(R.id.ibStartPlayer).getVisibility());

        // played back: the progress runnable re-posts itself while playing, so the looper is stepped, not idled
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(recording.getAbsolutePath()),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        // MediaInfo(3000, 0) registered above gives the recording a 3000 ms duration and no
        // preparation delay.
        android.widget.ImageButton play = field("Voice note").findViewById(R.id.ibStartPlayer);
        android.widget.SeekBar progress = field("Voice note").findViewById(R.id.sbAudioProgress);
        android.widget.TextView timer = field("Voice note").findViewById(R.id.tvAudioTimer);
        app.touch(play);
        // The play button's tag turns to the pause drawable once playback has started.
        app.stepUntil(() -> play.getTag().equals(R.drawable.ic_pause));
        // The seek bar's maximum is the duration in milliseconds.
        assertEquals(3000, progress.getMax());
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(1500));
        // After 1500 ms the timer shows whole seconds, so it reads 00:01, and the progress lies
        // between 1500 and 2000.
        app.stepUntil(() -> "00:01".contentEquals(timer.getText()));
        assertTrue("" + progress.getProgress(), progress.getProgress() >= 1500 && progress.getProgress() < 2000);
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(2000));
        // Another 2000 ms passes the 3000 ms end, so playback finishes and the button returns to
        // play.
        app.stepUntil(() -> play.getTag().equals(R.drawable.ic_play)); // played to the end
        assertEquals(app.app.getString(R.string.initial_timer_state), timer.getText().toString());
        // At the end, both the timer and the seek bar go back to their start.
        assertEquals(0, progress.getProgress());
        app.waitIdle();
        assertTrue(org.robolectric.shadows.ShadowLooper.shadowMainLooper().isIdle()); // the progress runnable is removed
    }

    @Test
    public void checklistItemsTickedAreSaved() throws Exception {
        openDelivery();
        // The checklist opens its items in a separate list screen.
        clickIn("Handover checks", "rlCheckList");
        androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) app.view("rvCheckList");
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        // Ticks the second item only, so the saved list must hold both a ticked and an unticked
        // entry.
        app.click(list.getChildAt(1).findViewById(R.id.cbCheckListItem));
        app.waitFor(500);
        // Leaving the list screen returns to the task details.
        app.click("llBack");
        String saved = fieldData(1002, "Handover_checks");
        // Items are saved as JSON objects whose value and check are both strings.
        assertTrue(saved, saved.contains("\"value\":\"Boxes intact\",\"check\":\"true\"") && saved.contains("\"check\":\"false\""));
        assertTrue(app.current().getClass().getName(), app.current() instanceof com.obvalin.activities.TaskDetailsActivity);
    }

    @Test
    public void tableRowCompletedIsSavedInItsCell() throws Exception {
        openDelivery();
        clickIn("Crates", "rlCheckList");
        androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) app.view("rvCheckList");
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertTrue(app.tree(), app.shows("Crate 2"));
        // Completes the second row of the table.
        app.click(list.getChildAt(1).findViewById(R.id.btnComplete));
        app.waitFor(500);
        JsonObject table = com.google.gson.JsonParser.parseString(fieldData(1002, "Crates")).getAsJsonObject();
        // The completed row's second cell holds "1"; the first row, left alone, keeps "0".
        assertEquals("1", table.getAsJsonArray("body").get(1).getAsJsonArray().get(1).getAsJsonObject().get("val").getAsString());
        assertEquals("0", table.getAsJsonArray("body").get(0).getAsJsonArray().get(1).getAsJsonObject().get("val").getAsString());
        assertEquals(android.view.View.VISIBLE, list.getChildAt(1).findViewById(R.id.linearTaskCompleted).getVisibility());
    }

    @Test
    public void editedTaskDetailsAreSaved() throws Exception {
        openDelivery();
        app.click("ivMoreOptions");
        // The test builds a popup from the same menu resource and passes its edit item straight to
        // the activity's click listener, as if the user had picked it.
        androidx.appcompat.widget.PopupMenu menu = new androidx.appcompat.widget.PopupMenu(app.current(), app.view("ivMoreOptions"));
        menu.inflate(R.menu.menu_task); // the options popup's item, as the user picks it
        android.view.MenuItem edit = menu.getMenu().findItem(R.id.menu_edit_task);
        ((androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener) app.current()).onMenuItemClick(edit);
        app.waitIdle();
        app.type("metDescriptionEditTask", "Leave with the neighbour");
        app.type("metEmailEditTask", "dana.w@example.com");
        app.click("btnSaveDetailsEditTask");
        app.waitFor(500);

        // The description and e-mail typed on the edit screen are saved onto the task itself, not
        // into a custom field.
        assertEquals("Leave with the neighbour", task(1002).get("job_description").getAsString());
        assertEquals("dana.w@example.com", task(1002).get("customer_email").getAsString());
        assertTrue(app.current().getClass().getName(), app.current() instanceof com.obvalin.HomeActivity); // 551: the edited task is left
    }

    @Test
    public void agentWhoseRulesAllowItEditsACustomFieldOnTheEditScreen() throws Exception {
        openEditTask(); // agent4's task rules: update and update_custom_field
        app.click("rlEdit");
        app.type("etCustomFieldValue", "Front desk");
        app.click("llEditSave");
        app.click("btnSaveDetailsEditTask");
        app.waitFor(500);

        assertEquals("Front desk", fieldData(1013, "Recipient_name"));
        // The description was not edited, so it keeps the value it had.
        assertEquals("Parcel for the front desk", task(1013).get("job_description").getAsString());
    }

    /** Task 1002's table field, as the server keeps it. */
    private JsonObject crates() throws Exception {
        // Returns the store's own object, so changes made to it alter the stored task. It returns
        // null if the task has no field labelled Crates.
        for (com.google.gson.JsonElement e : task(1002).getAsJsonObject("fields").getAsJsonArray("custom_field")) {
            if ("Crates".equals(e.getAsJsonObject().get("label").getAsString())) return e.getAsJsonObject();
        }
        return null;
    }

    @Test
    public void aTableSavedWholeShowsItsRowsWhenTheTaskIsReopened() throws Exception {
        crates().addProperty("app_side", "3"); // the table's own Edit and Save
        openDelivery();
        clickIn("Crates", "rlCheckList");
        app.click("llEdit");
        app.click("llSave");
        app.waitFor(500);
        // Restarting and launching again makes the app reload the task, so the rows shown
        // afterwards come from what was saved.
        app.restart();
        app.launch();
        app.waitFor(2000);
        java.util.ArrayList<android.view.View> rows = new java.util.ArrayList<>();
        // The task's row is found by the contact name it shows.
        app.view("recyclerview").findViewsWithText(rows, "Dana Weber", android.view.View.FIND_VIEWS_WITH_TEXT);
        app.click(rows.get(0));
        clickIn("Crates", "rlCheckList");

        assertTrue(app.tree(), app.shows("Crate 1") && app.shows("Crate 2"));
    }

    @Test
    public void editTaskSavesATaskWithATableField() throws Exception {
        // A deep copy gives task 1013 its own table, so nothing it saves reaches task 1002's
        // field.
        task(1013).getAsJsonObject("fields").getAsJsonArray("custom_field").add(crates().deepCopy());
        openEditTask();
        app.click("btnSaveDetailsEditTask");
        app.waitFor(500);

        assertTrue(fieldData(1013, "Crates"), fieldData(1013, "Crates").contains("\"Crate 2\""));
        assertTrue(app.current().getClass().getName(), !(app.current() instanceof com.obvalin.activities.EditTaskActivity));
    }

    @Test
    public void editTaskSavesTheDropDownOptionPickedLast() throws Exception {
        for (com.google.gson.JsonElement e : task(1002).getAsJsonObject("fields").getAsJsonArray("custom_field")) {
            if (!"Delivery_slot".equals(e.getAsJsonObject().get("label").getAsString())) continue;
            // Copied for the same reason, and preset to "Morning" so the screen opens with a value
            // already picked.
            JsonObject slot = e.getAsJsonObject().deepCopy();
            slot.addProperty("fleet_data", "Morning"); // picked before
            task(1013).getAsJsonObject("fields").getAsJsonArray("custom_field").add(slot);
        }
        openEditTask();
        app.click("tvDropDownValue");
        app.clickText("Evening");
        app.click("tvDropDownValue");
        app.clickText("Morning");
        app.click("btnSaveDetailsEditTask");
        app.waitFor(500);

        // Only the last pick counts, even though it restores the value the field opened with.
        assertEquals("Morning", fieldData(1013, "Delivery_slot"));
    }

    /** Signs agent4 in and opens the edit screen of the day's first task from its menu. */
    private void openEditTask() {
        app.signIn("agent4@example.com", "secret4");
        app.waitIdle();
        app.click("rlTask");
        app.click("ivMoreOptions");
        // The edit item is found by its shown text in the task's menu.
        app.clickText(app.app.getString(R.string.edit_task_menu));
    }
}
