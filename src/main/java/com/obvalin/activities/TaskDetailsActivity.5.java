/*
 * Receives the results of child screens, pickers and the barcode scanner for a task screen, and
 * applies them to the shared currentTask. onActivityResult acts only on RESULT_OK (request 527
 * aside) and branches on the request code: it adds task images, swaps edited custom fields back
 * into the task, checks picked documents, verifies scanned barcodes, and leaves or moves to the
 * next job. A task image is appended both to addImageItems and to the task history, and the two
 * indexes are kept for the later upload callback; the image is then either cached locally or
 * uploaded. Scanner results that reach the default branch rely on barcodeRequestCode and
 * appOtionalFieldBarCodePosition having been set first through setBarcodeRequestCode and
 * setBarcodeView. Changed tasks are handed back with getAppManager().setCurrentTask so other
 * screens see the same data.
 */
package com.obvalin.activities;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.obvalin.R;
import com.obvalin.adapter.AddedImagesAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;
import com.obvalin.customview.AddBarcodeView;
import com.obvalin.customview.CustomFieldDocumentView;
import com.obvalin.customview.CustomFieldImageView;
import com.obvalin.customview.CustomFieldTextView;
import com.obvalin.customview.CustomFieldVerifyBarcodeView;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.dialog.ProgressDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.listener.AWSUploadListener;
import com.obvalin.listener.CustomViewListener;
import com.obvalin.location.LocationFetcher;
import com.obvalin.model.AddBarcodeItem;
import com.obvalin.model.AddImageItem;
import com.obvalin.model.CustomField;
import com.obvalin.model.Task;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DocumentUtils;
import com.obvalin.utility.ImageUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Utils;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Besides the result handling, the class acts as the listener for maps, the signature pad, media
 * playback, seek bars, popup menus, location updates and custom field views.
 */
public class TaskDetailsActivity extends BaseActivity implements OnMapReadyCallback, View.OnClickListener, SignaturePad.OnSignedListener, TaskNotificationDialog.Listener,
        SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener , CustomViewListener , PopupMenu.OnMenuItemClickListener , LocationFetcher.OnLocationChangedListener {
    private final String TAG = getClass().getSimpleName();
    /**
     * Becomes true only when the 551 result arrives, right before the screen is left.
     */
    private boolean taskDeleted;

    /**
     * Set once an image has been cached offline.
     */
    private boolean reloadRelatedTask;

    /**
     * The task being shown. The 531 result replaces it, and the image, custom field and barcode
     * handlers change it in place.
     */
    Task currentTask;

    /**
     * Created lazily in the 515 gallery branch if it is still null.
     */
    private ImageUtils imageUtils;

    /**
     * One entry per task image in the adapter's list; the index of each entry is used as a handle
     * by the upload callbacks.
     */
    private ArrayList<AddImageItem> addImageItems;
    private AddedImagesAdapter addImagesAdapter;

    /**
     * Appends the image to the list and to the task history before any upload starts, so it shows
     * at once with the uploading state. Example: with 3 images and 5 history entries, position is
     * 3 and historyPosition is 5. Those indexes are captured so the callbacks can update or remove
     * the same slots.
     */
    private void sendImageToServer(String imageUri, String imageCaption) {
        addImageItems.add(new AddImageItem());
        final int position = addImageItems.size() - 1;
        addImageItems.get(position).setImage(imageUri);
        addImageItems.get(position).setCaptions(imageCaption);
        // The history entry is a snapshot taken now. The cache path later overwrites it so that
        // the generated id is included.
        currentTask.getTask_history().add(addImageItems.get(position).toTaskHistory());
        final int historyPosition = currentTask.getTask_history().size() - 1;
        addImageItems.get(position).setEvent(Constants.ActionEvent.UPLOADING);
        // When caching is required, nothing is uploaded and the image is stored locally instead.
        if (AppManager.getInstance().isCachingRequiredForTask(this)) {
            cacheImageAppOptionalField(position, historyPosition, imageUri, imageCaption);
        } else {
            AppManager.getInstance().updateImage(TaskDetailsActivity.this, imageUri, "acknowledgement_images",new AWSUploadListener() {
                @Override
                public void onUploaded(String imageUrl) {
                    // On success the remote URL, not the local URI, goes to apiImageAppOptionField
                    // together with the indexes.
                    apiImageAppOptionField(position, historyPosition, imageUrl, imageCaption);
                }

                @Override
                public void onError(String error) {
                    // Caching is checked again on failure, so a failed upload still falls back to
                    // the local cache if caching is required by now.
                    if (AppManager.getInstance().isCachingRequiredForTask(TaskDetailsActivity.this)) {
                        cacheImageAppOptionalField(position, historyPosition, imageUri, imageCaption);
                    } else {
                        // Otherwise the image is rolled back: the error text from the upload
                        // listener is shown, or the generic failure text if none is assigned.
                        Utils.snackBar(TaskDetailsActivity.this, Utils.assign(error, Restring.getString(TaskDetailsActivity.this, R.string.failed_to_upload_image)), getWindow().getDecorView().findViewById(android.R.id.content), 2);
                        // The size checks keep the removal from throwing if the list or history
                        // has shrunk since the upload began.
                        if (Utils.hasData(addImageItems) && addImageItems.size() > position) {
                            addImageItems.remove(position);
                        }
                        addImagesAdapter.notifyDataSetChanged();
                        itemAdded("image_deleted");
                        if (currentTask != null && Utils.hasData(currentTask.getTask_history())
                                && currentTask.getTask_history().size() > historyPosition) {
                            currentTask.getTask_history().remove(historyPosition);
                        }
                    }
                }
            });
        }
    }

    /**
     * Keeps an image on the device in place of uploading it. A timestamp id is given to the item,
     * the history slot is replaced so it carries that id, the task is saved to Realm, and an image
     * row is inserted for the job. The item is then marked as successfully uploaded, so the list
     * shows it as done even though it was never sent.
     */
    private void cacheImageAppOptionalField(int position, int historyPosition, String imageUri, String imageCaption) {
        addImageItems.get(position).setId("" + System.currentTimeMillis());
        currentTask.getTask_history().set(historyPosition, addImageItems.get(position).toTaskHistory());
        RealmOperations.updateRealmDatabase(TaskDetailsActivity.this, currentTask);
        RealmOperations.insertImage(TaskDetailsActivity.this, null, "image_added", currentTask.getJob_id(), imageUri, "", imageCaption);
        addImageItems.get(position).setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
        addImagesAdapter.notifyDataSetChanged();
        itemAdded("image_added");
        reloadRelatedTask = true;
        // Passes the changed task back so the app manager's copy matches this screen.
        getAppManager().setCurrentTask(currentTask);

    }

    /**
     * Every result code other than RESULT_OK is ignored, except for request 527.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        Log.e(TAG, "onActivityResult");
        if (resultCode == RESULT_OK) {
            switch (requestCode) {

                // 513: a file picked for a custom image field. The copy from the content URI runs
                // in a message posted to this thread's looper, so it happens after this callback
                // returns, while the progress dialog is showing. On IOException the dialog is
                // dismissed and a snackbar is shown.
                case 513:
                    CustomFieldImageView customFieldImageView=getCustomFieldImageView();
                    if (customFieldImageView!= null) {
                        ProgressDialog.show(this);
                        try {
                           new Handler().post(() -> {
                               try {
                                   customFieldImageView.imageUtils.copyFileFromUri(intent.getData());
                                   runOnUiThread(customFieldImageView::compressAndSaveImageBitmap);
                               }catch (IOException e){
                                   e.printStackTrace();
                                   runOnUiThread(()->{
                                       ProgressDialog.dismiss();
                                       Utils.snackBar(this, Restring.getString(this, R.string.could_not_read_from_source_text) + " , " + Restring.getString(this, R.string.please_try_again_later), 0);
                                   });
                               }
                           });
                        } catch (Exception e) {
                            e.printStackTrace();
                            ProgressDialog.dismiss();
                            Utils.snackBar(this, Restring.getString(this, R.string.could_not_read_from_source_text) + " , " + Restring.getString(this, R.string.please_try_again_later), 0);
                        }
                    }
                    break;
                case 531:
                    // 531: reloads the task by the job id returned in the intent. Editability
                    // defaults to true when the extra is absent.
                    isTaskEditable = intent.getBooleanExtra("is_task_editable", true);
                    currentTask = getAppManager().getCurrentTask(this, intent.getStringExtra("job_id"));
                    //dont obstruct if the task is not editable
                    if (isTaskEditable)
                        dismissSnackbar();
                    // Redraws the whole screen from the reloaded task.
                    render();
                    break;
                case 551:
                    taskDeleted = true;
                    performBackAction(false);
                    break;
                // 533: moves on to the next job only if the result has extras and a current task
                // exists; otherwise the screen is left.
                case 533:
                    if (intent.getExtras() != null) {
                        if (currentTask != null) {
                            openNextJob(currentTask);
                        } else {
                            performBackAction(false);
                        }
                    } else {
                        performBackAction(false);
                    }
                    break;
                // 517: the edited field replaces the first task field with the same label. It
                // takes over the old field's listener first, so that reflect updates the view
                // already on screen. Any exception in that step is logged and that field is left
                // unchanged.
                case 517: {
                    CustomField customField = intent.getParcelableExtra(CustomField.class.getName());
                    Log.e(TAG, "CustomField Received: "+customField.toString());
                    ArrayList<CustomField> customFields = currentTask.getFields().getCustom_field();
                    for (int fIndex = 0; fIndex < customFields.size(); fIndex++) {
                        CustomField customField1 = customFields.get(fIndex);
                        if (customField1.getLabel().equals(customField.getLabel())) {
                            try {
                                customField.setListener(customField1.getListener());
                                customField.getListener().reflect(customField);
                                customFields.set(fIndex, customField);
                                Log.e(TAG, "CustomField Changed");
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                    // The checklist gets the returned field even when no label matched.
                    if(null != getCustomFieldChecklist()){
                        getCustomFieldChecklist().updateCustomField(customField);
                    }
                    getAppManager().setCurrentTask(currentTask);
                    break;
                }
                // 521: like 517, but nothing is matched unless both the field and the task are
                // non-null. A field is also swapped only if the incoming field already has a
                // listener; that listener is then replaced by the old field's listener.
                case 521: {
                    CustomField customField = intent.getParcelableExtra(CustomField.class.getName());
                    if(customField!=null && currentTask!=null) {
                        Log.e(TAG, "CustomField Received: " + customField.toString());
                        ArrayList<CustomField> customFields = currentTask.getFields().getCustom_field();
                        for (int fIndex = 0; fIndex < customFields.size(); fIndex++) {
                            CustomField customField1 = customFields.get(fIndex);
                            if (customField.getListener()!= null && customField1.getLabel().equals(customField.getLabel())) {
                                customField.setListener(customField1.getListener());
                                customField.getListener().reflect(customField);
                                customFields.set(fIndex, customField);
                                Log.e(TAG, "CustomField Changed");
                                break;
                            }
                        }
                    }
                    if(null != getCustomFieldChecklist()){
                        getCustomFieldChecklist().updateCustomField(customField);
                    }
                    getAppManager().setCurrentTask(currentTask);
                    break;
                }
                case 546:
                    // 546: the picked document is resolved to a file path. Only the listed MIME
                    // types, such as PDF, CSV, Word, PowerPoint, Excel and plain text, are passed
                    // to the document field with their captions.
                    String path = DocumentUtils.getFilePath(this, intent.getData());
                    if (!Utils.isEmpty(path) && null != Utils.getMimeType(path)) {
                        if (Utils.getMimeType(path).equals("application/pdf")
                                || Utils.getMimeType(path).equals("text/csv")
                                || Utils.getMimeType(path).equals("text/comma-separated-values")
                                || Utils.getMimeType(path).equals("application/msword")
                                || Utils.getMimeType(path).equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")
                                || Utils.getMimeType(path).equals("application/vnd.ms-powerpoint")
                                || Utils.getMimeType(path).equals("application/vnd.openxmlformats-officedocument.presentationml.presentation")
                                || Utils.getMimeType(path).equals("application/vnd.ms-excel")
                                || Utils.getMimeType(path).equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                                || Utils.getMimeType(path).equals("text/plain")) {
                            CustomFieldDocumentView customFieldDocumentView = getCustomFieldDocumentView();
                            if (customFieldDocumentView != null) {
                                customFieldDocumentView.uploadCustomFieldDocument(path, intent.getStringExtra("captions"));
                            }
                        } else {
                            // Unsupported types get an alert whose button only closes it.
                            new AlertDialog.Builder(this).message(Restring.getString(this, R.string.unsupported_documented_added)).button(R.string.ok_text).
                                    listener(new AlertDialog.Listener() {
                                        @Override
                                        public void performPostAlertAction(int purpose, Bundle backpack) {

                                        }
                                    }).build().show();
                        }
                    } else {
                        // The same alert is shown when the path cannot be resolved or has no MIME
                        // type.
                        new AlertDialog.Builder(this).message(Restring.getString(this, R.string.unsupported_documented_added)).button(R.string.ok_text).
                                listener(new AlertDialog.Listener() {
                                    @Override
                                    public void performPostAlertAction(int purpose, Bundle backpack) {

                                    }
                                }).build().show();
                    }
                    break;

                case 541:
                    CustomFieldImageView customFieldImageView1=getCustomFieldImageView();
                    // 541: an image path and captions returned by a child screen are saved into
                    // the custom image field.
                    if (customFieldImageView1!=null) {
                        customFieldImageView1.updateAndSaveCustomField(intent.getStringExtra("image"), intent.getStringExtra("captions"));
                    }
                    break;

                case 538:
                    // 538: an image and captions for the task itself start the add-and-upload flow
                    // in sendImageToServer.
                    sendImageToServer(intent.getStringExtra("image"), intent.getStringExtra("captions"));
                    break;

                case 512:
                    CustomFieldImageView customFieldImageView2=getCustomFieldImageView();
                    if (customFieldImageView2!=null) {
                        // 512: the custom image field compresses and saves the image it already
                        // holds.
                        customFieldImageView2.compressAndSaveImageBitmap();
                    }
                    break;

                case 535:
                    // 535: a result without extras does nothing. Otherwise the returned customer
                    // rating is stored on lastTask (when it is set) and saved to Realm, and then
                    // the next job opens if one is flagged and a current task exists; if not, the
                    // screen is left.
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        boolean isNextJobAvailable = bundle.getBoolean("is_next_task_available");
                        if (null != lastTask) {
                            lastTask.setCustomerRating(bundle.getFloat("customer_rating"));
                            RealmOperations.updateTaskIfExist(TaskDetailsActivity.this, lastTask);
                        }
                        if (currentTask != null && isNextJobAvailable) {
                            openNextJob(currentTask);
                        } else {
                            performBackAction(false);
                        }
                    }
                    break;

                case 514:
                    // 514: a camera capture for the task images, compressed and saved by this
                    // activity rather than by a custom field view.
                    compressAndSaveImageBitmap();
                    getAppManager().logFirebaseEvent("task_detail_add_image_camera");
                    break;

                // 515: a gallery pick for the task images. It uses the same deferred copy as 513,
                // but with the activity's own ImageUtils and its own error text.
                case 515:
                    try {
                        if (imageUtils == null)
                            imageUtils = new ImageUtils(this);
                        ProgressDialog.show(this);
                        new Handler().post(()->{
                            try {
                                imageUtils.copyFileFromUri(intent.getData());
                                runOnUiThread(this::compressAndSaveImageBitmap);
                            }catch (IOException e){
                                e.printStackTrace();
                                runOnUiThread(()->{
                                    ProgressDialog.dismiss();
                                    Utils.snackBar(this,Restring.getString(this, R.string.problem_in_fetching_image), 0);
                                });
                            }
                        });
                        getAppManager().logFirebaseEvent("task_detail_add_image_gallery");
                    } catch (Exception e) {
                        e.printStackTrace();
                        ProgressDialog.dismiss();
                        Utils.snackBar(this, Restring.getString(this, R.string.problem_in_fetching_image), 0);
                    }
                    break;

                case 554:
                    // 554: the check on a custom field barcode needs the network. When offline the
                    // method returns before the scan result is parsed.
                    if(!NetworkUtils.isDeviceOnline(this)){
                        Utils.snackBar(this, getString(R.string.not_connected_to_internet_text));
                        return;
                    }
                    IntentResult barcodeResult = IntentIntegrator.parseActivityResult(resultCode, intent);
                    if (barcodeResult.getContents() != null) {
                        CustomFieldVerifyBarcodeView customFieldVerifyBarcode = getCustomFieldVerifyBarcode();
                        if (customFieldVerifyBarcode != null) {
                            customFieldVerifyBarcode.verifyBarCodeAndUpdate(barcodeResult.getContents());
                        }
                    }
                    break;

                // 555: the scanned value is trimmed and compared with the task barcode, ignoring
                // case. On a match the task is marked verified, the required prompt and scan icon
                // are hidden, the scanned row is shown, and the status change goes ahead with the
                // pending barcodeReason, which is then cleared.
                case 555:
                    barcodeResult = IntentIntegrator.parseActivityResult(resultCode, intent);
                    if (barcodeResult.getContents() != null) {
                        if (currentTask.getBarcode().equalsIgnoreCase(barcodeResult.getContents().trim())) {
                            currentTask.setBarcodeVerified(1);
                            tvBarcodeRequiredAtDelivery.setVisibility(View.GONE);
                            scanBarCodeIVAtDelivery.setVisibility(View.GONE);
                            llScanBarCodeAtDelivery.setVisibility(View.VISIBLE);
                            changeTaskStatus(true, barcodeReason, false);
                            barcodeReason = "";
                        } else {
                            // A mismatch, or a scan with no contents, resets the sliders so the
                            // status action can be tried again.
                            resetSliders();
                            Utils.snackBar(this, R.string.invalid_barcode);
                        }
                    } else {
                        resetSliders();
                    }
                    break;

                // 556: the same barcode check as 555, but it never changes the task status and
                // never resets the sliders.
                case 556:
                    barcodeResult = IntentIntegrator.parseActivityResult(resultCode, intent);
                    if (barcodeResult.getContents() != null) {
                        if (currentTask.getBarcode().equalsIgnoreCase(barcodeResult.getContents().trim())) {
                            currentTask.setBarcodeVerified(1);
                            tvBarcodeRequiredAtDelivery.setVisibility(View.GONE);
                            scanBarCodeIVAtDelivery.setVisibility(View.GONE);
                            llScanBarCodeAtDelivery.setVisibility(View.VISIBLE);
                            barcodeReason = "";
                        } else {
                            Utils.snackBar(this, R.string.invalid_barcode);
                        }
                    }
                    break;

                default:
                    // The four-argument parse returns null for request codes that are not the
                    // scanner's. Such results go on to the superclass.
                    barcodeResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                    if (barcodeResult != null) {
                        if (barcodeResult.getContents() != null) {
                            // barcodeRequestCode, set before the scan, picks the target: 523 goes
                            // to the task's own barcode list and 525 to the custom barcode field.
                            // Any other value drops the scan.
                            switch (barcodeRequestCode) {
                                case 523:
                                    addBarcode(barcodeResult.getContents());
                                    break;
                                case 525:
                                    CustomFieldTextView customFieldBarcode = getCustomFieldBarcode();
                                    if (customFieldBarcode != null) {
                                        customFieldBarcode.addBarcode(barcodeResult.getContents());
                                    }
                                    break;
                            }
                        }
                    } else {
                        super.onActivityResult(requestCode, resultCode, intent);
                    }
                    break;
            }
        } else if (requestCode == 527) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Settings.canDrawOverlays(this);
            }
        }
    }

    /**
     * Holds the task's barcode rows; the row for a pending scan sits at
     * appOtionalFieldBarCodePosition.
     */
    private LinearLayout llBarcode;
    private int appOtionalFieldBarCodePosition;

    /**
     * Replaces the pending scan row with a rendered row for the scanned id, at the same index, so
     * the order of rows stays the same. Example: if the scan row is child 2, child 2 is removed
     * and the new row is inserted as child 2.
     */
    private void addBarcode(String barcodeId) {
            llBarcode.removeViewAt(appOtionalFieldBarCodePosition);
            AddBarcodeView addBarcodeView = new AddBarcodeView(this);
            View view = addBarcodeView.render(new AddBarcodeItem(barcodeId));
            llBarcode.addView(view, appOtionalFieldBarCodePosition);
            addBarcodeView.addNote(new AddBarcodeItem(barcodeId));
    }

    /**
     * Removes one barcode row, so indexes saved earlier for later rows drop by one.
     */
    public void removeBarcode(View v) {
        llBarcode.removeView(v);
    }

    /**
     * The scan result comes back through onActivityResult's default branch, so
     * setBarcodeRequestCode must be called beforehand to route it. Orientation is left unlocked
     * while scanning.
     */
    public void openScanner() {
        getAppManager().logFirebaseEvent("barcode_add_scan");
        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.setOrientationLocked(false);
        scanIntegrator.initiateScan();
    }

    /**
     * Tells the default branch of onActivityResult which barcode target a scan result belongs to.
     */
    private int barcodeRequestCode;

    @Override
    public void setBarcodeRequestCode(int barcodeRequestCode) {
        this.barcodeRequestCode = barcodeRequestCode;
    }

    /**
     * The index is saved when this is called, not when the scan returns. barcodeView must be a
     * direct child of llBarcode.
     */
    @Override
    public void setBarcodeView(View barcodeView) {
        this.appOtionalFieldBarCodePosition=llBarcode.indexOfChild(barcodeView);
    }

    private SignaturePad spSignaturePad;
    private TextView tvBackSignature;

    /**
     * The first stroke hides the background hint and shows the save/reset and upload controls.
     */
    @Override
    public void onStartSigning() {
        tvBackSignature.setVisibility(View.GONE);
        rlSaveReset.setVisibility(View.VISIBLE);
        rlUploadSignature.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the pad and enables it again, hides save/reset and brings back the hint. Any
     * Throwable is shown as a snackbar anchored on rlSaveReset.
     */
    private void clearSignaturePad() {
        try {
            getAppManager().logFirebaseEvent("signature_reset");
            spSignaturePad.clear();
            spSignaturePad.setEnabled(true);
            rlSaveReset.setVisibility(View.GONE);
            tvBackSignature.setVisibility(View.VISIBLE);
        } catch (Throwable e) {
            e.printStackTrace();
            Utils.snackBar(this, Restring.getString(this, R.string.an_error_occured_while_clearing_signature), rlSaveReset, 2);
        }
    }

    /**
     * Goes ahead when the device is online or caching is required. A failure in saveUserSignature
     * is only logged, and the send still goes ahead. With no id from an earlier insert, the
     * signature is sent as new; otherwise the stored one is updated.
     */
    private void verifyAndSendUserSignature() {
        if (NetworkUtils.isDeviceOnline(this) || getAppManager().isCachingRequiredForTask(this)) {
            getAppManager().logFirebaseEvent("signature_done");
            try {
                saveUserSignature();
            } catch (OutOfMemoryError | IOException e) {
                e.printStackTrace();
            }
            rlSignatureProgress.setVisibility(View.VISIBLE);
            rlSignatureImage.setVisibility(View.VISIBLE);
            if (Utils.isEmpty(signatureInsertedId)) {
                sendUserSignature();
            } else {
                updateUserSignature();
            }
        } else {
            Utils.snackBar(this, getString(R.string.not_connected_to_internet_text));
        }
    }

    /**
     * Empty until a signature has been inserted; from then on verifyAndSendUserSignature updates
     * instead of sending again.
     */
    private String signatureInsertedId;
    private RelativeLayout rlSignatureImage, rlSignatureProgress , rlUploadSignature , rlSaveReset;
    /**
     * Taken from the 531 result, where a missing extra counts as editable.
     */
    private boolean isTaskEditable;
    /**
     * Passed to changeTaskStatus once the delivery barcode matches, and cleared right after it is
     * used.
     */
    private String barcodeReason;

    /**
     * The task whose customer rating the 535 result saves.
     */
    private Task lastTask;

    /**
     * The three delivery barcode views below are toggled together when a 555 or 556 scan matches.
     */
    private LinearLayout llScanBarCodeAtDelivery;
    private AppCompatImageView scanBarCodeIVAtDelivery;
    private TextView tvBarcodeRequiredAtDelivery;

}
