/*
 * Shows the tasks related to one parent task in two linked views: a map with one marker per task
 * and a bottom-sheet list, kept on the same selected position. onCreate finds the parent task from
 * the "job_id" extra and either reuses the cached related tasks or fetches them, and the map
 * callback may arrive before or after that data. Both paths feed setTaskLinkStatus and renderUI,
 * which order the tasks, build the adapter and redraw the markers. Marker taps, the next/previous
 * arrows and bottom-sheet collapses all go through taskPosition, scrollTaskToPosition and
 * onMarkerClick. Edits returned by a child screen are either refetched or merged into the current
 * list.
 */
package com.obvalin.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obvalin.R;
import com.obvalin.adapter.TasksAsListAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Keys;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.ProgressDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.Task;
import com.obvalin.plugin.LinearLayoutManagerWithSmoothScroller;
import com.obvalin.plugin.PolylineOperations;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Log;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class RelatedTaskActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, View.OnClickListener, TaskNotificationDialog.Listener {
    private ImageView imgNextTask, imgPreviousTask;
    private BottomSheetBehavior mBottomSheetBehavior;
    private ImageView ivBack;
    /**
     * parentTask is the task whose relations are shown; currentTask is the task whose marker is
     * highlighted, and it is null after clearView.
     */
    private Task parentTask, currentTask;
    /**
     * Holds the tasks in display order. The adapter, the marker list and taskPosition all index
     * into this list, so all three must change together.
     */
    private ArrayList<Task> timeSortedTasksList;
    private FrameLayout frameBottomSheet;
    private FloatingActionButton fabNavigation;
    private RecyclerView recyclerView;
    private TasksAsListAdapter tasksAdapter;
    private FleetInfo fleetInfo;
    /**
     * Index of the selected task in timeSortedTasksList. scrollTaskToPosition clamps it to the
     * adapter's range.
     */
    private int taskPosition;
    private Marker currentMarker;
    /**
     * Has one entry per task, in the same order as timeSortedTasksList. A task without coordinates
     * gets a null entry, so indexes still line up.
     */
    private ArrayList<Marker> markerList;
    /**
     * Encoded polyline strings that populatePolylines decodes and draws whenever the map is
     * redrawn.
     */
    private ArrayList<String> polylines;
    private GoogleMap googleMap;
    private AppManager appManager;
    private LinearLayout llBack;
    private TextView tvParentTaskId;

    /**
     * These ids are final fields so that onClick can use them directly as switch case labels.
     */
    private final int iNextTask = R.id.imgNextTask;
    private final int iPreviousTask = R.id.imgPreviousTask;
    private final int iSlide = R.id.rlSlide;
    private final int iBack = com.supervisorapp.agent.R.id.llBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_related_task);

        // When true, the cached related tasks are ignored and the list is always fetched again.
        boolean reloadRelatedTask = false;
        // If the lookup from the extras throws, the screen closes before any view is bound.
        try {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                parentTask = AppManager.getInstance().getCurrentTask(this, bundle.getString("job_id"));
                timeSortedTasksList = AppManager.getInstance().getRelatedTaskList(this, parentTask);
                reloadRelatedTask = bundle.getBoolean("reload_related_task");
            }
        } catch (Exception e) {
            finish();
            return;
        }

        imgNextTask = (ImageView) findViewById(iNextTask);
        imgPreviousTask = (ImageView) findViewById(iPreviousTask);
        frameBottomSheet = (FrameLayout) findViewById(R.id.frameBottomSheet);
        final ImageView imgSlide = (ImageView) findViewById(R.id.imgSlide);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(new LinearLayoutManagerWithSmoothScroller(this));
        // The bottom-sheet behavior is attached to the grandparent of the slide handle, not to the
        // handle itself.
        mBottomSheetBehavior = BottomSheetBehavior.from((FrameLayout) findViewById(iSlide).getParent().getParent());

        int height = getResources().getDisplayMetrics().heightPixels;
        // The sheet fills the screen height less 92dp. For example, on a 2000px screen at 3x
        // density it gets 2000 - 276 = 1724px.
        frameBottomSheet.getLayoutParams().height = height - Utils.dpToPx(RelatedTaskActivity.this, 92f);
        frameBottomSheet.requestLayout();
        if (mBottomSheetBehavior != null) {
            mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View view, int i) {
                    changeRecyclerViewHeight(i);
                }

                @Override
                public void onSlide(View view, float v) {
                    // Flips the arrow in step with the drag. An offset of 1 (expanded) gives 180
                    // degrees and an offset of 0 (collapsed) gives none.
                    imgSlide.setRotationX((float) (180 * v));
                    Log.i("Offset", v + "");
                }
            });
            // The sheet starts expanded, so the callback applies the tall list layout as soon as
            // the state changes.
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }

        fabNavigation = (FloatingActionButton) findViewById(R.id.fabNavigation);
        ivBack = (ImageView) findViewById(R.id.ivBack);
        llBack = findViewById(iBack);
        Utils.setOnClickListener(this, imgNextTask, imgPreviousTask, fabNavigation, findViewById(iSlide), llBack);
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_map)).getMapAsync(this);
        tvParentTaskId = findViewById(R.id.tvTaskId);
        tvParentTaskId.setText(parentTask.getJob_id());
        appManager = AppManager.getInstance();
        // The cache is used only when this was not a forced reload, the cache is not empty, and
        // its size equals the parent's related job count. For example, a count of 4 with 3 cached
        // tasks triggers a fetch.
        if (!reloadRelatedTask && timeSortedTasksList.size() > 0 && timeSortedTasksList.size() == parentTask.getRelated_job_count()) {
            setTaskLinkStatus(timeSortedTasksList);
        } else {
            loadTasksFor();
        }
    }

    /**
     * Resizes the list and shows or hides the map controls to match the sheet state. While the
     * sheet is expanded or being dragged, the list is 554dp tall and the navigation button and
     * arrows are hidden.
     */
    private void changeRecyclerViewHeight(int state) {
        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
        switch (state) {
            case BottomSheetBehavior.STATE_DRAGGING:
            case BottomSheetBehavior.STATE_EXPANDED:
                params.height = Utils.dpToPx(this, 554f);
                recyclerView.setLayoutParams(params);
                fabNavigation.setVisibility(View.GONE);
                imgNextTask.setVisibility(View.GONE);
                imgPreviousTask.setVisibility(View.GONE);
                break;
            case BottomSheetBehavior.STATE_SETTLING:
                fabNavigation.setVisibility(View.GONE);
                break;
            // Collapsing shrinks the list to 70dp and returns the selection to the first task
            // without moving the camera.
            case BottomSheetBehavior.STATE_COLLAPSED:
                params.height = Utils.dpToPx(this, 70f);
                recyclerView.setLayoutParams(params);
                taskPosition = 0;
                scrollTaskToPosition(false);
                fabNavigation.show();
                imgNextTask.setVisibility(View.VISIBLE);
                imgPreviousTask.setVisibility(View.VISIBLE);
                break;
            case BottomSheetBehavior.STATE_HIDDEN:
                break;
            default:
        }
    }

    @Override
    public void onBackPressed() {

        Transition.exit(this);
    }


    @Override
    public void onMapReady(final GoogleMap googleMap) {
        this.googleMap = googleMap;
        if (googleMap != null) {
            // My-location is turned on only when the permission helper reports the permissions as
            // granted. A SecurityException is logged instead of crashing.
            if (checkLocationPermissions()) {
                try {
                    this.googleMap.setMyLocationEnabled(true);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
            this.googleMap.getUiSettings().setCompassEnabled(false);
            this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            this.googleMap.setOnMarkerClickListener(this);
            this.googleMap.setTrafficEnabled(AppManager.getInstance().getSetting(this, Keys.Setting.TRAFFIC_ON_MAP));
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            setMapView();
            LatLng latLng = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);
            // Starts centred on the stored device coordinates at zoom 13 with a 41.25 degree tilt.
            // moveToCurrentPosition animates back to this same view.
            CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(13).tilt(41.25f).build();
            this.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            // Draws markers here in case the task list was loaded before the map was ready.
            // populateMarkers returns early while googleMap is null.
            populateMarkers();
            populatePolylines();
        }
    }

    private void setMapView() {
        if (googleMap != null) {
            // A style value of 0 uses the default map with dark text and a dark back icon. Any
            // other value loads the dark raw style and switches both to white.
            if (appManager.getMapStyleApp(this) == 0) {
                googleMap.setMapStyle(null);
                tvParentTaskId.setTextColor(ContextCompat.getColor(this, R.color.black));
                ivBack.setImageResource(R.drawable.ic_go_back_black);
            } else {
                MapStyleOptions mapStyleOptions = MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_black);
                googleMap.setMapStyle(mapStyleOptions);
                tvParentTaskId.setTextColor(ContextCompat.getColor(this, R.color.white));
                ivBack.setImageResource(R.drawable.ic_go_back_white);
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (currentMarker != null) {
            // The previous marker gets its normal icon back before currentTask is replaced, so the
            // icon matches the task that was selected.
            currentMarker.setIcon(BitmapDescriptorFactory.fromResource(currentTask.getMarkerIcon()));
        }
        String jobId = marker.getTitle();
        int position = 0;
        for (Task task : timeSortedTasksList) {
            if (task.getJob_id().equals(jobId)) {
                currentTask = task;
                break;
            }
            position++;
        }
        // A loop that finds no matching title leaves position equal to the list size, so the
        // position falls back to the first task.
        if (position >= timeSortedTasksList.size()) {
            position = 0;
        }
        currentMarker = marker;
        marker.setIcon(BitmapDescriptorFactory.fromResource(currentTask.getSelectedMarkerIcon()));
        // Scrolls the list only when the index has changed. scrollTaskToPosition calls this method
        // again after setting taskPosition, so the two methods do not keep calling each other.
        if (position != taskPosition) {
            taskPosition = position;//move recyclerview to position
            scrollTaskToPosition(false);
        }
        if (googleMap != null) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(currentMarker.getPosition()));
        }
        // Returning true consumes the tap, so the map does not run its default behavior of showing
        // the info window and centering on the marker.
        return true;
    }

    private boolean checkLocationPermissions() {
        String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // Asks for coarse and fine location with request code 1 and reports whether they are
        // already available.
        return AppManager.getInstance().askUserToGrantPermission(this, permissions, Restring.getString(this, R.string.please_grant_permission_location_text), 1);
    }

    /**
     * Fetches the parent's related tasks using the access token, the pickup-delivery relationship
     * and the job id. A parsed response goes to setTaskLinkStatus.
     */
    private void loadTasksFor() {
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("pickup_delivery_relationship", parentTask.getPickupDeliveryRelationship())
                .add("job_id", parentTask.getJob_id())
                .build();
        RestClient.getApiInterface(this).getRelatedTask(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>((BaseActivity) this, true, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                try {
                    Task[] tasks;
                    tasks = (Task[]) commonResponse.toResponseModel(Task[].class);
                    setTaskLinkStatus(Arrays.asList(tasks));
                } catch (Exception e) {
                    e.printStackTrace();
                    RelatedTaskActivity.this.render(null);
                    Utils.snackBar(RelatedTaskActivity.this, Restring.getString(RelatedTaskActivity.this, R.string.failed_to_parse_response),
                            getWindow().getDecorView().findViewById(android.R.id.content), 0);
                }
            }

            @Override
            public void failure(APIError error) {
                RelatedTaskActivity.this.render(null);
            }
        });
    }

    //sort the list by time for sequential tasks and set the link status of each task
    private void setTaskLinkStatus(List<Task> tasks) {
        timeSortedTasksList = new ArrayList<>();
        boolean isTimeBoundTask = AppManager.getInstance().getFleetInfo().isSequentialTask();
        if (isTimeBoundTask) {
            tasks = getTimeSortedJobList(tasks);
        }

        for (int i = 0; i < tasks.size(); i++) {
            Task task = tasks.get(i);

            // Link status marks where each task sits in the chain. A single task is ONLY_TASK;
            // with three tasks the statuses are FIRST, NONE, LAST.
            if (tasks.size() == 1) {
                task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.ONLY_TASK.status);
            } else if (i == 0) {
                task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.FIRST_TASK.status);
            } else if (i == tasks.size() - 1) {
                task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.LAST_TASK.status);
            } else {
                task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.NONE.status);
            }

            timeSortedTasksList.add(task);
        }
        tasksAdapter = new TasksAsListAdapter(this, timeSortedTasksList, false);
        recyclerView.setAdapter(tasksAdapter);
        renderUI(timeSortedTasksList);
    }

    /**
     * Puts every task that is not a delivery into the pickup group, sorts each group by its parsed
     * time, and places all pickups before all deliveries whatever their times.
     */
    private ArrayList<Task> getTimeSortedJobList(List<Task> taskArrayList) {
        ArrayList<Task> pickupTaskList = new ArrayList<>();
        ArrayList<Task> deliveryTaskList = new ArrayList<>();
        ArrayList<Task> timeSortedTasksList = new ArrayList<>();
        for (Task task : taskArrayList) {
            if (task.getTaskType() == Constants.TaskType.DELIVERY) {
                deliveryTaskList.add(task);
            } else {
                pickupTaskList.add(task);
            }
        }

        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Dependencies.getDateAndTimeFormat(this), Locale.ENGLISH);

        if (!pickupTaskList.isEmpty()) {
            Collections.sort(pickupTaskList, new Comparator<Task>() {
                @Override
                public int compare(Task task1, Task t2) {
                    try {
                        // A time that fails to parse makes the pair compare as equal.
                        // Collections.sort is stable, so such tasks keep their incoming order.
                        return simpleDateFormat.parse(task1.getTimeOfTaskForSorting(RelatedTaskActivity.this)).compareTo(simpleDateFormat.parse(t2.getTimeOfTaskForSorting(RelatedTaskActivity.this)));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        return 0;
                    }
                }
            });
            timeSortedTasksList.addAll(pickupTaskList);
        }

        if (!deliveryTaskList.isEmpty()) {
            Collections.sort(deliveryTaskList, new Comparator<Task>() {
                @Override
                public int compare(Task task1, Task t2) {
                    try {
                        return simpleDateFormat.parse(task1.getTimeOfTaskForSorting(RelatedTaskActivity.this)).compareTo(simpleDateFormat.parse(t2.getTimeOfTaskForSorting(RelatedTaskActivity.this)));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        return 0;
                    }
                }
            });
            timeSortedTasksList.addAll(deliveryTaskList);
        }

        return timeSortedTasksList;
    }

    /**
     * Returns only the tasks not yet completed, in display order, as a new list.
     */
    public ArrayList<Task> getParentTaskList() {
        ArrayList<Task> taskList = new ArrayList<>();
        for (Task task : timeSortedTasksList) {
            if (!task.isCompleted()) {
                taskList.add(task);
            }
        }
        return taskList;
    }

    private void moveToCurrentPosition() {
        if (googleMap != null) {
            LatLng latLng = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);
            CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(13).tilt(41.25f).build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * A null list closes the screen. Otherwise the map is wiped and redrawn, and the first marker
     * is selected if that task has coordinates.
     */
    private void renderUI(ArrayList<Task> tasks) {
        if (tasks == null) {
            finish();
            return;
        }
        frameBottomSheet.setVisibility(View.VISIBLE);
        clearView();
        populateMarkers();
        populatePolylines();

        if (markerList != null && !markerList.isEmpty() && markerList.get(0) != null) {
            onMarkerClick(markerList.get(0));
        }
    }

    private void populatePolylines() {
        if (googleMap == null) {
            return;
        }
        if (polylines != null && !polylines.isEmpty()) {
            for (String locationEncoded : polylines) {
                if (locationEncoded == null) {
                    continue;
                }
                List<LatLng> decodedPath = PolylineOperations.decode(locationEncoded);
                // Skips strings that are null or decode to no points. Each remaining path is drawn
                // as its own 8px geodesic line in the accent color.
                if (decodedPath == null || decodedPath.size() <= 0) {
                    continue;
                }
                PolylineOptions poly = new PolylineOptions().width(8).color(ContextCompat.getColor(this, R.color.accent)).geodesic(true);
                for (int i = 0; i < decodedPath.size(); i++) {
                    poly.add(decodedPath.get(i));
                }

                googleMap.addPolyline(poly);
            }
        }
    }

    /**
     * Clears every marker and line from the map and drops the selection, so no stale marker
     * reference survives the redraw that follows.
     */
    private void clearView() {
        if (googleMap != null) {
            googleMap.clear();
        }
        currentTask = null;
        currentMarker = null;
    }

    private void populateMarkers() {
        if (googleMap == null || timeSortedTasksList == null) {
            return;
        }
        markerList = new ArrayList<>();
        // Rebuilds the marker list from scratch on every call, so its indexes always match the
        // current task order.
        for (Task j : timeSortedTasksList) {
            if (j.getLatLng() != null) {
                MarkerOptions markerOptions = new MarkerOptions().position(j.getLatLng()).title(j.getJob_id()).snippet(j.getJobAddress()).icon(BitmapDescriptorFactory.fromResource(j.getMarkerIcon()));
                Marker marker = googleMap.addMarker(markerOptions);
                markerList.add(marker);
            } else {
                // The null entry keeps the marker list aligned with the task list for a task that
                // has no coordinates.
                markerList.add(null);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case iNextTask:
                // Steps the selection one way and lets scrollTaskToPosition clamp it and zoom the
                // map.
                taskPosition++;
                scrollTaskToPosition(true);
                break;
            case iPreviousTask:
                taskPosition--;
                scrollTaskToPosition(true);
                break;
            case iSlide:
                // Toggles between expanded and collapsed. Any state other than expanded, such as
                // settling, is treated as collapsed and so expands.
                mBottomSheetBehavior.setState(mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED ? BottomSheetBehavior.STATE_COLLAPSED : BottomSheetBehavior.STATE_EXPANDED);
                break;
            case iBack:
                Transition.exit(this);
                break;
            case R.id.fabNavigation:
                // Opens turn-by-turn navigation only when the selected task has coordinates;
                // otherwise a snack bar says no location was found.
                if (currentTask != null && currentTask.getLatLng() != null) {
                    Utils.openNavigationApp(this, currentTask.getLatLng());
                } else {
                    Utils.snackBar(this, Restring.getString(this, R.string.no_location_found), 0);
                }
        }
    }

    /**
     * Clamps taskPosition to 0 through itemCount - 1 and shows each arrow only when there is a
     * task in that direction. For example, with 3 items a next tap taking the position to 3 is set
     * back to 2 and the next arrow is hidden.
     */
    private void scrollTaskToPosition(boolean isZoomToMap) {
        Log.i("Position", taskPosition + "");
        if (tasksAdapter != null && timeSortedTasksList != null) {
            if (taskPosition <= 0) {
                taskPosition = 0;
                imgPreviousTask.setVisibility(View.GONE);
            } else {
                imgPreviousTask.setVisibility(View.VISIBLE);
            }
            int itemCount = tasksAdapter.getItemCount();
            if (taskPosition >= itemCount) {
                taskPosition = itemCount - 1;
            }

            if (taskPosition >= itemCount - 1) {
                imgNextTask.setVisibility(View.GONE);
            } else {
                imgNextTask.setVisibility(View.VISIBLE);
            }

            try {
                recyclerView.scrollToPosition(taskPosition);
                if (markerList == null) {
                    return;
                }
                Marker marker = markerList.get(taskPosition);
                // A different marker at the new position is selected through onMarkerClick.
                // Otherwise, only when zoom is requested, the task is made current and the camera
                // returns to the device location.
                if (marker != null && (currentMarker == null || !currentMarker.getTitle().equals(marker.getTitle()))) {
                    onMarkerClick(marker);
                } else {
                    if (timeSortedTasksList != null && isZoomToMap) {
                        currentTask = timeSortedTasksList.get(taskPosition);
                        if (currentMarker != null) {
                            currentMarker.setIcon(BitmapDescriptorFactory.fromResource(currentTask.getMarkerIcon()));
                            // Any non-null previous marker gets its normal icon back and is then
                            // replaced by this position's marker, which may be null.
                            currentMarker = marker;
                        }
                        moveToCurrentPosition();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // appManager is assigned in onCreate, so onCreate must have run past its early-exit paths
        // before this call.
        appManager.resume(this);
    }

    @Override
    protected void onPause() {
        Utils.hideSoftKeyboard(this);
        super.onPause();
    }

    @Override
    public void onTaskStatusChanged(int requestType, Bundle bundle) {
        // Shows progress while the related tasks are fetched again from the server.
        ProgressDialog.show(RelatedTaskActivity.this);
        loadTasksFor();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Result code 507 can both trigger a server reload and carry edited tasks, so both
                // are applied when present.
                case 507:
                    Bundle bundle = data.getExtras();
                    boolean reloadTasksList = false;
                    if (bundle != null) {
                        reloadTasksList = bundle.getBoolean("reload_tasks_list", false);
                    }
                    if (reloadTasksList) {
                        onTaskStatusChanged(0, null);
                    }
                    if (bundle != null) {
                        updateTaskOffline(bundle.getParcelableArrayList(Task.class.getName()));
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Merges each returned task into the first listed task with the same job id; returned tasks
     * with no match are ignored. The list is then reordered, the link statuses are recomputed for
     * the new order, the adapter is refreshed and the map is redrawn.
     */
    private void updateTaskOffline(ArrayList<Task> taskArrayList) {
        if (taskArrayList == null) {
            return;
        }
        if (timeSortedTasksList == null) {
            return;
        }

        for (Task updatedTask : taskArrayList) {
            for (int i = 0; i < timeSortedTasksList.size(); i++) {
                Task task = timeSortedTasksList.get(i);
                if (Utils.assign(updatedTask.getJob_id()).equals(Utils.assign(task.getJob_id()))) {
                    task.absorb(updatedTask);
                    break;
                }
            }
        }
        stackDownCompletedTasksIn(timeSortedTasksList);
        for (int i = 0; i < timeSortedTasksList.size(); i++) {
            Task task = timeSortedTasksList.get(i);
            if (timeSortedTasksList.size() == 1) {
                task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.ONLY_TASK.status);
            } else if (i == 0) {
                task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.FIRST_TASK.status);
            } else if (i == timeSortedTasksList.size() - 1) {
                task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.LAST_TASK.status);
            } else {
                task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.NONE.status);
            }
        }
        updateTaskLists();
        renderUI(timeSortedTasksList);
    }


    private void updateTaskLists() {

        // Only refreshes the existing adapter, which shares timeSortedTasksList, so changes made
        // to that list in place appear without building a new adapter.
        Log.i("updateTaskList", "==" + timeSortedTasksList);
        if (tasksAdapter != null) {
            tasksAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Moves completed tasks to the end and keeps the relative order of both groups, for example [A
     * done, B, C done] becomes [B, A, C]. The order is left unchanged when routing is enabled.
     */
    private void stackDownCompletedTasksIn(ArrayList<Task> taskArrayList) {
        if (appManager.isRoutingEnabled(this)) {
            return;
        }

        ArrayList<Task> completedTaskList = new ArrayList<>();
        for (Task task : taskArrayList) {
            if (task.isCompleted()) {
                completedTaskList.add(task);
            }
        }
        taskArrayList.removeAll(completedTaskList);
        taskArrayList.addAll(completedTaskList);
    }

    /**
     * Returns the chosen job id and whether it may be edited to the screen that started this one,
     * then closes this screen.
     */
    public void showTaskDetails(boolean isEditable, String job_id) {
        Bundle bundleResult = new Bundle();
        bundleResult.putBoolean("is_task_editable", isEditable);
        bundleResult.putString("job_id", job_id);
        Intent resultIntent = new Intent();
        resultIntent.putExtras(bundleResult);
        setResult(RESULT_OK, resultIntent);
        Transition.exit(RelatedTaskActivity.this);
    }
}
