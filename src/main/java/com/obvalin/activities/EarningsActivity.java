/*
 * Shows an agent's earnings for one week as a seven-bar chart above a paged list of tasks, all
 * loaded from the weekly job report endpoint. Every load goes through getWeekData, which sends a
 * start date, a paging offset and a day count. It then fills the shared task list, the bar totals,
 * the axis labels and the week header from the response. Arrow taps move the week by seven days,
 * and a bar tap narrows the list to that single day; a second tap on the same bar reloads the
 * whole week. The loading flag, offset, range and current dates are shared by all these paths, so
 * each path resets them before it sends its request.
 */
package com.obvalin.activities;

import android.animation.ValueAnimator;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.supervisorapp.agent.R;
import com.obvalin.adapter.EarningAdapter;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.model.earnings.Earnings;
import com.obvalin.model.earnings.WeekReport;
import com.obvalin.model.earnings.WeekTask;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Handles its own clicks; onCreate registers the back button, both week arrows and all seven bar
 * containers with this listener.
 */
public class EarningsActivity extends BaseActivity implements View.OnClickListener {


    private AppBarLayout appBarLayout;
    private FrameLayout frameNoTask;
    private RecyclerView recyclerView;
    /**
     * Resource id of the back button, kept as a field so onClick can compare against it before
     * reaching the switch.
     */
    private final int iBack = R.id.llBack;
    private TextView tvTotalEarnings;
    private TextView tvBarRange1, tvBarRange2, tvBarRange3, tvBarRange4;
    private CoordinatorLayout layoutEarnings;
    /**
     * Tasks shown by the list; this same instance is handed to the adapter in onCreate and is only
     * ever cleared or appended to, followed by notifyDataSetChanged.
     */
    private ArrayList<WeekTask> weekTaskList = new ArrayList<>();
    /**
     * Daily totals of the loaded week in bar order, index 0 to 6; it is cleared before every
     * full-week reload so setValue reads the new week's values.
     */
    private ArrayList<Double> barValueList;
    private EarningAdapter earningAdapter;

    //Bar views
    private ArrayList<TextView> barDateList;

    /**
     * Bar containers; each carries its day index 0 to 6 as a tag, which onSelectBar adds to the
     * Monday date to get the chosen day.
     */
    private LinearLayout llBar0, llBar1, llBar2, llBar3, llBar4, llBar5, llBar6;
    /**
     * Bars whose height is animated; each tag is 0 while unselected and 1 after a first tap, and
     * updateList uses it to choose between selecting a day and reloading the week.
     */
    private View vBar0, vBar1, vBar2, vBar3, vBar4, vBar5, vBar6;
    private ImageView tvPreWeek, tvNextWeek;
    private TextView tvCurrentMonth, tvCurrentWeek, tvBarDate0, tvBarDate1, tvBarDate2, tvBarDate3, tvBarDate4, tvBarDate5, tvBarDate6;
    private TextView tvBarValue0, tvBarValue1, tvBarValue2, tvBarValue3, tvBarValue4, tvBarValue5, tvBarValue6;

    /**
     * Paging cursor sent to the server: 0 means first page, each success replaces it with the
     * value from the response, and the scroll listener stops asking for more once it is -1.
     */
    private int offset = 0;
    private int visibleItemCount, totalItemCount, pastVisiblesItems;
    /**
     * True while a request is pending; it keeps the scroll listener and bar taps from starting a
     * second request, and both success and failure reset it.
     */
    private boolean loading = false;
    /**
     * Axis step, a quarter of the week's largest daily total rounded up to a multiple of 100;
     * getHeight scales every bar against four times this value.
     */
    private double range;
    private ProgressBar progressBar;
    private ShimmerFrameLayout shimmerFrameLayout, shimmerFrameLayoutRecycle;
    /**
     * Start date of the last week that loaded; it is set only after a seven-day success, so the
     * arrows and bar taps fall back to today's Monday while it is still empty.
     */
    private String currentMondayDate = "";
    private List<WeekReport> weekReportList;
    /**
     * Day chosen by a bar tap, stored by getSelectedDate so that paging in single-day mode keeps
     * asking for that same day.
     */
    private String currentSelectedDate = "";

    /**
     * Either 7 for the week view or 1 after a bar is selected; the scroll listener reads it to
     * decide which date to page.
     */
    private int numberOfDays = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.obvalin.R.layout.activity_earnings);
        // Only passed to the click registration at the end of onCreate.
        LinearLayout button = findViewById(iBack);
        // The views must be found first, since initBarUi, setViewTags and clearHeight all
        // dereference them.
        initId();
        initBarUi();
        setViewTags();
        recyclerView = findViewById(com.obvalin.R.id.recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter is built on weekTaskList, so later loads fill this list rather than
        // replacing it.
        earningAdapter = new EarningAdapter(this, weekTaskList);
        recyclerView.setAdapter(earningAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                Log.v("...", "Last Item Wow !");
                //Check scroll down
                if (dy > 0) {
                    visibleItemCount = linearLayoutManager.getChildCount();
                    totalItemCount = linearLayoutManager.getItemCount();
                    pastVisiblesItems = linearLayoutManager.findFirstVisibleItemPosition();
                    if (!loading) {
                        // Loads the next page once the last item is on screen; for example 5
                        // visible items starting at position 15 of 20 gives 20 >= 20.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            if (offset != -1) {
                                loading = true;
                                progressBar.setVisibility(View.VISIBLE);
                                // In single-day mode the selected date is paged, otherwise the
                                // current Monday; the final argument 0 leaves the bar heights as
                                // they are.
                                if (numberOfDays == 1 && !currentSelectedDate.isEmpty()) {
                                    getWeekData(currentSelectedDate, numberOfDays, 0);
                                } else {
                                    getWeekData(currentMondayDate, numberOfDays, 0);
                                }
                            }
                        }
                    }
                }
            }
        });
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                int diff;
                Log.e("onOffsetChanged: ", Math.abs(verticalOffset) + "");
                // diff is 0 only when the app bar is fully collapsed.
                diff = Math.abs(verticalOffset) - appBarLayout.getTotalScrollRange();
                if (diff == 0) {
                    // With no tasks there is nothing to scroll to, so the bar is expanded again
                    // and the chart stays in view.
                    if (weekTaskList != null && weekTaskList.isEmpty()) {
                        appBarLayout.setExpanded(true);
                    }
                }
            }
        });
        frameNoTask = findViewById(R.id.frameNoTask);
        TextView tvNoTaskMessage = findViewById(R.id.tvNoTaskMessage);
        tvNoTaskMessage.setText(Restring.getString(this, com.obvalin.R.string.no_earnings_message));
        // The skeleton shimmer shows and the content stays hidden until the first response
        // arrives.
        shimmerFrameLayout.setVisibility(View.VISIBLE);
        layoutEarnings.setVisibility(View.GONE);
        // Bars start at zero height so that the first animation grows them from zero.
        clearHeight();
        numberOfDays = 7;
        loading = true;
        // First load covers the whole week containing today, starting from its Monday, with
        // updateGraph 1 so the bars get drawn.
        getWeekData(DateUtils.getInstance().getMondayDate(DateUtils.getInstance().getTodaysDate()), numberOfDays,1);
        setStrings();
        Utils.setOnClickListener(this, button, tvPreWeek, tvNextWeek, llBar0, llBar1, llBar2, llBar3, llBar4, llBar5, llBar6);
    }

    /**
     * set strings of the screen
     */
    private void setStrings() {
        ((TextView)findViewById(R.id.tvTitle)).setText(Restring.getString(this,com.obvalin.R.string.earnings));
        ((TextView)findViewById(com.obvalin.R.id.tvTotalPayout)).setText(Restring.getString(this,com.obvalin.R.string.total_payout));
        ((TextView)findViewById(R.id.tvAllClear)).setText(Restring.getString(this,com.obvalin.R.string.all_clear));
    }

    /**
     * initializing all button , textviews ect.
     */
    private void initId() {
        // Besides finding views, this creates the bar date and value lists before anything can add
        // to them.
        shimmerFrameLayoutRecycle = findViewById(com.obvalin.R.id.shimmer_view_container_recycler);
        barDateList = new ArrayList<>();
        barValueList = new ArrayList<>();
        layoutEarnings = findViewById(com.obvalin.R.id.coordinator_layout_earnings);
        vBar0 = findViewById(com.obvalin.R.id.vBar0);
        vBar1 = findViewById(com.obvalin.R.id.vBar1);
        vBar2 = findViewById(com.obvalin.R.id.vBar2);
        vBar3 = findViewById(com.obvalin.R.id.vBar3);
        vBar4 = findViewById(com.obvalin.R.id.vBar4);
        vBar5 = findViewById(com.obvalin.R.id.vBar5);
        vBar6 = findViewById(com.obvalin.R.id.vBar6);
        appBarLayout = findViewById(com.obvalin.R.id.app_bar);
        llBar0 = findViewById(com.obvalin.R.id.llBar0);
        llBar1 = findViewById(com.obvalin.R.id.llBar1);
        llBar2 = findViewById(com.obvalin.R.id.llBar2);
        llBar3 = findViewById(com.obvalin.R.id.llBar3);
        llBar4 = findViewById(com.obvalin.R.id.llBar4);
        llBar5 = findViewById(com.obvalin.R.id.llBar5);
        llBar6 = findViewById(com.obvalin.R.id.llBar6);

        tvCurrentMonth = findViewById(com.obvalin.R.id.tvCurrentMonth);
        tvBarDate0 = findViewById(com.obvalin.R.id.tvBarDate0);
        tvBarDate1 = findViewById(com.obvalin.R.id.tvBarDate1);
        tvBarDate2 = findViewById(com.obvalin.R.id.tvBarDate2);
        tvBarDate3 = findViewById(com.obvalin.R.id.tvBarDate3);
        tvBarDate4 = findViewById(com.obvalin.R.id.tvBarDate4);
        tvBarDate5 = findViewById(com.obvalin.R.id.tvBarDate5);
        tvBarDate6 = findViewById(com.obvalin.R.id.tvBarDate6);
        // Labels are added in bar order, because the success handler writes week report entry i
        // into barDateList.get(i).
        barDateList.add(tvBarDate0);
        barDateList.add(tvBarDate1);
        barDateList.add(tvBarDate2);
        barDateList.add(tvBarDate3);
        barDateList.add(tvBarDate4);
        barDateList.add(tvBarDate5);
        barDateList.add(tvBarDate6);

        tvBarValue0 = findViewById(com.obvalin.R.id.tvBarValue0);
        tvBarValue1 = findViewById(com.obvalin.R.id.tvBarValue1);
        tvBarValue2 = findViewById(com.obvalin.R.id.tvBarValue2);
        tvBarValue3 = findViewById(com.obvalin.R.id.tvBarValue3);
        tvBarValue4 = findViewById(com.obvalin.R.id.tvBarValue4);
        tvBarValue5 = findViewById(com.obvalin.R.id.tvBarValue5);
        tvBarValue6 = findViewById(com.obvalin.R.id.tvBarValue6);

        tvBarRange1 = findViewById(com.obvalin.R.id.tvBarRange1);
        tvBarRange2 = findViewById(com.obvalin.R.id.tvBarRange2);
        tvBarRange3 = findViewById(com.obvalin.R.id.tvBarRange3);
        tvBarRange4 = findViewById(com.obvalin.R.id.tvBarRange4);

        tvPreWeek = findViewById(com.obvalin.R.id.tvPreWeek);
        tvCurrentWeek = findViewById(com.obvalin.R.id.tvCurrentWeek);
        tvNextWeek = findViewById(com.obvalin.R.id.tvNextWeek);

        tvTotalEarnings = findViewById(com.obvalin.R.id.tvTotalEarnings);
        progressBar = findViewById(com.obvalin.R.id.progressBar);
        shimmerFrameLayout = findViewById(com.obvalin.R.id.shimmer_view_container);
    }

    /**
     * initializing UI of bars
     */
    private void initBarUi() {
        // Puts every bar and date label back to the default unselected colours, which differ from
        // the dimmed colour setBarUI uses while a day is selected.
        int colorUnSelected = ContextCompat.getColor(this, com.obvalin.R.color.status_bar_color);
        int colorTextUnSelected = ContextCompat.getColor(this, com.obvalin.R.color.black_50);
        vBar0.setBackgroundColor(colorUnSelected);
        vBar1.setBackgroundColor(colorUnSelected);
        vBar2.setBackgroundColor(colorUnSelected);
        vBar3.setBackgroundColor(colorUnSelected);
        vBar4.setBackgroundColor(colorUnSelected);
        vBar5.setBackgroundColor(colorUnSelected);
        vBar6.setBackgroundColor(colorUnSelected);

        tvBarDate0.setTextColor(colorTextUnSelected);
        tvBarDate1.setTextColor(colorTextUnSelected);
        tvBarDate2.setTextColor(colorTextUnSelected);
        tvBarDate3.setTextColor(colorTextUnSelected);
        tvBarDate4.setTextColor(colorTextUnSelected);
        tvBarDate5.setTextColor(colorTextUnSelected);
        tvBarDate6.setTextColor(colorTextUnSelected);


        // The shimmer repeats forever (-1) with no pause, one second per pass; it restarts on
        // every week change because onClick calls this method again.
        shimmerFrameLayout.setAutoStart(false);
        shimmerFrameLayout.setDuration(1000);
        shimmerFrameLayout.setRepeatCount(-1);
        shimmerFrameLayout.setRepeatDelay(0);
        shimmerFrameLayout.setRepeatMode(ValueAnimator.RESTART);
        shimmerFrameLayout.setBaseAlpha(0.1f);
        shimmerFrameLayout.startShimmerAnimation();

        //shimmer for the task list
        shimmerFrameLayoutRecycle.setAutoStart(false);
        shimmerFrameLayoutRecycle.setDuration(1000);
        shimmerFrameLayoutRecycle.setRepeatCount(-1);
        shimmerFrameLayoutRecycle.setRepeatDelay(0);
        shimmerFrameLayoutRecycle.setRepeatMode(ValueAnimator.RESTART);
        shimmerFrameLayoutRecycle.setBaseAlpha(0.1f);
        shimmerFrameLayoutRecycle.startShimmerAnimation();
    }

    //set tags
    private void setViewTags() {
        // Every bar returns to tag 0, so after a week change the first tap on any bar selects its
        // day.
        vBar0.setTag(0);
        vBar1.setTag(0);
        vBar2.setTag(0);
        vBar3.setTag(0);
        vBar3.setTag(0);
        vBar4.setTag(0);
        vBar5.setTag(0);
        vBar6.setTag(0);
        vBar2.setTag(0);

        // Container tags are day offsets from Monday and never change; getSelectedDate adds them
        // as days.
        llBar0.setTag(0);
        llBar1.setTag(1);
        llBar2.setTag(2);
        llBar3.setTag(3);
        llBar4.setTag(4);
        llBar5.setTag(5);
        llBar6.setTag(6);
    }

    @Override
    public void onClick(View v) {
        // The back id is checked first, outside the switch over the chart controls.
        int id = v.getId();
        if (id == iBack) {
            performBackAction();
        } else {
            switch (id) {
                case com.obvalin.R.id.tvPreWeek:
                    if (loading) {
                        break;
                    }
                    // A week change resets paging, chart values, range, bar heights, colours and
                    // tags before loading, so nothing from the old week carries into the new one.
                    offset = 0;
                    setViewTags();
                    // Set before the request so that scrolling or bar taps cannot start another
                    // load in the meantime.
                    loading = true;
                    barValueList.clear();
                    range = 0;
                    clearHeight();
                    numberOfDays = 7;
                    initBarUi();
                    appBarLayout.setExpanded(true);
                    weekTaskList.clear();
                    layoutEarnings.setVisibility(View.GONE);
                    frameNoTask.setVisibility(View.GONE);
                    shimmerFrameLayout.setVisibility(View.VISIBLE);
                    // Before any week has loaded, the step is taken from the Monday of today's
                    // week.
                    if (!currentMondayDate.isEmpty()) {
                        getWeekData(DateUtils.getInstance().getPreSevenDate(currentMondayDate), numberOfDays,1);
                    } else {
                        getWeekData(DateUtils.getInstance().getPreSevenDate(DateUtils.getInstance().getMondayDate(DateUtils.getInstance().getTodaysDate())), numberOfDays,1);
                    }
                    break;
                // Mirrors the previous-week case, stepping forward with getPostSevenDate instead.
                case com.obvalin.R.id.tvNextWeek:
                    if (loading) {
                        break;
                    }
                    offset = 0;
                    setViewTags();
                    numberOfDays = 7;
                    loading = true;
                    barValueList.clear();
                    range = 0;
                    appBarLayout.setExpanded(true);
                    initBarUi();
                    clearHeight();
                    weekTaskList.clear();
                    frameNoTask.setVisibility(View.GONE);
                    layoutEarnings.setVisibility(View.GONE);
                    shimmerFrameLayout.setVisibility(View.VISIBLE);
                    if (!currentMondayDate.isEmpty()) {
                        getWeekData(DateUtils.getInstance().getPostSevenDate(currentMondayDate), numberOfDays,1);
                    } else {
                        getWeekData(DateUtils.getInstance().getPostSevenDate(DateUtils.getInstance().getMondayDate(DateUtils.getInstance().getTodaysDate())), numberOfDays,1);
                    }
                    break;
                // Each container passes its own bar so updateList can read and flip that bar's
                // tag.
                case com.obvalin.R.id.llBar0:
                    updateList(vBar0);
                    break;
                case com.obvalin.R.id.llBar1:
                    updateList(vBar1);
                    break;
                case com.obvalin.R.id.llBar2:
                    updateList(vBar2);
                    break;
                case com.obvalin.R.id.llBar3:
                    updateList(vBar3);
                    break;
                case com.obvalin.R.id.llBar4:
                    updateList(vBar4);
                    break;
                case com.obvalin.R.id.llBar5:
                    updateList(vBar5);
                    break;
                case com.obvalin.R.id.llBar6:
                    updateList(vBar6);
                    break;
            }
        }
    }

    /**
     * Requests one page of the report and merges it into the screen. The offset comes from the
     * field, not a parameter, so callers must set it first. When numberOfDays is 7, the chart,
     * headers and currentMondayDate are rebuilt; when it is 1, only tasks are appended.
     * updateGraph 1 animates the bars from barValueList, while 0 leaves them untouched, which is
     * what paging and single-day loads pass.
     */
    private void getWeekData(final String mondayDate, final int numberOfDays, final int updateGraph) {
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("start_date", mondayDate)
                .add("offset", offset)
                .add("num_of_days", numberOfDays)
                .build();
        RestClient.getApiInterface(this).getWeeklyJobReport(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        shimmerFrameLayout.setVisibility(View.GONE);
                        Earnings earnings = commonResponse.toResponseModel(Earnings.class);
                        // The week total is written only for the first page, so later pages do not
                        // overwrite it.
                        if (offset == 0) {
                            tvTotalEarnings.setText(earnings.getWeek_total());
                        }
                        // The server's offset becomes the cursor for the next page request.
                        offset = earnings.getOffset();
                        // Tasks arrive grouped; each group is flattened into the list with its
                        // position marked. A single task gets ONLY_TASK, while a group of three
                        // gets FIRST_TASK on the first and LAST_TASK on the third, and the middle
                        // one is left as it came.
                        for (List<WeekTask> weekTaskListTemp : earnings.getWeek_tasks()) {
                            for (int i = 0; i < weekTaskListTemp.size(); i++) {
                                WeekTask weekTask = weekTaskListTemp.get(i);
                                if (weekTaskListTemp.size() == 1) {
                                    weekTask.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.ONLY_TASK.status);
                                } else {
                                    if (i == 0) {
                                        weekTask.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.FIRST_TASK.status);
                                    } else if (i == weekTaskListTemp.size() - 1) {
                                        weekTask.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.LAST_TASK.status);
                                    }
                                }
                                weekTaskList.add(weekTaskListTemp.get(i));
                            }
                        }
                        // Only a seven-day response refreshes the chart, headers and current
                        // Monday.
                        if (numberOfDays == 7) {
                            String sundayDate = getSelectedDate(mondayDate, 6);
                            // When the week crosses a month boundary, both month names are shown,
                            // split over two lines.
                            if (!DateUtils.getInstance().getMonthByDate(mondayDate).equals(DateUtils.getInstance().getMonthByDate(sundayDate))) {
                                tvCurrentMonth.setText(DateUtils.getInstance().getMonthByDate(mondayDate) + "/\n" + DateUtils.getInstance().getMonthByDate(sundayDate));
                            } else {
                                tvCurrentMonth.setText(DateUtils.getInstance().getMonthByDate(mondayDate));
                            }
                            weekReportList = earnings.getWeek_report();
                            for (int i = 0; i < weekReportList.size(); i++) {
                                // Each label is day, newline, date, and only its first character
                                // is set in bold.
                                String dayLabel = weekReportList.get(i).getDay() + "\n" + weekReportList.get(i).getDate();
                                SpannableStringBuilder str = new SpannableStringBuilder(dayLabel);
                                str.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                barDateList.get(i).setText(str);
                                // Each day's total is parsed into a Double; a total that is not
                                // numeric would throw here.
                                barValueList.add(Double.valueOf(weekReportList.get(i).getTotal()));
                                // Tracks the largest daily total, which sets the axis scale below.
                                if (range < barValueList.get(i)) {
                                    range = barValueList.get(i);
                                }
                            }
                            // Example: a largest total of 237.4 rounds to 237 and climbs to 300,
                            // giving a step of 75, so the axis reads 75, 150, 225, 300. If every
                            // total is 0, the step stays 0 and setRange shows 5 to 20.
                            range = (double) Math.round(range);
                            while (range % 100 != 0) {
                                range++;
                            }
                            range = range / 4;
                            setRange(range);
                            // Reads entries 0 and 6, so the report must hold all seven days; the
                            // month and year come from the Sunday of this
                            // week.
                            tvCurrentWeek.setText(weekReportList.get(0).getDate() + "-" + weekReportList.get(6).getDate() + " " + DateUtils.getInstance().getMonthByDate(sundayDate) + " " + DateUtils.getInstance().getYearByDate(sundayDate));
                            // With no tasks for the week, the empty message replaces the content.
                            if (weekTaskList.isEmpty()) {
                                frameNoTask.setVisibility(View.VISIBLE);
                                layoutEarnings.setVisibility(View.GONE);
                            } else {
                                frameNoTask.setVisibility(View.GONE);
                                layoutEarnings.setVisibility(View.VISIBLE);
                            }
                            // Today's label turns black when the shown week is today's week. That
                            // check does not depend on i, so either every label is recoloured or
                            // the loop stops on its first pass.
                            int currentDay = DateUtils.getInstance().getCurrentDay();
                            boolean isTodaysWeek = DateUtils.getInstance().getMondayDate(DateUtils.getInstance().getTodaysDate()).substring(0, 10).equals(mondayDate.substring(0, 10));
                            for (int i = 0; i < barDateList.size(); i++) {
                                // Drops the first two characters of the label, the leading
                                // character and the newline, leaving the date text to compare with
                                // today's day number.
                                String obtainedDay = barDateList.get(i).getText().toString().substring(2);
                                if (isTodaysWeek) {
                                    if (obtainedDay.equals(String.valueOf(currentDay))) {
                                        barDateList.get(i).setTextColor(ContextCompat.getColor(EarningsActivity.this, com.obvalin.R.color.black));
                                    } else {
                                        barDateList.get(i).setTextColor(ContextCompat.getColor(EarningsActivity.this, com.obvalin.R.color.black_50));
                                    }
                                } else {
                                    break;
                                }
                            }
                            // Recorded only after success, so a failed load leaves the previous
                            // week as the base for the arrows.
                            currentMondayDate = mondayDate;
                        }
                        if(updateGraph == 1) {
                            setValue(barValueList);
                        }
                        loading = false;
                        progressBar.setVisibility(View.GONE);
                        // Clearing the recycled pool makes every row bind afresh after the list
                        // contents changed.
                        recyclerView.getRecycledViewPool().clear();
                        earningAdapter.notifyDataSetChanged();
                        shimmerFrameLayoutRecycle.setVisibility(View.GONE);
                        // Lifts the touch block that bar taps place on the window during their
                        // reload.
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    }

                    @Override
                    public void failure(APIError error) {
                        loading = false;
                        progressBar.setVisibility(View.GONE);
                        shimmerFrameLayout.setVisibility(View.GONE);
                        // Every request that blocks touches clears the task list first, so this
                        // branch restores touch and shows the empty message; a failed later page
                        // keeps the tasks already listed.
                        if (weekTaskList.isEmpty()) {
                            frameNoTask.setVisibility(View.VISIBLE);
                            layoutEarnings.setVisibility(View.GONE);
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            shimmerFrameLayoutRecycle.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * Writes zero into each bar's layout params; the change takes effect on the next layout pass
     * and gives the animation a starting height of zero.
     */
    private void clearHeight() {
        vBar0.getLayoutParams().height = 0;
        vBar1.getLayoutParams().height = 0;
        vBar2.getLayoutParams().height = 0;
        vBar3.getLayoutParams().height = 0;
        vBar4.getLayoutParams().height = 0;
        vBar5.getLayoutParams().height = 0;
        vBar6.getLayoutParams().height = 0;
    }

    //update Bar list all states.
    private void updateList(View view) {
        // Taps are ignored while a request is pending.
        if (!loading) {
        loading = true;
            // A first tap on a bar (tag 0) selects that day, and tapping it again (tag 1) returns
            // to the full week. Only setViewTags resets the other bars' tags, so a bar tapped
            // earlier still holds 1 and its next tap reloads the week.
            if ((int) view.getTag() == 0) {
                setBarUI(view);
                view.setTag(1);
            }else {
                offset = 0;
                loading = true;
                barValueList.clear();
                range = 0;
                clearHeight();
                // Blocks touches until success or failure clears the flag.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                view.setTag(0);
                numberOfDays = 7;
                initBarUi();
                weekTaskList.clear();
                if (!currentMondayDate.isEmpty()) {
                    getWeekData(currentMondayDate, numberOfDays,1);
                } else {
                    getWeekData(DateUtils.getInstance().getMondayDate(DateUtils.getInstance().getTodaysDate()), numberOfDays,1);
                }
            }
        }

    }

    //update Bar UI
    private void setBarUI(View view) {
        // Dims all bars and labels, then onSelectBar highlights the chosen one and starts the
        // single-day load.
        loading = true;
        int colorUnSelected = ContextCompat.getColor(EarningsActivity.this, com.obvalin.R.color.bar_graph_unselected_color);
        int colorTextUnSelected = ContextCompat.getColor(EarningsActivity.this, com.obvalin.R.color.black_50);
        vBar0.setBackgroundColor(colorUnSelected);
        vBar1.setBackgroundColor(colorUnSelected);
        vBar2.setBackgroundColor(colorUnSelected);
        vBar3.setBackgroundColor(colorUnSelected);
        vBar4.setBackgroundColor(colorUnSelected);
        vBar5.setBackgroundColor(colorUnSelected);
        vBar6.setBackgroundColor(colorUnSelected);

        tvBarDate0.setTextColor(colorTextUnSelected);
        tvBarDate1.setTextColor(colorTextUnSelected);
        tvBarDate2.setTextColor(colorTextUnSelected);
        tvBarDate3.setTextColor(colorTextUnSelected);
        tvBarDate4.setTextColor(colorTextUnSelected);
        tvBarDate5.setTextColor(colorTextUnSelected);
        tvBarDate6.setTextColor(colorTextUnSelected);
        onSelectBar(view);
    }

    //set selected bar ui.
    private void onSelectBar(View view) {

        int colorSelectedBar = ContextCompat.getColor(EarningsActivity.this, com.obvalin.R.color.action_bar_color);
        view.setBackgroundColor(colorSelectedBar);
        // The bar's parent is its llBar container, whose third child is recoloured as the selected
        // label and whose tag gives the day index.
        LinearLayout linearLayout = (LinearLayout) view.getParent();
        TextView textView = (TextView) linearLayout.getChildAt(2);
        textView.setTextColor(colorSelectedBar);
        // The single-day list starts from the first page, with the list shimmer and a touch block
        // shown while it loads.
        offset = 0;
        shimmerFrameLayoutRecycle.setVisibility(View.VISIBLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        weekTaskList.clear();
        // Before any week has loaded there is no Monday to add the index to, so the full current
        // week is loaded instead.
        if (!currentMondayDate.isEmpty()) {
            numberOfDays = 1;
            // updateGraph 0 keeps the week's bars at their heights while the list shows one day.
            getWeekData(getSelectedDate(currentMondayDate, (int) linearLayout.getTag()), numberOfDays,0);
        } else {
            numberOfDays = 7;
            getWeekData(DateUtils.getInstance().getMondayDate(DateUtils.getInstance().getTodaysDate()), numberOfDays,0);
        }
    }

    /**
     * Returns RESULT_OK to the caller and leaves through Transition.exit; both the back button and
     * the system back key come here.
     */
    private void performBackAction() {
        setResult(RESULT_OK);
        Transition.exit(this);
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }

    /**
     * Needs at least seven values, because index i drives bar i and its value label.
     */
    private void setValue(ArrayList<Double> barValues) {
        animate(barValues.get(0), vBar0, tvBarValue0);
        animate(barValues.get(1), vBar1, tvBarValue1);
        animate(barValues.get(2), vBar2, tvBarValue2);
        animate(barValues.get(3), vBar3, tvBarValue3);
        animate(barValues.get(4), vBar4, tvBarValue4);
        animate(barValues.get(5), vBar5, tvBarValue5);
        animate(barValues.get(6), vBar6, tvBarValue6);
    }

    private void animate(final Double barValue, final View barView, final TextView textView) {
        // A zero total hides its label but keeps its space, so the bars stay aligned.
        if (barValue == 0) {
            textView.setVisibility(View.INVISIBLE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(String.valueOf(barValue));
        }
        int finalHeight = getHeight(barValue);
        // Bars are capped at 147 dp, the height getHeight gives a value equal to the axis top.
        finalHeight = finalHeight > Utils.dpToPx(this, 147) ? Utils.dpToPx(this, 147) : finalHeight;
        // Each frame writes the animated height into the bar's layout params, growing it from 0 to
        // the final height after a 200 ms delay over 500 ms.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, finalHeight);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = barView.getLayoutParams();
                layoutParams.height = val;
                barView.setLayoutParams(layoutParams);
            }
        });
        valueAnimator.setStartDelay(200);
        valueAnimator.setDuration(500);
        valueAnimator.start();
    }

    private void setRange(double range) {
        int rangeTemp = 0;
        // A step below 5 is shown as 5, so a week of zeros gives 5, 10, 15, 20; only the labels
        // change, and the range field keeps its value.
        rangeTemp = range < 5 ? 5 : (int)range ;
        tvBarRange1.setText(String.valueOf(rangeTemp));
        tvBarRange2.setText(String.valueOf(rangeTemp * 2));
        tvBarRange3.setText(String.valueOf(rangeTemp * 3));
        tvBarRange4.setText(String.valueOf(rangeTemp * 4));
    }

    /**
     * Height is the value's share of the axis top (4 × range) applied to 147 dp. Example: a value
     * of 150 with range 75 gives 150 × 100 / 300 = 50 percent, so 73.5 dp, which is then converted
     * to pixels. Values of 0 or less give 0.
     */
    private int getHeight(double barValue) {
        int height = 0;
        if (barValue > 0) {
            height = (int) Utils.dpToPx(this, (float) ((barValue * 100 / (range * 4)) * 147 / 100));
        }
        return height;
    }

    /**
     * Adds tagInt days to a date in "yyyy-MM-dd hh:mm aa" form and returns it in the same form, so
     * a Monday with tag 3 yields the Thursday at the same time. The English locale keeps the AM/PM
     * marker parseable whatever the device language. If parsing fails, today's date is returned.
     * The result is also stored in currentSelectedDate for paging.
     */
    private String getSelectedDate(String dateInString, int tagInt) {
        String selectedDate = DateUtils.getInstance().getTodaysDate();
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm aa", Locale.ENGLISH);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm aa", Locale.ENGLISH);
            Date date = sdf.parse(dateInString);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Calendar.add rolls the month and year over when the added days cross them.
            calendar.add(Calendar.DATE, tagInt);
            selectedDate = formatter.format(calendar.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        currentSelectedDate= selectedDate;
        return selectedDate;
    }
}
