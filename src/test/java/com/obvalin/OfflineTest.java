package com.obvalin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvalin.appdata.Dependencies;
import com.obvalin.database.RealmOperations;
import com.obvalin.testing.AppDriver;
import com.obvalin.testing.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Issue 16: offline work and sync (Realm). */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class OfflineTest {

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        app.server.store().setFleetSetting("101", "app_caching", 1);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void logOutClearsTheTasksKeptOffline() {
        app.signIn("agent1@example.com", "secret1");
        assertNotNull(RealmOperations.getTaskViaId(app.app, "1001"));

        app.waitFor(1000);
        app.click("llBurgerButton");
        app.click("llProfile");
        app.click("tvLogout");
        app.click("btnConfirm");

        assertTrue(app.tree(), app.current() instanceof LauncherActivity);
        assertTrue(Dependencies.getAccessToken(app.app).isEmpty());
        assertNull(RealmOperations.getTaskViaId(app.app, "1001"));
    }
}
