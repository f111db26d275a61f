package com.obvalin;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obvalin.activities.CreateTaskActivity;
import com.obvalin.adapter.TasksAsListAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Config;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.listener.CalenderListener;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.Filters;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.FullDayTaskData;
import com.obvalin.model.PathHistory;
import com.obvalin.model.PathHistoryData;
import com.obvalin.model.Task;
import com.obvalin.model.UniversalPojo;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;
import com.obvalin.utility.ViewUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HomeActivity extends BaseActivity implements
        OnMapReadyCallback,//callback for map object
        GoogleMap.OnMarkerClickListener,//click listener
        View.OnClickListener,
        TaskNotificationDialog.Listener,
        CompoundButton.OnCheckedChangeListener, CalenderListener {
    private final String TAG = HomeActivity.class.getName();
    private RelativeLayout llFilter;
    private View layoutSideMenu;
    private AppManager appManager;
    private TextView tvHours, tvTasks, tvMilesCovered, tvDistanceLabel;
    private ArrayList<Task> timeSortedTasksList;
    private Filters filters;
    private String currentDate;
    private FleetInfo fleetInfo;
    private FullDayTaskData fullDayTaskData;
    private ProgressBar pbTravelSummary;
    private TasksAsListAdapter tasksAdapter;
    private RelativeLayout rlTutorialParent;
    private GoogleMap googleMap;
    private FloatingActionButton fabCurrentLocation;
    private CoordinatorLayout.LayoutParams locationFabParams;
    private ImageView imgTutorialNewTaskArrow;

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
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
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
        int size = copiedList.size();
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

        stackDownCompletedTasksIn(sortedTaskList);
        renderUI(sortedTaskList);
    }

    /**
     * This method is used to sort the tasks on the basis of time {time of task arriving}
     */

    private void sortTasksAccordingToTime(ArrayList<Task> taskList) {
        Log.i("Size", "==" + taskList.size());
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
        return timeSortedTasksList;
    }

    private void updateOnDemandTasks() {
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
            for (Task task : timeSortedTasksList) {
                Constants.TaskStatus taskStatus = task.getTaskStatus();
                if (taskStatus == Constants.TaskStatus.STARTED || taskStatus == Constants.TaskStatus.ARRIVED) {
                    isStarted = true;
                    break;
                }
            }
            if (!isStarted) {
                for (Task mTask : tasks) {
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
            for (int i = 0; i < task.getFields().getCustom_field().size(); i++) {
                if (task.getFields().getCustom_field().get(i).isBeforeStart()) {
                    return true;
                }
            }
        }
        return false;
    }

    private void changeTaskStatus(final Task mTask, final int mTaskPosition, final ArrayList<Task> tasks) {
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
        if (filters != null)
            performSearch(filters.getKeyword());
        else
            renderUI(timeSortedTaskList);
    }

    private boolean isTaskCachingRequired(int status, Task task) {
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

}
