/*
 * Captures, stores and shows a task's signature, and routes custom-field image, document and
 * barcode actions to the matching custom view. A signature flows from the pad through
 * saveUserSignature into a PNG file held in acknowledgementImage. sendUserSignature (first
 * signature) or updateUserSignature (replacement) then either stores the change in Realm when
 * caching is required, or uploads the file and posts the returned path to the task API. Every path
 * ends by appending a TaskHistory entry and showing the image, so saveUserSignature must run
 * first, because the later steps read acknowledgementImage. The delete callbacks write the shared
 * position fields before the parameterless view lookups run.
 */
package com.obvalin.activities;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.zxing.integration.android.IntentIntegrator;
import com.squareup.picasso.Callback;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.customview.CustomFieldDocumentView;
import com.obvalin.customview.CustomFieldImageView;
import com.obvalin.customview.CustomFieldTextView;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.listener.AWSUploadListener;
import com.obvalin.listener.CustomViewListener;
import com.obvalin.location.LocationFetcher;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.Task;
import com.obvalin.model.TaskHistory;
import com.obvalin.model.UniversalPojo;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Log;
import com.obvalin.utility.PicassoUtils;
import com.obvalin.utility.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

public class TaskDetailsActivity extends BaseActivity implements OnMapReadyCallback,
        View.OnClickListener,  SignaturePad.OnSignedListener,
        TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener,
        MediaPlayer.OnCompletionListener, CustomViewListener, PopupMenu.OnMenuItemClickListener,
        LocationFetcher.OnLocationChangedListener {


    private final String TAG = getClass().getSimpleName();
    /**
     * Position handed in by setCustomFieldPosition or the conditional delete callbacks, stored
     * before the matching custom field view is looked up.
     */
    private int customFieldImageViewPosition;
    /**
     * Checked in the manual-entry branch of scanBarcodePopup; it is not assigned anywhere in this
     * class.
     */
    private int barcodeRequestCode;
    /**
     * Both are -1 for top-level custom fields; the conditional delete callbacks set real indexes
     * for fields nested inside another item.
     */
    private int parentItemPosition, childItemPosition;

    Task currentTask;


    private RelativeLayout rlSignatureImage;
    private ImageView imgSignature;
    /**
     * Filled by showSignature from the remote image or the local file; decode failures leave the
     * previous value in place.
     */
    private Bitmap signatureBitmap;
    private SignaturePad spSignaturePad;
    /**
     * PNG of the signature, written by saveUserSignature or repointed by showSignature to an
     * existing local file; its path is uploaded and also stored as the history description.
     */
    private File acknowledgementImage;
    /**
     * Id the server returned for the signature entry; it is set to an empty string when an add is
     * cached offline.
     */
    private String signatureInsertedId;
    private RelativeLayout rlSignatureProgress;




    /**
     * Set to true only after a signature add succeeds on the server, not after an update or a
     * cached add.
     */
    private boolean reloadRelatedTask;

    /**
     * Resets parent and child to -1, clearing any nested position left by an earlier conditional
     * delete, so only the top-level position remains.
     */
    @Override
    public void setCustomFieldPosition(int positionInList) {
        customFieldImageViewPosition = positionInList;
        parentItemPosition=-1;
        childItemPosition=-1;
    }

    /**
     * Shows a scan-or-type dialog; the positive button starts a ZXing scan with rotation allowed,
     * so the result comes back through the activity result rather than this method.
     */
    @Override
    public void scanBarcodePopup(String message) {
        getAppManager().logFirebaseEvent("barcode_add");


        new OptionsDialog.Builder(this)
                .message(message)
                .positiveButton(R.string.scan)
                .negativeButton(R.string.manually)
                .listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int requestCode, Bundle optionalExtras) {
                        getAppManager().logFirebaseEvent("barcode_add_scan");

                        IntentIntegrator integrator = new IntentIntegrator(TaskDetailsActivity.this);
                        integrator.setOrientationLocked(false);
                        integrator.initiateScan();
                    }

                    @Override
                    public void performNegativeAction(int requestCode, Bundle optionalExtras) {
                        getAppManager().logFirebaseEvent("barcode_add_manual");

                        // Manual entry opens only when barcodeRequestCode is 525; for any other
                        // value the negative button just logs the event.
                        if (barcodeRequestCode == 525) {
                            Utils.showSoftKeyboard(TaskDetailsActivity.this);
                            CustomFieldTextView customFieldTextView = getCustomFieldBarcode();
                            // The lookup can return null, in which case nothing is added.
                            if (customFieldTextView != null)
                                customFieldTextView.addBarcodeManually();
                        }
                    }
                })
                .build()
                .show();
    }

    /**
     * Clears the nested indexes so the lookup uses only customFieldImageViewPosition, which an
     * earlier setCustomFieldPosition call must have set.
     */
    @Override
    public void deleteCustomFieldImage(int positionInImageList) {
        parentItemPosition=-1;
        childItemPosition=-1;
        CustomFieldImageView customFieldImageView = getCustomFieldImageView();

        if (customFieldImageView != null)
            customFieldImageView.deleteImage(positionInImageList);
    }

    @Override
    public void deleteCustomFieldDocument(int positionInDocList) {
        parentItemPosition=-1;
        childItemPosition=-1;
        CustomFieldDocumentView customFieldDocumentView = getCustomFieldDocumentView();

        if (customFieldDocumentView != null)
            customFieldDocumentView.deleteDocument(positionInDocList);
    }

    /**
     * The view lookup takes no arguments, so all three indexes have to be written to the fields
     * before it runs.
     */
    @Override
    public void deleteConditionalCustomFieldDocument(int parentItemPosition, int childItemPosition, int positionInCustomFieldsList, int positionInDocumentsList) {
        this.parentItemPosition = parentItemPosition;
        this.childItemPosition = childItemPosition;
        this.customFieldImageViewPosition = positionInCustomFieldsList;
        CustomFieldDocumentView customFieldDocumentView = getCustomFieldDocumentView();

        if (customFieldDocumentView != null)
            customFieldDocumentView.deleteDocument(positionInDocumentsList);
    }

    @Override
    public void deleteConditionalCustomFieldImage(int parentItemPosition, int childItemPosition, int positionInCustomFieldsList, int positionInImagesList) {
        this.parentItemPosition = parentItemPosition;
        this.childItemPosition = childItemPosition;
        this.customFieldImageViewPosition = positionInCustomFieldsList;
        CustomFieldImageView customFieldImageView = getCustomFieldImageView();

        if (customFieldImageView != null)
            customFieldImageView.deleteImage(positionInImagesList);
    }

    /**
     * Replaces an existing signature. When caching is required, it records the update under the
     * old id, saves the task and a pending update to Realm, and skips the upload. Otherwise it
     * uploads the file to the acknowledgement_images folder and then calls the update API.
     */
    private void updateUserSignature() {

        if (getAppManager().isCachingRequiredForTask(this)) {
            updateSignature("" + signatureInsertedId);
            RealmOperations.updateRealmDatabase(TaskDetailsActivity.this, currentTask);
            RealmOperations.updateSignature(this, "signature_image_updated", currentTask.getJob_id(),
                    acknowledgementImage.getAbsolutePath(), signatureInsertedId);

            return;
        }
        hideSignatureView();

        rlSignatureImage.setClickable(false);
        final String uniqueId = Utils.getUniqueId();
        String inProgress = getString(R.string.update_signature) + "(" + getString(R.string.in_progress) + ")";
        // Each increaseHitCount is matched by exactly one decreaseHitCount with the same uniqueId,
        // on the upload error path or on the API success or failure path.
        increaseHitCount(inProgress, uniqueId, 1);
        AppManager.getInstance().updateImage(this, acknowledgementImage.getPath(), "acknowledgement_images", new AWSUploadListener() {
            @Override
            public void onUploaded(String imagePath) {
                apiUpdateSignatureOptionalField(imagePath, uniqueId);
            }

            @Override
            public void onError(String error) {
                decreaseHitCount(uniqueId);
                // Caching is checked again because it may have become required during the upload;
                // if it has not, the signature area is hidden and made clickable again.
                if (getAppManager().isCachingRequiredForTask(TaskDetailsActivity.this)) {
                    cacheUpdateSignatureOptionalField();
                } else {
                    rlSignatureImage.setEnabled(true);
                    rlSignatureImage.setClickable(true);
                    rlSignatureImage.setVisibility(View.GONE);
                }
            }
        });



    }

    /**
     * Sends the id of the signature being replaced together with the uploaded image path and the
     * current latitude and longitude. On success the server's new id replaces signatureInsertedId,
     * and the task is pushed to AppManager and to the Realm copy.
     */
    private void apiUpdateSignatureOptionalField(String imagePath, final String uniqueId) {
        MultipartParams params = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("type", "signature_image_updated")
                .add("text", "")
                .add("job_id", currentTask.getJob_id())
                .add("id", signatureInsertedId)
                .add("image", imagePath)
                .add("lat", LocationUtils.getLATITUDE(TaskDetailsActivity.this))
                .add("lng", LocationUtils.getLONGITUDE(TaskDetailsActivity.this))
                .build();
        RestClient.getApiInterface(TaskDetailsActivity.this).updateTaskDetail(params.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(TaskDetailsActivity.this, false, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        decreaseHitCount(uniqueId);
                        UniversalPojo pojo = commonResponse.toResponseModel(UniversalPojo.class);
                        signatureInsertedId = pojo.getInsertedID();
                        updateSignature(signatureInsertedId);
                        itemAdded("signature_image_updated");
                        getAppManager().setCurrentTask(currentTask);
                        RealmOperations.updateTaskIfExist(TaskDetailsActivity.this, currentTask);
                    }

                    @Override
                    public void failure(APIError error) {
                        decreaseHitCount(uniqueId);
                        // Only error status codes that require caching store the update locally;
                        // either way the progress and signature views are hidden afterwards.
                        if (getAppManager().isCachingRequiredForTask(TaskDetailsActivity.this, error.getStatusCode())) {
                            cacheUpdateSignatureOptionalField();
                        }

                        rlSignatureImage.setEnabled(true);
                        rlSignatureProgress.setVisibility(View.GONE);
                        rlSignatureImage.setVisibility(View.GONE);


                    }
                });
    }

    /**
     * Performs the same local-only update as the caching branch of updateUserSignature, reusing
     * the current signatureInsertedId.
     */
    private void cacheUpdateSignatureOptionalField() {
        updateSignature("" + signatureInsertedId);
        RealmOperations.updateRealmDatabase(TaskDetailsActivity.this, currentTask);
        RealmOperations.updateSignature(this, "signature_image_updated", currentTask.getJob_id(),
                acknowledgementImage.getAbsolutePath(), signatureInsertedId);
    }


    /**
     * Adds the first signature, either straight to the cache or by uploading and then calling
     * apiSignatureOptionalField.
     */
    private void sendUserSignature() {

        if (getAppManager().isCachingRequiredForTask(this)) {
            cacheSignatureOptionalField();
            return;
        }
        rlSignatureImage.setClickable(false);
        hideSignatureView();
        final String uniqueId = Utils.getUniqueId();
        String inProgress = getString(R.string.add_signature) + " (" + getString(R.string.in_progress) + ")";
        increaseHitCount(inProgress, uniqueId, 1);

        AppManager.getInstance().updateImage(TaskDetailsActivity.this, acknowledgementImage.getAbsolutePath(), "acknowledgement_images", new AWSUploadListener() {
            @Override
            public void onUploaded(String imagePath) {
                apiSignatureOptionalField(imagePath, uniqueId);
            }

            @Override
            public void onError(String error) {
                decreaseHitCount(uniqueId);
                if (getAppManager().isCachingRequiredForTask(TaskDetailsActivity.this)) {
                    cacheSignatureOptionalField();
                } else {
                    rlSignatureProgress.setVisibility(View.GONE);
                    Utils.snackBar(TaskDetailsActivity.this, error);
                }

            }
        });
    }

    /**
     * Posts a signature_image_added entry without an id; the inserted id in the response becomes
     * signatureInsertedId, which later updates send back.
     */
    private void apiSignatureOptionalField(String imagePath, final String uniqueId) {
        MultipartParams params = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("type", "signature_image_added")
                .add("job_id", currentTask.getJob_id())
                .add("text", "")
                .add("image", imagePath)
                .add("app_id",null)
                .add("lat", LocationUtils.getLATITUDE(TaskDetailsActivity.this))
                .add("lng", LocationUtils.getLONGITUDE(TaskDetailsActivity.this))
                .build();
        RestClient.getApiInterface(TaskDetailsActivity.this).addTaskDetails(params.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(TaskDetailsActivity.this, false, true) {
                    @Override
                    public void success(final CommonResponse commonResponse) {
                        decreaseHitCount(uniqueId);
                        UniversalPojo pojo = commonResponse.toResponseModel(UniversalPojo.class);
                        signatureInsertedId = pojo.getInsertedID();
                        Log.e("Signature Inserted Id", "" + signatureInsertedId);
                        addSignature(signatureInsertedId);
                        itemAdded("signature_image_added");
                        getAppManager().setCurrentTask(currentTask);
                        reloadRelatedTask = true;
                        rlSignatureProgress.setVisibility(View.GONE);
                    }

                    @Override
                    public void failure(APIError error) {
                        decreaseHitCount(uniqueId);
                        if (getAppManager().isCachingRequiredForTask(TaskDetailsActivity.this, error.getStatusCode())) {
                            cacheSignatureOptionalField();
                        } else {
                            rlSignatureProgress.setVisibility(View.GONE);
                            rlSignatureImage.setVisibility(View.GONE);
                            rlSignatureImage.setClickable(true);
                        }
                        // The error body is checked even after caching; if it reports the job as
                        // removed, onTaskDeleted runs with the server message.
                        UniversalPojo pojo = error.toResponseModel(UniversalPojo.class);
                        if (pojo != null && pojo.isJobRemoved()) {
                            onTaskDeleted(error.getMessage());
                        }

                    }
                });
    }

    /**
     * Appends the history entry with the local file path as its description, then swaps the pad
     * for the saved image.
     */
    private void addSignature(String insertedId) {
        TaskHistory taskStatusHistory = new TaskHistory();
        taskStatusHistory.setId(insertedId);
        taskStatusHistory.setType("signature_image_added");
        taskStatusHistory.setDescription(acknowledgementImage.getAbsolutePath());
        currentTask.getTask_history().add(taskStatusHistory);

        hideSignatureView();
        showSignature(acknowledgementImage.getAbsolutePath());
    }

    /**
     * No server id exists yet, so the entry and the pending Realm record both use an empty id.
     */
    private void cacheSignatureOptionalField() {
        signatureInsertedId = "";
        addSignature("" + signatureInsertedId);
        rlSignatureProgress.setVisibility(View.GONE);
        rlSignatureImage.setClickable(true);
        RealmOperations.updateRealmDatabase(TaskDetailsActivity.this, currentTask);
        RealmOperations.updateSignature(this, "signature_image_added", currentTask.getJob_id(),
                acknowledgementImage.getAbsolutePath(), "");

    }

    /**
     * Does the same as addSignature with the updated type, and also clears the progress view and
     * re-enables taps.
     */
    private void updateSignature(String insertedId) {

        TaskHistory taskStatusHistory = new TaskHistory();
        taskStatusHistory.setId(insertedId);
        taskStatusHistory.setType("signature_image_updated");
        taskStatusHistory.setDescription(acknowledgementImage.getAbsolutePath());
        currentTask.getTask_history().add(taskStatusHistory);

        hideSignatureView();
        showSignature(acknowledgementImage.getAbsolutePath());
        rlSignatureProgress.setVisibility(View.GONE);
        rlSignatureImage.setClickable(true);
    }


    /**
     * The name joins the job id and the current milliseconds, for example
     * task_signature_42_<millis>.png for job 42, so each capture gets a new file instead of
     * overwriting the last one.
     */
    private void saveUserSignature() throws OutOfMemoryError, IOException {
        acknowledgementImage = new File(getFilesDir(),
                "task_signature_" + currentTask.getJob_id() + "_" + System.currentTimeMillis() + ".png");
        Bitmap b = getBlackSignatureBitmap();
        if (b == null) {
            Utils.snackBar(this, Restring.getString(this, R.string.unable_to_capture_signature), 0);
            return;
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bytes);
        // The whole compressed PNG is written in a single call, and IOException goes to the
        // caller.
        FileOutputStream fo = new FileOutputStream(acknowledgementImage);
        fo.write(bytes.toByteArray());
        fo.flush();
        fo.close();

    }

    /**
     * Draws the transparent pad strokes over a solid background colour at the same size, so the
     * saved PNG has no transparent pixels.
     */
    private Bitmap getBlackSignatureBitmap() {
        Bitmap signatureBitmap2 = spSignaturePad.getTransparentSignatureBitmap();
        int width = signatureBitmap2.getWidth();
        int height = signatureBitmap2.getHeight();
        Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawColor(ContextCompat.getColor(this, R.color.color_signature_bg));
        canvas.drawBitmap(signatureBitmap2, 0f, 0f, null);
        return resultBitmap;
    }

    /**
     * Loads either a remote URL or a local path into imgSignature and keeps a decoded copy in
     * signatureBitmap. Taps stay disabled during loading and are re-enabled only after a
     * successful load of an editable task.
     */
    private void showSignature(final String image) {
        Log.e(TAG, "loadImage: " + image);
        if (image == null)
            return;

        rlSignatureImage.setClickable(false);

        rlSignatureImage.setVisibility(View.VISIBLE);
        if (image.startsWith("http://") || image.startsWith("https://")) {
            PicassoUtils.loadImage(image, imgSignature, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    rlSignatureImage.setClickable(currentTask != null && currentTask.isEditable());
                    Log.e(TAG, "Image Load Success");
                    // The second download runs on its own thread because Android forbids network
                    // access on the main thread; any exception or out-of-memory error is only
                    // printed.
                    new Thread(() -> {
                        try {
                            URL url = new URL(image);
                            signatureBitmap = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                        }catch (Exception e){
                            e.printStackTrace();
                        }catch (OutOfMemoryError e){
                            e.printStackTrace();
                        }
                    }).start();



                }

                @Override
                public void onError(Exception e) {
                    Log.e(TAG, "Image Load Error");
                }
            });

        } else {
            Log.e("Local Image", image);
            final File file = new File(image);
            if (file.exists()) {
                // Points acknowledgementImage at the file being shown, so code that reads it later
                // works on this file.
                acknowledgementImage=file;
                PicassoUtils.loadImage(image, imgSignature, new Callback() {
                    @Override
                    public void onSuccess() {
                        rlSignatureImage.setClickable(currentTask != null && currentTask.isEditable());
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });
                BitmapFactory.Options options = new BitmapFactory.Options();
                // ARGB_8888 keeps full colour and alpha in the decoded copy.
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                try {
                    signatureBitmap = BitmapFactory.decodeFile(image, options);
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.fillInStackTrace();
                }
            }
        }
    }

}
