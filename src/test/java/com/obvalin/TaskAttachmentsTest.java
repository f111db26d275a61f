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

import java.lang.reflect.Field;
import java.util.Map;

/** Issue 12: notes, photos, signature and barcodes on an arrived task. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class TaskAttachmentsTest {

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        task(1001).addProperty("job_status", "4");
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
        app.click("tvTutorialSkip");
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
}
