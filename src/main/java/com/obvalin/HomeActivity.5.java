package com.obvalin;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.zxing.integration.android.IntentIntegrator;
import com.sydedex.HippoConfig;
import com.obvalin.activities.AgentWalletActivity;
import com.obvalin.activities.CustomScannerActivity;
import com.obvalin.activities.FreeLancerTaskActivity;
import com.obvalin.activities.NewTaskActivity;
import com.obvalin.activities.ScheduleActivity;
import com.obvalin.activities.StripeActivity;
import com.obvalin.activities.StripeHistoryActivity;
import com.obvalin.adapter.CalendarAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.listener.CalenderListener;
import com.obvalin.model.Filters;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.Task;
import com.obvalin.model.Template;
import com.obvalin.plugin.PolylineOperations;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;
import java.util.ArrayList;
import java.util.List;

public class HomeActivity
        extends
        BaseActivity
        implements
        /* Interface */
        OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener,
        View.OnClickListener,
        TaskNotificationDialog.Listener,
        CompoundButton.OnCheckedChangeListener,
        CalenderListener
{

    // ************************************** Private Views ************************************** //
    // ********************************************************************************************//
    private ImageView imgTickStarted,
        imgTickAssign,
        imgTickAccepted,
        imgTickArrived,
        imgTickSuccessful,
        imgTickFailed,
        imgTickCancelled,
        imgSortingTime,
        imgTickDistance;
    private TextView tvFilterStarted,
        tvFilterAssigned,
        tvFilterAccepted,
        tvFilterArrived,
        tvFilterSuccessful,
        tvFilterFailed,
        tvFilterCancelled,
        tvSortingDistance,
        tvSortingTime;

    private RelativeLayout rlStatusArrow,
        rlClearStatus,
        rlClearKeyword,
        rlClearSorting,
        rlSortingArrow,
        rlClearTemplate,
        rlTemplateArrow;

    private BottomSheetBehavior mBottomSheetBehavior;
    private EditText etSearch;
    private View vStatus, vSorting, layoutTravelSummary;
    private ScrollView svFilter;
    private Button btnApplyFilter;
    private LinearLayout llTemplateParent;
    private TextView tvAcceptedCount,
        tvSuccessfulCount,
        tvFailedCount,
        tvArrivedCount,
        tvCancelledCount,
        tvAssignedCount,
        tvStartedCount;

    // ********************************* Private Variables ********************************** //
    // ********************************************************************************************//
    private ArrayList<Marker> markerList;
    private ArrayList<String> polylines;
    private GoogleMap googleMap;
    private Marker currentMarker;
    private Task currentTask;
    private Filters filters;
    private FleetInfo fleetInfo;
    private Boolean isHistoryScreen;
    private String currentDate, selectedDate;
    private int  taskPosition;
    private boolean isFilterEnabled;
    private AppManager appManager;
    private CalendarAdapter calendarAdapter;
    private int tutorialSwitch;

    private ArrayList<Template> templateList;

    //************************************** Map Operations ************************************ //
    // ********************************************************************************************//

    // ******************************* Polyline Tasks *************************************** //
    /**
     * Draws the decoded route polylines on the map, cycling through the route colours.
     */
    private void populatePolylines()
    {
        String[] multipleRoute = getResources().getStringArray(R.array.multipleRoutesColor);

        if (googleMap == null) return;

        if (polylines != null && !polylines.isEmpty())
        {
            int count = 0;
            for (String decodedString : polylines)
            {
                if (decodedString == null) continue;

                List<LatLng> decodedPath = PolylineOperations.decode(decodedString);
                if (decodedPath != null && decodedPath.size() > 0)
                {
                    if (count > 9)
                    {
                        count = 0;
                    }
                    PolylineOptions polyLineOptions = new PolylineOptions()
                            .width(8)
                            .color(Color.parseColor(multipleRoute[count]))
                            .geodesic(true);

                    for (int i = 0; i < decodedPath.size(); i++)
                    {
                        polyLineOptions.add(decodedPath.get(i));
                    }
                    googleMap.addPolyline(polyLineOptions);
                    count++;
                }
            }
        }
    }

    /**
     * clearing map component and variables
     */
    private void clearView()
    {
        if (googleMap != null)
        {
            googleMap.clear();
        }
        currentTask = null;
        currentMarker = null;
    }

    /**
     * Adds a marker for every task that has a location; tasks without one keep a null entry
     * so that marker positions match task positions.
     */
    private void populateMarkers(ArrayList<Task> taskList)
    {
        if (googleMap != null && taskList != null)
        {
            markerList = new ArrayList<>();
            for (Task task : taskList)
            {
                if (task.getLatLng() != null)
                {
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(task.getLatLng())
                            .title(task.getJob_id())
                            .snippet(task.getJobAddress())
                            .icon(BitmapDescriptorFactory.fromResource(task.getMarkerIcon()));
                    Marker marker = googleMap.addMarker(markerOptions);
                    markerList.add(marker);
                    continue;
                }
                markerList.add(null);
            }
        }
    }

    //******************************* onClicks Tasks ******************************************* //
    // ****************************************************************************************//
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llFilter:
            case com.supervisorapp.agent.R.id.llCloseFilters:
                onFilterClicked();
                break;

            case R.id.llSortingBar:
                onSortingBarClicked();
                break;

            case com.supervisorapp.agent.R.id.llStatusBar:
                onStatusBarClicked();
                break;

            // Apply filter
            case com.supervisorapp.agent.R.id.btnApplyFilter:
                if (rlClearKeyword.getVisibility() == View.VISIBLE || rlClearSorting.getVisibility() == View.VISIBLE
                        || rlClearStatus.getVisibility() == View.VISIBLE || rlClearTemplate.getVisibility() == View.VISIBLE) {
                    isFilterEnabled = true;
                }

                saveFilters();
                showFiltersLayout(false);
                Utils.hideSoftKeyboard(this, etSearch);

                break;

            // Clear Keyword
            case com.supervisorapp.agent.R.id.rlClearKeyword:
                etSearch.setText("");
                if (rlClearStatus.getVisibility() == View.GONE && rlClearSorting.getVisibility() == View.GONE &&
                        rlClearTemplate.getVisibility() == View.GONE) {
                    isFilterEnabled = false;
                }

                if (filters != null) {
                    filters.setKeyword("");
                    saveFilters();

                }
                setApplyButtonVisibility();
                break;

            // Clear Status
            case com.supervisorapp.agent.R.id.rlClearStatus:
                rlClearStatus.setVisibility(View.GONE);
                if (rlClearKeyword.getVisibility() == View.GONE && rlClearStatus.getVisibility() == View.GONE &&
                        rlClearSorting.getVisibility() == View.GONE && rlClearTemplate.getVisibility() == View.GONE) {
                    isFilterEnabled = false;
                }

                if (filters != null) {
                    if (isHistoryScreen) {
                        filters.setHistoryTaskStatusList(null);
                    } else
                    {
                        filters.setHomeTaskStatusList(null);
                    }
                    setStatusUI();
                    saveFilters();
                }
                setApplyButtonVisibility();
                break;

            // Clear Sorting
            case com.supervisorapp.agent.R.id.rlClearSorting:
                rlClearSorting.setVisibility(View.GONE);
                if (rlClearKeyword.getVisibility() == View.GONE && rlClearStatus.getVisibility() == View.GONE &&
                        rlClearSorting.getVisibility() == View.GONE && rlClearTemplate.getVisibility() == View.GONE) {
                    isFilterEnabled = false;
                }

                if (filters != null) {
                    filters.setTaskSorting(Constants.TaskSortingFilter.DEFAULT.code);
                    setSortingUI();
                    saveFilters();
                }
                setApplyButtonVisibility();
                break;

            case com.supervisorapp.agent.R.id.rlClearTemplate:
                if (templateList != null && filters != null) {
                    if (rlClearKeyword.getVisibility() == View.GONE && rlClearStatus.getVisibility() == View.GONE &&
                            rlClearSorting.getVisibility() == View.GONE) {
                        isFilterEnabled = false;
                    }

                    for (Template template : templateList) {
                        template.setIsSelected(0);
                        filters.setTemplateList(templateList);

                    }
                    setUI();
                    saveFilters();
                }

                setApplyButtonVisibility();
                break;

            case R.id.llHistory:
                if (NetworkUtils.isDeviceOnline(this)) {
                    mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30f));

                    openHistoryScreen();
                } else {
                    Utils.snackBar(this, Restring.getString(this, R.string.not_connected_to_internet_text));
                }
                break;

            case R.id.llEarnings:
                openEarningScreen();
                break;

            case R.id.tvCapacityManagement:
                openCapacityScreen();
                break;

            // calendar
            case com.supervisorapp.agent.R.id.llDate:
                if (NetworkUtils.isDeviceOnline(this)) {
                    manageCalenderVisibility(false);
                } else {
                    Utils.snackBar(this, Restring.getString(this, R.string.not_connected_to_internet_text), 0);
                    return;
                }
                break;

            case com.supervisorapp.agent.R.id.llCloseCalender:
            case com.supervisorapp.agent.R.id.ivCalendarOverlay:
                if (selectedDate != null && !currentDate.equals(selectedDate)) {
                    calendarAdapter.notifyDataSetChanged();
                }
                manageCalenderVisibility(true);
                break;

            case com.supervisorapp.agent.R.id.btnNext:
                renderNextMonth();
                break;

            case com.supervisorapp.agent.R.id.btnPrevious:
                renderPreviousMonth();
                break;

            case com.supervisorapp.agent.R.id.llToday:
                manageCalenderVisibility(true);
                loadTasksFor(null, false);
                calendarAdapter.notifyDataSetChanged();
                break;

            case R.id.btnTravelSummary:
                openTravelSummary();
                break;

            case R.id.btnViewTasks:
                AppManager.getInstance().logFirebaseEvent("calender_view_tasks");
                layoutTravelSummary.setVisibility(View.GONE);
                currentDate = selectedDate;
                viewTasksForDate();
                break;

            case com.supervisorapp.agent.R.id.tvMonthYear:
                renderCurrentMonth(); // Rendering the current month
                break;

            case R.id.llAvailable:
                Bundle bundleFreeLancerTask = new Bundle();
                bundleFreeLancerTask.putString("selected_date", selectedDate);
                Transition.transitForResult(HomeActivity.this, FreeLancerTaskActivity.class, 553, bundleFreeLancerTask);
                break;

            //Open the NewOrder Activity
            case R.id.btnNewOrder: {

                if (!Utils.isClickable()) {
                    return;
                }

                appManager.setGlobalNewTaskData(null);
                Intent intent = new Intent(this, NewTaskActivity.class);
                intent.putExtra("is_from_home", true);
                intent.putExtra("on_button_click", true);
                startActivityForResult(intent, 540);
                overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                break;
            }
            case R.id.btnCreateTaskSideMenu:
                if (!Utils.isClickable())
                {
                    return;
                }
                startCreateTaskActivity();
                break;

            case R.id.fabNavigation:

                if (!Utils.isClickable()) {
                    return;
                }

                if (currentTask != null && currentTask.getLatLng() != null) {
                    Utils.openNavigationApp(HomeActivity.this, currentTask.getLatLng());
                } else {
                    Utils.snackBar(this, Restring.getString(this, R.string.no_location_found), 0);
                }
                break;

                //Move to next task
            case R.id.imgNextTask:

                if (!Utils.isClickable()) {
                    return;
                }

                taskPosition++;
                scrollTaskToPosition(true);
                break;

                //Move to previous task
            case R.id.imgPreviousTask:

                if (!Utils.isClickable()) {
                    return;
                }

                taskPosition--;
                scrollTaskToPosition(true);
                break;

            // Custom Menu
            case R.id.llBurgerButton:
                openSideMenu();
                break;

            case R.id.llCloseMenu:
                closeSideMenu();
                break;

            case R.id.tvTutorialsNext:
                if (tutorialSwitch == 5) {
                    skipTutorial();
                } else {
                    swipeRightTutorials();
                }
                break;
            case R.id.tvTutorialSkip:
                skipTutorial();
                break;

            case R.id.tvSchedules:
                if (!Utils.isClickable()) {
                    return;
                }
                AppManager.getInstance().logFirebaseEvent("hamburger_schedule");
                Bundle bundleSchedule = new Bundle();
                bundleSchedule.putParcelable(FleetInfo.class.getName(), fleetInfo);
                Transition.transitForResult(HomeActivity.this, ScheduleActivity.class, 529, null);
                break;

            case R.id.llHippoChat:

                if (!Utils.isClickable()) {
                    return;
                }

                onChatSupportClicked();
                break;

            case R.id.tvTutorialSideMenu:
                openTutorialsScreen();
                break;

                //Hamburger options start here
            case com.supervisorapp.agent.R.id.llProfile:
                openProfileScreen();
                break;


            case R.id.tvPaymentDetails:
                if (!NetworkUtils.isDeviceOnline(HomeActivity.this)) {
                    Utils.snackBar(this, Restring.getString(this, R.string.not_connected_to_internet_text));
                    return;
                }

                Bundle bundleStripeInfo = new Bundle();
                bundleStripeInfo.putParcelable(FleetInfo.class.getName(), fleetInfo);
                bundleStripeInfo.putBoolean("is_from_side_menu", true);
                if (fleetInfo.isBankInfoRequired() || fleetInfo.getStripeDetails().getStatus() != 1) {
                    bundleStripeInfo.putInt("button_type", 1);
                    Transition.transitForResult(HomeActivity.this, StripeActivity.class,
                            548, bundleStripeInfo);
                } else {
                    Transition.transitForResult(HomeActivity.this, StripeHistoryActivity.class, 548, bundleStripeInfo);
                }
                break;

            case R.id.tvAgentWallet:
                openAgentWallet();
                break;

            case R.id.tvSettings:

                if (!Utils.isClickable()) {
                    return;
                }

                openSettingsScreen();
                break;

            case R.id.tvSupport:

                if (!Utils.isClickable()) {
                    return;
                }

                getSupportEmail();
                break;

            case com.supervisorapp.agent.R.id.llBack:
                if (isHistoryScreen)
                {
                    onBackPressed();
                } else
                {
                    Transition.exit(this);
                }
                break;

                //Scan option
            case R.id.btnScanTasks:

                if (!Utils.isClickable()) {
                    return;
                }
                IntentIntegrator intentIntegrator = new IntentIntegrator(HomeActivity.this).setOrientationLocked(false).setCaptureActivity(CustomScannerActivity.class);
                intentIntegrator.initiateScan();
                break;

            case R.id.fabCurrentLocation:
                moveToCurrentPosition();
                break;

            case com.supervisorapp.agent.R.id.llFilterIcon:
                layoutTravelSummary.setVisibility(View.GONE);
                showFiltersLayout(true);
                setStatusUI();
                setSortingUI();
                setUI();
                btnApplyFilter.setVisibility(View.GONE);
                break;

            case com.supervisorapp.agent.R.id.llTemplateHeader:
                onTemplateHeaderClicked();
                break;

            case R.id.rlFilterSuccessful:
                AppManager.getInstance().logFirebaseEvent("filter_status_successful");
                setFilterUI(imgTickSuccessful.getVisibility() != View.VISIBLE,
                        imgTickSuccessful, tvFilterSuccessful, tvSuccessfulCount);
                checkForClearStatusButton();
                break;

            case R.id.rlFilterFailed:
                AppManager.getInstance().logFirebaseEvent("filter_status_failed");
                setFilterUI(imgTickFailed.getVisibility() != View.VISIBLE,
                        imgTickFailed, tvFilterFailed, tvFailedCount);
                checkForClearStatusButton();
                break;

            case R.id.rlFilterCancelled:
                AppManager.getInstance().logFirebaseEvent("filter_status_cancelled");
                setFilterUI(imgTickCancelled.getVisibility() !=
                                View.VISIBLE, imgTickCancelled, tvFilterCancelled, tvCancelledCount);
                checkForClearStatusButton();
                break;

            case R.id.rlFilterAccepted:
                AppManager.getInstance().logFirebaseEvent("filter_status_accepted");
                setFilterUI(imgTickAccepted.getVisibility() != View.VISIBLE,
                        imgTickAccepted, tvFilterAccepted, tvAcceptedCount);
                checkForClearStatusButton();
                break;

            case R.id.rlFilterArrived:
                AppManager.getInstance().logFirebaseEvent("filter_status_arrived");
                setFilterUI(imgTickArrived.getVisibility() !=
                                View.VISIBLE, imgTickArrived, tvFilterArrived, tvArrivedCount);
                checkForClearStatusButton();
                break;

            case R.id.rlFilterAssign:
                AppManager.getInstance().logFirebaseEvent("filter_status_assigned");
                setFilterUI(imgTickAssign.getVisibility() != View.VISIBLE,
                        imgTickAssign, tvFilterAssigned, tvAssignedCount);
                checkForClearStatusButton();
                break;

            case R.id.rlFilterStarted:
                AppManager.getInstance().logFirebaseEvent("filter_status_started");
                setFilterUI(imgTickStarted.getVisibility() != View.VISIBLE,
                        imgTickStarted, tvFilterStarted, tvStartedCount);
                checkForClearStatusButton();
                break;

            case com.supervisorapp.agent.R.id.rlSortingDistance:
                AppManager.getInstance().logFirebaseEvent("filter_sorting_distance");
                imgSortingTime.setVisibility(View.INVISIBLE);
                setFilterUI(imgTickDistance.getVisibility() !=
                        View.VISIBLE, imgTickDistance, tvSortingDistance, null);
                checkForClearSortingButton();
                break;

            case com.supervisorapp.agent.R.id.rlSortingTime:
                AppManager.getInstance().logFirebaseEvent("filter_sorting_time");
                imgTickDistance.setVisibility(View.INVISIBLE);
                setFilterUI(imgSortingTime.getVisibility() != View.VISIBLE,
                        imgSortingTime, tvSortingTime, null);
                checkForClearSortingButton();
                break;

            case R.id.rlSlide:
                onSlideClicked();
                break;

            case R.id.rlNotifications:
                if (!Utils.isClickable())
                {
                    return;
                }
                if (NetworkUtils.isDeviceOnline(HomeActivity.this))
                {
                    onNotificationClicked();
                } else
                {
                    Utils.snackBar(this, Restring.getString(this, R.string.not_connected_to_internet_text), 0);
                }
                break;
        }
    }

    private void openAgentWallet()
    {
        Transition.startActivity(this, AgentWalletActivity.class);
    }

    private void openHistoryScreen()
    {
        Bundle bundleHistory = new Bundle();
        bundleHistory.putBoolean("opened_from_home_side_menu", true);
        bundleHistory.putString("selected_date", selectedDate);
        bundleHistory.putParcelable(FleetInfo.class.getName(), fleetInfo);
        Transition.transitForResult(HomeActivity.this, HomeActivity.class, 557, bundleHistory);
    }

    private void onFilterClicked()
    {
        showFiltersLayout(false);
        filters = Dependencies.getFilters(this);
        setSortingUI();

        Utils.hideSoftKeyboard(HomeActivity.this, etSearch);
    }

    private void onStatusBarClicked()
    {
        AppManager.getInstance().logFirebaseEvent("filter_status");
        boolean vStatusMode = vStatus.getVisibility() == View.VISIBLE;
        vStatus.setVisibility(vStatusMode ? View.GONE : View.VISIBLE);
        rlStatusArrow.setRotation(vStatusMode ? 180 : 0);
        Utils.hideSoftKeyboard(HomeActivity.this);
    }

    private void onSortingBarClicked()
    {
        AppManager.getInstance().logFirebaseEvent("filter_sorting");
        boolean vSortingMode = vSorting.getVisibility() == View.VISIBLE;
        vSorting.setVisibility(vSortingMode ? View.GONE : View.VISIBLE);
        rlSortingArrow.setRotation(vSortingMode ? 180 : 0);
        Utils.hideSoftKeyboard(HomeActivity.this);
    }

    private void onTemplateHeaderClicked()
    {
        AppManager.getInstance().logFirebaseEvent("filter_template");
        boolean mode = llTemplateParent.getVisibility() == View.VISIBLE;
        llTemplateParent.setVisibility(mode ? View.GONE : View.VISIBLE);
        rlTemplateArrow.setRotation(mode ? 180 : 0);

        if (!mode) {
            svFilter.postDelayed(() -> {
                svFilter.smoothScrollTo(0, llTemplateParent.getHeight());
            }, 300);
        }

        Utils.hideSoftKeyboard(HomeActivity.this);
    }

    private void onSlideClicked()
    {
        if (mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED && layoutTravelSummary.getVisibility() == View.VISIBLE) {
            viewTasksForDate();
        }
        mBottomSheetBehavior.setState(mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED ?
                BottomSheetBehavior.STATE_COLLAPSED : BottomSheetBehavior.STATE_EXPANDED);
    }

    private void onChatSupportClicked()
    {
        mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30f));
        HippoConfig.getInstance().showConversations(this, Restring.getString(this, R.string.support));

    }

    private void onNotificationClicked()
    {
        mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30f));
        openNotificationsScreen();
    }
}
