/*
 * Drives one free-text note row on the task details screen, with a Boolean tag on the button: true
 * means save and false means delete. render binds an AddNoteItem, onTextChanged flips the tag as
 * the user types, and onClick either saves through addNote or removes the row. When the row is
 * removed and the item holds a note, onClick also calls deleteNote. Each write goes to the server,
 * or in caching mode edits the task's history list and persists it with RealmOperations.
 * apiInProgress is set while a save is pending and blocks removal until the save finishes.
 */
package com.obvalin.customview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.database.RealmOperations;
import com.obvalin.listener.CustomViewListener;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.AddNoteItem;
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

public class AddNotesView implements View.OnClickListener, TextWatcher {

    private boolean apiInProgress = false;
    private TaskDetailsActivity activity;
    private CustomViewListener customViewListener;
    private View view;
    private TextView tvCustomFieldLabel;
    private EditText etCustomFieldValue;
    private RelativeLayout rlSaveDelete;
    private ImageView imgSaveDelete;
    private AddNoteItem item;

    public AddNotesView(Context context) {
        // The context must be a TaskDetailsActivity, and any other Context fails this cast; a null
        // context returns early with every view field unset.
        activity = (TaskDetailsActivity) context;
        if (activity == null) {
            return;
        }
        customViewListener = activity;
        LayoutInflater inflater = (LayoutInflater) ((TaskDetailsActivity) customViewListener).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.layout_add_note_field, null);

        tvCustomFieldLabel = (TextView) view.findViewById(R.id.tvCustomFieldLabel);
        etCustomFieldValue = (EditText) view.findViewById(R.id.etCustomFieldValue);
        rlSaveDelete = (RelativeLayout) view.findViewById(R.id.rlSaveDelete);
        // The tag starts as true, but render sets it to false on both of its paths, so a rendered
        // row begins in delete mode until its text changes.
        rlSaveDelete.setTag(true);
        rlSaveDelete.setOnClickListener(this);
        imgSaveDelete = (ImageView) view.findViewById(R.id.imgSaveDelete);
    }

    /**
     * Binds the item and returns the single inflated view. The text listener is attached before
     * setText, so filling in a saved note fires onTextChanged and sets the tag to true; the branch
     * below then sets it back to false. An empty note leaves the field editable, with focus and
     * the keyboard shown. A saved note locks the field, and a completed task also hides the
     * button.
     */
    public View render(AddNoteItem item) {
        this.item = item;
        etCustomFieldValue.setEnabled(true);
        etCustomFieldValue.setVisibility(View.VISIBLE);
        tvCustomFieldLabel.setText(Restring.getString(activity, R.string.notes));
        etCustomFieldValue.setText(item.getNote());
        etCustomFieldValue.setHint(Restring.getString(activity, R.string.note_hint));
        etCustomFieldValue.addTextChangedListener(this);
        if (item.getNote().isEmpty()) {
            Utils.showSoftKeyboard(activity, etCustomFieldValue);
            etCustomFieldValue.requestFocus();
            rlSaveDelete.setTag(false);
            imgSaveDelete.setBackgroundResource(R.drawable.ic_remove);
            etCustomFieldValue.setEnabled(true);
        } else {
            rlSaveDelete.setTag(false);
            imgSaveDelete.setBackgroundResource(R.drawable.ic_remove);
            etCustomFieldValue.setEnabled(false);
        }
        if (activity.getCurrentTask().isCompleted()) {
            rlSaveDelete.setVisibility(View.GONE);
            etCustomFieldValue.setEnabled(false);
        }

        return view;
    }

    /**
     * Saves the note as a "text_added" history entry. If there is no current task, the method
     * returns without touching apiInProgress. In caching mode the entry is stored at once under
     * "offline" followed by the current time in milliseconds. Otherwise the text and the device
     * location are sent, and the entry is added to the history only after the server replies.
     */
    private void addNote(final AddNoteItem addNoteItem) {
        // getting current running task
        final Task currentTask = activity.getCurrentTask();
        if (currentTask == null) {
            return;
        }

        apiInProgress = true;

        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            addNoteItem.setUploaded(true);
            addNoteItem.setId("offline" + System.currentTimeMillis());
            currentTask.getTask_history().add(addNoteItem.toTaskHistory());
            RealmOperations.updateRealmDatabase(activity, currentTask);
            apiInProgress = false;
            return;
        }

        // Empty notes are never sent, and every early return clears apiInProgress so that a later
        // removal is not blocked.
        if (addNoteItem.getNote().isEmpty()) {
            apiInProgress = false;
            return;
        }
        // An item whose id already contains "offline" is not sent to the server.
        if (addNoteItem.getId() != null && addNoteItem.getId().contains("offline")) {
            apiInProgress = false;
            return;
        } else {
            // creating parameters to add note of task
            MultipartParams addImageParams = new MultipartParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(activity))
                    .add("type", "text_added")
                    .add("job_id", currentTask.getJob_id()).add("text", addNoteItem.getNote())
                    .add("lat", LocationUtils.getLATITUDE(activity))
                    .add("lng", LocationUtils.getLONGITUDE(activity)).build();

            // initiating api call
            RestClient.getApiInterface(activity).addTaskDetails(addImageParams.getMap())
                    .enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
                        @Override
                        public void success(CommonResponse response) {
                            apiInProgress = false;
                            UniversalPojo noteResponse = response.toResponseModel(UniversalPojo.class);
                            // The server's inserted id is set before the history entry is built,
                            // so both the entry and any later deleteNote use that id.
                            addNoteItem.setId(noteResponse.getInsertedID());
                            addNoteItem.setUploaded(true);
                            currentTask.getTask_history().add(addNoteItem.toTaskHistory());
                            RealmOperations.updateTaskIfExist(activity, currentTask);

                            // The updated task is also stored back as AppManager's current task.
                            AppManager.getInstance().setCurrentTask(currentTask);
                            activity.itemAdded("text_added");
                        }

                        @Override
                        public void failure(APIError error) {
                            apiInProgress = false;
                            // A failure whose status code calls for caching is saved locally, as
                            // in the caching branch. Any other failure only tags the item "Retry".
                            if (AppManager.getInstance().isCachingRequiredForTask(activity, error.getStatusCode())) {
                                addNoteItem.setUploaded(true);
                                addNoteItem.setId("offline" + System.currentTimeMillis());
                                currentTask.getTask_history().add(addNoteItem.toTaskHistory());
                                RealmOperations.updateRealmDatabase(activity, currentTask);
                            } else {
                                addNoteItem.setInformation("Retry");
                            }

                            // A failure body reporting the job as removed makes the activity
                            // handle the task deletion, using the server's message.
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


    @Override
    public void afterTextChanged(Editable etCusFldValue) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence etCusFldValue, int start, int before, int count) {

        // Any text turns the button into save (tag true, done icon), and an empty field turns it
        // into delete (tag false, remove icon).
        if (etCusFldValue.length() > 0) {
            rlSaveDelete.setTag(true);
            imgSaveDelete.setBackgroundResource(R.drawable.ic_done_small);
        } else {
            rlSaveDelete.setTag(false);
            imgSaveDelete.setBackgroundResource(R.drawable.ic_remove);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlSaveDelete:
                // The tag is always a Boolean here, set by the constructor, render, onTextChanged
                // or an earlier click. The keyboard is hidden before either action runs.
                boolean isTagDone = (boolean) (rlSaveDelete.getTag());
                Utils.hideSoftKeyboard(activity, etCustomFieldValue);

                if (isTagDone) {
                    // After saving, the row switches to delete mode at once, before the request
                    // completes.
                    item.setNote(Utils.get(etCustomFieldValue));
                    addNote(item);
                    rlSaveDelete.setTag(false);
                    etCustomFieldValue.setEnabled(false);
                    imgSaveDelete.setBackgroundResource(R.drawable.ic_remove);
                } else {
                    // Removal waits for a pending save, because the server id arrives only in that
                    // save's success callback.
                    if (apiInProgress) {
                        Utils.snackBar(activity, Restring.getString(activity, R.string.please_wait_text));
                        return;
                    }
                    // The row leaves the screen first. deleteNote is then called only when the
                    // item holds a non-empty note.
                    activity.removeNotes(view);
                    rlSaveDelete.setTag(true);

                    if (!item.getNote().isEmpty()) {
                        deleteNote(item);
                    }
                }
                break;
        }
    }

    /**
     * Finds the first history entry that has a text type and the item's id. In caching mode, an
     * entry holding a server id is retyped to "text_deleted", with "offline" put before its id,
     * and the item takes that id. Any other match is removed from the list. Outside caching mode a
     * delete request follows. When it succeeds, the task is written back through RealmOperations
     * and set as AppManager's current task.
     */
    private void deleteNote(AddNoteItem item) {

        // getting current running task
        final Task currentTask = activity.getCurrentTask();
        if (currentTask == null) {
            return;
        }
        /*Removing the task history from current task local copy */
        try {
            ArrayList<TaskHistory> taskHistoryArray = activity.getCurrentTask().getTask_history();
            for (int i = 0; i < taskHistoryArray.size(); i++) {
                TaskHistory taskHistory = taskHistoryArray.get(i);
                if ((taskHistory.getType().equals("text_added") ||
                        taskHistory.getType().equals("text_updated") ||
                        taskHistory.getType().equals("text_deleted"))
                        && taskHistory.getId().equals(item.getId())) {
                    if (AppManager.getInstance().isCachingRequiredForTask(activity) && !taskHistory.getId().contains("offline")) {
                        taskHistory.setType("text_deleted");
                        taskHistory.setId("offline" + taskHistory.getId());
                        item.setId(taskHistory.getId());
                        RealmOperations.updateRealmDatabase(activity, activity.getCurrentTask());
                    } else {
                        taskHistoryArray.remove(i);
                    }
                    // Stopping at the first match keeps remove(i) from shifting indexes under the
                    // rest of the loop.
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception in the search, such as a null type or id, is only logged, and the code
            // below still runs.
            e.printStackTrace();
        }

        // In caching mode the local edit above is the whole deletion.
        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            return;
        }

        // creating parameters to delete note of task
        CommonParams deleteImageParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("type", "text_deleted")
                .add("job_id", activity.getCurrentTask().getJob_id())
                .add("id", item.getId())
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity)).build();

        // initiating api call
        RestClient.getApiInterface(activity).deleteTaskDetail(deleteImageParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
                    @Override
                    public void success(CommonResponse response) {
                        activity.itemAdded("text_deleted");

                        // updating current task in DB and structure
                        RealmOperations.updateTaskIfExist(activity, currentTask);
                        AppManager.getInstance().setCurrentTask(currentTask);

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
}
