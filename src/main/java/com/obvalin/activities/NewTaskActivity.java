/*
 * Shows today's groups of new tasks, reusing the groups held in the shared AppManager when there
 * are any and otherwise fetching them from the server. populateData drops every group that holds
 * an expired task, marks each task's place in its group and its parent job ID, and splits the
 * tasks into "just now" and time-sorted lists. render turns those lists into adapter rows with
 * header rows, or closes the screen once nothing is left. refreshTaskList removes one job's group
 * after it has been handled, and onTaskStatusChanged either re-reads the shared data or fetches
 * again. The isRefreshing flag is set by refreshData and refreshTaskList and cleared at the end of
 * render.
 */
package com.obvalin.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.adapter.NewTasksAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.ProgressDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.model.FullDayTaskData;
import com.obvalin.model.NewTask;
import com.obvalin.model.NewTaskData;
import com.obvalin.model.Task;
import com.obvalin.plugin.LinearLayoutManagerWithSmoothScroller;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.List;

public class NewTaskActivity extends BaseActivity implements View.OnClickListener, TaskNotificationDialog.Listener {

    private final String TAG = NewTaskActivity.class.getName();
    /**
     * Holds the groups of tasks, each an inner list, and is kept in step with AppManager's global
     * data after every change here.
     */
    private NewTaskData newTaskData;
    private TextView tvNewTasks, tvNewTaskLabel;
    private RecyclerView rvNewTasks;
    private NewTasksAdapter newTasksAdapter;
    /**
     * Counts groups, not single tasks: a group of three linked tasks counts as one.
     */
    private int newTasksCount;
    /**
     * Set through setRefreshHome and used once by performBackAction, which then clears both
     * fields.
     */
    private String reasonRefreshHome;
    private boolean isRefreshHome;
    /**
     * Blocks refreshData from starting a second fetch until render clears it.
     */
    private boolean isRefreshing;
    private ArrayList<NewTask> allTaskList, timeSortedTasksList, latestTaskList;
    private AppManager appManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_task);
        initializeData();
    }

    /**
     * Runs from both onCreate and onNewIntent, so views, label and data are set up again whenever
     * the activity is reused.
     */
    private void initializeData() {
        appManager = getAppManager();
        rvNewTasks = findViewById(R.id.rvNewTasks);
        LinearLayoutManagerWithSmoothScroller linearLayoutManager = new LinearLayoutManagerWithSmoothScroller(NewTaskActivity.this);
        linearLayoutManager.setAutoMeasureEnabled(true);
        rvNewTasks.setLayoutManager(linearLayoutManager);
        tvNewTasks = findViewById(R.id.tvNewTasks);
        tvNewTaskLabel = findViewById(R.id.tvNewTaskLabel);
        String tvNewTaskLabelText = "";
        // In English the label joins the "new" word with the configured name for a task; render
        // later switches it to the plural form when more than one group is shown.
        if (getAppManager().isEnglishLanguage(NewTaskActivity.this)) {
            tvNewTaskLabelText = Restring.getString(NewTaskActivity.this, R.string.new_text) + " " + getAppManager().callTaskas(NewTaskActivity.this);
        } else {
            tvNewTaskLabelText = Restring.getString(NewTaskActivity.this, R.string.new_tasks);
        }
        tvNewTaskLabel.setText(tvNewTaskLabelText);
        ((LinearLayout) findViewById(R.id.llClose)).setOnClickListener(this);
        if (appManager.getGlobalNewTaskData() != null) {
            newTaskData = appManager.getGlobalNewTaskData();

            // Cached data whose group list is empty is handled like no cache and fetched with a
            // progress indicator.
            if (Utils.isEmpty(newTaskData.getNewTasks())) {
                loadTasksFor(true);
            } else {
                newTasksCount = newTaskData.getNewTasks().size();
                populateData();
            }


        } else {
            loadTasksFor(true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e(TAG, "on New Intent");
        initializeData();
    }

    /**
     * Call refresh flow
     *
     * @param showProgress : whether to show the progress or not
     */
    private void loadTasksFor(boolean showProgress) {

        // Only the text before the first space of today's date string is sent as the date.
        String todayDate = DateUtils.getInstance().getTodaysDate().split(" ")[0];
        final CommonParams commonParams = new CommonParams.Builder().add("access_token", Dependencies.getAccessToken(NewTaskActivity.this)).add("date", todayDate).build();
        RestClient.getApiInterface(this).getNewTasks(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, showProgress, false) {

            @Override
            public void success(CommonResponse commonResponse) {
                try {
                    newTaskData = commonResponse.toResponseModel(NewTaskData.class);
                    if (newTaskData.getNewTasks() != null && !newTaskData.getNewTasks().isEmpty()) {
                        for (List<NewTask> tasks : newTaskData.getNewTasks()) {
                            for (NewTask task : tasks) {
                                // Keeps the server's seconds-left value as the parent timer before
                                // populateData overwrites the task's own seconds-left with a
                                // recalculated value.
                                task.setParentJobTimer(task.getTime_left_in_seconds());
                            }
                        }
                    }
                    // Falls back to fetching the manager when the field hasn't been set yet.
                    if (appManager != null) {
                        appManager.setGlobalNewTaskData(newTaskData);
                    } else {
                        appManager = getAppManager();
                        getAppManager().setGlobalNewTaskData(newTaskData);
                    }
                    // A missing group list sets the count to zero, and render with null lists then
                    // closes the screen after 100 ms.
                    if (newTaskData.getNewTasks() == null) {
                        newTasksCount = 0;
                        render(null, null, 100, false);
                    } else {
                        newTasksCount = newTaskData.getNewTasks().size();
                        populateData();
                    }

                } catch (Exception e) {
                    // A response that can't be parsed renders empty, which closes the screen, and
                    // also shows a snackbar.
                    e.printStackTrace();
                    render(null, null, 100, false);
                    Utils.snackBar(NewTaskActivity.this, Restring.getString(NewTaskActivity.this, R.string.failed_to_parse_response), getWindow().getDecorView().findViewById(android.R.id.content), 0);
                }
            }

            @Override
            public void failure(APIError error) {
                // A failed call renders empty, so the screen closes after 100 ms.
                render(null, null, 100, false);
            }
        });
    }

    /**
     * Both lists are rebuilt from scratch on every call, so refreshTaskList always works on the
     * lists produced by the latest populate.
     */
    private void populateData() {
        try {
            timeSortedTasksList = new ArrayList<>();
            latestTaskList = new ArrayList<>();
            timeSortedTasksList.clear();
            latestTaskList.clear();
            if (newTaskData == null || Utils.isEmpty(newTaskData.getNewTasks())) {
                newTasksCount = 0;
            } else {
                ArrayList<List<NewTask>> alTaskIdSequence = new ArrayList<>();
                for (List<NewTask> tasks : newTaskData.getNewTasks()) {
                    // One expired task marks its whole group for removal: in a group of three
                    // whose middle task has expired, all three tasks are dropped.
                    boolean isAnyTaskExpired = false;
                    for (NewTask task : tasks) {
                        // Recalculates the remaining seconds through AppManager, and the expiry
                        // check below reads the result.
                        task.setTime_left_in_seconds(getAppManager().getTimeLeftInSeconds(task));
                        Log.e(TAG, "After Calculation :: " + task.getJob_id() + "  " + task.isTimerExpired());
                        if (task.isTimerExpired()) {
                            isAnyTaskExpired = task.isTimerExpired();
                        }
                    }
                    if (isAnyTaskExpired) {
                        alTaskIdSequence.add(tasks);
                    }
                }
                // Expired groups are collected first and removed after the loop, so the list is
                // never changed while it is being iterated.
                newTaskData.getNewTasks().removeAll(alTaskIdSequence);
                newTasksCount = newTaskData.getNewTasks().size();
                // Saves the pruned groups back so the shared data no longer holds expired groups.
                appManager.setGlobalNewTaskData(newTaskData);
            }

            if (newTaskData != null && !Utils.isEmpty(newTaskData.getNewTasks())) {


                for (int i = 0; i < newTaskData.getNewTasks().size(); i++) {

                    List<NewTask> tasks = newTaskData.getNewTasks().get(i);
                    for (int j = 0; j < tasks.size(); j++) {
                        NewTask task = tasks.get(j);
                        // A lone task is ONLY_TASK, the first of several is FIRST_TASK and the
                        // last is LAST_TASK; middle tasks get no status here. In a group of three
                        // that gives FIRST, unchanged, LAST.
                        if (tasks.size() == 1) {
                            task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.ONLY_TASK.status);
                        } else if (j == 0) {
                            task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.FIRST_TASK.status);
                        } else if (j == tasks.size() - 1) {
                            task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.LAST_TASK.status);
                        }
                        // Every task in a group gets the first task's job ID as its parent,
                        // converted to int; refreshTaskList removes rows by this value.
                        task.setParentJobID(Utils.toInt(tasks.get(0).getJob_id()));
                        // Tasks are split one by one by their just_now flag, so tasks from one
                        // group can end up in different lists.
                        if (task.getJust_now() == 1) {
                            latestTaskList.add(tasks.get(j));
                        } else {
                            timeSortedTasksList.add(tasks.get(j));
                        }
                    }
                    rvNewTasks.setVisibility(View.VISIBLE);
                }

            }
            // A delay of 100 ms is passed for the close path, and no task-detail check is done.
            render(timeSortedTasksList, latestTaskList, 100, false);

        } catch (Exception e) {
            e.printStackTrace();
            render(null, null, 100, false);
            Utils.snackBar(NewTaskActivity.this, Restring.getString(NewTaskActivity.this, R.string.failed_to_parse_response), getWindow().getDecorView().findViewById(android.R.id.content), 0);
        }
    }

    /**
     * Method will be executed if we need to refresh home page
     */
    public void setRefreshHome(String reason, boolean isRefresh) {
        this.reasonRefreshHome = reason;
        this.isRefreshHome = isRefresh;
    }

    /**
     * Render the new task list, if null or empty then finish the current screen and goes back to the homepage
     *
     * @param timeSortedTasksList  : list of time sorted new task list.
     * @param latestTaskList       : list of latest new task list
     * @param delayPerform         : How much milliseconds need to delay for performing the back action
     * @param isGetTaskDetailCheck : allow checking of task details
     */
    private synchronized void render(ArrayList<NewTask> timeSortedTasksList, ArrayList<NewTask> latestTaskList, int delayPerform, boolean isGetTaskDetailCheck) {
        try {
            Log.e(TAG, "render");
            if (newTasksCount <= 0 || (Utils.isEmpty(timeSortedTasksList) && Utils.isEmpty(latestTaskList))) {
                if (getAppManager().getGlobalNewTaskData() != null) {
                    // Clears only the group list inside the shared data object, not the object
                    // itself.
                    getAppManager().getGlobalNewTaskData().setNewTasks(null);
                }
                setResult(Activity.RESULT_OK);
                rvNewTasks.setVisibility(View.GONE);
                if (isGetTaskDetailCheck && getIntent().getBooleanExtra("is_from_home", false)) {
                    getTaskDetails();
                } else
                    new Handler().postDelayed(this::performBackAction, delayPerform);
            }

            tvNewTasks.setText(String.valueOf(newTasksCount));

            String tvNewTaskLabelText;
            // More than one group gives the plural label; in English this is the singular text
            // plus the s_word string.
            if (newTasksCount > 1) {
                if (getAppManager().isEnglishLanguage(NewTaskActivity.this)) {
                    tvNewTaskLabelText = Restring.getString(this, R.string.new_text) + " " + getAppManager().callTaskas(NewTaskActivity.this) + Restring.getString(this, R.string.s_word);
                } else {
                    tvNewTaskLabelText = Restring.getString(this, R.string.new_tasks);
                }
                tvNewTaskLabel.setText(tvNewTaskLabelText);
            } else {
                if (getAppManager().isEnglishLanguage(NewTaskActivity.this)) {
                    tvNewTaskLabelText = Restring.getString(this, R.string.new_text) + " " + getAppManager().callTaskas(NewTaskActivity.this);
                } else {
                    tvNewTaskLabelText = Restring.getString(this, R.string.new_task);
                }
                tvNewTaskLabel.setText(tvNewTaskLabelText);
            }

            allTaskList = new ArrayList<>();

            //Show Latest Tasks first

            if (latestTaskList != null && !latestTaskList.isEmpty()) {
                // A dummy header row with just_now 1 comes before the latest tasks. A dummy with
                // just_now 0 separates the time-sorted tasks, but only when latest tasks exist.
                // For 2 latest and 3 sorted tasks the rows are header1, L, L, header0, S, S, S,
                // which makes 7; with no latest tasks, the 3 sorted tasks appear with no header.
                NewTask jobIDModelObj = new NewTask();
                jobIDModelObj.setDummyTask(true);
                jobIDModelObj.setJust_now(1);
                allTaskList.add(jobIDModelObj);
                allTaskList.addAll(latestTaskList);
            }
            if (timeSortedTasksList != null && !timeSortedTasksList.isEmpty()) {
                if (latestTaskList != null && !latestTaskList.isEmpty()) {
                    NewTask jobIDModelObj = new NewTask();
                    jobIDModelObj.setDummyTask(true);
                    jobIDModelObj.setJust_now(0);
                    allTaskList.add(jobIDModelObj);
                }
                allTaskList.addAll(timeSortedTasksList);
            }
            if (!allTaskList.isEmpty()) {
                rvNewTasks.setVisibility(View.VISIBLE);
                // The adapter is created once and refreshed in place on later renders, together
                // with the current group data.
                if (newTasksAdapter == null) {
                    newTasksAdapter = new NewTasksAdapter(this, allTaskList, newTaskData);
                    rvNewTasks.setAdapter(newTasksAdapter);
                } else {
                    newTasksAdapter.refreshDataAdapterSet(rvNewTasks, allTaskList, newTaskData);
                }
            } else {
                rvNewTasks.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any failure while rendering hides the list and closes after the given delay.
            e.printStackTrace();
            rvNewTasks.setVisibility(View.GONE);
            new Handler().postDelayed(this::performBackAction, delayPerform);
        }
        // Reached after both normal and failed renders, so a later refreshData can start a new
        // fetch.
        isRefreshing = false;
    }

    /**
     * Fetches all of today's tasks, version v2, to decide how the screen closes once no new tasks
     * remain.
     */
    private void getTaskDetails() {
        CommonParams.Builder builder = new CommonParams.Builder();
        builder.add("access_token", Dependencies.getAccessToken(this));
        String date = DateUtils.getInstance().getTodaysDate().split(" ")[0];
        builder.add("date", date);
        builder.add("version", "v2");
        RestClient.getApiInterface(this).viewTaskForDate(builder.build().getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, false, false) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        ProgressDialog.dismiss();
                        FullDayTaskData fullDayTaskData;
                        try {
                            fullDayTaskData = commonResponse.toResponseModel(FullDayTaskData.class);
                            // Routed groups come first, then the plain data groups, and everything
                            // is flattened into one task list.
                            List<List<Task>> tasks = new ArrayList<>();
                            List<Task> tasksList = new ArrayList<>();
                            if (fullDayTaskData.getRouted_tasks() != null && !fullDayTaskData.getRouted_tasks().isEmpty())
                                tasks.addAll(fullDayTaskData.getRouted_tasks());
                            if (fullDayTaskData.getData() != null && !fullDayTaskData.getData().isEmpty())
                                tasks.addAll(fullDayTaskData.getData());
                            for (List<Task> list : tasks) {
                                tasksList.addAll(list);
                            }

                            // For example, routed tasks holding one group with a single taxi task
                            // that is in progress, plus no data groups, give a list of one; that
                            // task is returned to the caller inside the result intent. Two or more
                            // tasks, or any other single task, take the normal back path.
                            if (tasksList.size() == 1 && tasksList.get(0).isTaxiTask() && tasksList.get(0).isInProgress()) {
                                Bundle bundle = new Bundle();
                                bundle.putParcelable(Task.class.getName(), tasksList.get(0));
                                Intent intent = new Intent();
                                intent.putExtras(bundle);
                                setResult(Activity.RESULT_OK, intent);
                                // Finishes directly rather than through performBackAction.
                                NewTaskActivity.this.finish();
                            } else {
                                performBackAction();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            performBackAction();
                        }
                    }

                    @Override
                    public void failure(APIError error) {
                        isRefreshing = false;
                        // On failure the shared data is cleared on the singleton before closing.
                        AppManager.getInstance().setGlobalNewTaskData(null);
                        performBackAction();
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Logs the analytics event, then closes by the same path as the close button.
        getAppManager().logFirebaseEvent("action_settings_android_back");
        performBackAction();
    }

    /**
     * A requested home refresh is sent once as the home_refresh extra in the result intent, and
     * the flags are cleared afterwards. The adapter's countdown timers are cleared and the screen
     * slides down on exit.
     */
    public void performBackAction() {
        if (isRefreshHome) {
            Intent intent = new Intent(NewTaskActivity.this, HomeActivity.class);
            intent.putExtra("home_refresh", reasonRefreshHome);
            setResult(Activity.RESULT_OK, intent);
            isRefreshHome = false;
            reasonRefreshHome = null;
        }
        finish();
        if (newTasksAdapter != null)
            newTasksAdapter.clearCounterTimers();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llClose:
                performBackAction();
                break;

            default:
                break;
        }
    }

    /**
     * Does nothing while a fetch or render is still pending; render resets the flag.
     */
    public void refreshData(boolean showProgress) {
        if (!isRefreshing) {
            isRefreshing = true;
            loadTasksFor(showProgress);
        }
    }

    /**
     * Removes every row whose parent job ID equals jobID from the list chosen by isJustNow, then
     * removes the group holding a task with that job ID from the shared data. For example, with
     * groups [[10,11],[20]] and jobID 10, the rows with parent 10 are dropped, the groups become
     * [[20]] and the count becomes 1.
     */
    public void refreshTaskList(int jobID, int isJustNow, int delayPerform, boolean isGetTaskDetailCheck) {
        try {
            Log.e(TAG, "Refresh Tasklist");
            if (isJustNow == 1) {
                ArrayList<NewTask> jobIDList = new ArrayList<>();
                for (NewTask iteratorModel : latestTaskList) {
                    if (iteratorModel.getParentJobID() != jobID) {
                        jobIDList.add(iteratorModel);
                    }
                }
                latestTaskList.clear();
                if (jobIDList.size() > 0)
                    latestTaskList.addAll(jobIDList);
            } else {
                ArrayList<NewTask> jobIDList = new ArrayList<>();
                for (NewTask iteratorModel : timeSortedTasksList) {
                    if (iteratorModel.getParentJobID() != jobID) {
                        jobIDList.add(iteratorModel);
                    }
                }
                timeSortedTasksList.clear();
                if (jobIDList.size() > 0)
                    timeSortedTasksList.addAll(jobIDList);
            }

            // Provisional count, used only when there is no group data; otherwise it is recomputed
            // from the groups below.
            newTasksCount--;
            if (newTaskData != null && !Utils.isEmpty(newTaskData.getNewTasks())) {
                List<NewTask> equalIdSequence = null;
                for (List<NewTask> tasks : newTaskData.getNewTasks()) {
                    for (int j = 0; j < tasks.size(); j++) {
                        NewTask task = tasks.get(j);
                        // Compares the job ID as a string against the number's text; since the
                        // outer loop does not stop, the last group that contains a match is the
                        // one removed.
                        if (task.getJob_id().equalsIgnoreCase(String.valueOf(jobID))) {
                            equalIdSequence = tasks;
                            break;
                        }
                    }
                }
                if (equalIdSequence != null) {
                    newTaskData.getNewTasks().remove(equalIdSequence);
                    appManager.setGlobalNewTaskData(newTaskData);
                }

                newTasksCount = newTaskData.getNewTasks().size();
            }

            // Marks a refresh as in progress before render, which clears the flag at its end.
            isRefreshing = true;
            tvNewTasks.setText(String.valueOf(newTasksCount));
            render(timeSortedTasksList, latestTaskList, delayPerform, isGetTaskDetailCheck);
        } catch (Exception e) {
            e.printStackTrace();
            // Even after a failure the current lists are rendered, so an empty result still closes
            // the screen.
            isRefreshing = true;
            render(timeSortedTasksList, latestTaskList, delayPerform, isGetTaskDetailCheck);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onTaskStatusChanged(int issue, Bundle args) {
        // Status values 1 and 2 repopulate from the shared data, pruning expired groups again; any
        // other value fetches from the server without a progress indicator.
        if (issue != 1 && issue != 2) {
            refreshData(false);
        } else {
            Log.e(TAG, "onTaskStatusChanged");

            if (appManager.getGlobalNewTaskData() != null) {
                newTaskData = appManager.getGlobalNewTaskData();
                if (newTaskData == null || newTaskData.getNewTasks() == null) {
                    newTasksCount = 0;
                } else {
                    newTasksCount = newTaskData.getNewTasks().size();
                }

                populateData();
            } else
                refreshData(false);
        }
    }

}
