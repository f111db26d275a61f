/*
 * Shows a scrollable availability calendar: a row of dates, a column of hours and a grid with one
 * cell per hour per day, for the number of days the fleet info allows. The availability model
 * comes from the saved state or the launching intent, or else from a week-availability request.
 * Either way, a background task flattens it into the cell list that the grid adapter shows, and
 * the shimmer placeholder is hidden once that list is handed over. Four scroll listeners keep the
 * date row and the hour column aligned with the grid. A child screen's result either triggers a
 * refetch or patches one day in the model before the grid is rebuilt, and leaving through
 * performBackAction reports an is_view_scheduled flag to the caller.
 */
package com.obvalin.activities;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.supervisorapp.agent.R;
import com.obvalin.adapter.AvailabilityAdapter;
import com.obvalin.adapter.DateViewAdapter;
import com.obvalin.adapter.HourViewAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.customview.HorizontalScrollViewForCalander;
import com.obvalin.customview.HorizontalScrollViewForDateView;
import com.obvalin.customview.ScrollViewForCalander;
import com.obvalin.customview.ScrollViewForHoursView;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.availability.AvailabilityCustomData;
import com.obvalin.model.availability.AvailabilityData;
import com.obvalin.model.availability.DateData;
import com.obvalin.model.availability.Day;
import com.obvalin.model.availability.Slot;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ScheduleActivity extends BaseActivity implements View.OnClickListener {
    private HorizontalScrollViewForCalander horizontalScrollViewForCalander;
    private ScrollViewForCalander scrollViewForCalander;
    /**
     * Number of day columns, read from the fleet info in onCreate before init runs, because init
     * uses it for the grid span count and the date row width.
     */
    public int NO_OF_DAYS;
    private final int iBack = R.id.llBack;
    private RecyclerView dateRecyclerView;
    private AvailabilityAdapter availabilityAdapter;
    private AvailabilityData availabilityData;
    private FleetInfo fleetInfo;
    private ShimmerFrameLayout shimmerFrameLayout;
    private HorizontalScrollViewForDateView datesScrollView;
    private ScrollViewForHoursView hoursScrollView;
    /**
     * Vertical grid scrolling is mirrored onto the hour column, and hoursScrollListener does the
     * reverse, so both stay at the same offset whichever one the user drags.
     */
    private ScrollViewForCalander.OnScrollChangedListener calanderScrollListener = new ScrollViewForCalander.OnScrollChangedListener() {
        @Override
        public void onScrollChanged(ScrollViewForCalander view, int l, int t, int oldl, int oldt) {
            hoursScrollView.scrollTo(l, t);
        }
    };
    private ScrollViewForHoursView.OnScrollChangedListener hoursScrollListener = new ScrollViewForHoursView.OnScrollChangedListener() {
        @Override
        public void onScrollChanged(ScrollView view, int l, int t, int oldl, int oldt) {
            scrollViewForCalander.scrollTo(l, t);
        }
    };
    /**
     * Horizontal grid scrolling is mirrored onto the date row, and horizontalDateScrollListener
     * does the reverse.
     */
    private HorizontalScrollViewForCalander.OnScrollChangedListener horizontalCalanderScrollListener = new HorizontalScrollViewForCalander.OnScrollChangedListener() {
        @Override
        public void onScrollChanged(HorizontalScrollViewForCalander view, int l, int t, int oldl, int oldt) {
            datesScrollView.scrollTo(l, t);
        }
    };
    private HorizontalScrollViewForDateView.OnScrollChangedListener horizontalDateScrollListener = new HorizontalScrollViewForDateView.OnScrollChangedListener() {
        @Override
        public void onScrollChanged(HorizontalScrollViewForDateView view, int l, int t, int oldl, int oldt) {
            horizontalScrollViewForCalander.scrollTo(l, t);
        }
    };
    /**
     * Flattened cell list in row-major order, hour first and then day, where each entry holds four
     * slot-status entries; the grid adapter is built on this list, and each rebuild clears and
     * refills it.
     */
    private ArrayList<AvailabilityCustomData> avaibilityArraylist = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh launch has no saved state, so the launching intent's extras are read with the
        // same keys that onSaveInstanceState writes.
        if (savedInstanceState == null) {
            savedInstanceState = getIntent().getExtras();
        }
        // Without any bundle, the fleet info comes from the app-wide manager and the availability
        // data stays null, so init fetches it from the server.
        if (savedInstanceState != null) {
            fleetInfo = savedInstanceState.getParcelable(FleetInfo.class.getName());
            availabilityData = (AvailabilityData) savedInstanceState.getSerializable(AvailabilityData.class.getName());
        } else
            fleetInfo = AppManager.getInstance().getFleetInfo();

        NO_OF_DAYS = fleetInfo.getAvailability_days_limit();
        init();
        setStrings();
    }

    private void setStrings() {
        ((TextView) findViewById(com.obvalin.R.id.tvBusyLabel)).setText(Restring.getString(this, com.obvalin.R.string.busy));
        ((TextView) findViewById(com.obvalin.R.id.tvAvailableLabel)).setText(Restring.getString(this, com.obvalin.R.string.available));
        ((TextView) findViewById(com.obvalin.R.id.tvUnavailableLabel)).setText(Restring.getString(this, com.obvalin.R.string.unavailable));
    }

    private void init() {
        super.init(com.obvalin.R.layout.activity_schedule);
        shimmerFrameLayout =  findViewById(com.obvalin.R.id.shimmer_view_container);
        // The shimmer is set to repeat with no delay and is started by hand here; it keeps running
        // until the rebuilt list is handed to the adapters, at which point the container is
        // hidden.
        shimmerFrameLayout.setAutoStart(false);
        shimmerFrameLayout.setDuration(1000);
        shimmerFrameLayout.setRepeatCount(ValueAnimator.INFINITE);
        shimmerFrameLayout.setRepeatDelay(0);
        shimmerFrameLayout.setRepeatMode(ValueAnimator.RESTART);
        shimmerFrameLayout.setBaseAlpha(0.1f);
        shimmerFrameLayout.startShimmerAnimation();

        RecyclerView availabilityRecycler = findViewById(com.obvalin.R.id.availability_recycler_view);
        // Grid height is 24 hours at 60 dp each, i.e. 1440 dp, the same height given to the hour
        // column below.
        availabilityRecycler.getLayoutParams().height = Utils.dpToPx(this, 60 * 24);
        availabilityRecycler.setHasFixedSize(true);
        availabilityRecycler.setNestedScrollingEnabled(false);
        // The span count equals the day count, so the row-major cell list lays out as one row per
        // hour and one column per day.
        availabilityRecycler.setLayoutManager(new GridLayoutManager(getApplicationContext(), NO_OF_DAYS));
        availabilityAdapter = new AvailabilityAdapter(this, avaibilityArraylist);
        availabilityRecycler.setAdapter(availabilityAdapter);
        dateRecyclerView = findViewById(com.obvalin.R.id.date_recycler_view);
        // Date row width is 60 dp per day, e.g. 7 days give 420 dp; its adapter is attached only
        // after the date labels are built.
        dateRecyclerView.getLayoutParams().width = Utils.dpToPx(this, 60 * NO_OF_DAYS);
        dateRecyclerView.setHasFixedSize(true);
        dateRecyclerView.setNestedScrollingEnabled(false);
        LinearLayoutManager lManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        dateRecyclerView.setLayoutManager(lManager);

        RecyclerView hoursRecyclerView = findViewById(com.obvalin.R.id.hour_recycler_view);
        hoursRecyclerView.getLayoutParams().height = Utils.dpToPx(this, 60 * 24);
        hoursRecyclerView.setHasFixedSize(true);
        hoursRecyclerView.setNestedScrollingEnabled(false);
        hoursRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        hoursRecyclerView.setAdapter(new HourViewAdapter(this));
        Utils.setOnClickListener(this, findViewById(iBack));
        setupScrollingSystem();
        // Data restored from a bundle is rebuilt directly, without a network call.
        if (availabilityData == null)
            getWeekAvailability();
        else
            new CreateAvailabilityArrayList().execute();
    }

    private void getWeekAvailability() {
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("local_date_time", DateUtils.getInstance().getTodaysDate())
                .add("blank_array_check", 1)
                .build();
        RestClient.getApiInterface(this).getWeekAvailability(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, false) {
            @Override
            public void success(CommonResponse response) {
                // For the status-changed code no grid is built: the server message is shown, and
                // dismissing it leaves with is_view_scheduled false; the try/catch only logs a
                // failure to show the dialog.
                if (Codes.StatusCode.get(response.getStatus()) == Codes.StatusCode.AVAIBALITY_STATUS_CHANGED) {
                    try {
                        new AlertDialog.Builder(ScheduleActivity.this).message(response.getMessage()).listener((requestCode, bundle) -> performBackAction(false)).build().show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any other status is parsed as the availability model, which replaces the
                    // current one before the grid is rebuilt.
                    availabilityData = response.toResponseModel(AvailabilityData.class);
                    new CreateAvailabilityArrayList().execute();
                }
            }

            @Override
            public void failure(APIError error) {
                // A failed request opens a dialog that either repeats the same request or leaves
                // with is_view_scheduled true.
                showRetryDialog(error.getMessage());
            }
        });

    }

    private void showRetryDialog(String message) {
        new OptionsDialog.Builder(this)
                .message(message)
                .positiveButton(com.obvalin.R.string.retry_text)
                .negativeButton(com.obvalin.R.string.cancel_text)
                .listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int requestCode, Bundle bundle) {
                        getWeekAvailability();
                    }

                    @Override
                    public void performNegativeAction(int requestCode, Bundle bundle) {
                        performBackAction(true);
                    }
                })
                .build().show();
    }

    /**
     * Runs on the CreateAvailabilityArrayList background task. It builds one date label per day
     * starting today, then the flattened cell list, and posts the adapter updates to the UI
     * thread.
     */
    private void createAvailabityArraylist(final AvailabilityData availabilityData) {
        final ArrayList<DateData> arrayListDates = new ArrayList<>();
        try {
            List<Day> listdays = availabilityData.getDays();
            int size = listdays.size();

            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());

            for (int dayCount = 0; dayCount < NO_OF_DAYS; ++dayCount) {
                // With an empty days list every date is shown unblocked; otherwise days are read
                // by index, so at least NO_OF_DAYS entries are needed, and fewer throws into the
                // catch below.
                boolean blockStatus = size > 0 ? listdays.get(dayCount).getIsDayBlocked() : false;


                // The label is the two-digit day of month, a line break, then the short weekday
                // name, e.g. "05" over "Tue".
                CharSequence dateOfMonth = DateFormat.format("dd\nEEE", cal.getTime());

                arrayListDates.add(new DateData(dateOfMonth.toString(), blockStatus));
                cal.add(Calendar.DAY_OF_YEAR, 1);
            }


            if (size > 0) {
                avaibilityArraylist.clear();
                // Cells are added hour by hour and, within an hour, day by day. Hour h reads slots
                // 4h to 4h+3, so each day needs at least 96 slots. For example, with 7 days, hour
                // 2 of day 3 is cell 17 (2*7+3) and takes slots 8 to 11.
                for (int hour = 0; hour < 24; ++hour) {

                    for (int day = 0; day < NO_OF_DAYS; ++day) {

                        List<Slot> slot = listdays.get(day).getSlots();
                        ArrayList<AvailabilityCustomData> availabilityTypes = new ArrayList<>();
                        int fromSlot = (hour * 4);
                        int tillSlot = fromSlot + 4;

                        for (int slotNumber = fromSlot; slotNumber < tillSlot; ++slotNumber) {
                            availabilityTypes.add(new AvailabilityCustomData(slot.get(slotNumber).getAvailableStatus()));
                        }
                        avaibilityArraylist.add(new AvailabilityCustomData(availabilityTypes));
                    }
                }
            } else {
                avaibilityArraylist.clear();
                // With no day data the grid gets NO_OF_DAYS*24 cells whose four slots all have
                // status 0, e.g. 168 cells for 7 days.
                for (int hour = 0; hour < NO_OF_DAYS * 24; ++hour) {

                    ArrayList<AvailabilityCustomData> availabilityTypes = new ArrayList<>();
                    for (int count = 0; count < 4; ++count) {
                        availabilityTypes.add(new AvailabilityCustomData(0));
                    }
                    avaibilityArraylist.add(new AvailabilityCustomData(availabilityTypes));
                }
            }
        } catch (Exception e) {
            Utils.snackBar(this, Restring.getString(this, com.obvalin.R.string.some_error_occurred), 0);
            e.printStackTrace();
        } finally {
            // Views and adapters are touched on the UI thread, so the date adapter is created and
            // the grid list pushed there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    shimmerFrameLayout.setVisibility(View.GONE);
                    DateViewAdapter dateViewAdapter = new DateViewAdapter(ScheduleActivity.this, arrayListDates);
                    dateRecyclerView.setAdapter(dateViewAdapter);
                    availabilityAdapter.updateList(avaibilityArraylist);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back control is registered for clicks in this activity.
        switch (v.getId()) {
            case R.id.llBack:
                performBackAction(true);
                break;
        }
    }

    /**
     * Returns RESULT_OK with the is_view_scheduled flag and closes through the app's exit
     * transition. The flag is true for back presses and retry cancels, and false after a status
     * change.
     */
    private void performBackAction(boolean viewScheduled) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_view_scheduled", viewScheduled);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        Transition.exit(this);
    }

    @Override
    public void onBackPressed() {
        performBackAction(true);
    }

    /**
     * Stays null until a response or a saved bundle supplies the model.
     */
    public AvailabilityData getAvailabilityData() {
        return availabilityData;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("requestCode", "==" + requestCode);
        // Only request code 528 with RESULT_OK is handled: a reload flag refetches the whole week,
        // and otherwise the returned day is merged into the model.
        switch (requestCode) {
            case 528:
                if (resultCode == RESULT_OK) {
                    if (data.getBooleanExtra("reload_availability", false)) {
                        getWeekAvailability();
                    } else {
                        Day dayObj = (Day) data.getSerializableExtra(Day.class.getName());
                        for (int i = 0; i < availabilityData.getDays().size(); i++) {

                            // Days are matched by dateTime, ignoring case; the break means only
                            // the first match is updated.
                            if (availabilityData.getDays().get(i).getDateTime().equalsIgnoreCase(dayObj.getDateTime())) {
                                // When the availability status changed, a non-view result leaves
                                // with is_view_scheduled false and skips the rebuild, while a view
                                // result only stores the edit status as 1 or 0.
                                if (dayObj.isAvailableStatusChanged()) {
                                    if (!dayObj.isView()) {
                                        performBackAction(false);
                                        return;
                                    } else {
                                        availabilityData.setEditStatus(dayObj.isEdit() ? 1 : 0);
                                    }
                                } else {
                                    // Otherwise the day's slots and blocked flag are copied over,
                                    // with the flag stored as 1 or 0.
                                    availabilityData.getDays().get(i).setSlots(dayObj.getSlots());
                                    availabilityData.getDays().get(i).setIsDayBlocked(dayObj.getIsDayBlocked() ? 1 : 0);
                                }
                                break;
                            }
                        }
                        // The grid is rebuilt even when no day matched.
                        new CreateAvailabilityArrayList().execute();
                    }
                }
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both values are saved under the same class-name keys that onCreate reads, so a recreated
        // activity rebuilds from the stored model without refetching.
        outState.putParcelable(FleetInfo.class.getName(), fleetInfo);
        outState.putSerializable(AvailabilityData.class.getName(), availabilityData);
        super.onSaveInstanceState(outState);
    }

    /**
     * Moves list building off the main thread. It reads the availabilityData field when it runs,
     * so it is started only after that field is set.
     */
    private class CreateAvailabilityArrayList extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            createAvailabityArraylist(availabilityData);
            return null;
        }
    }

    /**
     * Each pair of views is wired both ways: the grid's vertical scroller with the hour column,
     * and the grid's horizontal scroller with the date row.
     */
    private void setupScrollingSystem() {
        scrollViewForCalander = (ScrollViewForCalander) findViewById(com.obvalin.R.id.scrollViewForCalander);
        scrollViewForCalander.setOnScrollChangedListener(calanderScrollListener);
        horizontalScrollViewForCalander = (HorizontalScrollViewForCalander) findViewById(com.obvalin.R.id.horizontalScrollViewForCalander);
        horizontalScrollViewForCalander.setOnScrollChangedListener(horizontalCalanderScrollListener);
        datesScrollView = (HorizontalScrollViewForDateView) findViewById(com.obvalin.R.id.datesScrollView);
        datesScrollView.setOnScrollChangedListener(horizontalDateScrollListener);
        hoursScrollView = (ScrollViewForHoursView) findViewById(com.obvalin.R.id.hoursScrollView);
        hoursScrollView.setOnScrollChangedListener(hoursScrollListener);
    }
}
