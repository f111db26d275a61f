/*
 * Robolectric tests that sign in as agent1 through an AppDriver and then check the schedule and
 * capacity screens against the stub server: the week grid, editing a day and repeating it,
 * scrolling to the grid's far corner, and the fleet's capacity figures. Each test gets a new
 * driver in setUp, and tearDown stops it. The helpers read the server's week through the app's own
 * REST client, read the drawable behind a grid cell's status dot, drag a scroll view with
 * synthetic touches, and assert that a list row lies wholly on screen.
 */
package com.obvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.appdata.Dependencies;
import com.obvalin.model.availability.AvailabilityData;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.DateUtils;
import com.supervisorapp.agent.R;

import java.util.Calendar;
import java.util.Date;

import com.obvalin.activities.CapacityActivity;
import com.obvalin.activities.EditScheduleActivity;
import com.obvalin.activities.ScheduleActivity;
import com.obvalin.testing.AppDriver;
import com.obvalin.testing.TestApp;
import com.obvalin.utility.Transition;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The week's availability, editing a day (and repeating it), the fleet's capacity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ScheduleTest {

    /**
     * Created anew for every test, so no screen or sign-in state carries from one test to the
     * next.
     */
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        // Running each paused AsyncTask inline on the calling thread means the grid is already
        // filled when waitIdle returns. Without this, the assertions would read an empty grid.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the week's grid is built in an AsyncTask
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Signs in, starts ScheduleActivity for a result with request code 529 from the home screen,
     * and returns whatever activity is current once the driver is idle.
     */
    private Activity openSchedule() {
        Activity home = app.signIn("agent1@example.com", "secret1");
        Transition.transitForResult(home, ScheduleActivity.class, 529, null);
        return app.waitIdle();
    }

    /** The days as the server now gives them, fetched with the app's own client. */
    private AvailabilityData serverWeek(Activity a) throws Exception {
        // These are the same three parameters the screen sends: the saved access token, today's
        // local date-time, and blank_array_check set to 1.
        CommonParams p = new CommonParams.Builder().add("access_token", Dependencies.getAccessToken(a))
                .add("local_date_time", DateUtils.getInstance().getTodaysDate()).add("blank_array_check", 1).build();
        // execute() runs the call synchronously on the test thread. On an unsuccessful response
        // Retrofit's body() is null, so the test would stop with a NullPointerException rather
        // than an assertion message.
        return RestClient.getApiInterface(a).getWeekAvailability(p.getMap()).execute().body().toResponseModel(AvailabilityData.class);
    }

    /**
     * Returns the resource id the dot of the grid cell at this adapter position was created from.
     * The cell must already be laid out, because findViewHolderForAdapterPosition returns null for
     * rows that are off the bound range.
     */
    private int firstDot(int position) {
        RecyclerView grid = (RecyclerView) app.view("availability_recycler_view");
        View dot = grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.vStatus);
        return Shadows.shadowOf(dot.getBackground()).getCreatedFromResId();
    }

    @Test
    public void weekShowsEachDaysSlotsAndBusyTimes() {
        ScheduleActivity a = (ScheduleActivity) openSchedule();
        AvailabilityData week = a.getAvailabilityData();
        assertEquals(7, week.getDays().size());
        // With 96 slots, each hour has 24 × 4 quarter-hour entries, so index 9 × 4 = 36 is the
        // slot starting at 09:00.
        assertEquals(96, week.getDays().get(0).getSlots().size());
        assertEquals(2, week.getDays().get(0).getSlots().get(9 * 4).getAvailableStatus()); // today's 09:00 pickup
        assertEquals(R.drawable.unavailable_oval, firstDot(0));
        // The date strip labels each day as day-of-month, a newline, then the short weekday, for
        // example "05\nMon" for a Monday the 5th.
        assertTrue(app.tree(), app.shows(DateFormat.format("dd\nEEE", new Date()).toString()));
    }

    @Test
    public void editedSlotIsSavedForTheDayAndTheRepeatedDate() throws Exception {
        openSchedule();
        // Tapping the date header opens the editor for that day.
        assertTrue(app.click("tvDate") instanceof EditScheduleActivity);
        app.click("rlChild"); // 00:00, unavailable: marked to become available
        app.click("rlRepeat");
        app.click("vDay1");
        app.click("btnDone");
        assertTrue(app.text("tvRepeat"), app.text("tvRepeat").startsWith("Repeat this day on"));
        Activity back = app.click("btnSave");

        assertTrue(back instanceof ScheduleActivity);
        // The week is read back from the server rather than from the activity, so these checks
        // prove that the change was saved, not just drawn.
        AvailabilityData week = serverWeek(back);
        // Day 0 and day 1 now hold status 0 at 00:00 while day 2 keeps 1, so the edit reached only
        // the edited day and the one repeated date.
        assertEquals(0, week.getDays().get(0).getSlots().get(0).getAvailableStatus());
        assertEquals(0, week.getDays().get(1).getSlots().get(0).getAvailableStatus());
        assertEquals(1, week.getDays().get(2).getSlots().get(0).getAvailableStatus());
        assertEquals(R.drawable.available_oval, firstDot(0));
    }

    /** A finger drags the view by (dx, dy): down, moves, holds still (no fling), up. */
    private void drag(String idName, int dx, int dy) {
        View v = app.view(idName);
        long t = SystemClock.uptimeMillis();
        // Every gesture starts at the centre of the view.
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 20 ms apart. The finger travels against the scroll direction: subtracting dx
        // and dy pushes the content toward larger offsets. For example, with dy = 5000, move 3
        // sits at y − 1500.
        for (int i = 1; i <= 10; i++) v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x - dx * i / 10f, y - dy * i / 10f, 0));
        // The last move is at t + 200. Repeating the final point 500 ms later leaves the velocity
        // tracker with no recent motion.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_MOVE, x - dx, y - dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 720, MotionEvent.ACTION_UP, x - dx, y - dy, 0));
        app.waitIdle();
    }

    /** The list's row at a position, wholly on the screen. */
    private View onScreen(String list, int position) {
        RecyclerView.ViewHolder row = ((RecyclerView) app.view(list)).findViewHolderForAdapterPosition(position);
        Rect r = new Rect();
        // getGlobalVisibleRect gives only the visible part of the row. Requiring its width and
        // height to equal the row's own size means no edge is clipped by a scroll view.
        assertTrue("row " + position + " of " + list, row != null && row.itemView.getGlobalVisibleRect(r) && r.width() == row.itemView.getWidth() && r.height() == row.itemView.getHeight());
        return row.itemView;
    }

    @Test
    public void scrollReachesTheLastSlotAndTheSeventhDay() {
        openSchedule();
        // 5000 px is used as a distance past the content's end, so this drag and the next one
        // should leave the grid at its bottom and its right edge.
        drag("scrollViewForCalander", 0, 5000);
        drag("horizontalScrollViewForCalander", 5000, 0);
        // Index 167 can only be bound and fully visible when both scroll views have reached their
        // ends.
        onScreen("availability_recycler_view", 24 * 7 - 1); // 23:00-23:59 of the 7th day
        Calendar seventh = Calendar.getInstance();
        // Adding 6 days to today gives the seventh column's date, matching how the strip labelled
        // today in the first test.
        seventh.add(Calendar.DAY_OF_YEAR, 6);
        assertEquals(DateFormat.format("dd\nEEE", seventh).toString(), ((TextView) onScreen("date_recycler_view", 6).findViewById(R.id.tvDate)).getText().toString());

        app.click("tvDate");
        // The day editor lists the day's 96 quarter-hours; the 10000 px drag should reach its last
        // row.
        drag("scrollViewForCalander", 0, 10000);
        onScreen("availability_recycler_view", 95);
        // Row 95 is 23 × 4 + 3, the last quarter-hour, which the hour column shows as "11:45 PM".
        assertEquals("11:45 PM", ((TextView) onScreen("hour_recycler_view", 95).findViewById(R.id.tvTime)).getText().toString());
    }

    @Test
    public void capacityShowsTheFleetsTotalAndAvailable() {
        Activity home = app.signIn("agent1@example.com", "secret1");
        // Capacity is opened the same way as the schedule, here with request code 558.
        Transition.transitForResult(home, CapacityActivity.class, 558, null);
        assertTrue(app.waitIdle() instanceof CapacityActivity);
        // Both figures read 10 for agent1's fleet in the seed data.
        assertEquals("10", app.text("tvTotalCapacityText"));
        assertEquals("10", app.text("tvAvailableCapacityText"));
    }
}
