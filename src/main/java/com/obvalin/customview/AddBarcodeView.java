/*
 * Builds and drives one barcode entry row on the task details screen. The constructor inflates the
 * row inside the hosting TaskDetailsActivity, render binds an AddBarcodeItem and picks the button
 * mode, and onClick acts on a string tag kept on the button. The tag moves between "camera" (empty
 * field, opens the scanner), "done" (typed text, saves through addNote) and "delete" (saved entry,
 * removes through deleteNote), and afterTextChanged switches between the first two as the text
 * changes. Saving and deleting either call the server or, when AppManager reports that the task
 * needs caching, edit the task's history list and persist it through RealmOperations. While an add
 * is pending, the apiInProgress flag blocks deletion.
 */
package com.obvalin.customview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.database.RealmOperations;
import com.obvalin.listener.CustomViewListener;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.AddBarcodeItem;
import com.obvalin.model.Task;
import com.obvalin.model.TaskHistory;
import com.obvalin.model.UniversalPojo;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

public class AddBarcodeView implements View.OnClickListener, TextWatcher {

    private final String TAG = getClass().getSimpleName();
    private TaskDetailsActivity activity;
    private CustomViewListener customViewListener;
    private View view;

    private TextView tvCustomFieldLabel;
    private EditText etCustomFieldValue;
    private LinearLayout llSaveDelete;
    private ImageView imgSaveDelete;
    private AddBarcodeItem item;
    private boolean apiInProgress = false;

    public AddBarcodeView(Context context) {
        // The context must be a TaskDetailsActivity, and any other Context fails this cast with a
        // ClassCastException; a null context returns early and leaves every view field unset.
        activity = (TaskDetailsActivity) context;
        if (activity == null) {
            return;
        }
        customViewListener = activity;
        LayoutInflater inflater = (LayoutInflater) ((TaskDetailsActivity) customViewListener).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The row is inflated with no parent, so whoever calls render attaches the returned view
        // to a layout.
        view = inflater.inflate(R.layout.layout_add_barcode_field, null);

        tvCustomFieldLabel = (TextView) view.findViewById(R.id.tvCustomFieldLabel);
        etCustomFieldValue = (EditText) view.findViewById(R.id.etCustomFieldValue);
        llSaveDelete = (LinearLayout) view.findViewById(R.id.llSaveDelete);
        llSaveDelete.setOnClickListener(this);
        imgSaveDelete = (ImageView) view.findViewById(R.id.imgSaveDelete);
    }

    /**
     * Binds the item and returns the same inflated view on every call. An empty note means a new
     * entry: the field gets focus with the keyboard shown, and the button opens the scanner. A
     * non-empty note is treated as saved, so the field is locked and the button deletes. A
     * completed task hides the button and locks the field whatever the note holds.
     */
    public View render(AddBarcodeItem item) {
        this.item = item;
        etCustomFieldValue.setEnabled(true);
        etCustomFieldValue.setVisibility(View.VISIBLE);

        tvCustomFieldLabel.setText(Restring.getString(activity, R.string.barcode));
        etCustomFieldValue.setText(item.getNote());
        etCustomFieldValue.setHint(Restring.getString(activity, R.string.enter_note));

        // getNote must not be null here, since isEmpty is called on it directly.
        if (item.getNote().isEmpty()) {
            etCustomFieldValue.requestFocus();
            Utils.showSoftKeyboard(activity, etCustomFieldValue);

            llSaveDelete.setTag("camera");
            etCustomFieldValue.setEnabled(true);
            imgSaveDelete.setBackgroundResource(R.drawable.ic_barcode_camera);
        } else {
            llSaveDelete.setTag("delete");
            etCustomFieldValue.setEnabled(false);
            imgSaveDelete.setBackgroundResource(R.drawable.ic_remove);
        }

        if (activity.getCurrentTask().isCompleted()) {
            llSaveDelete.setVisibility(View.GONE);
            etCustomFieldValue.setEnabled(false);
        }
        // The listener is registered after setText, so filling in a saved note does not fire
        // afterTextChanged and overwrite the "delete" tag chosen above.
        etCustomFieldValue.addTextChangedListener(this);
        return view;
    }

    /**
     * Saves the item as a "barcode_added" history entry. In caching mode the entry is stored at
     * once, marked uploaded, under a local id made of "offline" followed by the current time in
     * milliseconds. Otherwise a multipart request carries the note text and the device location.
     * In that case the history entry is added only after the server returns the inserted id.
     */
    public void addNote(final AddBarcodeItem addBarcodeItem) {
        final Task currentTask = activity.getCurrentTask();
        // The flag is raised before either branch so that onClick refuses deletion while the save
        // runs; the caching branch and both callbacks clear it.
        apiInProgress = true;
        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            addBarcodeItem.setUploaded(true);
            addBarcodeItem.setId("offline" + System.currentTimeMillis());
            currentTask.getTask_history().add(addBarcodeItem.toTaskHistory());
            RealmOperations.updateRealmDatabase(activity, currentTask);
            apiInProgress = false;
        } else {
            // creating parameters to add barcode note of task
            MultipartParams addImageParams = new MultipartParams.Builder().add("access_token", Dependencies.getAccessToken(activity))
                    .add("type", "barcode_added").add("job_id", currentTask.getJob_id())
                    .add("text", addBarcodeItem.getNote())
                    .add("lat", LocationUtils.getLATITUDE(activity))
                    .add("lng", LocationUtils.getLONGITUDE(activity)).build();

            // initiating api call
            RestClient.getApiInterface(activity).addTaskDetails(addImageParams.getMap())
                    .enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
                        @Override
                        public void success(CommonResponse response) {
                            apiInProgress = false;
                            UniversalPojo barcodeResponse = response.toResponseModel(UniversalPojo.class);
                            // The server's inserted id replaces any earlier id, so a later
                            // deleteNote can match this history entry and send the same id back to
                            // the server.
                            addBarcodeItem.setId(barcodeResponse.getInsertedID());
                            addBarcodeItem.setUploaded(true);
                            item = addBarcodeItem;

                            // The history entry is built only after the id is set, so it carries
                            // the server id.
                            currentTask.getTask_history().add(addBarcodeItem.toTaskHistory());
                            RealmOperations.updateTaskIfExist(activity, currentTask);
                            activity.itemAdded("barcode_added");
                        }

                        @Override
                        public void failure(APIError error) {
                            apiInProgress = false;
                            // The status-code overload decides whether this failure falls back to
                            // local storage, which saves the entry as the caching branch does. Any
                            // other failure only tags the item "Retry" and adds nothing to the
                            // history.
                            if (AppManager.getInstance().isCachingRequiredForTask(activity, error.getStatusCode())) {
                                addBarcodeItem.setUploaded(true);
                                addBarcodeItem.setId("offline" + System.currentTimeMillis());
                                currentTask.getTask_history().add(addBarcodeItem.toTaskHistory());
                                RealmOperations.updateRealmDatabase(activity, currentTask);
                            } else {
                                addBarcodeItem.setInformation("Retry");
                            }

                            // Apart from the branch above, a failure body that reports the job as
                            // removed makes the activity handle the task deletion, using the
                            // server's message.
                            UniversalPojo universalPojo = (UniversalPojo) error.toResponseModel(UniversalPojo.class);
                            if ((universalPojo != null)
                                    && activity != null
                                    && universalPojo.isJobRemoved()) {
                                activity.onTaskDeleted(error.getMessage());
                            }

                        }
                    });
        }

    }

    /**
     * Finds the first history entry that has a barcode type and the item's id. In caching mode, an
     * entry holding a server id is kept but retyped to "barcode_deleted", with "offline" put
     * before its id (server id "42" becomes "offline42"), and the item takes that new id. An entry
     * whose id already contains "offline", or any match outside caching mode, is removed from the
     * list. A delete request is sent only outside caching mode.
     */
    private void deleteNote(AddBarcodeItem item) {
        /*Removing the barcode entry from current task local copy */
        try {
            ArrayList<TaskHistory> taskHistoryArray = activity.getCurrentTask().getTask_history();
            for (int i = 0; i < taskHistoryArray.size(); i++) {
                TaskHistory taskHistory = taskHistoryArray.get(i);
                if ((taskHistory.getType().equals("barcode_added") ||
                        taskHistory.getType().equals("barcode_updated") ||
                        taskHistory.getType().equals("barcode_deleted")) &&
                        taskHistory.getId().equals(item.getId())) {
                    if (AppManager.getInstance().isCachingRequiredForTask(activity) && !taskHistory.getId().contains("offline")) {
                        taskHistory.setType("barcode_deleted");
                        taskHistory.setId("offline" + taskHistory.getId());
                        item.setId(taskHistory.getId());
                        RealmOperations.updateRealmDatabase(activity, activity.getCurrentTask());
                    } else {
                        taskHistoryArray.remove(i);
                    }
                    // The loop stops at the first match, so the index shift caused by remove(i)
                    // never affects later iterations.
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception in the search, such as a history entry with a null type or id, is only
            // logged, and the code below still runs.
            e.printStackTrace();
        }

        // In caching mode the local edit above is the whole deletion.
        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            return;
        }

        // creating parameters to delete barcode note of task
        CommonParams deleteImageParams = new CommonParams.Builder().add("access_token", Dependencies.getAccessToken(activity))
                .add("type", "barcode_deleted").add("job_id", activity.getCurrentTask().getJob_id())
                .add("id", item.getId()).add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity)).build();

        // initiating api call
        RestClient.getApiInterface(activity).deleteTaskDetail(deleteImageParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
                    @Override
                    public void success(CommonResponse response) {
                        // Reports the deletion to the activity through the same itemAdded callback
                        // that additions use.
                        activity.itemAdded("barcode_deleted");
                    }

                    @Override
                    public void failure(APIError error) {
                        UniversalPojo universalPojo = (UniversalPojo) error.toResponseModel(UniversalPojo.class);
                        if ((universalPojo != null)
                                && activity != null
                                && universalPojo.isJobRemoved()) {
                            activity.onTaskDeleted(error.getMessage());
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Only the save/delete button is registered with this listener. Its action depends on the
        // tag last set by render, afterTextChanged or an earlier click.
        switch (v.getId()) {
            case R.id.llSaveDelete:
                switch (llSaveDelete.getTag().toString()) {
                    case "camera":
                        // The activity is given this request code and this row's view before the
                        // scanner opens, so it holds both while the scan runs.
                        activity.setBarcodeRequestCode(523);
                        activity.setBarcodeView(view);
                        activity.openScanner();
                        break;
                    case "done":
                        // The note is read from the field's current text. The row switches to
                        // delete mode at once, before addNote's request completes.
                        item.setNote(Utils.get(etCustomFieldValue));
                        addNote(item);
                        etCustomFieldValue.setEnabled(false);
                        llSaveDelete.setTag("delete");
                        imgSaveDelete.setBackgroundResource(R.drawable.ic_remove);
                        break;
                    case "delete":
                        // A pending add has not yet received the server id from its success
                        // callback, so deletion is refused with a wait message.
                        if (apiInProgress) {
                            Utils.snackBar(activity, Restring.getString(activity, R.string.please_wait_text));
                            return;
                        }
                        deleteNote(item);
                        // The row is removed from the screen right after deleteNote starts,
                        // without waiting for a server response.
                        activity.removeBarcode(view);
                        break;
                }
                break;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.toString().length() > 0) {
            llSaveDelete.setTag("done");
            imgSaveDelete.setBackgroundResource(R.drawable.ic_done_small);
        } else {
            llSaveDelete.setTag("camera");
            imgSaveDelete.setBackgroundResource(R.drawable.ic_barcode_camera);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
