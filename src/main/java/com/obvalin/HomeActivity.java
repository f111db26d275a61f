/*
 * Runs the agent's home screen: the day's tasks appear as a list in a bottom sheet and as markers
 * and route lines on a Google Map, with a side menu, filter panel, month calendar, travel summary,
 * duty switch and a tutorial overlay on top. loadTasksFor fetches a day from the server, or from
 * the Realm cache when offline. updateLatestData flattens the response into timeSortedTasksList,
 * and getLinkTaskStatus groups it and tags each task's link status. The list then runs through
 * performSearch, filterTaskByStatus and filterTaskBySorting, and renderUI draws whatever survives
 * into the adapter and the map. timeSortedTasksList is the unfiltered master list, renderedTasks
 * is what is on screen, and markerList matches renderedTasks by index. Going on duty runs through
 * onCheckedChanged, an optional face check, toggleFleetStatus and then changeFleetStatusApi.
 */
package com.obvalin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.obvalin.adapter.CalendarAdapter;
import com.obvalin.adapter.TasksAsListAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.listener.CalenderListener;
import com.obvalin.location.LocationFetcher;
import com.obvalin.model.DateInfo;
import com.obvalin.model.Filters;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.FullDayTaskData;
import com.obvalin.model.NewTaskData;
import com.obvalin.model.Task;
import com.obvalin.model.Template;
import com.obvalin.plugin.MyGridView;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.ImageUtils;
import java.util.ArrayList;
import android.animation.ValueAnimator;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import androidx.core.view.GravityCompat;
import com.google.android.gms.maps.SupportMapFragment;
import com.sydedex.AdditionalInfo;
import com.sydedex.CaptureUserData;
import com.sydedex.HippoColorConfig;
import com.sydedex.HippoConfig;
import com.sydedex.HippoConfigAttributes;
import com.sydedex.HippoInitCallback;
import com.sydedex.HippoNotificationConfig;
import com.obvalin.appdata.Config;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.customview.DynamicSideMenuView;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.DynamicMenuOptions;
import com.obvalin.plugin.LinearLayoutManagerWithSmoothScroller;
import com.obvalin.utility.Log;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Utils;
import com.obvalin.utility.ViewUtils;
import java.util.HashMap;
import java.util.Locale;
import android.Manifest;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import androidx.core.app.ActivityCompat;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.sydedex.UnreadCount;
import com.obvalin.appdata.AccessControl;
import com.obvalin.appdata.Keys;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.listener.OnSwipeTouchListener;
import com.obvalin.utility.Transition;
import android.os.SystemClock;
import androidx.core.content.ContextCompat;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.appdata.Codes;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.ProgressDialog;
import com.obvalin.model.NewTask;
import com.obvalin.model.offlinedatabase.RealmTask;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Toaster;
import io.realm.RealmResults;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import android.graphics.Color;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.zxing.integration.android.IntentIntegrator;
import com.obvalin.activities.AgentWalletActivity;
import com.obvalin.activities.CustomScannerActivity;
import com.obvalin.activities.FreeLancerTaskActivity;
import com.obvalin.activities.NewTaskActivity;
import com.obvalin.activities.ScheduleActivity;
import com.obvalin.activities.StripeActivity;
import com.obvalin.activities.StripeHistoryActivity;
import com.obvalin.plugin.PolylineOperations;
import android.animation.Animator;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.obvalin.activities.CapacityActivity;
import com.obvalin.activities.EarningsActivity;
import com.obvalin.activities.ProfileActivity;
import com.obvalin.listener.AWSUploadListener;
import android.app.Activity;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.zxing.integration.android.IntentResult;
import com.obvalin.activities.TaxiActivity;
import com.obvalin.model.DateItem;
import com.obvalin.model.DateTasks;
import java.util.Calendar;
import java.util.GregorianCalendar;
import android.graphics.PorterDuff;
import android.location.Location;
import com.obvalin.model.CustomField;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.obvalin.database.NotificationOperations;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.model.LatLngBounds;
import com.obvalin.activities.CreateTaskActivity;
import com.obvalin.model.PathHistory;
import com.obvalin.model.PathHistoryData;
import com.obvalin.model.UniversalPojo;
import java.text.ParseException;
import java.util.Collections;
import java.util.Comparator;

/**
 * Main screen of the app, showing the tasks on a Google Map.
 */
public class HomeActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, View.OnClickListener, TaskNotificationDialog.Listener,
        CompoundButton.OnCheckedChangeListener, CalenderListener {


    private final String TAG =  HomeActivity.class.getName();
    private LinearLayout llTemplateBar, llTemplateParent, llIndicators, llAvailableSideMenu, llTutorialSlide, llBack;
    private RelativeLayout llFilter;
    private RelativeLayout rlTask, rlTemplateArrow, rlSortingArrow, rlStatusArrow, rlClearTemplate, rlClearKeyword, rlClearSorting, rlClearStatus, rlBottomTutorial, rlTutorialParent;
    private TextView tvTaskAddress, tvTasks, tvTaskTimeAndType, tvTaskStatus, tvSortingTime, tvSortingDistance, tvFilterAssigned,
            tvFilterAccepted, tvFilterStarted, tvFilterArrived, tvFilterSuccessful, tvFilterFailed, tvFilterCancelled, tvTutorialSwipe, tvTutorialMenu,
            tvTutorialFilter, tvTutorialCalender, tvTutorialNewTask, tvTutorialsNext, tvTutorialTaskDetail, tvOnlineStatus, tvFailedCount, tvHippoChatCount,
            tvAssignedCount, tvStartedCount, tvArrivedCount, tvSuccessfulCount, tvCancelledCount, tvAcceptedCount, tvTotalTasksValue, tvPendingTasksValue, tvHistoryHeader,
            tvDate, tvMonthYear, tvNoTaskMessage, tvAgentWallet, tvCapacityManagement, tvMilesCovered, tvNotificationsCount, tvSchedules, tvDateTutorials, tvHours, tvDistanceLabel,
            tvAllClear, tvAvailable;
    private ProgressBar progressBar, pbLoadingCalendar, pbTravelSummary;
    private ImageView imgNextTask, imgPreviousTask, imgSlide, imgTickSuccessful, imgTickFailed, imgTickCancelled, imgTickAccepted, imgTickStarted,
            imgTickArrived, imgTickAssign, imgDot, imgFilterIcon, imgBurgerButton, imgSortingTime, ivCalendarOverlay, imgTickDistance, imgSunFace, ivBack;
    private View vSorting, vStatus, rlSlide, layoutSideMenu, vVerticalSeparator, layoutMapView, layoutTravelSummary, layoutFleetStatusNoTask,
            layoutFleetStatus, layoutCalender, vTopColor;
    private EditText etSearch;
    private RecyclerView recyclerView;
    private Filters filters;
    private MyGridView gvCalendar;
    private FloatingActionButton fabCurrentLocation, fabNavigation;
    private SwipeRefreshLayout swipeRefreshLayout, swipeRefreshNoTask;
    private Button btnApplyFilter, btnViewTasks, btnCreateTaskSideMenu, btnTravelSummary, btnTutorialNewOrder;
    private BottomSheetBehavior mBottomSheetBehavior;
    private FrameLayout frameBottomSheet, frameNoTask;
    private ScrollView svFilter;
    private CoordinatorLayout.LayoutParams locationFabParams, fabParams;
    private SwitchCompat vFleetStatus, switchFleetStatus, switchFleetStatusNoTask;
    private Button buttonNewOrder;
    private ShimmerFrameLayout shimmerFrameLayout;
    private ArrayList<Template> templateList;

    private ImageUtils imageUtils;

    private ImageView imgTutorialMenuArrow, imgTutorialFilterArrow, imgTutorialNewTaskArrow, imgTutorialSlideArrow, imgTutorialTaskArrow, imgTutorialFilter, imgTutorialMenu, imgTutorialCalenderArrow;

    /**
     * selectedDate is the day picked in the calendar and currentDate is the day last requested
     * from the server. loadTasksFor sets both to the same value, so they only differ while the
     * calendar is open and a new day has been tapped but not loaded. isDateSelected highlights
     * currentDate.
     */
    private String selectedDate, currentDate;

    private NewTaskData newTaskData;

    private CalendarAdapter calendarAdapter;
    /**
     * Month and year shown in the calendar grid. month is zero-based as in java.util.Calendar, so
     * 0 is January and 11 is December. Both start at 0, so the first renderCurrentMonth always
     * finds a difference and renders.
     */
    private int year, month;
    private DateUtils dateUtils;
    /**
     * isRefreshing is true from the moment a day load is sent until it succeeds, fails or is
     * served from cache, and it blocks overlapping loads. isPullToRefreshing marks a
     * swipe-triggered load so renderUI keeps the current adapter instead of replacing it.
     */
    private boolean isRefreshing, isPullToRefreshing;

    /**
     * Copy of the list passed to the last non-empty renderUI. Its positions match the adapter and
     * markerList, so taskPosition, onMarkerClick and scrollTaskToPosition can all use one index.
     */
    private ArrayList<Task> renderedTasks;

    /**
     * Set from the settings screen result (request 508). When it is 1, closeSideMenu re-applies
     * the map style and resets it to 0, so the style changes once the user is back on the map.
     */
    private int isMapStyleChanged;


    /**
     * Index into renderedTasks and the adapter of the task the next/previous arrows point at.
     * scrollTaskToPosition clamps it into range.
     */
    private int taskPosition;
    private Snackbar snackbar;

    private TasksAsListAdapter tasksAdapter;

    private ArrayList<DateInfo> dateInfoList;

    /**
     * Built on first need and reused, so repeated sync failures show the same dialog instead of
     * stacking new ones.
     */
    private AlertDialog syncAlertDialog;

    private LocationFetcher locationFetcher;

    /**
     * Sent to the server as android_channel_id on the next task load or new-task count request. It
     * holds the broadcast's home_refresh extra, or "home_refresh_swipe" after a pull-to-refresh.
     */
    private String channelId;


    /**
     * Task whose marker is highlighted and whose location the navigation button opens. clearView
     * resets it to null on every render.
     */
    private Task currentTask;

    private FleetInfo fleetInfo;

    /**
     * Last parsed day response. openSideMenu and closeSideMenu read its new-task count to decide
     * whether to animate the new-order button, and the failure path sets it to null.
     */
    private FullDayTaskData fullDayTaskData;

    private final int iClearSorting = com.supervisorapp.agent.R.id.rlClearSorting;

    /**
     * Tutorial step from 0 to 5, in the order menu, calendar, task card, swipe hint, filter, new
     * task. manageTutorialUi writes it when an animation finishes, and both swipe handlers branch
     * on it.
     */
    private int tutorialSwitch = 0;

    /**
     * Master list of the loaded day after linking, before any keyword, status, template or sort
     * filter. Filters always start from this list, and status counts are taken from it.
     */
    private ArrayList<Task> timeSortedTasksList;

    private GoogleMap googleMap;
    /**
     * One entry per task passed to populateMarkers, in the same order, with null where a task has
     * no location. Index i therefore belongs to task i.
     */
    private ArrayList<Marker> markerList;

    /*keep track of marker clicked */
    private Marker currentMarker;


    /**
     * Holds the delayed camera launch used for face verification, so a second switch toggle or
     * onDestroy can cancel it before it fires.
     */
    private Handler cameraHandler = new Handler();
    private Runnable cameraRunnable;

    /**
     * Encoded route strings from the last day response. getLinkTaskStatus may remove entries, and
     * populatePolylines draws whatever remains.
     */
    private ArrayList<String> polylines = new ArrayList<>();

    /**
     * True when this activity was started from the side menu as the history screen. That switches
     * the status filters to the terminal states, sends show_history, hides the duty banners and
     * makes back return a result.
     */
    private Boolean isHistoryScreen = false;

    private AppManager appManager;

    /**
     * Copied from the should_api_hit extra returned by the task detail and taxi screens. When
     * true, the current day is reloaded.
     */
    private boolean shouldAPiHit = false;

    /**
     * SystemClock.elapsedRealtime value of the last load that passed checkHitTimer. It starts at
     * 0, so the first load always passes.
     */
    private long lastClickTime = 0;
    private Handler handler = new Handler();

    /**
     * Delay in milliseconds before a broadcast-triggered reload. onResume uses half of it, or the
     * value plus 2000 ms after it opens the new-task screen.
     */
    private int TASK_REFRESH_INTERVAL = 1000;
    /**
     * Window in milliseconds after a full pull-to-refresh. A second pull inside this window only
     * checks the new-task count.
     */
    private int SWIPE_TASK_REFRESH_INTERVAL = 6000;

    /**
     * Wall-clock time of the last pull that triggered a full reload. It starts at 0, so the first
     * pull always reloads.
     */
    private long lastSwipeRefreshTime;

    /**
     * Set while a duty-change or server face-compare request is in flight, so another request is
     * not sent until the first one answers.
     */
    private boolean isFleetStatusInProgress = false;

    /*Runnable for updating task automatically */
    private Runnable taskRefreshRunnable = new Runnable() {
        // Reloads the day already on screen, falling back to selectedDate if currentDate is null,
        // with the loading state shown.
        public void run() {
            loadTasksFor(currentDate!=null?currentDate:selectedDate, false);
        }
    };
    /**
     * True once any keyword, status, sort or template filter is active. renderUI and
     * getLinkTaskStatus then flag routed tasks as filtered instead of renumbering their routes.
     */
    private boolean isFilterEnabled = false;
    /**
     * Set when a refresh broadcast arrives while this screen is not in front. onResume sees it and
     * posts the reload then.
     */
    private boolean postTaskRefresh;

    // Refreshes the task list right away when in the foreground, otherwise marks it for later
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                channelId = intent.getStringExtra("home_refresh");
                // Removing any pending run before posting a new one turns a burst of broadcasts
                // into a single reload, one interval after the last broadcast.
                handler.removeCallbacks(taskRefreshRunnable);
                // Reloads only when the app is in the foreground and the activity AppManager
                // tracks is this one. Otherwise a background reload would fight whatever screen is
                // showing.
                if (AppManager.getInstance().getAppStatus() == Constants.AppStatus.IN_FOREGROUND && AppManager.getInstance().getActivity() instanceof HomeActivity) {
                    postTaskRefresh = false;
                    handler.postDelayed(taskRefreshRunnable, TASK_REFRESH_INTERVAL);

                } else {
                    postTaskRefresh = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		tvDate = findViewById(com.supervisorapp.agent.R.id.tvDate);
		tvHistoryHeader = findViewById(R.id.tvHistoryHeader);
		appManager = getAppManager();
		isMapStyleChanged = 0;
		imageUtils = new ImageUtils(this);
		try {
			// Saved state takes priority over the launch extras, so a recreated activity keeps the
			// FleetInfo written in onSaveInstanceState. If there are no extras, b is null and the
			// NullPointerException drops to the catch, which uses AppManager's copy.
			Bundle b;
			if (savedInstanceState == null) {
				b = getIntent().getExtras();
			} else {
				b = savedInstanceState;
			}
			fleetInfo = b.getParcelable(FleetInfo.class.getName());
			appManager.setFleetInfo(fleetInfo);
		} catch (Exception e) {
			fleetInfo = appManager.getFleetInfo();
		}
		// Only a restored instance brings back a date. A fresh launch leaves currentDate null, and
		// loadTasksFor turns null into today.
		if (savedInstanceState != null) {
			currentDate = savedInstanceState.getString("current_date");
		}
		layoutTravelSummary = findViewById(R.id.layout_travel_summary);
		tvTasks = findViewById(R.id.tvTasks);
		TextView tvTasksCompleted = findViewById(R.id.tvTasksCompleted);
		// In English the label is built from the account's own word for a task, from callTaskas,
		// plus s_word, so a custom word can read like "Jobs completed". Other languages use a
		// fixed translated string. Most labels in this method follow the same rule.
		tvTasksCompleted.setText(appManager.isEnglishLanguage(this) ? (getAppManager().callTaskas(this) + Restring.getString(this, R.string.s_word) + " " + Restring.getString(this, R.string.completed)) : Restring.getString(this, R.string.task_completed));
		tvMilesCovered = findViewById(R.id.tvDistanceCovered);
		tvHours = findViewById(R.id.tvHours);
		vTopColor = findViewById(R.id.vTopColor);
		LinearLayout llDynamicMenuOptions = findViewById(R.id.llDynamicMenuOptions);
		TextView tvTasksLabel = findViewById(R.id.tvTasksLabel);
		swipeRefreshNoTask = findViewById(com.supervisorapp.agent.R.id.swipeRefreshNoTask);
		tvTasksLabel.setText(appManager.isEnglishLanguage(this) ? (getAppManager().callTaskas(this) + Restring.getString(this, R.string.s_word)) : Restring.getString(this, R.string.tasks));

		tvTaskTimeAndType = findViewById(R.id.tvTimeAndType);
		tvTaskAddress = findViewById(R.id.tvAddress);
		TextView tvHippoChat = findViewById(R.id.tvHippoChat);
		tvTaskStatus = findViewById(R.id.tvTaskStatus);
		btnTravelSummary = findViewById(R.id.btnTravelSummary);
		vVerticalSeparator = findViewById(R.id.vSeparator);
		imgDot = findViewById(R.id.imgDotPickup);
		tvTutorialNewTask = findViewById(R.id.tvTutorialNewTask);
		tvTutorialNewTask.setText(getAppManager().isEnglishLanguage(this) ? (Restring.getString(this, R.string.you_can_get_your) + "\n" + Restring.getString(this, R.string.new_text) + " " + getAppManager().callTaskas(this).toLowerCase(new Locale(appManager.getLanguage(this))) + " " + Restring.getString(this, R.string.from_here)) : Restring.getString(this, R.string.tutorial_new_task));
		rlBottomTutorial = findViewById(R.id.rlBottomTutorial);
		imgTutorialNewTaskArrow = findViewById(R.id.imgTutorialNewTaskArrow);
		btnTutorialNewOrder = findViewById(R.id.btnTutorialNewOrder);
		btnTutorialNewOrder.setText(getAppManager().isEnglishLanguage(this) ? (Restring.getString(this, R.string.one_new) + " " + getAppManager().callTaskas(this)) : Restring.getString(this, R.string.one_new_task_text));

		llTutorialSlide = findViewById(R.id.llTutorialSlide);
		rlTask = findViewById(R.id.rlTask);
		rlTutorialParent = findViewById(R.id.rlTutorialsParent);
		imgTutorialMenu = findViewById(R.id.imgTutorialMenu);
		imgTutorialFilter = findViewById(R.id.imgTutorialFilter);
		llIndicators = findViewById(R.id.llIndicators);
		TextView tvTutorialSkip = findViewById(R.id.tvTutorialSkip);
		imgTutorialMenuArrow = findViewById(R.id.imgTutorialMenuArrow);
		imgTutorialTaskArrow = findViewById(R.id.imgTutorialTaskArrow);
		imgTutorialFilterArrow = findViewById(R.id.imgTutorialFilterArrow);
		imgTutorialCalenderArrow = findViewById(R.id.imgTutorialCalendarArrow);
		imgTutorialSlideArrow = findViewById(R.id.imgTutorialSlideArrow);
		tvTutorialCalender = findViewById(R.id.tvTutorialCalender);
		tvTutorialFilter = findViewById(R.id.tvTutorialFilter);
		layoutFleetStatus = findViewById(R.id.layout_fleet_status);
		ivBack = findViewById(R.id.ivBack);
		layoutFleetStatusNoTask = findViewById(R.id.layout_fleet_status_no_task);
		llAvailableSideMenu = findViewById(R.id.llAvailable);
		tvAvailable = findViewById(R.id.tvAvailable);
		if (ViewUtils.isRTL(this)) {
			imgTutorialFilterArrow.setImageResource(R.mipmap.left_arrow_tutorial);
			imgTutorialMenuArrow.setImageResource(R.mipmap.right_arrow);
		}
		tvTutorialFilter.setText(getAppManager().isEnglishLanguage(this) ? (Restring.getString(this, R.string.you_can_filter_your) + " " + getAppManager().callTaskas(this).toLowerCase(new Locale(AppManager.getInstance().getLanguage(this))) + Restring.getString(this, R.string.s_word)+ " " + Restring.getString(this, R.string.from_here)) : Restring.getString(this, R.string.tutorial_message_filter));
		tvTutorialSwipe = findViewById(R.id.tvTutorialSwipe);
		tvTutorialSwipe.setText(getAppManager().isEnglishLanguage(this) ? (Restring.getString(this, R.string.you_can_swipe_down_the)+ " " + getAppManager().callTaskas(this).toLowerCase(new Locale(AppManager.getInstance().getLanguage(this))) + Restring.getString(this, R.string.s_word) + " "+ Restring.getString(this, R.string.lists_from_here_to_see_a_bigger_map)) : Restring.getString(this, R.string.tutorial_message_swipe_down));
		tvTutorialMenu = findViewById(R.id.tvTutorialMenu);
		tvTutorialTaskDetail = findViewById(R.id.tvTutorialTaskDetail);
		tvTutorialTaskDetail.setText(getAppManager().isEnglishLanguage(this) ? (Restring.getString(this, R.string.to_see_the_details_of_a) + " " + getAppManager().callTaskas(this).toLowerCase(new Locale(AppManager.getInstance().getLanguage(this))) + ",\n" + Restring.getString(this, R.string.simply_tap_on_it)) : Restring.getString(this, R.string.tutorial_Task_details));
		imgBurgerButton = findViewById(R.id.imgBurgerButton);
		layoutSideMenu = findViewById(R.id.layout_side_menu);
		tvOnlineStatus = findViewById(R.id.tvOnlineStatus);
		tvNotificationsCount = findViewById(R.id.tvNotificationsCount);
		tvSchedules = findViewById(R.id.tvSchedules);
		tvTutorialsNext = findViewById(R.id.tvTutorialsNext);
		LinearLayout llHistory = findViewById(R.id.llHistory);
		// The history entry only appears when isActiveTask is on. That is the mode where
		// getLinkTaskStatus hides completed tasks from the home list.
		llHistory.setVisibility(fleetInfo != null && fleetInfo.isActiveTask() ? View.VISIBLE : View.GONE);
		layoutMapView = findViewById(R.id.layout_map_view);
		frameNoTask = findViewById(com.supervisorapp.agent.R.id.frameNoTask);
		imgSunFace = findViewById(com.supervisorapp.agent.R.id.imgSunFace);
		tvAllClear = findViewById(com.supervisorapp.agent.R.id.tvAllClear);
		tvNoTaskMessage = findViewById(com.supervisorapp.agent.R.id.tvNoTaskMessage);
		tvNoTaskMessage.setText(getAppManager().isEnglishLanguage(this) ? (Restring.getString(this, R.string.looks_like_you_have_no) + " " + getAppManager().callTaskas(this).toLowerCase() + Restring.getString(this, R.string.s_word).toLowerCase() + " " + Restring.getString(this, R.string.for_this_day)) : Restring.getString(this, R.string.no_task_message));
		pbTravelSummary = findViewById(R.id.pbtravelSummary);
		tvAgentWallet = findViewById(R.id.tvAgentWallet);
		View llAgentWallet = findViewById(R.id.llAgentWallet);
		// The wallet entry is shown only when the fleet has the wallet enabled. Its label uses the
		// fleet's own name for an agent when FleetInfo is known.
		llAgentWallet.setVisibility(fleetInfo != null && fleetInfo.isFleetWalletEnable() ? View.VISIBLE : View.GONE);
		tvAgentWallet.setText(fleetInfo != null ? fleetInfo.getCallFleetAs(this) + " " + Restring.getString(this, R.string.wallet) : Restring.getString(this, R.string.agent_wallet));
		TextView tvFilterTaskBy = findViewById(com.supervisorapp.agent.R.id.tvFilterTaskBy);
		tvFilterTaskBy.setText(getAppManager().isEnglishLanguage(this) ? (Restring.getString(this, R.string.filter_text) + " " + getAppManager().callTaskas(this).toUpperCase() + " " + Restring.getString(this, R.string.by_text)) : Restring.getString(this, R.string.filter_task_by));
		manageNotificationBadge();
		TextView tvSettings = findViewById(R.id.tvSettings);

		tvCapacityManagement = findViewById(R.id.tvCapacityManagement);
		LinearLayout llCapacityManagement = findViewById(R.id.llCapacityManagement );
		// White-label builds show the app name as text in place of the in-app logo image.
		if(Config.isWhiteLabel) {
			ImageView imgInAppLogo=findViewById(R.id.imgInAppLogo);
			imgInAppLogo.setVisibility(View.GONE);
			TextView tvAppName=findViewById(R.id.tvAppName);
			tvAppName.setVisibility(View.VISIBLE);

		}
		TextView tvTutorialSideMenu = findViewById(R.id.tvTutorialSideMenu);
		TextView tvSupport = findViewById(R.id.tvSupport);
		LinearLayout llEarnings = findViewById(R.id.llEarnings);
		RelativeLayout rlHippoChat = findViewById(R.id.llHippoChat);
		btnCreateTaskSideMenu = findViewById(R.id.btnCreateTaskSideMenu);
		btnCreateTaskSideMenu.setText(getAppManager().isEnglishLanguage(this) ? (Restring.getString(this, R.string.create_task) + " " + getAppManager().callTaskas(this).toLowerCase(new Locale(AppManager.getInstance().getLanguage(this)))) : Restring.getString(this, R.string.create_task_text));
		Button btnScanTasks=findViewById(R.id.btnScanTasks);
		swipeRefreshLayout = findViewById(com.supervisorapp.agent.R.id.swipeRefreshLayout);
		// Applies access control before any feature flag below, so the schedule and create-task
		// entries only appear when the account has those rights.
		setAccessControl();

		if (fleetInfo != null){
			// The scan button shows when either the scan-task flag or automatic barcode is on.
			if (fleetInfo.isScanTaskEnable() || getFleetInfo().getAutomatic_barcode()) {
				btnScanTasks.setVisibility(View.VISIBLE);
			}
		}
		if (fleetInfo != null){
			if (fleetInfo.isEarningsEnable()) {
				llEarnings.setVisibility(View.VISIBLE);
			}
		}
		if (fleetInfo != null){
			if (fleetInfo.getCapacity_management()) {
				llCapacityManagement.setVisibility(View.VISIBLE);
			}
		}
		// The available-tasks entry needs both the freelancer flag and the show flag. It opens
		// FreeLancerTaskActivity, and its result reloads the day.
		if (fleetInfo != null && (fleetInfo.isFreelancerEnable() && fleetInfo.showFreelancerTask())){
				llAvailableSideMenu.setVisibility(View.VISIBLE);
		}
		final RelativeLayout rlHippoChatFilter = rlHippoChat;
		// Hidden until the Hippo SDK reports a successful init
		rlHippoChat.setVisibility(View.GONE);
		// Chat setup only runs when the fleet has chat enabled and a Hippo token. Without a token,
		// non-release builds show a hint and the chat row stays hidden.
		if (fleetInfo != null && fleetInfo.isHippoChatEnable()){
				final RelativeLayout finalRlHippoChat = rlHippoChat;
				if (Utils.hasData(fleetInfo.getHippoToken())) {
					tvHippoChat.setText(fleetInfo.getHippoChatName(this));
					HashMap<String, String> customHashMap = new HashMap<>();
					customHashMap.put("role", "0");
					customHashMap.put("device_type",String.valueOf(2960));
					customHashMap.put("app_name",getString(R.string.app_name));
					// The chat user key is "driver" followed by the fleet id converted with
					// Utils.toInt. The user's details and the current static coordinates go along
					// as captured data.
					CaptureUserData userData = new CaptureUserData.Builder()
							.userUniqueKey("driver" + Utils.toInt(fleetInfo.getFleet_id()))
							.fullName(fleetInfo.getName()).email(fleetInfo.getEmail())
							.phoneNumber(fleetInfo.getPhone())
							.latitude(LocationUtils.LATITUDE).longitude(LocationUtils.LONGITUDE)
							.customAttributes(customHashMap).build();
					final HippoColorConfig colorConfig = new HippoColorConfig.Builder()
							.hippoActionBarBg("#ffffff")
							.hippoActionBarText("#000000")
							.hippoBgMessageYou("#ffffff")
							.hippoBgMessageFrom("#f5f5f5")
							.hippoPrimaryTextMsgYou("#000000")
							.hippoMessageRead("#000000")
							.hippoPrimaryTextMsgFrom("#000000")
							.hippoSecondaryTextMsgYou("#8e8e8e")
							.hippoSecondaryTextMsgFrom("#8e8e8e")
							.hippoTextColorPrimary("#000000")
							.hippoChannelDateText("#c7c7c7")
							.hippoChatBg("#ffffff")
							.hippoBorderColor("#c7c7c7")
							.hippoChatDateText("#7c7c7c")
							.hippoThemeColorPrimary("#000000")
							.hippoThemeColorSecondary("#000000")
							.hippoTypeMessageBg("#ffffff")
							.hippoTypeMessageHint("#c7c7c7")
							.hippoTypeMessageText("#2c2333")
							.hippoChannelBg("#ffffff")
							.build();
					// The app type handed to Hippo is the user id with a fixed suffix appended as
					// text, not added as a number.
					String appType = fleetInfo.getUser_id() + "296001";
					Log.i("user_id", "==" + fleetInfo.getUser_id());
					Log.e(TAG, "apptype :: " + appType);
					AdditionalInfo additionalInfo = new AdditionalInfo.Builder()
							.hasChannelPager(true).hasCreateNewChat(false).replyOnFeedback(false).build();
					HippoConfigAttributes.Builder builder = new HippoConfigAttributes.Builder()
							.setAppType(appType)
							.setResellerToken(fleetInfo.getHippoToken())
							.setReferenceId(fleetInfo.getUser_id())
							.setCaptureUserData(userData);
					Config.isRelease();
					HippoConfigAttributes.Builder hippoConfig = builder.setEnvironment("live")
							.setProvider("com.supervisorapp.agent.provider")
							.setUnreadCount(true)
							.setDeviceToken(Dependencies.getDeviceToken(this))
							.setColorConfig(colorConfig)
							.setShowLog(true)
							.setAdditionalInfo(additionalInfo);
					// Two of the callbacks make the chat row visible and the error callback leaves
					// it hidden. Only non-release builds show snackbars about the outcome.
					HippoConfig.initHippoConfig(this, hippoConfig.build(), new HippoInitCallback() {

						@Override
						public void onPutUserResponse() {
							finalRlHippoChat.setVisibility(View.VISIBLE);
							if (!Config.isRelease())
								Utils.snackBar(HomeActivity.this, "Hippo Success");
						}

						@Override
						public void hasData() {
							finalRlHippoChat.setVisibility(View.VISIBLE);
							if (!Config.isRelease())
								Utils.snackBar(HomeActivity.this, "Hippo Success");
						}

						@Override
						public void onErrorResponse() {
							if (!Config.isRelease())
								Utils.snackBar(HomeActivity.this, "Hippo failure");
						}
					});
					// A push bundle stored before this screen existed is handed to the SDK once
					// and then cleared, so the next onCreate does not replay it.
					HippoNotificationConfig.handleHippoPushNotification(HomeActivity.this, Dependencies.getHippoBundle());
					Dependencies.setHippoBundle(null);
				} else {
					if (!Config.isRelease())
						Utils.snackBar(this, "Hippo token is null");
				}
		}

		tvHippoChatCount = findViewById(R.id.tvHippoChatCount);
		tvHippoChatCount.setVisibility(View.GONE);
		// Registers the unread-count listener now. The badge starts hidden and only appears once a
		// positive count arrives.
		updateAdminHippoCount();

		vFleetStatus=findViewById(R.id.vFleetStatus);
		switchFleetStatus = findViewById(R.id.switchFleetStatus);
		switchFleetStatusNoTask = findViewById(R.id.switchFleetStatusNoTask);
		// These two switches get their listener before setFleetStatus sets their state further
		// down. vFleetStatus gets its listener only after that call.
		switchFleetStatus.setOnCheckedChangeListener(this);
		switchFleetStatusNoTask.setOnCheckedChangeListener(this);
		progressBar = findViewById(R.id.progressBar);
		progressBar.setVisibility(View.INVISIBLE);
		LinearLayout llFilterIcon = findViewById(com.supervisorapp.agent.R.id.llFilterIcon);
		imgFilterIcon = findViewById(com.supervisorapp.agent.R.id.imgFilterIcon);
		LinearLayout llCloseFilters = findViewById(com.supervisorapp.agent.R.id.llCloseFilters);
		svFilter = findViewById(R.id.svFilter);
		etSearch = findViewById(R.id.etSearch);
		rlClearKeyword = findViewById(com.supervisorapp.agent.R.id.rlClearKeyword);
		btnApplyFilter = findViewById(com.supervisorapp.agent.R.id.btnApplyFilter);

		// The clear icon and the Apply button follow whether the search text has non-blank
		// content. When the text is cleared, Apply stays visible as long as another filter section
		// still shows its clear button.
		etSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().trim().length() > 0) {
					rlClearKeyword.setVisibility(View.VISIBLE);
					btnApplyFilter.setVisibility(View.VISIBLE);
				} else {
					rlClearKeyword.setVisibility(View.GONE);
					setApplyButtonVisibility();
				}
			}
		});

		llFilter = findViewById(R.id.llFilter);
		vStatus = findViewById(com.supervisorapp.agent.R.id.vStatus);
		rlStatusArrow = findViewById(com.supervisorapp.agent.R.id.rlStatusArrow);
		LinearLayout llStatusBar = findViewById(com.supervisorapp.agent.R.id.llStatusBar);
		rlClearSorting = findViewById(com.supervisorapp.agent.R.id.rlClearSorting);
		vSorting = findViewById(com.supervisorapp.agent.R.id.vSorting);
		rlSortingArrow = findViewById(com.supervisorapp.agent.R.id.rlSortingArrow);
		LinearLayout llSortingBar = findViewById(R.id.llSortingBar);
		LinearLayout rlSortingTime = findViewById(com.supervisorapp.agent.R.id.rlSortingTime);
		imgSortingTime = findViewById(com.supervisorapp.agent.R.id.imgSortingTime);
		tvSortingTime = findViewById(com.supervisorapp.agent.R.id.tvSortingTime);

		LinearLayout rlSortingDistance = findViewById(com.supervisorapp.agent.R.id.rlSortingDistance);
		imgTickDistance = findViewById(com.supervisorapp.agent.R.id.imgTickDistance);
		tvSortingDistance = findViewById(com.supervisorapp.agent.R.id.tvSortingDistance);

		llTemplateBar = findViewById(com.supervisorapp.agent.R.id.llTemplateHeader);
		rlTemplateArrow = findViewById(com.supervisorapp.agent.R.id.rlTemplateArrow);
		rlClearStatus = findViewById(com.supervisorapp.agent.R.id.rlClearStatus);
		RelativeLayout rlFilterAssigned = findViewById(R.id.rlFilterAssign);
		imgTickAssign = findViewById(R.id.imgTickAssign);
		tvFilterAssigned = findViewById(R.id.tvFilterAssigned);
		tvAssignedCount = findViewById(R.id.tvAssignedCount);
		// Each status row starts unticked. setFilterUI also makes Apply visible, so the
		// filter-icon click handler hides Apply again after re-syncing the rows.
		setFilterUI(false, imgTickAssign, tvFilterAssigned, tvAssignedCount);

		RelativeLayout rlFilterAccepted = findViewById(R.id.rlFilterAccepted);
		imgTickAccepted = findViewById(R.id.imgTickAccepted);
		tvFilterAccepted = findViewById(R.id.tvFilterAccepted);
		tvAcceptedCount = findViewById(R.id.tvAcceptedCount);
		setFilterUI(false, imgTickAccepted, tvFilterAccepted, tvAcceptedCount);

		RelativeLayout rlFilterStarted = findViewById(R.id.rlFilterStarted);
		imgTickStarted = findViewById(R.id.imgTickStarted);
		tvFilterStarted = findViewById(R.id.tvFilterStarted);
		tvStartedCount = findViewById(R.id.tvStartedCount);
		setFilterUI(false, imgTickStarted, tvFilterStarted, tvStartedCount);

		RelativeLayout rlFilterArrived = findViewById(R.id.rlFilterArrived);
		imgTickArrived = findViewById(R.id.imgTickArrived);
		tvFilterArrived = findViewById(R.id.tvFilterArrived);
		tvArrivedCount = findViewById(R.id.tvArrivedCount);
		setFilterUI(false, imgTickArrived, tvFilterArrived, tvArrivedCount);

		RelativeLayout rlFilterSuccessful = findViewById(R.id.rlFilterSuccessful);
		imgTickSuccessful = findViewById(R.id.imgTickSuccessful);
		tvFilterSuccessful = findViewById(R.id.tvFilterSuccessful);
		tvSuccessfulCount = findViewById(R.id.tvSuccessfulCount);
		setFilterUI(false, imgTickSuccessful, tvFilterSuccessful, tvSuccessfulCount);

		RelativeLayout rlFilterFailed = findViewById(R.id.rlFilterFailed);
		imgTickFailed = findViewById(R.id.imgTickFailed);
		tvFilterFailed = findViewById(R.id.tvFilterFailed);
		tvFailedCount = findViewById(R.id.tvFailedCount);
		setFilterUI(false, imgTickFailed, tvFilterFailed, tvFailedCount);

		RelativeLayout rlFilterCancelled = findViewById(R.id.rlFilterCancelled);
		imgTickCancelled = findViewById(R.id.imgTickCancelled);
		tvFilterCancelled = findViewById(R.id.tvFilterCancelled);
		tvCancelledCount = findViewById(R.id.tvCancelledCount);
		setFilterUI(false, imgTickCancelled, tvFilterCancelled, tvCancelledCount);

		llTemplateParent = findViewById(com.supervisorapp.agent.R.id.llTemplateParent);
		rlClearTemplate = findViewById(com.supervisorapp.agent.R.id.rlClearTemplate);
		imgNextTask = findViewById(R.id.imgNextTask);
		imgPreviousTask = findViewById(R.id.imgPreviousTask);
		frameBottomSheet = findViewById(R.id.frameBottomSheet);
		rlSlide = findViewById(R.id.rlSlide);
		imgSlide = findViewById(R.id.imgSlide);
		recyclerView = findViewById(R.id.recyclerview);
		tvDistanceLabel = findViewById(R.id.tvDistanceLabel);
		recyclerView.setLayoutManager(new LinearLayoutManagerWithSmoothScroller(this));
		// The behavior is attached to the sheet two levels above rlSlide. This lookup breaks if
		// that nesting in the layout changes.
		mBottomSheetBehavior = BottomSheetBehavior.from((FrameLayout) rlSlide.getParent().getParent());
		((TextView) findViewById(com.supervisorapp.agent.R.id.tvTodayDate)).setText(DateUtils.getInstance().getTodaysDate("dd", Dependencies.getLocale(this)));
		LinearLayout llToday = findViewById(com.supervisorapp.agent.R.id.llToday);
		final int height = getResources().getDisplayMetrics().heightPixels;
		// The sheet's height is the screen height minus a 92 dp top band, so the expanded sheet
		// never covers the date header.
		frameBottomSheet.getLayoutParams().height = height
				- Utils.dpToPx(this, 92);
		frameBottomSheet.requestLayout();
		if (mBottomSheetBehavior != null) {
			mBottomSheetBehavior
					.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
						@Override
						public void onStateChanged(View bottomSheet, int newState) {
							// Each state change re-sizes the list and moves the buttons first,
							// then updates the arrow and peek height for that state.
							changeRecyclerViewHeight(newState);
							setUI(newState);
						}

						@Override
						public void onSlide(View bottomSheet, float slideOffset) {
							// slideOffset goes from 0 when collapsed to 1 when expanded, so the
							// arrow turns from 0 to -180 degrees as the sheet opens. That matches
							// the 180-degree flip setUI applies in the expanded state.
							imgSlide.setRotationX(-slideOffset * 180);
						}
					});
		}

		// Within the refresh interval only the new task count is checked instead of reloading the list
		swipeRefreshLayout.setOnRefreshListener(() -> {
			if (!isRefreshing) {
				channelId = "home_refresh_swipe";
				// Example: a full pull at time T stores T. A second pull at T+4000 ms falls inside
				// the 6000 ms window and only refreshes the new-task button. A pull at T+7000 ms
				// does a full reload and stores the new time. The history screen always reloads.
				if ((System.currentTimeMillis() - lastSwipeRefreshTime <= SWIPE_TASK_REFRESH_INTERVAL) && !isHistoryScreen) {
					updateNewTaskCount();
				} else {
					lastSwipeRefreshTime = System.currentTimeMillis();
					isPullToRefreshing = true;
					loadTasksFor(selectedDate, true);
				}
			}
		});

		// The same rule applies to the swipe layout shown when the day has no tasks, so both empty
		// and non-empty screens refresh alike.
		swipeRefreshNoTask.setOnRefreshListener(() -> {
			if (!isRefreshing) {
				channelId = "home_refresh_swipe";
				if ((System.currentTimeMillis() - lastSwipeRefreshTime <= SWIPE_TASK_REFRESH_INTERVAL) && !isHistoryScreen) {
					updateNewTaskCount();
				} else {
					lastSwipeRefreshTime = System.currentTimeMillis();
					isPullToRefreshing = true;
					loadTasksFor(selectedDate, true);
				}
			}
		});

		// The sheet opens expanded. The arrow is set to 180 degrees by hand because the callback
		// only fires on later state changes.
		mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
		imgSlide.setRotationX(180);
		fabNavigation = findViewById(R.id.fabNavigation);
		fabCurrentLocation = findViewById(R.id.fabCurrentLocation);
		// These parameter objects are kept in fields and mutated in place by setUI,
		// changeRecyclerViewHeight and getPathFromServer, which move the two floating buttons
		// above the peeking sheet.
		fabParams = new CoordinatorLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

		fabParams.setMargins(Utils.dpToPx(this, 28), 0, Utils.dpToPx(this, 28), Utils.dpToPx(this, 82));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			fabParams.setMarginEnd(Utils.dpToPx(this, 28));
		}
		fabParams.gravity = Gravity.BOTTOM | GravityCompat.END;
		fabNavigation.setLayoutParams(fabParams);

		locationFabParams = new CoordinatorLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		locationFabParams.setMargins(Utils.dpToPx(this, 28), 0, 0, Utils.dpToPx(this, 120));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			locationFabParams.setMarginStart(Utils.dpToPx(this, 28));
		}
		locationFabParams.gravity = Gravity.BOTTOM | GravityCompat.START;
		fabCurrentLocation.setLayoutParams(locationFabParams);
		// Both floating buttons stay hidden until the sheet collapses over a day with tasks.
		// changeRecyclerViewHeight shows them then.
		fabCurrentLocation.hide();
		fabNavigation.hide();
		buttonNewOrder = findViewById(R.id.btnNewOrder);
		buttonNewOrder.setVisibility(View.GONE);
		tvDateTutorials = findViewById(R.id.tvDateTutorials);
		layoutCalender = findViewById(R.id.layout_calendar_view);
		layoutCalender.setVisibility(View.GONE);
		ivCalendarOverlay = findViewById(com.supervisorapp.agent.R.id.ivCalendarOverlay);
		ivCalendarOverlay.setVisibility(View.GONE);

		tvTotalTasksValue = findViewById(com.supervisorapp.agent.R.id.tvTotalTasksValue);
		tvPendingTasksValue = findViewById(com.supervisorapp.agent.R.id.tvPendingTasksValue);
		tvMonthYear = findViewById(com.supervisorapp.agent.R.id.tvMonthYear);
		llBack = findViewById(com.supervisorapp.agent.R.id.llBack);
		// The shimmer placeholder does not start by itself. loadTasksFor starts it only when no
		// list is on screen yet, and renderUI stops it.
		shimmerFrameLayout = findViewById(R.id.shimmer_view_container);
		shimmerFrameLayout.setAutoStart(false);
		shimmerFrameLayout.setDuration(1000);
		shimmerFrameLayout.setRepeatCount(ValueAnimator.INFINITE);
		shimmerFrameLayout.setRepeatDelay(0);
		shimmerFrameLayout.setRepeatMode(ValueAnimator.RESTART);
		shimmerFrameLayout.setBaseAlpha(0.1f);
		Bundle b = getIntent().getExtras();
		// The history screen is this same activity, started with an extra. It swaps the burger for
		// a back arrow, takes its day from the extra, and offers only the successful, failed and
		// cancelled status filters. The home screen offers only the active statuses.
		if (b != null) {
			isHistoryScreen = b.getBoolean("opened_from_home_side_menu");
			if (isHistoryScreen) {
				findViewById(R.id.llBurgerButton).setVisibility(View.GONE);
				llBack.setVisibility(View.VISIBLE);
				currentDate = b.getString("selected_date");
				Utils.setVisibility(View.GONE, rlFilterAssigned, rlFilterAccepted, rlFilterStarted, rlFilterArrived);
				Utils.setVisibility(View.VISIBLE, rlFilterCancelled, rlFilterFailed, rlFilterSuccessful);
			} else {
				Utils.setVisibility(View.GONE, rlFilterCancelled, rlFilterFailed, rlFilterSuccessful);
				Utils.setVisibility(View.VISIBLE, rlFilterAssigned, rlFilterAccepted, rlFilterStarted, rlFilterArrived);
				tvDate.setTextSize(18);
				ViewUtils.setPadding(tvDate, 16, 16, 16, 16);
				tvHistoryHeader.setVisibility(View.GONE);
			}
		} else {
			tvDate.setTextSize(18);
			ViewUtils.setPadding(tvDate, 16, 16, 16, 16);
			tvHistoryHeader.setVisibility(View.GONE);
		}

		// Shows the stored duty state on all three switches before vFleetStatus gets its listener,
		// so this first setChecked does not count as a user toggle for that switch.
		setFleetStatus(AppManager.getInstance().getFleetStatus(this));
		vFleetStatus.setOnCheckedChangeListener(this);
		btnViewTasks = findViewById(R.id.btnViewTasks);

		if(fleetInfo != null && fleetInfo.isStripeConnect()) {
			TextView tvPaymentDetails = findViewById(R.id.tvPaymentDetails);
			View vPaymentDetails = findViewById(R.id.vPaymentDetails);
			Utils.setVisibility(View.VISIBLE, tvPaymentDetails, vPaymentDetails);
			tvPaymentDetails.setOnClickListener(this);
		}

		btnViewTasks.setText(getAppManager().isEnglishLanguage(this) ? (Restring.getString(this, R.string.view_text) + " " + getAppManager().callTaskas(this) + Restring.getString(this, R.string.s_word)) : Restring.getString(this, R.string.view_tasks));
		// Every clickable view in the screen is routed to the single onClick switch below.
		Utils.setOnClickListener(this, imgNextTask, imgPreviousTask,
				fabNavigation, buttonNewOrder, llFilterIcon, llCloseFilters, llStatusBar, llSortingBar, llTemplateBar, rlSlide, findViewById(R.id.llBurgerButton), findViewById(R.id.llCloseMenu),
				findViewById(com.supervisorapp.agent.R.id.llProfile), findViewById(R.id.rlNotifications), tvSchedules, tvSettings, tvTutorialSideMenu,
				llEarnings, rlHippoChatFilter, tvSupport, btnCreateTaskSideMenu, btnScanTasks, findViewById(com.supervisorapp.agent.R.id.llCloseCalender), btnViewTasks, llToday, ivCalendarOverlay,
				rlFilterAssigned, rlFilterAccepted, rlFilterArrived, rlFilterStarted, rlFilterSuccessful, rlFilterCancelled, rlFilterFailed, rlSortingDistance, rlSortingTime, btnApplyFilter, rlClearStatus, rlClearSorting, rlClearTemplate,
				rlTutorialParent, tvTutorialsNext, fabCurrentLocation, rlClearKeyword, llFilter, tvTutorialSkip, btnTravelSummary, llHistory, llBack,
				findViewById(com.supervisorapp.agent.R.id.llDate),tvAgentWallet,llAvailableSideMenu,tvCapacityManagement);

		final SupportMapFragment supportMapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_map));
		// The map arrives asynchronously in onMapReady. Until then googleMap is null, so markers,
		// polylines and camera moves from an early render are skipped and only appear on a later
		// render.
		supportMapFragment.getMapAsync(this);
		filters = Dependencies.getFilters(this);
		// Sequential-task accounts always use the default order and cannot see the sorting
		// controls, because getLinkTaskStatus time-sorts each group itself in that mode. A saved
		// non-default sort is overwritten and saved again.
		if (getFleetInfo() != null && getFleetInfo().isSequentialTask()) {
			if (filters != null && filters.getTaskSorting() != Constants.TaskSortingFilter.DEFAULT.code) {
				filters.setTaskSorting(Constants.TaskSortingFilter.DEFAULT.code);
				Dependencies.saveFilters(this, filters);
			}
			Utils.setVisibility(View.GONE, vSorting, llSortingBar, findViewById(R.id.vSortingDivider));
		}
		// Templates load asynchronously, while status and sorting ticks reflect the saved filters
		// before the first load. newTaskData must exist before any load succeeds, because the
		// success handler writes into it.
		getTemplates();
		setStatusUI();
		setSortingUI();
		initCalendar();
		newTaskData = new NewTaskData();
		// When new tasks are already waiting, the first load is left to onResume. onResume opens
		// the new-task screen and posts a delayed reload instead.
		if (!checkNewTaskAvailable()) {
			loadTasksFor(currentDate, false);
		}
		startTutorialTouchListener();
		// The tutorial runs automatically once per install. The flag is saved as false before the
		// tutorial starts.
		if (Prefs.with(this).getBoolean("FIRST_LOGIN", true)) {
			Prefs.with(this).save("FIRST_LOGIN", false);
			startTutorial();
		}

		if (fleetInfo != null && fleetInfo.isAppWebViewEnable()) {
			// Each configured web-view option becomes its own row in the side menu, in the order
			// the fleet data lists them.
			for (DynamicMenuOptions dynamicMenuOptions : fleetInfo.getApp_web_view_token()) {
				DynamicSideMenuView dynamicSideMenuView = new DynamicSideMenuView(this);
				View view = dynamicSideMenuView.render(dynamicMenuOptions);
				llDynamicMenuOptions.addView(view);
			}
		}

		// Stores the punched state in a static field for other parts of the app to read.
		Config.isPunched = fleetInfo != null && fleetInfo.isPunched();
		// With face authentication on, going on duty needs a profile photo, so the user is asked
		// to add one right away.
		if (fleetInfo != null && fleetInfo.isFaceAuthenticationEnabled() && !fleetInfo.isFaceProfileImageAvailable()) {
			profileImageError();
		}
		setStrings();
		AppManager.getInstance().autoStartBackgroundEnableForDevice(this);
	}

    private void setAccessControl() {
        // Entries the account is not allowed to use are hidden rather than disabled.
        tvSchedules.setVisibility(AccessControl.isReadSchedule(this) ? View.VISIBLE : View.GONE);
        btnCreateTaskSideMenu.setVisibility(AccessControl.isCreateTask(this) ? View.VISIBLE : View.GONE);
    }

    private void setStrings() {
        // Runs last in onCreate, so every text set here replaces one set earlier, including the
        // swipe hint that onCreate composed from the task word.
        tvTutorialMenu.setText(Restring.getString(this, R.string.tutorial_message_menu));
        tvTutorialCalender.setText(Restring.getString(this, R.string.tutorial_message_calendar));
        tvTutorialSwipe.setText(Restring.getString(this, R.string.tutorial_message_swipe_down));
        tvTaskStatus.setText(Restring.getString(this, R.string.tutorial_task_status));
        tvFilterAssigned.setText(Restring.getString(this, R.string.assigned_text));
        tvFilterAccepted.setText(Restring.getString(this, R.string.accepted_acknowledged_text));
        tvFilterStarted.setText(Restring.getString(this, R.string.started_text));
        tvFilterArrived.setText(Restring.getString(this, R.string.arrived_text));
        tvFilterSuccessful.setText(Restring.getString(this, R.string.successful_text));
        tvFilterCancelled.setText(Restring.getString(this, R.string.canceled_text));
        tvFilterFailed.setText(Restring.getString(this, R.string.failed_text));
        tvSortingTime.setText(Restring.getString(this, R.string.time_text));
        tvSortingDistance.setText(Restring.getString(this, R.string.distance_text));

        tvTutorialsNext.setText(Restring.getString(this, R.string.next_text));
        btnApplyFilter.setText(Restring.getString(this, R.string.apply));
        tvDistanceLabel.setText(Restring.getString(this, R.string.miles_covered_text));
        btnTravelSummary.setText(Restring.getString(this, R.string.travel_summary));

        ((TextView) findViewById(R.id.tvClear)).setText(Restring.getString(this, R.string.clear_text));
        ((TextView) findViewById(R.id.tvSorting)).setText(Restring.getString(this, R.string.sorting));
        ((TextView) findViewById(R.id.tvClearSorting)).setText(Restring.getString(this, R.string.clear_text));
        ((TextView) findViewById(R.id.tvTemplate)).setText(Restring.getString(this, R.string.template));
        ((TextView) findViewById(R.id.tvTodayDateLabel)).setText(Restring.getString(this, R.string.today));
        ((TextView) findViewById(R.id.tvCalendar)).setText(Restring.getString(this, R.string.calendar));
        ((TextView) findViewById(R.id.tvSunday)).setText(Restring.getString(this, R.string.s));
        ((TextView) findViewById(R.id.tvMonday)).setText(Restring.getString(this, R.string.m));
        ((TextView) findViewById(R.id.tvTuesday)).setText(Restring.getString(this, R.string.t));
        ((TextView) findViewById(R.id.tvWednesday)).setText(Restring.getString(this, R.string.w));
        ((TextView) findViewById(R.id.tvThursday)).setText(Restring.getString(this, R.string.t));
        ((TextView) findViewById(R.id.tvFriday)).setText(Restring.getString(this, R.string.f));
        ((TextView) findViewById(R.id.tvSaturday)).setText(Restring.getString(this, R.string.s));
        ((TextView) findViewById(R.id.tvPendingLabel)).setText(Restring.getString(this, R.string.pending_tasks));
        ((TextView) findViewById(R.id.tvCompleteLabel)).setText(Restring.getString(this, R.string.complete));

        ((TextView) findViewById(R.id.tvTutorialSkip)).setText(Restring.getString(this, R.string.skip_text));
        ((TextView) findViewById(R.id.tvTutorialsNext)).setText(Restring.getString(this, R.string.next_text));

        ((EditText) findViewById(R.id.etSearch)).setHint(Restring.getString(this, R.string.filter_search));
        ((TextView) findViewById(R.id.tvStatusLabel)).setText(Restring.getString(this, R.string.status));

        ((TextView) findViewById(R.id.tvNotifications)).setText(Restring.getString(this, R.string.notifications_text));
        ((TextView) findViewById(R.id.tvHistory)).setText(Restring.getString(this, R.string.history));
        ((TextView) findViewById(R.id.tvSchedules)).setText(Restring.getString(this, R.string.schedule_text));
        ((TextView) findViewById(R.id.tvEarning)).setText(Restring.getString(this, R.string.earnings));
        ((TextView) findViewById(R.id.tvSettings)).setText(Restring.getString(this, R.string.settings));
        ((TextView) findViewById(R.id.tvTutorialSideMenu)).setText(Restring.getString(this, R.string.tutorial));
        ((TextView) findViewById(R.id.tvSupport)).setText(Restring.getString(this, R.string.support));

        ((Button) findViewById(R.id.btnScanTasks)).setText(Restring.getString(this, R.string.scan_to_assign));
        ((TextView) findViewById(R.id.tvHoursLabel)).setText(Restring.getString(this, R.string.hours_text));
        ((TextView) findViewById(com.supervisorapp.agent.R.id.tvAllClear)).setText(Restring.getString(this, R.string.all_clear));
        ((TextView) findViewById(R.id.tvClearTemplate)).setText(Restring.getString(this, R.string.clear_text));
        ((TextView) findViewById(R.id.tvSwitchOnDutyNoTaskLabel)).setText(Restring.getString(this, R.string.switch_on_your_duty));
        ((TextView) findViewById(R.id.tvSwitchOnDutyLabel)).setText(Restring.getString(this, R.string.switch_on_your_duty));

        // In English the entry reads "available" plus the task word in camel case. Other languages
        // use a fixed string.
        tvAvailable.setText(getAppManager().isEnglishLanguage(this)
                ? Restring.getString(this, R.string.available) + " " + Utils.toCamelCase(getAppManager().callTaskas(this))
                : Restring.getString(this, R.string.available_tasks));
    }

    private void updateAdminHippoCount() {
        try {
            // The SDK may deliver counts off the main thread, so the badge is updated through
            // runOnUiThread. A count of 0 hides the badge. Any exception while registering is
            // logged and the badge stays as it was.
            HippoConfig.getInstance().setCallbackListener(new UnreadCount() {
                @Override
                public void count(int count) {
                    Log.e(TAG, "Count :: " + count);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvHippoChatCount.setText(String.valueOf(count));
                            tvHippoChatCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                        }
                    });
                }

                @Override
                public void unreadCountFor(int channelId) {

                }

                @Override
                public void unreadAnnouncementsCount(int count) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void profileImageError() {

        // Proceed opens the profile screen (request 530). After any OK result, onActivityResult
        // checks again and shows this dialog once more while the photo is still missing.
        new OptionsDialog.Builder(this).message(Restring.getString(this, R.string.profile_image_error_1) + "\n" + Restring.getString(this, R.string.profile_image_error_2))
                .positiveButton(Restring.getString(this, R.string.proceed))
                .negativeButton(Restring.getString(this, R.string.cancel))
                .listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int dialogAction, Bundle extras) {
                        openProfileScreen();
                    }

                    @Override
                    public void performNegativeAction(int dialogAction, Bundle extras) {

                    }
                }).build().show();
    }

    private void chatWithAdminDiolog(String message) {
        new OptionsDialog.Builder(this).message(message)
                .positiveButton(Restring.getString(this, R.string.start_chat))
                .negativeButton(Restring.getString(this, R.string.cancel))
                .listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int dialogAction, Bundle extras) {
                        // The sheet is lowered to a 30 dp peek before another screen opens. A 30
                        // dp peek is the sign used throughout this class that the sheet is parked
                        // behind something else.
                        mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(HomeActivity.this, 30));
                        HippoConfig.getInstance().showConversations(HomeActivity.this, Restring.getString(HomeActivity.this, R.string.support));
                    }

                    @Override
                    public void performNegativeAction(int dialogAction, Bundle extras) {

                    }
                }).build().show();
    }

    // For Tutorial Initialization
    private void stopTutorialTouchListener() {
        // Touch and Next are switched off during a step change, so a swipe cannot start a second
        // transition over a running one. The animation end turns them back on.
        rlTutorialParent.setOnTouchListener(null);
        tvTutorialsNext.setOnClickListener(null);
    }

    private void startTutorialTouchListener() {
        tvTutorialsNext.setOnClickListener(this);
        rlTutorialParent.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeLeft() {
                swipeLeftTutorials();
                super.onSwipeLeft();
            }

            @Override
            public void onSwipeRight() {
                swipeRightTutorials();
                super.onSwipeRight();
            }

            @Override
            public void onClick() {
                // A tap on the last step closes the tutorial. A tap on any other step moves
                // forward, like a right swipe.
                if (tutorialSwitch == 5)
                    skipTutorial();
                else
                    swipeRightTutorials();
                super.onClick();
            }
        });
    }

    private void setTutorialImageAnimation() {
        // One shared animation moves every arrow 10 pixels down and back every 500 ms, without
        // end, until clearTutorialImageAnimation stops them.
        Animation animation = new TranslateAnimation(0, 0, 0, 10);
        animation.setDuration(500);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setInterpolator(new LinearInterpolator());

        imgTutorialMenuArrow.setAnimation(animation);
        imgTutorialCalenderArrow.setAnimation(animation);
        imgTutorialFilterArrow.setAnimation(animation);
        imgTutorialSlideArrow.setAnimation(animation);
        imgTutorialTaskArrow.setAnimation(animation);
        imgTutorialNewTaskArrow.setAnimation(animation);
    }

    private void clearTutorialImageAnimation() {
        imgTutorialMenuArrow.clearAnimation();
        imgTutorialCalenderArrow.clearAnimation();
        imgTutorialFilterArrow.clearAnimation();
        imgTutorialSlideArrow.clearAnimation();
        imgTutorialTaskArrow.clearAnimation();
        imgTutorialNewTaskArrow.clearAnimation();
    }

    private void initCalendar() {
        dateUtils = DateUtils.getInstance();
        tvMonthYear = (TextView) findViewById(com.supervisorapp.agent.R.id.tvMonthYear);
        pbLoadingCalendar = (ProgressBar) findViewById(R.id.pbLoadingCalendar);
        gvCalendar = (MyGridView) findViewById(com.supervisorapp.agent.R.id.gvCalendar);
        findViewById(com.supervisorapp.agent.R.id.btnPrevious).setOnClickListener(this);
        findViewById(com.supervisorapp.agent.R.id.btnNext).setOnClickListener(this);
        tvMonthYear.setOnClickListener(this);
        Dependencies.getLocale(this);

        LinearLayout llWeekDays = findViewById(R.id.llWeekDays);

        // Renders the grid and fetches day counts only if the stored month and year differ from
        // today's, which is always true on the first call.
        renderCurrentMonth();
    }


    private void setUI(int currentState) {
        switch (currentState) {
            case BottomSheetBehavior.STATE_EXPANDED:
                imgSlide.setRotationX(180);

                layoutMapView.setVisibility(View.VISIBLE);

                // When the new-order button or travel summary takes up the bottom, the peek grows
                // from 110 to 160 dp and both floating buttons rise by 50 dp so they sit above it.
                if (buttonNewOrder.getVisibility() == View.VISIBLE || layoutTravelSummary.getVisibility() == View.VISIBLE) {
                    fabParams.setMargins(0, 0, Utils.dpToPx(this, 28), Utils.dpToPx(this, 132));
                    fabNavigation.setLayoutParams(fabParams);

                    locationFabParams.setMargins(Utils.dpToPx(this, 28), 0, 0, Utils.dpToPx(this, 170));
                    fabCurrentLocation.setLayoutParams(locationFabParams);
                    mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 160));
                } else {
                    fabParams.setMargins(0, 0, Utils.dpToPx(this, 28), Utils.dpToPx(this, 82));
                    fabNavigation.setLayoutParams(fabParams);

                    locationFabParams.setMargins(Utils.dpToPx(this, 28), 0, 0, Utils.dpToPx(this, 120));
                    fabCurrentLocation.setLayoutParams(locationFabParams);
                    mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 110));
                }
                break;
            case BottomSheetBehavior.STATE_COLLAPSED:
                imgSlide.setRotationX(0);
                break;
        }
    }

    /**
     * value is a BottomSheetBehavior state: 1 dragging, 2 settling, 3 expanded, 4 collapsed.
     * Expanded and dragging show the full list, settling only moves the buttons, and collapsed
     * shrinks the list to a one-row strip over the map.
     */
    private void changeRecyclerViewHeight(int value) {
        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) swipeRefreshLayout.getLayoutParams();

        switch (value) {
            case 1:
            case 3:
                layoutTravelSummary.setVisibility(View.GONE);
                if (layoutSideMenu.getVisibility() == View.VISIBLE)
                    closeSideMenu();

                // Leaves 70 dp under the list for the new-order button so the last row is not
                // hidden behind it.
                if (buttonNewOrder.getVisibility() == View.VISIBLE) {
                    marginParams.setMargins(0, 0, 0, Utils.dpToPx(this, 70));
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    marginParams.setMargins(0, 0, 0, 0);
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                recyclerView.setLayoutParams(params);

                swipeRefreshLayout.setLayoutParams(marginParams);

                fabNavigation.hide();
                fabCurrentLocation.hide();

                imgNextTask.setVisibility(View.GONE);
                imgPreviousTask.setVisibility(View.GONE);
                break;

            case 2:
                fabNavigation.hide();
                fabCurrentLocation.hide();

                if (buttonNewOrder.getVisibility() == View.VISIBLE || layoutTravelSummary.getVisibility() == View.VISIBLE) {
                    fabParams.setMargins(0, 0, Utils.dpToPx(this, 28), Utils.dpToPx(this, 132));
                    locationFabParams.setMargins(Utils.dpToPx(this, 28), 0, 0, Utils.dpToPx(this, 170));
                    fabNavigation.setLayoutParams(fabParams);
                    fabCurrentLocation.setLayoutParams(locationFabParams);
                    mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 160));
                } else {
                    fabParams.setMargins(0, 0, Utils.dpToPx(this, 28), Utils.dpToPx(this, 82));
                    locationFabParams.setMargins(Utils.dpToPx(this, 28), 0, 0, Utils.dpToPx(this, 120));
                    fabNavigation.setLayoutParams(fabParams);
                    fabCurrentLocation.setLayoutParams(locationFabParams);
                    mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 110));
                }
                break;

            case 4:

                // The strip and buttons only appear when the peek is above the 30 dp parked size
                // and the side menu is closed. Otherwise a collapse caused by another panel would
                // show task controls behind it.
                if (mBottomSheetBehavior.getPeekHeight() > Utils.dpToPx(this, 30) && layoutSideMenu.getVisibility() == View.GONE) {
                    params.height = Utils.dpToPx(this, 70);
                    recyclerView.setLayoutParams(params);

                    // Collapsing always jumps back to the first task and highlights its marker
                    // without recentring on the user's location.
                    taskPosition = 0;
                    scrollTaskToPosition(false);

                    // The next arrow needs at least two tasks and is kept off while the travel
                    // summary is open.
                    if (tasksAdapter != null && tasksAdapter.getItemCount() > 1 && layoutTravelSummary.getVisibility() != View.VISIBLE)
                        imgNextTask.setVisibility(View.VISIBLE);

                    if (frameNoTask.getVisibility() != View.VISIBLE && layoutTravelSummary.getVisibility() != View.VISIBLE) {
                        fabNavigation.show();
                        fabCurrentLocation.show();
                    }

                    marginParams.setMargins(0, 0, 0, 0);
                    swipeRefreshLayout.setLayoutParams(marginParams);
                }

                // The travel summary keeps the sheet at the 30 dp peek and hides the navigation
                // button, whichever branch ran above.
                if (layoutTravelSummary.getVisibility() == View.VISIBLE) {

                    mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30));
                    fabNavigation.hide();
                }

                break;
        }
    }

    @Override
    public void onBackPressed() {

        // Back closes the topmost panel first, in this order: side menu, calendar, filter panel,
        // travel summary.
        if (layoutSideMenu.getVisibility() == View.VISIBLE)
            closeSideMenu();
        else if (layoutCalender.getVisibility() == View.VISIBLE)
            manageCalenderVisibility(true);
        else if (llFilter.getVisibility() == View.VISIBLE)
            showFiltersLayout(false);
        else if (layoutTravelSummary.getVisibility() == View.VISIBLE)
            rlSlide.performClick();
        else if (findViewById(com.supervisorapp.agent.R.id.llBack).getVisibility() == View.VISIBLE) {
            // On the history screen, back returns the viewed day with should_api_hit set. The home
            // screen's request-557 handler then reloads its own day.
            Bundle bundle = new Bundle();
            bundle.putString("selected_date", selectedDate);
            bundle.putBoolean("should_api_hit", true);
            setResult(RESULT_OK, new Intent().putExtras(bundle));
            Transition.exit(this);
        } else if (!moveTaskToBack(true)) {
            try {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
            } catch (Exception e) {
                super.onBackPressed();
            }
        }
    }

    /**
     * Configures the map once it is ready: location layer, UI settings, traffic
     * and the initial camera position at the last known location.
     */

    @SuppressWarnings("all")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        if (googleMap != null) {

            // checkLocationPermissions may ask for permission and return false. The second check
            // below turns the location layer on whenever either permission is already granted.
            if (checkLocationPermissions()) {
                try {
                    this.googleMap.setMyLocationEnabled(true);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
            // Applies the stored map style and the matching header colours before the camera
            // moves.
            setMapView();

            LatLng latLng = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);

            this.googleMap.getUiSettings().setCompassEnabled(false);
            this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                this.googleMap.setMyLocationEnabled(true);
            }
            this.googleMap.setOnMarkerClickListener(this);
            this.googleMap.setTrafficEnabled(AppManager.getInstance().getSetting(this, Keys.Setting.TRAFFIC_ON_MAP));
            // Starts at the last saved static coordinates with the same zoom and tilt as
            // moveToCurrentPosition, so the recentre button returns to this view.
            this.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(latLng)      // Sets the center of the map to location user
                    .zoom(13)                   // Sets the zoom
                    .tilt(41.25f)                // Sets the tilt of the camera
                    .build()));
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        // Returning false hands the click back to the map's default handling. That covers a click
        // before any task is rendered or after clearView.
        if (currentTask == null)
            return false;

        if (currentMarker != null) {
            // The old marker has to get its normal icon back before currentTask changes, because
            // the icon comes from the task that owned that marker.
            currentMarker.setIcon(BitmapDescriptorFactory.fromResource(currentTask.getMarkerIcon()));
        }
        String title = marker.getTitle();
        if (renderedTasks == null)
            return false;
        int itemPosition = 0;
        // Markers carry the job id as their title (see populateMarkers), so a linear match finds
        // the task. If nothing matches, the position falls back to 0 and currentTask stays as it
        // was.
        for (int i = 0; i < renderedTasks.size(); i++) {
            Task task = renderedTasks.get(i);
            if (task.getJob_id().equals(title)) {
                currentTask = task;
                itemPosition = i;
                break;
            }
        }
        this.currentMarker = marker;

        currentMarker.setIcon(BitmapDescriptorFactory.fromResource(currentTask.getSelectedMarkerIcon()));
        // Scrolls only when the position changed. scrollTaskToPosition calls back into this
        // method, and this check stops the two from recursing.
        if (itemPosition != taskPosition) {
            taskPosition = itemPosition;
            scrollTaskToPosition(false);
        }
        if (googleMap != null)
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(currentMarker.getPosition()));
        // True consumes the click, so the map shows no info window and does not move the camera
        // itself. The animateCamera above does the recentring.
        return true;
    }

    private boolean checkLocationPermissions() {
        String[] permissions = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};
        // Passes request code 1 together with the explanation text shown to the user.
        return AppManager.getInstance().askUserToGrantPermission(HomeActivity.this, permissions, Restring.getString(HomeActivity.this, R.string.please_grant_permission_location_text), 1);
    }

    // Ignores repeated hits within one second of the last accepted one
    private boolean checkHitTimer() {
        // elapsedRealtime is monotonic, so changing the device clock does not affect the gate.
        // Example: a load accepted at 10000 ms blocks calls at 10600 ms, and a call at 11050 ms
        // passes and becomes the new baseline.
        Log.e(TAG, "Hit Difference ::  " + (SystemClock.elapsedRealtime() - lastClickTime));
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return false;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }

    private void loadTasksFor(String date,
                              boolean skipLoading) {
        // Only one day load runs at a time. A call during a load is dropped, not queued.
        if (isRefreshing) {
            Log.e(TAG, "Hit in progress");
            return;
        }

        // A refused call still stops both swipe spinners, because a pull-to-refresh may have
        // triggered it.
        if (!checkHitTimer()) {
            Log.e(TAG, "Not Clickable");
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshNoTask.setRefreshing(false);
            return;
        }

        isRefreshing = true;
        if (date == null) {
            // A null date means today: the date part before the first space of getTodaysDate.
            date = DateUtils.getInstance().getTodaysDate().split(" ")[0];
        }
        currentDate = date;
        selectedDate = date;

        setDateText(date);

        // checkCachingStatus returns true when it already handled the load, by showing cached
        // tasks, showing the sync error dialog or starting a sync. No network request is made
        // then.
        if (checkCachingStatus()) {
            isRefreshing = false;
            ProgressDialog.dismiss();
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshNoTask.setRefreshing(false);
            return;
        }

        // A pull-to-refresh passes skipLoading so the current layout stays as it is. Any other
        // load resets to the expanded list and disables the new-order button until the response
        // arrives.
        if (!skipLoading) {
            frameBottomSheet.setVisibility(View.VISIBLE);
            frameNoTask.setVisibility(View.GONE);
            buttonNewOrder.setEnabled(false);
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        // With a list already on screen, a thin progress bar runs over it. With nothing on screen,
        // the shimmer placeholder stands in for the list. A pull keeps the bar hidden because the
        // swipe spinner already shows progress.
        if (this.timeSortedTasksList != null && this.timeSortedTasksList.size() > 0) {
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
        } else if (!skipLoading) {
            shimmerFrameLayout.setVisibility(View.VISIBLE);
            shimmerFrameLayout.startShimmerAnimation();
            recyclerView.setVisibility(View.GONE);
        }
        if (this.isPullToRefreshing)
            progressBar.setVisibility(View.INVISIBLE);

        CommonParams.Builder builder = new CommonParams.Builder();
        builder.add("access_token", Dependencies.getAccessToken(this));
        builder.add("date", this.currentDate);
        builder.add("version", "v2");
        // show_history asks for the history view of the day. The channel id tells the server what
        // triggered the load.
        if (this.isHistoryScreen) builder.add("show_history", 1);
        if (Utils.hasData(channelId)) {
            builder.add("android_channel_id", channelId);
            Toaster.info("Channel ID :: " + channelId);
        }

        RestClient.getApiInterface(this).viewTaskForDate(builder.build().getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, false) {
            @Override
            public void success(CommonResponse commonResponse) {
                // The flag is cleared first, so a refresh started from code further down is not
                // dropped as overlapping.
                isRefreshing = false;
                Dependencies.saveLastRefreshTime(HomeActivity.this, System.currentTimeMillis());
                try {
                    fullDayTaskData = commonResponse.toResponseModel(FullDayTaskData.class);
                    newTaskData.setNewTasks(fullDayTaskData.getNewTasks());
                    if (newTaskData.getNewTasks() != null) {
                        for (List<NewTask> newTasks : newTaskData.getNewTasks()) {
                            for (NewTask newTask : newTasks) {
                                // Each new task's remaining seconds from the server are stored as
                                // its parent timer before the data is shared globally through
                                // AppManager.
                                newTask.setParentJobTimer(newTask.getTime_left_in_seconds());
                            }
                        }
                    }
                    appManager.setGlobalNewTaskData(newTaskData);
                    // polylines is replaced before updateLatestData because getLinkTaskStatus,
                    // called from it, removes entries from this same list.
                    polylines.clear();
                    polylines.addAll(fullDayTaskData.getPolylines());
                    recyclerView.setVisibility(View.VISIBLE);
                    updateLatestData();

                    if (!isHistoryScreen) {
                        if (fullDayTaskData.getNewTaskCount() > 0) {
                           // One new task gets the singular label. For more, the count comes
                           // first: with 3 new tasks the text is "3 " followed by the plural
                           // label.
                           if(fullDayTaskData.getNewTaskCount() == 1) {
                               String buttonText = getAppManager().isEnglishLanguage(HomeActivity.this)
                                       ? Restring.getString(HomeActivity.this, R.string.one_new) + " " + getAppManager().callTaskas(HomeActivity.this)
                                       : Restring.getString(HomeActivity.this, R.string.one_new_task_text);
                               buttonNewOrder.setText(buttonText);
                           }else{
                               String newTasksText = Restring.getString(HomeActivity.this,R.string.new_tasks);
                               if (getAppManager().isEnglishLanguage(HomeActivity.this)) {
                                   newTasksText = Restring.getString(HomeActivity.this, R.string.new_text) + " " + getAppManager().callTaskas(HomeActivity.this) + Restring.getString(HomeActivity.this, R.string.s_word);
                               }
                               String buttonText = fullDayTaskData.getNewTaskCount() + " " + newTasksText;
                               buttonNewOrder.setText(buttonText);
                           }
                            buttonNewOrder.setEnabled(true);
                            buttonNewOrder.setVisibility(View.VISIBLE);
                        } else {
                            buttonNewOrder.setVisibility(View.GONE);
                        }
                    }

                    // Saves the linked master list under this day in Realm, so showSavedTask can
                    // show it offline later.
                    RealmOperations.saveTaskInDb(HomeActivity.this, timeSortedTasksList, currentDate);
                    appManager.updateTaskStatus(LocationUtils.getLastLatLng(HomeActivity.this));

                    // With saved filters the list goes through keyword, status, template and sort
                    // filtering before renderUI. Without them it is rendered as it is.
                    if (filters != null) {
                        performSearch(filters.getKeyword());
                    } else {
                        renderUI(timeSortedTasksList);
                    }
                    // Runs after rendering because updateOnDemandTasks reads the adapter's list
                    // and may start a task on its own.
                    updateOnDemandTasks();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A response that cannot be parsed shows the empty state and an error
                    // snackbar. The previous list is not kept on screen.
                    renderUI(null);
                    Utils.snackBar(HomeActivity.this, Restring.getString(HomeActivity.this, R.string.failed_to_parse_response), getWindow().getDecorView().findViewById(android.R.id.content), 0);
                }
                swipeRefreshLayout.setRefreshing(false);
                swipeRefreshNoTask.setRefreshing(false);
            }

            @Override
            public void failure(APIError error) {
                isRefreshing = false;
                AppManager.getInstance().setGlobalNewTaskData(null);
                // A plain network error with caching on falls back to the day stored in Realm. Any
                // other failure clears the lists and renders the empty state through the filter
                // path.
                if (AppManager.getInstance().isCachingEnable(HomeActivity.this) && Codes.StatusCode.get(error.getStatusCode()) == Codes.StatusCode.NETWORK_ERROR) {
                    showSavedTask(currentDate);
                } else {
                    // No snackbar is shown for the SHOW_ERROR_MESSAGE status code.
                    if (Codes.StatusCode.get(error.getStatusCode()) != Codes.StatusCode.SHOW_ERROR_MESSAGE)
                        Utils.snackBar(HomeActivity.this, error.getMessage(), 0);
                    timeSortedTasksList = null;
                    fullDayTaskData = null;
                    if (filters != null) {
                        performSearch(filters.getKeyword());
                    } else {
                        renderUI(null);
                    }
                }
                // The new-order button is hidden on every failure, because the new-task data was
                // cleared as well.
                buttonNewOrder.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                swipeRefreshNoTask.setRefreshing(false);
            }
        });
    }

    private void showSavedTask(String date) {
        // Realm holds one row per task, with the task's JSON in a string. The rows are wrapped
        // into an array and read back with Gson into the same Task type the server returns.
        RealmResults<RealmTask> realmTasks = RealmOperations.getRealmInstance(HomeActivity.this).where(RealmTask.class).equalTo("date", date).findAll();
        if (realmTasks == null || realmTasks.size() == 0) {
            timeSortedTasksList = null;
            renderUI(null);
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            for (RealmTask realmTask : realmTasks) {
                jsonArray.put(new JSONObject(realmTask.getTask()));
                android.util.Log.i("realm task", "==" + realmTask.getTask());
            }
            jsonObject.put("data", jsonArray);
            timeSortedTasksList = new Gson().fromJson(jsonObject.getJSONArray("data").toString(), new TypeToken<ArrayList<Task>>() {
            }.getType());
            // Cached tasks go through the same linking and filtering as fresh ones, so the offline
            // list looks the same.
            timeSortedTasksList = getLinkTaskStatus(timeSortedTasksList);
            if (filters != null) {
                performSearch(filters.getKeyword());
            } else {
                renderUI(timeSortedTasksList);
                toggleFilter(false);
            }
            updateOnDemandTasks();
        } catch (Exception e) {
            e.printStackTrace();
            renderUI(null);
        }
    }

    private boolean checkCachingStatus() {
        try {
            // Checked in this order: offline with caching on, a failed earlier sync, then unsynced
            // pending actions. Pending actions are synced instead of fetching, so the server sees
            // them first. Any exception means the normal fetch goes ahead.
            if (AppManager.getInstance().isCachingEnable(HomeActivity.this) && !NetworkUtils.isDeviceOnline(HomeActivity.this)) {
                Utils.snackBar(HomeActivity.this,
                        getAppManager().isEnglishLanguage(HomeActivity.this) ? Restring.getString(HomeActivity.this, R.string.not_connected_to_internet_text) + "\n" + Restring.getString(HomeActivity.this, R.string.you_can_still_update_the) + " " + getAppManager().callTaskas(this).toLowerCase(new Locale(AppManager.getInstance().getLanguage(this))) + " " + Restring.getString(HomeActivity.this, R.string.in_offline_mode) : Restring.getString(HomeActivity.this, R.string.still_update_in_offline_mode),
                        getWindow().getDecorView().findViewById(android.R.id.content), 2);
                showSavedTask(currentDate);
                return true;
            } else if (RealmOperations.syncingFail) {
                showSyncingErrorDialog();
                return true;
            } else if (RealmOperations.isPending(getApplicationContext())) {
                RealmOperations.syncPendingTask(HomeActivity.this, false, "");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void showSyncingErrorDialog() {
        if (syncAlertDialog == null) {
            syncAlertDialog = new AlertDialog.Builder(HomeActivity.this)
                    .message(Restring.getString(HomeActivity.this, R.string.sync_error))
                    .button(R.string.retry_text)
                    .listener((which, data) -> {
                        // Retry first checks the connection, so the sync is not attempted with no
                        // network. The dialog is only shown if it is not already on screen.
                        if (!NetworkUtils.isDeviceOnline(HomeActivity.this))
                            Utils.snackBar(HomeActivity.this, getString(R.string.internet_connectivity_issue_text));
                        else
                            RealmOperations.syncPendingTask(HomeActivity.this, false, "");
                    }).build();
        }
        if (!syncAlertDialog.isShowing())
            syncAlertDialog.show();
    }

    private void renderUI(ArrayList<Task> tasksList) {
        if (fleetInfo == null)
            fleetInfo = appManager.getFleetInfo();

        // While a filter is active, every routed task in the list is flagged as filtered.
        if (isFilterEnabled && tasksList != null) {
            for (Task task : tasksList) {
                if (task.isRoutedTask()) {
                    task.setIsFilterEnabled(1);
                }
            }
        }

        // Counts come from the master list, not from tasksList, so each status row shows the day's
        // total even when a filter is hiding tasks.
        setFilterStatusCounts();

        // With nothing to show, the empty-state frame replaces the sheet. The pulse only plays
        // when the frame first appears, not on every empty render.
        if (Utils.isEmpty(tasksList)) {
            frameBottomSheet.setVisibility(View.GONE);
            if (frameNoTask.getVisibility() != View.VISIBLE) {
                frameNoTask.setVisibility(View.VISIBLE);
                fabCurrentLocation.hide();
                fabNavigation.hide();
                YoYo.with(Techniques.Pulse).duration(300).playOn(frameNoTask);
            }
            shimmerFrameLayout.stopShimmerAnimation();
            shimmerFrameLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.INVISIBLE);
            return;
        }
        renderedTasks = new ArrayList<>();
        renderedTasks.addAll(tasksList);
        frameNoTask.setVisibility(View.GONE);
        frameBottomSheet.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
        // The map is cleared and currentTask and currentMarker reset before new markers are drawn.
        // Stale markers from the last render would otherwise stay on the map.
        clearView();
        populateMarkers(tasksList);
        populatePolylines();
        if (fleetInfo != null) {
            // During a refresh the existing adapter is updated in place, so the list keeps its
            // scroll position. Any other render builds a new adapter, which starts the list at the
            // top.
            if (progressBar.getVisibility() == View.VISIBLE || isPullToRefreshing) {
                if (tasksAdapter == null) {
                    tasksAdapter = new TasksAsListAdapter(this, tasksList, isHistoryScreen);
                    recyclerView.setAdapter(tasksAdapter);
                }
                tasksAdapter.refreshAdapterDataSet(tasksList);
            } else {
                tasksAdapter = new TasksAsListAdapter(this, tasksList, isHistoryScreen);
                recyclerView.setAdapter(tasksAdapter);
            }
        }

        // The first task becomes current, then its marker is clicked to highlight it. A null first
        // marker, for a task without a location, is skipped.
        if (!Utils.isEmpty(tasksList))
            currentTask = tasksList.get(0);
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        if (markerList != null && markerList.get(0) != null)
            onMarkerClick(markerList.get(0));

        if (recyclerView.getAdapter() == null && tasksAdapter != null)
            recyclerView.setAdapter(tasksAdapter);

        isPullToRefreshing = false;
        progressBar.setVisibility(View.INVISIBLE);
        shimmerFrameLayout.stopShimmerAnimation();
        shimmerFrameLayout.setVisibility(View.GONE);
        // Re-applies the height rules for whatever state the sheet ended in, because the list's
        // content changed.
        changeRecyclerViewHeight(mBottomSheetBehavior.getState());
    }

    private void setTutorialTask() {
        // The tutorial's sample card shows the first real task and stays as laid out when the day
        // is empty.
        if (timeSortedTasksList == null || timeSortedTasksList.isEmpty())
            return;
        Task task = timeSortedTasksList.get(0);
        Constants.TaskType taskType = task.getTaskType();
        // Deliveries and pickups show their type after the time. Other tasks show only the time,
        // in lower case.
        if (taskType == Constants.TaskType.DELIVERY || taskType == Constants.TaskType.PICK_UP) {
            tvTaskTimeAndType.setText(task.getTimeOfTask(this) + " - " + task.getTaskTypeText(this));
        } else {
            tvTaskTimeAndType.setText(task.getTimeOfTask(this).toLowerCase());
        }
        if (task.getCustomerName().isEmpty()) {
            tvTaskAddress.setText(task.getJobAddress().replaceAll("\\n", ""));
        } else {
            tvTaskAddress.setText(task.getCustomerName() + ", " + task.getJobAddress().replaceAll("\\n", ""));
        }
        tvTaskStatus.setText(Restring.getString(this, task.getTaskStatusDescription()));
        tvTaskStatus.setTextColor(ContextCompat.getColor(this, task.getTaskStatus().colorResourceId));
        vVerticalSeparator.setBackgroundResource(R.drawable.vertical_dotted_line);
        // The link status picks the card's line and dot. A lone task has no line and a filled dot,
        // a first task has a line and a filled dot, a last task has no line and a hollow dot, and
        // a middle task has a line and a hollow dot.
        switch (Constants.TASK_LINKING_STATUS.getLinkingStatusByValue(task.getLinkedStatus())) {
            case ONLY_TASK:
                vVerticalSeparator.setVisibility(View.GONE);
                imgDot.setBackgroundResource(R.drawable.black_color_oval);
                break;
            case FIRST_TASK:
                vVerticalSeparator.setVisibility(View.VISIBLE);
                imgDot.setBackgroundResource(R.drawable.black_color_oval);
                break;
            case LAST_TASK:
                vVerticalSeparator.setVisibility(View.GONE);
                imgDot.setBackgroundResource(R.drawable.white_oval_stroke);
                break;
            default:
                vVerticalSeparator.setVisibility(View.VISIBLE);
                imgDot.setBackgroundResource(R.drawable.white_oval_stroke);
                break;
        }
    }

    private void setFilterStatusCounts() {
        int assignedCount = 0, arrivedCount = 0, acceptedCount = 0, startedCount = 0, successfulCount = 0, failedCount = 0, cancelledCount = 0;
        if (timeSortedTasksList != null && timeSortedTasksList.size() > 0) {
            for (Task task : timeSortedTasksList) {
                // ACKNOWLEDGED counts as accepted. Example: ASSIGNED, ACCEPTED, ACKNOWLEDGED and
                // SUCCESSFUL give assigned 1, accepted 2, successful 1 and 0 for the rest.
                switch (task.getTaskStatus()) {
                    case ASSIGNED:
                        assignedCount = assignedCount + 1;
                        break;
                    case ACKNOWLEDGED:
                    case ACCEPTED:
                        acceptedCount = acceptedCount + 1;
                        break;
                    case ARRIVED:
                        arrivedCount = arrivedCount + 1;
                        break;
                    case STARTED:
                        startedCount = startedCount + 1;
                        break;
                    case FAILED:
                        failedCount = failedCount + 1;
                        break;
                    case CANCELED:
                        cancelledCount = cancelledCount + 1;
                        break;
                    case SUCCESSFUL:
                        successfulCount = successfulCount + 1;
                        break;
                    default:
                        break;
                }
            }
        }
        tvAcceptedCount.setText(String.format(Locale.getDefault(), "%d", + acceptedCount));
        tvArrivedCount.setText(String.format(Locale.getDefault(), "%d", arrivedCount));
        tvAssignedCount.setText(String.format(Locale.getDefault(), "%d", assignedCount));
        tvStartedCount.setText(String.format(Locale.getDefault(), "%d", startedCount));
        tvSuccessfulCount.setText(String.format(Locale.getDefault(), "%d", successfulCount));
        tvFailedCount.setText(String.format(Locale.getDefault(), "%d", failedCount));
        tvCancelledCount.setText(String.format(Locale.getDefault(), "%d", cancelledCount));
    }

    //************************************** Map Operations ************************************ //
    // ********************************************************************************************//

    // ******************************* Polyline Tasks *************************************** //
    /**
     * Draws the decoded route polylines on the map, cycling through the route colours.
     */
    private void populatePolylines()
    {
        String[] multipleRoute = getResources().getStringArray(R.array.multipleRoutesColor);

        // The colour array is loaded before the null check. When the map is not ready nothing is
        // drawn, and the lines only appear on a later render.
        if (googleMap == null) return;

        if (polylines != null && !polylines.isEmpty())
        {
            int count = 0;
            for (String decodedString : polylines)
            {
                // Null or undecodable strings are skipped without using up a colour, so colours
                // advance only for lines actually drawn.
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
            // clear removes markers and polylines alike, so after this call both have to be drawn
            // again.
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
            // A new list on each call keeps positions matched to the task list just passed in.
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
            // Tapping the dimmed area or the close control closes the panel and reloads the saved
            // filters, which throws away ticks that were never applied.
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
                // Applying turns the filter flag on only if some section shows its clear button.
                // saveFilters then stores the filters and runs the search.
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
                // Setting empty text fires the watcher, which hides the clear icon. The keyword is
                // also removed from the saved filters straight away, without waiting for Apply.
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
                // The section's own clear button is hidden first, so the all-hidden check below
                // counts this section as cleared.
                rlClearStatus.setVisibility(View.GONE);
                if (rlClearKeyword.getVisibility() == View.GONE && rlClearStatus.getVisibility() == View.GONE &&
                        rlClearSorting.getVisibility() == View.GONE && rlClearTemplate.getVisibility() == View.GONE) {
                    isFilterEnabled = false;
                }

                if (filters != null) {
                    // Only the list for the current screen is cleared. The other screen's saved
                    // status choice stays.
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
                    // Clearing sorting stores the default order and re-syncs both sorting ticks to
                    // it.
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

                    // Every template is deselected, then setUI rebuilds the template rows from the
                    // updated list.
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
                // History is fetched from the server, so it needs a connection. It opens this same
                // activity in history mode with request code 557.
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
                // The calendar loads task counts per day from the server, so it only opens with a
                // connection.
                if (NetworkUtils.isDeviceOnline(this)) {
                    manageCalenderVisibility(false);
                } else {
                    Utils.snackBar(this, Restring.getString(this, R.string.not_connected_to_internet_text), 0);
                    return;
                }
                break;

            case com.supervisorapp.agent.R.id.llCloseCalender:
            case com.supervisorapp.agent.R.id.ivCalendarOverlay:
                // isDateSelected highlights currentDate. If a different day was tapped but never
                // loaded, the grid is redrawn so the highlight goes back to the loaded day.
                if (selectedDate != null && !selectedDate.equals(currentDate)) {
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
                // A null date loads today.
                loadTasksFor(null, false);
                calendarAdapter.notifyDataSetChanged();
                break;

            case R.id.btnTravelSummary:
                openTravelSummary();
                break;

            case R.id.btnViewTasks:
                AppManager.getInstance().logFirebaseEvent("calender_view_tasks");
                layoutTravelSummary.setVisibility(View.GONE);
                // currentDate takes the picked day before the load.
                currentDate = selectedDate;
                viewTasksForDate();
                break;

            case com.supervisorapp.agent.R.id.tvMonthYear:
                // Tapping the month title jumps back to the current month, and does nothing if
                // that month is already shown.
                renderCurrentMonth(); // Rendering the current month
                break;

            case R.id.llAvailable:
                Bundle bundleFreeLancerTask = new Bundle();
                bundleFreeLancerTask.putString("selected_date", selectedDate);
                // Its result (553) reloads the day, because taking a freelance task changes the
                // agent's list.
                Transition.transitForResult(HomeActivity.this, FreeLancerTaskActivity.class, 553, bundleFreeLancerTask);
                break;

            //Open the NewOrder Activity
            case R.id.btnNewOrder: {

                if (!Utils.isClickable()) {
                    return;
                }

                // Global new-task data is cleared before the new-task screen (540) opens, so
                // checkNewTaskAvailable in onResume cannot offer the same tasks again.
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

                // Navigation uses the current task's coordinates. Tasks without a location get a
                // snackbar instead.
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

                // The index may step past either end here. scrollTaskToPosition clamps it and
                // updates the arrows.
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
                // On the last step, Next reads Done and closes the tutorial.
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
                // Payment details need a connection. Result 548 refreshes FleetInfo from
                // AppManager.
                if (!NetworkUtils.isDeviceOnline(HomeActivity.this)) {
                    Utils.snackBar(this, Restring.getString(this, R.string.not_connected_to_internet_text));
                    return;
                }

                Bundle bundleStripeInfo = new Bundle();
                bundleStripeInfo.putParcelable(FleetInfo.class.getName(), fleetInfo);
                bundleStripeInfo.putBoolean("is_from_side_menu", true);
                // Setup opens while bank details are still required or the Stripe status is
                // anything but 1. Otherwise the payment history opens.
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
                // The history screen goes through onBackPressed so it returns its result. The home
                // screen just closes.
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
                // The scan result comes back through the default branch of onActivityResult.
                IntentIntegrator intentIntegrator = new IntentIntegrator(HomeActivity.this).setOrientationLocked(false).setCaptureActivity(CustomScannerActivity.class);
                intentIntegrator.initiateScan();
                break;

            case R.id.fabCurrentLocation:
                moveToCurrentPosition();
                break;

            case com.supervisorapp.agent.R.id.llFilterIcon:
                // Opening the panel closes the travel summary and re-syncs every section to the
                // saved filters. Apply is hidden last, because the re-sync calls made it visible.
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
                // The tick's visibility is the selection itself (see isChecked), so each tap flips
                // it. Nothing is applied until Apply.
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
                // Distance and time sorting exclude each other, so the other tick is hidden before
                // this one flips.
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
        // Reloading from storage throws away unsaved changes. Only the sorting rows are re-synced
        // here, and status rows are re-synced the next time the panel opens.
        filters = Dependencies.getFilters(this);
        setSortingUI();

        Utils.hideSoftKeyboard(HomeActivity.this, etSearch);
    }

    private void onStatusBarClicked()
    {
        AppManager.getInstance().logFirebaseEvent("filter_status");
        boolean vStatusMode = vStatus.getVisibility() == View.VISIBLE;
        // The arrow points up (0 degrees) while the section is open and down (180) while it is
        // closed.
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
            // The 300 ms delay lets the template rows lay out, so the scroll target height is
            // measured.
            svFilter.postDelayed(() -> {
                svFilter.smoothScrollTo(0, llTemplateParent.getHeight());
            }, 300);
        }

        Utils.hideSoftKeyboard(HomeActivity.this);
    }

    private void onSlideClicked()
    {
        // The travel summary cleared the map to draw its path, so expanding from it reloads the
        // day's tasks first.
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

    @Override
    public void onTaskStatusChanged(int closeAllAlertsCode, Bundle extras) {
        // Code 1 opens the new-task screen and codes 2, 4, 6 and 8 reload the current day. Any
        // other code, such as the 0 sent from onActivityResult, does nothing.
        if (closeAllAlertsCode == 1) {
            appManager.showNewTaskActivity();
        } else if (closeAllAlertsCode == 2 || closeAllAlertsCode == 4
                || closeAllAlertsCode == 6 || closeAllAlertsCode == 8) {
            loadTasksFor(currentDate, false);
        }
    }

    public boolean isNewTaskBtnVisible() {
        return buttonNewOrder.getVisibility() == View.VISIBLE;
    }


    private void openTravelSummary() {
        // Any open calendar is closed first. The panel setup runs at animation start, so the sheet
        // collapses and the path request goes out as the panel appears.
        manageCalenderVisibility(true);
        YoYo.with(Techniques.BounceInUp).duration(250).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                layoutTravelSummary.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.SlideOutDown).duration(200).playOn(frameNoTask);
                /*setting default behavior*/
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                // The travel summary is fetched for the day picked in the calendar.
                getPathFromServer(selectedDate);
                mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(HomeActivity.this, 30));
                fabNavigation.hide();
                frameBottomSheet.setVisibility(View.VISIBLE);
                imgNextTask.setVisibility(View.GONE);
                imgPreviousTask.setVisibility(View.GONE);
                buttonNewOrder.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        }).playOn(layoutTravelSummary);
    }

    private void openEarningScreen() {
        mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30));
        Transition.transitForResult(this, EarningsActivity.class, 534, null);
    }

    private void setApplyButtonVisibility() {
        // This method only hides Apply when no section is active. It never shows it, because
        // setFilterUI and the template clicks do that.
        boolean isNothingSelected = rlClearKeyword.getVisibility() == View.GONE && rlClearStatus.getVisibility() == View.GONE && rlClearSorting.getVisibility() == View.GONE && rlClearTemplate.getVisibility() == View.GONE;
        if (isNothingSelected) {
            btnApplyFilter.setVisibility(View.GONE);
        }
    }

    private void checkForClearStatusButton() {
        // Despite its name, hide true means the clear button is shown. Terminal-status ticks count
        // only on the history screen, and active-status ticks on both.
        boolean hide = (isHistoryScreen && (isChecked(imgTickCancelled) || isChecked(imgTickFailed) || isChecked(imgTickSuccessful))) || isChecked(imgTickAssign) || isChecked(imgTickAccepted) || isChecked(imgTickArrived) || isChecked(imgTickStarted);
        rlClearStatus.setVisibility(hide ? View.VISIBLE : View.GONE);
    }

    private void checkForClearSortingButton() {
        // Shown when either sorting option is ticked.
        boolean hide = isChecked(imgTickDistance) || isChecked(imgSortingTime);
        rlClearSorting.setVisibility(hide ? View.VISIBLE : View.GONE);
    }

    private void showFiltersLayout(final boolean isShow) {
        if (isShow) {
            // The panel always opens with all three sections collapsed and their arrows pointing
            // down.
            vStatus.setVisibility(View.GONE);
            rlStatusArrow.setRotation(180f);
            vSorting.setVisibility(View.GONE);
            rlSortingArrow.setRotation(180f);
            llTemplateParent.setVisibility(View.GONE);
            rlTemplateArrow.setRotation(180f);
            fabCurrentLocation.hide();
            fabNavigation.hide();
        }
        YoYo.with(isShow ? Techniques.BounceInDown : Techniques.SlideOutUp).duration(600).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (isShow) {
                    llFilter.setVisibility(View.VISIBLE);
                    fabCurrentLocation.hide();
                }
                // Closing the travel summary from here reloads the day, because the summary
                // replaced the task markers with its path.
                if (layoutTravelSummary.getVisibility() == View.VISIBLE) {
                    viewTasksForDate();
                    layoutTravelSummary.setVisibility(View.GONE);
                }
                // Focus and the keyboard go to the search box at the start of both opening and
                // closing. Closing takes them away again when the animation ends.
                etSearch.requestFocus();
                Utils.showSoftKeyboard(HomeActivity.this, etSearch);
                /*set the bottom sheet according to state*/
                if (!isShow && frameNoTask.getVisibility() != View.VISIBLE) {
                    frameBottomSheet.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!isShow) {
                    AppManager.getInstance().logFirebaseEvent("close_filter");
                    llFilter.setVisibility(View.GONE);
                    etSearch.clearFocus();
                    Utils.hideSoftKeyboard(HomeActivity.this, etSearch);
                }
                // While the panel is open over a day with tasks, the sheet is hidden. It returns
                // when closing starts.
                if (isShow && frameNoTask.getVisibility() != View.VISIBLE) {
                    AppManager.getInstance().logFirebaseEvent("open_filter");
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    frameBottomSheet.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        }).playOn(llFilter);
    }

    /*Set the Filter UI base on it selected*/
    private void setFilterUI(boolean isSelected, ImageView tick, TextView text, TextView clear) {
        tick.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
        // The count label, when given, matches the name's weight. Sorting rows pass null because
        // they have no count.
        text.setTextAppearance(this, isSelected ? R.style.CustomTextAppearance_SemiBold : R.style.CustomTextAppearance_Light);
        if (clear != null) {
            clear.setTextAppearance(this, isSelected ? R.style.CustomTextAppearance_SemiBold : R.style.CustomTextAppearance_Light);
        }
        btnApplyFilter.setVisibility(View.VISIBLE);
    }

    private void manageCalenderVisibility(final boolean isClosing) {
        YoYo.AnimationComposer com;
        if (!isClosing) {
            // Opening redraws the grid and refetches counts for the shown month every time, so
            // counts are fresh.
            renderAndFetch();
            com = YoYo.with(Techniques.BounceInDown).duration(500).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    fabCurrentLocation.hide();
                    fabNavigation.hide();
                    layoutCalender.setVisibility(View.VISIBLE);
                    ivCalendarOverlay.setVisibility(View.VISIBLE);
                    layoutTravelSummary.setVisibility(View.GONE);
                    YoYo.with(Techniques.FadeIn).duration(550).playOn(ivCalendarOverlay);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    AppManager.getInstance().logFirebaseEvent("open_calendar");
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        } else {
            com = YoYo.with(Techniques.SlideOutUp).duration(300).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    YoYo.with(Techniques.FadeOut).duration(350).playOn(ivCalendarOverlay);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    layoutCalender.setVisibility(View.GONE);
                    ivCalendarOverlay.setVisibility(View.GONE);
                    AppManager.getInstance().logFirebaseEvent("close_calendar");
                    // The floating buttons come back only when the sheet is collapsed and not
                    // parked at the 30 dp peek, which is the state where they belong.
                    if (mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED && mBottomSheetBehavior.getPeekHeight() > Utils.dpToPx(HomeActivity.this, 30)){
                        fabNavigation.show();
                        fabCurrentLocation.show();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
        com.playOn(layoutCalender);
    }


    private void viewTasksForDate() {
        manageCalenderVisibility(true);
        loadTasksFor(selectedDate, false);
    }

    private void openTutorialsScreen() {
        mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30));
        closeSideMenu();
        startTutorial();
        AppManager.getInstance().logFirebaseEvent("hamburger_tutorial");
    }

    private void sendEmail(String accessType) {
        try {
            AppManager.getInstance().logFirebaseEvent("task_list_action_icon_support");
            // fleetInfo has to be known here. Any exception, including no email app, ends in the
            // no-app snackbar.
            String agentId = fleetInfo.getFleet_id();
            String issueTitle = "Support Request [" + agentId + "]";
            String description = "Agent ID: " + agentId +
                    "\nAndroid: " + Dependencies.getAppVersionName(this) +
                    "\nCurrent Location: " + LocationUtils.LATITUDE + ", " + LocationUtils.LONGITUDE +
                    "\n-------------------------------\n\nISSUE: ";
            // accessType is the recipient address from getSupportEmail. The body already holds the
            // fleet id, app version and last coordinates so support sees them.
            Utils.openEmailApp(this, issueTitle, accessType, description);
            mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30));
        } catch (Exception e) {
            Utils.snackBar(this, Restring.getString(this, R.string.no_app_found_to_open_the_link), findViewById(R.id.rlParent), 2);
        }
    }

    private void openProfileScreen() {
        mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30));
        AppManager.getInstance().logFirebaseEvent("hamburger_profile");
        Bundle data = new Bundle();
        data.putParcelable(FleetInfo.class.getName(), fleetInfo);
        // The profile screen returns an updated FleetInfo under request 530.
        Transition.transitForResult(this, ProfileActivity.class, 530, data);
    }

    private void openSettingsScreen() {
        AppManager.getInstance().logFirebaseEvent("hamburger_settings");
        Bundle data = new Bundle();
        data.putParcelable(FleetInfo.class.getName(), fleetInfo);
        // Settings returns FleetInfo and a map-style flag under request 508.
        Transition.transitForResult(this, SettingsActivity.class, 508, data);
    }

    private void openCapacityScreen() {
        mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30));
        Transition.transitForResult(this, CapacityActivity.class, 558, null);
    }

    private void openNotificationsScreen() {
        AppManager.getInstance().logFirebaseEvent("hamburger_notificatons");
        Transition.transitForResult(this, NotificationsActivity.class, 510, null);
        // To reset notification count when notification panel go to view.
        tvNotificationsCount.setVisibility(View.GONE);
    }

    /**
     * Clamps taskPosition, updates the arrows, scrolls the list and highlights the matching
     * marker. Example: 5 items with position 7 becomes 4 and hides next. Position -1 becomes 0 and
     * hides previous.
     */
    private void scrollTaskToPosition(boolean callApi) {
        Log.i("Position", taskPosition + "");
        if (tasksAdapter != null && timeSortedTasksList != null) {
            if (taskPosition <= 0) {
                taskPosition = 0;
                imgPreviousTask.setVisibility(View.GONE);
            } else {
                if (layoutTravelSummary.getVisibility() != View.VISIBLE)
                    imgPreviousTask.setVisibility(View.VISIBLE);
            }
            // With an empty adapter the clamp gives -1. The scroll and marker lookup then throw
            // inside the try, and the exception is only printed.
            int listSize = tasksAdapter.getItemCount();
            if (taskPosition >= listSize) {
                taskPosition = listSize - 1;
            }

            if (taskPosition >= listSize - 1) {
                imgNextTask.setVisibility(View.GONE);
            } else {
                if (layoutTravelSummary.getVisibility() != View.VISIBLE)
                    imgNextTask.setVisibility(View.VISIBLE);
            }
            try {
                recyclerView.scrollToPosition(taskPosition);
                if (markerList == null) {
                    return;
                }
                Marker newMarker = markerList.get(taskPosition);
                // A different marker is highlighted through onMarkerClick. By then taskPosition
                // already equals the found index, so onMarkerClick does not call back here.
                if (newMarker != null && (currentMarker == null || !currentMarker.getTitle().equals(newMarker.getTitle()))) {
                    onMarkerClick(newMarker);
                } else if (renderedTasks != null && callApi) {
                    currentTask = renderedTasks.get(taskPosition);
                    if (currentMarker != null) {
                        currentMarker.setIcon(BitmapDescriptorFactory.fromResource(currentTask.getMarkerIcon()));
                        currentMarker = newMarker;
                    }
                    moveToCurrentPosition();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setDateText(String selectedDate) {
        // The day string gets a midnight time added to fit the date-time format parseDateAs
        // expects. It comes back as the month name and two-digit day.
        String date = DateUtils.getInstance().parseDateAs(selectedDate + " 00:00:00", "MMMM dd", Dependencies.getLocale(this), this);
        tvDate.setText(date);
        tvDateTutorials.setText(date);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Unregistering first stops a second onStart from adding the receiver twice. It stays
        // registered until onDestroy, so broadcasts that arrive while stopped set postTaskRefresh.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("home_refresh_data"));
    }


    @Override
    protected void onResume() {
        super.onResume();
        AppManager.getInstance().isBackgroundLocationGranted(this);
        // Duty state may have changed in another screen, so every resume syncs the switches with
        // the stored value.
        setFleetStatus(getAppManager().getFleetStatus(this));
        if (layoutSideMenu.getVisibility() == View.VISIBLE) {
            mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30));
        }
        Log.e(TAG, HomeActivity.class.getName() + " :: onResume");
        boolean checkNewTaskAvailable = checkNewTaskAvailable();
        // Pending new tasks are shown by clicking the new-order button, which opens the new-task
        // screen, and a reload is queued for when the user comes back.
        if (checkNewTaskAvailable) {
            getAppManager().setNewTaskAvailable(false);
            buttonNewOrder.performClick();
            postTaskRefresh = true;
        }
        if (postTaskRefresh) {
            try {
                handler.removeCallbacks(taskRefreshRunnable);
                postTaskRefresh = false;
                // After opening the new-task screen the reload waits 3000 ms. A plain deferred
                // refresh waits 500 ms.
                if (checkNewTaskAvailable)
                    handler.postDelayed(taskRefreshRunnable, TASK_REFRESH_INTERVAL + 2000);
                else
                    handler.postDelayed(taskRefreshRunnable, TASK_REFRESH_INTERVAL / 2);


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Utils.hideSoftKeyboard(this);
    }

    private boolean checkNewTaskAvailable() {
        // When new tasks are flagged, each task's remaining seconds are worked out again. Any
        // group holding an expired task is dropped whole, and the result is true if a group
        // remains. Example: groups [[A expired, B], [C]] become [[C]], which returns true.
        if (getAppManager().isNewTaskAvailable()) {
            NewTaskData newTaskData = getAppManager().getGlobalNewTaskData();
            if (newTaskData != null && !Utils.isEmpty(newTaskData.getNewTasks())) {
                List<List<NewTask>> copyOldLists = new ArrayList<>();
                for (List<NewTask> newTaskList : newTaskData.getNewTasks()) {
                    boolean isTimerExpired = false;
                    for (NewTask newTask : newTaskList) {
                        newTask.setTime_left_in_seconds(getAppManager().getTimeLeftInSeconds(newTask));
                        Log.e(TAG, "After Calculation :: " + newTask.getJob_id() + "  " + newTask.isTimerExpired());
                        if (newTask.isTimerExpired()) {
                            isTimerExpired = true;
                        }
                    }
                    if (isTimerExpired)
                        copyOldLists.add(newTaskList);
                }

                newTaskData.getNewTasks().removeAll(copyOldLists);
                getAppManager().setGlobalNewTaskData(newTaskData);
                return getAppManager().getGlobalNewTaskData() != null
                        && getAppManager().getGlobalNewTaskData().getNewTasks() != null
                        && getAppManager().getGlobalNewTaskData().getNewTasks().size() > 0;
            }
        } else if (getAppManager().getGlobalNewTaskData() != null
                && getAppManager().getGlobalNewTaskData().getNewTasks() != null
                && getAppManager().getGlobalNewTaskData().getNewTasks().size() > 0) {
            // When nothing is flagged, this only relabels the new-order button from the global
            // data and returns false. One group gets the singular label, and more groups get the
            // count in front.
            String new_task = "";
            if (getAppManager().getGlobalNewTaskData().getNewTasks() != null
                    && getAppManager().getGlobalNewTaskData().getNewTasks().size() == 1) {
                new_task = getAppManager().isEnglishLanguage(HomeActivity.this) ? Restring.getString(HomeActivity.this, R.string.one_new) + " " + getAppManager().callTaskas(HomeActivity.this) : Restring.getString(HomeActivity.this, R.string.one_new_task_text);
            } else {
                new_task = getAppManager().isEnglishLanguage(HomeActivity.this) ? Restring.getString(HomeActivity.this, R.string.new_text) + " " + getAppManager().callTaskas(HomeActivity.this) + Restring.getString(HomeActivity.this, R.string.s_word) : Restring.getString(HomeActivity.this, R.string.new_tasks);
                new_task = getAppManager().getGlobalNewTaskData().getNewTasks().size() + " " + new_task;
            }
            buttonNewOrder.setText(new_task);
            buttonNewOrder.setEnabled(true);
            buttonNewOrder.setVisibility(View.VISIBLE);
        } else {
            buttonNewOrder.setVisibility(View.GONE);
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils.hideSoftKeyboard(this);
        dismissSnackbar();
        Log.e(TAG, HomeActivity.class.getName() + " :: onPause");
    }


    private void compressAndSaveImageBitmap() {
        // Face verification before going on duty. The camera image is compressed to a string, and
        // a null result means the capture could not be read.
        String imageByte = imageUtils.compressImageOfFaceCompare();
        if (imageByte == null) {
            Utils.snackBar(this, Restring.getString(this, R.string.could_not_read_from_source_text), findViewById(R.id.rlParent), 0);
            return;
        }
        boolean isOnDuty = AppManager.getInstance().getFleetStatus(this);
        // Verification only runs while off duty. An agent already on duty gets a notice instead.
        if (!isOnDuty) {
            ProgressDialog.show(this);
            AppManager.getInstance().updateImage(this, imageByte, "face_compare_attempts", new AWSUploadListener() {
                @Override
                public void onUploaded(String imageKey) {
                    /*check the identity through the server unless face comparison uses the SDK*/
                    if (fleetInfo != null && !fleetInfo.isCompareFaceUsingSDK()) {
                        checkIdentity(imageKey);
                    } else {
                        // The SDK path downloads the profile image on a worker thread, compares it
                        // with the capture, and returns to the UI thread to report the result.
                        new Thread(() -> {
                            Log.e("----------......... ", "downloading image");
                            ImageUtils.setCallbackFileDownload(fileData -> {
                                Log.e("----------......... ", "comparing start aws");
                                AppManager.getInstance().compareTwoFace(fileData, imageByte, similarity ->
                                        runOnUiThread(() -> {
                                            Log.e("----------......... ", "addFaceCompareAttempts");
                                            // 90 is the pass mark. addFaceCompareAttempt sends the
                                            // same 90 to the server as the threshold.
                                            if (similarity >= 90f) {
                                                addFaceCompareAttempts(imageKey, similarity, true);
                                            } else {
                                                addFaceCompareAttempts(imageKey, similarity, false);
                                            }
                                        }));
                            });
                        }).start();

                    }
                }

                @Override
                public void onError(String message) {
                    ProgressDialog.dismiss();
                    Utils.snackBar(HomeActivity.this, message, 0);

                }
            });
        } else {
            Utils.snackBar(this, Restring.getString(this, R.string.you_are_already_on_duty), findViewById(R.id.rlParent), 0);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle bundle;
        // Every return from another screen stops the swipe spinners. Only RESULT_OK results are
        // handled below.
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshNoTask.setRefreshing(false);
        Utils.hideSoftKeyboard(this);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 301:
                    // 301 is the camera request set in onCheckedChanged. The click gate stops a
                    // double delivery from verifying twice.
                    if (Utils.isClickable())
                        compressAndSaveImageBitmap();
                    break;
                case 519:
                    // The create-task screen asks for a reload through reload_tasks_list.
                    boolean isRefresh = data.getExtras().getBoolean("reload_tasks_list", false);
                    Log.i(TAG, "isRefresh ==" + isRefresh);
                    closeSideMenu();
                    if (isRefresh) {
                        loadTasksFor(selectedDate, false);
                    }
                    break;
                case 548:
                    // Payment screens update FleetInfo inside AppManager, so the local copy is
                    // read from there again.
                    fleetInfo = getAppManager().getFleetInfo();
                    closeSideMenu();
                    break;
                case 557:
                    closeSideMenu();
                    bundle = data.getExtras();
                    // The history screen shares the saved filters with this screen, so they are
                    // read again here. should_api_hit reloads the current day, and a different
                    // returned day loads that day. Otherwise the list is re-filtered in memory.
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
                    // Templates are fetched again because the history screen may have changed
                    // their saved selection.
                    getTemplates();//update Templates
                    break;
                case 530:
                    fleetInfo = data.getParcelableExtra(FleetInfo.class.getName());
                    Log.i(TAG, "OPEN_PROFILE_ACTIVITY ==" + (fleetInfo != null && fleetInfo.isFaceProfileImageAvailable()));
                    AppManager.getInstance().setFleetInfo(fleetInfo);
                    break;
                case 508:
                    bundle = data.getExtras();
                    fleetInfo = data.getParcelableExtra(FleetInfo.class.getName());
                    AppManager.getInstance().setFleetInfo(fleetInfo);
                    // The style flag is applied later, in closeSideMenu, when the map comes back
                    // into view.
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
                    // 507 is the task detail result. On the home screen, update_all_data reloads
                    // and returns early, which skips the face-photo check at the end. Otherwise
                    // the day is shown again from the Realm cache.
                    if (!isHistoryScreen) {
                        Bundle bundle2 = data.getExtras();
                        if (bundle2 != null) {
                            boolean updateAllData = bundle2.getBoolean("update_all_data", false);
                            String message = bundle2.getString("delete_message");
                            currentTask = bundle2.getParcelable("current_task");
                            // A non-empty job_status_changed shows the message as a success
                            // snackbar (type 1). Otherwise a non-empty message gets type 0.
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
                        // On the history screen the day reloads only when the detail screen asks
                        // for it.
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
                    // 540 is the new-task screen. Its home_refresh value goes to AppManager, and
                    // the button follows the remaining global new-task data.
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
                        // When a task comes back, it is opened in the taxi screen (552) with
                        // should_api_hit set, so that screen's return reloads the day.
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

                // Request codes not listed here are tried as ZXing scan results. Only a real scan
                // result closes the menu, and only scanned content assigns a task.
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
            // After any successful return, a face-auth account without a profile photo is asked
            // for one again.
            if (fleetInfo != null && fleetInfo.isFaceAuthenticationEnabled() && !fleetInfo.isFaceProfileImageAvailable()) {
                Log.i(TAG, "profileImageError(); ==" + fleetInfo.isFaceProfileImageAvailable());
                profileImageError();
            }
            Log.i(TAG, "after if profileImageError(); ==" + (fleetInfo != null && fleetInfo.isFaceProfileImageAvailable()));
        }
    }

    private void assignTaskViaBarcode(String barcode) {
        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("barcode", barcode)
                .build();
        // Success and failure both offer another scan with the server's message, so scanning can
        // go on in a loop until the user cancels.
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
                        // Starts a new scan whose result comes back through onActivityResult's
                        // default branch.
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
            // Updated tasks replace master-list entries that have the same job id (compared
            // through Utils.assign). Tasks with no match are ignored, and nothing happens without
            // a loaded list.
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
            // The whole list is linked again and run through the filters, because a status change
            // can move a task between groups and filters.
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
        // A stable split with the original order kept on both sides. Example: [A done, B, C done,
        // D] becomes [B, D, A, C].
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

        // For a routed task, the result is every incomplete routed task of the day. Otherwise it
        // is every incomplete task with the same pickup-delivery relationship, ignoring case,
        // including the task itself when it is not completed.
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
        // The menu cannot open while a day load is running, because the load's result rebuilds
        // views the menu animation hides.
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
                // The new-order button slides away along with the menu whenever the day response
                // is missing or reports new tasks.
                if (fullDayTaskData == null || fullDayTaskData.getNewTaskCount() > 0)
                    YoYo.with(Techniques.SlideOutDown)
                            .duration(500)
                            .playOn(buttonNewOrder);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The map and empty state are hidden only after the slide ends, so the menu covers
                // them while it moves in.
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
        // Parks the sheet at the 30 dp peek, collapsed, so the side menu has the screen.
        mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, (float) 30.0));
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }


    private void setMapView() {
        if (googleMap != null) {
            int mapStyle = appManager.getMapStyleApp(this);
            // Style 0 uses the default map with dark header icons. Any other value loads the black
            // raw style with white icons. toggleFilter picks the filter icon by the same rule.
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
        // A style change made in settings is applied here, once.
        if (isMapStyleChanged == 1) {
            isMapStyleChanged = 0;
            setMapView();
        }
        layoutMapView.setVisibility(View.VISIBLE);
        // With tasks loaded, the menu just slides away. Without tasks, the empty-state frame is
        // brought back and the floating buttons stay hidden.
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
        // The sheet goes back to expanded. The new-order button reappears only on the home screen
        // and only when the last response counted new tasks.
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        if (fullDayTaskData != null && fullDayTaskData.getNewTaskCount() > 0 && !isHistoryScreen)
            buttonNewOrder.setVisibility(View.VISIBLE);

    }

    @Override
    protected void onDestroy() {
        // Removes every callback that holds this activity: the receiver, the pending refresh, the
        // delayed camera launch and the location fetcher.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        handler.removeCallbacks(taskRefreshRunnable);
        if (cameraRunnable != null) cameraHandler.removeCallbacks(cameraRunnable);
        if (locationFetcher != null) locationFetcher.destroy();
        super.onDestroy();
    }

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
        // Builds a 42-cell grid of six weeks: the month's real days, with leading cells from the
        // previous month and trailing cells from the next, which are marked extra.
        dateInfoList = new ArrayList<>();

        // Dates of this month
        ArrayList<DateItem> thisMonthDates = dateUtils.getAllDatesInMonth(month, year);

        // Day of first date of this month
        DateItem firstDateItem = thisMonthDates.get(0);
        GregorianCalendar gCal = new GregorianCalendar(firstDateItem.getYear(), firstDateItem.getMonth(), firstDateItem.getDay());
        // With Sunday as 1, a first day falling on Wednesday gives 4 here, and 3 leading cells are
        // needed.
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

        // Leading cells count back from the last day of the previous month. Example: 3 cells after
        // a 30-day month are added at the front as 28, 29, 30. A 31-day month then has 34 cells,
        // and 8 trailing cells numbered 1 to 8 finish the grid.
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
        // The month and year are copied into finals so the response can tell whether the user
        // moved to another month while it was in flight.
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
                    // The response has to hold one entry per real day, in order. The k-th
                    // non-extra cell gets the k-th entry, and extra cells are skipped.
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
                // A failed count request closes the calendar instead of showing a grid without
                // counts.
                manageCalenderVisibility(true);
            }
        });
    }


	@Override
	public void updateCalender(DateTasks dateTasks) {
		// The adapter calls this for the tapped day. A null means no counts for it, and the totals
		// stay as they were.
		if (dateTasks == null)
			return;
		tvPendingTasksValue.setText(dateTasks.getIncomplete_tasks());
		tvTotalTasksValue.setText(dateTasks.getTotal_tasks());
	}

	private void renderAndFetch() {
		// The counters reset to 0 and the grid is rebuilt before the request goes out, because the
		// response fills dateInfoList and that list has to exist by then.
		setMonthYear();
		tvPendingTasksValue.setText("0");
		tvTotalTasksValue.setText("0");
		renderMonthOnCalendar();
		fetchTasksCountFor();
	}

	private void invokeAdapter() {
		// A new adapter for every month, because dateInfoList is a new list each time.
		calendarAdapter = new CalendarAdapter(HomeActivity.this, dateInfoList);
		gvCalendar.setAdapter(calendarAdapter);
	}

	private void setMonthYear() {
		Date currentDate = new GregorianCalendar(year, month, 1).getTime();
		SimpleDateFormat format = new SimpleDateFormat("MMMM yyyy",
				Locale.getDefault());
		String monthYearString = format.format(currentDate);
		tvMonthYear.setText(monthYearString);

	}

	private void renderPreviousMonth() {

		AppManager.getInstance().logFirebaseEvent("task_calendar_view_change_month");

		// Moving back from January goes to December of the year before. renderNextMonth wraps
		// forward the same way.
		if (month == 0) {
			month = 11;
			year--;
		} else
			month--;
		renderAndFetch();
	}

	private void renderNextMonth() {
		AppManager.getInstance().logFirebaseEvent("task_calendar_view_change_month");

		if (month == 11) {
			month = 0;
			year++;
		} else
			month++;
		renderAndFetch();
	}

	private void toggleFleetStatus(boolean status) {

		// Prerequisites are checked only for going on duty. If they fail, the switches snap back
		// to the stored state.
		if (!getAppManager().validatePreRequisites(this) && status) {
			setFleetStatus(AppManager.getInstance().getFleetStatus(this));
			return;
		}

		mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30));

		// Nothing is sent when the stored state already matches. This also stops the setChecked
		// calls in setFleetStatus, which fire onCheckedChanged, from sending a second request.
		boolean isStatusSame = AppManager.getInstance().getFleetStatus(HomeActivity.this) == status;

		if (isStatusSame)
			return;

		// Listeners are taken off while all three switches are set, so these changes do not come
		// back in through onCheckedChanged, then put back.
		switchFleetStatus.setOnCheckedChangeListener(null);
		switchFleetStatusNoTask.setOnCheckedChangeListener(null);
		vFleetStatus.setOnCheckedChangeListener(null);

		vFleetStatus.setChecked(status);
		switchFleetStatus.setChecked(status);
		switchFleetStatusNoTask.setChecked(status);

		vFleetStatus.setOnCheckedChangeListener(this);
		switchFleetStatus.setOnCheckedChangeListener(this);
		switchFleetStatusNoTask.setOnCheckedChangeListener(this);

		switchFleetStatusNoTask.getTrackDrawable().setColorFilter(ContextCompat.getColor(this, status ? R.color.green : R.color.separator), PorterDuff.Mode.SRC_IN);
		switchFleetStatus.getTrackDrawable().setColorFilter(ContextCompat.getColor(this, status ? R.color.green : R.color.separator), PorterDuff.Mode.SRC_IN);
		vFleetStatus.getTrackDrawable().setColorFilter(ContextCompat.getColor(this, !status ? R.color.separator : R.color.green), PorterDuff.Mode.SRC_IN);

		tvOnlineStatus.setText(Restring.getString(this, status ? R.string.on_duty : R.string.off_duty));

		Bundle b = new Bundle();
		b.putBoolean("status", status);
		AppManager.getInstance().logFirebaseEvent(status ? "hamburger_on_duty" : "hamburger_off_duty", b);

		// The switches stay disabled until the duty request answers, and changeFleetStatusApi
		// turns them on again.
		vFleetStatus.setEnabled(false);
		switchFleetStatus.setEnabled(false);
		switchFleetStatusNoTask.setEnabled(false);


		FleetInfo fleetInfo = getFleetInfo();


		// With geofenced duty changes, going on duty first waits for a fresh non-zero location.
		// The waiting snackbar stays until the request answers, and only then is the API called
		// with the saved fix.
		if (fleetInfo.isChangeDutyGeofence() && status) {
			showLocationSnackbar();
			if (locationFetcher != null)
				locationFetcher.destroy();

			locationFetcher = new LocationFetcher(HomeActivity.this, 1000, 2, new LocationFetcher.OnLocationChangedListener() {
				@Override
				public void onLocationChanged(Location location, int provider) {

					if (location != null && location.getLatitude() == 0 && location.getLongitude() == 0)
						return;

					LocationUtils.saveLocation(HomeActivity.this, location);

					if (locationFetcher != null)
						locationFetcher.destroy();

					changeFleetStatusApi(true);
				}
			});

		} else {

			// Going on duty without a geofence calls the API right away, while a one-shot fix
			// refreshes the location in the background.
			if (status) {
				if (locationFetcher != null)
					locationFetcher.destroy();

				locationFetcher = new LocationFetcher(HomeActivity.this, 1000, 2, new LocationFetcher.OnLocationChangedListener() {
					@Override
					public void onLocationChanged(Location location, int provider) {

						if (location != null && location.getLatitude() == 0 && location.getLongitude() == 0)
							return;

						LocationUtils.saveLocation(HomeActivity.this, location);

						if (locationFetcher != null)
							locationFetcher.destroy();

						AppManager.getInstance().updateCurrentLocation(HomeActivity.this);
					}
				});

			}

			changeFleetStatusApi(status);

		}
	}

	private void changeFleetStatusApi(final boolean status) {

		// A second call while one is in flight is dropped, not queued.
		if (isFleetStatusInProgress)
			return;

		isFleetStatusInProgress = true;

		LatLng latLng = LocationUtils.getLastLatLng(this);

		// The last saved coordinates go with the new availability, 1 for on duty and 0 for off.
		CommonParams commonParams = new CommonParams.Builder()
				.add("access_token", Dependencies.getAccessToken(this))
				.add("is_available", (status ? 1 : 0))
				.add("latitude", latLng.latitude)
				.add("longitude", latLng.longitude)
				.add("from_agent_app", 1).build();

		RestClient.getApiInterface(this).changeFleetStatus(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
			@Override
			public void success(CommonResponse commonResponse) {
				// The new state is stored before the switches are updated, so the onCheckedChanged
				// calls fired by setFleetStatus see a matching state and stop.
				AppManager.getInstance().setFleetStatus(HomeActivity.this, status);
				isFleetStatusInProgress = false;
				vFleetStatus.setEnabled(true);
				switchFleetStatus.setEnabled(true);
				switchFleetStatusNoTask.setEnabled(true);
				if (fleetInfo == null)
					fleetInfo = AppManager.getInstance().getFleetInfo();
				setFleetStatus(status);
				dismissSnackbar();
			}

			@Override
			public void failure(APIError error) {
				isFleetStatusInProgress = false;
				vFleetStatus.setEnabled(true);
				switchFleetStatus.setEnabled(true);
				switchFleetStatusNoTask.setEnabled(true);
				// On failure the switches go back to the previous state. That state is still the
				// stored one, so the change they fire ends without a request.
				setFleetStatus(!status);
				dismissSnackbar();
			}
		});

	}


	public void setFleetStatus(boolean status) {
		// These setChecked calls fire onCheckedChanged for every switch that already has its
		// listener. Callers make sure the stored state matches first.
		vFleetStatus.setChecked(status);
		switchFleetStatus.setChecked(status);
		switchFleetStatusNoTask.setChecked(status);

		switchFleetStatusNoTask.getTrackDrawable().setColorFilter(ContextCompat.getColor(this, status ? R.color.green : R.color.separator), PorterDuff.Mode.SRC_IN);
		switchFleetStatus.getTrackDrawable().setColorFilter(ContextCompat.getColor(this, status ? R.color.green : R.color.separator), PorterDuff.Mode.SRC_IN);
		vFleetStatus.getTrackDrawable().setColorFilter(ContextCompat.getColor(this, !status ? R.color.separator : R.color.green), PorterDuff.Mode.SRC_IN);

		tvOnlineStatus.setText(Restring.getString(this, status ? R.string.on_duty : R.string.off_duty));


		// Going on duty hides both off-duty banners. Going off duty shows them only on the home
		// screen.
		if (status) {
			layoutFleetStatus.setVisibility(View.GONE);
			layoutFleetStatusNoTask.setVisibility(View.GONE);
		} else if (!isHistoryScreen) {
			layoutFleetStatus.setVisibility(View.VISIBLE);
			layoutFleetStatusNoTask.setVisibility(View.VISIBLE);
		}
	}

	private void moveToCurrentPosition() {
		if (googleMap != null) {
			LatLng currentLatLng = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);
			// Same target, zoom and tilt as the first camera position in onMapReady.
			CameraPosition currentLocation = new CameraPosition.Builder().target(currentLatLng).zoom(13).tilt(41.25f).build();
			googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(currentLocation));
		}
	}

	private void saveFilters() {

		if (filters == null)
			filters = new Filters();

		ArrayList<String> taskStatusList = new ArrayList<String>();

		// Only the ticks that belong to this screen are saved, each as its status value in string
		// form.
		if (!isHistoryScreen) { // Required status for Home Screen

			if (isChecked(imgTickAssign))
				taskStatusList.add("" + Constants.TaskStatus.ASSIGNED.value);

			if (isChecked(imgTickAccepted))
				taskStatusList.add("" + Constants.TaskStatus.ACCEPTED.value);
			if (isChecked(imgTickStarted))
				taskStatusList.add("" + Constants.TaskStatus.STARTED.value);
			if (isChecked(imgTickArrived))
				taskStatusList.add("" + Constants.TaskStatus.ARRIVED.value);
			filters.setHomeTaskStatusList(taskStatusList);

		} else {// Required status for History Screen

			if (isChecked(imgTickCancelled))
				taskStatusList.add("" + Constants.TaskStatus.CANCELED.value);
			if (isChecked(imgTickSuccessful))
				taskStatusList.add("" + Constants.TaskStatus.SUCCESSFUL.value);
			if (isChecked(imgTickFailed))
				taskStatusList.add("" + Constants.TaskStatus.FAILED.value);
			filters.setHistoryTaskStatusList(taskStatusList);
		}

		// Distance wins over time if both ticks were somehow visible. No tick means the default
		// order.
		if (isChecked(imgTickDistance))
			filters.setTaskSorting(Constants.TaskSortingFilter.DISTANCE.code);
		else if (isChecked(imgSortingTime))
			filters.setTaskSorting(Constants.TaskSortingFilter.TIME.code);
		else
			filters.setTaskSorting(Constants.TaskSortingFilter.DEFAULT.code);

		// The raw search text is saved without trimming, and the saved template selection replaces
		// the old one.
		filters.setKeyword(etSearch.getText().toString());
		filters.setTemplateList(templateList);

		Dependencies.saveFilters(this, filters);


		String keys = filters.getKeyword();

		performSearch(keys);

	}

	private void performSearch(String keys) {
		// The filter icon is reset first, and turned on again below if a keyword or filter
		// applies.
		toggleFilter(false);
		// With no keyword, only the status, template and sort filters run, and only when saved
		// filters exist.
		if (Utils.isEmpty(keys)) {
			if (filters != null) {
				filterTaskByStatus(timeSortedTasksList);
			}
			return;
		}

		Log.i(TAG, "keys:" + keys);
		toggleFilter(true);
		// Matching is a case-insensitive substring test over several fields. Example: "12" finds a
		// task whose job id or phone number contains 12.
		keys = keys.toLowerCase();

		ArrayList<Task> originalTaskList = new ArrayList<>();

		if (timeSortedTasksList != null)
			originalTaskList.addAll(timeSortedTasksList);

		ArrayList<Task> filteredTaskList = new ArrayList<Task>();

		for (Task task : originalTaskList) {

			boolean isContainKey = false;

			isContainKey = task.getJobAddress().trim().toLowerCase().contains(keys)
					|| task.getCustomerName().trim().toLowerCase().contains(keys)
					|| task.getJob_id().trim().toLowerCase().contains(keys)
					|| task.getEndTime(this).trim().toLowerCase().contains(keys)
					|| task.getJob_description().trim().toLowerCase().contains(keys)
					|| task.getPhoneNumber().trim().toLowerCase().contains(keys)
					|| task.getStartTime(this).trim().toLowerCase().contains(keys)
					|| task.getOrder_id().trim().toLowerCase().contains(keys)
					|| isCustomFieldsContain(task, keys);

			android.util.Log.i(TAG, "isContainKey:" + isContainKey);

			if (isContainKey) {
				filteredTaskList.add(task);
			}
		}

		// No match shows the empty state. toggleFilter already switched its message to the
		// filtered wording.
		if (filteredTaskList.isEmpty()) {
			renderUI(null);
		} else {
			if (filters != null) {
				filterTaskByStatus(filteredTaskList);
			} else
				renderUI(filteredTaskList);
		}
	}

	private boolean isCustomFieldsContain(Task task, String keys) {
		boolean isContain = false;

		// Returns at the first custom field whose display name, fleet data or data contains the
		// key. The display name is not trimmed, the other two are.
		if (task.hasCustomFields()) {
			for (CustomField customField : task.getFields().getCustom_field()) {
				if (customField.getDisplayName().toLowerCase().contains(keys)
						|| Utils.assign(customField.getFleet_data()).toLowerCase().trim().contains(keys)
						|| Utils.assign(customField.getData()).toLowerCase().trim().contains(keys)) {
					isContain = true;
					break;
				}
			}
		}

		return isContain;
	}

	private void filterTaskByStatus(ArrayList<Task> originalTaskList) {
		Log.i(TAG, "filters:" + filters.toString());
		ArrayList<Task> filteredTaskList = new ArrayList<>();

		if (originalTaskList != null) {
			filteredTaskList.addAll(originalTaskList);
		}
		ArrayList<Task> copiedTaskList = new ArrayList<Task>();

		boolean isStatusSelected = false;

		boolean isTemplateSelected = false;
		ArrayList<String> taskStatusList = new ArrayList<>();

		// Only statuses that belong to this screen count as selected. Any other saved value is
		// ignored in the switch.
		if (isHistoryScreen) { // Required status for History Screen
			for (String status : filters.getHistoryTaskStatusList()) {
				Constants.TaskStatus taskStatus = Constants.TaskStatus.getTaskStatusByValue(Utils.toInt(status));
				switch (taskStatus) {
					case SUCCESSFUL:
					case FAILED:
					case CANCELED:
						taskStatusList.add(status);
						if (!isStatusSelected) {
							isStatusSelected = true;
						}
						break;
				}
			}
		} else { // Required status for Home Screen
			for (String status : filters.getHomeTaskStatusList()) {
				Constants.TaskStatus taskStatus = Constants.TaskStatus.getTaskStatusByValue(Utils.toInt(status));
				switch (taskStatus) {
					case ASSIGNED:
					case STARTED:
					case ARRIVED:
					case ACCEPTED:
					case ACKNOWLEDGED:
						if (!isStatusSelected) {
							isStatusSelected = true;
						}
						taskStatusList.add(status);
						break;
				}
			}
		}


		// A template counts as selected when isSelected is 1.
		if (filters.getTemplateList() != null) {
			for (Template model : filters.getTemplateList()) {
				if (model.getIsSelected() == 1) {
					isTemplateSelected = true;
					break;
				}
			}
		}


		if (!isStatusSelected && !isTemplateSelected) {
			copiedTaskList.addAll(filteredTaskList);
		} else {
			isFilterEnabled = true;
			toggleFilter(true);

			Log.i("isTemplateSelected", "==" + isTemplateSelected);

			// A task's template is the template name of its first custom field, compared ignoring
			// case. Tasks without custom fields never pass a template filter.
			if (isTemplateSelected) {

				ArrayList<Task> taskList = new ArrayList<Task>();
				for (Task task : filteredTaskList) {
					if (task.hasCustomFields()) {
						String templateName = task.getFields().getCustom_field().get(0).getTemplateName();
						for (Template template : filters.getTemplateList()) {
							if (template.getIsSelected() == 1) {
								if (template.getTemplateName().equalsIgnoreCase(templateName)) {
									taskList.add(task);
									break;
								}
							}
						}
					}
				}
				filteredTaskList.clear();
				filteredTaskList.addAll(taskList);
				copiedTaskList.addAll(taskList);
			}


			// The status filter runs on the list already narrowed by template. Example: template X
			// plus ASSIGNED keeps only template-X tasks whose status value equals ASSIGNED's.
			if (isStatusSelected) {
				copiedTaskList.clear();

				// Filter Tasks for Selected Status Filters
				for (Task task : filteredTaskList) {
					int taskStatus = task.getTaskStatus().value;
					for (String filteredStatus : taskStatusList) {
						if (taskStatus == Utils.toInt(filteredStatus)) {
							copiedTaskList.add(task);
							break;
						}
					}
				}
			}

		}

		// Sorting Tasks by Selected Sorting Filter
		filterTaskBySorting(copiedTaskList);
	}

	private boolean isChecked(ImageView view) {
		// The tick's visibility is the selection state, so ticks act as unsaved filter values
		// until saveFilters reads them.
		return view.getVisibility() == View.VISIBLE;
	}

	@Override
	public boolean isDateSelected(DateItem dateItem) {

		// Compares against the loaded day, currentDate, not the tapped one, so the highlight marks
		// what the list shows.
		Date d = DateUtils.getInstance().getDate(currentDate + " 00:00:00", this);
		Calendar currDate = Calendar.getInstance();
		currDate.setTime(d);

		return dateItem.getDay() == currDate.get(Calendar.DAY_OF_MONTH)
				&& dateItem.getMonth() == currDate.get(Calendar.MONTH)
				&& dateItem.getYear() == currDate.get(Calendar.YEAR);
	}


	private void getTemplates() {

		FleetInfo fleetInfo = AppManager.getInstance().getFleetInfo();

		if (fleetInfo == null)
			return;

		int layoutType = fleetInfo.getLayoutType();
		// Layout types 3 and 4 are sent as 0. Every other type is sent as it is.
		layoutType = (layoutType == 3 || layoutType == 4) ? 0 : layoutType;

		Log.i(TAG, "getFleet_id(): " + fleetInfo.getFleet_id());

		CommonParams params = new CommonParams.Builder()
				.add("access_token", Dependencies.getAccessToken(this))
				.add("fleet_id", fleetInfo.getFleet_id())
				.add("layout_type", layoutType).build();

		RestClient.getApiInterface(this).getTemplates(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, false) {
			@Override
			public void success(CommonResponse commonResponse) {
				String[] templateArray = commonResponse.toResponseModel(String[].class);
				updateTemplates(templateArray);
			}

			@Override
			public void failure(APIError error) {
				try {
					// A failed template request hides the template section.
					llTemplateBar.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	private void updateTemplates(String[] templateArray) {

		JSONArray array = new JSONArray();

		Filters filters = this.filters;

		if (filters != null) {
			templateList = filters.getTemplateList();
		}


		try {


			// Each server name becomes a template. Its isSelected is copied from a saved template
			// with the same name, ignoring case. Names with no saved match leave isSelected out of
			// the JSON, and Gson leaves the field at its default. Saved templates the server no
			// longer lists drop out.
			for (String templateName : templateArray) {

				JSONObject object = new JSONObject();
				object.put("templateName", templateName);

				if (templateList != null) {

					for (Template template : templateList) {
						if (template.getTemplateName().equalsIgnoreCase(templateName)) {
							object.put("isSelected", template.getIsSelected());
							break;
						}
					}
				}
				array.put(object);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.i("templateArray", "=-=" + array);
		templateList = new Gson().fromJson(array.toString(), new TypeToken<ArrayList<Template>>() {
		}.getType());

		// The template rows are rebuilt from the merged list.
		setUI();
	}


    private void setStatusUI() {
        if (filters != null) {
            // The saved keyword is restored with the cursor at the end.
            etSearch.setText(filters.getKeyword());
            etSearch.setSelection(etSearch.getText().length());
            if (isHistoryScreen) {
                // An empty saved list clears every tick. A non-empty list ticks its statuses and
                // turns the filter flag on.
                if (filters.getHistoryTaskStatusList().isEmpty()) {
                    setFilterUI(false, imgTickAssign, tvFilterAssigned, tvAssignedCount);
                    setFilterUI(false, imgTickStarted, tvFilterStarted, tvStartedCount);
                    setFilterUI(false, imgTickSuccessful, tvFilterSuccessful, tvSuccessfulCount);
                    setFilterUI(false, imgTickFailed, tvFilterFailed, tvFailedCount);
                    setFilterUI(false, imgTickArrived, tvFilterArrived, tvArrivedCount);
                    setFilterUI(false, imgTickAccepted, tvFilterAccepted, tvAcceptedCount);
                    setFilterUI(false, imgTickCancelled, tvFilterCancelled, tvCancelledCount);
                    rlClearStatus.setVisibility(View.GONE);
                } else {
                    isFilterEnabled = true;
                    for (String status : filters.getHistoryTaskStatusList()) {
                        switch (Constants.TaskStatus.getTaskStatusByValue(Utils.toInt(status))) {

                            case SUCCESSFUL:
                                rlClearStatus.setVisibility(View.VISIBLE);
                                setFilterUI(true, imgTickSuccessful, tvFilterSuccessful, tvSuccessfulCount);
                                break;
                            case FAILED:
                                rlClearStatus.setVisibility(View.VISIBLE);
                                setFilterUI(true, imgTickFailed, tvFilterFailed, tvFailedCount);
                                break;
                            case CANCELED:
                                rlClearStatus.setVisibility(View.VISIBLE);
                                setFilterUI(true, imgTickCancelled, tvFilterCancelled, tvCancelledCount);
                                break;
                        }
                    }
                }
            } else {
                if (filters.getHomeTaskStatusList().isEmpty()) {
                    setFilterUI(false, imgTickAssign, tvFilterAssigned, tvAssignedCount);
                    setFilterUI(false, imgTickStarted, tvFilterStarted, tvStartedCount);
                    setFilterUI(false, imgTickSuccessful, tvFilterSuccessful, tvSuccessfulCount);
                    setFilterUI(false, imgTickFailed, tvFilterFailed, tvFailedCount);
                    setFilterUI(false, imgTickArrived, tvFilterArrived, tvArrivedCount);
                    setFilterUI(false, imgTickAccepted, tvFilterAccepted, tvAcceptedCount);
                    setFilterUI(false, imgTickCancelled, tvFilterCancelled, tvCancelledCount);
                    rlClearStatus.setVisibility(View.GONE);
                } else {
                    isFilterEnabled = true;
                    for (String status : filters.getHomeTaskStatusList()) {
                        switch (Constants.TaskStatus.getTaskStatusByValue(Utils.toInt(status))) {

                            case ASSIGNED:
                                rlClearStatus.setVisibility(View.VISIBLE);
                                setFilterUI(true, imgTickAssign, tvFilterAssigned, tvAssignedCount);
                                break;
                            case STARTED:
                                rlClearStatus.setVisibility(View.VISIBLE);
                                setFilterUI(true, imgTickStarted, tvFilterStarted, tvStartedCount);
                                break;
                            case ARRIVED:
                                rlClearStatus.setVisibility(View.VISIBLE);
                                setFilterUI(true, imgTickArrived, tvFilterArrived, tvArrivedCount);
                                break;
                            case ACCEPTED:
                                rlClearStatus.setVisibility(View.VISIBLE);
                                setFilterUI(true, imgTickAccepted, tvFilterAccepted, tvAcceptedCount);
                                break;

                        }
                    }
                }
            }
        }
    }

    private void setSortingUI() {
        // TIME and DISTANCE also turn the filter flag on. A missing Filters object shows the
        // default order.
        if (filters != null)
            switch (Constants.TaskSortingFilter.getTaskFilterByCode(filters.getTaskSorting())) {
                case DEFAULT:
                    setFilterUI(false, imgTickDistance, tvSortingDistance, null);
                    setFilterUI(false, imgSortingTime, tvSortingTime, null);
                    rlClearSorting.setVisibility(View.GONE);
                    break;
                case TIME:
                    isFilterEnabled = true;
                    setFilterUI(false, imgTickDistance, tvSortingDistance, null);
                    setFilterUI(true, imgSortingTime, tvSortingTime, null);
                    rlClearSorting.setVisibility(View.VISIBLE);
                    break;
                case DISTANCE:
                    isFilterEnabled = true;
                    setFilterUI(true, imgTickDistance, tvSortingDistance, null);
                    setFilterUI(false, imgSortingTime, tvSortingTime, null);
                    rlClearSorting.setVisibility(View.VISIBLE);
                    break;
            }
        else {
            setFilterUI(false, imgTickDistance, tvSortingDistance, null);
            setFilterUI(false, imgSortingTime, tvSortingTime, null);
            rlClearSorting.setVisibility(View.GONE);
        }
    }

    private void setUI() {
        llTemplateParent.removeAllViews();
        if (templateList != null && !templateList.isEmpty()) {
            for (final Template template : templateList) {

                // Each row is tagged with its template name, and the click handler finds the
                // template by that tag.
                View templateView = getLayoutInflater().inflate(R.layout.template_item, null);
                TextView tvTemplate = (TextView) templateView.findViewById(R.id.tvTemplate);
                tvTemplate.setText(template.getTemplateName());
                ImageView imgTick = (ImageView) templateView.findViewById(R.id.imgTick);

                imgTick.setVisibility((template.getIsSelected() == 0) ? View.INVISIBLE : View.VISIBLE);
                templateView.setTag(template.getTemplateName());
                tvTemplate.setTextAppearance(this, (template.getIsSelected() == 0) ? R.style.CustomTextAppearance_Light : R.style.CustomTextAppearance_SemiBold);
                templateView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (Template template1 : templateList) {
                            if (template1.getTemplateName().equalsIgnoreCase(v.getTag().toString())) {
                                ImageView img = (ImageView) v.findViewById(R.id.imgTick);
                                // A tap flips the template's selection based on the tick's current
                                // visibility, then updates the tick, the text weight, the clear
                                // button and Apply.
                                template1.setIsSelected((img.getVisibility() == View.VISIBLE) ? 0 : 1);
                                img.setVisibility((template1.getIsSelected() == 0) ? View.INVISIBLE : View.VISIBLE);
                                ((TextView) v.findViewById(R.id.tvTemplate)).setTextAppearance(HomeActivity.this, (template1.getIsSelected() == 0) ? R.style.CustomTextAppearance_Light : R.style.CustomTextAppearance_SemiBold);
                                checkForClearTemplateVisibility();
                                btnApplyFilter.setVisibility(View.VISIBLE);
                                break;
                            }
                        }
                    }
                });
                llTemplateParent.addView(templateView);
                checkForClearTemplateVisibility();
            }
        } else {
            // With no templates, the section is hidden and the empty or null list is written into
            // the filters.
            llTemplateBar.setVisibility(View.GONE);
            if (filters != null)
                filters.setTemplateList(templateList);
        }
    }

    private void checkForClearTemplateVisibility() {
        // The clear button shows when at least one template is selected.
        rlClearTemplate.setVisibility(View.GONE);
        for (Template template : templateList) {
            if (template.getIsSelected() == 1) {
                rlClearTemplate.setVisibility(View.VISIBLE);
                break;
            }
        }
    }


    private void toggleFilter(boolean isApplied) {
        // The filter icon follows the same map-style rule as setMapView, with a marked variant
        // while a filter is applied.
        if (appManager.getMapStyleApp(this) == 0)
            imgFilterIcon.setImageResource((isApplied) ? R.drawable.filter_applied_black : R.drawable.ic_combined_shape_black);
        else
            imgFilterIcon.setImageResource((isApplied) ? R.drawable.filter_applied_white : R.drawable.ic_combined_shape);
        imgSunFace.setBackgroundResource((isApplied) ? R.drawable.ic_sad_face : R.drawable.ic_sun);
        tvAllClear.setText(Restring.getString(this, (isApplied ? R.string.no_result_found : R.string.all_clear)));

        String noTaskMsg = Restring.getString(this, R.string.no_task_message);
        // The empty state changes artwork and text, so a filtered-out day reads differently from a
        // day with no tasks.
        if (isApplied) {
            if (appManager.isEnglishLanguage(this)) {
                noTaskMsg = Restring.getString(this, R.string.looks_like_there_are_no) + " "
                        + getAppManager().callTaskas(this).toLowerCase()
                        + Restring.getString(this, R.string.s_word).toLowerCase() + " "
                        + Restring.getString(this, R.string.for_the_filters_applied);
            } else {
                noTaskMsg = Restring.getString(this, R.string.no_task_after_filter);
            }
        } else {
            if (appManager.isEnglishLanguage(this)) {
                noTaskMsg = Restring.getString(this, R.string.looks_like_you_have_no) + " "
                        + getAppManager().callTaskas(this).toLowerCase()
                        + Restring.getString(this, R.string.s_word).toLowerCase() + " "
                        + Restring.getString(this, R.string.for_this_day);
            }
        }
        tvNoTaskMessage.setText(noTaskMsg);

    }

    public void manageNotificationBadge() {
        // Posted to the UI thread so other code can call this from any thread. The count is the
        // number of stored notifications, and 0 hides the badge.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    int notificationCount = new NotificationOperations(HomeActivity.this).getAllNotifications().size();
                    if (notificationCount > 0) {
                        tvNotificationsCount.setText(String.format(Locale.getDefault(), "%d", notificationCount));
                        tvNotificationsCount.setVisibility(View.VISIBLE);
                    } else {
                        tvNotificationsCount.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the day and FleetInfo that onCreate reads back from the restored bundle.
        outState.putString("current_date", currentDate);
        outState.putParcelable(FleetInfo.class.getName(), fleetInfo);
        super.onSaveInstanceState(outState);
    }


    private void swipeRightTutorials() {
        // Each step hands off from its arrow, target and text to the next step's set.
        // slideInLeftAnim moves tutorialSwitch forward by one when it finishes.
        if (tutorialSwitch == 0) {
            stopTutorialTouchListener();
            slideInLeftAnim(imgTutorialMenuArrow, imgTutorialMenu, tvTutorialMenu, imgTutorialCalenderArrow, tvDateTutorials, tvTutorialCalender, tutorialSwitch);
        } else if (tutorialSwitch == 1) {
            stopTutorialTouchListener();
            slideInLeftAnim(imgTutorialCalenderArrow, tvDateTutorials, tvTutorialCalender, rlTask, imgTutorialTaskArrow, tvTutorialTaskDetail, tutorialSwitch);
        } else if (tutorialSwitch == 2) {
            stopTutorialTouchListener();
            slideInLeftAnim(imgTutorialTaskArrow, rlTask, tvTutorialTaskDetail, imgTutorialSlideArrow, llTutorialSlide, tvTutorialSwipe, tutorialSwitch);
        } else if (tutorialSwitch == 3) {
            stopTutorialTouchListener();
            slideInLeftAnim(imgTutorialSlideArrow, llTutorialSlide, tvTutorialSwipe, imgTutorialFilterArrow, imgTutorialFilter, tvTutorialFilter, tutorialSwitch);
        } else if (tutorialSwitch == 4) {
            // The last step lifts the bottom tutorial by 60 dp and relabels Next as Done.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlBottomTutorial.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, Utils.dpToPx(this, 60.0F));
            rlBottomTutorial.setLayoutParams(layoutParams);
            slideInLeftAnim(imgTutorialFilterArrow, imgTutorialFilter, tvTutorialFilter, imgTutorialNewTaskArrow, btnTutorialNewOrder, tvTutorialNewTask, tutorialSwitch);
            tvTutorialsNext.setText(Restring.getString(this, R.string.done_text));
        }

    }

    private void swipeLeftTutorials() {
        // Steps back from the last step: the margin is reset and Next is relabelled.
        // slideInRightAnim moves tutorialSwitch back by one.
        if (tutorialSwitch == 5) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlBottomTutorial.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            tvTutorialsNext.setText(Restring.getString(this, R.string.next_text));
            slideInRightAnim(imgTutorialNewTaskArrow, btnTutorialNewOrder, tvTutorialNewTask, imgTutorialFilterArrow, imgTutorialFilter, tvTutorialFilter, tutorialSwitch);
            rlBottomTutorial.setLayoutParams(layoutParams);
        } else if (tutorialSwitch == 4) {
            stopTutorialTouchListener();
            slideInRightAnim(imgTutorialFilterArrow, imgTutorialFilter, tvTutorialFilter, imgTutorialSlideArrow, llTutorialSlide, tvTutorialSwipe, tutorialSwitch);
        } else if (tutorialSwitch == 3) {
            stopTutorialTouchListener();
            slideInRightAnim(imgTutorialSlideArrow, llTutorialSlide, tvTutorialSwipe, rlTask, imgTutorialTaskArrow, tvTutorialTaskDetail, tutorialSwitch);
        } else if (tutorialSwitch == 2) {
            stopTutorialTouchListener();
            slideInRightAnim(imgTutorialTaskArrow, rlTask, tvTutorialTaskDetail, imgTutorialCalenderArrow, tvDateTutorials, tvTutorialCalender, tutorialSwitch);
        } else if (tutorialSwitch == 1) {
            stopTutorialTouchListener();
            slideInRightAnim(imgTutorialCalenderArrow, tvDateTutorials, tvTutorialCalender, imgTutorialMenuArrow, imgTutorialMenu, tvTutorialMenu, tutorialSwitch);
        }

    }

    private void startTutorial() {
        setTutorialTask();
        // Both arrows are hidden at once. Only the second call makes the tutorial overlay visible
        // when it ends.
        fadeOutAnim(imgTutorialFilterArrow, 0);
        fadeOutAnim(imgTutorialNewTaskArrow, 1);
        Utils.setVisibility(View.GONE,
                imgTutorialSlideArrow, imgTutorialCalenderArrow, imgTutorialTaskArrow,
                imgTutorialFilter, rlTask, llTutorialSlide, tvDateTutorials, tvTutorialFilter, tvTutorialCalender, tvTutorialSwipe,
                tvTutorialTaskDetail, imgTutorialMenuArrow, imgTutorialMenu, tvTutorialMenu,
                btnTutorialNewOrder, tvTutorialNewTask, imgTutorialNewTaskArrow, imgTutorialFilterArrow);
        // Starting at 1 and running the backward transition to the menu step leaves tutorialSwitch
        // at 0 when it ends, so the tutorial opens on the menu step.
        tutorialSwitch = 1;
        setTutorialImageAnimation();
        stopTutorialTouchListener();
        slideInRightAnim(imgTutorialCalenderArrow, tvDateTutorials, tvTutorialCalender, imgTutorialMenuArrow, imgTutorialMenu, tvTutorialMenu, tutorialSwitch);
    }

    private void skipTutorial() {
        clearTutorialImageAnimation();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlBottomTutorial.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, 0);
        fadeOutAnim(imgTutorialFilterArrow, 0);
        fadeOutAnim(imgTutorialNewTaskArrow, 0);
        // The indicator goes back to the first dot, so a later restart begins clean. The overlay
        // itself is hidden with the other views.
        manageTutorialUi(0);
        fadeOutAnim(imgTutorialMenu, 0);
        fadeOutAnim(imgTutorialMenuArrow, 0);
        fadeOutAnim(tvTutorialMenu, 0);
        tvTutorialsNext.setText(Restring.getString(this, R.string.next_text));

        Utils.setVisibility(View.GONE,
                imgTutorialSlideArrow, imgTutorialCalenderArrow, imgTutorialTaskArrow,
                btnTutorialNewOrder, tvTutorialNewTask, imgTutorialFilterArrow, imgTutorialNewTaskArrow,
                imgTutorialFilter, rlTask, llTutorialSlide, tvDateTutorials, tvTutorialFilter, tvTutorialSwipe, tvTutorialCalender, tvTutorialTaskDetail, rlTutorialParent);
    }

    private void manageTutorialUi(int position) {
        // Sets the step and fills only its dot. position has to be below the number of indicator
        // children.
        int children = llIndicators.getChildCount();
        tutorialSwitch = position;
        for (int i = 0; i < children; i++) {
            llIndicators.getChildAt(i).setBackgroundResource(R.drawable.switcher);
        }
        llIndicators.getChildAt(position).setBackgroundResource(R.drawable.switcher_filled);
    }

    // Fades out the current tutorial step and slides the next one in from the left.
    private void slideInLeftAnim(final View previousArrowImage, final View previousTopMenu, final View previousText, final View nextArrowImage, final View nextTopMenu, final View nextText, final int position) {
        // Sequence: the old target fades out over 100 ms while its arrow fades, the old text
        // slides out left over 500 ms, the new arrow fades in, then the new target fades in and
        // the new text slides in over 500 ms. Touch comes back only at the very end.
        YoYo.with(Techniques.FadeOut).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                YoYo.with(Techniques.FadeOut).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        previousArrowImage.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).duration(100).playOn(previousArrowImage);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                previousTopMenu.setVisibility(View.GONE);
                YoYo.with(Techniques.SlideOutLeft).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        previousText.setVisibility(View.GONE);
                        YoYo.with(Techniques.FadeIn).withListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                YoYo.with(Techniques.FadeIn).withListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        nextTopMenu.setVisibility(View.VISIBLE);
                                        nextArrowImage.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {

                                        YoYo.with(Techniques.SlideInLeft).withListener(new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {
                                                nextText.setVisibility(View.VISIBLE);
                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                startTutorialTouchListener();
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animation) {

                                            }
                                        }).duration(500).playOn(nextText);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                }).duration(100).playOn(nextTopMenu);
                                // The indicator moves as soon as the new arrow appears, before the
                                // new text has slid in.
                                manageTutorialUi(position + 1);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        }).duration(100).playOn(nextArrowImage);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).duration(500).playOn(previousText);

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).duration(100).playOn(previousTopMenu);

    }

    private void slideInRightAnim(
            final View previousArrowImage,
            final View previousTopMenu,
            final View previousText,
            final View nextArrowImage,
            final View nextTopMenu,
            final View nextText,
            final int position
    ) {
        YoYo.with(Techniques.FadeOut).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                YoYo.with(Techniques.FadeOut).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {}
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The new-task arrow and button become invisible rather than gone, so they
                        // keep their space in the bottom layout.
                        if(previousArrowImage == imgTutorialNewTaskArrow)
                            previousTopMenu.setVisibility(View.INVISIBLE);
                        else
                            previousTopMenu.setVisibility(View.GONE);
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {}
                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                }).duration(100).playOn(previousTopMenu);
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                if(previousArrowImage == imgTutorialNewTaskArrow)
                    previousArrowImage.setVisibility(View.INVISIBLE);
                else
                    previousArrowImage.setVisibility(View.GONE);

                YoYo.with(Techniques.SlideOutRight).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {}
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        previousText.setVisibility(View.GONE);
                        YoYo.with(Techniques.FadeIn).withListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                YoYo.with(Techniques.FadeIn).withListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        nextTopMenu.setVisibility(View.VISIBLE);
                                        nextArrowImage.setVisibility(View.VISIBLE);
                                    }
                                    @Override
                                    public void onAnimationEnd(Animator animation) {}
                                    @Override
                                    public void onAnimationCancel(Animator animation) {}
                                    @Override
                                    public void onAnimationRepeat(Animator animation) {}
                                }).duration(100).playOn(nextTopMenu);
                            }
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                YoYo.with(Techniques.SlideInRight).withListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        nextText.setVisibility(View.VISIBLE);
                                    }
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        startTutorialTouchListener();
                                        // Touch comes back and the step count goes down once the
                                        // previous text has finished sliding in.
                                        manageTutorialUi(position-1);
                                    }
                                    @Override
                                    public void onAnimationCancel(Animator animation) {}
                                    @Override
                                    public void onAnimationRepeat(Animator animation) {}
                                }).duration(500).playOn(nextText);
                            }
                            @Override
                            public void onAnimationCancel(Animator animation) {}
                            @Override
                            public void onAnimationRepeat(Animator animation) {}
                        }).duration(100).playOn(nextArrowImage);
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {}
                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                }).duration(500).playOn(previousText);
            }
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        }).duration(100).playOn(previousArrowImage);
    }

    private void fadeOutAnim(final View view, final int value) {
        YoYo.with(Techniques.FadeOut).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Hidden at animation start. The 5 ms animation only serves to run the end
                // callback.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A value of 1 reveals the tutorial overlay after the view is hidden.
                if(value == 1)
                    rlTutorialParent.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        }).duration(5).playOn(view);
    }

    private void getPathFromServer(String date) {
        if (date == null)
            date = DateUtils.getInstance().getTodaysDate().split(" ")[0];

        // The travel summary's day becomes currentDate, and the header date follows it.
        currentDate = date;
        setDateText(date);
        Log.e("getPathFromServer: ", currentDate);
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("date", currentDate)
                .add("fleet_id", Dependencies.getFleetId(this))
                .add("timezone", -Dependencies.getTimeZoneInMinutes())
                .build();
        pbTravelSummary.setVisibility(View.VISIBLE);
        RestClient.getApiInterface(this).getPathForDate(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
                    @Override
                    public void success(CommonResponse response) {
                        PathHistoryData data = response.toResponseModel(PathHistoryData.class);
                        updatePathHistory(data);
                        // The recentre button is raised to clear the summary panel. It appears
                        // only when neither the side menu nor the filter panel is open.
                        locationFabParams.setMargins(Utils.dpToPx(HomeActivity.this, 28),
                                0, 0, Utils.dpToPx(HomeActivity.this, 170));

                        fabCurrentLocation.setLayoutParams(locationFabParams);

                        if (ViewUtils.isGone((layoutSideMenu))
                                && ViewUtils.isGone((llFilter)))
                            fabCurrentLocation.show();

                        pbTravelSummary.setVisibility(View.INVISIBLE);
                        tvDistanceLabel.setText(data.getDistanceUnit(HomeActivity.this));
                    }

                    @Override
                    public void failure(APIError error) {
                        pbTravelSummary.setVisibility(View.INVISIBLE);
                    }
                });
    }

    private void animateTextView(int initialValue, int finalValue, final TextView textview) {
        // Counts the label up from the start value over 1500 ms. The float version shows one
        // decimal place.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(initialValue, finalValue);
        valueAnimator.setDuration(1500);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                textview.setText(valueAnimator.getAnimatedValue() + "");
            }
        });
        valueAnimator.start();
    }

    private void animateTextView(float initialValue, float finalValue, final TextView textview) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(initialValue, finalValue);
        valueAnimator.setDuration(1500);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                textview.setText(String.format(Locale.getDefault(), "%.1f", valueAnimator.getAnimatedValue()));
            }
        });
        valueAnimator.start();
    }

    private void updatePathHistory(PathHistoryData data) {
        if (googleMap != null) {
            // Clearing the map removes the task markers, so the summary's path is drawn alone.
            // Closing the summary reloads the tasks.
            googleMap.clear();
            animateTextView(0f, data.getDistance(), tvMilesCovered);
            animateTextView(0f, data.getTimeInHour(), tvHours);
            animateTextView(0, data.getCompletedTasks(), tvTasks);
            List<PathHistory> list = data.getPathHistory();
            if (list.size() > 0) {
                PolylineOptions options = new PolylineOptions().width(10).color(ContextCompat.getColor(this, R.color.light_blue)).geodesic(true);
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (int i = 0; i < list.size(); i++) {
                    // Only points lying exactly at 0,0 are skipped
                    if (!(list.get(i).getLat() == 0 && list.get(i).getLng() == 0)) {
                        LatLng latLng = new LatLng(list.get(i).getLat(), list.get(i).getLng());
                        builder.include(latLng);
                        options.add(latLng);
                    }
                }
                int padding = Utils.dpToPx(this, 40);
                // The camera only moves when at least one point survived, because bounds need a
                // point. The fit leaves 40 dp of padding.
                if (options.getPoints().size() > 0) {
                    CameraUpdate cl = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
                    googleMap.animateCamera(cl);
                    googleMap.addPolyline(options);
                }
            }
        }
    }

    /**
     * This method is used to sort the tasks on the basis of filters.
     *
     * @param taskList contains tasks to be sorted
     */
    private void filterTaskBySorting(ArrayList<Task> taskList) {
        // The default order re-links the list. Time and distance sort without re-linking, so tasks
        // keep the link status set earlier. A list of one task is rendered as it is.
        switch (Constants.TaskSortingFilter.getTaskFilterByCode(filters.getTaskSorting())) {
            case DEFAULT:
                renderUI(getLinkTaskStatus(taskList));
                break;

            case TIME:
                if (taskList != null && taskList.size() > 1) {
                    sortTasksAccordingToTime(taskList);
                } else
                    renderUI(taskList);

                toggleFilter(true);
                break;

            case DISTANCE:
                if (taskList != null && taskList.size() > 1) {
                    sortTasksAccordingToDistance(taskList);
                } else
                    renderUI(taskList);

                toggleFilter(true);
                break;

            default:
                break;
        }
    }

    /**
     * This method is used to sort the tasks on the basis of distance {nearest to furthest}
     */
    private void sortTasksAccordingToDistance(ArrayList<Task> taskList) {
        int distance;
        Task mTask;
        Location location;
        Log.e(TAG, "sortTasksAccordingToDistance");
        ArrayList<Task> copiedList = new ArrayList<>();
        copiedList.addAll(taskList);
        ArrayList<Task> sortedTaskList = new ArrayList<>();
        location = LocationUtils.getLastLocation(this);
        // Selection sort: each pass moves the nearest remaining task to the output. Because of <=,
        // the last of several equal distances wins. Distances are whole metres from the last saved
        // location.
        int size = copiedList.size();
        // size holds the count before each removal, so the loop also runs for the final single
        // task. Example with 3 tasks: passes see 3, 2 and 1 tasks, then stop.
        while (size > 1) {
            mTask = null;
            int shortestDistance = -1;
            size = copiedList.size();
            for (int i = 0; i < size; i++) {

                int distance1 = (int) location.distanceTo(
                        LocationUtils.toLocation(copiedList.get(i).getLatLng()));

                if (shortestDistance == -1 || distance1 <= shortestDistance) {
                    distance = distance1;
                    shortestDistance = distance;
                    mTask = copiedList.get(i);
                }
            }
            sortedTaskList.add(mTask);
            copiedList.remove(mTask);
        }

        // Completed tasks go to the end, keeping their nearest-first order.
        stackDownCompletedTasksIn(sortedTaskList);
        renderUI(sortedTaskList);
    }

    /**
     * This method is used to sort the tasks on the basis of time {time of task arriving}
     */

    private void sortTasksAccordingToTime(ArrayList<Task> taskList) {
        Log.i("Size", "==" + taskList.size());
        // Sorts in place by each task's time in the app's date-time format. A pair that fails to
        // parse counts as equal.
        SimpleDateFormat format = new SimpleDateFormat(Dependencies.getDateAndTimeFormat(this), Locale.ENGLISH);

        Collections.sort(taskList, new Comparator<Task>() {
            @Override
            public int compare(Task task1, Task task2) {
                Date date1;
                try {
                    date1 = format.parse(task1.getTimeOfTaskForSorting(HomeActivity.this));
                    Date date2 = format.parse(task2.getTimeOfTaskForSorting(HomeActivity.this));
                    return date1.compareTo(date2);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return 0;
            }
        });
        stackDownCompletedTasksIn(taskList);
        renderUI(taskList);
    }

    public Filters getFilter() {
        return filters;
    }

    /**
     * This method launches the {@link CreateTaskActivity}
     */
    private void startCreateTaskActivity() {
        // Creating a task needs a connection. Its result (519) can ask for a reload.
        if (NetworkUtils.isDeviceOnline(this)) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
            AppManager.getInstance().logFirebaseEvent("hamburger_create_new_task");
            Transition.transitForResult(this, CreateTaskActivity.class, 519, bundle);
        } else {
            Utils.snackBar(this, Restring.getString(this, R.string.not_connected_to_internet_text), 0);
        }
    }

    private void getSupportEmail() {
        // White-label builds always use the built-in support address. Otherwise the server's
        // address is used, with the built-in one when that is empty or the request fails.
        if (Config.isWhiteLabel)
            sendEmail(getString(R.string.support_email));
        else {
            CommonParams commonParams = new CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(this))
                    .add("fleet_id", Dependencies.getFleetId(this))
                    .build();
            RestClient.getApiInterface(this).getSupportEmail(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, false) {
                @Override
                public void success(CommonResponse response) {
                    UniversalPojo mResponse = response.toResponseModel(UniversalPojo.class);
                    String email = mResponse.getSupportEmail();
                    sendEmail((email == null || email.isEmpty()) ? Restring.getString(HomeActivity.this, R.string.support_email) : email);
                }

                @Override
                public void failure(APIError error) {
                    sendEmail(getString(R.string.support_email));
                }
            });
        }
    }

    public ArrayList<Task> getTimeSortedTaskList() {
        // Callers get this activity's own list object.
        return timeSortedTasksList;
    }

    private void updateOnDemandTasks() {
        // Only runs for on-demand fleets while on duty, with tasks on screen.
        if(getFleetInfo() != null && getFleetInfo().isOnDemand() && tasksAdapter != null){
            if (Utils.isEmpty(tasksAdapter.getTasksList()))
                return;
            ArrayList<Task> tasks = tasksAdapter.getTasksList();
            Log.e(TAG, "On Runnable Called");
            if (!AppManager.getInstance().getFleetStatus(this)) {
                return;
            }
            if (Utils.isEmpty(tasks) || Utils.isEmpty(timeSortedTasksList))
                return;
            boolean isStarted = false;
            // Nothing starts on its own while any task of the day is already started or arrived.
            for (Task task : timeSortedTasksList) {
                Constants.TaskStatus taskStatus = task.getTaskStatus();
                if (taskStatus == Constants.TaskStatus.STARTED || taskStatus == Constants.TaskStatus.ARRIVED) {
                    isStarted = true;
                    break;
                }
            }
            if (!isStarted) {
                for (Task mTask : tasks) {
                    // Starts the first shown task whose next step is start and that is not a taxi
                    // task. Tasks needing an OTP before start, or a before-start custom field, are
                    // skipped. At most one task changes per call.
                    if (mTask.isNextStatusIsStart() && !mTask.isTaxiTask()) {
                        if (fleetInfo.getVerify_otp_before_job_status() == Constants.TaskStatus.STARTED.value || isBeforeStartEnable(mTask)) {
                            continue;
                        }
                        changeTaskStatus(mTask, tasks.indexOf(mTask), tasks);
                        break;
                    }
                }
            }
        }
    }

    private boolean isBeforeStartEnable(Task task) {
        if (task.hasCustomFields()) {
            // True when any custom field must be filled in before start.
            for (int i = 0; i < task.getFields().getCustom_field().size(); i++) {
                if (task.getFields().getCustom_field().get(i).isBeforeStart()) {
                    return true;
                }
            }
        }
        return false;
    }

    private void changeTaskStatus(final Task mTask, final int mTaskPosition, final ArrayList<Task> tasks) {
        // Optimistic update: the task is marked started locally, in Realm, in the master list and
        // on screen before the request goes out.
        final int status = Constants.TaskStatus.STARTED.value;
        final int previousState = mTask.getTaskStatus().value;
        mTask.setJob_status(String.valueOf(status));
        RealmOperations.updateTaskIfExist(this, mTask);
        if (timeSortedTasksList != null && !timeSortedTasksList.isEmpty()) {
            for (int i = 0; i < timeSortedTasksList.size(); i++) {
                if (timeSortedTasksList.get(i).getJob_id().equalsIgnoreCase(mTask.getJob_id()))
                    timeSortedTasksList.set(i, mTask);
            }
        }
        tasks.set(mTaskPosition, mTask);
        renderUI(tasks);
        // Offline with caching on, the change is queued as a pending action and no request is
        // sent.
        if (isTaskCachingRequired(status, mTask)) {
            return;
        }
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_status", status)
                .add("job_id", mTask.getJob_id())
                .add("reason", "")
                .add("custom_fields", "")
                .add("lat", LocationUtils.getLATITUDE(this))
                .add("version", "v2")
                .add("lng", LocationUtils.getLONGITUDE(this))
                .build();
        RestClient.getApiInterface(this).changeJobStatus(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
                    @Override
                    public void success(CommonResponse response) {
                        appManager.updateTaskStatus(LocationUtils.getLastLatLng(HomeActivity.this));
                    }

                    @Override
                    public void failure(APIError error) {
                        // A failure reverts the task to its previous status everywhere it was
                        // written and renders again, unless the task is now queued offline.
                        if (!isTaskCachingRequired(status, mTask)) {
                            mTask.setJob_status(String.valueOf(previousState));
                            RealmOperations.updateTaskIfExist(HomeActivity.this, mTask);
                            for (int i = 0; i < timeSortedTasksList.size(); i++) {
                                if (timeSortedTasksList != null && timeSortedTasksList.get(i).getJob_id().equalsIgnoreCase(mTask.getJob_id()))
                                    timeSortedTasksList.set(i, mTask);
                            }
                            tasks.set(mTaskPosition, mTask);
                            renderUI(tasks);
                        }
                    }
                });
    }

    public void setTimeSortedTasksList(ArrayList<Task> timeSortedTaskList) {
        this.timeSortedTasksList = timeSortedTaskList;
        // Lets other components replace the master list. It goes through the same filter path as a
        // fresh load.
        if (filters != null)
            performSearch(filters.getKeyword());
        else
            renderUI(timeSortedTaskList);
    }

    private boolean isTaskCachingRequired(int status, Task task) {
        // Also acts: when it returns true, the task has already been written to Realm and its
        // status change queued for later sync.
        if (getAppManager().isCachingEnable(this)) {
            if (!NetworkUtils.isDeviceOnline(this)) {
                RealmOperations.updateRealmDatabase(this, task);
                RealmOperations.insertPendingAction(this, task.getJob_id(), status, "");
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    private void updateLatestData() {
        List<List<Task>> totalTasks = new ArrayList<>();
        timeSortedTasksList = new ArrayList<>();

        // Routed groups come first, then the other groups, flattened in order. getLinkTaskStatus
        // relies on routed tasks coming first.
        if (fullDayTaskData.getRouted_tasks() != null && !fullDayTaskData.getRouted_tasks().isEmpty())
            totalTasks.addAll(fullDayTaskData.getRouted_tasks());

        if (fullDayTaskData.getData() != null && !fullDayTaskData.getData().isEmpty()) {
            totalTasks.addAll(fullDayTaskData.getData());
        }

        for (List<Task> list : totalTasks) {
            timeSortedTasksList.addAll(list);
        }

        timeSortedTasksList = getLinkTaskStatus(timeSortedTasksList);
    }

    private ArrayList<Task> getLinkTaskStatus(ArrayList<Task> taskList) {
        if (taskList != null && !taskList.isEmpty()) {
            // Completed tasks are hidden while only active tasks are shown
            if (getFleetInfo() != null && getFleetInfo().isActiveTask() && !isHistoryScreen) {
                ArrayList<Task> completedTasks = new ArrayList<>();
                for (Task task : taskList) {
                    if (task.isCompleted()) {
                        completedTasks.add(task);
                    }
                }
                if (!completedTasks.isEmpty()) {
                    taskList.removeAll(completedTasks);
                }
            }
            ArrayList<Task> routedTasks = new ArrayList<>();
            ArrayList<List<Task>> taskGroups = new ArrayList<>();
            ArrayList<Task> linkedTasks = new ArrayList<>();
            ArrayList<Integer> routeStartIndexes = new ArrayList<>();
            routeStartIndexes.add(0);
            boolean firstRouteMarked = false;
            int routeNumber = 0;
            for (int index = 0; index < taskList.size(); index++) {
                Task task = taskList.get(index);
                if (task.isRoutedTask()) {
                    // With no filter, routes are numbered again. Each polylines removal here
                    // changes what populatePolylines draws later, because it reads this same list.
                    if (!isFilterEnabled) {
                        if (index == 0 && task.getParentRouteNumber() != 0 && task.getParentRouteNumber() != 1
                                && polylines.size() > 0) {
                            polylines.remove(0);
                        }
                        if (!firstRouteMarked) {
                            task.setRelated_job_indexes(routeStartIndexes);
                            firstRouteMarked = true;
                        }
                        int nextIndex = index + 1;
                        if (nextIndex < taskList.size() && task.getParentRouteNumber() != 0
                                && task.getParentRouteNumber() + 1 != taskList.get(nextIndex).getParentRouteNumber()
                                && task.getParentRouteNumber() != taskList.get(nextIndex).getParentRouteNumber()
                                && polylines.size() > task.getParentRouteNumber()) {
                            polylines.remove(task.getParentRouteNumber());
                        }
                        // routedTasks is indexed with the taskList index. The two line up because
                        // routed tasks come first in the list.
                        if (routedTasks.size() > 1 && routedTasks.get(index - 1).getIsLastRouteTask()
                                && task.getParentRouteNumber() != 0
                                && task.getRelated_job_indexes().get(0) != 0) {
                            task.setRelated_job_indexes(routeStartIndexes);
                        }
                        if (task.getRelated_job_indexes() != null) {
                            // A related index of 0 starts a new route
                            if (task.getRelated_job_indexes().get(0) == 0) {
                                routeNumber++;
                                task.setRouteNumber(routeNumber);
                            }
                            task.setParentRouteNumber(routeNumber);
                        }
                        task.setIsFilterEnabled(0);
                        if (index == taskList.size() - 1 && task.getParentRouteNumber() != polylines.size() && !polylines.isEmpty()) {
                            polylines.remove(polylines.size() - 1);
                        }
                    } else {
                        task.setIsFilterEnabled(1);
                    }
                    routedTasks.add(task);
                }
            }
            if (Utils.hasData(routedTasks)) {
                // Routed tasks are removed by equality and then again by job id, so the grouping
                // below sees only non-routed tasks.
                taskList.removeAll(routedTasks);
                for (Task task : routedTasks) {
                    for (int index = 0; index < taskList.size(); index++) {
                        if (task.getJob_id().equals(taskList.get(index).getJob_id())) {
                            taskList.remove(index);
                            break;
                        }
                    }
                }
            }
            // Group the remaining tasks by their pickup-delivery relationship
            while (!taskList.isEmpty()) {
                // Each pass takes the first remaining task's relationship, collects every task
                // with the same relationship ignoring case, and removes them. The first task
                // always matches itself, so the loop always ends. Example: relationships p1, p2,
                // p1 give groups [t0, t2] and [t1].
                String pickupDeliveryRelationship = taskList.get(0).getPickupDeliveryRelationship();
                ArrayList<Task> relatedTasks = new ArrayList<>();
                for (Task task : taskList) {
                    if (task.getPickupDeliveryRelationship().equalsIgnoreCase(pickupDeliveryRelationship)) {
                        relatedTasks.add(task);
                    }
                }
                if (!relatedTasks.isEmpty()) {
                    taskGroups.add(relatedTasks);
                    for (Task task : relatedTasks) {
                        for (int index = 0; index < taskList.size(); index++) {
                            if (task.getJob_id().equals(taskList.get(index).getJob_id())) {
                                taskList.remove(index);
                                break;
                            }
                        }
                    }
                }
            }
            if (getFleetInfo().isSequentialTask()) {
                // Sequential accounts time-sort each group, with deliveries placed after the other
                // tasks.
                for (int index = 0; index < taskGroups.size(); index++) {
                    taskGroups.set(index, getTimeSortedJobList(taskGroups.get(index)));
                }
            }
            if (!routedTasks.isEmpty()) {
                if (!isFilterEnabled) {
                    // The task before each route start is the last task of the previous route
                    for (int index = 0; index < routedTasks.size(); index++) {
                        if (routedTasks.get(index).getRelated_job_indexes() != null
                                && routedTasks.get(index).getRelated_job_indexes().get(0) == 0
                                && index > 0) {
                            routedTasks.get(index - 1).setIsLastRouteTask(1);
                        }
                    }
                }
                // The routed group goes in front of every relationship group.
                taskGroups.add(0, routedTasks);
            }
            for (List<Task> group : taskGroups) {
                for (int index = 0; index < group.size(); index++) {
                    Task task = group.get(index);
                    // Within a group: a single task is ONLY, otherwise the first is FIRST, the
                    // last is LAST and the rest are NONE. A group of three reads FIRST, NONE,
                    // LAST.
                    if (group.size() == 1) {
                        task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.ONLY_TASK.status);
                    } else if (index == 0) {
                        task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.FIRST_TASK.status);
                    } else if (index == group.size() - 1) {
                        task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.LAST_TASK.status);
                    } else {
                        task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.NONE.status);
                    }
                    linkedTasks.add(task);
                }
            }
            return linkedTasks;
        }
        return taskList;
    }

    private ArrayList<Task> getTimeSortedJobList(List<Task> taskList) {
        ArrayList<Task> otherTasks = new ArrayList<>();
        ArrayList<Task> deliveryTasks = new ArrayList<>();
        ArrayList<Task> sortedTasks = new ArrayList<>();
        // Deliveries are split off so they always follow the other tasks in the group, whatever
        // their times.
        for (Task task : taskList) {
            if (task.getTaskType() == Constants.TaskType.DELIVERY) {
                deliveryTasks.add(task);
                continue;
            }
            otherTasks.add(task);
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Dependencies.getDateAndTimeFormat(this),
                Locale.ENGLISH);
        // Sorts by task time, then by job id when times are equal
        Comparator<Task> timeComparator = new Comparator<Task>() {
            @Override
            public int compare(Task first, Task second) {
                try {
                    Date firstTime = simpleDateFormat.parse(first.getTimeOfTaskForSorting(HomeActivity.this));
                    Date secondTime = simpleDateFormat.parse(second.getTimeOfTaskForSorting(HomeActivity.this));
                    if (firstTime.compareTo(secondTime) == 0) {
                        // Equal times fall back to job id order, so ties sort the same way every
                        // time. A pair that fails to parse counts as equal.
                        return first.getJob_id().compareTo(second.getJob_id());
                    }
                    return firstTime.compareTo(secondTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                    return 0;
                }
            }
        };
        if (!otherTasks.isEmpty()) {
            Collections.sort(otherTasks, timeComparator);
            sortedTasks.addAll(otherTasks);
        }
        if (!deliveryTasks.isEmpty()) {
            Collections.sort(deliveryTasks, timeComparator);
            sortedTasks.addAll(deliveryTasks);
        }
        return sortedTasks;
    }

    private FleetInfo getFleetInfo() {
        // Loaded from AppManager on first need and cached.
        if (fleetInfo == null) {
            fleetInfo = AppManager.getInstance().getFleetInfo();
        }
        return fleetInfo;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean enable) {
        // All three duty switches end up here. Any pending camera launch from an earlier toggle is
        // cancelled first.
        if (cameraHandler != null && cameraRunnable != null) cameraHandler.removeCallbacks(cameraRunnable);
        if (fleetInfo == null) fleetInfo = getFleetInfo();

        if (fleetInfo != null && fleetInfo.isFaceAuthenticationEnabled()) {
            // A state that already matches the stored one comes from a programmatic setChecked and
            // is ignored.
            if (AppManager.getInstance().getFleetStatus(this) == enable) {
                return;
            }
            vFleetStatus.setEnabled(false);
            switchFleetStatus.setEnabled(false);
            switchFleetStatusNoTask.setEnabled(false);
            if (enable) {
                // Going on duty with face authentication opens the camera after 1 second. The
                // result (301) leads through compressAndSaveImageBitmap to verification and then
                // toggleFleetStatus(true). Without a profile photo the user is prompted and the
                // switches are turned back off.
                if (fleetInfo.isFaceProfileImageAvailable()) {
                    // Compare Bitmap if SDK is enable
                    if (fleetInfo.isCompareFaceUsingSDK() && Dependencies.getUserProfileImagePath() == null)
                        ImageUtils.imageUrlToBitmap(fleetInfo.getFleet_image(), this);
                    Utils.snackBar(this, getString(R.string.redirecting_to_camera), 1);
                    imageUtils.cameraRequestCode = 301;
                    cameraRunnable = () -> imageUtils.startCamera();
                    cameraHandler.postDelayed(cameraRunnable, 1000);
                } else {
                    profileImageError();
                    vFleetStatus.setChecked(false);
                    vFleetStatus.setEnabled(true);
                    switchFleetStatus.setChecked(false);
                    switchFleetStatus.setEnabled(true);
                    switchFleetStatusNoTask.setChecked(false);
                    switchFleetStatusNoTask.setEnabled(true);
                    return;
                }
            } else {
                // Going off duty needs no face check.
                toggleFleetStatus(false);
            }
            vFleetStatus.setEnabled(true);
            switchFleetStatus.setEnabled(true);
            switchFleetStatusNoTask.setEnabled(true);
        } else {
            toggleFleetStatus(enable);
        }
    }

    private void showLocationSnackbar() {
        // Only one waiting snackbar at a time. It stays until the duty request answers or the
        // screen pauses.
        if (snackbar != null && snackbar.isShown()) return;
        snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content),
                R.string.waiting_for_locations_text, Snackbar.LENGTH_INDEFINITE);
        View sbView = snackbar.getView();
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setMaxLines(3);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        textView.setTextAppearance(this, R.style.CustomTextAppearance_Light);
        textView.setTextColor(ContextCompat.getColor(this, R.color.white));
        sbView.setBackgroundColor(ContextCompat.getColor(this, R.color.snackbar_bg_color_success));
        snackbar.show();
    }

    private void dismissSnackbar() {
        if (snackbar != null) snackbar.dismiss();
    }

    @Override
    public void onDateSelected(String date) {
        Date resultDate = DateUtils.getInstance().getDate(date, this);
        // The picked day is turned into yyyy-MM-dd. Nothing loads until View Tasks is tapped.
        selectedDate = DateUtils.getInstance().getFormattedDate(resultDate, "yyyy-MM-dd");
    }

    private void updateNewTaskCount() {
        // A light request that only refreshes the new-order button and stops the swipe spinners.
        // The list is not reloaded.
        CommonParams.Builder builder = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this));
        if (Utils.hasData(channelId)) {
            builder.add("android_channel_id", channelId);
            Toaster.info("Channel ID :: " + channelId);
        }
        RestClient.getApiInterface(this).getNewTasks(builder.build().getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, false, false) {
                    @Override
                    protected void success(CommonResponse commonResponse) {
                        NewTaskData data = commonResponse.toResponseModel(NewTaskData.class);
                        if (Utils.hasData(data.getNewTasks())) {
                            String stringToDisplay;
                            if (data.getNewTasks().size() == 1) {
                                if (getAppManager().isEnglishLanguage(HomeActivity.this))
                                    stringToDisplay = Restring.getString(HomeActivity.this, R.string.one_new) + " " + getAppManager().callTaskas(HomeActivity.this);
                                else
                                    stringToDisplay = Restring.getString(HomeActivity.this, R.string.one_new_task_text);
                            } else {
                                String new_tasks = "";
                                if (getAppManager().isEnglishLanguage(HomeActivity.this)) {
                                    new_tasks = Restring.getString(HomeActivity.this, R.string.new_text) + " " + getAppManager().callTaskas(HomeActivity.this) + Restring.getString(HomeActivity.this, R.string.s_word);
                                } else {
                                    new_tasks = Restring.getString(HomeActivity.this, R.string.new_tasks);
                                }
                                stringToDisplay = data.getNewTasks().size() + " " + new_tasks;

                            }
                            buttonNewOrder.setText(stringToDisplay);
                            buttonNewOrder.setVisibility(View.VISIBLE);
                            buttonNewOrder.setEnabled(true);
                        } else {
                            buttonNewOrder.setVisibility(View.GONE);
                            buttonNewOrder.setEnabled(false);
                        }
                        swipeRefreshLayout.setRefreshing(false);
                        swipeRefreshNoTask.setRefreshing(false);
                    }

                    @Override
                    protected void failure(APIError error) {
                        swipeRefreshLayout.setRefreshing(false);
                        swipeRefreshNoTask.setRefreshing(false);
                        buttonNewOrder.setVisibility(View.GONE);
                        buttonNewOrder.setEnabled(false);
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 12 is handled, and only to log a granted permission.
        if (12 == requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Permission granted successfully");
            }
        }
    }

    private void fetchLocation(LocationFetcher.OnLocationChangedListener listener) {
        // Does nothing without location permission. The fetcher is one-shot and destroyed after
        // its first callback. A zero fix ends it without calling the listener.
        if (!checkLocationPermissions()) return;
        if (locationFetcher != null) {
            locationFetcher.destroy();
        }
        locationFetcher = new LocationFetcher(this, 1000, 2, (location, priority) -> {
            if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
                LocationUtils.saveLocation(this, location);
                if (listener != null)
                    listener.onLocationChanged(location, 2);
            }
            if (locationFetcher != null) {
                locationFetcher.destroy();
            }
        });
    }

    private void checkIdentity(String path) {
        if (isFleetStatusInProgress) {
            return;
        }
        // A static latitude of 0 is taken as no fix yet. A fresh location is fetched before
        // comparing.
        if (LocationUtils.LATITUDE == 0) {
            fetchLocation((location, priority) -> {
                LocationUtils.LATITUDE = location.getLatitude();
                LocationUtils.LONGITUDE = location.getLongitude();
                compareFaceImageFromServer(path);
            });
        } else {
            compareFaceImageFromServer(path);
        }
    }

    private void compareFaceImageFromServer(String path) {
        if (path != null) {
            // The flag blocks duty changes while the server compares the uploaded photo with the
            // profile.
            isFleetStatusInProgress = true;
            Utils.hideSoftKeyboard(this);
            CommonParams commonParams = new CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(this))
                    .add("latitude", LocationUtils.LATITUDE)
                    .add("longitude", LocationUtils.LONGITUDE)
                    .add("source_url", path)
                    .build();
            RestClient.getApiInterface(this).compareFaceImage(commonParams.getMap())
                    .enqueue(new ResponseResolver<CommonResponse>(this, true, false) {
                        @Override
                        public void success(CommonResponse commonResponse) {
                            isFleetStatusInProgress = false;
                            Utils.snackBar(HomeActivity.this, Restring.getString(HomeActivity.this, R.string.identity_success), 1);
                            toggleFleetStatus(true);
                        }

                        @Override
                        public void failure(APIError error) {
                            isFleetStatusInProgress = false;
                            // Status 203 turns face authentication off locally. Status 202 offers
                            // a chat with the admin, 250 ms later, when chat is enabled. Any other
                            // error shows the server's message.
                            if (error.getStatusCode() == 203) {
                                fleetInfo.setFace_authentication(0);
                            } else if (fleetInfo.isHippoChatEnable() && error.getStatusCode() == 202) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    chatWithAdminDiolog(error.getMessage() + Restring.getString(HomeActivity.this, R.string.chat_admin));
                                }
                            }, 250);

                        } else {
                                Utils.snackBar(HomeActivity.this, error.getMessage(), 0);
                            }
                        }
                    });
        }
    }

    private void addFaceCompareAttempts(String source_url, float confidence, boolean isMatch) {
        // Same location rule as checkIdentity before reporting the attempt.
        if (LocationUtils.LATITUDE == 0) {
            fetchLocation((location, priority) -> {
                LocationUtils.LATITUDE = location.getLatitude();
                LocationUtils.LONGITUDE = location.getLongitude();
                addFaceCompareAttempt(source_url, confidence, isMatch);
            });
        } else {
            addFaceCompareAttempt(source_url, confidence, isMatch);
        }
    }

    void addFaceCompareAttempt(String source_url, float confidence, boolean isMatch) {
        // Reports the SDK result with its confidence, the 90 threshold and the location. A match
        // then puts the agent on duty. A mismatch offers admin chat or shows an error. A failed
        // report is ignored.
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("is_match", isMatch ? 1 : 0)
                .add("fleet_image_S3Path", source_url)
                .add("confidence", confidence)
                .add("threshold", 90)
                .add("latitude", LocationUtils.LATITUDE)
                .add("longitude", LocationUtils.LONGITUDE)
                .build();

        RestClient.getApiInterface(this).addFaceCompareAttempts(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        if (isMatch) {
                            Toaster.success("face compare result  " + confidence);
                            Utils.snackBar(HomeActivity.this, Restring.getString(HomeActivity.this, R.string.identity_success), 1);
                            toggleFleetStatus(true);
                        } else {
                            Toaster.error("face compare result  " + confidence);
                            if (fleetInfo.isHippoChatEnable()) {
                                new Handler().postDelayed(() -> chatWithAdminDiolog(Restring.getString(HomeActivity.this, R.string.face_compare_error) + " " + Restring.getString(HomeActivity.this, R.string.chat_admin)), 250);
                            } else {
                                Utils.snackBar(HomeActivity.this, Restring.getString(HomeActivity.this, R.string.face_compare_error), 0);
                            }

                        }
                    }

                    @Override
                    public void failure(APIError error) {
                    }
                });
    }
}
