package com.obvalin;

import android.animation.Animator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.obvalin.activities.CustomScannerActivity;
import com.obvalin.activities.TaxiActivity;
import com.obvalin.adapter.CalendarAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.listener.CalenderListener;
import com.obvalin.model.DateInfo;
import com.obvalin.model.DateItem;
import com.obvalin.model.DateTasks;
import com.obvalin.model.Filters;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.FullDayTaskData;
import com.obvalin.model.Task;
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
import com.obvalin.utility.ViewUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Main screen of the app, showing the tasks on a Google Map.
 */
public class HomeActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, View.OnClickListener, TaskNotificationDialog.Listener, CompoundButton.OnCheckedChangeListener, CalenderListener {
    private final String TAG = HomeActivity.class.getName();
    private FleetInfo fleetInfo;
    private Task currentTask;
    private GoogleMap googleMap;
    private FrameLayout frameBottomSheet;
    private BroadcastReceiver mMessageReceiver;
    private BottomSheetBehavior mBottomSheetBehavior;
    private boolean isRefreshing;
    private SwipeRefreshLayout swipeRefreshLayout, swipeRefreshNoTask;
    private int isMapStyleChanged;
    private FullDayTaskData fullDayTaskData;
    private TextView tvHistoryHeader;
    private View layoutSideMenu, layoutTravelSummary, layoutMapView, vTopColor;
    private Boolean isHistoryScreen;
    private boolean shouldAPiHit;
    private FloatingActionButton fabNavigation, fabCurrentLocation;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle bundle;
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshNoTask.setRefreshing(false);
        Utils.hideSoftKeyboard(this);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 301:
                    if (Utils.isClickable())
                        compressAndSaveImageBitmap();
                    break;
                case 519:
                    boolean isRefresh = data.getExtras().getBoolean("reload_tasks_list", false);
                    Log.i(TAG, "isRefresh ==" + isRefresh);
                    closeSideMenu();
                    if (isRefresh) {
                        loadTasksFor(selectedDate, false);
                    }
                    break;
                case 548:
                    fleetInfo = getAppManager().getFleetInfo();
                    closeSideMenu();
                    break;
                case 557:
                    closeSideMenu();
                    bundle = data.getExtras();
                    filters = Dependencies.getFilters(this);
                    if (bundle != null && bundle.getBoolean("should_api_hit")) {
                        loadTasksFor(currentDate, false);
                    } else if (bundle != null && !selectedDate.equals(bundle.getString("selected_date"))) {
                        currentDate = bundle.getString("selected_date");
                        loadTasksFor(currentDate, false);
                    } else {
                        if (filters != null) {
                            performSearch(filters.getKeyword());
                        } else {
                            renderUI(timeSortedTasksList);
                        }
                    }
                    getTemplates();//update Templates
                    break;
                case 530:
                    fleetInfo = data.getParcelableExtra(FleetInfo.class.getName());
                    Log.i(TAG, "OPEN_PROFILE_ACTIVITY ==" + fleetInfo.isFaceProfileImageAvailable());
                    AppManager.getInstance().setFleetInfo(fleetInfo);
                    break;
                case 508:
                    bundle = data.getExtras();
                    fleetInfo = data.getParcelableExtra(FleetInfo.class.getName());
                    AppManager.getInstance().setFleetInfo(fleetInfo);
                    isMapStyleChanged = bundle.getInt("map_style_changed");
                    closeSideMenu();
                    break;
                case 510:
                    closeSideMenu();
                    break;
                case 529:
                case 534:
                case 539:
                    closeSideMenu();
                    break;
                case 507:
                    if (!isHistoryScreen) {
                        Bundle bundle2 = data.getExtras();
                        if (bundle2 != null) {
                            boolean updateAllData = bundle2.getBoolean("update_all_data", false);
                            String message = bundle2.getString("delete_message");
                            currentTask = bundle2.getParcelable("current_task");
                            if (bundle2.getString("job_status_changed") != null && !bundle2.getString("job_status_changed").isEmpty()) {
                                Utils.snackBar(this, message, 1);
                            } else if (!Utils.isEmpty(message)) {
                                Utils.snackBar(this, message, 0);
                            }
                            if (updateAllData) {
                                loadTasksFor(selectedDate, false);
                                return;
                            } else {
                                boolean update = bundle2.getBoolean("reload_tasks_list", false);
                                //updating the status of task
                                if (update)
                                    onTaskStatusChanged(0, null);
                                showSavedTask(selectedDate);
                            }
                        }
                    } else {
                        Bundle bundle2 = data.getExtras();
                        if (bundle2 != null) {
                            String message = bundle2.getString("delete_message");
                            shouldAPiHit = bundle2.getBoolean("should_api_hit");
                            if (bundle2.getString("job_status_changed") != null && !bundle2.getString("job_status_changed").isEmpty()) {
                                Utils.snackBar(this, message, 1);
                            } else if (!Utils.isEmpty(message)) {
                                Utils.snackBar(this, message, 0);
                            }
                            if (shouldAPiHit) {
                                loadTasksFor(selectedDate, false);
                            }
                        }
                    }
                    break;
                case 540:
                    bundle = null;
                    if (data != null && Utils.hasData(data.getStringExtra("home_refresh"))) {
                        AppManager.getInstance().refreshHomeData(this, data.getStringExtra("home_refresh"));
                    }
                    if (getAppManager().getGlobalNewTaskData() != null) {
                        buttonNewOrder.setVisibility(Utils.isEmpty(getAppManager().getGlobalNewTaskData().getNewTasks()) ? View.GONE : View.VISIBLE);
                    } else {
                        buttonNewOrder.setVisibility(View.GONE);
                    }
                    if (data != null) {
                        bundle = data.getExtras();
                    }
                    if (bundle != null) {
                        Task task = (Task) bundle.getParcelable(Task.class.getName());
                        bundle.putBoolean("should_api_hit", true);
                        if (task != null) {
                            Log.e(TAG, "Request Code :: OPEN NEW TASK");
                            Transition.transitForResult(this, TaxiActivity.class, 552, bundle);
                        }
                    }
                    break;
                case 552:
                    Bundle bundle1 = data.getExtras();
                    if (bundle1 != null) {
                        String message = bundle1.getString("delete_message");
                        shouldAPiHit = bundle1.getBoolean("should_api_hit");
                        if (!Utils.isEmpty(bundle1.getString("job_status_changed"))) {
                            Utils.snackBar(this, message, 1);
                        } else if (!Utils.isEmpty(message)) {
                            Utils.snackBar(this, message, 0);
                        }
                        if (shouldAPiHit) {
                            loadTasksFor(selectedDate, false);
                        }
                    }
                    break;
                case 553:
                    closeSideMenu();
                    loadTasksFor(selectedDate, false);
                    break;
                case 558:
                    closeSideMenu();
                    break;

                default:
                    // result of a barcode scan
                    IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                    if (result != null) {
                        closeSideMenu();
                        if (result.getContents() != null) {
                            assignTaskViaBarcode(result.getContents());
                        }
                    }
                    break;
            }
            if (fleetInfo != null && fleetInfo.isFaceAuthenticationEnabled() && !fleetInfo.isFaceProfileImageAvailable()) {
                Log.i(TAG, "profileImageError(); ==" + fleetInfo.isFaceProfileImageAvailable());
                profileImageError();
            }
            Log.i(TAG, "after if profileImageError(); ==" + fleetInfo.isFaceProfileImageAvailable());
        }
    }

    private void assignTaskViaBarcode(String barcode) {
        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("barcode", barcode)
                .build();
        RestClient.getApiInterface(this)
                .scanTasks(params.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, true, false) {
                    @Override
                    public void success(CommonResponse response) {
                        scanAnotherDialog(response.getMessage() + ". " + Restring.getString(HomeActivity.this, R.string.another_code));
                    }

                    @Override
                    public void failure(APIError error) {
                        scanAnotherDialog(error.getMessage() + ". " + Restring.getString(HomeActivity.this, R.string.another_code));
                    }
                });
    }

    final void scanAnotherDialog(String msg) {
        new OptionsDialog.Builder(this)
                .message(msg)
                .listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int requestCode, Bundle data) {
                        IntentIntegrator integrator = new IntentIntegrator(HomeActivity.this);
                        integrator.setOrientationLocked(false);
                        integrator.setCaptureActivity(CustomScannerActivity.class);
                        integrator.initiateScan();
                    }

                    @Override
                    public void performNegativeAction(int requestCode, Bundle data) {

                    }
                })
                .build()
                .show();
    }

    private void updateTaskOffline(ArrayList<Task> furtherTasks) {
        if (furtherTasks != null && !furtherTasks.isEmpty()) {
            if (timeSortedTasksList == null) {
                return;
            }

            for (Task updateTask : furtherTasks) {
                for (int k = 0; k < timeSortedTasksList.size(); k++) {
                    if (Utils.assign(updateTask.getJob_id()).equals(Utils.assign(timeSortedTasksList.get(k).getJob_id()))) {
                        timeSortedTasksList.set(k, updateTask);
                        break;
                    }
                }
            }
            timeSortedTasksList = getLinkTaskStatus(timeSortedTasksList);
            if (filters != null) {
                performSearch(filters.getKeyword());
            } else {
                renderUI(timeSortedTasksList);
            }
            updateOnDemandTasks();
        }
    }

    /**
     * moves the completed tasks to the end of the list
     **/
    private void stackDownCompletedTasksIn(ArrayList<Task> list) {
        ArrayList<Task> completedTasks = new ArrayList<>();
        for (Task task : list) {
            if (task.isCompleted())
                completedTasks.add(task);
        }
        list.removeAll(completedTasks);
        list.addAll(completedTasks);
    }

    /**
     * get parent task list of a task for the case of linking
     **/
    public ArrayList<Task> getParentTaskList(Task task) {
        ArrayList<Task> result = new ArrayList<>();
        if (timeSortedTasksList == null || timeSortedTasksList.isEmpty()) {
            return result;
        }

        if (task.isRoutedTask()) {
            for (Task myTask : timeSortedTasksList) {
                if (myTask.isRoutedTask() && !myTask.isCompleted()) {
                    result.add(myTask);
                }
            }
        } else {
            for (Task myTask : timeSortedTasksList) {
                if (task.getPickupDeliveryRelationship().equalsIgnoreCase(myTask.getPickupDeliveryRelationship()) && !myTask.isCompleted()) {
                    result.add(myTask);
                }
            }
        }
        return result;
    }

    /**
     * called to open Side Menu
     */
    private void openSideMenu() {
        layoutTravelSummary.setVisibility(View.GONE);
        if (isRefreshing) {
            Utils.snackBar(this, Restring.getString(this, R.string.please_wait_text), 2);
            return;
        }

        layoutSideMenu.setVisibility(View.VISIBLE);
        fabNavigation.hide();
        fabCurrentLocation.hide();
        YoYo.AnimationComposer animate = YoYo.with(ViewUtils.isRTL(this) ? Techniques.SlideInRight : Techniques.SlideInLeft);
        animate.duration(300).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                YoYo.with(Techniques.SlideOutDown)
                        .duration(200)
                        .playOn(frameNoTask);
                if (fullDayTaskData == null || fullDayTaskData.getNewTaskCount() > 0)
                    YoYo.with(Techniques.SlideOutDown)
                            .duration(500)
                            .playOn(buttonNewOrder);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                layoutMapView.setVisibility(View.GONE);
                frameNoTask.setVisibility(View.GONE);
                buttonNewOrder.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).playOn(layoutSideMenu);
        mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, (float) 30.0));
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }


    private void setMapView() {
        if (googleMap != null) {
            int mapStyle = appManager.getMapStyleApp(this);
            if (mapStyle == 0) {
                if (googleMap != null) {
                    googleMap.setMapStyle(null);
                    vTopColor.setBackgroundResource(R.drawable.black_gradient);
                    imgBurgerButton.setBackgroundResource(R.drawable.ic_dehaze_black_24dp);
                    tvDate.setTextColor(ContextCompat.getColor(this, R.color.black));
                    imgFilterIcon.setImageResource(R.drawable.ic_combined_shape_black);
                    tvDate.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_date_black, 0);
                    tvHistoryHeader.setTextColor(ContextCompat.getColor(this, R.color.black));
                    ivBack.setBackgroundResource(R.drawable.ic_go_back_black);
                    return;
                }
            }
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_black));
            vTopColor.setBackgroundResource(R.drawable.white_gradient);
            imgFilterIcon.setImageResource(R.drawable.ic_combined_shape);
            tvDate.setTextColor(ContextCompat.getColor(this, R.color.white));
            tvDate.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_date, 0);
            imgBurgerButton.setBackgroundResource(R.drawable.ic_dehaze_white_24dp);
            tvHistoryHeader.setTextColor(ContextCompat.getColor(this, R.color.white));
            ivBack.setBackgroundResource(R.drawable.ic_go_back_white);
        }
    }

    /**
     * called to close side menu
     */
    private void closeSideMenu() {
        if (isMapStyleChanged == 1) {
            isMapStyleChanged = 0;
            setMapView();
        }
        layoutMapView.setVisibility(View.VISIBLE);
        if (frameBottomSheet.getVisibility() != View.GONE && timeSortedTasksList != null && !timeSortedTasksList.isEmpty()) {
            YoYo.with(Techniques.SlideOutLeft)
                    .duration(200)
                    .withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            if (fullDayTaskData == null || fullDayTaskData.getNewTaskCount() > 0)
                                YoYo.with(Techniques.SlideInUp)
                                        .duration(200)
                                        .playOn(buttonNewOrder);
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            layoutSideMenu.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    })
                    .playOn(layoutSideMenu);
        } else {
            frameNoTask.setVisibility(View.VISIBLE);
            fabCurrentLocation.hide();
            fabNavigation.hide();
            YoYo.AnimationComposer animationComposer = YoYo.with(ViewUtils.isRTL(this) ? Techniques.SlideOutRight : Techniques.SlideOutLeft).duration(400);
            animationComposer.withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                    YoYo.with(Techniques.SlideInUp)
                            .duration(200)
                            .playOn(frameNoTask);
                    if (fullDayTaskData == null || fullDayTaskData.getNewTaskCount() > 0)
                        YoYo.with(Techniques.SlideInUp)
                                .duration(200)
                                .playOn(buttonNewOrder);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    layoutSideMenu.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).playOn(layoutSideMenu);
        }
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        if (fullDayTaskData != null && fullDayTaskData.getNewTaskCount() > 0 && !isHistoryScreen)
            buttonNewOrder.setVisibility(View.VISIBLE);

    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    private DateUtils dateUtils;

    private CalendarAdapter calendarAdapter;

    private ProgressBar pbLoadingCalendar;

    private String selectedDate;

    private TextView tvDate;

    private ArrayList<DateInfo> dateInfoList;

    private ImageView imgBurgerButton, imgFilterIcon, ivBack;

    private Button buttonNewOrder;

    private int month;

    private int year;

    private FrameLayout frameNoTask;

    private String currentDate;

    private AppManager appManager;

    private Filters filters;

    private ArrayList<Task> timeSortedTasksList;

    private void renderCurrentMonth() {
        // Current Month and Year
        int newMonth = dateUtils.getCurrentMonth();
        int newYear = dateUtils.getCurrentYear();

        if (month == newMonth && year == newYear) {
            // Just return; no need to re-render
            return;
        }

        month = newMonth;
        year = newYear;
        renderAndFetch();
    }

    private void renderMonthOnCalendar() {
        dateInfoList = new ArrayList<>();

        // Dates of this month
        ArrayList<DateItem> thisMonthDates = dateUtils.getAllDatesInMonth(month, year);

        // Day of first date of this month
        DateItem firstDateItem = thisMonthDates.get(0);
        GregorianCalendar gCal = new GregorianCalendar(firstDateItem.getYear(), firstDateItem.getMonth(), firstDateItem.getDay());
        int totalPrevDaysNeeded = dateUtils.get(gCal, Calendar.DAY_OF_WEEK);

        // Prev Month
        int prevMonth;
        int prevYear;

        if (month == 0) {
            // For January, prev month is December of the previous year
            prevMonth = 11;
            prevYear = year - 1;
        } else {
            prevMonth = month - 1;
            prevYear = year;
        }

        int totalDaysInPrevMonth = dateUtils.getDaysCount(prevMonth, prevYear);

        for (DateItem item : thisMonthDates) {
            DateInfo di = new DateInfo();
            di.setDateItem(item);
            dateInfoList.add(di);
        }

        for (int i = 0; i < totalPrevDaysNeeded - 1; i++) {
            int prevDate = totalDaysInPrevMonth - i;
            DateItem dateItem = DateItem.create(prevDate);

            DateInfo di = new DateInfo();
            di.setDateItem(dateItem);
            di.setIsExtra(true);
            dateInfoList.add(0, di);
        }

        // Now we need to add extra days at the end, filling a grid of 6 weeks
        int totalItems = dateInfoList.size();
        int extraDatesNeeded = 42 - totalItems;
        for (int i = 1; i <= extraDatesNeeded; i++) {
            DateItem dateItem = DateItem.create(i);
            DateInfo di = new DateInfo();
            di.setDateItem(dateItem);
            di.setIsExtra(true);
            dateInfoList.add(di);

            DateItem extraDateItem = DateItem.create(i);
            thisMonthDates.add(extraDateItem);
        }

        invokeAdapter();
    }

    private void fetchTasksCountFor() {
        final int month = this.month;
        final int year = this.year;

        pbLoadingCalendar.setVisibility(View.VISIBLE);
        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("month", month + 1) //month starts from 0
                .add("year", year)
                .add("version", "v2")
                .build();

        RestClient.getApiInterface(this).viewTasksForMonth(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(CommonResponse response) {
                // Not using `this.month` and `this.year` because
                // they may have changed by the user before this request completes

                if (HomeActivity.this.month != month || HomeActivity.this.year != year) {
                    // Ignore response for older month
                } else {
                    DateTasks[] dtArray = response.toResponseModel(DateTasks[].class);

                    int counter = 0;
                    for (DateInfo item : dateInfoList) {
                        if (!item.isExtra()) {
                            DateTasks dateTasks = dtArray[counter];

                            item.setDateTasks(dateTasks);
                            counter++;
                        }
                    }

                    pbLoadingCalendar.setVisibility(View.GONE);
                    calendarAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void failure(APIError error) {
                Log.e(TAG, "viewTasksForMonth -> error: " + error.getMessage());
                pbLoadingCalendar.setVisibility(View.GONE);
                manageCalenderVisibility(true);
            }
        });
    }


}
