package com.obvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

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

/** Issue 8: start, splash, sign-in (password and saved token), forgot password. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class SignInTest {

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void splashThenSignInWithPasswordOpensHomeWithTheFleetInfo() {
        Activity launcher = app.launch();
        assertTrue(launcher instanceof LauncherActivity);
        app.waitFor(2000);
        app.type("etEmail", "agent1@example.com");
        app.type("etPassword", "secret1");
        Activity home = app.click("btnSignIn");

        assertTrue(home instanceof HomeActivity);
        FleetInfo fleetInfo = home.getIntent().getExtras().getParcelable(FleetInfo.class.getName());
        assertEquals("101", fleetInfo.getFleet_id());
        assertNotNull(Dependencies.getLoginData(home));
        assertFalse(Dependencies.getAccessToken(home).isEmpty());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndTheFormWorksAgain() {
        Activity activity = app.signIn("agent1@example.com", "wrong");

        assertTrue(activity instanceof LauncherActivity);
        assertTrue(app.tree(), app.shows("Invalid e-mail or password"));
        assertEquals("Sign in", app.text("btnSignIn"));
        assertTrue(app.view("btnSignIn").isClickable());
    }

    @Test
    public void anEmptyPasswordIsRefusedByTheForm() {
        app.signIn("agent1@example.com", "");

        assertTrue(app.current() instanceof LauncherActivity);
        assertTrue(app.tree(), app.shows("Please enter password"));
        assertTrue(Dependencies.getAccessToken(app.app).isEmpty());
    }

    @Test
    public void aSavedAccessTokenSignsInWithoutTheForm() {
        app.signIn("agent1@example.com", "secret1");
        String token = Dependencies.getAccessToken(app.app);
        app.restart();

        Activity activity = app.launch();
        activity = app.waitFor(2000);

        assertTrue(app.tree(), activity instanceof HomeActivity);
        assertEquals(token, Dependencies.getAccessToken(activity));
    }

    @Test
    public void forgotPasswordSendsTheEmailShowsTheAnswerAndGoesBackToSignIn() {
        app.launch();
        app.waitFor(2000);
        app.type("etEmail", "agent1@example.com");
        app.click("tvForgotPassword");
        assertEquals("agent1@example.com", app.text("etEmail"));
        app.click("btnSubmit");

        assertTrue(app.tree(), app.tree().contains("agent1@example.com"));
        app.click("btnAction");
        assertTrue(app.tree(), app.shows("Sign in"));
    }
}
