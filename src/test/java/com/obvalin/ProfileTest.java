/*
 * Robolectric tests of the profile and settings screens, signed in as agent1 through AppDriver
 * against a stub server. Each screen is started from home with the FleetInfo parcelable that
 * home's intent carries. Some tests fill and save forms, then read the server side through
 * AccountRoutes (profile fields, password, sessions, rights requests). Other tests read back what
 * the app stored, through AppManager, Restring or Dependencies. clickText and find locate a row by
 * its visible text when a view id cannot name it.
 */
package com.obvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvalin.activities.ProfileActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Keys;
import com.obvalin.appdata.Restring;
import com.obvalin.model.FleetInfo;
import com.obvalin.testing.AppDriver;
import com.obvalin.testing.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import stubserver.AccountRoutes;

/** Profile (fields, photo, password), settings, language, rights. Log out: SignInTest. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ProfileTest {

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        // Storage permissions are granted for every test, so the photo test can read and write its
        // picture.
        Shadows.shadowOf(app.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** Signs in and opens the screen as the side menu does. */
    private Activity open(Class<? extends Activity> screen) {
        app.signIn("agent1@example.com", "secret1");
        return openFromHome(screen);
    }

    private Activity openFromHome(Class<? extends Activity> screen) {
        // The screen must be home; its intent extras must hold a FleetInfo, or getExtras() returns
        // null.
        Activity home = app.current();
        FleetInfo fleetInfo = home.getIntent().getExtras().getParcelable(FleetInfo.class.getName());
        // The request code passed is 530 for ProfileActivity and 508 for any other screen.
        return app.startFromCurrent(new Intent(home, screen).putExtra(FleetInfo.class.getName(), fleetInfo),
                screen == ProfileActivity.class ? 530 : 508);
    }

    private void clickText(String text) {
        View row = find(app.current().getWindow().getDecorView(), text);
        while (!row.isClickable()) row = (View) row.getParent();
        app.click(row);
        // The 500 ms wait lets the click's dialog or screen change settle before the caller checks
        // anything.
        app.waitFor(500);
    }

    private static View find(View v, String text) {
        // Only views that are shown can match, so a hidden copy of the same text is passed over.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) return v;
        // A depth-first, pre-order search that returns the first match, so a parent's earlier
        // child wins over a later one.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void profileShowsTheFieldsAndSavesAnEditedNameAndPhone() {
        open(ProfileActivity.class);
        assertEquals("Alex Berg", app.text("metName"));
        assertEquals("agent1@example.com", app.text("metEmail"));
        app.click("llEdit");
        app.type("metName", "Alex Bergmann");
        app.type("metPhone", "+49 30 5551199");
        app.click("btnDoneEditing");

        assertEquals("Alex Bergmann", AccountRoutes.fleetInfo(app.server, "101").get("name").getAsString());
        // The test typed "+49 30 5551199" but expects "49305551199" on the server, so only the
        // digits must be sent.
        assertEquals("49305551199", AccountRoutes.fleetInfo(app.server, "101").get("phone").getAsString());
        assertEquals("Alex Bergmann", app.text("metName"));
        // Seeing llEdit again means the screen has left edit mode after the save.
        assertTrue(app.tree(), app.view("llEdit").isShown());
    }

    @Test
    public void aPasswordChangeIsCheckedSavedAndTheNewTokenKept() {
        open(ProfileActivity.class);
        String token = Dependencies.getAccessToken(app.app);
        app.click("llEdit");
        app.type("metPassword", "secret1");
        app.type("metNewPassword", "secret9");
        app.type("metRetypePassword", "secret8");
        app.click("btnDoneEditing");
        // A retyped password that does not match must stop the save with an error on that field,
        // and the server password must stay "secret1".
        assertEquals(Restring.getString(app.app, R.string.password_not_match), String.valueOf(((TextView) app.view("metRetypePassword")).getError()));
        assertTrue(AccountRoutes.hasPassword(app.server, "101", "secret1"));

        app.type("metRetypePassword", "secret9");
        app.click("btnDoneEditing");

        assertTrue(AccountRoutes.hasPassword(app.server, "101", "secret9"));
        String newToken = Dependencies.getAccessToken(app.app);
        // After the change, the stored token must be new; the server keeps a session for the new
        // token and none for the old one.
        assertNotEquals(token, newToken);
        assertTrue(AccountRoutes.hasSession(app.server, newToken));
        assertFalse(AccountRoutes.hasSession(app.server, token));
    }

    @Test
    public void aWrongCurrentPasswordIsRefusedByTheServer() {
        open(ProfileActivity.class);
        app.click("llEdit");
        app.type("metPassword", "nope12");
        app.type("metNewPassword", "secret9");
        app.type("metRetypePassword", "secret9");
        app.click("btnDoneEditing");

        assertTrue(app.tree(), app.shows("Failed to save profile: The current password is wrong"));
        // split with limit -1 keeps trailing empty parts, so parts minus one counts the
        // occurrences. For "x E y E" there are three parts, giving two; the test requires exactly
        // one, so the error must not be shown twice.
        assertEquals(app.tree(), 1, app.tree().split("The current password is wrong", -1).length - 1);
        assertTrue(AccountRoutes.hasPassword(app.server, "101", "secret1"));
    }

    @Test
    public void aPhotoFromTheGalleryIsUploadedAndKept() throws Exception {
        Activity profile = open(ProfileActivity.class);
        app.click("profileRl");
        app.click("btnGallery");
        File picture = File.createTempFile("photo", ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The shadow ContentResolver serves the JPEG for this content URI, which is the URI handed
        // back as the gallery's choice.
        Uri uri = Uri.parse("content://media/external/images/1");
        Shadows.shadowOf(app.app.getContentResolver()).registerInputStream(uri, new FileInputStream(picture));
        Shadows.shadowOf(profile).receiveResult(new Intent(Intent.ACTION_PICK).setType("image/*"), Activity.RESULT_OK,
                new Intent().setData(uri));
        app.waitIdle();

        String url = AccountRoutes.fleetInfo(app.server, "101").get("fleet_image").getAsString();
        // The uploaded photo must come back as a URL under the stub server's files/ path.
        assertTrue(url, url.startsWith(app.server.url() + "files/"));
        app.click("llBack");
        assertTrue(app.current() instanceof HomeActivity);
    }

    @Test
    public void settingsChoicesAreKeptAndReadBack() {
        org.robolectric.shadows.ShadowBuild.setBrand("xiaomi"); // a brand with an auto-start screen
        open(SettingsActivity.class);
        assertTrue(app.tree(), app.shows("Auto start"));
        app.click("rlToggleMapTraffic");
        app.click("rlTogglePowerSaver");
        app.click("llSelectApp");
        // The 500 ms waits after each click let each picker dialog open or close before the next
        // click.
        app.waitFor(500);
        app.click("rlWaze");
        app.waitFor(500);
        app.click("llMapStyle");
        app.waitFor(500);
        app.click("rlDarkMap");
        app.waitFor(500);
        app.click("rlToggleNotificationVibrations");
        app.waitFor(500);
        app.click("rlSystemVibration");
        app.waitFor(500);
        app.click("rlToggleNotificationSound");
        app.waitFor(500);
        app.click("rlRingtone");
        app.waitFor(500);
        app.click("rlEditVehicle");
        app.waitFor(500);
        app.click("rlCar");
        app.type("etModel", "Red estate");
        app.click("btnSubmitVehicleType");
        app.waitFor(500);

        AppManager manager = AppManager.getInstance();
        assertTrue(manager.getSetting(app.app, Keys.Setting.TRAFFIC_ON_MAP));
        assertTrue(manager.getSetting(app.app, Keys.Setting.POWER_SAVING));
        // The test expects the value 1 for the navigation app, the map style and the vibration
        // choice made above.
        assertEquals(1, manager.getNavigationApp(app.app));
        assertEquals(1, manager.getMapStyleApp(app.app));
        assertEquals(1, manager.getNotificationVibration(app.app));
        assertEquals("Default", manager.getNotificationToneName(app.app));
        assertEquals("Red estate", AccountRoutes.fleetInfo(app.server, "101").get("transport_desc").getAsString());

        app.click("llBack");
        // Reopening from home gives a new screen instance, so the checks below read stored values,
        // not the views just clicked.
        openFromHome(SettingsActivity.class);
        assertTrue(app.tree(), ((android.widget.Checkable) app.view("chkToggleMapTraffic")).isChecked());
        assertEquals("Waze", app.text("tvNavigationApp"));
        assertEquals(Restring.getString(app.app, R.string.night_view), app.text("tvMapStyle"));
        assertEquals("Default", app.text("tvNotificationsTone"));
    }

    @Test
    public void aChosenLanguageReplacesTheStringsWithTheServersTranslations() {
        open(SettingsActivity.class);
        app.click("llChangeLanguage");
        app.waitFor(500);
        assertTrue(app.tree(), app.shows("Deutsch"));
        clickText("Deutsch");

        assertEquals("de", AppManager.getInstance().getLanguage(app.app));
        assertEquals("Deutsch", app.text("tvChangeLanguage"));
        // Restring must now return the server's German string, and a screen opened afterwards must
        // show it in its title.
        assertEquals("Einstellungen", Restring.getString(app.app, R.string.settings));
        app.click("llBack");
        openFromHome(ProfileActivity.class);
        assertEquals("Mein Profil", app.text("tvProfileTitle"));
    }

    @Test
    public void aRightsRequestIsSentWithItsReason() {
        open(SettingsActivity.class);
        app.click("rlRights");
        app.waitFor(500);
        assertTrue(app.tree(), app.shows("Access my data"));
        // The rights choices have no view id, so the row is found by its visible text.
        clickText("Erase my data");
        app.type("etMessage", "Leaving the company");
        app.click("btnOk");

        String requests = AccountRoutes.rightRequests(app.server);
        // The server must hold a request with right_type 2 that carries the typed reason.
        assertTrue(requests, requests.contains("\"right_type\":2") && requests.contains("Leaving the company"));
        assertTrue(app.tree(), app.tree().contains("Your request to erase my data has been received"));
    }

    @Test
    public void theOverlayRowOpensTheSystemsScreenAndTheSwitchShowsTheGrantOnReturn() {
        Activity settings = open(SettingsActivity.class);
        android.widget.Checkable navHelper = (android.widget.Checkable) app.view("chkNavHelper");
        assertFalse(navHelper.isChecked());
        app.click("rlNavHelper");
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = Shadows.shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        // The intent must be the system overlay-permission screen, with the app's own package as
        // its data.
        assertEquals("package:com.supervisorapp.agent", asked.intent.getDataString());

        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true); // the user allows it there and comes back
        // The result is RESULT_CANCELED with no data, yet the switch must turn on. The screen's
        // state therefore has to follow the overlay grant set just above, not the result code.
        Shadows.shadowOf(settings).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        app.waitIdle();
        assertTrue(navHelper.isChecked());
    }
}
