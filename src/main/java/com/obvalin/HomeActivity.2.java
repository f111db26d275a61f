package com.obvalin;
import android.animation.ValueAnimator;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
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
import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sydedex.AdditionalInfo;
import com.sydedex.CaptureUserData;
import com.sydedex.HippoColorConfig;
import com.sydedex.HippoConfig;
import com.sydedex.HippoConfigAttributes;
import com.sydedex.HippoInitCallback;
import com.sydedex.HippoNotificationConfig;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Config;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.customview.DynamicSideMenuView;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.listener.CalenderListener;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.DynamicMenuOptions;
import com.obvalin.model.Filters;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.NewTaskData;
import com.obvalin.plugin.LinearLayoutManagerWithSmoothScroller;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.ImageUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Utils;
import com.obvalin.utility.ViewUtils;
import java.util.HashMap;
import java.util.Locale;

public class HomeActivity extends BaseActivity implements OnMapReadyCallback,
		GoogleMap.OnMarkerClickListener, View.OnClickListener, TaskNotificationDialog.Listener,
		CompoundButton.OnCheckedChangeListener,CalenderListener{



	private ProgressBar pbTravelSummary;

	private TextView tvTaskTimeAndType, tvTaskStatus, tvTaskAddress, tvHours, tvMilesCovered, tvDate, tvHistoryHeader,
			tvSchedules;

	private ImageView ivBack;

	private EditText etSearch;

	private ImageView imgSortingTime, imgTickDistance;

	private TextView tvSortingTime, tvSortingDistance;

	private LinearLayout llTemplateBar, llTemplateParent, llAvailableSideMenu;

	private RelativeLayout llFilter;

	private ScrollView svFilter;

	private ImageView imgFilterIcon, imgSlide, imgBurgerButton;

	private RelativeLayout rlStatusArrow, rlSortingArrow, rlTemplateArrow, rlTask;

	private View rlSlide;

	private RelativeLayout rlClearStatus, rlClearSorting, rlClearTemplate, rlClearKeyword;

	private ImageView imgTickAssign, imgTickAccepted, imgTickArrived, imgTickStarted, imgTickSuccessful, imgTickFailed, imgTickCancelled;

	private TextView tvFilterAssigned, tvFilterAccepted, tvFilterArrived, tvFilterStarted, tvFilterSuccessful, tvFilterFailed, tvFilterCancelled;

	private TextView tvAssignedCount, tvAcceptedCount, tvArrivedCount, tvStartedCount, tvSuccessfulCount, tvFailedCount, tvCancelledCount;

	private Button btnApplyFilter, btnTutorialNewOrder;

	private BottomSheetBehavior mBottomSheetBehavior;

	private FrameLayout frameBottomSheet, frameNoTask;

	private RecyclerView recyclerView;

	private ProgressBar progressBar;

	private Button buttonNewOrder, btnTravelSummary, btnViewTasks;

	private FloatingActionButton fabNavigation, fabCurrentLocation;

	private NewTaskData newTaskData;

	private LinearLayout llTutorialSlide;

	private RelativeLayout rlTutorialParent, rlBottomTutorial;

	private ImageView imgTutorialMenu, imgTutorialFilter, imgTutorialFilterArrow,
			imgTutorialMenuArrow, imgTutorialNewTaskArrow, imgTutorialSlideArrow, imgTutorialCalenderArrow,
			imgTutorialTaskArrow, imgNextTask, imgPreviousTask, imgDot;

	private LinearLayout llIndicators;

	private ImageView ivCalendarOverlay;

	private TextView tvTutorialCalender;

	private View layoutMapView, layoutTravelSummary, layoutSideMenu;

	private ImageView imgSunFace;

	private TextView tvAllClear, tvNoTaskMessage, tvAvailable, tvAgentWallet;

	private String selectedDate, currentDate;

	private long lastSwipeRefreshTime;

	private ImageUtils imageUtils;

	private View layoutCalender;

	private TextView tvTasks;

	private SwipeRefreshLayout swipeRefreshLayout;

	private TextView tvTotalTasksValue, tvPendingTasksValue, tvMonthYear;

	private FleetInfo fleetInfo;

	private Filters filters;

	private TextView tvOnlineStatus;

	private boolean isPullToRefreshing;

	private TextView tvNotificationsCount, tvDistanceLabel, tvDateTutorials, tvCapacityManagement;

	private CoordinatorLayout.LayoutParams fabParams, locationFabParams;

	private Button btnCreateTaskSideMenu;

	private boolean isRefreshing;

	private TextView tvHippoChatCount;

	private LinearLayout llBack;

	private View layoutFleetStatus, layoutFleetStatusNoTask;

	private SwipeRefreshLayout swipeRefreshNoTask;

	private SwitchCompat switchFleetStatus, switchFleetStatusNoTask;

	private ShimmerFrameLayout shimmerFrameLayout;

	private String channelId;

	private AppManager appManager;

	private int isMapStyleChanged;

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
		if (savedInstanceState != null) {
			currentDate = savedInstanceState.getString("current_date");
		}
		layoutTravelSummary = findViewById(R.id.layout_travel_summary);
		tvTasks = findViewById(R.id.tvTasks);
		TextView tvTasksCompleted = findViewById(R.id.tvTasksCompleted);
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
		llAgentWallet.setVisibility(fleetInfo != null && fleetInfo.isFleetWalletEnable() ? View.VISIBLE : View.GONE);
		tvAgentWallet.setText(fleetInfo != null ? fleetInfo.getCallFleetAs(this) + " " + Restring.getString(this, R.string.wallet) : Restring.getString(this, R.string.agent_wallet));
		TextView tvFilterTaskBy = findViewById(com.supervisorapp.agent.R.id.tvFilterTaskBy);
		tvFilterTaskBy.setText(getAppManager().isEnglishLanguage(this) ? (Restring.getString(this, R.string.filter_text) + " " + getAppManager().callTaskas(this).toUpperCase() + " " + Restring.getString(this, R.string.by_text)) : Restring.getString(this, R.string.filter_task_by));
		manageNotificationBadge();
		TextView tvSettings = findViewById(R.id.tvSettings);

		tvCapacityManagement = findViewById(R.id.tvCapacityManagement);
		LinearLayout llCapacityManagement = findViewById(R.id.llCapacityManagement );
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
		setAccessControl();

		if (fleetInfo != null){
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
		if (fleetInfo != null && (fleetInfo.isFreelancerEnable() && fleetInfo.showFreelancerTask())){
				llAvailableSideMenu.setVisibility(View.VISIBLE);
		}
		final RelativeLayout rlHippoChatFilter = rlHippoChat;
		// Hidden until the Hippo SDK reports a successful init
		rlHippoChat.setVisibility(View.GONE);
		if (fleetInfo != null && fleetInfo.isHippoChatEnable()){
				final RelativeLayout finalRlHippoChat = rlHippoChat;
				if (Utils.hasData(fleetInfo.getHippoToken())) {
					tvHippoChat.setText(fleetInfo.getHippoChatName(this));
					HashMap<String, String> customHashMap = new HashMap<>();
					customHashMap.put("role", "0");
					customHashMap.put("device_type",String.valueOf(2960));
					customHashMap.put("app_name",getString(R.string.app_name));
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
					HippoNotificationConfig.handleHippoPushNotification(HomeActivity.this, Dependencies.getHippoBundle());
					Dependencies.setHippoBundle(null);
				} else {
					if (!Config.isRelease())
						Utils.snackBar(this, "Hippo token is null");
				}
		}

		tvHippoChatCount = findViewById(R.id.tvHippoChatCount);
		tvHippoChatCount.setVisibility(View.GONE);
		updateAdminHippoCount();

		vFleetStatus=findViewById(R.id.vFleetStatus);
		switchFleetStatus = findViewById(R.id.switchFleetStatus);
		switchFleetStatusNoTask = findViewById(R.id.switchFleetStatusNoTask);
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
		mBottomSheetBehavior = BottomSheetBehavior.from((FrameLayout) rlSlide.getParent().getParent());
		((TextView) findViewById(com.supervisorapp.agent.R.id.tvTodayDate)).setText(DateUtils.getInstance().getTodaysDate("dd", Dependencies.getLocale(this)));
		LinearLayout llToday = findViewById(com.supervisorapp.agent.R.id.llToday);
		final int height = getResources().getDisplayMetrics().heightPixels;
		frameBottomSheet.getLayoutParams().height = height
				- Utils.dpToPx(this, 92);
		frameBottomSheet.requestLayout();
		if (mBottomSheetBehavior != null) {
			mBottomSheetBehavior
					.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
						@Override
						public void onStateChanged(View bottomSheet, int newState) {
							changeRecyclerViewHeight(newState);
							setUI(newState);
						}

						@Override
						public void onSlide(View bottomSheet, float slideOffset) {
							imgSlide.setRotationX(-slideOffset * 180);
						}
					});
		}

		// Within the refresh interval only the new task count is checked instead of reloading the list
		swipeRefreshLayout.setOnRefreshListener(() -> {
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

		mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
		imgSlide.setRotationX(180);
		fabNavigation = findViewById(R.id.fabNavigation);
		fabCurrentLocation = findViewById(R.id.fabCurrentLocation);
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
		shimmerFrameLayout = findViewById(R.id.shimmer_view_container);
		shimmerFrameLayout.setAutoStart(false);
		shimmerFrameLayout.setDuration(1000);
		shimmerFrameLayout.setRepeatCount(ValueAnimator.INFINITE);
		shimmerFrameLayout.setRepeatDelay(0);
		shimmerFrameLayout.setRepeatMode(ValueAnimator.RESTART);
		shimmerFrameLayout.setBaseAlpha(0.1f);
		Bundle b = getIntent().getExtras();
		if (b != null) {
			isHistoryScreen = b.getBoolean("opened_from_home_side_menu");
			if (isHistoryScreen) {
				findViewById(R.id.llBurgerButton).setVisibility(View.GONE);
				llBack.setVisibility(View.VISIBLE);
				currentDate = b.getString("selected_date");
				Utils.setVisibility(View.GONE, rlFilterAssigned, rlFilterAccepted, rlFilterStarted, rlFilterArrived);
				Utils.setVisibility(View.VISIBLE, rlFilterCancelled, rlFilterCancelled, rlFilterSuccessful);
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
		Utils.setOnClickListener(this, imgNextTask, imgPreviousTask,
				fabNavigation, buttonNewOrder, llFilterIcon, llCloseFilters, llStatusBar, llSortingBar, llTemplateBar, rlSlide, findViewById(R.id.llBurgerButton), findViewById(R.id.llCloseMenu),
				findViewById(com.supervisorapp.agent.R.id.llProfile), findViewById(R.id.rlNotifications), tvSchedules, tvSettings, tvTutorialSideMenu,
				llEarnings, rlHippoChatFilter, tvSupport, btnCreateTaskSideMenu, btnScanTasks, findViewById(com.supervisorapp.agent.R.id.llCloseCalender), btnViewTasks, llToday, ivCalendarOverlay,
				rlFilterAssigned, rlFilterAccepted, rlFilterArrived, rlFilterStarted, rlFilterSuccessful, rlFilterCancelled, rlFilterFailed, rlSortingDistance, rlSortingTime, btnApplyFilter, rlClearStatus, rlClearSorting, rlClearTemplate,
				rlTutorialParent, tvTutorialsNext, fabCurrentLocation, rlClearKeyword, llFilter, tvTutorialSkip, btnTravelSummary, llHistory, llBack,
				findViewById(com.supervisorapp.agent.R.id.llDate),tvAgentWallet,llAvailableSideMenu,tvCapacityManagement);

		final SupportMapFragment supportMapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_map));
		supportMapFragment.getMapAsync(this);
		filters = Dependencies.getFilters(this);
		if (getFleetInfo() != null && getFleetInfo().isSequentialTask()) {
			if (filters != null && filters.getTaskSorting() != Constants.TaskSortingFilter.DEFAULT.code) {
				filters.setTaskSorting(Constants.TaskSortingFilter.DEFAULT.code);
				Dependencies.saveFilters(this, filters);
			}
			Utils.setVisibility(View.GONE, vSorting, llSortingBar, findViewById(R.id.vSortingDivider));
		}
		getTemplates();
		setStatusUI();
		setSortingUI();
		initCalendar();
		newTaskData = new NewTaskData();
		if (!checkNewTaskAvailable()) {
			loadTasksFor(currentDate, false);
		}
		startTutorialTouchListener();
		if (Prefs.with(this).getBoolean("FIRST_LOGIN", true)) {
			Prefs.with(this).save("FIRST_LOGIN", false);
			startTutorial();
		}

		if (fleetInfo != null && fleetInfo.isAppWebViewEnable()) {
			for (DynamicMenuOptions dynamicMenuOptions : fleetInfo.getApp_web_view_token()) {
				DynamicSideMenuView dynamicSideMenuView = new DynamicSideMenuView(this);
				View view = dynamicSideMenuView.render(dynamicMenuOptions);
				llDynamicMenuOptions.addView(view);
			}
		}

		Config.isPunched = fleetInfo != null && fleetInfo.isPunched();
		if (fleetInfo != null && fleetInfo.isFaceAuthenticationEnabled() && !fleetInfo.isFaceProfileImageAvailable()) {
			profileImageError();
		}
		setStrings();
		AppManager.getInstance().autoStartBackgroundEnableForDevice(this);
	}
}
