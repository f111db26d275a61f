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

    private String selectedDate, currentDate;

    private NewTaskData newTaskData;

    private CalendarAdapter calendarAdapter;
    private int year, month;
    private DateUtils dateUtils;
    private boolean isRefreshing, isPullToRefreshing;

    private ArrayList<Task> renderedTasks;

    private int isMapStyleChanged;


    private int taskPosition;
    private Snackbar snackbar;

    private TasksAsListAdapter tasksAdapter;

    private ArrayList<DateInfo> dateInfoList;

    private AlertDialog syncAlertDialog;

    private LocationFetcher locationFetcher;

    private String channelId;


    private Task currentTask;

    private FleetInfo fleetInfo;

    private FullDayTaskData fullDayTaskData;

    private final int iClearSorting = com.supervisorapp.agent.R.id.rlClearSorting;

    private int tutorialSwitch = 0;

    private ArrayList<Task> timeSortedTasksList;

    private GoogleMap googleMap;
    private ArrayList<Marker> markerList;

    private Marker currentMarker;


    private Handler cameraHandler = new Handler();
    private Runnable cameraRunnable;

    private ArrayList<String> polylines = new ArrayList<>();

    private Boolean isHistoryScreen = false;

    private AppManager appManager;

    private boolean shouldAPiHit = false;

    private long lastClickTime = 0;
    private Handler handler = new Handler();

    private int TASK_REFRESH_INTERVAL = 1000;
    private int SWIPE_TASK_REFRESH_INTERVAL = 6000;

    private long lastSwipeRefreshTime;

    private boolean isFleetStatusInProgress = false;

    private Runnable taskRefreshRunnable = new Runnable() {
        public void run() {
            loadTasksFor(currentDate!=null?currentDate:selectedDate, false);
        }
    };
    private boolean isFilterEnabled = false;
    private boolean postTaskRefresh;

    // Refreshes the task list right away when in the foreground, otherwise marks it for later
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                channelId = intent.getStringExtra("home_refresh");
                handler.removeCallbacks(taskRefreshRunnable);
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


}
