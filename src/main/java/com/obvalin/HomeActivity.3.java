package com.obvalin;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sydedex.HippoConfig;
import com.sydedex.UnreadCount;
import com.obvalin.adapter.TasksAsListAdapter;
import com.obvalin.appdata.AccessControl;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Keys;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.listener.CalenderListener;
import com.obvalin.listener.OnSwipeTouchListener;
import com.obvalin.location.LocationUtils;
import com.obvalin.plugin.MyGridView;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

public class HomeActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, View.OnClickListener, TaskNotificationDialog.Listener, CompoundButton.OnCheckedChangeListener, CalenderListener {

    private final String TAG = HomeActivity.class.getName();

    private RecyclerView recyclerView;
    private View layoutMapView, layoutCalender, layoutSideMenu, layoutTravelSummary;
    private ImageView imgSlide;
    private Button btnCreateTaskSideMenu, btnApplyFilter, buttonNewOrder, btnTravelSummary;
    private TextView tvAvailable, tvSortingTime, tvSortingDistance,
            tvFilterAssigned, tvFilterAccepted, tvFilterStarted, tvFilterArrived, tvFilterSuccessful, tvFilterCancelled,
            tvFilterFailed, tvDistanceLabel, tvSchedules, tvHippoChatCount;
    private MyGridView gvCalendar;
    private ProgressBar pbLoadingCalendar;
    private String selectedDate;
    private View rlSlide;
    private DateUtils dateUtils;
    private TextView tvMonthYear;
    private RelativeLayout llFilter;
    private GoogleMap googleMap;
    private FrameLayout frameNoTask;
    private BottomSheetBehavior mBottomSheetBehavior;
    private int taskPosition, tutorialSwitch;
    private ImageView imgPreviousTask, imgNextTask, imgTutorialMenuArrow, imgTutorialCalenderArrow, imgTutorialFilterArrow, imgTutorialSlideArrow, imgTutorialTaskArrow, imgTutorialNewTaskArrow;
    private TextView tvTaskStatus, tvTutorialMenu, tvTutorialCalender, tvTutorialSwipe, tvTutorialsNext;
    private TasksAsListAdapter tasksAdapter;
    private RelativeLayout rlTutorialParent;

    private CoordinatorLayout.LayoutParams fabParams;
    private FloatingActionButton fabNavigation, fabCurrentLocation;
    private SwipeRefreshLayout swipeRefreshLayout;

    private CoordinatorLayout.LayoutParams locationFabParams;

    private void setAccessControl() {
        tvSchedules.setVisibility(AccessControl.isReadSchedule(this) ? View.VISIBLE : View.GONE);
        btnCreateTaskSideMenu.setVisibility(AccessControl.isCreateTask(this) ? View.VISIBLE : View.GONE);
    }

    private void setStrings() {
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

        tvAvailable.setText(getAppManager().isEnglishLanguage(this)
                ? Restring.getString(this, R.string.available) + " " + Utils.toCamelCase(getAppManager().callTaskas(this))
                : Restring.getString(this, R.string.available_tasks));
    }

    private void updateAdminHippoCount() {
        try {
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
                if (tutorialSwitch == 5)
                    skipTutorial();
                else
                    swipeRightTutorials();
                super.onClick();
            }
        });
    }

    private void setTutorialImageAnimation() {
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

        renderCurrentMonth();
    }


    private void setUI(int currentState) {
        switch (currentState) {
            case BottomSheetBehavior.STATE_EXPANDED:
                imgSlide.setRotationX(180);

                layoutMapView.setVisibility(View.VISIBLE);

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

    private void changeRecyclerViewHeight(int value) {
        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) swipeRefreshLayout.getLayoutParams();

        switch (value) {
            case 1:
            case 3:
                layoutTravelSummary.setVisibility(View.GONE);
                if (layoutSideMenu.getVisibility() == View.VISIBLE)
                    closeSideMenu();

                if (buttonNewOrder.getVisibility() == View.VISIBLE) {
                    marginParams.setMargins(0, 0, 0, Utils.dpToPx(this, 70));
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    marginParams.setMargins(0, 0, 0, 0);
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                recyclerView.setLayoutParams(params);

                recyclerView.setLayoutParams(marginParams);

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

                if (mBottomSheetBehavior.getPeekHeight() > Utils.dpToPx(this, 30) && layoutSideMenu.getVisibility() == View.GONE) {
                    params.height = Utils.dpToPx(this, 70);
                    recyclerView.setLayoutParams(params);

                    taskPosition = 0;
                    scrollTaskToPosition(false);

                    if (tasksAdapter != null && tasksAdapter.getItemCount() > 1 && layoutTravelSummary.getVisibility() != View.VISIBLE)
                        imgNextTask.setVisibility(View.VISIBLE);

                    if (frameNoTask.getVisibility() != View.VISIBLE && layoutTravelSummary.getVisibility() != View.VISIBLE) {
                        fabNavigation.show();
                        fabCurrentLocation.show();
                    }

                    marginParams.setMargins(0, 0, 0, 0);
                    recyclerView.setLayoutParams(marginParams);
                }

                if (layoutTravelSummary.getVisibility() == View.VISIBLE) {

                    mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30));
                    fabNavigation.hide();
                }

                break;
        }
    }

    @Override
    public void onBackPressed() {

        if (layoutSideMenu.getVisibility() == View.VISIBLE)
            closeSideMenu();
        else if (layoutCalender.getVisibility() == View.VISIBLE)
            manageCalenderVisibility(true);
        else if (llFilter.getVisibility() == View.VISIBLE)
            showFiltersLayout(false);
        else if (layoutTravelSummary.getVisibility() == View.VISIBLE)
            rlSlide.performClick();
        else if (findViewById(com.supervisorapp.agent.R.id.llBack).getVisibility() == View.VISIBLE) {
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

            if (checkLocationPermissions()) {
                try {
                    this.googleMap.setMyLocationEnabled(true);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
            setMapView();

            LatLng latLng = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);

            this.googleMap.getUiSettings().setCompassEnabled(false);
            this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            this.googleMap.setMyLocationEnabled(true);
            this.googleMap.setOnMarkerClickListener(this);
            this.googleMap.setTrafficEnabled(AppManager.getInstance().getSetting(this, Keys.Setting.TRAFFIC_ON_MAP));
            this.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(latLng)      // Sets the center of the map to location user
                    .zoom(13)                   // Sets the zoom
                    .tilt(41.25f)                // Sets the tilt of the camera
                    .build()));
        }
    }
}
