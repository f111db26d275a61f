/*
 * Robolectric tests of the launcher's sign-in flows against the stub server: the splash screen,
 * password sign-in and its validation, sign-in from a saved access token, forgot password, logout
 * from the profile, and the update and terms dialogs shown after sign-in. Most tests use the
 * driver's own server. serverWith starts a second StubServer from an edited copy of the seed and
 * saves its URL in prefs so the app talks to it, and tearDown stops that server. The assertions
 * read the app's token and login data through Dependencies, and the server's sessions and fleet
 * info through AccountRoutes.
 */
package com.obvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.text.InputType;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvalin.activities.ProfileActivity;
import com.obvalin.utility.Prefs;

import com.obvalin.appdata.Dependencies;
import com.obvalin.model.FleetInfo;
import com.obvalin.testing.AppDriver;
import com.obvalin.testing.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import stubserver.AccountRoutes;
import stubserver.StubServer;

/** Start, splash, sign-in (password and saved token), forgot password, log out, update popup, terms. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class SignInTest {

    private AppDriver app;
    /**
     * Stays null unless serverWith ran, which is why tearDown checks it before stopping.
     */
    private StubServer other;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
        if (other != null) other.stop();
    }

    /** Points the app at a server started from a copy of the seed with agent1's fleet_info / the app release changed. */
    private void serverWith(String fleetInfoJson, String releaseJson) throws Exception {
        // The seed path is relative to the working directory the tests run from.
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // The first entry of agents is the record agent1 signs in with.
        JsonObject info = seed.getAsJsonArray("agents").get(0).getAsJsonObject().getAsJsonObject("fleet_info");
        // Each top-level key of the given JSON replaces or adds that key in fleet_info. Passing
        // "{}" leaves fleet_info as seeded.
        JsonParser.parseString(fleetInfoJson).getAsJsonObject().entrySet().forEach(e -> info.add(e.getKey(), e.getValue()));
        // app_release is merged key by key in the same way.
        JsonParser.parseString(releaseJson).getAsJsonObject().entrySet()
                .forEach(e -> seed.getAsJsonObject("app_release").add(e.getKey(), e.getValue()));
        // The edited seed goes to a temp file that is removed when the JVM exits, leaving the
        // shared seed file untouched.
        Path file = Files.createTempFile("seed", ".json");
        file.toFile().deleteOnExit();
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port; url() then reports the address actually used.
        other = StubServer.start(0, file);
        // The URL must be saved before sign-in so that every request of the test goes to this
        // server.
        Prefs.with(app.app).save("obvalin_app_manual_mode", other.url());
    }

    @Test
    public void splashThenSignInWithPasswordOpensHomeWithTheFleetInfo() {
        Activity launcher = app.launch();
        assertTrue(launcher instanceof LauncherActivity);
        // Lets the splash time pass so the sign-in form is on screen before typing.
        app.waitFor(2000);
        app.type("etEmail", "agent1@example.com");
        app.type("etPassword", "secret1");
        Activity home = app.click("btnSignIn");

        assertTrue(home instanceof HomeActivity);
        // HomeActivity receives the fleet as a Parcelable extra keyed by FleetInfo's class name;
        // agent1's fleet_id is "101".
        FleetInfo fleetInfo = home.getIntent().getExtras().getParcelable(FleetInfo.class.getName());
        assertEquals("101", fleetInfo.getFleet_id());
        assertNotNull(Dependencies.getLoginData(home));
        assertFalse(Dependencies.getAccessToken(home).isEmpty());
    }

    @Test
    public void thePasswordStartsHidden() {
        app.launch();
        app.waitFor(2000);

        // A text class combined with the password variation is the input type of a masked field.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, ((TextView) app.view("etPassword")).getInputType());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndTheFormWorksAgain() {
        // signIn returns whichever activity is current afterwards; on a failed sign-in that
        // remains the launcher.
        Activity activity = app.signIn("agent1@example.com", "wrong");

        assertTrue(activity instanceof LauncherActivity);
        assertTrue(app.tree(), app.shows("Invalid e-mail or password"));
        // The button is back to its idle label and is clickable, so the form can be submitted
        // again.
        assertEquals("Sign in", app.text("btnSignIn"));
        assertTrue(app.view("btnSignIn").isClickable());
    }

    @Test
    public void anEmptyPasswordIsRefusedByTheForm() {
        app.signIn("agent1@example.com", "");

        assertTrue(app.current() instanceof LauncherActivity);
        assertTrue(app.tree(), app.shows("Please enter password"));
        // The form never reached the server, so no token was saved.
        assertTrue(Dependencies.getAccessToken(app.app).isEmpty());
    }

    @Test
    public void aSavedAccessTokenSignsInWithoutTheForm() {
        app.signIn("agent1@example.com", "secret1");
        String token = Dependencies.getAccessToken(app.app);
        // The token saved by the first sign-in is kept across the restart; only the running app is
        // reset.
        app.restart();

        Activity activity = app.launch();
        activity = app.waitFor(2000);

        assertTrue(app.tree(), activity instanceof HomeActivity);
        // The same token means the launcher reused the saved one instead of signing in again.
        assertEquals(token, Dependencies.getAccessToken(activity));
    }

    @Test
    public void forgotPasswordSendsTheEmailShowsTheAnswerAndGoesBackToSignIn() {
        app.launch();
        app.waitFor(2000);
        app.type("etEmail", "agent1@example.com");
        app.click("tvForgotPassword");
        // The email typed on the sign-in form is carried into the forgot-password form.
        assertEquals("agent1@example.com", app.text("etEmail"));
        app.click("btnSubmit");

        // The server's answer is shown in a dialog whose text includes the email.
        assertTrue(app.tree(), app.tree().contains("agent1@example.com"));
        app.click("btnAction");
        assertTrue(app.tree(), app.shows("Sign in"));
    }

    @Test
    public void logOutFromTheProfileRevokesTheTokenAndShowsTheSignInForm() {
        Activity home = app.signIn("agent1@example.com", "secret1");
        String token = Dependencies.getAccessToken(home);
        FleetInfo fleetInfo = home.getIntent().getExtras().getParcelable(FleetInfo.class.getName());
        // Opens the profile from home with request code 530, passing the fleet the same way
        // sign-in passed it.
        app.startFromCurrent(new Intent(home, ProfileActivity.class).putExtra(FleetInfo.class.getName(), fleetInfo), 530);
        app.click("tvLogout");
        assertTrue(app.tree(), app.shows("Are you sure you want to log out?"));
        app.click("btnConfirm");
        // Leaves time for the logout request and the return to the launcher.
        app.waitFor(2000);

        assertTrue(app.tree(), app.current() instanceof LauncherActivity);
        assertTrue(app.tree(), app.shows("Sign in"));
        assertTrue(Dependencies.getAccessToken(app.app).isEmpty());
        // The old token no longer has a session on the server, not just in the app.
        assertFalse(AccountRoutes.hasSession(app.server, token));
    }

    @Test
    public void afterLogOutTheFormAndForgotPasswordStartFresh() {
        // The form is used once before a logout: forgot password is visited and left, then a
        // sign-in and logout follow, before the checks below.
        app.launch();
        app.waitFor(2000);
        app.type("etEmail", "agent1@example.com");
        app.click("tvForgotPassword");
        app.back();
        app.type("etPassword", "secret1");
        Activity home = app.click("btnSignIn");
        FleetInfo fleetInfo = home.getIntent().getExtras().getParcelable(FleetInfo.class.getName());
        app.startFromCurrent(new Intent(home, ProfileActivity.class).putExtra(FleetInfo.class.getName(), fleetInfo), 530);
        app.click("tvLogout");
        app.click("btnConfirm");
        app.waitFor(2000);

        // The password typed before the logout has been cleared.
        assertEquals("", app.text("etPassword"));
        app.type("etEmail", "agent2@example.com");
        app.click("tvForgotPassword");
        // Forgot password takes the newly typed email, not agent1's from the earlier visit.
        assertEquals("agent2@example.com", app.text("etEmail"));
    }

    @Test
    public void theFormWorksAgainAfterLeavingForAnOptionalUpdate() throws Exception {
        // With min_version 4000 below latest_version 9000, the dialog offers the update and a
        // cancel. The forced-update test below raises min_version to 9000.
        serverWith("{}", "{\"latest_version\": 9000, \"min_version\": 4000}");
        app.signIn("agent1@example.com", "secret1");
        // Confirming the update returns the launcher, which is then taken through pause, stop,
        // restart, start and resume, as when the user comes back to the app.
        Activity launcher = app.click("btnConfirm");
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(launcher);
        instrumentation.callActivityOnStop(launcher);
        instrumentation.callActivityOnRestart(launcher);
        instrumentation.callActivityOnStart(launcher);
        instrumentation.callActivityOnResume(launcher);

        assertEquals("Sign in", app.text("btnSignIn"));
        assertTrue(app.view("btnSignIn").isClickable());
        assertTrue(app.tree(), app.view("tvForgotPassword").isShown());
    }

    @Test
    public void anOptionalUpdateCanBeSkippedAndSignInGoesOn() throws Exception {
        serverWith("{}", "{\"latest_version\": 9000, \"min_version\": 4000}");
        app.signIn("agent1@example.com", "secret1");
        assertTrue(app.tree(), app.shows("Update available"));
        assertTrue(app.tree(), app.shows("Update"));

        // Skipping the optional update lets sign-in continue to the home screen.
        assertTrue(app.tree(), app.click("btnCancel") instanceof HomeActivity);
    }

    @Test
    public void aForcedUpdateOffersOnlyTheUpdate() throws Exception {
        serverWith("{}", "{\"latest_version\": 9000, \"min_version\": 9000}");
        app.signIn("agent1@example.com", "secret1");
        assertTrue(app.tree(), app.shows("A new version of the app is available."));
        app.click("btnAction");

        // With the forced update, the action button keeps the user on the launcher and no cancel
        // choice is shown.
        assertTrue(app.tree(), app.current() instanceof LauncherActivity);
        assertFalse(app.tree(), app.shows("Cancel"));
    }

    @Test
    public void termsMustBeTickedBeforeAgreeingAndTheConsentIsSaved() throws Exception {
        // Terms are enabled for agent1's fleet but not yet accepted (0), with a local URL for the
        // terms page.
        serverWith("{\"tnc_enabled\": 1, \"terms_and_conditions\": 0, \"tnc_url\": \"http://127.0.0.1/tnc\"}", "{}");
        app.signIn("agent1@example.com", "secret1");
        assertTrue(app.tree(), app.shows("I agree to the Terms and conditions of use"));
        // Agreeing before the box is ticked leaves the user on the launcher.
        app.click("btnAction");
        assertTrue(app.tree(), app.current() instanceof LauncherActivity);

        app.click("vCheckbox"); // the box: the words beside it open the terms
        assertTrue(app.tree(), app.click("btnAction") instanceof HomeActivity);
        // The consent was stored on the server as terms_and_conditions = 1.
        assertEquals(1, AccountRoutes.fleetInfo(other, "101").get("terms_and_conditions").getAsInt());
    }
}
