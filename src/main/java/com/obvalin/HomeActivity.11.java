package com.obvalin;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.material.snackbar.Snackbar;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.listener.CalenderListener;
import com.obvalin.location.LocationFetcher;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.NewTaskData;
import com.obvalin.model.Task;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.ImageUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Toaster;
import com.obvalin.utility.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HomeActivity extends BaseActivity implements
        OnMapReadyCallback, GoogleMap.OnMarkerClickListener, View.OnClickListener,
        TaskNotificationDialog.Listener, CompoundButton.OnCheckedChangeListener, CalenderListener {

    private final String TAG = HomeActivity.class.getName();
    private SwitchCompat vFleetStatus, switchFleetStatus, switchFleetStatusNoTask;
    private SwipeRefreshLayout swipeRefreshLayout, swipeRefreshNoTask;
    private ArrayList<String> polylines;
    private Button buttonNewOrder;
    private ImageUtils imageUtils;
    private FleetInfo fleetInfo;
    private LocationFetcher locationFetcher;
    private boolean isFleetStatusInProgress;
    private String channelId;
    private Snackbar snackbar;
    private Boolean isHistoryScreen;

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
                        if (routedTasks.size() > 1 && routedTasks.get(index - 1).getIsLastRouteTask()
                                && task.getParentRouteNumber() != 0
                                && ((Integer) task.getRelated_job_indexes().get(0)) != 0) {
                            task.setRelated_job_indexes(routeStartIndexes);
                        }
                        if (task.getRelated_job_indexes() != null) {
                            // A related index of 0 starts a new route
                            if (((Integer) task.getRelated_job_indexes().get(0)) == 0) {
                                routeNumber++;
                                task.setRouteNumber(routeNumber);
                            }
                            task.setParentRouteNumber(routeNumber);
                        }
                        task.setIsFilterEnabled(0);
                        if (index == taskList.size() - 1 && task.getParentRouteNumber() != polylines.size()) {
                            polylines.remove(polylines.size() - 1);
                        }
                    } else {
                        task.setIsFilterEnabled(1);
                    }
                    routedTasks.add(task);
                }
            }
            if (Utils.hasData(routedTasks)) {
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
                for (int index = 0; index < taskGroups.size(); index++) {
                    taskGroups.set(index, getTimeSortedJobList(taskGroups.get(index)));
                }
            }
            if (!routedTasks.isEmpty()) {
                if (!isFilterEnabled) {
                    // The task before each route start is the last task of the previous route
                    for (int index = 0; index < routedTasks.size(); index++) {
                        if (routedTasks.get(index).getRelated_job_indexes() != null
                                && ((Integer) routedTasks.get(index).getRelated_job_indexes().get(0)) == 0
                                && index > 0) {
                            routedTasks.get(index - 1).setIsLastRouteTask(1);
                        }
                    }
                }
                taskGroups.add(0, routedTasks);
            }
            for (List<Task> group : taskGroups) {
                for (int index = 0; index < group.size(); index++) {
                    Task task = group.get(index);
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
        if (fleetInfo == null) {
            fleetInfo = AppManager.getInstance().getFleetInfo();
        }
        return fleetInfo;
    }

    private boolean isFilterEnabled;

    @Override
    public void onCheckedChanged(CompoundButton button, boolean enable) {
        if (cameraHandler != null && cameraRunnable != null) cameraHandler.removeCallbacks(cameraRunnable);
        if (fleetInfo == null) fleetInfo = getFleetInfo();

        if (fleetInfo != null && fleetInfo.isFaceAuthenticationEnabled()) {
            if (AppManager.getInstance().getFleetStatus(this) == enable) {
                return;
            }
            vFleetStatus.setEnabled(false);
            switchFleetStatus.setEnabled(false);
            switchFleetStatusNoTask.setEnabled(false);
            if (enable) {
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
        selectedDate = DateUtils.getInstance().getFormattedDate(resultDate, "yyyy-MM-dd");
    }

    private void updateNewTaskCount() {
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
        if (12 == requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Permission granted successfully");
            }
        }
    }

    private void fetchLocation(LocationFetcher.OnLocationChangedListener listener) {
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

    private String selectedDate;
    private Runnable cameraRunnable;
    private Handler cameraHandler;

    private void checkIdentity(String path) {
        if (isFleetStatusInProgress) {
            return;
        }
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
