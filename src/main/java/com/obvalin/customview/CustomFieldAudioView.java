/*
 * Builds and drives the view for one audio custom field of a task, letting the user record a clip,
 * play it back with a seek bar, and delete it. The constructor inflates the layout and resets the
 * player, but render must run next, because it binds the CustomField that every handler, file path
 * and upload reads. A finished recording is saved to a local file named from the field label and
 * job id. It is then either stored offline through RealmOperations, or uploaded with
 * AppManager.updateImage and sent as a URL to the custom-field API. Progress and outcome are kept
 * in addAudioItem, which getStatus reports. Before most actions the host is told which field or
 * nested item is active.
 */
package com.obvalin.customview;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.R;
import com.obvalin.activities.EditTaskActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.listener.AWSUploadListener;
import com.obvalin.listener.CustomViewListener;
import com.obvalin.listener.OnAudioListener;
import com.obvalin.listener.OnRecordListener;
import com.obvalin.model.AddAudioItem;
import com.obvalin.model.CustomField;
import com.obvalin.model.Task;
import com.obvalin.model.UniversalPojo;
import com.obvalin.plugin.AudioPlayer;
import com.obvalin.plugin.AudioRecorder;
import com.obvalin.plugin.RecordButton;
import com.obvalin.plugin.RecordView;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;

/**
 * Registered on the bound CustomField in render. getStatus exposes the upload event, and reflect
 * swaps the bound field without redrawing anything.
 */
public class CustomFieldAudioView implements CustomField.Listener {

    /**
     * Limit in kilobytes, compared with Utils.getFileSizeinKB. A 4499 KB file passes; a 4500 KB
     * file is rejected with a snackbar.
     */
    private static final int AUDIO_SIZE = 4500;
    private final String TAG = CustomFieldAudioView.class.getName();
    private View view;
    private final Activity mActivity;
    private CustomField mInstance;
    private AudioRecorder mAudioRecorder;
    private AudioPlayer mAudioPlayer;
    private RecordView mRecordView;
    private RelativeLayout rlAudioPlayer;
    private RelativeLayout rlAudioRecorder;
    private ImageView ivDeleteAudio;
    private ImageButton ibStartPlayer;
    private SeekBar sbAudioProgress;
    private TextView tvAudioTimer;
    /**
     * Counts retries of apiUploadAudioField. It resets to 0 on success, on a final failure and on
     * the cache path, so each new upload starts fresh.
     */
    private int checkCustomField = 0;
    private Task mCurrentTask;
    private RelativeLayout rlAudioUploading;
    private CustomViewListener customViewListener;
    private TextView tvRequired;
    private TextView tvCustomFieldLabel;
    private Handler handler;
    private Runnable mRunnable;
    private RelativeLayout llAudio;
    private LinearLayout llParentLayout;
    /**
     * Written as a side effect of getConditionalItemPosition and passed to the host with the item
     * index. It keeps its old value when no parent matches.
     */
    private int parentItemPosition;
    private int childItemposition;
    private AddAudioItem addAudioItem;
    /**
     * Playback resume point in milliseconds. Pausing saves it and a full stop resets it to 0;
     * startAudioPlayer passes it in.
     */
    private int playerCurrentPosition = 0;
    private boolean isEditTask = false;

    /**
     * The argument must also be an Activity, or the cast throws ClassCastException. The task is
     * read once here, so a later replacement of the host's task is not seen.
     */
    public CustomFieldAudioView(CustomViewListener activity) {
        this.mActivity = (Activity) activity;
        mCurrentTask = activity.getCurrentTask();
        this.customViewListener = activity;
        if (activity instanceof EditTaskActivity) {
            this.isEditTask = true;
        }
        // No parent is given, so layout parameters that depend on a root are not applied at
        // inflation time.
        view = LayoutInflater.from(mActivity).inflate(R.layout.layout_custom_field_audio, null);
        // setDefault calls stopAudioPlayer, which needs the widgets found by init, so this order
        // is required.
        init();
        setDefault();
    }

    /**
     * Runs twice in render, and each call replaces the previous handlers. Every handler reports
     * the field's position to the host before it acts.
     */
    private void setListener() {
        mRecordView.setOnRecordListener(new OnRecordListener() {
            // Evaluated once when this listener is built, unlike the click handlers below, which
            // look the position up again on each click. A value of -1 means a top-level field.
            private int tempPosition = getConditionalItemPosition();

            @Override
            public void onStart() {
                Log.e("RecordView", "onStart");
                if (tempPosition == -1) {
                    // indexOf uses equals on the task's field list and gives -1 if this field is
                    // not in it.
                    customViewListener.setCustomFieldPosition(mCurrentTask.getFields().getCustom_field().indexOf(mInstance));
                } else {
                    customViewListener.setConditionalItemPosition(parentItemPosition, childItemposition, tempPosition);
                }
                // Recording starts first, then any other player the host owns is stopped.
                startRecording();
                customViewListener.stopPlayer();
            }

            @Override
            public void onCancel() {
                Log.e("RecordView", "onCancel");
                if (tempPosition == -1) {
                    customViewListener.setCustomFieldPosition(mCurrentTask.getFields().getCustom_field().indexOf(mInstance));
                } else {
                    customViewListener.setConditionalItemPosition(parentItemPosition, childItemposition, tempPosition);
                }
                // A cancel still finalizes the recorder for this field's id, then the record
                // controls come back.
                stopRecording(false);
                showRecorder();
            }

            @Override
            public void onFinish(long recordTime) {
                if (tempPosition == -1) {
                    customViewListener.setCustomFieldPosition(mCurrentTask.getFields().getCustom_field().indexOf(mInstance));
                } else {
                    customViewListener.setConditionalItemPosition(parentItemPosition, childItemposition, tempPosition);
                }
                // The formatted time is only logged; the clip length is not stored.
                String time = getHumanTimeText(recordTime);
                Log.e("RecordView", "onFinish");
                Log.e("RecordTime", time);
                // The player is shown before saving, so it stays visible even when saveRecorder
                // returns early for permission or network reasons.
                showPlayer();
                saveRecorder();

            }

            @Override
            public void onLessThanSecond() {
                if (tempPosition == -1) {
                    customViewListener.setCustomFieldPosition(mCurrentTask.getFields().getCustom_field().indexOf(mInstance));
                } else {
                    customViewListener.setConditionalItemPosition(parentItemPosition, childItemposition, tempPosition);
                }
                Log.e("RecordView", "onLessThanSecond");
                // Shorter than a second: the recorder is released without stopping under this
                // field's id.
                stopRecording(true);
                showRecorder();
            }
        });
        // The delete handler asks for confirmation first. The choice is handled by
        // CustomFieldAudioViewDeleteListener, which receives this view.
        ivDeleteAudio.setOnClickListener(v -> {
            int tempPosition = getConditionalItemPosition();
            if (tempPosition == -1) {
                tempPosition = mCurrentTask.getFields().getCustom_field().indexOf(mInstance);
                customViewListener.setCustomFieldPosition(tempPosition);
            } else {
                customViewListener.setConditionalItemPosition(parentItemPosition, childItemposition, tempPosition);
            }
            new OptionsDialog.Builder(mActivity)
                    .message(R.string.delete_this_audio_text)
                    .listener(new CustomFieldAudioViewDeleteListener(this))
                    .build()
                    .show();
        });
        ibStartPlayer.setOnClickListener(v -> {
            int tempPosition = getConditionalItemPosition();
            if (tempPosition == -1) {
                tempPosition = mCurrentTask.getFields().getCustom_field().indexOf(mInstance);
                customViewListener.setCustomFieldPosition(tempPosition);
            } else {
                customViewListener.setConditionalItemPosition(parentItemPosition, childItemposition, tempPosition);
            }
            // The tag is set by stopAudioPlayer during setDefault in the constructor, so it is
            // non-null here. ic_pause means playback is running, so this click pauses and keeps
            // the position.
            if ((int) ibStartPlayer.getTag() == R.drawable.ic_pause) {
                stopAudioPlayer(false);
            } else {
                customViewListener.stopPlayer();
                startAudioPlayer();
            }
        });
    }

    /**
     * Stops the recorder under the same id that names the audio file. If neither network nor cache
     * is usable, the file stays local, no upload happens, and the event in addAudioItem is left
     * unchanged.
     */
    private void saveRecorder() {
        if (!checkPermission()) {
            return;
        }
        getAudioRecorder().stopRecording(getUniqueId());
        if (!AppManager.getInstance().isNetworkOrCacheEnableForTask(mActivity)) {
            return;
        }

        // Resets the player to zero so the new clip plays from the start.
        stopAudioPlayer(true);
        uploadCustomFieldAudio(getAudioFilePath());
    }

    private void startRecording() {
        if (!checkPermission()) {
            return;
        }
        getAudioRecorder().startRecording(getUniqueId());
    }

    /**
     * When true, the MediaRecorder is only released rather than stopped under this field's id, as
     * used for clips under one second.
     */
    private void stopRecording(boolean isReleasePlayerOnly) {
        if (!checkPermission()) {
            return;
        }
        if (!isReleasePlayerOnly)
            getAudioRecorder().stopRecording(getUniqueId());
        else {
            getAudioRecorder().releaseMediaRecorder();
        }
    }

    /**
     * Resumes from playerCurrentPosition and passes both the stored remote value and the local
     * file path to AudioPlayer. Callbacks update widgets through runOnUiThread, so the changes run
     * on the main thread whichever thread calls back.
     */
    private void startAudioPlayer() {
        if (!checkPermission()) {
            return;
        }
        Log.e(TAG, "Start Player");
        getAudioPlayer().startPlayAudio(playerCurrentPosition, mInstance.getFleet_data(), getAudioFilePath(),
                mediaPlayer -> stopAudioPlayer(true), new OnAudioListener() {
                    @Override
                    public void onStartListener() {
                        mActivity.runOnUiThread(() -> {
                            // The progress layout replaces the play button until
                            // onMediaPlayerStarted fires.
                            rlAudioUploading.setVisibility(View.VISIBLE);
                            ibStartPlayer.setVisibility(View.GONE);
                        });
                    }

                    @Override
                    public void onMediaPlayerStarted() {
                        mActivity.runOnUiThread(() -> {
                            ibStartPlayer.setImageResource(R.drawable.ic_pause);
                            ibStartPlayer.setTag(R.drawable.ic_pause);
                            ibStartPlayer.setVisibility(View.VISIBLE);
                            rlAudioUploading.setVisibility(View.GONE);
                            // Needs the player already started so getDuration can give the seek
                            // bar its maximum.
                            setAudioProgess();
                        });
                    }

                    @Override
                    public void onStatusListener(boolean isAudioPlaying) {
                        if (!isAudioPlaying) {
                            mActivity.runOnUiThread(() -> stopAudioPlayer(true));
                        }
                    }
                });
    }

    /**
     * With true this is a full stop that resets position and timer. With false it pauses and
     * stores the position so the next play resumes there. The polling runnable is removed before
     * the player stops.
     */
    public void stopAudioPlayer(boolean setDefault) {
        Log.e(TAG, "Stop Player");
        rlAudioUploading.setVisibility(View.GONE);
        ibStartPlayer.setVisibility(View.VISIBLE);
        ibStartPlayer.setImageResource(R.drawable.ic_play);
        ibStartPlayer.setTag(R.drawable.ic_play);
        if (handler != null)
            handler.removeCallbacks(mRunnable);
        getAudioPlayer().stopPlay();
        if (setDefault) {
            sbAudioProgress.setProgress(0);
            playerCurrentPosition = 0;
            tvAudioTimer.setText(R.string.initial_timer_state);
        } else {
            playerCurrentPosition = getAudioPlayer().getCurrentPosition();
            // For example, a stored position of 65000 ms shows as 01:05.
            tvAudioTimer.setText(getHumanTimeText(playerCurrentPosition));
        }
    }

    @Override
    public View render(CustomField mCustomField) {
        this.mInstance = mCustomField;
        // The field is bound before setListener, because the handlers and
        // getConditionalItemPosition read mInstance.
        mInstance.setListener(this);
        setListener();
        String fleetData = Utils.assign(mCustomField.getFleet_data(), mCustomField.getData());
        tvRequired.setVisibility((mCurrentTask.isShowRequired(mCustomField, isEditTask)) ? View.VISIBLE : View.GONE);
        tvCustomFieldLabel.setText(mCustomField.getLabelName(mActivity));
        tvRequired.setText(Restring.getString(mActivity, R.string.required));
        ArrayList<String> arrayList;
        try {
            arrayList = new Gson().fromJson(fleetData, new TypeToken<ArrayList<String>>() {
            }.getType());
        } catch (Exception e) {
            arrayList = new ArrayList<>();
            arrayList.add(fleetData);
        }
        addAudioItem = new AddAudioItem();
        if (arrayList != null && !arrayList.isEmpty()) {
            addAudioItem.setaudio(arrayList.get(0));
            addAudioItem.setEvent(Constants.ActionEvent.NONE);
            // The chosen entry is written back to both fleet_data and data, so a stored JSON array
            // is reduced to one plain value.
            mCustomField.setFleet_data(addAudioItem.getaudio());
            mInstance.setData(addAudioItem.getaudio());
            showPlayer();
        } else {
            mCustomField.setFleet_data("");
            showRecorder();
        }

        // showPlayer posts through runOnUiThread, which runs immediately when render is on the
        // main thread. That is why the visibility checks below see the player state just set.
        if (mCurrentTask.isEditable(mCustomField, isEditTask)) {
            llAudio.setVisibility(View.VISIBLE);
            if (rlAudioPlayer.getVisibility() == View.VISIBLE) {
                ivDeleteAudio.setVisibility(View.VISIBLE);
            }
        } else {
            // A read-only field with audio keeps the player but hides delete; INVISIBLE keeps its
            // space. Without audio, the whole audio block is removed.
            if (rlAudioPlayer.getVisibility() == View.VISIBLE)
                ivDeleteAudio.setVisibility(View.INVISIBLE);
            else
                llAudio.setVisibility(View.GONE);
        }
        // Adds bottom spacing when the audio block is gone, so the label does not sit flush
        // against the next field.
        if (llAudio.getVisibility() == View.GONE) {
            llParentLayout.setPadding(0, 0, 0, Utils.dpToPx(mActivity, 16f));
        }
        setListener();
        return view;
    }

    @Override
    public Constants.ActionEvent getStatus() {
        if (addAudioItem != null) {
            return addAudioItem.getEvent();
        }
        return Constants.ActionEvent.NONE;
    }

    @Override
    public void reflect(CustomField mCustomField) {
        this.mInstance = mCustomField;
    }

    private void showPlayer() {
        mActivity.runOnUiThread(() -> {
            rlAudioPlayer.setVisibility(View.VISIBLE);
            rlAudioRecorder.setVisibility(View.GONE);
        });
    }

    final void showRecorder() {
        mActivity.runOnUiThread(() -> {
            rlAudioPlayer.setVisibility(View.GONE);
            rlAudioRecorder.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Wiring RecordButton to RecordView lets the button's gestures reach the OnRecordListener set
     * in setListener. In edit tasks delete starts invisible, but render shows it again when the
     * field is editable and has audio.
     */
    private void init() {
        mRecordView = view.findViewById(R.id.record_view);
        rlAudioPlayer = view.findViewById(R.id.rlAudioPlayer);
        rlAudioRecorder = view.findViewById(R.id.rlAudioRecorder);
        RecordButton mRecordButton = view.findViewById(R.id.recordBtn);
        ivDeleteAudio = view.findViewById(R.id.ivDeleteAudio);
        ibStartPlayer = view.findViewById(R.id.ibStartPlayer);
        sbAudioProgress = view.findViewById(R.id.sbAudioProgress);
        tvAudioTimer = view.findViewById(R.id.tvAudioTimer);
        tvRequired = view.findViewById(R.id.tvRequired);
        rlAudioUploading = view.findViewById(R.id.rlAudioUpload);
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel);
        llAudio = view.findViewById(R.id.llAudio);
        llParentLayout = view.findViewById(R.id.llParentLayout);
        mRecordButton.setRecordView(mRecordView);
        if (isEditTask) {
            ivDeleteAudio.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Used from the constructor before any field is bound. stopAudioPlayer does not touch
     * mInstance, so it can run this early.
     */
    private void setDefault() {
        stopAudioPlayer(true);
        Utils.setVisibility(View.GONE, rlAudioUploading);
        Utils.setVisibility(View.VISIBLE, ibStartPlayer);
    }

    /**
     * Clears the field at once and keeps a backup of the old value. The cache path records the
     * deletion in Realm. The API path restores the backup and the player on a non-cache failure,
     * and calls onTaskDeleted when the error says the job was removed.
     */
    final void deleteAudio() {
        if (!AppManager.getInstance().isNetworkOrCacheEnableForTask(mActivity)) {
            return;
        }
        AppManager.getInstance().logFirebaseEvent("delete_custom_field_audio");
        // The backup must be taken before updateCustomField("") wipes the value; it is sent as the
        // data to delete.
        String fleetDataBackup = Utils.assign(mInstance.getFleet_data());
        updateCustomField("");
        stopAudioPlayer(true);
        tvRequired.setVisibility(mCurrentTask.isShowRequired(mInstance, isEditTask) ? View.VISIBLE : View.GONE);
        if (AppManager.getInstance().isCachingRequiredForTask(mActivity)) {
            //Delete Custom Field using cache
            com.obvalin.utility.Log.e(TAG, "Delete" + fleetDataBackup + " " + mInstance.getLabel() + " " + mCurrentTask.getJob_id());
            RealmOperations.deleteAudio(mActivity, fleetDataBackup, mInstance, "delete",
                    Utils.assign(mCurrentTask.getJob_id()), fleetDataBackup);
            RealmOperations.updateRealmDatabase(mActivity, mCurrentTask);
        } else {
            MultipartParams params = new MultipartParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(mActivity))
                    .add("custom_field_label", Utils.assign(mInstance.getParentLabel(), mInstance.getLabel()))
                    .add("job_id", mCurrentTask.getJob_id())
                    .add("status", "delete")
                    .add("data", fleetDataBackup)
                    .add("child_label", mInstance.getChildLabel())
                    .add("item_label", mInstance.getLabel())
                    .build();
            RestClient.getApiInterface(mActivity).updateCustomFields(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(mActivity, false, true) {
                @Override
                public void success(CommonResponse response) {
                    RealmOperations.updateTaskIfExist(mActivity, mCurrentTask);
                    // The local recording is removed only after the server confirms the delete.
                    Utils.deleteFile(new File(getAudioFilePath()));
                }

                @Override
                public void failure(APIError error) {
                    if (AppManager.getInstance().isCachingRequiredForTask(mActivity, error.getStatusCode())) {
                        //Delete Custom Field using cache
                        updateCustomField("");
                        RealmOperations.updateRealmDatabase(mActivity, mCurrentTask);
                        Log.e(TAG, "Delete" + fleetDataBackup + " " + mInstance.getLabel() + " " + mCurrentTask.getJob_id());
                        RealmOperations.deleteAudio(mActivity, fleetDataBackup, mInstance, "delete",
                                Utils.assign(mCurrentTask.getJob_id()), fleetDataBackup);
                    } else {
                        // Puts the old value back so the field and the required marker match the
                        // server again.
                        updateCustomField(fleetDataBackup);
                        tvRequired.setVisibility((mCurrentTask.isShowRequired(mInstance, isEditTask)) ? View.VISIBLE : View.GONE);
                        showPlayer();
                        UniversalPojo universalPojo = error.toResponseModel(UniversalPojo.class);
                        if (universalPojo != null && mActivity != null && universalPojo.isJobRemoved()) {
                            customViewListener.onTaskDeleted(error.getMessage());
                        }
                    }
                }
            });
        }

    }

    /**
     * Keeps fleet_data and data equal; every write in this view goes through here or sets both.
     */
    private void updateCustomField(String data) {
        mInstance.setFleet_data(data);
        mInstance.setData(data);
    }

    /**
     * Whole minutes, then seconds left after them. 125000 ms gives 2 and 125 - 120 = 5, so
     * "02:05". Minutes are not capped: 3700000 ms gives "61:40".
     */
    private String getHumanTimeText(long milliseconds) {
        return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(milliseconds),
                TimeUnit.MILLISECONDS.toSeconds(milliseconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
    }

    /**
     * Rejects files at or over AUDIO_SIZE, then disables delete and marks the item UPLOADING. With
     * caching required, the local path is stored; otherwise the file goes to storage first and the
     * returned URL is sent to the API.
     */
    private void uploadCustomFieldAudio(String path) {
        File file = new File(path);
        Log.e(TAG, "File Size :: " + Utils.getFileSizeinKB(file));
        if (!isFileSizeValid(file)) {
            startSnackbar();
            return;
        }
        // Delete stays disabled until the upload path finishes with success, failure or cache, so
        // the field cannot be cleared mid-upload.
        ivDeleteAudio.setEnabled(false);
        AppManager.getInstance().logFirebaseEvent("add_custom_field_audio");
        rlAudioUploading.setVisibility(View.VISIBLE);
        ibStartPlayer.setVisibility(View.GONE);
        tvRequired.setVisibility((mCurrentTask.isShowRequired(mInstance, isEditTask)) ? View.VISIBLE : View.GONE);
        addAudioItem.setEvent(Constants.ActionEvent.UPLOADING);
        if (AppManager.getInstance().isCachingRequiredForTask(mActivity)) {
            cacheUploadAudioField(path);
        } else {
            AppManager.getInstance().updateImage(mActivity, path, "task_images", new AWSUploadListener() {
                @Override
                public void onUploaded(String mainImageUrl) {
                    apiUploadAudioField(mainImageUrl);
                }

                @Override
                public void onError(String msg) {
                    // A storage error still falls back to the cache when caching is required;
                    // otherwise the UI returns to the idle play state.
                    if (AppManager.getInstance().isCachingRequiredForTask(mActivity)) {
                        cacheUploadAudioField(path);
                    } else {
                        checkCustomField = 0;
                        addAudioItem.setEvent(Constants.ActionEvent.NONE);
                        rlAudioUploading.setVisibility(View.GONE);
                        ibStartPlayer.setVisibility(View.VISIBLE);
                        ivDeleteAudio.setEnabled(true);
                        Utils.snackBar(mActivity, Restring.getString(mActivity, R.string.failed_to_upload), 0);
                        tvRequired.setVisibility((mCurrentTask.isShowRequired(mInstance, isEditTask)) ? View.VISIBLE : View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Sends the stored URL as custom_url. On success the server's returned data, not the sent URL,
     * becomes the field value and the audio item.
     */
    private void apiUploadAudioField(String audioUrl) {
        MultipartParams params = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(mActivity))
                .add("custom_field_label", Utils.assign(mInstance.getParentLabel(), mInstance.getLabel()))
                .add("job_id", mCurrentTask.getJob_id())
                .add("custom_url", audioUrl)
                .add("child_label", mInstance.getChildLabel())
                .add("item_label", mInstance.getLabel())
                .build();
        Call<CommonResponse> responseCall = RestClient.getApiInterface(mActivity).updateCustomFields(params.getMap());

        responseCall.enqueue(new ResponseResolver<CommonResponse>(mActivity, false, false) {
            @Override
            public void success(CommonResponse response) {
                checkCustomField = 0;
                updateCustomField(response.getData());
                AppManager.getInstance().logFirebaseEvent("audio_successfully_uploaded");
                rlAudioUploading.setVisibility(View.GONE);
                ibStartPlayer.setVisibility(View.VISIBLE);
                addAudioItem.setaudio(response.getData());
                addAudioItem.setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
                ivDeleteAudio.setEnabled(true);
                RealmOperations.updateTaskIfExist(mActivity, mCurrentTask);
                tvRequired.setVisibility((mCurrentTask.isShowRequired(mInstance, isEditTask)) ? View.VISIBLE : View.GONE);
            }

            @Override
            public void failure(APIError error) {
                // Status 900 or REQUEST_ERROR is retried while the counter is under 3. The counter
                // goes 0 to 1 to 2 to 3, and then the next failure ends the attempts, so at most
                // four requests are sent. The early return skips the job-removed check on retries.
                if (AppManager.getInstance().isCachingRequiredForTask(mActivity, error.getStatusCode())) {
                    cacheUploadAudioField(audioUrl);
                } else if (checkCustomField < 3 && (error.getStatusCode() == 900
                        || error.getStatusCode() == Codes.StatusCode.REQUEST_ERROR.getStatusCode())) {
                    AppManager.getInstance().logFirebaseEvent("audio_upload_failed");
                    checkCustomField += 1;
                    apiUploadAudioField(audioUrl);
                    return;
                } else {
                    checkCustomField = 0;
                    addAudioItem.setEvent(Constants.ActionEvent.NONE);
                    rlAudioUploading.setVisibility(View.GONE);
                    ibStartPlayer.setVisibility(View.VISIBLE);
                    ivDeleteAudio.setEnabled(true);
                    Utils.snackBar(mActivity, Restring.getString(mActivity, R.string.failed_to_upload), 0);
                    tvRequired.setVisibility((mCurrentTask.isShowRequired(mInstance, isEditTask)) ? View.VISIBLE : View.GONE);
                }
                UniversalPojo universalPojo = error.toResponseModel(UniversalPojo.class);
                if (universalPojo != null && mActivity != null && universalPojo.isJobRemoved()) {
                    customViewListener.onTaskDeleted(error.getMessage());
                }
            }
        });
    }

    /**
     * Treats the clip as uploaded and stores the value in the task in Realm. It also queues an
     * audio_added record holding the given value, which is the local path from
     * uploadCustomFieldAudio or the remote URL from apiUploadAudioField.
     */
    private void cacheUploadAudioField(String audioUrl) {
        mInstance.setNeedsUpdate(false);
        addAudioItem.setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
        Log.e(TAG, "Insert" + audioUrl + " " + mInstance.getLabel() + " " + mCurrentTask.getJob_id());
        checkCustomField = 0;
        updateCustomField(audioUrl);
        RealmOperations.updateRealmDatabase(mActivity, mCurrentTask);
        RealmOperations.insertAudio(mActivity, mInstance, "audio_added", mCurrentTask.getJob_id(), audioUrl, audioUrl);
        rlAudioUploading.setVisibility(View.GONE);
        ibStartPlayer.setVisibility(View.VISIBLE);
        ivDeleteAudio.setEnabled(true);
        tvRequired.setVisibility((mCurrentTask.isShowRequired(mInstance, isEditTask)) ? View.VISIBLE : View.GONE);
    }

    private void startSnackbar() {
        Snackbar snackbar = Snackbar
                .make(view, Restring.getString(mActivity, R.string.file_size_is_too_large), Snackbar.LENGTH_SHORT)
                .setDuration(2000);
        View sbView = snackbar.getView();
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setMaxLines(3);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        // setTextAlignment exists only from API 17, so older devices keep just the gravity set
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        textView.setTextAppearance(mActivity, R.style.CustomTextAppearance_Light);

        textView.setTextColor(ContextCompat.getColor(mActivity, R.color.white));
        sbView.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.snackbar_bg_color_error));
        snackbar.show();
    }

    /**
     * The same id names the file used for recording, playback, upload and deletion. For example,
     * label voice and job 42 give voice_42.mp3 in the audio directory.
     */
    private String getAudioFilePath() {
        return Utils.getDirectory(Constants.FileType.AUDIO_FILE) + File.separator + getUniqueId() + ".mp3";
    }

    /**
     * Created lazily, so a recorder exists only once recording is used.
     */
    private AudioRecorder getAudioRecorder() {
        if (mAudioRecorder == null) {
            mAudioRecorder = new AudioRecorder(mActivity);
        }
        return mAudioRecorder;
    }

    private boolean isFileSizeValid(File file) {
        return Utils.getFileSizeinKB(file) < AUDIO_SIZE;
    }

    /**
     * Asks for storage and microphone access with request code 7. Recording, stopping and playback
     * all return early when this gives false.
     */
    private boolean checkPermission() {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO};
        return AppManager.getInstance().askUserToGrantPermission(mActivity, permissions, null, 7);
    }

    /**
     * Reads mInstance, so it must not run before render binds a field.
     */
    private String getUniqueId() {
        return mInstance.getLabel() + "_" + mCurrentTask.getJob_id();
    }

    /**
     * Public so outside code can reach the player. It is built lazily and reset once on creation;
     * the constructor's setDefault already creates it.
     */
    public AudioPlayer getAudioPlayer() {
        if (mAudioPlayer == null) {
            mAudioPlayer = new AudioPlayer(mActivity);
            mAudioPlayer.reset();
        }
        return mAudioPlayer;
    }

    /**
     * Sizes the seek bar to the clip duration and replaces any earlier polling runnable. The new
     * Handler binds to the calling thread's looper, which is the main thread here because the call
     * comes through runOnUiThread.
     */
    private void setAudioProgess() {
        Log.e(TAG, "Duration :: " + getAudioPlayer().getDuration());
        sbAudioProgress.setMax(getAudioPlayer().getDuration());
        if (handler != null && mRunnable != null) {
            handler.removeCallbacks(mRunnable);
        }

        handler = new Handler();
        mRunnable = () -> {
            sbAudioProgress.setProgress(getAudioPlayer().getCurrentPosition());
            tvAudioTimer.setText(getHumanTimeText(
                    getAudioPlayer().getCurrentPosition()));
            // Reposts with zero delay, so polling repeats continuously until stopAudioPlayer
            // removes the callback.
            handler.postDelayed(mRunnable, 0);
        };

        handler.postDelayed(mRunnable, 0);

        sbAudioProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the player; changes made by the polling runnable are
                // ignored.
                if (fromUser) {
                    getAudioPlayer().setCurrentPosition(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public View getItemView() {
        return view;
    }

    /**
     * Finds this field inside a conditional parent. It matches the parent by label with case
     * ignored, then the child whose value equals this field's child label, and returns this
     * field's index in that child's items. The parent and child positions are stored as side
     * effects, and later matches overwrite earlier ones. A result of -1 means the field is treated
     * as top-level, even if a parent matched.
     */
    private int getConditionalItemPosition() {
        int tempPosition = -1;
        for (int i = 0; i < mCurrentTask.getFields().getCustom_field().size(); i++) {
            CustomField customField = mCurrentTask.getFields().getCustom_field().get(i);
            if (Utils.hasData(customField.getChildItemList()) && mInstance.getParentLabel() != null
                    && customField.getLabel().equalsIgnoreCase(mInstance.getParentLabel())) {
                parentItemPosition = i;
                for (int j = 0; j < customField.getChildItemList().size(); j++) {
                    if (!Utils.isEmpty(mInstance.getChildLabel())
                            && customField.getChildItemList().get(j).getValue().equalsIgnoreCase(mInstance.getChildLabel())) {
                        childItemposition = j;
                        tempPosition = customField.getChildItemList().get(j).getItems().indexOf(mInstance);
                    }
                }
            }
        }
        return tempPosition;
    }

    @Override
    public Object getView() {
        return this;
    }
}
