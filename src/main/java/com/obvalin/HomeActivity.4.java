package com.obvalin;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.adapter.TasksAsListAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.dialog.ProgressDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.listener.CalenderListener;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.Filters;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.FullDayTaskData;
import com.obvalin.model.NewTask;
import com.obvalin.model.NewTaskData;
import com.obvalin.model.Task;
import com.obvalin.model.offlinedatabase.RealmTask;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Toaster;
import com.obvalin.utility.Utils;

import io.realm.RealmResults;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, View.OnClickListener, TaskNotificationDialog.Listener, CompoundButton.OnCheckedChangeListener, CalenderListener {

    private final String TAG = HomeActivity.class.getName();
    private ShimmerFrameLayout shimmerFrameLayout;
    private TextView tvAssignedCount, tvAcceptedCount, tvStartedCount, tvSuccessfulCount, tvFailedCount, tvCancelledCount, tvArrivedCount;
    private Filters filters;
    private ArrayList<Task> timeSortedTasksList;
    private GoogleMap googleMap;
    private ArrayList<Marker> markerList;
    private ArrayList<Task> renderedTasks;
    private ArrayList<String> polylines;
    private String selectedDate;
    private FleetInfo fleetInfo;
    private RecyclerView recyclerView;
    private AppManager appManager;
    private Task currentTask;
    private TasksAsListAdapter tasksAdapter;
    private BottomSheetBehavior mBottomSheetBehavior;
    private TextView tvTaskTimeAndType, tvTaskAddress, tvTaskStatus;
    private FrameLayout frameBottomSheet, frameNoTask;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SwipeRefreshLayout swipeRefreshNoTask;
    private View vVerticalSeparator;
    private ImageView imgDot;
    private boolean isRefreshing;
    private String channelId;
    private long lastClickTime;
    private Boolean isHistoryScreen;
    private boolean isPullToRefreshing;
    private Marker currentMarker;
    private FullDayTaskData fullDayTaskData;
    private ProgressBar progressBar;
    private String currentDate;
    private int taskPosition;
    private NewTaskData newTaskData;
    private Button buttonNewOrder;
    private boolean isFilterEnabled;
    private AlertDialog syncAlertDialog;
    private FloatingActionButton fabCurrentLocation, fabNavigation;

    @Override
    public boolean onMarkerClick(Marker marker) {

        if (currentTask == null)
            return false;

        if (currentMarker != null) {
            currentMarker.setIcon(BitmapDescriptorFactory.fromResource(currentTask.getMarkerIcon()));
        }
        String title = marker.getTitle();
        if (renderedTasks == null)
            return false;
        int itemPosition = 0;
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
        if (itemPosition != taskPosition) {
            taskPosition = itemPosition;
            scrollTaskToPosition(false);
        }
        if (googleMap != null)
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(currentMarker.getPosition()));
        return true;
    }

    private boolean checkLocationPermissions() {
        String[] permissions = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};
        return AppManager.getInstance().askUserToGrantPermission(HomeActivity.this, permissions, Restring.getString(HomeActivity.this, R.string.please_grant_permission_location_text), 1);
    }

    // Ignores repeated hits within one second of the last accepted one
    private boolean checkHitTimer() {
        Log.e(TAG, "Hit Difference ::  " + (SystemClock.elapsedRealtime() - lastClickTime));
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return false;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }

    private void loadTasksFor(String date,
                              boolean skipLoading) {
        if (isRefreshing) {
            Log.e(TAG, "Hit in progress");
            return;
        }

        if (!checkHitTimer()) {
            Log.e(TAG, "Not Clickable");
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshNoTask.setRefreshing(false);
            return;
        }

        isRefreshing = true;
        if (date == null) {
            date = DateUtils.getInstance().getTodaysDate().split(" ")[0];
        }
        currentDate = date;
        selectedDate = date;

        setDateText(date);

        if (checkCachingStatus()) {
            isRefreshing = false;
            ProgressDialog.dismiss();
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshNoTask.setRefreshing(false);
            return;
        }

        if (!skipLoading) {
            frameBottomSheet.setVisibility(View.VISIBLE);
            frameNoTask.setVisibility(View.GONE);
            buttonNewOrder.setEnabled(false);
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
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
        if (this.isHistoryScreen) builder.add("show_history", 1);
        if (Utils.hasData(channelId)) {
            builder.add("android_channel_id", channelId);
            Toaster.info("Channel ID :: " + channelId);
        }

        RestClient.getApiInterface(this).viewTaskForDate(builder.build().getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, false) {
            @Override
            public void success(CommonResponse commonResponse) {
                isRefreshing = false;
                Dependencies.saveLastRefreshTime(HomeActivity.this, System.currentTimeMillis());
                try {
                    fullDayTaskData = commonResponse.toResponseModel(FullDayTaskData.class);
                    newTaskData.setNewTasks(fullDayTaskData.getNewTasks());
                    if (newTaskData.getNewTasks() != null) {
                        for (List<NewTask> newTasks : newTaskData.getNewTasks()) {
                            for (NewTask newTask : newTasks) {
                                newTask.setParentJobTimer(newTask.getTime_left_in_seconds());
                            }
                        }
                    }
                    appManager.setGlobalNewTaskData(newTaskData);
                    polylines.clear();
                    polylines.addAll(fullDayTaskData.getPolylines());
                    recyclerView.setVisibility(View.VISIBLE);
                    updateLatestData();

                    if (!isHistoryScreen) {
                        if (fullDayTaskData.getNewTaskCount() > 0) {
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

                    RealmOperations.saveTaskInDb(HomeActivity.this, timeSortedTasksList, currentDate);
                    appManager.updateTaskStatus(LocationUtils.getLastLatLng(HomeActivity.this));

                    if (filters != null) {
                        performSearch(filters.getKeyword());
                    } else {
                        renderUI(timeSortedTasksList);
                    }
                    updateOnDemandTasks();
                } catch (Exception e) {
                    e.printStackTrace();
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
                if (AppManager.getInstance().isCachingEnable(HomeActivity.this) && Codes.StatusCode.get(error.getStatusCode()) == Codes.StatusCode.NETWORK_ERROR) {
                    showSavedTask(currentDate);
                } else {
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
                buttonNewOrder.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                swipeRefreshNoTask.setRefreshing(false);
            }
        });
    }

    private void showSavedTask(String date) {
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
        }
    }

    private boolean checkCachingStatus() {
        try {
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

        if (isFilterEnabled && tasksList != null) {
            for (Task task : tasksList) {
                if (task.isRoutedTask()) {
                    task.setIsFilterEnabled(1);
                }
            }
        }

        setFilterStatusCounts();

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
        clearView();
        populateMarkers(tasksList);
        populatePolylines();
        if (fleetInfo != null) {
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
        changeRecyclerViewHeight(mBottomSheetBehavior.getState());
    }

    private void setTutorialTask() {
        if (timeSortedTasksList == null || timeSortedTasksList.isEmpty())
            return;
        Task task = timeSortedTasksList.get(0);
        Constants.TaskType taskType = task.getTaskType();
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
}
