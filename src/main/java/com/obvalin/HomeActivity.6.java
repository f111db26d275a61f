package com.obvalin;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obvalin.activities.CapacityActivity;
import com.obvalin.activities.EarningsActivity;
import com.obvalin.activities.ProfileActivity;
import com.obvalin.adapter.TasksAsListAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.ProgressDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.listener.AWSUploadListener;
import com.obvalin.listener.CalenderListener;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.NewTask;
import com.obvalin.model.NewTaskData;
import com.obvalin.model.Task;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.ImageUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;
import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, View.OnClickListener, TaskNotificationDialog.Listener, CompoundButton.OnCheckedChangeListener, CalenderListener {
    private final String TAG = HomeActivity.class.getName();
    private int taskPosition;
    private FloatingActionButton fabNavigation;
    /*keep track of marker clicked */
    private Marker currentMarker;
    private BottomSheetBehavior mBottomSheetBehavior;
    private AppManager appManager;
    private ImageUtils imageUtils;
    private Task currentTask;
    private EditText etSearch;
    private TextView tvNotificationsCount, tvDate, tvDateTutorials;
    private boolean postTaskRefresh;
    private ImageView imgNextTask;
    private ImageView imgPreviousTask;
    private FloatingActionButton fabCurrentLocation;
    private LinearLayout llTemplateParent;
    private RelativeLayout rlClearKeyword, rlClearStatus, llFilter, rlClearSorting, rlClearTemplate, rlStatusArrow, rlSortingArrow, rlTemplateArrow;
    private View vStatus, vSorting;
    private ImageView ivCalendarOverlay;
    private View layoutCalender;
    private BroadcastReceiver mMessageReceiver;
    private Button btnApplyFilter;
    private View layoutTravelSummary;
    private TasksAsListAdapter tasksAdapter;
    private ArrayList<Task> timeSortedTasksList;
    private String currentDate;
    /*Runnable for updating task automatically */
    private Runnable taskRefreshRunnable;
    private Handler handler;
    private FrameLayout frameBottomSheet;
    private Boolean isHistoryScreen;
    private String selectedDate;
    private FrameLayout frameNoTask;
    private ArrayList<Task> renderedTasks;
    private RecyclerView recyclerView;
    private Button buttonNewOrder, btnViewTasks;
    private FleetInfo fleetInfo;
    private ImageView imgTickCancelled, imgTickFailed, imgTickSuccessful, imgTickAssign, imgTickAccepted, imgTickArrived, imgTickStarted;
    private ImageView imgTickDistance;
    private ImageView imgSortingTime;
    private ArrayList<Marker> markerList;
    private int TASK_REFRESH_INTERVAL;
    private View layoutSideMenu;

    @Override
    public void onTaskStatusChanged(int closeAllAlertsCode, Bundle extras) {
        if (closeAllAlertsCode == 1) {
            appManager.showNewTaskActivity();
        } else if (closeAllAlertsCode == 2 || closeAllAlertsCode == 4
                || closeAllAlertsCode == 6 || closeAllAlertsCode == 8) {
            loadTasksFor(currentDate, false);
        }
    }

    public boolean isNewTaskBtnVisible() {
        return btnViewTasks.getVisibility() == View.VISIBLE;
    }


    private void openTravelSummary() {
        manageCalenderVisibility(true);
        YoYo.with(Techniques.BounceInUp).duration(250).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                layoutTravelSummary.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.SlideOutDown).duration(200).playOn(frameNoTask);
                /*setting default behavior*/
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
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
        boolean isNothingSelected = rlClearKeyword.getVisibility() == View.GONE && rlClearStatus.getVisibility() == View.GONE && rlClearSorting.getVisibility() == View.GONE && rlClearTemplate.getVisibility() == View.GONE;
        if (isNothingSelected) {
            btnApplyFilter.setVisibility(View.GONE);
        }
    }

    private void checkForClearStatusButton() {
        boolean hide = (isHistoryScreen && (isChecked(imgTickCancelled) || isChecked(imgTickFailed) || isChecked(imgTickSuccessful))) || isChecked(imgTickAssign) || isChecked(imgTickAccepted) || isChecked(imgTickArrived) || isChecked(imgTickStarted);
        rlClearStatus.setVisibility(hide ? View.VISIBLE : View.GONE);
    }

    private void checkForClearSortingButton() {
        boolean hide = isChecked(imgTickDistance) || isChecked(imgSortingTime);
        rlClearSorting.setVisibility(hide ? View.VISIBLE : View.GONE);
    }

    private void showFiltersLayout(final boolean isShow) {
        if (isShow) {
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
                if (layoutTravelSummary.getVisibility() == View.VISIBLE) {
                    viewTasksForDate();
                    layoutTravelSummary.setVisibility(View.GONE);
                }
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
        text.setTextAppearance(this, isSelected ? R.style.CustomTextAppearance_SemiBold : R.style.CustomTextAppearance_Light);
        if (clear != null) {
            clear.setTextAppearance(this, isSelected ? R.style.CustomTextAppearance_SemiBold : R.style.CustomTextAppearance_Light);
        }
        btnApplyFilter.setVisibility(View.VISIBLE);
    }

    private void manageCalenderVisibility(final boolean isClosing) {
        YoYo.AnimationComposer com;
        if (!isClosing) {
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
            String agentId = fleetInfo.getFleet_id();
            String issueTitle = "Support Request [" + agentId + "]";
            String description = "Agent ID: " + agentId +
                    "\nAndroid: " + Dependencies.getAppVersionName(this) +
                    "\nCurrent Location: " + LocationUtils.LATITUDE + ", " + LocationUtils.LONGITUDE +
                    "\n-------------------------------\n\nISSUE: ";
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
        Transition.transitForResult(this, ProfileActivity.class, 530, data);
    }

    private void openSettingsScreen() {
        AppManager.getInstance().logFirebaseEvent("hamburger_settings");
        Bundle data = new Bundle();
        data.putParcelable(FleetInfo.class.getName(), fleetInfo);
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
        String date = DateUtils.getInstance().parseDateAs(selectedDate + " 00:00:00", "MMMM dd", Dependencies.getLocale(this), this);
        tvDate.setText(date);
        tvDateTutorials.setText(date);
    }


    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("home_refresh_data"));
    }


    @Override
    protected void onResume() {
        super.onResume();
        AppManager.getInstance().isBackgroundLocationGranted(this);
        setFleetStatus(getAppManager().getFleetStatus(this));
        if (layoutSideMenu.getVisibility() == View.VISIBLE) {
            mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30));
        }
        Log.e(TAG, HomeActivity.class.getName() + " :: onResume");
        boolean checkNewTaskAvailable = checkNewTaskAvailable();
        if (checkNewTaskAvailable) {
            getAppManager().setNewTaskAvailable(false);
            buttonNewOrder.performClick();
            postTaskRefresh = true;
        }
        if (postTaskRefresh) {
            try {
                handler.removeCallbacks(taskRefreshRunnable);
                postTaskRefresh = false;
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
        String imageByte = imageUtils.compressImageOfFaceCompare();
        if (imageByte == null) {
            Utils.snackBar(this, Restring.getString(this, R.string.could_not_read_from_source_text), findViewById(R.id.rlParent), 0);
            return;
        }
        boolean isOnDuty = AppManager.getInstance().getFleetStatus(this);
        if (!isOnDuty) {
            ProgressDialog.show(this);
            AppManager.getInstance().updateImage(this, imageByte, "face_compare_attempts", new AWSUploadListener() {
                @Override
                public void onUploaded(String imageKey) {
                    /*check the identity through the server unless face comparison uses the SDK*/
                    if (fleetInfo != null && !fleetInfo.isCompareFaceUsingSDK()) {
                        checkIdentity(imageKey);
                    } else {
                        new Thread(() -> {
                            Log.e("----------......... ", "downloading image");
                            ImageUtils.setCallbackFileDownload(fileData -> {
                                Log.e("----------......... ", "comparing start aws");
                                AppManager.getInstance().compareTwoFace(fileData, imageByte, similarity ->
                                        runOnUiThread(() -> {
                                            Log.e("----------......... ", "addFaceCompareAttempts");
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

}
