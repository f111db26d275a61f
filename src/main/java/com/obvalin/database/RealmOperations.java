/*
 * Keeps a Realm store of offline driver work: task JSON, queued media and custom-field changes,
 * table cells and intended status changes. It also pushes that store to the server.
 * syncPendingTask posts each pending task's collected changes and deletes the task's rows as each
 * response comes back. Once every task response has arrived, sendCustomField sends each queued
 * RealmCustomFields row, uploading files first where needed, and deletes the row when its response
 * returns. refreshTasksFragment then closes the dialog and hands control back to the calling
 * activity. Progress is tracked through the static dialog and totalHitCounts, both set at the
 * start of syncPendingTask, so that method must begin every sync.
 */
package com.obvalin.database;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.activities.TaxiActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.DataSyncingDialog;
import com.obvalin.listener.AWSUploadListener;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.CustomField;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.Task;
import com.obvalin.model.TaskHistory;
import com.obvalin.model.UniversalPojo;
import com.obvalin.model.offlinedatabase.PendingActions;
import com.obvalin.model.offlinedatabase.RealmCustomFields;
import com.obvalin.model.offlinedatabase.RealmTask;
import com.obvalin.model.offlinedatabase.RealmTaskStatuses;
import com.obvalin.model.subtask.RealmSubTasks;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.io.File;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class RealmOperations {
    /**
     * Created by showSyncDialog and updated from the network and Realm callbacks in both sync
     * stages; it must exist before any of those callbacks call setProgress.
     */
    private static DataSyncingDialog dataSyncingDialog = null;
    private static final String TAG = RealmOperations.class.getName();
    /**
     * Denominator for the progress bar, set at the start of each sync to queued custom-field rows
     * plus pending tasks. With 3 pending tasks and 5 field rows it is 8, so after the three task
     * responses the bar shows (int)(3/8*100) = 37.
     */
    private static int totalHitCounts;
    /**
     * Reset to false when a sync starts, then set by refreshTasksFragment to whether any task row
     * is still pending; on logout a true value stops the logout call.
     */
    public static boolean syncingFail;

    /**
     * Every method here opens its Realm through this call. Realm.init runs each time, and the
     * configuration deletes the whole database when the schema needs migration, so a schema change
     * drops all unsynced offline data instead of failing.
     */
    public static Realm getRealmInstance(final Context context) {
        Realm.init(context);
        RealmConfiguration config = new RealmConfiguration.Builder()
                .deleteRealmIfMigrationNeeded()
                .build();
        return Realm.getInstance(config);
    }

    /**
     * Upserts by taskId. An existing row gets the task's toString output, which the readers below
     * parse back as JSON, and is flagged pending. A missing row is created through insertTaskInDb,
     * also pending. Either way syncPendingTask will pick the task up.
     */
    public static void updateRealmDatabase(Context context, Task mTask) {
        Realm realm = getRealmInstance(context);
        RealmTask task = realm.where(RealmTask.class).equalTo("taskId", mTask.getJob_id()).findFirst();
        Log.i("Task", "==" + mTask.toString());
        if (task != null) {
            realm.beginTransaction();
            task.setTask(mTask.toString());
            task.setPending(true);
            realm.commitTransaction();
        } else {
            insertTaskInDb(context, mTask);
        }
    }

    /**
     * Rewrites the stored JSON only when a row for the job already exists and leaves the pending
     * flag as it was. A null task or a missing row does nothing.
     */
    public static void updateTaskIfExist(Context context, Task mTask) {
        if (mTask == null) return;
        Realm realm = getRealmInstance(context);
        RealmTask task = realm.where(RealmTask.class).equalTo("taskId", mTask.getJob_id()).findFirst();
        if (task != null) {
            realm.beginTransaction();
            task.setTask(mTask.toString());
            realm.commitTransaction();
        }
    }

    public static Task getTaskViaId(Context context, String taskId) {
        Realm realm = getRealmInstance(context);
        RealmTask task = realm.where(RealmTask.class).equalTo("taskId", taskId).findFirst();
        // Returns null when no row has this taskId; otherwise Gson rebuilds the Task from the
        // stored JSON string.
        return (task == null) ? null : new Gson().fromJson(task.getTask(), Task.class);
    }

    /**
     * Builds the list shown as tasks related to mTask. It parses every stored task, keeps the
     * incomplete ones in mTask's group (getParentTaskList), then orders and labels them
     * (getLinkTaskStatus). It returns null when the store is empty. On any exception it returns
     * whatever tList held at that point, which may be null.
     */
    public static ArrayList<Task> getRelatedTask(Context context, Task mTask) {
        Realm realm = getRealmInstance(context);
        ArrayList<Task> tList = null;
        FleetInfo fleetInfo = AppManager.getInstance().getFleetInfo();
        RealmResults<RealmTask> tasks;
        tasks = realm.where(RealmTask.class).findAll();
        if (Utils.isEmpty(tasks)) {return null;}
        try {
            JSONObject parent = new JSONObject();
            JSONArray array = new JSONArray();
            // Each stored string goes through JSONObject first, so one malformed row throws and
            // aborts the whole list.
            for (RealmTask task1 : tasks) {
                array.put(new JSONObject(task1.getTask()));
                android.util.Log.i("realm task", "==" + task1.getTask());
            }
            parent.put("data", array);
            Type listType = new TypeToken<ArrayList<Task>>(){}.getType();
            // The array is wrapped under "data" and read back out before Gson turns it into an
            // ArrayList<Task> through the TypeToken.
            tList = new Gson().fromJson((parent.getJSONArray("data")).toString(), listType);
            tList = getParentTaskList(tList, mTask);
            tList = getLinkTaskStatus(context, fleetInfo, tList);
        } catch (Exception e) {e.printStackTrace();}
        return tList;
    }

    /**
     * Filters to incomplete tasks in the same group as mTask. A routed mTask keeps every routed
     * task. Otherwise the kept tasks are those whose pickupDeliveryRelationship equals mTask's,
     * ignoring case; this needs mTask's value to be non-null. mTask itself is kept when it is
     * incomplete.
     */
    private static ArrayList<Task> getParentTaskList(ArrayList<Task> list, Task mTask) {
        ArrayList<Task> arrayList = new ArrayList<>();
        if (list == null || list.isEmpty()) return arrayList;
        if (mTask.isRoutedTask()) {
            for (Task task : list) if (task.isRoutedTask() && !task.isCompleted()) arrayList.add(task);
        } else {
            for (Task task : list)
                if (mTask.getPickupDeliveryRelationship().equalsIgnoreCase(task.getPickupDeliveryRelationship())) {
                    if (!task.isCompleted()) arrayList.add(task);
                }
        }
        return arrayList;
    }

    /**
     * Orders tasks into linked groups and sets each task's line status, mutating the list it is
     * given. Example: A(rel x), B(rel y), C(rel x) and routed R give groups [R], [A,C], [B]. The
     * statuses are R ONLY, A FIRST, C LAST, B ONLY, and the result is [R, A, C, B].
     */
    private static ArrayList<Task> getLinkTaskStatus(Context context, FleetInfo fleetInfo, ArrayList<Task> taskArrayList) {
        if (taskArrayList == null || taskArrayList.isEmpty()) return taskArrayList;
        if (fleetInfo != null) {
            // With the active-task fleet setting, completed tasks are dropped before grouping.
            if (fleetInfo.isActiveTask()) {
                ArrayList<Task> tempList = new ArrayList<>();
                for (Task task : taskArrayList) if (task.isCompleted()) tempList.add(task);
                if (!tempList.isEmpty()) taskArrayList.removeAll(tempList);
            }
        }
        ArrayList<Task> routedTasks = new ArrayList<>();
        ArrayList<List<Task>> linkedTaskList = new ArrayList<>();
        ArrayList<Task> sortedTaskList = new ArrayList<>();

        for (Task task : taskArrayList) {
            if (task.isRoutedTask()) routedTasks.add(task);
        }
        // Routed tasks are pulled out by job id so that the relationship grouping below sees only
        // non-routed tasks; each routed task removes only the first entry with its id.
        if (Utils.hasData(routedTasks)) {
            for (Task task : routedTasks) {
                for (int i = 0; i < taskArrayList.size(); i++) {
                    if (task.getJob_id().equals(taskArrayList.get(i).getJob_id())) {
                        taskArrayList.remove(i);
                        break;
                    }
                }
            }
        }

        // Terminates because each pass removes at least the seed task at index 0, which always
        // matches its own relationship id. Groups therefore follow the order in which each
        // relationship first appears.
        while (!taskArrayList.isEmpty()) {
            Task task = taskArrayList.get(0);
            String relationshipId = task.getPickupDeliveryRelationship();
            List<Task> tasks = new ArrayList<>();
            for (Task linkTask : taskArrayList) {
                if (linkTask.getPickupDeliveryRelationship().equalsIgnoreCase(relationshipId)) {
                    tasks.add(linkTask);
                }
            }
            if (!tasks.isEmpty()) linkedTaskList.add(tasks);
            if (!tasks.isEmpty()) {
                for (Task task2 : tasks) {
                    for (int i = 0; i < taskArrayList.size(); i++) {
                        if (task2.getJob_id().equals(taskArrayList.get(i).getJob_id())) {
                            taskArrayList.remove(i);
                            break;
                        }
                    }
                }
            }
        }

        // Only the sequential-task fleet setting time-sorts each group; without it, group members
        // stay in stored order.
        if (fleetInfo != null && fleetInfo.isSequentialTask()) {
            for (int i = 0; i < linkedTaskList.size(); i++) {
                List<Task> task = linkedTaskList.get(i);
                task = getTimeSortedJobList(context, task);
                linkedTaskList.set(i, task);
            }
        }

        // Routed tasks form one group placed first, in their stored order, whatever the fleet
        // setting.
        if (!routedTasks.isEmpty()) linkedTaskList.add(0, routedTasks);
        for (List<Task> tasks : linkedTaskList) {
            for (int i = 0; i < tasks.size(); i++) {
                Task task = tasks.get(i);
                // A group of one is ONLY_TASK. Otherwise the first entry is FIRST_TASK, the last
                // is LAST_TASK, and every middle entry is NONE, so a group of three yields FIRST,
                // NONE, LAST.
                if (tasks.size() == 1) task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.ONLY_TASK.status);
                else if (i == 0) task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.FIRST_TASK.status);
                else if (i == tasks.size() - 1)task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.LAST_TASK.status);
                else task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.NONE.status);
                sortedTaskList.add(task);
            }
        }
        return sortedTaskList;
    }

    /**
     * Returns non-delivery tasks sorted by time, followed by delivery tasks sorted by time. A
     * pickup at 10:00 therefore still precedes a delivery at 09:00. A time that fails to parse
     * makes the comparator return 0, so that pair keeps its relative order under the stable sort.
     */
    private static ArrayList<Task> getTimeSortedJobList(Context context, List<Task> taskList) {
        ArrayList<Task> timeTaskList = new ArrayList<>();
        ArrayList<Task> deliveryTasks = new ArrayList<>();
        ArrayList<Task> asapTaskList = new ArrayList<>();
        for (Task task : taskList) {
            if (task.getTaskType() == Constants.TaskType.DELIVERY) deliveryTasks.add(task);
            else timeTaskList.add(task);
        }
        // One formatter serves both comparators. It uses the user's date-time pattern with an
        // English locale, so parsing does not depend on the device language.
        SimpleDateFormat sdf = new SimpleDateFormat(
                Dependencies.getDateAndTimeFormat(context), Locale.ENGLISH);
        if (!timeTaskList.isEmpty()) {
            Collections.sort(timeTaskList, (task1, task2) -> {
                try {
                    return sdf.parse(task1.getTimeOfTaskForSorting(context))
                            .compareTo(sdf.parse(task2
                                    .getTimeOfTaskForSorting(context)));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return 0;
            });
            asapTaskList.addAll(timeTaskList);
        }
        if (!deliveryTasks.isEmpty()) {
            Collections.sort(deliveryTasks, (task1, task2) -> {
                try {
                    return sdf.parse(task1.getTimeOfTaskForSorting(context))
                            .compareTo(sdf.parse(task2
                                    .getTimeOfTaskForSorting(context)));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return 0;
            });
            asapTaskList.addAll(deliveryTasks);
        }
        return asapTaskList;
    }

    /**
     * Creates a new pending row holding the task JSON, job id, relationship and date string; any
     * exception is printed and not rethrown.
     */
    private static void insertTaskInDb(Context context, Task mTask) {
        Realm realm = getRealmInstance(context);
        try {
            RealmTask task = new RealmTask();
            task.setTask(mTask.toString());
            task.setPending(true);
            task.setPickupDeliveryRelationship(mTask.getPickupDeliveryRelationship());
            task.setTaskId(mTask.getJob_id());
            task.setDate(mTask.getDateAsString());
            realm.beginTransaction();
            realm.copyToRealm(task);
            realm.commitTransaction();
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Queues one media change for sendCustomField. insertId is a fresh UUID, sent as app_id and
     * matched against the server's reply to delete the row. serverInsertId holds the caller's id,
     * which update and delete requests send as "id". Field labels are copied only when a field is
     * given.
     */
    public static void insertImage(Context context, CustomField field, String type, String jobId, String imagePath, String appInsertId, String caption) {
        RealmCustomFields image = new RealmCustomFields();
        image.setJobId(Utils.assign(jobId));
        image.setType(type);
        image.setData(imagePath);
        image.setInsertId(UUID.randomUUID().toString());
        image.setServerInsertId(appInsertId);
        image.setCaption(caption);
        if (field != null) {
            image.setLabel(field.getLabel());
            image.setParentLabel(field.getParentLabel());
            image.setChildLabel(field.getChildLabel());
        }
        Realm realm = getRealmInstance(context);
        realm.beginTransaction();
        realm.copyToRealm(image);
        realm.commitTransaction();

    }

    /**
     * Behaves as a toggle on the file path. If a row with this path is still queued, removing it
     * cancels the unsent change. Otherwise a new row is queued with the caller's type, which
     * decides how sendCustomField sends it, and with insertId stored as the server id.
     */
    public static void deleteImage(Context context, String imagePath, CustomField field, String type, String jobId, String insertId){
        Realm realm = getRealmInstance(context);
        RealmCustomFields customImage = realm.where(RealmCustomFields.class).equalTo("data", imagePath).findFirst();
        if (customImage != null) {
            realm.beginTransaction();
            customImage.deleteFromRealm();
            realm.commitTransaction();
        } else {
            insertImage(context,field,type,jobId,imagePath,insertId, "");
        }
    }

    /**
     * Same queueing as insertImage, but without a caption.
     */
    public static void insertAudio(Context context, CustomField field, String type, String jobId, String audioPath, String appInsertId) {
        RealmCustomFields audio = new RealmCustomFields();
        audio.setJobId(Utils.assign(jobId));
        audio.setType(type);
        audio.setData(audioPath);
        audio.setInsertId(UUID.randomUUID().toString());
        audio.setServerInsertId(appInsertId);
        if (field != null) {
            audio.setLabel(field.getLabel());
            audio.setParentLabel(field.getParentLabel());
            audio.setChildLabel(field.getChildLabel());
        }
        Realm realm = getRealmInstance(context);
        realm.beginTransaction();
        realm.copyToRealm(audio);
        realm.commitTransaction();

    }

    /**
     * Same path toggle as deleteImage, applied to audio rows.
     */
    public static void deleteAudio(Context context,String audioPath, CustomField field, String type, String jobId, String appInsertId) {
        Realm realm = getRealmInstance(context);
        RealmCustomFields customAudio = realm.where(RealmCustomFields.class).equalTo("data", audioPath).findFirst();
        if (customAudio != null) {
            realm.beginTransaction();
            customAudio.deleteFromRealm();
            realm.commitTransaction();
        } else {
            insertAudio(context,field,type,jobId,audioPath,appInsertId);
        }
    }

    /**
     * Removes at most one queued row for the job whose type begins with "signature_image", which
     * covers both the added and updated types, then queues the new signature. Repeated edits
     * before a sync therefore replace the earlier one rather than stacking.
     */
    public static void updateSignature(Context context, String type, String jobId, String signaturePath, String appInsertId) {
        Realm realm = getRealmInstance(context);
        RealmCustomFields customImage = realm.where(RealmCustomFields.class).equalTo("jobId", jobId).beginsWith("type", "signature_image").findFirst();
        if (customImage != null) {
            realm.beginTransaction();
            customImage.deleteFromRealm();
            realm.commitTransaction();
        }
        insertImage(context, null, type, jobId, signaturePath, appInsertId,"");
    }

    /**
     * Replaces one table cell keyed by job, label, row and col. The delete and the insert commit
     * in separate transactions.
     */
    public static void updateSubTask(Context context, String label, String jobId, String value, String row, String col) {
        Realm realm = getRealmInstance(context);
        RealmSubTasks subTask = realm.where(RealmSubTasks.class).equalTo("jobId", jobId).equalTo("label", label).equalTo("row", row).equalTo("col", col).findFirst();
        if (subTask != null) {
            realm.beginTransaction();
            subTask.deleteFromRealm();
            realm.commitTransaction();
        }
        insertSubTask(context, label, jobId, value, row, col);
    }

    /**
     * Stamps the cell with the current time in yyyy-MM-dd HH:mm:ss; getTableData later sends it
     * with that timestamp.
     */
    private static void insertSubTask(Context context, String label, String jobId, String value, String row, String col) {
        RealmSubTasks subTask = new RealmSubTasks();
        subTask.setJobId(Utils.assign(jobId));
        subTask.setLabel(label);
        subTask.setValue(value);
        subTask.setRow(row);
        subTask.setCol(col);
        subTask.setTimestamp(DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss"));
        Realm realm = getRealmInstance(context);
        realm.beginTransaction();
        realm.copyToRealm(subTask);
        realm.commitTransaction();
    }

    /**
     * Second sync stage, reached from syncPendingTask once every task response is in. Every queued
     * field row is dispatched at once. Each completion, whether a response, a failure or an upload
     * error, advances a shared counter. The counter that reaches the row count triggers
     * refreshTasksFragment.
     */
    private static void sendCustomField(final Activity context, final boolean doNext, final String reason) {
        Realm realm = getRealmInstance(context);
        RealmResults<RealmCustomFields> customFields = realm.where(RealmCustomFields.class).findAll();
        if (customFields != null && customFields.size() > 0) {
            // One-element arrays let the nested class and callbacks update these counts, since
            // captured locals must be effectively final.
            final int[] toatlSize = {customFields.size()};
            final int[] counter = {0};
            Log.i(TAG,"Total Custom Fields :: " + toatlSize[0]);
            // The task responses already counted before this stage. With totalHitCounts 8 and 5
            // field rows this is 3, so after 2 field completions the bar reads (int)(5/8*100) =
            // 62.
            final int nonImagesHitCount = (totalHitCounts - toatlSize[0]);

            class UpdateRealm{
                /**
                 * Counts one completion and deletes the row whose insertId or serverInsertId
                 * equals the returned id. A null or empty id still counts but deletes nothing, so
                 * that row stays queued for the next sync.
                 */
                void updateRealmCustomField(final String insertId) {
                    try {
                        getRealmInstance(context).executeTransactionAsync((Realm transactionRealm) -> {

                            // The increment runs inside the async transaction, and the success and
                            // error callbacks read it afterwards. Both paths advance progress, so
                            // one failed delete cannot stop the stage from finishing.
                            counter[0]++;
                            if (Utils.hasData(insertId)) {
                                RealmCustomFields customFieldDelete = transactionRealm.where(RealmCustomFields.class).equalTo("insertId", insertId).or().equalTo("serverInsertId", insertId).findFirst();
                                if (customFieldDelete != null) {
                                    customFieldDelete.deleteFromRealm();
                                    Log.e(TAG, "Delete 1 Realm :: Exit :: "+insertId);
                                }else {
                                    Log.e(TAG, "Not Found 1 Realm :: Exit :: "+insertId);
                                    // When no row matches and the id ends in ".0", the suffix is
                                    // stripped and the lookup retried; "42.0" is tried again as
                                    // "42".
                                    if (insertId.endsWith(".0")) {
                                        String localInsertId = insertId.substring(0, (insertId.length() - 2));
                                        RealmCustomFields customFieldLocal = transactionRealm.where(RealmCustomFields.class).equalTo("insertId", localInsertId).or().equalTo("serverInsertId", localInsertId).findFirst();
                                        if (customFieldLocal != null) {
                                            customFieldLocal.deleteFromRealm();
                                            Log.e(TAG, "Delete 2 Realm :: Exit :: "+localInsertId);
                                        }else {
                                            Log.e(TAG, "Not Found 2 Realm :: Exit :: "+localInsertId);
                                        }
                                    }
                                }
                            }
                        }, new Realm.Transaction.OnSuccess() {
                            @Override
                            public void onSuccess() {
                                Log.e(TAG, "Realm Success");
                                int sum = nonImagesHitCount + counter[0];
                                dataSyncingDialog.setProgress((int) (((double)sum/(double)totalHitCounts)*100));
                                if (counter[0] >= toatlSize[0]) refreshTasksFragment(context, doNext, reason);
                            }
                        }, new Realm.Transaction.OnError() {
                            @Override
                            public void onError(Throwable error) {
                                Log.e(TAG, "Realm Error :: "+ error.getMessage());
                                int sum = nonImagesHitCount + counter[0];
                                dataSyncingDialog.setProgress((int) (((double)sum/(double)totalHitCounts)*100));
                                if (counter[0] >= toatlSize[0]) refreshTasksFragment(context, doNext, reason);
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            final UpdateRealm updateRealm = new UpdateRealm();

            // One resolver serves every request in this stage. Its success path picks the id from
            // appId, then from a string data payload, then from the parsed UniversalPojo's
            // inserted id.
            ResponseResolver<CommonResponse> customFieldResolver = new ResponseResolver<CommonResponse>(context) {
                @Override
                public void success(CommonResponse response) {
                    try {
                        String insertId = response.getAppId();
                        if(Utils.isEmpty(insertId)){
                            if(response.getDataObject() instanceof String){
                                insertId = response.getData();
                            }else {
                                insertId = response.toResponseModel(UniversalPojo.class).getInsertedID();
                            }
                        }
                        Log.e(TAG, "Api Success Insert ID :: "+ insertId);
                        updateRealm.updateRealmCustomField(insertId);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void failure(APIError error) {
                    try {
                        UniversalPojo universalPojo = error.toResponseModel(UniversalPojo.class);
                        String insertId = error.getAppId();
                        Log.e(TAG, "Api Failure Insert ID :: "+ insertId);
                        updateRealm.updateRealmCustomField(insertId);
                        if (universalPojo != null) {
                            if (context != null) {
                                if (universalPojo.isJobRemoved()) {
                                    Utils.snackBar(context, error.getMessage());
                                }
                            }
                        }
                    }catch (Exception e){ e.printStackTrace(); }
                }
            };

            for (RealmCustomFields object : customFields) {
                final RealmCustomFields realmObject = object;
                // Row values are read into finals here so that the upload callbacks, which run
                // later, use this row's data.
                final String path = realmObject.getData();
                final String jobID = realmObject.getJobId();

                // custom_field_label comes from Utils.assign over the parent label and label.
                // Further down, item_label sends the row's own label and child_label its child
                // label.
                final String label = Utils.assign(realmObject.getParentLabel(),realmObject.getLabel());
                final String type = realmObject.getType();
                final String caption = realmObject.getCaption();

                String childLabel = realmObject.getChildLabel();
                String parentLabel = realmObject.getLabel();

                Log.e(TAG, type+" Api Inserted ID :: "+realmObject.getInsertId());


                // Held in an array because it is assigned inside the anonymous upload listeners.
                final MultipartParams[] params = {null};
                switch (type) {
                    // Newly added images and signatures are uploaded to the acknowledgement_images
                    // folder. The resulting URL then goes to addTaskDetails, with the local
                    // insertId as app_id so that the reply can be matched.
                    case "image_added":
                    case "signature_image_added":
                        AppManager.getInstance().updateImage(context, path, "acknowledgement_images", new AWSUploadListener() {
                            @Override
                            public void onUploaded(String url) {
                                params[0] = new MultipartParams.Builder()
                                        .add("access_token", Dependencies.getAccessToken(context))
                                        .add("type", type)
                                        .add("job_id", jobID)
                                        .add("extra_fields", caption)
                                        .add("image", url)
                                        .add("app_id", realmObject.getInsertId())
                                        .add("lat", LocationUtils.getLATITUDE(context))
                                        .add("lng", LocationUtils.getLONGITUDE(context))
                                        .build();
                                RestClient.getApiInterface(context).addTaskDetails(params[0].getMap()).enqueue(customFieldResolver);
                            }

                            @Override
                            public void onError(String error) {
                                Log.e(TAG, "On Upload Error ::"+error);
                                // An upload error counts the row with a null id, which leaves it
                                // queued.
                                updateRealm.updateRealmCustomField(null);
                            }
                        });
                        break;
                    // An updated signature is uploaded and then sent to updateTaskDetail with the
                    // stored server id as "id", so that the server replaces the existing record.
                    case "signature_image_updated":
                        AppManager.getInstance().updateImage(context, path, "acknowledgement_images", new AWSUploadListener() {
                            @Override
                            public void onUploaded(String url) {
                                params[0] = new MultipartParams.Builder()
                                        .add("access_token", Dependencies.getAccessToken(context))
                                        .add("type", type)
                                        .add("text", "")
                                        .add("job_id", jobID)
                                        .add("id", realmObject.getServerInsertId())
                                        .add("image", url)
                                        .add("lat", LocationUtils.getLATITUDE(context))
                                        .add("lng", LocationUtils.getLONGITUDE(context))
                                        .build();
                                RestClient.getApiInterface(context).updateTaskDetail(params[0].getMap()).enqueue(customFieldResolver);
                            }

                            @Override
                            public void onError(String error) {
                                Log.e(TAG, "On Upload Error ::"+error);
                                updateRealm.updateRealmCustomField(null);
                            }
                        });
                        break;
                    // Audio is uploaded to the task_audios folder and its URL posted as custom_url
                    // through updateCustomFields.
                    case "audio_added":
                        AppManager.getInstance().updateImage(context, path, "task_audios", new AWSUploadListener() {
                            @Override
                            public void onUploaded(String url) {
                                params[0] = new MultipartParams.Builder()
                                        .add("access_token", Dependencies.getAccessToken(context))
                                        .add("job_id", jobID)
                                        .add("custom_field_label", label)
                                        .add("custom_url", url)
                                        .add("type", type)
                                        .add("app_id", realmObject.getInsertId())
                                        .add("child_label",childLabel)
                                        .add("item_label",parentLabel)
                                        .build();

                                RestClient.getApiInterface(context).updateCustomFields(params[0].getMap()).enqueue(customFieldResolver);
                            }

                            @Override
                            public void onError(String error) {
                                Log.e(TAG, "On Upload Error ::"+error);
                                updateRealm.updateRealmCustomField(null);
                            }
                        });
                        break;
                    case "custom_field_doc_added":
                    case "custom_field_image_added":
                        // Documents go to the task_docs folder and images to task_images. The
                        // document request additionally carries is_doc = 1; the two requests are
                        // otherwise identical.
                        AppManager.getInstance().updateImage(context, path, type.equals("custom_field_doc_added") ? "task_docs" : "task_images", new AWSUploadListener() {
                            @Override
                            public void onUploaded(String url) {
                            if(type.equals("custom_field_doc_added"))
                                    params[0] = new MultipartParams.Builder()
                                            .add("access_token", Dependencies.getAccessToken(context))
                                            .add("custom_field_label", label)
                                            .add("job_id", jobID)
                                            .add("is_doc", 1)
                                            .add("captions", caption)
                                            .add("app_id", realmObject.getInsertId())
                                            .add("lat", LocationUtils.getLATITUDE(context))
                                            .add("lng", LocationUtils.getLONGITUDE(context))
                                            .add("custom_url", url)
                                            .add("child_label",childLabel)
                                            .add("item_label",parentLabel)
                                            .build();
                            else
                                    params[0] = new MultipartParams.Builder()
                                            .add("access_token", Dependencies.getAccessToken(context))
                                            .add("custom_field_label", label)
                                            .add("job_id", jobID)
                                            .add("captions", caption)
                                            .add("app_id", realmObject.getInsertId())
                                            .add("lat", LocationUtils.getLATITUDE(context))
                                            .add("lng", LocationUtils.getLONGITUDE(context))
                                            .add("custom_url", url)
                                            .add("child_label",childLabel)
                                            .add("item_label",parentLabel)
                                            .build();
                                RestClient.getApiInterface(context).updateCustomFields(params[0].getMap()).enqueue(customFieldResolver);
                            }

                            @Override
                            public void onError(String error) {
                                Log.e(TAG, "On Upload Error ::"+error);
                                updateRealm.updateRealmCustomField(null);
                            }
                        });
                        break;

                    // A deleted image needs no upload; only the stored server id is sent to
                    // deleteTaskDetail.
                    case "image_deleted":
                        CommonParams commonParams = new CommonParams.Builder()
                                .add("access_token", Dependencies.getAccessToken(context))
                                .add("type", "image_deleted")
                                .add("job_id", jobID)
                                .add("id", realmObject.getServerInsertId())
                                .add("lat", LocationUtils.getLATITUDE(context))
                                .add("lng", LocationUtils.getLONGITUDE(context))
                                .build();
                        RestClient.getApiInterface(context).deleteTaskDetail(commonParams.getMap()).enqueue(customFieldResolver);
                        break;
                    // A "delete" row sends the stored path as data and the type as status, without
                    // any upload.
                    case "delete":
                        params[0] = new MultipartParams.Builder()
                                .add("access_token", Dependencies.getAccessToken(context))
                                .add("custom_field_label", label)
                                .add("data", path)
                                .add("job_id", jobID)
                                .add("status", type)
                                .add("app_id", realmObject.getInsertId())
                                .add("lat", LocationUtils.getLATITUDE(context))
                                .add("lng", LocationUtils.getLONGITUDE(context))
                                .add("child_label",childLabel)
                                .add("item_label",parentLabel)
                                .build();
                        RestClient.getApiInterface(context).updateCustomFields(params[0].getMap()).enqueue(customFieldResolver);
                        break;
                    // Any other type posts the file at the stored path directly as the multipart
                    // part custom_image, without the separate upload step.
                    default:
                        params[0] = new MultipartParams.Builder()
                                .add("access_token", Dependencies.getAccessToken(context))
                                .add("custom_field_label", label)
                                .add("job_id", jobID)
                                .addFile("custom_image", new File(path))
                                .add("captions", caption)
                                .add("app_id", realmObject.getInsertId())
                                .add("lat", LocationUtils.getLATITUDE(context))
                                .add("lng", LocationUtils.getLONGITUDE(context))
                                .add("child_label",childLabel)
                                .add("item_label",parentLabel)
                                .build();
                        RestClient.getApiInterface(context).updateCustomFields(params[0].getMap()).enqueue(customFieldResolver);
                        break;
                }
            }
        } else {
            // With no rows queued, the bar jumps to 100 and the sync finishes at once.
            dataSyncingDialog.setProgress(100);
            refreshTasksFragment(context, doNext, reason);
        }
    }


    /**
     * Replaces any open sync dialog with a new one showing the message, on the UI thread. When
     * called on the UI thread it runs immediately; from another thread it is queued. Its button
     * listener does nothing.
     */
    private static void showSyncDialog(final String message, final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dataSyncingDialog != null) dataSyncingDialog.dismiss();
                dataSyncingDialog = new DataSyncingDialog.Builder(activity)
                        .message(message)
                        .button(R.string.ok_text)
                        .listener((buttonId, bundle) -> {
                        }).build();
                dataSyncingDialog.show();
            }
        });
    }


    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one; the dismissal follows 300 ms later.
     */
    private static void dissmisAlertDialog() {
        if (dataSyncingDialog != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dataSyncingDialog.dismiss();
                }
            }, 300);
        }
    }

    /**
     * Entry point of a sync. It loads pending tasks, resets syncingFail and fixes totalHitCounts,
     * then posts each task's offline changes. The last task response, success or failure, starts
     * sendCustomField. With no pending tasks it goes straight to refreshTasksFragment, so queued
     * field rows are not sent on that path.
     */
    public static void syncPendingTask(final Activity activity, final boolean doNext, final String reason) {
        final ArrayList<Task> list = getPendingTasks(activity);
        syncingFail = false;
        final ArrayList<String> jobList = new ArrayList<>();
        totalHitCounts = getTotalHitCount(activity);

        if (Utils.hasData(list)) {

            String message = Restring.getString(activity,R.string.syncing_in_progress_please_wait_for_while);
            showSyncDialog(message, activity);
            final int[] toatlSize = {list.size()};
            final int[] counter = {0};
            // Each task gets one request whose data holds status changes, changed custom fields,
            // offline notes, barcodes and table cells. Building it also writes the chosen values
            // into the task's fields in memory.
            for (final Task task : list) {
                try {
                    JSONObject mJsonObj = new JSONObject();
                    mJsonObj.put("statuses", getChangedStatusesArray(activity,task.getJob_id()));
                    mJsonObj.put("custom_field", getUpdatableCustomFields(task));
                    mJsonObj.put("notes", getNotes(task));
                    mJsonObj.put("barcode", getBarcodes(task));
                    mJsonObj.put("tb_custom_field", getTableData(activity, task));
                    Log.i("pendingData", "==" + mJsonObj);
                    CommonParams mCommonParams = new CommonParams.Builder()
                            .add("access_token", Dependencies.getAccessToken(activity))
                            .add("fleet_id", Dependencies.getFleetId(activity))
                            .add("job_id", task.getJob_id())
                            .add("data", mJsonObj)
                            .build();
                    RestClient.getApiInterface(activity).updateOfflineData(mCommonParams.getMap())
                            .enqueue(new ResponseResolver<CommonResponse>(activity) {
                                @Override
                                public void success(CommonResponse response) {
                                    try {
                                        // Clears the task's sync flags and stores its JSON. The
                                        // task row, sub-tasks, pending actions and statuses are
                                        // then removed under the job id the server returns.
                                        updateCustomFieldStatus(activity, task);
                                        UniversalPojo universalPojo = response.toResponseModel(
                                                UniversalPojo.class);
                                        deleteTaskFromRealm(activity, universalPojo.getJob_id());
                                        jobList.add(universalPojo.getJob_id());
                                        counter[0]++;
                                        double percentage = ((double)counter[0]/(double)totalHitCounts)*100;
                                        dataSyncingDialog.setProgress((int)percentage);
                                        // When the response status is TASK_DELETED, the server's
                                        // message is shown; the task is still counted and removed
                                        // locally like any other success.
                                        if (Codes.StatusCode.get(response.getStatus()) == Codes.StatusCode.TASK_DELETED) {
                                            Utils.snackBar(activity, response.getMessage(),
                                                    Toast.LENGTH_SHORT);
                                        }
                                        if (counter[0] >= toatlSize[0]) sendCustomField(activity, doNext, reason);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }

                                @Override
                                public void failure(APIError error) {
                                    // A failed task is only counted. Its row stays pending, so
                                    // isPending reports it and a later sync retries it.
                                    counter[0]++;
                                    dataSyncingDialog.setProgress((int) (((double)counter[0]/(double)totalHitCounts)*100));
                                    if (counter[0] >= toatlSize[0]) sendCustomField(activity, doNext, reason);
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else refreshTasksFragment(activity, doNext, reason);

    }


    /**
     * Marks every top-level custom field, and each child item of conditional dropdowns and
     * checkboxes, as neither needing sync nor update, then saves the task JSON back if its row
     * exists.
     */
    private static void updateCustomFieldStatus(Activity activity, Task task) {
        if (task.hasCustomFields()) {
            for (CustomField customField : task.getFields().getCustom_field()) {
                customField.setNeedsSync(false);
                customField.setNeedsUpdate(false);
                if(customField.getData_type().equals("Conditional-Dropdown")||customField.getData_type().equals("Conditional-Checkbox")){
                    if(Utils.hasData(customField.getChildItemList())) {
                        for(int j=0; j<customField.getChildItemList().size(); j++) {
                            ArrayList<CustomField> list= customField.getChildItemList().get(j).getItems();
                            for(CustomField cf:list){
                                cf.setNeedsUpdate(false);
                                cf.setNeedsSync(false);
                            }
                        }
                    }
                }

            }
            updateTaskIfExist(activity, task);
        }
    }

    /**
     * Returns the tasks flagged pending, parsed the same way as getRelatedTask. When none are
     * flagged, or on any error, it returns null.
     */
    private static ArrayList<Task> getPendingTasks(Activity context) {
        try {
            Realm realm = getRealmInstance(context);
            RealmResults<RealmTask> tasks;
            tasks = realm.where(RealmTask.class).equalTo("isPending", true).findAll();
            if (tasks != null && tasks.size() > 0) {
                JSONObject parent = new JSONObject();
                JSONArray array = new JSONArray();
                for (RealmTask task : tasks) {
                    array.put(new JSONObject(task.getTask()));
                    Log.i("realm task", "==" + task.getTask());
                }
                parent.put("data", array);
                Type listType = new TypeToken<ArrayList<Task>>() {
                }.getType();
                return new Gson().fromJson((parent.getJSONArray("data")).toString(), listType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Lists this job's recorded status changes in query order, skipping those whose intended
     * status is NONE. Each entry carries the status, the coordinates, the timestamp and the
     * reason.
     */
    private static JSONArray getChangedStatusesArray(Context activity,String jobId) {

        JSONArray statusArray = new JSONArray();
        Realm realm = getRealmInstance(activity);
        RealmResults<PendingActions> statusList = realm.where(
                PendingActions.class).equalTo("jobId", jobId).findAll();
        if (statusList != null && statusList.size() > 0) {
            for (PendingActions statusData : statusList) {
                try {
                    if (statusData.getIntendedStatus() != Constants.TaskStatus.NONE.value) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("job_status", statusData.getIntendedStatus());
                        jsonObject.put("latitude", statusData.getLatitude());
                        jsonObject.put("longitude", statusData.getLongitude());
                        jsonObject.put("timestamp", statusData.getTimeStamp());
                        jsonObject.put("reason", statusData.getReason());
                        statusArray.put(jsonObject);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }
        return statusArray;
    }

    /**
     * Collects the non-media custom fields to send. Audio, image and document types are skipped
     * because sendCustomField handles them from their own rows. A field is included when it is
     * shown and either needs sync or belongs to a completed task and needs update.
     */
    private static JSONArray getUpdatableCustomFields(Task task) {
        JSONArray customFieldArray = new JSONArray();
        boolean needsUpdate;
        try {
            if (task.hasCustomFields()) {
                for (CustomField customField : task.getFields().getCustom_field()) {
                    Log.i("need Sync", "" + customField.isNeedsSync());
                    if (Utils.isOrEqualTo(customField.getData_type(), "Audio", "Image", "Document", "DocumentWithExpiry")) {
                        continue;
                    }
                    needsUpdate = customField.isShow() && (customField.isNeedsSync() || (task.isCompleted() && customField.needsUpdate()));
                    if (needsUpdate) {
                        // The value is chosen through nested Utils.assign calls over the updated
                        // value, the fleet data and the original data, and is then written back as
                        // fleet data.
                        String data = Utils.assign(customField.getUpdatedValue(), Utils.assign(customField.getFleet_data(), customField.getData()));
                        JSONObject fieldItem = new JSONObject();
                        fieldItem.put("custom_field_label", Utils.assign(customField.getParentLabel(),customField.getLabel()));
                        fieldItem.put("data", data);
                        fieldItem.put("timestamp", customField.getUpdatedTimestamp());
                        customField.setFleet_data(data);
                        customFieldArray.put(fieldItem);
                    }

                    // Children of conditional fields are checked only when the parent has fleet
                    // data. Because that was just set above, a parent sent in this pass enables
                    // its children in the same pass.
                    if(customField.getData_type().equals("Conditional-Dropdown")||customField.getData_type().equals("Conditional-Checkbox")){
                        if(Utils.hasData(customField.getFleet_data())) {
                            for(int j = 0; j<customField.getChildItemList().size(); j++) {
                                ArrayList<CustomField> list = customField.getChildItemList().get(j).getItems();
                                for(CustomField cField:list) {
                                    if (Utils.isOrEqualTo(cField.getData_type(), "Audio", "Image", "Document", "DocumentWithExpiry")) {
                                        continue;
                                    }
                                    needsUpdate = cField.isShow() && (cField.isNeedsSync() || (task.isCompleted() && cField.needsUpdate()));
                                    if (needsUpdate) {
                                        JSONObject fieldItem = new JSONObject();
                                        String parent = Utils.assign(cField.getParentLabel(),cField.getLabel());
                                        String data = Utils.assign(cField.getUpdatedValue(), Utils.assign(cField.getFleet_data(), cField.getData()));
                                        fieldItem.put("data", data);
                                        fieldItem.put("custom_field_label", parent);
                                        fieldItem.put("child_label",cField.getChildLabel());
                                        fieldItem.put("item_label",cField.getLabel());

                                        cField.setFleet_data(data);
                                        cField.setNeedsUpdate(false);
                                        customFieldArray.put(fieldItem);
                                    }
                                }
                            }
                        }
                    }
                }
                Log.i("customFieldArray", "" + customFieldArray);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return customFieldArray;
    }

    /**
     * Ends a sync after closing the dialog. For the home screen or a logout, it records whether
     * tasks remain pending and then either logs out (only when nothing is pending) or refreshes
     * home data. The two task screens receive the pending state on their UI thread. Any other
     * activity gets only the dismissal.
     */
    private static void refreshTasksFragment(Activity activity, boolean doNext, final String reason) {
        dissmisAlertDialog();
        if (activity instanceof HomeActivity || "logout".equals(reason)) {
            syncingFail = isPending(activity);
            // Reached for HomeActivity with any reason, so reason must be non-null on that path.
            if(reason.equalsIgnoreCase("logout")) {
                if(!syncingFail)
                performLogoutAction(activity);
            }else{
                AppManager.getInstance().refreshHomeData(activity, "home_refresh_realm_sync");
            }
        } else if (activity instanceof TaxiActivity) {
            TaxiActivity taxiActivity = (TaxiActivity) activity;
            taxiActivity.runOnUiThread(() -> taxiActivity.performChangeTaskStatus(doNext, reason, isPending(activity)));
        } else if (activity instanceof TaskDetailsActivity) {
            TaskDetailsActivity detailActivity = (TaskDetailsActivity) activity;
            detailActivity.runOnUiThread(() -> detailActivity.performChangeTaskStatus(doNext, reason, isPending(activity)));
        }
    }

    /**
     * Calls the logout endpoint and invalidates the local session only on success; a failure
     * leaves the session as it was.
     */
    private static void performLogoutAction(Activity activity){
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .build();
        RestClient.getApiInterface(activity).fleetLogout(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity,true,true) {
            @Override
            public void success(CommonResponse commonResponse) {
                AppManager.getInstance().invalidateSession(activity, false);
            }
            @Override
            public void failure(APIError error) { }
        });
    }

    /**
     * Any task row still flagged pending makes this true. A Realm error also returns true, which
     * blocks the logout in refreshTasksFragment.
     */
    public static boolean isPending(Context context) {
        boolean isPending = false;
        try {
            Realm realm = getRealmInstance(context);
            RealmTask task = realm.where(RealmTask.class).equalTo("isPending", true).findFirst();
            Log.i("Pending", "==" + task);
            if (task != null) isPending = true;
        }catch (Exception e){
            e.printStackTrace();
            isPending = true;
        }
        return isPending;
    }

    interface myInterface {
        void run();
    }


    /**
     * Removes the task row and its sub-tasks, pending actions and task statuses in one
     * transaction; queued RealmCustomFields rows are left for sendCustomField. An exception is
     * printed and the finally block still commits, keeping the deletions made before it.
     */
    private static void deleteTaskFromRealm(Context context, String jobId) {
        Realm realm = getRealmInstance(context);

        try {
            realm.beginTransaction();
            RealmTask task = realm.where(RealmTask.class).equalTo("taskId", jobId).findFirst();
            task.deleteFromRealm();

            //delete subTask
            RealmResults<RealmSubTasks> subTasksList = realm.where(RealmSubTasks.class).equalTo("jobId", jobId).findAll();
            subTasksList.deleteAllFromRealm();

            RealmResults<PendingActions> pendingActionList = realm.where(PendingActions.class).equalTo("jobId", jobId).findAll();
            pendingActionList.deleteAllFromRealm();

            RealmResults<RealmTaskStatuses> realmTaskStatusesList = realm.where(RealmTaskStatuses.class).equalTo("taskId", jobId).findAll();
            realmTaskStatusesList.deleteAllFromRealm();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            realm.commitTransaction();
        }
    }

    /**
     * Selects text notes added, updated or deleted offline, recognised by "offline" in their id.
     * Added notes send a null id. Others send the id with "offline" removed, so "offline123"
     * becomes "123". Timestamps are converted to local time.
     */
    private static JSONArray getNotes(Task task) {
        JSONArray noteArray = new JSONArray();
        try {
            if (task.hasNotes()) {
                ArrayList<TaskHistory> list = task.getTask_history();
                for (int i = 0; i < list.size(); i++) {
                    TaskHistory history = list.get(i);
                    if ((history.getType().equals("text_added") || history.getType().equals("text_updated") || history.getType().equals("text_deleted")) && history.getId().contains("offline")) {
                        JSONObject object = new JSONObject();
                        String id = "text_added".equals(history.getType()) ? null : history.getId().replaceAll("offline", "");
                        object.put("latitude", history.getLatitude());
                        object.put("longitude", history.getLongitude());
                        object.put("timestamp", DateUtils.getInstance().convertToLocal(history.getCreation_datetime()));
                        object.put("data", history.getDescription());
                        object.put("type", history.getType());
                        object.put("id", id);
                        noteArray.put(object);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return noteArray;
    }

    /**
     * Same selection as getNotes for barcode history entries, also gated by hasNotes.
     */
    private static JSONArray getBarcodes(Task task) {
        JSONArray noteArray = new JSONArray();
        try {
            if (task.hasNotes()) {
                ArrayList<TaskHistory> list = task.getTask_history();
                for (int i = 0; i < list.size(); i++) {
                    TaskHistory history = list.get(i);
                    if ((history.getType().equals("barcode_added") || history.getType().equals("barcode_updated") || history.getType().equals("barcode_deleted")) && history.getId().contains("offline")) {
                        JSONObject object = new JSONObject();
                        String id = "barcode_added".equals(history.getType()) ? null : history.getId().replaceAll("offline", "");
                        object.put("latitude", history.getLatitude());
                        object.put("longitude", history.getLongitude());
                        object.put("timestamp", DateUtils.getInstance().convertToLocal(history.getCreation_datetime()));
                        object.put("data", history.getDescription());
                        object.put("type", history.getType());
                        object.put("id", id);
                        noteArray.put(object);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return noteArray;
    }

    /**
     * For each shown Table field, sends every stored cell for the job and the field's label. A
     * cell with an empty col also carries flag 1.
     */
    private static JSONArray getTableData(Context context, Task task) {
        JSONArray array = new JSONArray();
        try {
            if (task.hasCustomFields()) {
                for (CustomField customField : task.getFields().getCustom_field()) {
                    if (customField.isShow() && customField.getData_type().equalsIgnoreCase("Table")) {
                        Realm realm = getRealmInstance(context);
                        RealmResults<RealmSubTasks> subTasksList = realm.where(RealmSubTasks.class)
                                .equalTo("jobId", task.getJob_id())
                                .equalTo("label", customField.getLabel()).findAll();
                        if (subTasksList != null) {
                            for (RealmSubTasks subTasks : subTasksList) {
                                JSONObject object = new JSONObject();
                                object.put("row", subTasks.getRow());
                                object.put("col", subTasks.getCol());
                                object.put("custom_field_label", subTasks.getLabel());
                                object.put("data", subTasks.getValue());
                                object.put("timestamp", subTasks.getTimestamp());
                                if (subTasks.getCol().equalsIgnoreCase(""))
                                    object.put("flag", 1);
                                array.put(object);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Queues an intended status change with the current time and the coordinates last held in
     * LocationUtils; getChangedStatusesArray sends it on the next sync.
     */
    public static void insertPendingAction(Context context, String jobId, int status, String reason) {
        PendingActions pendingActions = new PendingActions();
        pendingActions.setJobId(Utils.assign(jobId));
        pendingActions.setIntendedStatus(status);
        pendingActions.setReason(reason);
        pendingActions.setTimeStamp("" + DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss"));
        pendingActions.setLatitude(Double.toString(LocationUtils.LATITUDE));
        pendingActions.setLongitude(Double.toString(LocationUtils.LONGITUDE));
        Realm realm = getRealmInstance(context);
        realm.beginTransaction();
        realm.copyToRealm(pendingActions);
        realm.commitTransaction();
    }

    /**
     * Replaces the whole task table. Every existing row, pending ones included, is deleted in one
     * transaction. Each given task is then inserted in its own transaction with the supplied date,
     * without setting the pending flag. A null list leaves the table empty.
     */
    public static void saveTaskInDb(Context context, ArrayList<Task> tasks, String date) {
        Realm realm = getRealmInstance(context);
        try {
            realm.beginTransaction();
            RealmResults<RealmTask> rows = realm.where(RealmTask.class).findAll();
            rows.deleteAllFromRealm();
        }catch(Exception e){e.printStackTrace();} finally{realm.commitTransaction();}
        if (tasks == null) return;
        for (Task task : tasks) {
            RealmTask realmTask = new RealmTask();
            realmTask.setTask(task.toString());
            realmTask.setTaskId(task.getJob_id());
            realmTask.setDate(date);
            realmTask.setPickupDeliveryRelationship(task.getPickupDeliveryRelationship());
            realm.beginTransaction();
            realm.copyToRealm(realmTask);
            realm.commitTransaction();
        }
    }

    /**
     * Wipes tasks, sub-tasks, pending actions and task statuses in one transaction; queued
     * RealmCustomFields rows are kept.
     */
    public static void clearOfflineData(Context context) {
        Realm realm = getRealmInstance(context);
        try {
            realm.beginTransaction();
            realm.where(RealmTask.class).findAll().deleteAllFromRealm();
            realm.where(RealmSubTasks.class).findAll().deleteAllFromRealm();
            realm.where(PendingActions.class).findAll().deleteAllFromRealm();
            realm.where(RealmTaskStatuses.class).findAll().deleteAllFromRealm();
        }catch(Exception e){e.printStackTrace();} finally{realm.commitTransaction();}
    }

    /**
     * Queued custom-field rows plus pending tasks, with zero for either when absent; 5 rows and 3
     * pending tasks give 8.
     */
    private static int getTotalHitCount(Activity context){
        RealmResults<RealmCustomFields> customFields = getRealmInstance(context).where(RealmCustomFields.class).findAll();
        return (((customFields != null) ? customFields.size() : 0) + ((getPendingTasks(context) != null) ? getPendingTasks(context).size() : 0));
    }
}
