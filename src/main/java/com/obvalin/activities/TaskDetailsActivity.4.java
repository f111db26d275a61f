/*
 * Shows one task's details over a map with a bottom sheet, and lets the user open a task options
 * menu, export the task as a PDF, move between related pickup and delivery tasks, sign, add notes,
 * barcodes and images, and request a masked call. Nearly every method reads currentTask, and the
 * methods that switch tasks replace it, call render() and usually push it to
 * getAppManager().setCurrentTask so the app-wide copy matches. Server calls are built with
 * CommonParams or MultipartParams, enqueued through RestClient, and answered in ResponseResolver
 * callbacks that update the views and task history. Request codes tie launches to their results:
 * 10 for the storage permission, 514 and 515 for image picking, 531 for related tasks, 535 for
 * earnings and 538 for captions.
 */
package com.obvalin.activities;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.widget.PopupMenu;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.obvalin.R;
import com.obvalin.adapter.AddedImagesAdapter;
import com.obvalin.appdata.AccessControl;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.customview.AddBarcodeView;
import com.obvalin.customview.AddNotesView;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.dialog.ProgressDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.listener.CustomViewListener;
import com.obvalin.location.LocationFetcher;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.AddBarcodeItem;
import com.obvalin.model.AddImageItem;
import com.obvalin.model.AddNoteItem;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.JobEarningsReport;
import com.obvalin.model.Task;
import com.obvalin.model.UniversalPojo;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.services.DownloadService;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.ImageUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * The activity is its own callback for the map, clicks, the signature pad, the seek bar, media
 * playback completion, the popup menu, location updates and the custom note and barcode views, so
 * those events all land here and work on the shared fields.
 */
public class TaskDetailsActivity extends BaseActivity
        implements OnMapReadyCallback, View.OnClickListener, SignaturePad.OnSignedListener,
        TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener,
        CustomViewListener, PopupMenu.OnMenuItemClickListener,
        LocationFetcher.OnLocationChangedListener
{

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Left package-private. It is replaced by openEarningsActivity, renderRelatedTask,
     * getRelatedTask and setCurrentTask, and it can be null after openEarningsActivity when there
     * is no next task.
     */
    Task currentTask;

    /**
     * The sheet is switched between expanded with a 170 dp peek in map mode and collapsed with a
     * 30 dp peek in signature mode.
     */
    private BottomSheetBehavior mBottomSheetBehavior;

    /**
     * Recomputed only when the fleet uses sequential tasks, at the moment the screen switches to a
     * related task.
     */
    private boolean isTaskEditable;

    /**
     * Holds the task that was on screen before openEarningsActivity moved currentTask on to the
     * next task.
     */
    private Task lastTask;

    /**
     * Created lazily by selectImage, onRequestPermissionsResult and compressAndSaveImageBitmap,
     * whichever runs first.
     */
    private ImageUtils imageUtils;

    private View vSignatureView, layoutMap, layoutSlider;
    private RelativeLayout rlSaveReset;
    private SignaturePad spSignaturePad;
    private RelativeLayout rlUploadSignature, rlPositiveAction;
    private TextView tvBackSignature;
    private Button btnNegativeAction;
    private LinearLayout llNotes, llBarcode;
    private View vOverlay;
    /**
     * When non-null, openSignaturePad shows this image in a disabled pad instead of a blank one.
     */
    private Bitmap signatureBitmap;
    private JobEarningsReport jobEarningsReport;
    /**
     * At most one alert is kept, because showAlert dismisses the previous one before building a
     * new one.
     */
    private AlertDialog alertdialog;
    /**
     * The upload callbacks index into this list by position, so entries must not shift while an
     * upload is pending.
     */
    private ArrayList<AddImageItem> addImageItems;
    private AddedImagesAdapter addImagesAdapter;

    /**
     * Set to true after an image upload succeeds. It is forwarded to RelatedTaskActivity and makes
     * renderRelatedTask fetch from the server instead of switching locally.
     */
    private boolean reloadRelatedTask;
    /**
     * Tasks of the related group. Entries are replaced in place by fresher copies whose job id
     * matches.
     */
    private ArrayList<Task> parentTasksList;


    /**
     * Anchors the popup to a hidden view at the end edge. Item visibility and titles are changed
     * after show() through the live menu.
     */
    private void openTaskOptions() {
        View vHiddenView = findViewById(R.id.vHiddenView);
        PopupMenu popup = new PopupMenu(this, vHiddenView, Gravity.END, 0, R.style.appPopupMenu);
        popup.getMenuInflater().inflate(R.menu.menu_task, popup.getMenu());
        popup.setOnMenuItemClickListener(this);
        popup.show();

        // The related-task entry is hidden only when the task's related type equals SINGLE.
        popup.getMenu().findItem(R.id.menu_related_task).setVisible(currentTask.getRelated_job_type() != Constants.RelatedTaskType.SINGLE.value);
        // replaceAll treats the task_en string as a regular expression and swaps each match in the
        // translated title for the label the app uses for a task.
        popup.getMenu().findItem(R.id.menu_export_task).setTitle(Restring.getString(this, R.string.export_task).replaceAll(getString(R.string.task_en), getAppManager().callTaskas(this)));

        // Editing is offered only with update permission, and only when the status is FAILED or
        // CANCELED or the task is not completed.
        if (AccessControl.isUpdateTask(this) && (currentTask.getTaskStatus().value == Constants.TaskStatus.FAILED.value ||
                currentTask.getTaskStatus().value == Constants.TaskStatus.CANCELED.value || !currentTask.isCompleted())) {
            popup.getMenu().findItem(R.id.menu_edit_task).setVisible(true);
            popup.getMenu().findItem(R.id.menu_edit_task).setTitle(Restring.getString(this, R.string.edit_task_menu).replaceAll(getString(R.string.task_en), getAppManager().callTaskas(this)));
        } else {
            popup.getMenu().findItem(R.id.menu_edit_task).setVisible(false);
        }

        // Status change follows the same status rule, gated on the change-status permission
        // instead.
        if (AccessControl.isChangeJobStatus(this) && (currentTask.getTaskStatus().value == Constants.TaskStatus.FAILED.value ||
                currentTask.getTaskStatus().value == Constants.TaskStatus.CANCELED.value || !currentTask.isCompleted())) {
            popup.getMenu().findItem(R.id.menu_change_status).setVisible(true);
        } else {
            popup.getMenu().findItem(R.id.menu_change_status).setVisible(false);
        }

        String relatedTaskText = "";
        // For related type 3 in English the title is assembled as the go-to-related text, the
        // lower-cased task label in the user's language, and the s_word suffix. Every other case
        // uses the task's own related-text resource.
        if (currentTask.getRelated_job_type() == 3 && getAppManager().isEnglishLanguage(this)) {
            relatedTaskText = Restring.getString(this, R.string.go_to_related) + " " +
                    getAppManager().callTaskas(this).toLowerCase(new Locale(getAppManager().getLanguage(this))) +
                    Restring.getString(this, R.string.s_word);
        } else {
            relatedTaskText = Restring.getString(this, currentTask.getRelatedTaskText());
        }
        popup.getMenu().findItem(R.id.menu_related_task).setTitle(relatedTaskText);
    }

    /**
     * Exports the task as a PDF. If the storage permission still has to be requested, it returns
     * at once, and onRequestPermissionsResult calls it again under code 10 once the permission is
     * granted.
     */
    private void apiExportJob() {

        boolean isRequestPermission = getAppManager().askUserToGrantPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Restring.getString(this, R.string.please_grant_permission_to_storage),
                10);

        if (!isRequestPermission) {
            return;
        }

        final CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", this.currentTask.getJob_id())
                .build();
        RestClient.getApiInterface(this).exportJobPdf(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                // The response data is handed to DownloadService together with the documents path
                // and job id. If starting the service throws, the same data is passed to
                // redirectUserToUrl instead.
                try {
                    Utils.snackBar(TaskDetailsActivity.this, TaskDetailsActivity.this.getString(R.string.file_downloading),
                            1);
                    TaskDetailsActivity.this.startService(DownloadService.getDownloadService(TaskDetailsActivity.this,
                            commonResponse.getData(), getDirectoryPath(), currentTask.getJob_id()));
                } catch (Exception e) {
                    Utils.redirectUserToUrl(TaskDetailsActivity.this, commonResponse.getData());
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    /**
     * Builds a path of the form separator, app name, separator, documents directory; it is not
     * tied to any storage root.
     */
    private String getDirectoryPath() {
        return File.separator + getString(R.string.app_name) +
                File.separator + Constants.FileType.DOCUMENTS.directory;
    }

    private void openEarningsActivity(boolean changeRating, Task nextTask) {
        stopPlayer();
        Bundle bundle = new Bundle();
        bundle.putString("show_details", "earning");
        bundle.putBoolean("change_rating", changeRating);
        bundle.putParcelable(FleetInfo.class.getName(), getFleetInfo());
        bundle.putParcelable(JobEarningsReport.class.getName(), jobEarningsReport);
        bundle.putString("job_id", currentTask.getJob_id());
        bundle.putBoolean("is_rating_and_comment_enable", currentTask.isRatingAndCommentEnable());
        bundle.putFloat("customer_rating", currentTask.getCustomer_rating());
        bundle.putBoolean("is_next_task_available", nextTask != null);
        bundle.putBoolean("is_admin_task", currentTask.isAdminTask());

        // Keeps the finished task, then makes nextTask, possibly null, current both here and in
        // the app manager before the earnings screen opens with code 535.
        lastTask = currentTask;
        currentTask = nextTask;
        getAppManager().setCurrentTask(currentTask);
        Transition.transitForResult(this, TaskEarningDetailsActivity.class, 535, bundle);
    }

    /**
     * Sequential rule: routed tasks, and tasks with no list to compare against, are always
     * editable. Otherwise only the first incomplete task of the same kind (delivery, or any
     * non-delivery) in list order is editable. Example: [P1 done, P2 open, P3 open, D1 open] makes
     * P2 and D1 editable and P3 not. If no incomplete task of that kind exists, it returns false.
     */
    public boolean isTaskEditable(Task task, ArrayList<Task> taskList) {
        if (task.isRoutedTask() || taskList == null || taskList.isEmpty())
            return true;
        else if (task.getTaskType() == Constants.TaskType.DELIVERY) {
            for (Task t : taskList) {
                if (t.getTaskType() == Constants.TaskType.DELIVERY && !t.isCompleted()) {
                    return t.getJob_id().equalsIgnoreCase(task.getJob_id());
                }
            }
        } else {
            for (Task t : taskList) {
                if (t.getTaskType() != Constants.TaskType.DELIVERY && !t.isCompleted()) {
                    return t.getJob_id().equalsIgnoreCase(task.getJob_id());
                }
            }
        }
        return false;
    }

    /**
     * If the group has more than two jobs, it syncs the list and opens RelatedTaskActivity with
     * code 531. If there are exactly two and no reload is needed, it switches to the other task
     * locally. Otherwise it asks the server. The first two branches iterate parentTasksList, so it
     * must be non-null there.
     */
    private void renderRelatedTask() {
        if (currentTask.getRelated_job_count() > 2) {
            for (Task task : parentTasksList) {
                if (task.getJob_id().equalsIgnoreCase(currentTask.getJob_id())) {
                    // Replaces the stale entry with the edited currentTask and stops at the first
                    // match, because the list is changed during iteration.
                    parentTasksList.set(parentTasksList.indexOf(task), currentTask);
                    break;
                }
            }
            Bundle bundle = new Bundle();
            bundle.putBoolean("reload_related_task", reloadRelatedTask);
            bundle.putString("job_id", currentTask.getJob_id());
            getAppManager().setCurrentTask(currentTask);
            Transition.transitForResult(this, RelatedTaskActivity.class, 531, bundle);
        } else if (!reloadRelatedTask && parentTasksList.size() == 2) {
            for (Task task : parentTasksList) {
                if (!task.getJob_id().equalsIgnoreCase(currentTask.getJob_id())) {
                    if (getFleetInfo().isSequentialTask()) {
                        isTaskEditable = isTaskEditable(task, parentTasksList);
                    }
                    currentTask = task;
                    getAppManager().setCurrentTask(currentTask);
                    render();
                    break;
                }
            }
        } else {
            getRelatedTask();
        }

        // In every branch the sheet is expanded after 300 ms, even while getRelatedTask's request
        // is still pending. The 100 ms ticks do nothing.
        new CountDownTimer(300, 100) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }.start();
    }

    /**
     * Sends the relationship id and job id. The response is parsed as a task array, and the first
     * task with a different job id becomes current; the break means only that one task is used.
     */
    private void getRelatedTask() {
        final CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("pickup_delivery_relationship", currentTask.getPickupDeliveryRelationship())
                .add("job_id", currentTask.getJob_id())
                .build();
        RestClient.getApiInterface(this).getRelatedTask(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                try {
                    Task[] tasks = commonResponse.toResponseModel(Task[].class);
                    ArrayList<Task> taskList = new ArrayList<Task>(Arrays.asList(tasks));
                    for (Task task : taskList) {
                        if (currentTask.getJob_id().equals(task.getJob_id())) {
                            continue;
                        }
                        // Refreshes every entry in the group list that has the chosen task's job
                        // id, so later editability checks see its latest state.
                        if (parentTasksList != null && !parentTasksList.isEmpty()) {
                            for (int i = 0; i < parentTasksList.size(); i++) {
                                if (parentTasksList.get(i).getJob_id().equalsIgnoreCase(task.getJob_id())) {
                                    parentTasksList.set(i, task);
                                }
                            }
                        }
                        if (getFleetInfo().isSequentialTask()) {
                            isTaskEditable = isTaskEditable(task, parentTasksList);
                        }
                        currentTask = task;
                        render();
                        break;
                    }
                } catch (Exception e) {
                    // Parsing errors from toResponseModel land here and show a snackbar. The
                    // current task is left unchanged.
                    e.printStackTrace();
                    Utils.snackBar(TaskDetailsActivity.this, Restring.getString(TaskDetailsActivity.this, R.string.failed_to_parse_response),
                            getWindow().getDecorView().findViewById(android.R.id.content), 0);
                }
            }

            @Override
            public void failure(APIError error) {
            }
        });
    }

    /**
     * Shows the masked-call message before the request is sent, so the alert appears whatever the
     * outcome. Both callbacks are empty.
     */
    private void callMe() {
        showAlert(Restring.getString(this, R.string.mask_call_message));
        final CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", currentTask.getJob_id())
                .build();
        RestClient.getApiInterface(this).makeMaskCall(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
            }

            @Override
            public void failure(APIError error) {
            }
        });
    }

    private void showAlert(String msg) {
        if (alertdialog != null)
            alertdialog.dismiss();

        // The OK button's listener does nothing, so the dialog only closes.
        alertdialog = new AlertDialog.Builder(this)
                .message(msg)
                .button(R.string.ok_text)
                .listener(new AlertDialog.Listener() {
                    @Override
                    public void performPostAlertAction(int purpose, Bundle backData) {
                    }
                })
                .build();

        alertdialog.show();
    }

    /**
     * The overlay and the negative button always end in the same state, and each call flips both:
     * a visible overlay hides both, a hidden overlay shows both.
     */
    private void manageNegativeActionUI() {
        boolean selected = vOverlay.getVisibility() == View.VISIBLE;
        btnNegativeAction.setVisibility(selected ? View.GONE : View.VISIBLE);
        vOverlay.setVisibility(selected ? View.GONE : View.VISIBLE);
    }

    /**
     * Undoes openSignaturePad's layout: the map comes back, the sheet expands and the peek height
     * returns to 170 dp.
     */
    private void hideSignatureView() {
        layoutMap.setVisibility(View.VISIBLE);
        vSignatureView.setVisibility(View.GONE);
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 170f));
    }

    /**
     * Gives the screen to the pad: it hides the positive action and slider, collapses the sheet to
     * a 30 dp peek and closes the keyboard. A saved signature is shown read-only, with save and
     * reset for an open task or only a back control for a completed one. With no saved signature
     * the pad is cleared.
     */
    private void openSignaturePad() {
        rlPositiveAction.setVisibility(View.GONE);
        layoutSlider.setVisibility(View.GONE);
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        vSignatureView.setVisibility(View.VISIBLE);
        layoutMap.setVisibility(View.GONE);
        mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30f));
        Utils.hideSoftKeyboard(this);
        Log.i("signatureBitmap", "==" + signatureBitmap);
        if (this.signatureBitmap != null) {
            spSignaturePad.setSignatureBitmap(this.signatureBitmap);
            spSignaturePad.setEnabled(false);

            if (!currentTask.isCompleted()) {
                rlSaveReset.setVisibility(View.VISIBLE);
                tvBackSignature.setVisibility(View.GONE);
                rlUploadSignature.setVisibility(View.GONE);
            } else {
                rlSaveReset.setVisibility(View.GONE);
                tvBackSignature.setVisibility(View.VISIBLE);
                rlUploadSignature.setVisibility(View.GONE);
            }

        } else {
            clearSignaturePad();
        }
    }

    private void addNote(final AddNoteItem addNoteItem) {
        View addNotesView = new AddNotesView(this).render(addNoteItem);
        // findViewById returns the first matching field in traversal order. A new note is refused
        // while that field is empty or still enabled, so only one unsaved note can be open at a
        // time.
        if (llNotes.getChildCount() > 0) {
            final EditText etLastNote = (EditText) llNotes.findViewById(R.id.etCustomFieldValue);
            if (etLastNote.getText().toString().isEmpty() || etLastNote.isEnabled()) {
                Utils.snackBar(this, Restring.getString(this, R.string.please_enter_note_value),
                        getWindow().getDecorView().findViewById(android.R.id.content), 2);
                Utils.hideSoftKeyboard(this);
                return;
            }
        }
        if (addNoteItem.getNote().isEmpty()) {
            llNotes.addView(addNotesView, 0);
        } else {
            llNotes.addView(addNotesView);
        }
    }

    /**
     * Same rule as addNote, but the first child is checked explicitly because blank entries are
     * inserted at index 0. With showKeyboard the keyboard opens on the new field.
     */
    private void addBarcode(final AddBarcodeItem addBarcodeItem, boolean showKeyboard) {
        View addBarcodeView = new AddBarcodeView(this).render(addBarcodeItem);
        if (llBarcode.getChildCount() > 0) {
            EditText etLastBarcode = (EditText) llBarcode.getChildAt(0).findViewById(R.id.etCustomFieldValue);
            if (etLastBarcode.getText().toString().isEmpty() || etLastBarcode.isEnabled()) {
                Utils.snackBar(this, Restring.getString(this, R.string.please_enter_barcode_value),
                        getWindow().getDecorView().findViewById(android.R.id.content), 2);
                Utils.hideSoftKeyboard(this);
                return;
            }
        }

        if (addBarcodeItem.getNote().isEmpty()) {
            llBarcode.addView(addBarcodeView, 0);
        } else {
            llBarcode.addView(addBarcodeView);
        }
        if (showKeyboard) {
            Utils.showSoftKeyboard(this, addBarcodeView);
        }
    }

    @Override
    public Task getCurrentTask() {
        return currentTask;
    }

    /**
     * Replaces the task and re-renders at once; the app manager's copy is not changed here.
     */
    public void setCurrentTask(Task currentTask) {
        this.currentTask = currentTask;
        render();
    }

    public void removeNotes(View view) {
        llNotes.removeView(view);
    }

    /**
     * Passes request codes 514 and 515 and the value 0 to pickImage.
     */
    private void selectImage() {
        if (imageUtils == null) {
            imageUtils = new ImageUtils(this);
        }
        imageUtils.pickImage(514, 515, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e(TAG, "onRequestPermissionsResult" + requestCode);
        // Only the first grant result is checked. A denial under any code, including 10, just
        // shows a snackbar.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Export is handled before imageUtils is created because it does not need it.
            if (requestCode == 10) {
                apiExportJob();
                return;
            }
            if (imageUtils == null) {
                imageUtils = new ImageUtils(TaskDetailsActivity.this);
            }
            // Code 1 starts location updates, 2 opens the camera, 3 and 5 compress the captured
            // image, and 4 opens the gallery. Other codes do nothing after a grant.
            switch (requestCode) {
                case 1:
                    startLocationFetcher();
                    break;

                case 2:
                    imageUtils.startCamera();
                    break;

                case 3:
                case 5:
                    compressAndSaveImageBitmap();
                    break;

                case 4:
                    imageUtils.openGallery();
                    break;
            }
        } else {
            Utils.snackBar(TaskDetailsActivity.this, Restring.getString(this, R.string.permission_was_not_granted_text),
                    getWindow().getDecorView().findViewById(android.R.id.content), 2);
        }
    }

    private void compressAndSaveImageBitmap() {
        try {
            if (imageUtils == null) {
                imageUtils = new ImageUtils(this);
            }
            ProgressDialog.show(TaskDetailsActivity.this);
            // new Handler() binds to the calling thread's Looper, so the compression runs on that
            // thread as a later message, after the progress dialog has been shown.
            final Handler handler = new Handler();
            handler.post(() -> {
                final String path = imageUtils.compressImage();
                runOnUiThread(() -> {
                    ProgressDialog.dismiss();
                    // A null path means nothing could be read. If the task wants captions,
                    // EditImageActivity opens with code 538; otherwise the image is uploaded with
                    // an empty caption.
                    if (path == null) {
                        Utils.snackBar(TaskDetailsActivity.this, Restring.getString(this, R.string.could_not_read_from_source_text),
                                getWindow().getDecorView().findViewById(android.R.id.content), 0);
                    } else if (currentTask.hasImagesCaption()) {
                        openAddCaptionsActivity(path, 538);
                    } else {
                        sendImageToServer(path,"");
                    }
                });
            });
        } catch (Exception e) {
            e.printStackTrace();
            ProgressDialog.dismiss();
            Utils.snackBar(TaskDetailsActivity.this, Restring.getString(this, R.string.could_not_read_from_source_text),
                    getWindow().getDecorView().findViewById(android.R.id.content), 2);
        }
    }

    @Override
    public void openAddCaptionsActivity(String filePath, int requestCode) {
        Bundle bundle = new Bundle();
        bundle.putString("image", filePath);
        // Whether the images_caption optional field is mandatory is passed on as required, and the
        // result returns under the given requestCode.
        bundle.putBoolean("required", currentTask.getAppOptionalField("images_caption").isMandatory());
        Intent intent = new Intent(this, EditImageActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, requestCode);
    }

    /*****************For AppOptionalField*****************/
    private void apiImageAppOptionField(final int position, final int historyPosition, final String imagePath, String updatedCaption) {
        // Uploads one image as image_added, with the caption as extra_fields and the current
        // latitude and longitude. position indexes addImageItems and historyPosition indexes the
        // task history, so both must still point at the same entries when the callback runs.
        final MultipartParams multipartParams = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("type", "image_added")
                .add("job_id", currentTask.getJob_id())
                .add("extra_fields", updatedCaption)
                .add("image", imagePath)
                .add("lat", LocationUtils.getLATITUDE(this))
                .add("lng", LocationUtils.getLONGITUDE(this))
                .build();

        RestClient.getApiInterface(this).addTaskDetails(multipartParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                // Stores the server's inserted id, marks the item uploaded, and overwrites the
                // history slot with the item's history form. It also marks related tasks for
                // reload and republishes the task.
                final UniversalPojo universalPojo = commonResponse.toResponseModel(UniversalPojo.class);
                addImageItems.get(position).setId(universalPojo.getInsertedID());
                addImageItems.get(position).setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
                currentTask.getTask_history().set(historyPosition, addImageItems.get(position).toTaskHistory());
                addImagesAdapter.notifyDataSetChanged();
                itemAdded("image_added");
                reloadRelatedTask = true;
                getAppManager().setCurrentTask(currentTask);
            }

            @Override
            public void failure(APIError error) {
                try {
                    // For status codes the app manager says should be cached, the upload is kept
                    // for a later retry. Otherwise the item and its history entry are removed at
                    // their indexes and the user is told the upload failed.
                    if (getAppManager().isCachingRequiredForTask(TaskDetailsActivity.this, error.getStatusCode())) {
                        cacheImageAppOptionalField(position, historyPosition, imagePath, updatedCaption);
                    } else {
                        Utils.snackBar(TaskDetailsActivity.this, Restring.getString(TaskDetailsActivity.this, R.string.failed_to_upload_image),
                                getWindow().getDecorView().findViewById(android.R.id.content), 2);
                        addImageItems.remove(position);
                        addImagesAdapter.notifyDataSetChanged();
                        itemAdded("image_deleted");
                        currentTask.getTask_history().remove(historyPosition);
                    }

                    // In both failure cases, an error body that flags the job as removed triggers
                    // onTaskDeleted with the error message. Any exception here is only printed.
                    final UniversalPojo universalPojo = (UniversalPojo) error.toResponseModel(UniversalPojo.class);
                    if (universalPojo != null) {
                        if (universalPojo.isJobRemoved()) {
                            onTaskDeleted(error.getMessage());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


}
