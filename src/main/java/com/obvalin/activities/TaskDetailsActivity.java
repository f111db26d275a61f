/*
 * Shows one task's details over a map, inside an expandable bottom sheet, with controls for notes,
 * images, barcodes, a signature pad, invoice, earnings, a status slider and contact buttons.
 * onCreate finds the task by job id, from launch extras or from saved state, and backs out when no
 * task is found. It then binds the views, sizes and opens the sheet, requests the map
 * asynchronously, and finally calls render() and setStrings(). The fields cache the task, its
 * related tasks, launch flags and view references that later methods share, so every view must be
 * bound before render runs. Both the download receiver and the restore hook rely on currentTask
 * already being set.
 */
package com.obvalin.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.PersistableBundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.sydedex.ChatByUniqueIdAttributes;
import com.obvalin.R;
import com.obvalin.adapter.AddedImagesAdapter;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.dialog.OtpDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.listener.CustomViewListener;
import com.obvalin.location.LocationFetcher;
import com.obvalin.model.AddImageItem;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.JobEarningsReport;
import com.obvalin.model.Task;
import com.obvalin.plugin.OnlySeekableSeekBar;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.FileUtils;
import com.obvalin.utility.ImageUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import android.os.CountDownTimer;
import android.view.Gravity;
import androidx.core.content.ContextCompat;
import com.sydedex.HippoConfig;
import com.obvalin.adapter.RefrenceImagesAdapter;
import com.obvalin.appdata.Constants;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Prefs;
import org.json.JSONObject;
import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.zxing.integration.android.IntentIntegrator;
import com.obvalin.appdata.Keys;
import com.obvalin.customview.CustomFieldAudioView;
import com.obvalin.customview.CustomFieldCalendarView;
import com.obvalin.customview.CustomFieldCheckBox;
import com.obvalin.customview.CustomFieldCheckList;
import com.obvalin.customview.CustomFieldConditionalView;
import com.obvalin.customview.CustomFieldDocumentView;
import com.obvalin.customview.CustomFieldDropDownView;
import com.obvalin.customview.CustomFieldImageView;
import com.obvalin.customview.CustomFieldTextView;
import com.obvalin.customview.CustomFieldVerifyBarcodeView;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.AddBarcodeItem;
import com.obvalin.model.AddNoteItem;
import com.obvalin.model.CustomField;
import com.obvalin.model.TaskHistory;
import android.os.Handler;
import android.widget.EditText;
import com.obvalin.appdata.AccessControl;
import com.obvalin.appdata.Dependencies;
import com.obvalin.customview.AddBarcodeView;
import com.obvalin.customview.AddNotesView;
import com.obvalin.dialog.ProgressDialog;
import com.obvalin.model.UniversalPojo;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.services.DownloadService;
import com.obvalin.utility.Transition;
import java.util.Arrays;
import java.util.Locale;
import android.os.Build;
import android.provider.Settings;
import com.google.zxing.integration.android.IntentResult;
import com.obvalin.appdata.AppManager;
import com.obvalin.database.RealmOperations;
import com.obvalin.listener.AWSUploadListener;
import com.obvalin.utility.DocumentUtils;
import java.io.IOException;
import java.io.InputStream;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import com.squareup.picasso.Callback;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.utility.PicassoUtils;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.net.URL;
import com.obvalin.dialog.ConfirmationDialog;
import com.obvalin.dialog.TaskMandatoryFieldsDialog;
import com.obvalin.model.AppOptionalField;
import com.obvalin.model.ChildItem;
import com.obvalin.model.ImageListItem;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;
import com.obvalin.appdata.Codes;
import com.obvalin.listener.OtpListener;
import com.obvalin.metering.PathUploadReceiver;
import com.obvalin.metering.utils.MapUtils;
import android.app.DownloadManager;
import android.content.IntentFilter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.model.AppNotification;
import com.obvalin.model.offlinedatabase.RealmTask;
import com.obvalin.utility.DateUtils;
import io.realm.RealmResults;
import java.util.Date;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.MotionEvent;
import com.obvalin.dialog.DialogWithListAndButtons;
import com.obvalin.dialog.DialogWithListAndRadioButton;
import com.obvalin.listener.OnItemCheckedListener;
import com.obvalin.model.CancelReason;
import com.obvalin.model.Extras;
import android.location.Location;
import com.google.android.gms.maps.model.PolylineOptions;
import com.obvalin.utility.apis.ApiCallBack;
import com.obvalin.utility.apis.GAPIDirections;

/**
 * The activity itself implements every callback it needs (map ready, clicks, signature, seek bar,
 * media completion, popup menu, location updates), so all of these events are delivered to this
 * single instance and share its fields.
 */
public class TaskDetailsActivity extends BaseActivity implements OnMapReadyCallback, View.OnClickListener, SignaturePad.OnSignedListener, TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener, CustomViewListener,
        PopupMenu.OnMenuItemClickListener, LocationFetcher.OnLocationChangedListener {

    /**
     * Built from the runtime class, so a subclass would log under its own simple name.
     */
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Bundle key under which the custom-field image position is read back in onCreate, with -1
     * when the key is absent.
     */
    private final static String CUSTOM_FIELD_IMAGE_VIEW_POSITION = "custom_field_image_view_position";

    /**
     * Bundle key for the barcode request code, also restored in onCreate with a -1 default.
     */
    private final static String BARCODE_REQUEST_CODE = "barcode_request_code";

    private ImageView imgGoBack, imgSignature;

    private View layoutActionButtons,
    //Signature Pad
    vSignatureView,vTopColor;

    private View layoutMap;
    private View layoutEarning;
    private View layoutSlider;
    private View vOverlay;

    /**
     * These view ids are kept as named fields; onCreate uses iViewInvoice, iViewEarnings, iSlide
     * and iAddress to look up views that it registers for clicks.
     */
    private final int iAddNotes = R.id.rlAddNote;
    private final int iAddImages = R.id.rlAddImages;
    private final int iAddBarcode = R.id.rlBarCode;
    private final int iAddSignature = R.id.rlAddSignature;
    private final int iResetSignature = R.id.tvReset;
    private final int iCancelSignature = R.id.tvCancel;
    private final int iBackToSignature = R.id.tvBack;
    private final int iSendSignature = R.id.rlUploadSignature;
    private final int iViewInvoice = R.id.rlViewInvoice;
    private final int iViewEarnings=R.id.rlViewEarnings;
    /**
     * Taken from com.supervisorapp.agent.R rather than R, matching the llBack lookup in onCreate.
     */
    private final int iBack = com.supervisorapp.agent.R.id.llBack;
    private final int iNegativeAction = R.id.btnNegativeAction;
    private final int iPositiveAction = R.id.rlPositiveAction;
    private final int iAddress = R.id.rlAddress;
    private final int iSlide = R.id.rlSlide;

    /**
     * Cached fleet settings; read through getFleetInfo, which loads them from the AppManager on
     * first use.
     * <p>
     * Its OTP setting decides whether the next task may be started automatically in updateTask.
     */
    private FleetInfo fleetInfo;
    /**
     * At most one alert is kept, because showAlert dismisses the previous one before building a
     * new one.
     */
    private AlertDialog alertdialog = null;
    /**
     * Created lazily by selectImage, onRequestPermissionsResult and compressAndSaveImageBitmap,
     * whichever runs first.
     * <p>
     * It is also created lazily in the 515 gallery branch if it is still null.
     */
    private ImageUtils imageUtils;
    /**
     * isTaskEditable starts true, and both onCreate paths keep true as the default when no value
     * is stored. It is recomputed when the fleet uses sequential tasks, at the moment the screen
     * switches to a related task, and it is taken from the 531 result, where a missing extra counts
     * as editable.
     * <p>
     * isTaskStatusChanged is set as soon as a status change is started through
     * sendLocationAndChangeTaskStatus, and it is returned to the caller as "is_task_status_changed".
     * <p>
     * isSetTaskLocation is set by setTaskLocation so the collapse handler draws the marker only
     * once. It is cleared when switching tasks so the map is centred on the new task's location
     * again.
     */
    private boolean isTaskStatusChanged, isSetTaskLocation, isTaskEditable = true;

    /**
     * PNG of the signature, written by saveUserSignature or repointed by showSignature to an
     * existing local file; its path is uploaded and also stored as the history description.
     */
    private File acknowledgementImage;
    /**
     * Id of the history entry holding the newest signature; showSignature resets it to null on
     * every call before searching again.
     * <p>
     * Empty until a signature has been inserted; from then on verifyAndSendUserSignature updates
     * instead of sending again.
     * <p>
     * Id the server returned for the signature entry; it is set to an empty string when an add is
     * cached offline.
     * <p>
     * Any non-null value counts as a captured signature for the mandatory-signature rule in
     * checkTaskForCompletion.
     * <p>
     * reason holds the last typed or picked reason; apiUpdateJobStatus reads this field, not a
     * parameter, so it must be set before a call with hasReason true.
     */
    private String signatureInsertedId, reason = "";
    /**
     * Passed to changeTaskStatus once the delivery barcode matches, and cleared right after it is
     * used.
     * <p>
     * Keeps the reason while the barcode scanner runs, because changeTaskStatus returns before the
     * API call on that path.
     */
    private String barcodeReason;

    private GoogleMap googleMap;
    private ProgressBar progressBar;


    /**
     * Created on the first startLocationFetcher call and reconnected on later calls, so only one
     * instance is kept.
     */
    private LocationFetcher locationFetcher;
    private boolean isFromHistory = false;
    /**
     * Returned as "should_api_hit".
     * <p>
     * Set to true after every successful status change made through apiUpdateJobStatus.
     */
    private boolean shouldAPiHit = false;
    /**
     * parentItemPosition and childItemPosition start at -1. barcodeRequestCode keeps Java's 0 on a
     * fresh launch and becomes -1 on recreation when the key is missing.
     * <p>
     * barcodeRequestCode is set through setBarcodeRequestCode. It tells the default branch of
     * onActivityResult which barcode target a scan result belongs to, and it is checked in the
     * manual-entry branch of scanBarcodePopup. It is kept across activity recreation under
     * "barcode_request_code" in onSaveInstanceState.
     * <p>
     * parentItemPosition and childItemPosition are both -1 for top-level custom fields; the
     * conditional delete callbacks set real indexes for fields nested inside another item, where
     * parentItemPosition picks the parent custom field and childItemPosition picks one of its child
     * items. setCustomFieldPosition resets both to -1, and setConditionalItemPosition writes them
     * together with customFieldImageViewPosition.
     */
    private int barcodeRequestCode, parentItemPosition = -1, childItemPosition = -1;
    /**
     * Guard against overlapping status changes: changeTaskStatus returns at once while it is true,
     * and the success, failure and early-exit paths reset it.
     * <p>
     * While true, back navigation is refused with a "please wait" snackbar.
     * <p>
     * While true, the related-task menu item only shows a please-wait snackbar.
     * <p>
     * showHitsProgressError sets this back to false when running uploads block a status change.
     */
    private boolean isStatusChangeInProgress;
    /**
     * When true, it blocks the automatic follow-up "start" change that on-demand fleets otherwise
     * chain after an update.
     */
    private boolean isAnyTaskInProgress;
    /**
     * When true, updateTask never picks a next task, so completion leads to earnings, invoice or
     * back navigation instead.
     */
    private boolean isFilterAvailable;
    /**
     * noZoom starts false and is set true only after the first animated bounds fit finishes, after
     * which camera changes jump with moveCamera instead of animating.
     */
    private boolean noZoom;
    private boolean previewSeen;
    /**
     * Set to true after an image upload succeeds. It is forwarded to RelatedTaskActivity and makes
     * renderRelatedTask fetch from the server instead of switching locally.
     * <p>
     * Set once an image has been cached offline.
     * <p>
     * Also set after a signature add succeeds on the server, but not after an update or a
     * cached add.
     * <p>
     * Set after a successful change when parentTasksList holds exactly two tasks.
     * <p>
     * Set when a status notification concerns a job other than the one shown.
     */
    private boolean reloadRelatedTask;
    /**
     * Returned as "reload_tasks_list". It is set for pickup/delivery tasks with a linked
     * counterpart and on every status-change notification.
     */
    private boolean reloadTasksList;
    /**
     * Returned as "update_all_data". It is set when the task is deleted, on a status change that
     * does not complete the task, and after every successful fetch by id that returns a task.
     * <p>
     * Set when the server reports the task as deleted, and also when the status being sent is
     * ACCEPTED.
     * <p>
     * Set before closing when a status change completes or unassigns the task.
     * <p>
     * The 551 result sets it right before the screen is left.
     */
    private boolean taskDeleted;
    private int appOtionalFieldBarCodePosition;
    /**
     * onCreate creates both maps anew every time, so their entries do not survive the activity
     * being recreated.
     * <p>
     * Keyed by field unique id with the hit name as value, so reporting the same field twice
     * leaves one entry, not a count of two; both maps must exist before the first hit is recorded.
     */
    private HashMap<String, String> apiHitAppOptionalField, apiHitCustomField;
    /**
     * The upload callbacks index into this list by position, so entries must not shift while an
     * upload is pending.
     * <p>
     * One entry per task image in the adapter's list; the index of each entry is used as a handle
     * by the upload callbacks.
     * <p>
     * isAppOptionalImageUploading walks this list with a for-each loop, so it must be non-null
     * before a positive status change reaches the completion check, or that check throws.
     */
    private ArrayList<AddImageItem> addImageItems;
    private AddedImagesAdapter addImagesAdapter;
    /**
     * Restored from saved state with a -1 default; on a fresh launch it starts at 0.
     * <p>
     * Position handed in by setCustomFieldPosition, setConditionalItemPosition or the conditional
     * delete callbacks, stored before the matching custom field view is looked up.
     * <p>
     * Despite its name, this indexes any custom field type that getCustomFieldView resolves. It
     * indexes the top-level field list, or a child item's items when parent and child positions
     * are set; it is saved across recreation.
     */
    private int customFieldImageViewPosition;
    /**
     * Resolved through getAppManager().getCurrentTask by job id. The receiver, render and the
     * restore hook all read it.
     * <p>
     * The task being shown. Most methods read it without a null check (resolveAction and
     * checkTaskForCompletion among them), so it must be set before the sheet content is built.
     * <p>
     * Left package-private. It is replaced by openEarningsActivity, renderRelatedTask,
     * getRelatedTask and setCurrentTask, and it can be null after openEarningsActivity when there
     * is no next task.
     * <p>
     * The 531 result replaces it, and the image, custom field and barcode handlers change it in
     * place.
     * <p>
     * Its next positive and next negative statuses decide which job_status value is sent.
     * <p>
     * Loading, notifications, next-task selection and the pickup dialog all replace it.
     * <p>
     * Changed in place by a successful status update, replaced by the passed task in showInvoice
     * and openInvoiceActivity, and pushed to the app manager before saving state or editing.
     */
    Task currentTask;
    /**
     * Set to the current job id each time the OTP dialog is opened.
     */
    String currentTaskJobId;
    /**
     * Holds the task that was on screen before openEarningsActivity moved currentTask on to the
     * next task.
     * <p>
     * The task whose customer rating the 535 result saves.
     */
    private Task lastTask;
    /**
     * Starts as an empty list, then onCreate replaces it with getRelatedTaskList for the current
     * task.
     * <p>
     * Tasks of the related group. Entries are replaced in place by fresher copies whose job id
     * matches.
     * <p>
     * Tasks that receive the same status as the current task on accept or decline, both in memory
     * and in Realm.
     * <p>
     * It is searched for the next pending task and for pending pickups, and updateCurrentTask
     * keeps the shown task's entry current.
     * <p>
     * afterTaskStatusChanged replaces the entry with a matching job id, so this list must be
     * non-null and its entries must have non-null job ids.
     */
    private ArrayList<Task> parentTasksList = new ArrayList<>();
    /**
     * The sheet is switched between expanded with a 170 dp peek in map mode and collapsed with a
     * 30 dp peek in signature mode.
     * <p>
     * Expanded by checkTaskForCompletion when required fields are missing, so the sheet is fully
     * open when the mandatory-fields dialog appears.
     */
    private BottomSheetBehavior mBottomSheetBehavior;
    /**
     * True while the sheet last settled expanded; a drag that starts from expanded leaves the
     * minimized address bar as it is.
     */
    private boolean isExpanded;
    /**
     * Parsed from the change-status response only when the status sent was SUCCESSFUL.
     * <p>
     * When it carries formula fields, a successful task opens the earnings screen before anything
     * else.
     */
    private JobEarningsReport jobEarningsReport;
    /**
     * When non-null, the message button opens the in-app chat instead of the device messaging app.
     */
    private ChatByUniqueIdAttributes hippoChatByUniqueIdAttributes;
    /**
     * Public so other code can assign it; onPause cancels it through onDialogCancel so no OTP
     * dialog stays open while the screen is paused.
     */
    public OtpDialog otpDialog;
    Snackbar disableSnackbar;

    /**
     * When non-null, openSignaturePad shows this image in a disabled pad instead of a blank one.
     * <p>
     * Filled by showSignature from the remote image or the local file; decode failures leave the
     * previous value in place.
     */
    private Bitmap signatureBitmap;

    private Button btnNegativeAction;
    private FloatingActionButton fabCurrentLocation;
    private FloatingActionButton fabNavigation;
    private FrameLayout frameBottomSheet;
    private AppCompatImageView ivMoreOptions;
    private AppCompatImageView scanBarCodeIVAtDelivery;
    /**
     * Holds the task's barcode rows; the row for a pending scan sits at
     * appOtionalFieldBarCodePosition.
     * <p>
     * llBarcode, llImages and llNotes are the containers that itemAdded inspects to decide whether
     * a "required" label comes back after a deletion.
     */
    private LinearLayout llBarcode;
    private LinearLayout llCustomFields;
    private LinearLayout llImages;
    private LinearLayout llNotes;
    /**
     * This view, scanBarCodeIVAtDelivery and tvBarcodeRequiredAtDelivery are toggled together when
     * a 555 or 556 scan matches.
     */
    private LinearLayout llScanBarCodeAtDelivery;
    private LinearLayout llSlider;
    private RelativeLayout rlAddImages;
    private RelativeLayout rlAddNotes;
    private RelativeLayout rlAddSignature;
    private RelativeLayout rlAddressMinimized;
    private RelativeLayout rlBarCode;
    private RelativeLayout rlCall;
    private RelativeLayout rlJobLoad;
    private RelativeLayout rlMessage;
    private RelativeLayout rlMoreOptions;
    private RelativeLayout rlOrderID;
    private RelativeLayout rlPositiveAction;
    private RelativeLayout rlSaveReset;
    RelativeLayout rlShimmerSlider;
    private RelativeLayout rlSignatureImage;
    private RelativeLayout rlSignatureProgress;
    private RelativeLayout rlUploadSignature;
    private RelativeLayout rlVideoCall;
    private RecyclerView rvAddedImages;
    private RecyclerView rvRefrenceImages;
    private OnlySeekableSeekBar slider;
    private SignaturePad spSignaturePad;
    private NestedScrollView vScrollTaskDetails;
    private TextView tvAddressMinimized;
    private TextView tvBackSignature;
    private TextView tvBarCodesRequired;
    private TextView tvBarcodeAtDelivery;
    private TextView tvBarcodeRequiredAtDelivery;
    private TextView tvChangingStatus;
    private TextView tvDescription;
    private TextView tvHippoChatCount;
    private TextView tvImagesRequired;
    private TextView tvJobLoad;
    private TextView tvLoadingText;
    private TextView tvName;
    /**
     * Passed to manageNegativeButtonsVisibility whenever the slider is reset.
     */
    private TextView tvNegativeSlider;
    private TextView tvNotesRequired;
    private TextView tvOrderID;
    private TextView tvPositiveAction;
    private TextView tvPositiveSlider;
    private TextView tvSignatureRequired;
    private TextView tvTaskAddress;
    private TextView tvTaskId;
    private TextView tvTaskStatus;
    private TextView tvTaskStatusMinimized;
    private TextView tvTaskTimeAndType;
    private TextView tvTimeAndTypeMinimized;

    // Opens the downloaded PDF of the current task once its download has finished
    private BroadcastReceiver mFileDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // -1 is the fallback when the broadcast carries no download id; only a real id
                // leads to opening a file.
                long downloadId = intent.getLongExtra("extra_download_id", -1L);
                Log.e(TAG, "Receiver Called");
                if (downloadId != -1L) {
                    // The path is the external storage directory plus getDirectoryPath(), a
                    // separator and the current task's job id with ".pdf"; for job id 123 the file
                    // name is 123.pdf. Any finished download opens this task's file, whatever the
                    // id was.
                    FileUtils.getInstance().openFile(TaskDetailsActivity.this,
                            new File(Environment.getExternalStorageDirectory() + getDirectoryPath()
                                    + File.separator + currentTask.getJob_id() + ".pdf"));
                }
            } catch (Exception e) {
                // Exceptions are printed and swallowed, so a failed open does not crash the
                // receiver.
                e.printStackTrace();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_details);
        // Cleared on every creation so a recreated activity never starts as if a status change
        // were still running.
        isStatusChangeInProgress = false;
        Log.e("Activity Name", TaskDetailsActivity.class.getName());
        // A fresh launch keeps this value; the saved-state path overwrites it with the parcel
        // stored under FleetInfo's class name.
        fleetInfo = getFleetInfo();
        apiHitAppOptionalField = new HashMap<>();
        apiHitCustomField = new HashMap<>();
        // A null bundle means a fresh launch, so task and flags come from the intent extras;
        // otherwise they come from the saved bundle.
        if (savedInstanceState == null) {
            try {
                if (currentTask == null) {
                    // If the intent has no extras, getExtras() returns null and the call throws;
                    // the catch below then finishes the activity.
                    currentTask = getAppManager().getCurrentTask(this, (getIntent().getExtras().getString("job_id")));
                }
                if (currentTask == null) {
                    // A missing task (for example one removed locally) sets taskDeleted and backs
                    // out before any view is bound, so no later code touches a null task.
                    taskDeleted = true;
                    performBackAction(false);
                    return;
                }
                parentTasksList = getAppManager().getRelatedTaskList(this, currentTask);
                // Extras defaults: editable true, isFromHistory false; the two getBoolean calls
                // without a default fall back to false.
                isTaskEditable = getIntent().getExtras().getBoolean("is_task_editable", true);
                isFromHistory = getIntent().getExtras().getBoolean("isFromHistory", false);
                isAnyTaskInProgress = getIntent().getExtras().getBoolean("is_task_in_progress");
                isFilterAvailable = getIntent().getExtras().getBoolean("is_filter_available");
            } catch (Exception e) {
                Log.i("currentTask", "==" + currentTask);
                e.printStackTrace();
                // Any failure while reading extras logs the task and closes the screen instead of
                // continuing half initialised.
                finish();
                return;
            }
        } else {
            // Assigns and tests in one step: the task is looked up again by the saved "job_id",
            // with the same back-out path as a fresh launch when it is gone.
            if ((currentTask = getAppManager().getCurrentTask(this, savedInstanceState.getString("job_id"))) == null) {
                taskDeleted = true;
                performBackAction(false);
                return;
            }
            parentTasksList = getAppManager().getRelatedTaskList(this, currentTask);
            isTaskEditable = savedInstanceState.getBoolean("is_task_editable", true);
            fleetInfo = savedInstanceState.getParcelable(FleetInfo.class.getName());
            customFieldImageViewPosition = savedInstanceState.getInt(CUSTOM_FIELD_IMAGE_VIEW_POSITION, -1);
            barcodeRequestCode = savedInstanceState.getInt(BARCODE_REQUEST_CODE, -1);
            isAnyTaskInProgress = savedInstanceState.getBoolean("is_task_in_progress");
            isFilterAvailable = savedInstanceState.getBoolean("is_filter_available");
        }
        layoutEarning = findViewById(R.id.layoutEarning);
        isExpanded = true;
        vTopColor = findViewById(R.id.vTopColor);
        imgGoBack = (ImageView) findViewById(R.id.imgGoBack);
        frameBottomSheet = (FrameLayout) findViewById(R.id.frameBottomSheet);
        ImageView imgSlide = (ImageView) findViewById(R.id.imgSlide);
        // BottomSheetBehavior.from needs this parent's layout params to be CoordinatorLayout
        // params carrying a BottomSheetBehavior; otherwise it throws IllegalArgumentException.
        FrameLayout bottomSheetParent = (FrameLayout) findViewById(R.id.content_task_details).getParent();
        mBottomSheetBehavior = BottomSheetBehavior.from(bottomSheetParent);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int height = metrics.heightPixels;
        // The sheet is made the screen height minus Utils.dpToPx(this, 92). If that call returns
        // 276 on a 1920 px screen, the sheet is 1644 px tall; requestLayout below applies the new
        // height.
        frameBottomSheet.getLayoutParams().height = height - Utils.dpToPx(this, 92);
        frameBottomSheet.requestLayout();
        LinearLayout llBack = (LinearLayout) findViewById(com.supervisorapp.agent.R.id.llBack);
        tvTaskId = (TextView) findViewById(R.id.tvTaskId);
        rlShimmerSlider = (RelativeLayout) findViewById(R.id.rlShimmerSlider);
        fabNavigation = (FloatingActionButton) findViewById(R.id.fabNavigation);
        // Both floating buttons start hidden; this method never shows them again.
        fabNavigation.hide();
        fabCurrentLocation = (FloatingActionButton) findViewById(R.id.fabCurrentLocation);
        fabCurrentLocation.hide();
        tvTaskTimeAndType = (TextView) findViewById(R.id.tvTimeAndType);
        tvTaskStatus = (TextView) findViewById(R.id.tvTaskStatus);
        rvRefrenceImages = (RecyclerView) findViewById(R.id.rvRefrenceImages);
        tvTaskAddress = (TextView) findViewById(R.id.tvAddress);
        rlCall = (RelativeLayout) findViewById(R.id.rlCall);
        tvName = (TextView) findViewById(R.id.tvName);
        tvDescription = (TextView) findViewById(R.id.tvDescription);
        rlMessage = (RelativeLayout) findViewById(R.id.rlMessage);
        tvHippoChatCount = (TextView) findViewById(R.id.tvHippoChatCount);
        rlVideoCall = (RelativeLayout) findViewById(R.id.rlVideoCall);
        vScrollTaskDetails = (NestedScrollView) findViewById(R.id.vScrollTaskDetails);
        tvNotesRequired = (TextView) findViewById(R.id.tvNotesRequired);
        llNotes = (LinearLayout) findViewById(R.id.llNotes);
        rlAddNotes = (RelativeLayout) findViewById(R.id.rlAddNote);
        tvImagesRequired = (TextView) findViewById(R.id.tvImagesRequired);
        llImages = (LinearLayout) findViewById(R.id.llImages);
        rvAddedImages = (RecyclerView) findViewById(R.id.rvImages);
        // Added images scroll horizontally in normal order (not reversed).
        rvAddedImages.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL,
                false));
        rlAddImages = (RelativeLayout) findViewById(R.id.rlAddImages);
        tvBarCodesRequired = (TextView) findViewById(R.id.tvBarCodesRequired);
        llBarcode = (LinearLayout) findViewById(R.id.llBarcode);
        rlBarCode = (RelativeLayout) findViewById(R.id.rlBarCode);
        layoutMap = findViewById(R.id.layoutMap);
        vSignatureView = findViewById(R.id.layout_signature_pad);
        spSignaturePad = (SignaturePad) findViewById(R.id.spSignaturePad);
        // Sign, start and clear events from the pad go to this activity's OnSignedListener
        // methods.
        spSignaturePad.setOnSignedListener(this);
        tvSignatureRequired = (TextView) findViewById(R.id.tvSignatureRequired);
        rlSignatureImage = (RelativeLayout) findViewById(R.id.rlSignatureImage);
        imgSignature = (ImageView) findViewById(R.id.imgSignature);
        rlAddSignature = (RelativeLayout) findViewById(R.id.rlAddSignature);
        rlSaveReset = (RelativeLayout) findViewById(R.id.rlSaveReset);
        rlUploadSignature = (RelativeLayout) findViewById(R.id.rlUploadSignature);
        TextView tvReset = (TextView) findViewById(R.id.tvReset);
        TextView tvCancel = (TextView) findViewById(R.id.tvCancel);
        tvBackSignature = (TextView) findViewById(R.id.tvBack);
        tvOrderID = (TextView) findViewById(R.id.tv_order_id);
        rlOrderID = (RelativeLayout) findViewById(R.id.rlOrderID);
        tvJobLoad = (TextView) findViewById(R.id.tv_job_load);
        rlJobLoad = (RelativeLayout) findViewById(R.id.rlJobLoad);
        rlSignatureProgress = (RelativeLayout) findViewById(R.id.rlSignatureProgress);
        tvBarcodeAtDelivery = findViewById(R.id.tvBarcodeCustomFieldLabel);
        tvBarcodeRequiredAtDelivery = findViewById(R.id.tvBarcodeRequiredAtDelivery);
        scanBarCodeIVAtDelivery = findViewById(R.id.scanBarCodeIVAtDelivery);
        llScanBarCodeAtDelivery = findViewById(R.id.llScanBarCodeAtDelivery);

        // Height the sheet keeps when collapsed; it is set before the callback and the initial
        // EXPANDED state.
        mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 170));
        if (mBottomSheetBehavior != null) {
            mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    // Each settled sheet state is passed to setUIonStateChange, which adjusts the
                    // UI for expanded or collapsed mode.
                    setUIonStateChange(newState);
                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {
                    // The arrow turns in step with the drag: offset 0 (collapsed) gives 0°, 0.5
                    // gives -90° (edge-on), and 1 (expanded) gives -180°.
                    imgSlide.setRotationX(-slideOffset * 180);
                }
            });
        }
        // The sheet opens expanded. The arrow is set to 180° directly so it matches that state
        // without waiting for an onSlide call.
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        imgSlide.setRotationX(180);
        llCustomFields = (LinearLayout) findViewById(R.id.llCustomFields);
        layoutActionButtons = findViewById(R.id.layoutActionButtons);
        rlPositiveAction = (RelativeLayout) findViewById(R.id.rlPositiveAction);
        tvPositiveAction = (TextView) findViewById(R.id.tvPositiveAction);
        rlMoreOptions = (RelativeLayout) findViewById(R.id.rlMoreOptions);
        vOverlay = findViewById(R.id.vOverlay);
        btnNegativeAction = (Button) findViewById(R.id.btnNegativeAction);
        tvLoadingText = (TextView) findViewById(R.id.tvLoadingText);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        layoutSlider = findViewById(R.id.layoutSlider);
        tvPositiveSlider = (TextView) findViewById(R.id.tvPositiveSlider);
        tvNegativeSlider = (TextView) findViewById(R.id.tvNegativeSlider);
        slider = (OnlySeekableSeekBar) findViewById(R.id.slider);
        // Progress and touch events from the status slider go to this activity's SeekBar
        // callbacks.
        slider.setOnSeekBarChangeListener(this);
        tvChangingStatus = (TextView) findViewById(R.id.tvChangingStatus);
        llSlider = (LinearLayout) findViewById(R.id.llSlider);
        rlAddressMinimized = (RelativeLayout) findViewById(R.id.rlAddressMinimized);
        tvAddressMinimized = (TextView) findViewById(R.id.tvAddressMinimized);
        tvTimeAndTypeMinimized = (TextView) findViewById(R.id.tvTimeAndTypeMinimized);
        tvTaskStatusMinimized = (TextView) findViewById(R.id.tvTaskStatusMinimized);

        ivMoreOptions = (AppCompatImageView) findViewById(R.id.ivMoreOptions);
        // This activity and every tappable view, including the four looked up by id field, are
        // passed to Utils.setOnClickListener so all their taps go to one onClick.
        Utils.setOnClickListener(this, llBack, rlAddNotes, rlAddImages, rlBarCode,
                rlAddSignature, tvReset, tvBackSignature, tvCancel, rlUploadSignature,
                rlSignatureImage, findViewById(iViewInvoice),findViewById(iViewEarnings), findViewById(iSlide), ivMoreOptions,
                rlMoreOptions, rlPositiveAction, btnNegativeAction, vOverlay, findViewById(iAddress), fabNavigation,
                fabCurrentLocation, rlCall, rlMessage, rlVideoCall,scanBarCodeIVAtDelivery);
        // The minimized address row is hidden because the sheet starts expanded.
        rlAddressMinimized.setVisibility(View.GONE);
        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.google_map);
        // getMapAsync returns right away and calls onMapReady later on the main thread, so
        // googleMap is still null while render() runs.
        supportMapFragment.getMapAsync(this);
        // render() must run after all views are bound. setStrings() relies on the required-label
        // TextViews assigned above.
        render();
        setStrings();
    }

    /**
     * Sets the visible labels in code, each through Restring.getString with its resource id,
     * rather than leaving them to the layout text.
     */
    private void setStrings() {
        TextView tvTotalEarnings = findViewById(R.id.tvTotalEarnings);
        tvTotalEarnings.setText(Restring.getString(TaskDetailsActivity.this, R.string.more_details));
        TextView tvInvoice = findViewById(R.id.tvInvoiceLabel);
        tvInvoice.setText(Restring.getString(TaskDetailsActivity.this, R.string.invoice));

        TextView tvTitle = findViewById(com.supervisorapp.agent.R.id.tvSignatureLabel);
        tvTitle.setText(Restring.getString(TaskDetailsActivity.this, R.string.signature));

        TextView tvBarCodes = findViewById(R.id.tvBarCodes);
        tvBarCodes.setText(Restring.getString(TaskDetailsActivity.this, R.string.barcode));

        TextView tvImage = findViewById(R.id.tvImages);
        tvImage.setText(Restring.getString(TaskDetailsActivity.this, R.string.images));

        TextView tvNoteLabel = findViewById(R.id.tvNotes);
        tvNoteLabel.setText(Restring.getString(TaskDetailsActivity.this, R.string.notes));

        TextView tvHeaderLabel = findViewById(R.id.tvHeader);
        tvHeaderLabel.setText(Restring.getString(TaskDetailsActivity.this, R.string.please_sign));

        // Looks up the same view that onCreate bound as tvReset.
        TextView tvResetLabel = findViewById(R.id.tvReset);
        tvResetLabel.setText(Restring.getString(TaskDetailsActivity.this, R.string.reset_text));

        TextView tvCancelLabel = findViewById(R.id.tvCancel);
        tvCancelLabel.setText(Restring.getString(TaskDetailsActivity.this, R.string.cancel_text));

        TextView tvBackLabel = findViewById(R.id.tvBack);
        // The back label gets the same cancel text as the cancel button.
        tvBackLabel.setText(Restring.getString(TaskDetailsActivity.this, R.string.cancel_text));

        // All four "required" markers share one string, and the loading label gets the please-wait
        // text.
        tvImagesRequired.setText(Restring.getString(this, R.string.required));
        tvNotesRequired.setText(Restring.getString(this, R.string.required));
        tvBarCodesRequired.setText(Restring.getString(this, R.string.required));
        tvSignatureRequired.setText(Restring.getString(this, R.string.required));
        tvLoadingText.setText(Restring.getString(this, R.string.please_wait));
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        Log.e(TAG, "onRestoreInstanceState");
        // Only fills currentTask when it is still null, using the same "job_id" key that onCreate
        // reads from saved state.
        if (currentTask == null) {
            currentTask = getAppManager().getCurrentTask(this, savedInstanceState.getString("job_id"));
        }
    }

    private void render() {
        getAppManager().setCurrentTask(currentTask);
        try {
            currentTask.getTask_history().setListener(currentTaskArray -> {
                setImages();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (currentTask == null) {
            taskDeleted = true;
            performBackAction(false);
            return;
        }

        String name = Utils.assign(currentTask.getCustomerName());
        String address = Utils.assign(currentTask.getJobAddress());
        String description = Utils.assign(currentTask.getJob_description(), "", "-");
        String orderId = Utils.assign(currentTask.getOrder_id());
        String jobCapacity = Utils.assign(currentTask.getJob_capacity());
        Constants.TaskType taskType = currentTask.getTaskType();
        String dateDifference;

        if (!Utils.isEmpty(orderId)) {
            rlOrderID.setVisibility(View.VISIBLE);
            tvOrderID.setText(getString(R.string.order_id) + " #");
            tvOrderID.append(orderId);
        } else {
            rlOrderID.setVisibility(View.GONE);
        }


        if (!Utils.isEmpty(jobCapacity) && !jobCapacity.equalsIgnoreCase("0")) {
            rlJobLoad.setVisibility(View.VISIBLE);
            tvJobLoad.setText(getString(R.string.job_load) + " ");
            tvJobLoad.append(jobCapacity);
        } else {
            rlJobLoad.setVisibility(View.GONE);
        }

        if (taskType == Constants.TaskType.DELIVERY || taskType == Constants.TaskType.PICK_UP) {
            dateDifference = currentTask.getTimeOfTask(this).toLowerCase() + " - " + currentTask
                    .getTaskTypeText(this);
        } else {
            dateDifference = currentTask.getTimeOfTask(this).toLowerCase();
        }
        tvTaskTimeAndType.setText(dateDifference);

        tvTimeAndTypeMinimized.setText(dateDifference);
        if (currentTask.isCompleted()) {

            if ((jobEarningsReport != null && jobEarningsReport.hasFormulaFields()) ||
                    (jobEarningsReport != null && jobEarningsReport.hasCustomerFormulaFields()) ||
                    currentTask.isRatingAndCommentEnable() || currentTask.getDriverJobTotal()!=null || currentTask.getCustomerJobTotal()!=null) {
                layoutEarning.setVisibility(View.VISIBLE);
            }else {
                layoutEarning.setVisibility(View.GONE);
            }
        } else {
            layoutEarning.setVisibility(View.GONE);
        }
        tvTaskAddress.setText(address.replaceAll("\\n", ""));
        tvAddressMinimized.setText(address.replaceAll("\\n", ""));
        tvTaskId.setText(currentTask.getJob_id());

        tvTaskStatus.setText(Restring.getString(this, currentTask.getTaskStatusDescription()));
        tvTaskStatus.setTextColor(ContextCompat.getColor(this, currentTask.getTaskStatus().colorResourceId));

        tvTaskStatusMinimized.setText(Restring.getString(this, currentTask.getTaskStatusDescription()));
        tvTaskStatusMinimized.setTextColor(ContextCompat.getColor(this, currentTask.getTaskStatus().colorResourceId));
        tvName.setText(name);
        if (name.isEmpty()) {
            tvName.setText(Restring.getString(this, R.string.no_recipient_text));
        }

        boolean isDescriptionVisible = (!currentTask.hasReferenceImages() && description.equalsIgnoreCase("-")) ? false : true;
        if (isDescriptionVisible) {
            findViewById(R.id.rlDescription).setVisibility(View.VISIBLE);
            String txt = Utils.parseText(description);
            if (Utils.isContainHtml(txt)) {
                tvDescription.setText(Utils.fromHtml(txt));
            } else {
                tvDescription.setText(txt);
            }
            if (currentTask.hasReferenceImages()) {
                rvRefrenceImages.setVisibility(View.VISIBLE);
                rvRefrenceImages.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
                rvRefrenceImages.setAdapter(new RefrenceImagesAdapter(this, currentTask.getFields().getRef_images()));
            }
        } else {
            findViewById(R.id.rlDescription).setVisibility(View.GONE);
        }
        setContactDetailsVisibility();

        setNotesAndBarCodes();
        setImages();
        showCustomFields();
        showSignature();

        setAppOptionalFields();

        updateMap();

        manageActionButtonsVisibility();
        setImages();
        setAutomaticBarcode();

        Utils.setVisibility(View.GONE, progressBar, btnNegativeAction, vOverlay, tvLoadingText);
        tvPositiveAction.setText(Restring.getString(this, currentTask.getNextPositiveStatus().activeResourceId));
        btnNegativeAction.setText(Restring.getString(this, currentTask.getNextNegativeStatus().activeResourceId));
        tvPositiveSlider.setText(Restring.getString(this, currentTask.getNextPositiveStatus().activeResourceId));
        tvNegativeSlider.setText(Restring.getString(this, currentTask.getNextNegativeStatus().activeResourceId));
        manageNegativeButtonsVisibility(rlMoreOptions);

        new CountDownTimer(1000, 500) {
            @Override
            public void onFinish() {
                if (!previewSeen) {
                    showNegativeButton();
                }
            }

            @Override
            public void onTick(long l) {

            }
        }.start();
        setImages();
        findViewById(R.id.rlNavigation).setVisibility(currentTask.isCompleted() ? View.GONE : View.VISIBLE);
        findViewById(R.id.rlAddress).setEnabled(!currentTask.isCompleted());
    }

    private void setAutomaticBarcode() {
        if (!Utils.isEmpty(currentTask.getBarcode())
                && currentTask.getNextPositiveStatus().value == Constants.TaskStatus.SUCCESSFUL.value && getFleetInfo().getAutomatic_barcode()) {
            findViewById(R.id.layoutBarcodeAtDelivery).setVisibility(View.VISIBLE);
            if (currentTask.isBarcodeVerified()) {
                llScanBarCodeAtDelivery.setVisibility(View.VISIBLE);
                scanBarCodeIVAtDelivery.setVisibility(View.GONE);
            } else {
                llScanBarCodeAtDelivery.setVisibility(View.GONE);
                scanBarCodeIVAtDelivery.setVisibility(View.VISIBLE);
            }
            tvBarcodeRequiredAtDelivery.setVisibility(currentTask.getFields().getVerify_barcode_at_delivery() ? View.VISIBLE : View.GONE);
        } else {
            findViewById(R.id.layoutBarcodeAtDelivery).setVisibility(View.GONE);
        }
    }

    private void manageActionButtonsVisibility() {
        if (currentTask == null) {
            isStatusChangeInProgress = false;
            performBackAction(true);
            return;
        }
        if (!isTaskEditable && !currentTask.isCompleted()) {
            Utils.setVisibility(View.GONE, layoutSlider, rlPositiveAction);
            showDisableSnackbar();
            return;
        }
        dismissSnackbar();
        if (currentTask.getNextPositiveStatus().value == -1) {
            Utils.setVisibility(View.GONE, rlPositiveAction, layoutSlider);
        } else {
            if (currentTask.hasSliders()) {
                if (vSignatureView.getVisibility() != View.VISIBLE) {
                    layoutSlider.setVisibility(View.VISIBLE);
                }
                layoutActionButtons.setVisibility(View.GONE);
                rlPositiveAction.setVisibility(View.GONE);
                resetSliders();
            } else {
                rlPositiveAction.setVisibility(View.VISIBLE);
                layoutSlider.setVisibility(View.GONE);
                layoutActionButtons.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setAppOptionalFields() {
        boolean isNotesVisible = currentTask.hasNotes() && (currentTask.isInProgress() || (currentTask.isCompleted() && llNotes.getChildCount() > 0)),
                isBarCodeVisible = currentTask.hasBarcode() && (currentTask.isInProgress() || (currentTask.isCompleted() && llBarcode.getChildCount() > 0)),
                isImageViewVisible = currentTask.hasImages() && (currentTask.isInProgress() || (currentTask.isCompleted() && addImageItems.size() > 0)),
                isSignatureVisible = (currentTask.hasSignature() && (currentTask.isInProgress() ||
                        (currentTask.isCompleted() && signatureInsertedId != null)));

        boolean isInvoiceVisible = currentTask.isSuccessful() && currentTask.hasInvoice(this);
        if (isInvoiceVisible) {
            findViewById(R.id.layoutInvoice).setVisibility(View.VISIBLE);
        }
        if (isNotesVisible) {
            tvNotesRequired.setVisibility(currentTask.isInProgress() && llNotes.getChildCount() == 0 && currentTask
                    .getAppOptionalField("notes").isMandatory() ? View.VISIBLE : View.GONE);
            findViewById(R.id.layoutNotes).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layoutNotes).setVisibility(View.GONE);
        }
        if (isBarCodeVisible) {
            tvBarCodesRequired.setVisibility(currentTask.isInProgress() && llBarcode.getChildCount() == 0 && currentTask
                    .getAppOptionalField("barcode").isMandatory() ? View.VISIBLE : View.GONE);
            findViewById(R.id.layoutBarcode).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layoutBarcode).setVisibility(View.GONE);
        }
        if (isImageViewVisible) {
            tvImagesRequired.setVisibility(currentTask.isInProgress() && addImageItems.isEmpty() && currentTask
                    .getAppOptionalField("images").isMandatory() ? View.VISIBLE : View.GONE);
            findViewById(R.id.layoutImages).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layoutImages).setVisibility(View.GONE);
        }
        if (isSignatureVisible) {
            tvSignatureRequired.setVisibility(currentTask.isInProgress() && signatureInsertedId == null && currentTask
                    .getAppOptionalField("signature").isMandatory() ? View.VISIBLE : View.GONE);
            findViewById(R.id.layoutSignature).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layoutSignature).setVisibility(View.GONE);
        }

        if (currentTask.isCompleted()) {
            tvNotesRequired.setVisibility(View.GONE);
            tvBarCodesRequired.setVisibility(View.GONE);
            tvImagesRequired.setVisibility(View.GONE);
            tvSignatureRequired.setVisibility(View.GONE);
        }

        boolean editable = currentTask.isEditable();
        rlAddImages.setVisibility(editable ? View.VISIBLE : View.GONE);
        rlAddNotes.setVisibility(editable ? View.VISIBLE : View.GONE);
        rlBarCode.setVisibility(editable ? View.VISIBLE : View.GONE);
        imgSignature.setEnabled(!editable);
        if (!editable && (currentTask.getTaskStatus() == Constants.TaskStatus.ACCEPTED || currentTask.getTaskStatus() == Constants.TaskStatus.ASSIGNED || currentTask.getTaskStatus() == Constants.TaskStatus.ACKNOWLEDGED)) {
            findViewById(R.id.layoutNotes).setVisibility(View.GONE);
            findViewById(R.id.layoutBarcode).setVisibility(View.GONE);
            findViewById(R.id.layoutImages).setVisibility(View.GONE);
            findViewById(R.id.layoutSignature).setVisibility(View.GONE);
        }

        if (!editable &&
                currentTask.getTaskStatus() == Constants.TaskStatus.STARTED && currentTask.getNextPositiveStatus() == Constants.TaskStatus.ARRIVED) {
            findViewById(R.id.layoutNotes).setVisibility(View.GONE);
            findViewById(R.id.layoutBarcode).setVisibility(View.GONE);
            findViewById(R.id.layoutImages).setVisibility(View.GONE);
            findViewById(R.id.layoutSignature).setVisibility(View.GONE);
        }
    }

    private void setContactDetailsVisibility() {
        boolean isCallVisible = (currentTask.getTaskStatus() == Constants.TaskStatus.ACCEPTED ||
                currentTask.getTaskStatus() == Constants.TaskStatus.STARTED ||
                currentTask.getTaskStatus() == Constants.TaskStatus.ARRIVED) &&
                !Utils.isEmpty(currentTask.getPhoneNumber());

        rlCall.setVisibility(isCallVisible ? View.VISIBLE : View.GONE);
        boolean isAdmin = getFleetInfo() != null && getFleetInfo().isHippoChatEnable() && currentTask.isAdminTask() && (currentTask.getCreated_by() == 4 || currentTask.getCreated_by() == 7);
        boolean isMessageVisible = !(currentTask.getTaskStatus() != Constants.TaskStatus.ACCEPTED && currentTask.getTaskStatus() != Constants.TaskStatus.STARTED &&
                currentTask.getTaskStatus() != Constants.TaskStatus.ARRIVED) &&
                getFleetInfo() != null && getFleetInfo().isPeerToPeerChatEnabled() &&
                (isAdmin ||
                        (!(currentTask.hasMasking() || !isCallVisible)));


        rlMessage.setVisibility(isMessageVisible ? View.VISIBLE : View.GONE);
        if (rlMessage.getVisibility() == View.VISIBLE && isAdmin && (hippoChatByUniqueIdAttributes = getChatByUniqueIdAttributes()) != null && NetworkUtils.isDeviceOnline(this)) {
            HippoConfig.getInstance().fetchUnreadCountForRequest(hippoChatByUniqueIdAttributes, (code, unreadCount) -> {
                Log.e("Hippo task chat count ", "" + unreadCount);
                this.runOnUiThread(() -> {
                    tvHippoChatCount.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
                    tvHippoChatCount.setText(String.valueOf(unreadCount));
                });
            });
        }


        rlCall.setEnabled(isCallVisible);
        rlMessage.setEnabled(isCallVisible);
    }

    @Override
    protected void onDestroy() {
        if (locationFetcher != null) {
            locationFetcher.destroy();
            locationFetcher = null;
        }
        super.onDestroy();
    }

    /**
     * Passes the updated channel to Hippo for its unread count.
     */
    public void checkTransactionIDExist(JSONObject finalJOb) {
        if (finalJOb != null){
            HippoConfig.getInstance().setUpdatedChannelForCount(finalJOb);
        }
    }

    /**
     * Method used to obtain chat attributes for fetch unread count service in hippo
     * @return The ChatByUniqueIdAttributes instance
     */
    private ChatByUniqueIdAttributes getChatByUniqueIdAttributes() {
        ArrayList<String> tags = new ArrayList<>();
        tags.add("Customer Support");
        tags.add("Obvalin");
        ArrayList<String> otherUserUniqueKeys = new ArrayList<>();
        String channelName = "", transactionId = "";

        if (currentTask.getCreated_by() == 4) {

            transactionId = currentTask.getJob_id();
            channelName = currentTask.getJob_id();
            otherUserUniqueKeys.add("cust" + currentTask.getOrder_id());
        } else if (currentTask.getCreated_by() == 7) {
            try {
                transactionId = currentTask.getOrder_id().split("-")[1].split(",")[0] + "_driver" + Utils.toInt(getFleetInfo().getFleet_id());
                channelName = "#" + transactionId;
                otherUserUniqueKeys.add("" + currentTask.getFields().getExtras().getJobAdditionalInfo().getYeloCustomerId());
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return new ChatByUniqueIdAttributes.Builder()
                .setTransactionId(transactionId)
                .setUserUniqueKey(("driver" + Utils.toInt(getFleetInfo().getFleet_id())))
                .setOtherUserUniqueKeys(otherUserUniqueKeys)
                .setChannelName(channelName)
                .setTags(tags)
                .build();
    }


    private void showNegativeButton() {

        if (rlMoreOptions.getVisibility() == View.VISIBLE) {
            if (Prefs.with(this).getInt("cancel_count", 0) < 10) {
                manageNegativeActionUI();
                previewSeen = true;
                int currentCount = Prefs.with(this).getInt("cancel_count", 0);
                Prefs.with(this).save("cancel_count", currentCount + 1);
                Log.e("CurrentCount", "" + currentCount);
                new CountDownTimer(1500, 100) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        if (vOverlay.getVisibility() == View.VISIBLE) {
                            manageNegativeActionUI();
                        }
                    }
                }.start();
            }
        }
    }

    private void manageNegativeButtonsVisibility(View rlMoreOptions) {


        if (currentTask.getTaskStatus() == Constants.TaskStatus.ASSIGNED) {
            boolean isCancelVisbible = currentTask.getAcceptOptionalFieldValue() == 1 ||
                    (currentTask.getNextPositiveStatus() == Constants.TaskStatus.STARTED && !currentTask.isHideCancelOption());
            rlMoreOptions.setVisibility(isCancelVisbible ? View.VISIBLE : View.GONE);
            slider.setProgress(isCancelVisbible ? 50 : 5);
            slider.setThumb(ContextCompat.getDrawable(this, isCancelVisbible ? R.mipmap.start_ride : R.drawable.ic_only_positive_thumb));
            tvPositiveSlider.setPadding(0, 0, isCancelVisbible ? Utils.dpToPx(this, 40) : 0, 0);
            tvPositiveSlider.setGravity(isCancelVisbible ? (Gravity.END | Gravity.CENTER) : Gravity.CENTER);

            rlShimmerSlider.setPadding(Utils.dpToPx(this, isCancelVisbible ? 0 : 33), 0, 0, 0);

        } else {
            if (currentTask.isEditable()) {
                rlMoreOptions.setVisibility(currentTask.isHideFailedOption() ? View.GONE : View.VISIBLE);
                slider.setProgress((!currentTask.isHideFailedOption()) ? 50 : 5);
                slider.setThumb(ContextCompat.getDrawable(this, (!currentTask.isHideFailedOption()) ? R.mipmap.start_ride : R.drawable.ic_only_positive_thumb));
                tvPositiveSlider.setPadding(0, 0, (currentTask.isHideFailedOption()) ? 0 : Utils.dpToPx(this, 40), 0);
                tvPositiveSlider.setGravity((!currentTask.isHideFailedOption()) ? (Gravity.END | Gravity.CENTER) : Gravity.CENTER);
                rlShimmerSlider.setPadding(Utils.dpToPx(this, (!currentTask.isHideFailedOption()) ? 0 : 33), 0, 0, 0);
            } else {
                if (currentTask.isCompleted()) {
                    rlMoreOptions.setVisibility(View.GONE);
                } else {
                    rlShimmerSlider.setPadding(Utils.dpToPx(this, !currentTask.isHideCancelOption() ? 0 : 33), 0, 0, 0);
                    rlMoreOptions.setVisibility(currentTask.isHideCancelOption() ? View.GONE : View.VISIBLE);
                    slider.setProgress((!currentTask.isHideCancelOption()) ? 50 : 5);
                    slider.setThumb(ContextCompat.getDrawable(this, (!currentTask.isHideCancelOption()) ? R.mipmap.start_ride : R.drawable.ic_only_positive_thumb));
                    tvPositiveSlider.setPadding(0, 0, (currentTask.isHideCancelOption()) ? 0 : Utils.dpToPx(this, 40), 0);
                    tvPositiveSlider.setGravity((!currentTask.isHideCancelOption()) ? (Gravity.END | Gravity.CENTER) : Gravity.CENTER);
                }

            }
        }
    }

    /*
     * Shows one task's details as a map with the task's destination and the device location behind a
     * draggable bottom sheet that holds custom fields, notes, barcodes, images and a signature. Sheet
     * content is rebuilt from the task's history entries, each matched by its type string, so the
     * history list drives what appears. Bottom-sheet state changes reposition the floating buttons and
     * the peek height. Map work waits until onMapReady stores googleMap, and the task marker is drawn
     * once, on the first collapse while online. Every click is routed through the single onClick
     * switch.
     *
     * The activity registers itself as the listener for map readiness, clicks, the signature pad, the
     * seek bar, media completion, custom field views, the popup menu and location changes, so all
     * these callbacks run here and share the fields declared at the top of the class.
     */

    /**
     * Renders each visible custom field with the view class for its data_type; several types share
     * one renderer, for example all seven date variants use CustomFieldCalendarView. Fields whose
     * isShow is false are skipped and left unchanged.
     */
    private void showCustomFields() {
        // Clearing first lets this be called again after the task changes without stacking
        // duplicate field views.
        llCustomFields.removeAllViews();
        if (currentTask.hasCustomFields()) {
            for (CustomField customField : currentTask.getFields().getCustom_field()) {
                Log.e(TAG, customField.toString());
                if (customField.isShow()) {
                    View v = null;
                    switch (customField.getData_type()) {
                        case "Audio":
                            v = new CustomFieldAudioView(this).render(customField);
                            break;

                        case "Checkbox":
                            v = new CustomFieldCheckBox(this).render(customField);
                            break;

                        case "Conditional-Checkbox":
                        case "Conditional-Dropdown":
                            v = new CustomFieldConditionalView(this).render(customField);
                            break;

                        case "Date":
                        case "Date-Today":
                        case "Date-Future":
                        case "Date-Past":
                        case "Date-Time":
                        case "Datetime-Future":
                        case "Datetime-Past":
                            v = new CustomFieldCalendarView(this).render(customField);
                            break;

                        case "Checklist":
                        case "Table":
                            v = new CustomFieldCheckList(this).render(customField);
                            break;

                        case "Dropdown":
                            v = new CustomFieldDropDownView(this).render(customField);
                            break;

                        case "Document":
                        case "DocumentWithExpiry":
                            v = new CustomFieldDocumentView(this).render(customField);
                            break;

                        case "Image":
                            v = new CustomFieldImageView(this).render(customField);
                            break;

                        case "BarcodeVerification":
                            v = new CustomFieldVerifyBarcodeView(this).render(customField);
                            break;

                        case "Telephone":
                        case "Number":
                        case "Text":
                        case "Email":
                        case "URL":
                        case "Barcode":
                            v = new CustomFieldTextView(this).render(customField);
                            break;

                        // An unrecognised data type renders nothing, and its required flag is set
                        // to "0".
                        default:
                            customField.setRequired("0");
                            break;
                    }
                    // v stays null only in the default branch, so unknown types add no view.
                    if (v != null)
                        llCustomFields.addView(v);
                }
            }
        }
    }

    /**
     * Reacts to bottom-sheet states: it hides the buttons while the sheet moves, swaps the
     * signature view back for the map when expanded, and recomputes button margins and peek height
     * when collapsed. Hidden is ignored.
     */
    private void setUIonStateChange(int state) {
        switch (state) {
            case BottomSheetBehavior.STATE_HIDDEN:

                break;
            // While moving, both floating buttons hide; the address bar hides only if the sheet
            // was not already expanded, since expanded already hid it.
            case BottomSheetBehavior.STATE_DRAGGING:
            case BottomSheetBehavior.STATE_SETTLING:
                fabNavigation.hide();
                fabCurrentLocation.hide();
                if (!isExpanded)
                    rlAddressMinimized.setVisibility(View.GONE);
                break;
            // Expanding closes an open signature view and shows the map layout again before the
            // buttons are refreshed.
            case BottomSheetBehavior.STATE_EXPANDED: {
                if (vSignatureView.getVisibility() == View.VISIBLE) {
                    vSignatureView.setVisibility(View.GONE);
                    layoutMap.setVisibility(View.VISIBLE);
                }
                manageActionButtonsVisibility();
                fabNavigation.hide();
                fabCurrentLocation.hide();
                rlAddressMinimized.setVisibility(View.GONE);
                isExpanded = true;
            }
            break;
            case BottomSheetBehavior.STATE_COLLAPSED: {
                // The first collapse draws the task marker and route, but only when the device is
                // online and the map is ready; otherwise a later collapse retries.
                if (!isSetTaskLocation && NetworkUtils.isDeviceOnline(this) && googleMap != null) {
                    setTaskLocation();
                }
                Utils.hideSoftKeyboard(this);
                // With the signature view open, the sheet shrinks to a 30dp strip and no floating
                // buttons are shown.
                if (vSignatureView.getVisibility() == View.VISIBLE) {
                    mBottomSheetBehavior.setPeekHeight((int) Utils.dpToPx(this, 30f));
                    fabNavigation.hide();
                    fabCurrentLocation.hide();
                } else {
                    rlAddressMinimized.setVisibility(View.VISIBLE);

                    // -1 stands for "no next positive status", which is also used when currentTask
                    // is null. With -1 the navigation button sits 72dp above the bottom, the
                    // location button 110dp and the peek height is 100dp; otherwise each is raised
                    // by 70dp to 142, 180 and 170dp, leaving room for the action row.
                    int nextPositiveStatusValue = currentTask != null ? currentTask.getNextPositiveStatus().value : -1;

                    CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) fabNavigation.getLayoutParams();
                    layoutParams.setMargins(0, 0, (int) Utils.dpToPx(this, 28f), (int) Utils.dpToPx(this, nextPositiveStatusValue == -1 ? 72f : 142f));
                    fabNavigation.setLayoutParams(layoutParams);

                    layoutParams = (CoordinatorLayout.LayoutParams) fabCurrentLocation.getLayoutParams();
                    layoutParams.setMargins((int) Utils.dpToPx(this, 28f), 0, 0, (int) Utils.dpToPx(this, nextPositiveStatusValue == -1 ? 110f : 180f));
                    fabCurrentLocation.setLayoutParams(layoutParams);

                    mBottomSheetBehavior.setPeekHeight((int) Utils.dpToPx(this, nextPositiveStatusValue == -1 ? 100f : 170f));
                    // Navigation is offered only for tasks that are not completed; the
                    // current-location button always shows.
                    if (currentTask != null && !currentTask.isCompleted()) {
                        fabNavigation.show();
                    }
                    fabCurrentLocation.show();
                }
                isExpanded = false;
            }
            break;
        }
    }

    /**
     * Replays the whole task history in order, turning text entries into notes and barcode entries
     * into barcodes; other types are ignored. Both containers are cleared first so a reload does
     * not duplicate rows.
     */
    private void setNotesAndBarCodes() {
        llBarcode.removeAllViews();
        llNotes.removeAllViews();
        for (int i = 0; i < currentTask.getTask_history().size(); i++) {
            TaskHistory taskHistory = (TaskHistory) currentTask.getTask_history().get(i);
            switch (taskHistory.getType()) {
                case "text_added":
                case "text_updated":
                    addNote(new AddNoteItem(taskHistory, this));
                    break;
                case "barcode_added":
                case "barcode_updated":
                    // History barcodes pass false here, whereas the add-barcode button passes
                    // true.
                    addBarcode(new AddBarcodeItem(taskHistory, this), false);
                    break;
            }
        }
    }

    /**
     * Finds the newest signature in the history by scanning backward, shows it and records its id;
     * the previous bitmap and id are cleared first so a task with no signature shows none.
     */
    private void showSignature() {
        signatureBitmap = null;
        signatureInsertedId = null;
        ArrayList<TaskHistory> taskHistories = currentTask.getTask_history();
        boolean hasSignature = false;
        // The most recent signature entry in the history is the one shown
        for (int i = taskHistories.size() - 1; i >= 0; i--) {
            TaskHistory history = taskHistories.get(i);
            if (history.getType().equals("signature_image_added") || history.getType().equals("signature_image_updated")) {
                signatureInsertedId = history.getId();
                showSignature(history.getDescription());
                hasSignature = true;
                break;
            }
        }
        // The add-signature button appears only for an editable task that has no signature yet.
        // For example, an editable task with a signature shows the image and hides the add button.
        rlSignatureProgress.setVisibility(View.GONE);
        rlSignatureImage.setVisibility(hasSignature ? View.VISIBLE : View.GONE);
        rlAddSignature.setVisibility(!currentTask.isEditable() || hasSignature ? View.GONE : View.VISIBLE);
    }

    //<editor-fold desc="Image">

    private void setImages() {
        // Rebuilds the image list from "image_added" history entries only; the list object is
        // created once and reused so the adapter keeps holding the same reference.
        if (currentTask == null) return;
        ArrayList<TaskHistory> taskHistories = currentTask.getTask_history();
        if (addImageItems == null)
            addImageItems = new ArrayList<>();
        // Clearing before refilling keeps repeated calls from duplicating images.
        addImageItems.clear();
        for (int i = 0; i < taskHistories.size(); i++) {
            switch (taskHistories.get(i).getType()) {
                case "image_added":
                    addImageItems.add(new AddImageItem(taskHistories.get(i)));
                    break;
            }
        }
        showImages();
    }

    /**
     * Does nothing when the task has no images. Otherwise the image section is shown only once the
     * task is arrived, successful or failed, or started with no arrive step, and it is hidden when
     * the list is empty.
     */
    private void showImages() {
        if (currentTask.hasImages()) {
            if (addImageItems.size() > 0) {
                Constants.TaskStatus taskStatus = currentTask.getTaskStatus();
                boolean condition = taskStatus == Constants.TaskStatus.ARRIVED || taskStatus == Constants.TaskStatus.SUCCESSFUL || taskStatus == Constants.TaskStatus.FAILED || (taskStatus == Constants.TaskStatus.STARTED && !currentTask.hasArriveOption());
                Utils.setVisibility(condition ? View.VISIBLE : View.GONE, llImages);
                // The adapter is created once around addImageItems; later calls only notify it,
                // which works because setImages refills that same list.
                if (addImagesAdapter == null)
                    rvAddedImages.setAdapter(addImagesAdapter = new AddedImagesAdapter(this, addImageItems));
                else
                    addImagesAdapter.notifyDataSetChanged();
            } else
                llImages.setVisibility(View.GONE);
        }
    }

    //</editor-fold>

    //<editor-fold desc="map">

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stores the map so other methods can use it; before this callback googleMap is null and
        // map work is skipped.
        this.googleMap = googleMap;
        updateMap();
    }

    /**
     * Style value 1 applies the dark raw map style with white header icons and text; any other
     * value uses the default style with black ones.
     */
    private void updateMap() {
        if (googleMap != null) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            if (getAppManager().getMapStyleApp(this) == 1) {
                googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_black));
                vTopColor.setBackgroundResource(R.drawable.white_gradient);
                imgGoBack.setImageResource(R.drawable.ic_go_back_white);
                tvTaskId.setTextColor(ContextCompat.getColor(this, R.color.white));
                ivMoreOptions.setColorFilter(ContextCompat.getColor(this, R.color.white_100), PorterDuff.Mode.MULTIPLY);
            } else {
                googleMap.setMapStyle(null);
                vTopColor.setBackgroundResource(R.drawable.black_gradient);
                imgGoBack.setImageResource(R.drawable.ic_go_back_black);
                ivMoreOptions.setColorFilter(ContextCompat.getColor(this, R.color.black_100), PorterDuff.Mode.MULTIPLY);
                tvTaskId.setTextColor(ContextCompat.getColor(this, R.color.black));
            }
            googleMap.getUiSettings().setCompassEnabled(false);
            // Without either location permission this returns early, so the my-location layer and
            // the traffic setting are not applied.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            googleMap.setMyLocationEnabled(true);
            // The built-in my-location button is turned off; fabCurrentLocation provides that
            // action.
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            googleMap.setTrafficEnabled(getAppManager().getSetting(this, Keys.Setting.TRAFFIC_ON_MAP));
        }
    }

    /**
     * Clears the map and draws the task marker. A route is requested only when both the device and
     * task coordinates are nonzero, so before the first location fix, for example at 0.0, 0.0,
     * only the marker appears.
     */
    private void setTaskLocation() {
        isSetTaskLocation = true;
        googleMap.clear();
        LatLng currentLoc = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);
        try {
            if (currentTask.getLatLng() != null) {
                LatLng latLng = currentTask.getLatLng();
                if (currentLoc.latitude != 0.0 && currentLoc.longitude != 0.0 && latLng.latitude != 0.0 && latLng.longitude != 0.0) {
                    setRouteTask(currentLoc, latLng);
                }
                MarkerOptions options = new MarkerOptions()
                        .position(currentTask.getLatLng())
                        .title(currentTask.getJob_id())
                        .snippet(currentTask.getJobAddress())
                        .icon(BitmapDescriptorFactory.fromResource(currentTask.getMarkerIcon()));
                googleMap.addMarker(options);
                {
                    // checkLocationPermissions may prompt the user; the my-location layer is
                    // enabled only when it returns true.
                    if (checkLocationPermissions()) {
                        try {
                            googleMap.setMyLocationEnabled(true);
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // A task without coordinates just moves the camera to the device position.
                moveToCurrentPosition();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean checkLocationPermissions() {
        String[] locationPermissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        return getAppManager().askUserToGrantPermission(this, locationPermissions, Restring.getString(this, R.string.please_grant_permission_location_text), 1);
    }

    /**
     * With true, fits both the device location and the task location into view; with false,
     * centers on the task with a tilted camera.
     */
    private void moveMapCameraPosition(boolean moveAcrossAllLocation) {
        if (googleMap != null) {
            if (moveAcrossAllLocation) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                // The device location is always included, even before a fix, so the bounds can
                // stretch to 0, 0.
                builder.include(new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE));
                if (currentTask != null && currentTask.getLatLng() != null) {
                    builder.include(currentTask.getLatLng());
                }

                LatLngBounds bounds = builder.build();

                try {
                    // newLatLngBounds with padding throws if the map has not been laid out yet;
                    // the catch retries with 50dp padding.
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, Utils.dpToPx(this, 100f));
                    if (noZoom)
                        googleMap.moveCamera(cu);
                    else
                        googleMap.animateCamera(cu, new GoogleMap.CancelableCallback() {

                            @Override
                            public void onFinish() {
                                // After the first animated fit, the view shifts 40dp and noZoom
                                // turns on, so later fits jump instead of animating.
                                CameraUpdate cu = CameraUpdateFactory.scrollBy(0, Utils.dpToPx(TaskDetailsActivity.this, 40f));
                                googleMap.animateCamera(cu);
                                noZoom = true;
                            }

                            @Override
                            public void onCancel() {
                                Log.v(TAG, "onCancel Pressed");
                            }
                        });
                } catch (Exception e) {
                    e.printStackTrace();
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, Utils.dpToPx(this, 50f));
                    if (noZoom)
                        googleMap.moveCamera(cu);
                    else {
                        try {
                            googleMap.animateCamera(cu, new GoogleMap.CancelableCallback() {

                                @Override
                                public void onFinish() {
                                    // The fallback path scrolls the same 40dp but leaves noZoom
                                    // unchanged.
                                    CameraUpdate cu = CameraUpdateFactory.scrollBy(0, Utils.dpToPx(TaskDetailsActivity.this, 40f));
                                    googleMap.animateCamera(cu);
                                }

                                @Override
                                public void onCancel() {
                                    Log.v(TaskDetailsActivity.this.TAG, "onCancel Pressed");
                                }
                            });
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            } else {
                LatLng latLng = currentTask.getLatLng();
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(latLng)
                        .zoom(Utils.dpToPx(this, 13f))
                        .tilt(41.25f)
                        .build();
                if (noZoom) {
                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    // Scrolling by half the sheet height plus 20dp lifts the task above the sheet.
                    // For example, a 600px sheet at density 2 scrolls 300 + 40 = 340px.
                    CameraUpdate cu = CameraUpdateFactory.scrollBy(0, (frameBottomSheet.getHeight() / 2) + Utils.dpToPx(this, 20f));
                    googleMap.animateCamera(cu);
                } else
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            CameraUpdate cu = CameraUpdateFactory.scrollBy(0, (frameBottomSheet.getHeight() / 2) + Utils.dpToPx(TaskDetailsActivity.this, 20f));
                            googleMap.animateCamera(cu);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
            }
        }
    }

    //</editor-fold>

    //<editor-fold desc="Listeners">

    @Override
    public void onBackPressed() {
        // Hardware back always passes true to performBackAction.
        performBackAction(true);
    }

    @Override
    public void onClick(View v) {
        // Single dispatch point for every clickable view, keyed by view id.
        switch (v.getId()) {
            // Starts the barcode scanner with the custom capture screen and orientation unlocked;
            // the result comes back to this activity under request code 556.
            case R.id.scanBarCodeIVAtDelivery:
                new IntentIntegrator(TaskDetailsActivity.this)
                        .setRequestCode(556)
                        .setOrientationLocked(false)
                        .setCaptureActivity(CustomScannerActivity.class)
                        .initiateScan();
                break;
            case R.id.rlCall:
                // Returns early without acting whenever Utils.isClickable() is false.
                if (!Utils.isClickable())
                    return;
                // Tasks with masking go through callMe; otherwise the dialer opens directly, and
                // an empty phone number does nothing.
                if (currentTask.hasMasking()) {
                    getAppManager().logFirebaseEvent("task_detail_masking_call");
                    callMe();
                } else {
                    if (currentTask.getPhoneNumber().isEmpty())
                        break;
                    Utils.openCallDialer(TaskDetailsActivity.this, currentTask.getPhoneNumber());
                    getAppManager().logFirebaseEvent("task_detail_view_call");
                }
                break;

            case R.id.rlMessage:
                if (!Utils.isClickable())
                    return;
                // Chat attributes, when present, take priority over the device messaging app.
                if (hippoChatByUniqueIdAttributes != null) {
                    HippoConfig.getInstance().openChatByUniqueId(hippoChatByUniqueIdAttributes);
                } else {
                    Utils.openMessagingApplication(TaskDetailsActivity.this, currentTask.getPhoneNumber());
                    getAppManager().logFirebaseEvent("task_defFtail_view_message");
                }
                break;
            case R.id.rlViewEarnings:
                openEarningsActivity(false, null);
                break;
            case R.id.rlViewInvoice:
                showInvoice(true, null);
                break;
            case R.id.tvBack:
            case R.id.tvCancel:
                hideSignatureView();
                break;

            case R.id.tvReset:
                clearSignaturePad();
                break;
            case R.id.ivMoreOptions:
                openTaskOptions();
                break;
            case R.id.rlSlide:
                // Toggles the sheet: expanded goes to collapsed, and any other state goes to
                // expanded.
                mBottomSheetBehavior.setState(mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED ? BottomSheetBehavior.STATE_COLLAPSED : BottomSheetBehavior.STATE_EXPANDED);
                break;
            case R.id.fabCurrentLocation:
                moveToCurrentPosition();
                break;
            case R.id.rlAddress:
            case R.id.fabNavigation:
                // Navigation needs task coordinates; without them a snackbar explains that no
                // location was found.
                if (currentTask != null && currentTask.getLatLng() != null) {
                    Utils.openNavigationApp(this, currentTask.getLatLng());
                } else
                    Utils.snackBar(this, Restring.getString(this, R.string.no_location_found), 0);
                break;

            case R.id.btnNegativeAction:
                resolveAction(false);
                break;

            case R.id.rlPositiveAction:
                resolveAction(true);
                break;
            case R.id.rlUploadSignature:
                verifyAndSendUserSignature();
                break;
            case R.id.rlAddSignature:
            case R.id.rlSignatureImage:
                openSignaturePad();
                break;
            case com.supervisorapp.agent.R.id.llBack:
                // getCallingActivity is non-null only when this screen was started for a result;
                // when that caller is TaskEarningDetailsActivity, back passes false instead of
                // true.
                if (getCallingActivity() != null && getCallingActivity().getClassName().equalsIgnoreCase(TaskEarningDetailsActivity.class.getName())) {
                    performBackAction(false);
                } else
                    performBackAction(true);
                break;
            case R.id.rlMoreOptions:
            case R.id.vOverlay:
                manageNegativeActionUI();
                break;
            case R.id.rlVideoCall:
                // Offline, this shows an alert; online, nothing more happens here.
                if (!NetworkUtils.isDeviceOnline(this))
                    new AlertDialog.Builder(this).message(Restring.getString(this, R.string.error_no_internet_for_video_call)).build().show();
                break;
            case R.id.rlAddImages:
                selectImage();
                break;
            case R.id.rlAddNote:
                // Adds an empty note and opens the keyboard so it can be typed into at once.
                Utils.showSoftKeyboard(this);
                addNote(new AddNoteItem(""));
                break;
            case R.id.rlBarCode:
                addBarcode(new AddBarcodeItem(""), true);
                break;
        }
    }
    //</editor-fold>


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
     *
     * The activity is its own callback for the map, clicks, the signature pad, the seek bar, media
     * playback completion, the popup menu, location updates and the custom note and barcode views, so
     * those events all land here and work on the shared fields.
     */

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
        // task history when this is called; the callbacks look the history entry up again by
        // instance, and the item by that entry's slot.
        final MultipartParams multipartParams = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("type", "image_added")
                .add("job_id", currentTask.getJob_id())
                .add("extra_fields", updatedCaption)
                .add("image", imagePath)
                .add("lat", LocationUtils.getLATITUDE(this))
                .add("lng", LocationUtils.getLONGITUDE(this))
                .build();
        final TaskHistory imageHistory = currentTask.getTask_history().get(historyPosition);

        RestClient.getApiInterface(this).addTaskDetails(multipartParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                // Stores the server's inserted id, marks the item uploaded, and overwrites the
                // history slot with the item's history form. It also marks related tasks for
                // reload and republishes the task.
                final UniversalPojo universalPojo = commonResponse.toResponseModel(UniversalPojo.class);
                int historyIndex = indexOfInstance(currentTask.getTask_history(), imageHistory);
                int itemIndex = imagePositionOf(historyIndex);
                if (itemIndex != -1) {
                    addImageItems.get(itemIndex).setId(universalPojo.getInsertedID());
                    addImageItems.get(itemIndex).setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
                    currentTask.getTask_history().set(historyIndex, addImageItems.get(itemIndex).toTaskHistory());
                }
                addImagesAdapter.notifyDataSetChanged();
                itemAdded("image_added");
                reloadRelatedTask = true;
                getAppManager().setCurrentTask(currentTask);
            }

            @Override
            public void failure(APIError error) {
                try {
                    // For status codes the app manager says should be cached, the upload is kept
                    // for a later retry. Otherwise the item and its history entry are found by
                    // instance and removed, and the user is told the upload failed.
                    int historyIndex = indexOfInstance(currentTask.getTask_history(), imageHistory);
                    int itemIndex = imagePositionOf(historyIndex);
                    if (getAppManager().isCachingRequiredForTask(TaskDetailsActivity.this, error.getStatusCode())) {
                        if (itemIndex != -1) {
                            cacheImageAppOptionalField(itemIndex, historyIndex, imagePath, updatedCaption);
                        }
                    } else {
                        Utils.snackBar(TaskDetailsActivity.this, Restring.getString(TaskDetailsActivity.this, R.string.failed_to_upload_image),
                                getWindow().getDecorView().findViewById(android.R.id.content), 2);
                        if (itemIndex != -1) {
                            addImageItems.remove(itemIndex);
                        }
                        addImagesAdapter.notifyDataSetChanged();
                        itemAdded("image_deleted");
                        if (historyIndex != -1) {
                            currentTask.getTask_history().remove(historyIndex);
                        }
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
     *
     * Besides the result handling, the class acts as the listener for maps, the signature pad, media
     * playback, seek bars, popup menus, location updates and custom field views.
     */

    /**
     * Appends the image to the list and to the task history before any upload starts, so it shows
     * at once with the uploading state. Example: with 3 images and 5 history entries, position is
     * 3 and historyPosition is 5. The history entry itself is kept so the callbacks can find the
     * current slots.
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
        final TaskHistory imageHistory = currentTask.getTask_history().get(historyPosition);
        // When caching is required, nothing is uploaded and the image is stored locally instead.
        if (AppManager.getInstance().isCachingRequiredForTask(this)) {
            cacheImageAppOptionalField(position, historyPosition, imageUri, imageCaption);
        } else {
            AppManager.getInstance().updateImage(TaskDetailsActivity.this, imageUri, "acknowledgement_images",new AWSUploadListener() {
                @Override
                public void onUploaded(String imageUrl) {
                    // On success the remote URL, not the local URI, goes to apiImageAppOptionField
                    // together with the indexes.
                    int historyIndex = indexOfInstance(currentTask.getTask_history(), imageHistory);
                    if (historyIndex != -1) {
                        apiImageAppOptionField(imagePositionOf(historyIndex), historyIndex, imageUrl, imageCaption);
                    }
                }

                @Override
                public void onError(String error) {
                    // Caching is checked again on failure, so a failed upload still falls back to
                    // the local cache if caching is required by now.
                    int historyIndex = currentTask == null ? -1 : indexOfInstance(currentTask.getTask_history(), imageHistory);
                    int itemIndex = imagePositionOf(historyIndex);
                    if (AppManager.getInstance().isCachingRequiredForTask(TaskDetailsActivity.this)) {
                        if (itemIndex != -1) {
                            cacheImageAppOptionalField(itemIndex, historyIndex, imageUri, imageCaption);
                        }
                    } else {
                        // Otherwise the image is rolled back: the error text from the upload
                        // listener is shown, or the generic failure text if none is assigned.
                        Utils.snackBar(TaskDetailsActivity.this, Utils.assign(error, Restring.getString(TaskDetailsActivity.this, R.string.failed_to_upload_image)), getWindow().getDecorView().findViewById(android.R.id.content), 2);
                        // The entries are looked up by instance, so other uploads' slots are
                        // untouched and nothing is removed if an entry is already gone.
                        if (itemIndex != -1) {
                            addImageItems.remove(itemIndex);
                        }
                        addImagesAdapter.notifyDataSetChanged();
                        itemAdded("image_deleted");
                        if (historyIndex != -1) {
                            currentTask.getTask_history().remove(historyIndex);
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

    private static int indexOfInstance(List<?> list, Object item) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == item) return i;
        }
        return -1;
    }

    /**
     * setImages rebuilds addImageItems from the history's image_added entries, so an image's slot
     * follows from its history entry's slot; -1 when the entry is gone.
     */
    private int imagePositionOf(int historyIndex) {
        int position = -1;
        for (int i = 0; i <= historyIndex; i++) {
            if ("image_added".equals(currentTask.getTask_history().get(i).getType())) position++;
        }
        return position < addImageItems.size() ? position : -1;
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
                            showLoading(false);
                            resetSliders();
                            Utils.snackBar(this, R.string.invalid_barcode);
                        }
                    } else {
                        showLoading(false);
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
        try {
            fo.write(bytes.toByteArray());
            fo.flush();
        } finally {
            fo.close();
        }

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
                        try (InputStream inputStream = new URL(image).openConnection().getInputStream()) {
                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                            runOnUiThread(() -> signatureBitmap = bitmap);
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

    /*
     * Decides whether the driver may move the current task to its next status, and then starts that
     * change. resolveAction is the entry point: it stops playback and logs the choice. For a positive
     * move it checks the fields that must be filled before success, and it checks the before-start
     * custom fields when the next status is a start. It then either asks for confirmation or goes
     * straight to performChangeTaskStatusAction. Every blocking path shows a snackbar or a
     * TaskMandatoryFieldsDialog and calls resetSliders, so the driver can try again. All checks read
     * the shared currentTask, addImageItems and signatureInsertedId.
     *
     * The activity registers itself for map, click, signature pad, notification dialog, seek bar,
     * media completion, custom view, popup menu and location callbacks, so those events arrive in this
     * one object and share its task state.
     */

    // check task detail for all mandatory field checked
    private boolean checkTaskForCompletion() {
        // Only a move whose next positive status equals SUCCESSFUL (compared by value) is checked;
        // every other transition skips straight to the final return true.
        if (currentTask.getNextPositiveStatus().value == Constants.TaskStatus.SUCCESSFUL.value) {
            // Collects one display line per failing custom field; these become the sub-items under
            // the custom-fields entry of the dialog.
            ArrayList<String> task_statuses = new ArrayList<>();
            boolean hasSignature = signatureInsertedId != null;
            final ArrayList<TaskHistory> taskHistories = currentTask.getTask_history();
            int noteCount = 0, imageCount = 0, barcodeCount = 0;
            // Counts history entries by type, and updates count the same as adds: two image_added
            // and one text_updated give imageCount 2 and noteCount 1.
            for (int i = 0; i < taskHistories.size(); i++) {
                switch (taskHistories.get(i).getType()) {
                    case "image_added":
                        imageCount = imageCount + 1;
                        break;
                    case "text_added":
                    case "text_updated":
                        noteCount = noteCount + 1;
                        break;
                    case "barcode_added":
                    case "barcode_updated":
                        barcodeCount = barcodeCount + 1;
                        break;
                    // Other history types, signatures among them, do not affect any count.
                    default:

                        break;
                }
            }
            // The upload checks run only after counting. They short-circuit left to right, so only
            // the first kind found uploading shows its snackbar. Each check resets the sliders
            // itself, and the method returns false without opening the dialog.
            if (isAppOptionalImageUploading() || isAudioUploading() || isDocumentUploading() || isCustomFieldImageUploading()) {
                return false;
            }
            // Reads as (has field and mandatory) ? count > 0 : true, so true means satisfied.
            // Example: notes mandatory with noteCount 0 gives false, which adds the add-notes item
            // below; an optional or absent notes field is always true.
            boolean isNoteMandatory = currentTask.hasAppOptionalField("notes") && currentTask.getAppOptionalField("notes").isMandatory() ? (noteCount > 0) : true;
            boolean isBarcodeMandatory = currentTask.hasAppOptionalField("barcode") && currentTask.getAppOptionalField("barcode").isMandatory() ? (barcodeCount > 0) : true;
            boolean isImageMandatory = currentTask.hasAppOptionalField("images") && currentTask.getAppOptionalField("images").isMandatory() ? (imageCount > 0) : true;
            // The signature counts as satisfied whenever signatureInsertedId is set; the task
            // history is not consulted for it.
            boolean isSignatureMandatory = currentTask.hasAppOptionalField("signature") && currentTask.getAppOptionalField("signature").isMandatory() ? (hasSignature) : true;
            boolean isCustomFieldFulfilled = true;
            // Only custom fields not flagged before-start are validated here; the before-start
            // ones are checked in resolveAction when the next status is a start.
            if (currentTask.hasCustomFields()) {
                for (CustomField customField : currentTask.getFields().getCustom_field()) {
                    if (!customField.isBeforeStart()) {
                        // For a conditional field with a selected value, every child item whose
                        // value equals that selection (ignoring case) has its nested fields
                        // validated. The child's own before-start flag is not consulted on this
                        // path.
                        if ((customField.getData_type().equalsIgnoreCase("Conditional-Checkbox") || customField.getData_type().equalsIgnoreCase("Conditional-Dropdown")) && Utils.hasData(customField.getFleet_data())) {
                            for (int i = 0; i < customField.getChildItemList().size(); i++) {
                                ChildItem childItem = customField.getChildItemList().get(i);
                                if (childItem.getValue().equalsIgnoreCase(customField.getFleet_data())) {
                                    for (CustomField childCustomField : childItem.getItems()) {
                                        if (childCustomField.isInComplete()) {
                                            Constants.ActionEvent status = childCustomField.getStatus();
                                            String statusMessage = "";
                                            // A status suffix is added only for an in-progress
                                            // state, meaning non-null, not NONE and not
                                            // SUCCESSFUL. Otherwise the line is the label plus a
                                            // trailing space.
                                            if (status != null && status != Constants.ActionEvent.NONE && status != Constants.ActionEvent.SUCCESSFUL) {
                                                statusMessage = " (" + status.getMessage(this) + "...)";
                                            }
                                            task_statuses.add(childCustomField.getLabelName(this) + " " + statusMessage);
                                            isCustomFieldFulfilled = false;
                                        }
                                        // The value checked is chosen by nested Utils.assign calls
                                        // over the updated value, the fleet data and the stored
                                        // data.
                                        if (childCustomField.needsUpdate()) {
                                            String errorText = null;
                                            final String data = Utils.assign(childCustomField.getUpdatedValue(), Utils.assign(childCustomField.getFleet_data(), childCustomField.getData()));
                                            try {
                                                switch (childCustomField.getData_type()) {
                                                    case "Email":
                                                        // An empty value passes unless the field is
                                                        // mandatory; a non-empty or mandatory value must
                                                        // pass Utils.isEmailValid. Any exception in this
                                                        // block, such as a null value, is printed and the
                                                        // field then counts as valid.
                                                        if ((!data.isEmpty() || childCustomField.isMandatory()) && !Utils.isEmailValid(data)) {
                                                            errorText = Restring.getString(this, R.string.invalid_email);
                                                        }
                                                        break;
                                                    case "URL":
                                                        if ((!data.isEmpty() || childCustomField.isMandatory()) && !Utils.isUrlValid(data)) {
                                                            errorText = Restring.getString(this, R.string.invalid_url);
                                                        }
                                                        break;
                                                    case "Telephone":
                                                        if ((!data.isEmpty() || childCustomField.isMandatory()) && !Utils.isValidPhoneNumber(data)) {
                                                            errorText = Restring.getString(this, R.string.invalid_phone_number);
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // An error adds the label followed by the error text
                                                // in parentheses, with no space between them.
                                                if (errorText != null) {
                                                    isCustomFieldFulfilled = false;
                                                    task_statuses.add(childCustomField.getLabelName(this) + "(" + errorText + ")");
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The parent's own incompleteness is checked after its children, so one
                        // conditional field can add several lines.
                        if (customField.isInComplete()) {
                            Constants.ActionEvent status = customField.getStatus();
                            String statusMessage = "";
                            if (status != null && status != Constants.ActionEvent.NONE && status != Constants.ActionEvent.SUCCESSFUL) {
                                statusMessage = " (" + status.getMessage(this) + "...)";
                            }
                            task_statuses.add(customField.getLabelName(this) + " " + statusMessage);
                            isCustomFieldFulfilled = false;
                        }
                        // Same value selection and Email, URL and Telephone validation as for
                        // child fields, applied to the top-level field itself.
                        if (customField.needsUpdate()) {
                            String errorText = null;
                            final String data = Utils.assign(customField.getUpdatedValue(), Utils.assign(customField.getFleet_data(), customField.getData()));
                            try {
                                switch (customField.getData_type()) {
                                    case "Email":
                                        if ((!data.isEmpty() || customField.isMandatory()) && !Utils.isEmailValid(data)) {
                                            errorText = Restring.getString(this, R.string.invalid_email);
                                        }
                                        break;
                                    case "URL":
                                        if ((!data.isEmpty() || customField.isMandatory()) && !Utils.isUrlValid(data)) {
                                            errorText = Restring.getString(this, R.string.invalid_url);
                                        }
                                        break;
                                    case "Telephone":
                                        if ((!data.isEmpty() || customField.isMandatory()) && !Utils.isValidPhoneNumber(data)) {
                                            errorText = Restring.getString(this, R.string.invalid_phone_number);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if (errorText != null) {
                                    isCustomFieldFulfilled = false;
                                    task_statuses.add(customField.getLabelName(this) + "(" + errorText + ")");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // A mandatory conditional checkbox counts as unchecked when its fleet data
                        // is empty or "false", and only its bare label is added. The same label
                        // may already appear from the incomplete check above.
                        if (customField.getData_type().equalsIgnoreCase("Conditional-Checkbox") && customField.isMandatory() && (Utils.isEmpty(customField.getFleet_data()) || customField.getFleet_data().equalsIgnoreCase("false"))) {
                            isCustomFieldFulfilled = false;
                            task_statuses.add(customField.getLabelName(this));
                        }
                    }
                }
            }
            // Any unmet requirement builds one dialog. Items are added in a fixed order (notes,
            // barcode, images, signature, custom fields), with the custom-field problems as
            // sub-items.
            if (!(isNoteMandatory && isBarcodeMandatory && isImageMandatory && isSignatureMandatory && isCustomFieldFulfilled)) {
                final TaskMandatoryFieldsDialog.Builder builder = new TaskMandatoryFieldsDialog.Builder(this);
                builder.message(Restring.getString(this, R.string.fields_mandatory_text));
                if (!isNoteMandatory) {
                    builder.add(Restring.getString(this, R.string.add_notes));
                }
                if (!isBarcodeMandatory) {
                    builder.add(Restring.getString(this, R.string.add_barcode));
                }
                if (!isImageMandatory) {
                    builder.add(Restring.getString(this, R.string.add_images));
                }
                if (!isSignatureMandatory) {
                    builder.add(Restring.getString(this, R.string.add_signature));
                }
                if (!isCustomFieldFulfilled) {
                    // The click listener on the custom-fields item does nothing, so the entry
                    // serves only as a list.
                    builder.add(Restring.getString(this, R.string.custom_fields_text), task_statuses.toArray(new String[task_statuses.size()]), view -> {
                    });
                }
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                // Whatever result the dialog reports, its listener resets the sliders, so the
                // status control is usable again after it closes.
                builder.itemBullet('*').subItemBullet('-').listener(result -> resetSliders()).build().show();
            }
            // Returns the same conjunction that decided whether the dialog was shown, so false
            // here always goes with a visible dialog.
            return isNoteMandatory && isBarcodeMandatory && isImageMandatory && isSignatureMandatory && isCustomFieldFulfilled;
        }
        return true;
    }

    /**
     * Scans only Image-type custom fields that have image items, and stops at the first image
     * whose event reports processing. The test is isProcessing rather than the UPLOADING
     * comparison used by the other checks, and it returns false when the task, its fields or the
     * field list is null.
     */
    private boolean isCustomFieldImageUploading() {
        if (currentTask != null && currentTask.getFields() != null && currentTask.getFields().getCustom_field() != null) {
            for (CustomField customField : currentTask.getFields().getCustom_field()) {
                if (customField.getData_type().equalsIgnoreCase("Image") && Utils.hasData(customField.getImageListItems())) {
                    for (ImageListItem image : customField.getImageListItems()) {
                        if (image.getEvent().isProcessing()) {
                            resetSliders();
                            Utils.snackBar(this, Restring.getString(this, R.string.please_wait_while_uploading_images_text), 2);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private boolean isAppOptionalImageUploading() {
        boolean isUploading = false;
        // Breaks on the first item in UPLOADING, so isUploading keeps true. An empty list leaves
        // it false, and one UPLOADING item among many is enough to block.
        for (AddImageItem addImageItem : addImageItems) {
            isUploading = addImageItem.getEvent() == Constants.ActionEvent.UPLOADING;
            if (isUploading) {
                break;
            }
        }
        if (isUploading) {
            Utils.snackBar(this, Restring.getString(this, R.string.please_wait_while_uploading_images_text), 2);
            resetSliders();
        }
        return isUploading;
    }

    private boolean isAudioUploading() {
        // A missing audio view counts as not uploading. Only the exact UPLOADING status blocks;
        // any other status lets the move proceed.
        boolean isUploading = getCustomFieldAudioView() != null && getCustomFieldAudioView().getStatus() == Constants.ActionEvent.UPLOADING;
        if (isUploading) {
            Utils.snackBar(this, Restring.getString(this, R.string.please_wait_while_uploading_audio_text), 2);
            resetSliders();
        }
        return isUploading;
    }

    private boolean isDocumentUploading() {
        // Same rule as the audio check, applied to the document view, with its own snackbar text.
        boolean isUploading = getCustomFieldDocumentView() != null && getCustomFieldDocumentView().getStatus() == Constants.ActionEvent.UPLOADING;
        if (isUploading) {
            Utils.snackBar(this, Restring.getString(this, R.string.please_wait_while_uploading_document_text), 2);
            resetSliders();
        }
        return isUploading;
    }

    // Ask the user to confirm the task status change
    private void askUserToChangeTaskStatus(boolean isPositive) {
        // The positive button continues with the same isPositive value the caller passed. The
        // negative button only resets the sliders and leaves the task status unchanged.
        new ConfirmationDialog.Builder(TaskDetailsActivity.this).listener(new ConfirmationDialog.Listener() {
            @Override
            public void performPositiveAction(int requestId, Bundle result) {
                performChangeTaskStatusAction(isPositive);

            }

            @Override
            public void performNegativeAction(int requestId, Bundle result) {
                resetSliders();
            }
        }).build().show();

    }

    private void performChangeTaskStatusAction(boolean isPositive) {
        // checkTaskForFailure runs only for a negative move, because of the short-circuit. True
        // with a passing failure check opens the reason dialog. Every other combination sends the
        // location and status change with a null second argument: positive gives (true, null), and
        // negative with a failing check gives (false, null).
        boolean isFailureAction = !isPositive;
        isFailureAction = isFailureAction && checkTaskForFailure();
        if (isFailureAction) {
            addReasonDialog();
        } else {
            sendLocationAndChangeTaskStatus(isPositive, null);
        }
    }

    private void logFirebaseEvent(boolean isPositive) {
        int eventMessage;
        if (isPositive) {
            // Uses the passive resource id of the status the task would move to, so the logged
            // "status" is the localized text for that target status.
            eventMessage = currentTask.getNextPositiveStatus().passiveResourceId;
        } else {
            eventMessage = currentTask.getNextNegativeStatus().passiveResourceId;
        }
        Bundle eventBundle = new Bundle();
        eventBundle.putString("status", Restring.getString(this, eventMessage));
        // Records whether the task uses sliders, so the event can tell slider-driven changes from
        // the others.
        eventBundle.putBoolean("is_slider_enable", currentTask.hasSliders());
        getAppManager().logFirebaseEvent("task_detail_view_task_status", eventBundle);
    }

    private void resolveAction(boolean isPositive) {
        // Playback stops and the event is logged before any validation, so a move that is later
        // blocked is still logged.
        stopPlayer();
        logFirebaseEvent(isPositive);
        boolean isTaskComplete = true;
        if (isPositive) {
            // Only positive moves are checked for completion; negative moves keep isTaskComplete
            // true and skip the start check below.
            isTaskComplete = checkTaskForCompletion();
        }
        // Runs whether or not the completion check passed. If it finds problems it shows its own
        // dialog and returns; otherwise isTaskComplete still decides below.
        if (isPositive && currentTask.isNextStatusIsStart()) {
            boolean canProceed = true;
            final ArrayList<String> task_statuses = new ArrayList<>();
            if (currentTask.hasCustomFields()) {
                for (CustomField customField : currentTask.getFields().getCustom_field()) {
                    // This mirrors the completion check for the other group of fields: here only
                    // nested fields flagged before-start are validated under the selected child
                    // item.
                    if ((customField.getData_type().equalsIgnoreCase("Conditional-Checkbox") || customField.getData_type().equalsIgnoreCase("Conditional-Dropdown")) && Utils.hasData(customField.getFleet_data())) {
                        for (int i = 0; i < customField.getChildItemList().size(); i++) {
                            ChildItem childItem = customField.getChildItemList().get(i);
                            if (childItem.getValue().equalsIgnoreCase(customField.getFleet_data())) {
                                for (CustomField childCustomField : childItem.getItems()) {
                                    if (childCustomField.isBeforeStart()) {
                                        if (childCustomField.isInComplete()) {
                                            Constants.ActionEvent status = childCustomField.getStatus();
                                            String statusMessage = "";
                                            if (status != null && status != Constants.ActionEvent.NONE && status != Constants.ActionEvent.SUCCESSFUL) {
                                                statusMessage = " (" + status.getMessage(this) + "...)";
                                            }
                                            task_statuses.add(childCustomField.getLabelName(this) + " " + statusMessage);
                                            canProceed = false;
                                        }
                                        if (childCustomField.needsUpdate()) {
                                            String errorText = null;
                                            final String data = Utils.assign(childCustomField.getUpdatedValue(), Utils.assign(childCustomField.getFleet_data(), childCustomField.getData()));
                                            try {
                                                switch (childCustomField.getData_type()) {
                                                    case "Email":
                                                        if ((!data.isEmpty() || childCustomField.isMandatory()) && !Utils.isEmailValid(data)) {
                                                            errorText = Restring.getString(this, R.string.invalid_email);
                                                        }
                                                        break;
                                                    case "URL":
                                                        if ((!data.isEmpty() || childCustomField.isMandatory()) && !Utils.isUrlValid(data)) {
                                                            errorText = Restring.getString(this, R.string.invalid_url);
                                                        }
                                                        break;
                                                    case "Telephone":
                                                        if ((!data.isEmpty() || childCustomField.isMandatory()) && !Utils.isValidPhoneNumber(data)) {
                                                            errorText = Restring.getString(this, R.string.invalid_phone_number);
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                if (errorText != null) {
                                                    canProceed = false;
                                                    task_statuses.add(childCustomField.getLabelName(this) + "(" + errorText + ")");
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Top-level fields are validated here only when flagged before-start, with the
                    // same incomplete-status and Email, URL and Telephone rules as the completion
                    // check.
                    if (customField.isBeforeStart()) {
                        if (customField.isInComplete()) {
                            Constants.ActionEvent status = customField.getStatus();
                            String statusMessage = "";
                            if (status != null && status != Constants.ActionEvent.NONE && status != Constants.ActionEvent.SUCCESSFUL) {
                                statusMessage = " (" + status.getMessage(this) + "...)";
                            }
                            task_statuses.add(customField.getLabelName(this) + " " + statusMessage);
                            canProceed = false;
                        }
                        if (customField.needsUpdate()) {
                            String errorText = null;
                            final String data = Utils.assign(customField.getUpdatedValue(), Utils.assign(customField.getFleet_data(), customField.getData()));
                            try {
                                switch (customField.getData_type()) {
                                    case "Email":
                                        if ((!data.isEmpty() || customField.isMandatory()) && !Utils.isEmailValid(data)) {
                                            errorText = Restring.getString(this, R.string.invalid_email);
                                        }
                                        break;
                                    case "URL":
                                        if ((!data.isEmpty() || customField.isMandatory()) && !Utils.isUrlValid(data)) {
                                            errorText = Restring.getString(this, R.string.invalid_url);
                                        }
                                        break;
                                    case "Telephone":
                                        if ((!data.isEmpty() || customField.isMandatory()) && !Utils.isValidPhoneNumber(data)) {
                                            errorText = Restring.getString(this, R.string.invalid_phone_number);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if (errorText != null) {
                                    canProceed = false;
                                    task_statuses.add(customField.getLabelName(this) + "(" + errorText + ")");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // A mandatory before-start conditional checkbox with empty or "false" fleet
                    // data blocks the start and adds its bare label.
                    if (customField.isBeforeStart() && customField.getData_type().equalsIgnoreCase("Conditional-Checkbox") && customField.isMandatory() && (Utils.isEmpty(customField.getFleet_data()) || customField.getFleet_data().equalsIgnoreCase("false"))) {
                        canProceed = false;
                        task_statuses.add(customField.getLabelName(this));
                    }
                }
            }
            // Unlike the completion dialog, this one lists only custom-field problems and does not
            // expand the bottom sheet. The return stops the flow, so neither the confirmation nor
            // the status change happens.
            if (!canProceed) {
                TaskMandatoryFieldsDialog.Builder builder = new TaskMandatoryFieldsDialog.Builder(this);
                builder.message(Restring.getString(this, R.string.fields_mandatory_text));
                builder.add(Restring.getString(this, R.string.custom_fields_text), task_statuses.toArray(new String[task_statuses.size()]), view -> {

                });
                builder.itemBullet('*').subItemBullet('-').listener(result -> resetSliders()).build().show();
                return;
            }
        }
        // A failed completion check has already shown its dialog, so nothing more happens here.
        if (isTaskComplete) {
            final AppOptionalField confirmField = currentTask.getAppOptionalField("confirm");
            // With no confirm field, or one that is hidden, the change runs at once; otherwise the
            // driver must confirm first.
            if (confirmField == null || !confirmField.isShow()) {
                performChangeTaskStatusAction(isPositive);
            } else {
                askUserToChangeTaskStatus(isPositive);
            }
        }
    }

    /*
     * Drives a task's status changes from the details screen. A slider or button action goes through
     * sendLocationAndChangeTaskStatus, which either hands off to PathUploadReceiver.retrievePaths when
     * the last location upload is stale or calls performChangeTaskStatus right away.
     * performChangeTaskStatus may first require a customer OTP through OtpDialog and checkOtp.
     * changeTaskStatus then runs the pickup, barcode, success-radius and offline-caching checks before
     * it calls the change-status API and updates the Realm copies of the task. The
     * isStatusChangeInProgress flag is shared by all these steps to block double submissions, so each
     * early exit has to release it.
     */

    /**
     * When the fleet defines predefined cancel reasons, the choice is delegated to
     * addReasonForUpdatingStatusDialog with the next negative status. Otherwise a free-text dialog
     * collects the reason.
     */
    private void addReasonDialog() {
        if (getFleetInfo().getCancel_reasons() != null && getFleetInfo().getCancel_reasons().length > 0) {
            addReasonForUpdatingStatusDialog(currentTask.getNextNegativeStatus().value, true);
        } else {
            androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(this);
            alert.setTitle(Restring.getString(this, R.string.add_a_reason_text));
            final LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated against the root view with attachToRoot false, so layout params resolve but
            // the view is only attached through the dialog.
            View vInput = inflater.inflate(R.layout.text_inpu_password, (ViewGroup) getWindow().getDecorView().getRootView(),
                    false);
            final EditText user_feeback = vInput.findViewById(R.id.input);
            user_feeback.setHint(Restring.getString(this, R.string.add_a_reason_text));
            alert.setView(vInput);
            alert.setPositiveButton(Restring.getString(this, R.string.submit), (dialog, whichButton) -> {

                String feedback = user_feeback.getText().toString().trim();
                // The input is trimmed first, so text made only of whitespace counts as empty and
                // gets an error instead of being sent.
                if (feedback.isEmpty()) {
                    user_feeback.setError(Restring.getString(this, R.string.please_add_text_to_proceed_text));
                } else {
                    Utils.hideSoftKeyboard(this, user_feeback);
                    Bundle bundle = new Bundle();
                    // The analytics event records the passive label of the status the task is
                    // about to move to.
                    bundle.putString("status", Restring.getString(this, currentTask.getNextNegativeStatus().passiveResourceId));
                    getAppManager().logFirebaseEvent("task_failed_reason_submitted", bundle);
                    // false marks this as a negative action; the typed reason travels with it to
                    // the server or the pending queue.
                    sendLocationAndChangeTaskStatus(false, feedback);
                    dialog.dismiss();
                }

            });
            alert.setNegativeButton(Restring.getString(this, R.string.discard_text),
                    (dialog, whichButton) -> {
                        Utils.hideSoftKeyboard(this, user_feeback);
                        Bundle bundle = new Bundle();
                        bundle.putString("status", Restring.getString(this, currentTask.getNextNegativeStatus().passiveResourceId));
                        getAppManager().logFirebaseEvent("task_failed_reason_cancelled", bundle);
                        dialog.cancel();
                        // Discarding puts the sliders back so the driver can act again, because no
                        // status change was sent.
                        resetSliders();
                    });
            androidx.appcompat.app.AlertDialog reasonDialog = alert.create();
            reasonDialog.show();
            // The dialog can't be dismissed by touching outside it or pressing back, so it closes
            // only through Submit or Discard.
            reasonDialog.setCanceledOnTouchOutside(false);
            reasonDialog.setCancelable(false);
            user_feeback.requestFocus();
        }
    }


    /**
     * Compares the last location upload time with now. Example: last upload at 10,000 ms and now
     * 16,000 ms gives 6,000 > 5,000, so the paths are retrieved first with the same action and
     * reason. At now 13,000 ms the gap is 3,000, so the change runs at once with
     * errorInLocationUpdate false.
     */
    private void sendLocationAndChangeTaskStatus(boolean isPositiveAction, String reason) {
        long lastLocationUpdated = PathUploadReceiver.getLastLocationUpdated(this);
        isTaskStatusChanged = true;
        if (System.currentTimeMillis() - lastLocationUpdated > 5000) {
            showLoading(true);
            // The "hit_in_progress" preference is cleared before path retrieval starts.
            Prefs.with(this).save("hit_in_progress", false);
            PathUploadReceiver.retrievePaths(this, isPositiveAction, reason);
        } else {
            performChangeTaskStatus(isPositiveAction, reason, false);
        }

    }

    /**
     * While loading, both action controls are hidden and the progress views shown. On hide,
     * manageActionButtonsVisibility decides which controls return instead of showing both again.
     */
    final void showLoading(boolean show) {
        if (show) {
            rlPositiveAction.setVisibility(View.GONE);
            btnNegativeAction.setVisibility(View.GONE);
            tvLoadingText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {

            manageActionButtonsVisibility();
            tvLoadingText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }


    }


    /**
     * True when the next negative status is CANCELED or FAILED, meaning the negative action ends
     * the task rather than only moving it back.
     */
    private boolean checkTaskForFailure() {
        int nextNegativeStatus = currentTask.getNextNegativeStatus().value;
        return nextNegativeStatus == Constants.TaskStatus.CANCELED.value || nextNegativeStatus == Constants.TaskStatus.FAILED.value;
    }


    /**
     * Lazily loads the fleet settings once and reuses the cached object afterwards.
     */
    private FleetInfo getFleetInfo() {
        if (fleetInfo == null) {
            fleetInfo = getAppManager().getFleetInfo();
        }
        return fleetInfo;
    }

    /***
     * performChangeTaskStatus used to change job status.
     *
     * @param isPositiveAction represents positive action or negative action according to order status
     * @param reason represents message attached by driver for negative action
     * @param errorInLocationUpdate represents that there is failure from locations server.
     */
    public void performChangeTaskStatus(boolean isPositiveAction, String reason, boolean errorInLocationUpdate) {
        // Passing a null listener means a verified OTP leads straight to changeTaskStatus.
        performChangeTaskStatus(isPositiveAction, reason, errorInLocationUpdate, null);
    }

    /**
     * change task status, asking for the customer otp first when it is required.
     * @param otpListener callback after Otp checking
     */
    public void performChangeTaskStatus(boolean isPositiveAction, String reason, boolean errorInLocationUpdate, OtpListener otpListener) {
        // The status changes directly unless all of these hold: the target status equals the
        // fleet's verify-before status, customer OTP is enabled, the task's OTP is not yet
        // verified, and the task is an admin task. Example: verify-before status equals the next
        // positive status, OTP is enabled and unverified on an admin task, so the OTP dialog opens
        // instead.
        if (!(((isPositiveAction ? currentTask.getNextPositiveStatus() : currentTask.getNextNegativeStatus()).value
                == fleetInfo.getVerify_otp_before_job_status())
                && getFleetInfo() != null && getFleetInfo().isCustomerOtpEnabled() && currentTask.isOtpNotVerified()) || !currentTask.isAdminTask()) {

            changeTaskStatus(isPositiveAction, reason, errorInLocationUpdate);
        } else {
            // Built inside runOnUiThread, so the dialog is created on the UI thread whichever
            // thread called this.
            runOnUiThread(() -> {
                if (NetworkUtils.isDeviceOnline(TaskDetailsActivity.this)) {
                    currentTaskJobId = currentTask.getJob_id();
                    otpDialog = new OtpDialog.Builder(TaskDetailsActivity.this).listener(new TaskDetailsActivityOtpDialogListener(this, otpListener, isPositiveAction, reason, errorInLocationUpdate)).build();
                    otpDialog.show();
                } else {
                    // When offline, only a snackbar is shown; no dialog opens and no status change
                    // is attempted.
                    Utils.snackBar(TaskDetailsActivity.this, Restring.getString(TaskDetailsActivity.this, R.string.not_connected_to_internet_text));
                }
            });
        }
    }

    final void checkOtp(String otp, boolean isPositiveAction, String reason, boolean errorInLocationUpdate) {
        checkOtp(otp, isPositiveAction, reason, errorInLocationUpdate, null);
    }

    /**
     * verifies the task otp, then changes the task status or notifies the listener.
     * @param otpListener notified of the verification result; if null, the status is changed on success.
     */
    final void checkOtp(String otp, boolean isPositiveAction, String reason, boolean errorInLocationUpdate, OtpListener otpListener) {
        // Sends the access token, job id and entered OTP to verifyTaskOtp; the dialog is hidden
        // only after the server accepts.
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", currentTask.getJob_id())
                .add("otp", otp)
                .build();
        RestClient.getApiInterface(this).verifyTaskOtp(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, false) {
            @Override
            public void success(CommonResponse signup) {
                // Updates the task's OTP flag before continuing, then closes the dialog if one is
                // open.
                currentTask.setOtpVerified(0);
                if (otpDialog != null) {
                    otpDialog.hide();
                }
                if (otpListener == null) {
                    changeTaskStatus(isPositiveAction, reason, errorInLocationUpdate);
                } else {
                    otpListener.onOtpSuccess(getCurrentTask());
                }
            }

            @Override
            public void failure(APIError error) {
                if (otpDialog != null) {
                    // On failure the entered digits are cleared so the driver can retype, and the
                    // dialog stays open.
                    otpDialog.clearOtp();
                }
                if (otpListener != null) {
                    otpListener.onOtpFailure();
                }
            }
        });
    }

    /**
     * Does nothing without location permissions. The first call creates the fetcher with a 1000 ms
     * interval; later calls reconnect the existing one.
     */
    private void startLocationFetcher() {
        if (!checkLocationPermissions()) {
            return;
        }

        if (locationFetcher == null) {
            locationFetcher = new LocationFetcher(this, 1000L, 2, this);
        } else {
            locationFetcher.connect();
        }
    }

    /**
     * A radius of 0 or less disables the check. In foreground mode only the last location counts.
     * Otherwise the last good location counts, and if only the last location is inside, the
     * location service restarts but the result is still false. Example: radius 100 and background
     * mode with good distance 150 and last distance 80 gives a restart, a snackbar and false.
     */
    private boolean checkSuccessfulRadius() {
        int successRadius = currentTask.getSuccessFulRadius();
        if (successRadius > 0) {
            double distance = MapUtils.distanceInMeters(currentTask.getLatLng(), LocationUtils.getLastLatLng(this));
            double distance1 = MapUtils.distanceInMeters(currentTask.getLatLng(), LocationUtils.getLastGoodLatLng(this));
            if (AppManager.getInstance().getLocationMode(this) == Constants.LocationMode.FOREGROUND_MODE) {
                if (distance < successRadius) return true;
            } else {
                if (distance1 < successRadius) {
                    return true;
                } else if (distance < successRadius) {
                    AppManager.getInstance().restartLocationUpdateService(getApplicationContext());
                }
            }


            // On failure the message shows the radius, with "m" for English or the localized word
            // for meters, and swaps the word task for the fleet's own term. The guard is released,
            // the action row comes back, the sliders reset, and foreground mode starts the fetcher.
            runOnUiThread(() -> {
                Utils.snackBar(TaskDetailsActivity.this, Restring.getString(TaskDetailsActivity.this, R.string.you_should_be_in_range_of) + " "
                        + successRadius + (getAppManager().isEnglishLanguage(TaskDetailsActivity.this) ? "m" : " " + Restring.getString(TaskDetailsActivity.this, R.string.meters))
                        + " " + Restring.getString(TaskDetailsActivity.this, R.string.to_complete_this_task).replace(getString(R.string.task_en)
                        .toLowerCase(Locale.ENGLISH), getAppManager().callTaskas(TaskDetailsActivity.this).toLowerCase(Locale.ENGLISH)), 0);
                isStatusChangeInProgress = false;
                showLoading(false);
                resetSliders();
                if (AppManager.getInstance().getLocationMode(this) == Constants.LocationMode.FOREGROUND_MODE)
                    startLocationFetcher(); //start foreground location updater to reach target location.
            });

            return false;
        } else {
            return true;
        }
    }

    /**
     *performs changeTaskStatus API .
     *
     * @param isPositiveAction represents positive action or negative action according to order status
     * @param reason represents message attached by driver for negative action
     * @param errorInLocationUpdate represents that there is failure from locations server.
     */

    private void changeTaskStatus(boolean isPositiveAction, String reason, boolean errorInLocationUpdate) {
        // A second call while one is running is ignored, so repeated slider gestures send only one
        // request.
        if (isStatusChangeInProgress) return;
        isStatusChangeInProgress = true;
        if (!errorInLocationUpdate) {
            int taskStatus = (isPositiveAction ? currentTask.getNextPositiveStatus() : currentTask
                    .getNextNegativeStatus()).value;
            // For any status other than ACCEPTED, the change stops here when isPickupAvailable
            // returns true, and the guard is released.
            if (taskStatus != Constants.TaskStatus.ACCEPTED.value) {
                if (isPickupAvailable()) {
                    isStatusChangeInProgress = false;
                    return;
                }
            }

            // -1 means there is no next status, so the loading state and sliders are reset and the
            // positive controls hidden.
            if (taskStatus == -1) {
                //free up ui for further action;
                showLoading(false);
                resetSliders();
                isStatusChangeInProgress = false;
                Utils.setVisibility(View.GONE, rlPositiveAction, layoutSlider);
                return;
            }

            // Accepting sets taskDeleted before any request is made.
            if (taskStatus == Constants.TaskStatus.ACCEPTED.value) {
                taskDeleted = true;
            }

            if (showHitsProgressError()) return;

            // A delivery to SUCCESSFUL on a task with an unverified barcode needs a scan first
            // when the fleet has automatic barcodes and the task asks for verification at
            // delivery. The reason is kept, the guard released and the scanner launched with
            // request code 555, and this call ends.
            if (!Utils.isEmpty(currentTask.getBarcode()) && !currentTask.isBarcodeVerified() && isPositiveAction && currentTask.getNextPositiveStatus().value == Constants.TaskStatus.SUCCESSFUL.value &&
                    getFleetInfo().getAutomatic_barcode() && currentTask.getFields().getVerify_barcode_at_delivery()) {
                barcodeReason = reason;

                isStatusChangeInProgress = false;
                new IntentIntegrator(TaskDetailsActivity.this).setRequestCode(555)
                        .setOrientationLocked(false).setCaptureActivity(CustomScannerActivity.class).initiateScan();


                return;
            }

            // The success-radius check applies only when the status being sent is SUCCESSFUL;
            // checkSuccessfulRadius handles its own UI reset when it fails.
            if (taskStatus == Constants.TaskStatus.SUCCESSFUL.value) {
                if (!checkSuccessfulRadius()) return;
            }

            // isCachingRequired runs first and may already have stored the status locally, even
            // for tasks that aren't admin tasks. For handled admin tasks on on-demand fleets, a
            // positive change is chained at once when OTP isn't tied to STARTED, no task is in
            // progress and the next status is start.
            if (isCachingRequired(taskStatus, isPositiveAction, reason)) {
                if (currentTask.isAdminTask() && getFleetInfo() != null && getFleetInfo().isOnDemand()
                        && fleetInfo.getVerify_otp_before_job_status() != Constants.TaskStatus.STARTED.value
                        && !isAnyTaskInProgress && currentTask.isNextStatusIsStart()) {
                    performChangeTaskStatus(true, "", false);
                    return;
                } else {
                    isStatusChangeInProgress = false;
                    return;
                }
            }
            // Latitude and longitude come from the last stored location, and the custom fields
            // sent are the ones updatable for this status.
            CommonParams commonparams = new CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(this))
                    .add("job_status", taskStatus)
                    .add("job_id", currentTask.getJob_id())
					.add("reason", reason)
                    .add("custom_fields", getUpdatableCustomFields(taskStatus))
                    .add("lat", LocationUtils.getLATITUDE(this))
                    .add("version", "v2")
                    .add("lng", LocationUtils.getLONGITUDE(this))
                    .build();

            RestClient.getApiInterface(this).changeJobStatus(commonparams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this) {
                @Override
                public void success(final CommonResponse response) {
                    isStatusChangeInProgress = false;
                    // PICK_UP_INCOMPLETE means the pickup must be finished first. Using the job id
                    // from the response, the dialog offers to open that pickup through
                    // getTaskById. Cancel restores the controls. Without a job id nothing is
                    // shown.
                    if (Codes.StatusCode.get(response.getStatus()) == Codes.StatusCode.PICK_UP_INCOMPLETE) {
                        final String jobId = response.toResponseModel(UniversalPojo.class).getJob_id();
                        if (jobId == null) return;
                        String message = Restring.getString(TaskDetailsActivity.this, R.string.pickup_not_completed) + " " + Restring.getString(TaskDetailsActivity.this, R.string.first_text);
                        OptionsDialog dialog = new OptionsDialog.Builder(TaskDetailsActivity.this).message(message).positiveButton(R.string.go_to_pickup_text).negativeButton(R.string.cancel_text).listener(new OptionsDialog.Listener() {
                            @Override
                            public void performPositiveAction(int identifier, Bundle args) {
                                getTaskById(jobId);
                            }

                            @Override
                            public void performNegativeAction(int identifier, Bundle args) {
                                showLoading(false);
                                resetSliders();
                            }
                        }).build();
                        dialog.show();
                    } else if (Codes.StatusCode.get(response.getStatus()) == Codes.StatusCode.TASK_DELETED) {
                        Utils.snackBar(TaskDetailsActivity.this, response.getMessage(), Toast.LENGTH_SHORT);
                        taskDeleted = true;
                        performBackAction(true);
                    } else {
                        if (taskStatus == Constants.TaskStatus.SUCCESSFUL.value)
                            jobEarningsReport = response.toResponseModel(JobEarningsReport.class);
                        // Accept or decline is copied to every parent task and to their Realm
                        // records, so grouped tasks move together.
                        if (taskStatus == Constants.TaskStatus.ACCEPTED.value || taskStatus == Constants.TaskStatus.DECLINED.value) {
                            for (Task task : parentTasksList) {
                                task.setJob_status("" + taskStatus);
                                RealmOperations.updateTaskIfExist(TaskDetailsActivity.this, task);
                            }
                        }
                        if (parentTasksList != null && parentTasksList.size() == 2) {
                            reloadRelatedTask = true;
                        }
                        currentTask.setJob_status("" + taskStatus);
                        // For on-demand fleets, a non-taxi task whose next status is start gets an
                        // immediate second positive change when no task is in progress and
                        // isBeforeStartEnable is false. updateTask is then skipped for the
                        // intermediate status.
                        if (getFleetInfo() != null && getFleetInfo().isOnDemand() && !currentTask.isTaxiTask() && !isBeforeStartEnable(currentTask)
                                && !isAnyTaskInProgress && currentTask.isNextStatusIsStart()) {
                            performChangeTaskStatus(true, "", false);
                            return;
                        }
                        updateTask(taskStatus, isPositiveAction);
                    }
                }

                @Override
                public void failure(APIError error) {
                    // Every failure releases the guard and re-renders. A network error with
                    // caching required for the task still updates the UI as if the change
                    // succeeded; other errors only show the message.
                    isStatusChangeInProgress = false;
                    runOnUiThread(TaskDetailsActivity.this::render);
                    if (Codes.StatusCode.get(error.getStatusCode()) == Codes.StatusCode.NETWORK_ERROR) {
                        if (getAppManager().isCachingRequiredForTask(TaskDetailsActivity.this)) {
                            //update UI.
                            runOnUiThread(() -> updateTask(taskStatus, isPositiveAction));
                        } else {
                            Utils.snackBar(TaskDetailsActivity.this, error.getMessage(), Toast.LENGTH_SHORT);
                        }
                    } else {
                        Utils.snackBar(TaskDetailsActivity.this, error.getMessage(), Toast.LENGTH_SHORT);
                    }

                }
            });
        } else {
            // When the location upload failed, the driver chooses between proceeding (calling
            // changeTaskStatus with no location error) and retrying (running the upload path
            // again). The failure is logged as an api_failure for update_fleet_location.
            isStatusChangeInProgress = false;
            String message = Restring.getString(this, R.string.task_without_location).
                    replace(getString(R.string.task_en), getAppManager().callTaskas(this));
            new OptionsDialog.Builder(this).message(message).positiveButton(Restring.getString(this, R.string.proceed))
                    .negativeButton(Restring.getString(this, R.string.retry_text)).listener(new OptionsDialog.Listener() {
                @Override
                public void performPositiveAction(int identifier, Bundle args) {
                    changeTaskStatus(isPositiveAction, reason, false);
                }

                @Override
                public void performNegativeAction(int identifier, Bundle args) {
                    sendLocationAndChangeTaskStatus(isPositiveAction, reason);
                }
            }).build().show();

            Bundle bundle = new Bundle();
            bundle.putString("api", "update_fleet_location");
            getAppManager().logFirebaseEvent("api_failure", bundle);


        }

    }

    /**
     * Returns true when the change was handled locally or by a sync and the caller must not call
     * the API, and false when caching is disabled or nothing is pending.
     */
    private boolean isCachingRequired(int taskStatus, boolean isPositiveAction, String reason) {
        if (getAppManager().isCachingEnable(this)) {
            if (getAppManager().isCachingRequiredForTask(this)) {
                isStatusChangeInProgress = false;
                // Starting a task whose pickup is not yet completed re-renders the screen and asks
                // the driver to go to the pickup instead of caching the change.
                if (currentTask.hasPickup() && taskStatus == Constants.TaskStatus.STARTED.value) {
                    Task pickupTask = getPickupTask(currentTask.getPickupJobId());
                    if (pickupTask != null && !pickupTask.isCompleted()) {
                        render();
                        askUserToGoToPickup(pickupTask);
                        return true;
                    }
                }
                if (taskStatus == Constants.TaskStatus.ACCEPTED.value || taskStatus == Constants.TaskStatus.DECLINED.value) {
                    for (Task task : parentTasksList) {
                        // For a routed task only parent tasks on the same route id are updated;
                        // otherwise every parent task takes the status.
                        if (currentTask.isRoutedTask()) {
                            if (task.isRoutedTask() && task.getRoute_id().equalsIgnoreCase(currentTask.getRoute_id())) {
                                task.setJob_status("" + taskStatus);
                                RealmOperations.updateTaskIfExist(TaskDetailsActivity.this, task);
                            }
                        } else {
                            task.setJob_status("" + taskStatus);
                            RealmOperations.updateTaskIfExist(TaskDetailsActivity.this, task);
                        }
                    }
                }
                currentTask.setJob_status("" + taskStatus);
                RealmOperations.updateRealmDatabase(this, currentTask);

                //insert this action in pending table.
                RealmOperations.insertPendingAction(this, currentTask.getJob_id(), taskStatus, reason);
                updateTask(taskStatus, isPositiveAction);
                return true;
            } else {
                // When caching is enabled but not needed right now, any pending actions are synced
                // first with this action's arguments, and this call stops without its own request.
                if (RealmOperations.isPending(this)) {
                    //There is pending task list.
                    isStatusChangeInProgress = false;
                    RealmOperations.syncPendingTask(this, isPositiveAction, reason);
                    return true;
                }
            }
        }
        return false;
    }

    /*
     * Shows one task to the driver and drives its status changes. A status change runs through
     * getUpdatableCustomFields, which gathers edited custom fields for the request, then updateTask,
     * which records a history entry, syncs the task into parentTasksList and the app manager, and
     * picks the next pending task. checkNextOption then opens the earnings screen, the invoice or the
     * next job, or goes back, or re-renders. Tasks load from the Realm cache or the server depending
     * on whether caching is required, and remote notifications reload or close the screen. Every exit
     * goes through performBackAction, which packs reloadTasksList, taskDeleted, isTaskStatusChanged
     * and shouldAPiHit into the result intent.
     *
     * One instance receives map, signature, notification dialog, seek bar, media completion, custom
     * view, popup menu and location callbacks, so all of them share the activity's fields, above all
     * currentTask.
     */

    /**
     * Builds the custom-field payload for a status change. Only SUCCESSFUL and STARTED yield
     * entries: fields marked isBeforeStart go with STARTED, all others with SUCCESSFUL. Each sent
     * field is marked as no longer needing an update, so a second call does not resend it.
     */
    private JSONArray getUpdatableCustomFields(int taskAction) {
        Log.e(TAG, "getUpdatableCustomFields");
        JSONArray customFields = new JSONArray();
        if (taskAction == Constants.TaskStatus.SUCCESSFUL.value
                || taskAction == Constants.TaskStatus.STARTED.value) {
            if (currentTask.hasCustomFields()) {
                List<CustomField> customFields1 = currentTask.getFields().getCustom_field();
                for (CustomField customField : customFields1) {
                    // A field is sent only if it needs an update and its before-start flag matches
                    // the action. For example, a before-start field is skipped on SUCCESSFUL and
                    // an ordinary field is skipped on STARTED.
                    if (customField.needsUpdate() && ((taskAction == Constants.TaskStatus.SUCCESSFUL.value
                            && !customField.isBeforeStart())
                            || (customField.isBeforeStart() && taskAction == Constants.TaskStatus.STARTED.value))) {
                        // The label is chosen by Utils.assign between the parent label and the own
                        // label. The value is chosen among the updated value, fleet_data and the
                        // original data, in that nesting order.
                        String label = Utils.assign(customField.getParentLabel(), customField.getLabel());
                        String data = Utils.assign(customField.getUpdatedValue(), Utils.assign(customField.getFleet_data(), customField.getData()));
                        JSONObject cFieldObj = new JSONObject();
                        try {
                            cFieldObj.put("custom_field_label", label);
                            cFieldObj.put("data", data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Storing the sent value as fleet_data makes it the value shown and reused
                        // later, and clearing needsUpdate stops it from being sent twice.
                        customField.setFleet_data(data);
                        customField.setNeedsUpdate(false);
                        customFields.put(cFieldObj);
                    }
                    // Conditional fields run this block whether or not the parent was sent above,
                    // so pending nested fields of the selected option are still picked up.
                    if (customField.getData_type().equals("Conditional-Dropdown") ||
                            customField.getData_type().equals("Conditional-Checkbox")) {
                        if (Utils.hasData(customField.getFleet_data())) {
                            for (int i = 0; i < customField.getChildItemList().size(); i++) {
                                ChildItem childItem = (ChildItem) customField.getChildItemList().get(i);
                                // Only the child item whose value equals the selected fleet_data,
                                // ignoring case, contributes its nested fields.
                                if (childItem.getValue().equalsIgnoreCase(customField.getFleet_data())) {
                                    for (CustomField customField1 : childItem.getItems()) {
                                        if (customField1.needsUpdate()) {
                                            // The outer check admits only SUCCESSFUL or STARTED,
                                            // so the else branch below handles STARTED. Nested
                                            // entries also carry child_label and item_label.
                                            if (taskAction == Constants.TaskStatus.SUCCESSFUL.value) {

                                                if (!customField1.isBeforeStart()) {

                                                    String child_label = Utils.assign(customField1.getParentLabel(), customField1.getLabel());
                                                    String item_label = customField1.getLabel();
                                                    String item_data = Utils.assign(customField1.getUpdatedValue(), Utils.assign(customField1.getFleet_data(), customField1.getData()));
                                                    JSONObject palieOject = new JSONObject();
                                                    try {
                                                        palieOject.put("data", item_data);
                                                        palieOject.put("custom_field_label", child_label);
                                                        palieOject.put("child_label", customField1.getChildLabel());
                                                        palieOject.put("item_label", item_label);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                    customField1.setFleet_data(item_data);
                                                    customField1.setNeedsUpdate(false);
                                                    customFields.put(palieOject);
                                                }
                                            } else {
                                                if (customField1.isBeforeStart()) {
                                                    String child_label = Utils.assign(customField1.getParentLabel(), customField1.getLabel());
                                                    String item_label = customField1.getLabel();
                                                    String item_data = Utils.assign(customField1.getUpdatedValue(), Utils.assign(customField1.getFleet_data(), customField1.getData()));
                                                    JSONObject palieOject = new JSONObject();
                                                    try {
                                                        palieOject.put("custom_field_label", child_label);
                                                        palieOject.put("data", item_data);
                                                        palieOject.put("child_label", customField1.getChildLabel());
                                                        palieOject.put("item_label", item_label);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    customField1.setFleet_data(item_data);
                                                    customField1.setNeedsUpdate(false);
                                                    customFields.put(palieOject);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }


                }
            }
        }
        // Returns null rather than an empty array when no field qualified.
        return customFields.length() == 0 ? null : customFields;
    }

    /**
     * Loads a task by id. When caching is required it reads the Realm row with the same taskId and
     * parses its stored JSON with Gson. If there is no row, only a "not connected" snackbar
     * appears. Otherwise it asks the server through viewTaskViaId and API failures are ignored.
     */
    private void getTaskById(String taskId) {
        Log.e(TAG, "getTaskById: " + taskId);
        if (getAppManager().isCachingRequiredForTask(TaskDetailsActivity.this)) {
            RealmResults<RealmTask> realmTasks = RealmOperations.getRealmInstance(TaskDetailsActivity.this).where(RealmTask.class).equalTo("taskId", taskId).findAll();
            if (realmTasks == null || realmTasks.isEmpty()) {
                Utils.snackBar(this, Restring.getString(this, R.string.not_connected_to_internet_text), 0);
            } else {
                try {
                    // The row stores the task as a JSON string. A parse error is caught and
                    // logged, leaving currentTask and the screen as they were.
                    JSONObject realmtask = new JSONObject(realmTasks.get(0).getTask());
                    Log.i("realm task", "==" + realmTasks.get(0).getTask());
                    currentTask = new Gson().fromJson(realmtask.toString(), new TypeToken<Task>() {
                    }.getType());
                    render();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {

            CommonParams commonParams = new CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(this))
                    .add("job_id", taskId)
                    .build();
            RestClient.getApiInterface(this)
                    .viewTaskViaId(commonParams.getMap())
                    .enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
                        @Override
                        public void success(CommonResponse commonResponse) {
                            Task[] tasks = commonResponse.toResponseModel(Task[].class);
                            if (tasks != null && tasks.length > 0) {
                                // Only the first returned task is used; it is written back to
                                // Realm if a row for it already exists.
                                currentTask = tasks[0];
                                RealmOperations.updateTaskIfExist(TaskDetailsActivity.this, currentTask);
                                taskDeleted = true;
                            }
                            // render runs even when the response holds no task, redrawing the
                            // previous currentTask.
                            render();
                        }

                        @Override
                        public void failure(APIError error) {

                        }
                    });
        }

    }

    /**
     * Reloads the task from the server after it was changed remotely.
     */
    private void getTaskFromServer(String taskId) {
        Log.e(TAG, "getTaskFromServer: " + taskId);
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", taskId)
                .build();
        // The same request as getTaskById, except the cache is never consulted.
        RestClient.getApiInterface(this)
                .viewTaskViaId(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        Task[] tasks = commonResponse.toResponseModel(Task[].class);
                        if (tasks.length > 0) {
                            currentTask = tasks[0];
                            RealmOperations.updateTaskIfExist(TaskDetailsActivity.this, currentTask);
                            // A driver with an active task leaves once the reloaded task is
                            // completed. With false, performBackAction still sets RESULT_OK but
                            // closes with finish() instead of the shared-element transition.
                            if (getAppManager().getFleetInfo() != null && getAppManager().getFleetInfo().isActiveTask() && currentTask.isCompleted()) {
                                performBackAction(false);
                            } else {
                                render();
                            }
                        }
                    }

                    @Override
                    public void failure(APIError error) {

                    }
                });
    }

    /**
     * Replaces the first list entry with the same job_id by currentTask. It does nothing when the
     * list is empty or has no match.
     */
    private void updateCurrentTask() {
        if (Utils.hasData(parentTasksList)) {
            for (int i = 0; i < parentTasksList.size(); i++) {
                if (parentTasksList.get(i).getJob_id().equals(currentTask.getJob_id())) {
                    parentTasksList.set(i, currentTask);
                    break;
                }
            }
        }
    }

    /**
     * Applies taskAction locally: stores the new status, appends a "state_changed" history entry,
     * reports the last location, then chooses what to show next. When isTaskCompleted is false the
     * screen closes instead.
     */
    private void updateTask(int taskAction, boolean isTaskCompleted) {
        dismissSnackbar();
        currentTask.setJob_status(taskAction + "");
        TaskHistory history = new TaskHistory();
        history.setType("state_changed");
        String status = Restring.getString(this, currentTask.getTaskStatusDescription());
        history.setDescription(status + " " + Restring.getString(this, R.string.at_text));
        // The current local time is formatted as an ISO-style string, then passed through
        // convertToUTC for the history timestamp.
        String localTime = DateUtils.getInstance().getFormattedDate(new Date(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        history.setCreation_datetime(DateUtils.getInstance().convertToUTC(localTime));
        getAppManager().updateTaskStatus(LocationUtils.getLastLatLng(this));
        currentTask.getTask_history().add(history);
        // Syncing before the search below means parentTasksList already holds the updated status,
        // so the just-finished task is filtered out as completed.
        updateCurrentTask();
        getAppManager().setCurrentTask(currentTask);

        // pick the next pending task
        Task nextTask = null;
        // Routed example: the current task A is on route R1 and the pending tasks are [B on R2, C
        // on R1]. B is skipped and C becomes next. A non-routed task takes the first pending task
        // with a different job_id.
        if (!isFilterAvailable && currentTask.isCompleted() && parentTasksList != null && !parentTasksList.isEmpty()) {
            ArrayList<Task> tasks = new ArrayList<>();
            for (Task task : parentTasksList) {
                if (!task.isCompleted()) tasks.add(task);
            }
            for (int i = 0; i < tasks.size(); i++) {
                Task task = tasks.get(i);
                if (currentTask.isRoutedTask()) {
                    if (currentTask.getRoute_id().equalsIgnoreCase(task.getRoute_id()) && task.isRoutedTask()) {
                        nextTask = task;
                        break;
                    }
                } else if (!task.getJob_id().equals(currentTask.getJob_id())) {
                    nextTask = task;
                    break;
                }
            }
        }

        if (!isTaskCompleted) {
            taskDeleted = true;
        }
        // A pickup with a delivery, or a delivery with a pickup, changes its counterpart too, so
        // the list is reloaded.
        if ((currentTask.getTaskType() == Constants.TaskType.PICK_UP && currentTask.hasDelivery())
                || (currentTask.getTaskType() == Constants.TaskType.DELIVERY && currentTask.hasPickup())) {
            reloadTasksList = true;
        }

        if (isTaskCompleted) {
            if (nextTask != null) {
                // The next task starts automatically only if no OTP is required before start, it
                // is not a taxi task, the fleet is on-demand, its next status is "start" and it
                // has no before-start fields. Otherwise checkNextOption decides.
                if (fleetInfo.getVerify_otp_before_job_status() != Constants.TaskStatus.STARTED.value
                        && !nextTask.isTaxiTask() && getFleetInfo().isOnDemand()
                        && nextTask.isNextStatusIsStart() && !isBeforeStartEnable(nextTask)) {
                    changeTaskStatus(nextTask);
                } else {
                    checkNextOption(nextTask);
                }
                // The app manager tracks nextTask on both branches, whether it was started
                // automatically or not.
                getAppManager().setCurrentTask(nextTask);
            } else checkNextOption(null);
        } else performBackAction(true);
    }

    /**
     * For a delivery task outside a route, asks the user to go to a pending pickup first.
     *
     * @return true if a pending pickup was found
     */
    private boolean isPickupAvailable() {
        // Applies only to non-routed deliveries. The dialog is posted to the UI thread and true is
        // returned at once, before the user answers.
        if (!currentTask.isRoutedTask() && parentTasksList != null && !parentTasksList.isEmpty() && currentTask.getTaskType() == Constants.TaskType.DELIVERY) {
            for (Task pTask : parentTasksList) {
                if (pTask.getTaskType() == Constants.TaskType.PICK_UP && !pTask.isCompleted()) {
                    runOnUiThread(() -> askUserToGoToPickup(pTask));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Chooses in fixed priority: earnings screen, invoice, next job, back navigation for a
     * completed task, else re-render. nextTask is passed to earnings and invoice so they can
     * continue to it.
     */
    private void checkNextOption(Task nextTask) {
        if (isOpenEarningScreen()) {
            openEarningsActivity(true, nextTask);
        } else if (isInvoiceAvailable()) {
            showInvoice(false, nextTask);
        } else if (nextTask != null) {
            openNextJob(nextTask);
        } else if (currentTask.isCompleted()) {
            performBackAction(true);
        } else {
            render();
        }
    }

    /**
     * An invoice appears only for a successful task that has one, and only while the device is
     * online.
     */
    private boolean isInvoiceAvailable() {
        return currentTask.isSuccessful() && currentTask.hasInvoice(this) && NetworkUtils.isDeviceOnline(this);
    }

    /**
     * A successful task with formula fields in the earnings report always opens the earnings
     * screen, copying the report totals into driver_job_total when the task already has a total.
     * Without formula fields, rating must be enabled, the task must be an admin task and the
     * device online.
     */
    private boolean isOpenEarningScreen() {
        if (currentTask.isSuccessful()) {
            if (jobEarningsReport != null && (jobEarningsReport.hasFormulaFields() || jobEarningsReport.hasCustomerFormulaFields())) {
                if (currentTask.getDriverJobTotal() != null) {
                    currentTask.setDriver_job_total(jobEarningsReport.getTotal_fields());
                }
                return true;
            }
            return currentTask.isRatingAndCommentEnable() && currentTask.isAdminTask() && NetworkUtils.isDeviceOnline(this);
        }
        return false;
    }

    private void openNextJob(Task nextTask) {
        // Scrolls to the top and clears isSetTaskLocation so the map re-centres on the new task.
        // It re-centres now only when the map is ready, the location button shows and the device
        // is online.
        vScrollTaskDetails.scrollTo(0, 0);
        currentTask = nextTask;
        isSetTaskLocation = false;
        if (googleMap != null && fabCurrentLocation != null && fabCurrentLocation.getVisibility() == View.VISIBLE && NetworkUtils.isDeviceOnline(this)) {
            setTaskLocation();
        }
        render();
    }

    /**
     * Reads a cached task by job id. A missing row or bad JSON raises an exception that is caught,
     * so the method then returns null.
     */
    private Task getPickupTask(String jobid) {
        Task pickTask = null;
        RealmResults<RealmTask> realmTasks = RealmOperations.getRealmInstance(TaskDetailsActivity.this).where(RealmTask.class).equalTo("taskId", jobid).findAll();

        try {
            JSONObject realmtask = new JSONObject(realmTasks.get(0).getTask());
            Log.i("realm task", "==" + realmTasks.get(0).getTask());

            pickTask = new Gson().fromJson(realmtask.toString(), new TypeToken<Task>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pickTask;
    }

    private void askUserToGoToPickup(Task pickupTask) {
        String message = Restring.getString(this, R.string.pickup_not_completed) + " " + Restring.getString(this, R.string.first_text);
        new OptionsDialog.Builder(this).message(message).positiveButton(R.string.go_to_pickup_text).negativeButton(R.string.cancel_text).listener(new OptionsDialog.Listener() {
            @Override
            public void performPositiveAction(int requestCode, Bundle bundle) {
                currentTask = pickupTask;
                render();
            }

            @Override
            public void performNegativeAction(int requestCode, Bundle bundle) {
                // Cancelling clears the loading state and resets the sliders so the driver can try
                // again.
                showLoading(false);
                resetSliders();
            }
        }).build().show();
    }

    /**
     * Closes with the transition, an empty message and no admin-ended flag.
     */
    public void performBackAction(boolean setResult) {
        performBackAction(setResult, "", false);
    }

    /**
     * Checks in order: status change in progress, progress error, uploads running, then an open
     * signature view. An open signature view is hidden and the back press is consumed. With no
     * currentTask nothing is blocked.
     */
    private boolean isRestrictBackScreen() {
        if (currentTask != null) {
            if (isStatusChangeInProgress) {
                Utils.snackBar(this, Restring.getString(this, R.string.please_wait_text));
                return true;
            } else if (showHitsProgressError()) {
                return true;
            } else if (isAppOptionalImageUploading() || isAudioUploading() || isDocumentUploading()
                    || isCustomFieldImageUploading()) {
                return true;
            } else if (vSignatureView != null && vSignatureView.getVisibility() == View.VISIBLE) {
                hideSignatureView();
                return true;
            }
        } else return false;

        return false;
    }

    public void performBackAction(boolean setResult, String message, boolean jobEndedbyAdmin) {
        try {
            // The task is saved to Realm before the blocking checks, so it is stored even when
            // leaving is refused.
            RealmOperations.updateTaskIfExist(this, currentTask);
            dismissSnackbar();
            if (isRestrictBackScreen()) return;

            Utils.hideSoftKeyboard(this);

            Bundle returningBundle = new Bundle();
            // These extras tell the caller what to refresh. "job_status_changed" is added only
            // when an admin ended the job.
            returningBundle.putBoolean("reload_tasks_list", reloadTasksList);
            returningBundle.putBoolean("update_all_data", taskDeleted);
            returningBundle.putBoolean("is_task_status_changed", isTaskStatusChanged);
            returningBundle.putString("delete_message", message);
            returningBundle.putBoolean("should_api_hit", shouldAPiHit);
            if (jobEndedbyAdmin) {
                returningBundle.putString("job_status_changed", message);
            }
            Intent intent = new Intent();
            intent.putExtras(returningBundle);
            this.setResult(RESULT_OK, intent);
            if (getFleetInfo() != null && getFleetInfo().isActiveTask()) {
                // For a driver with an active task, a missing or completed task exits through
                // Transition.exit. Otherwise setResult picks the transition finish over a plain
                // finish.
                if (currentTask == null || currentTask.isCompleted()) Transition.exit(this);
                else if (setResult) supportFinishAfterTransition();
                else finish();
            } else if (setResult) supportFinishAfterTransition();
            else finish();

        } catch (Exception ex) {
            // Any exception still closes the screen.
            supportFinishAfterTransition();
            ex.printStackTrace();
        }
    }

    @Override
    public void onTaskDeleted(String message) {
        // Marking the task deleted makes the caller refresh all data.
        taskDeleted = true;
        performBackAction(true, message, false);
    }

    @Override
    public void onTaskStatusChanged(int status, Bundle bundle) {
        // Set even when the bundle is null, so the list reloads on any status notification.
        reloadTasksList = true;

        if (bundle == null) return;
        AppNotification appNotification = bundle.getParcelable(AppNotification.class.getName());
        // The notification's numeric job id is compared with currentTask's id parsed by
        // Utils.toInt.
        if (appNotification != null && appNotification.getJob_id() == Utils.toInt(currentTask.getJob_id())) {
            // close a sub task or checklist screen opened on top first
            if (getAppManager().getActivity() instanceof SubTaskActivity) {
                ((SubTaskActivity) getAppManager().getActivity()).performBackAction();
            } else if (getAppManager().getActivity() instanceof CheckListActivity) {
                ((CheckListActivity) getAppManager().getActivity()).performBackAction();
            }
            // flag 4: the job was deleted
            if (appNotification.getFlag() == 4) {
                taskDeleted = true;
                Utils.snackBar(this, Restring.getString(this, R.string.this_job_has_been_deleted), 0);
                // Waits 3 seconds, ticking each second with nothing to do, so the snackbar stays
                // readable. Then it dismisses the notification dialog and leaves.
                new CountDownTimer(3000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        getAppManager().dismissNotificationDialog();
                        performBackAction(true);
                    }
                }.start();
            } else {
                // Any other flag for this job reloads it from the server without the cache.
                getTaskFromServer(currentTask.getJob_id());
            }

        } else {
            reloadRelatedTask = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops and the download receiver is unregistered. An exception when it is not
        // registered is caught and logged.
        stopPlayer();
        try {
            unregisterReceiver(mFileDownloadReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (otpDialog != null) {
            otpDialog.onDialogCancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Listens for DownloadManager completions only while the screen is in the foreground,
            // paired with onPause.
            registerReceiver(mFileDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hides a "required" label once an item of that kind exists. After a deletion it shows the
     * label again only if nothing is left and the app-optional field is mandatory.
     */
    public void itemAdded(String flag) {

        switch (flag) {
            case "text_added":
            case "text_updated": {
                tvNotesRequired.setVisibility(View.GONE);
                break;
            }

            case "text_deleted": {
                if (llNotes.getChildCount() == 0) {
                    tvNotesRequired.setVisibility(currentTask.getAppOptionalField("notes").isMandatory() ? View.VISIBLE : View.GONE);
                }
                break;
            }

            case "barcode_added":
            case "barcode_updated": {
                tvBarCodesRequired.setVisibility(View.GONE);
                break;
            }

            case "barcode_deleted": {
                if (llBarcode.getChildCount() == 0) {
                    tvBarCodesRequired.setVisibility(currentTask.getAppOptionalField("barcode").isMandatory() ? View.VISIBLE : View.GONE);
                }
                break;
            }

            case "signature_image_added":
            case "signature_image_updated": {
                tvSignatureRequired.setVisibility(View.GONE);
                break;
            }

            case "image_added":
            case "image_updated": {
                tvImagesRequired.setVisibility(View.GONE);
                break;
            }

            case "image_deleted": {
                // Images check the container's visibility rather than its child count. Signatures
                // have no deleted case here.
                if (llImages.getVisibility() == View.GONE) {
                    tvImagesRequired.setVisibility(currentTask.getAppOptionalField("images").isMandatory() ? View.VISIBLE : View.GONE);
                }
                break;
            }
        }
    }

    private void moveToCurrentPosition() {
        if (googleMap != null) {
            // Centres on LocationUtils' stored coordinates at zoom 13 with a 41.25 degree tilt,
            // animated. It does nothing before the map is ready.
            LatLng latLng = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latLng)
                    .zoom(13)
                    .tilt(41.25f)
                    .build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /*
     * Runs the details screen for the one task held in currentTask. A slider with a rest point turns
     * drag progress into a preview label, and on release into a positive or negative status change. An
     * overflow menu offers export, manual status change, edit and related tasks. A change to failed or
     * canceled first collects a reason, typed or picked from the fleet's cancel reasons, then calls
     * the job status API and either re-renders or closes the screen. Custom field views are found
     * through three shared position fields, so results and audio callbacks reach the right view.
     */

    /**
     * Progress runs 0 to 100. With a negative action, 50 is the rest point and the label fades in
     * toward either end: 75 gives alpha (25/100)*2 = 0.5 in the success colour, and 10 gives
     * |(-40/100)*2| = 0.8 in the failed colour. At exactly 50 neither branch runs and the label is
     * left as it was.
     */
    private void onSlide(int code) {
        // Hidden on every progress change; only resetSliders shows the container again.
        llSlider.setVisibility(View.GONE);
        if (currentTask.isNegativeButtonEnable()) {
            if (code > 50) {
                tvChangingStatus.setVisibility(View.VISIBLE);
                tvChangingStatus.setBackgroundColor(ContextCompat.getColor(this, Constants.TaskStatus.SUCCESSFUL.colorResourceId));
                tvChangingStatus.setText(Restring.getString(this, currentTask.getNextPositiveStatus().activeResourceId));
                tvChangingStatus.setAlpha(((code - 50) / 100f) * 2);
            } else if (code < 50) {
                tvChangingStatus.setVisibility(View.VISIBLE);
                tvChangingStatus.setText(Restring.getString(this, currentTask.getNextNegativeStatus().activeResourceId));
                tvChangingStatus.setBackgroundColor(ContextCompat.getColor(this, Constants.TaskStatus.FAILED.colorResourceId));
                tvChangingStatus.setAlpha(Math.abs(((code - 50) / 100f) * 2));
            }
        } else {
            // Without a negative action the slider only moves right, and alpha follows progress
            // directly, so 60 gives 0.6. Anything at or below 5 is pushed back to 5, which keeps
            // the thumb from reaching the left end.
            if (code > 5) {
                tvChangingStatus.setVisibility(View.VISIBLE);
                tvChangingStatus.setBackgroundColor(ContextCompat.getColor(this, Constants.TaskStatus.SUCCESSFUL.colorResourceId));
                tvChangingStatus.setText(Restring.getString(this, currentTask.getNextPositiveStatus().activeResourceId));
                tvChangingStatus.setAlpha((code / 100f));
            } else {
                slider.setProgress(5);
            }
        }
    }

    /**
     * onStopTrackingTouch snaps progress to 0, 50 or 100 before calling this, so only the two ends
     * act and the rest point resets the slider.
     */
    private void onSlideCompleted(int code) {
        switch (code) {
            case 0:
                performSlideNegativeAction();
                break;
            case 100:
                performSlidePositionAction();
                break;
            default:
                resetSliders();

        }
    }

    /**
     * The slider is hidden before resolveAction runs, so it cannot be slid a second time while the
     * change is in flight.
     */
    private void performSlidePositionAction() {
        tvChangingStatus.setText(Restring.getString(this, R.string.changing));
        slider.setVisibility(View.GONE);
        resolveAction(true);
    }

    /**
     * Reaching 0 is possible even when negative actions are off (release below 20), so that case
     * only resets.
     */
    private void performSlideNegativeAction() {

        if (currentTask.isNegativeButtonEnable()) {
            tvChangingStatus.setText(Restring.getString(this, R.string.changing));
            slider.setVisibility(View.GONE);
            resolveAction(false);
        } else {
            resetSliders();
        }
    }

    /**
     * The null check covers calls made before the slider view is bound. The no-argument Handler
     * uses the calling thread's looper, so this must run on the main thread. The label hide and
     * container show happen 50 ms later.
     */
    final void resetSliders() {
        if (slider == null) {
            return;
        }

        manageNegativeButtonsVisibility(tvNegativeSlider);
        slider.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tvChangingStatus.setVisibility(View.INVISIBLE);
                Utils.setVisibility(View.VISIBLE, llSlider);

            }
        }, 50);


    }

    /**
     * fromUser is ignored, so the setProgress calls in onSlide and onStopTrackingTouch also re-run
     * onSlide.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        onSlide(seekBar.getProgress());

    }

    /**
     * Release snaps to three positions: 85 becomes 100 (positive), 15 becomes 0 (negative), and
     * anything from 20 to 80 returns to 50.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        if (progress > 80) {
            seekBar.setProgress(100);
        } else if (progress < 20) {
            seekBar.setProgress(0);
        } else {
            seekBar.setProgress(50);
        }
        onSlideCompleted(seekBar.getProgress());
    }

    /**
     * Stops only the audio view at the current positions; getCustomFieldAudioView returns null
     * when that field is not audio.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (getCustomFieldAudioView() != null) {
            getCustomFieldAudioView().stopAudioPlayer(true);
        }
    }

    /**
     * When showHitsProgressError reports an error, every item is refused and the click is reported
     * as not handled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (showHitsProgressError())
            return false;

        switch (item.getItemId()) {
            case R.id.menu_export_task:
                apiExportJob();
                return true;
            case R.id.menu_change_status:
                openDialogWithList();
                return true;
            case R.id.menu_edit_task:
                openEditTaskActivity();
                return true;
            case R.id.menu_related_task:
                if (isStatusChangeInProgress) {
                    Utils.snackBar(this, Restring.getString(this, R.string.please_wait_text));
                } else {
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    renderRelatedTask();
                }
                return true;
        }
        return false;
    }

    /**
     * Does nothing offline. All nine statuses are listed with the task's current status value
     * passed for preselection, and the chosen status goes to updateJobStatus.
     */
    private void openDialogWithList() {
        if (checkInternet()) {
            ArrayList<Constants.TaskStatus> statusList = new ArrayList<>();
            statusList.add(Constants.TaskStatus.UNASSIGNED);
            statusList.add(Constants.TaskStatus.ASSIGNED);
            statusList.add(Constants.TaskStatus.ACKNOWLEDGED);
            statusList.add(Constants.TaskStatus.STARTED);
            statusList.add(Constants.TaskStatus.ARRIVED);
            statusList.add(Constants.TaskStatus.SUCCESSFUL);
            statusList.add(Constants.TaskStatus.FAILED);
            statusList.add(Constants.TaskStatus.DECLINED);
            statusList.add(Constants.TaskStatus.CANCELED);

            DialogWithListAndButtons.with(this).show(Restring.getString(this, R.string.change_status),
                    statusList, true,
                    (position, status) -> updateJobStatus(status),
                    currentTask.getTaskStatus().value);
        }
    }

    /**
     * Only FAILED and CANCELED need a reason first; isSlider is false, so the reason dialog ends
     * in apiUpdateJobStatus rather than the slider path.
     */
    private void updateJobStatus(int selectedTaskStatus) {

        if (selectedTaskStatus == Constants.TaskStatus.FAILED.value || selectedTaskStatus == Constants.TaskStatus.CANCELED.value) {
            addReasonForUpdatingStatusDialog(selectedTaskStatus, false);
        } else {
            apiUpdateJobStatus(false, selectedTaskStatus);
        }
    }

    /**
     * access_token, job_status and job_id are always sent; "reason" is added from the field only
     * when hasReason is true. The second argument to ResponseResolver is passed as true.
     */
    private void apiUpdateJobStatus(final boolean hasReason, final int selectedTaskStatus) {
        CommonParams.Builder builder = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_status", selectedTaskStatus)
                .add("job_id", currentTask.getJob_id());
        if (hasReason) {
            builder.add("reason", reason);
        }

        RestClient.getApiInterface(this).agentChangeJobStatus(builder.build().getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, true) {
            @Override
            protected void success(CommonResponse commonResponse) {
                // The local task takes the new status before any branch runs, so the closing
                // checks and render() see the new state.
                currentTask.setJob_status(String.valueOf(selectedTaskStatus));
                shouldAPiHit = true;
                getAppManager().setCurrentTask(currentTask);
                // Screens opened from history always close after a change. A completed or newly
                // unassigned task is marked deleted and closes. Any other status re-renders in
                // place.
                if (isFromHistory) {
                    performBackAction(true, commonResponse.getMessage(), true);
                } else if (currentTask.isCompleted() || currentTask.getTaskStatus() == Constants.TaskStatus.UNASSIGNED) {
                    taskDeleted = true;
                    performBackAction(true, commonResponse.getMessage(), true);
                } else {
                    render();
                }
            }

            @Override
            protected void failure(APIError error) {
                Utils.snackBar(TaskDetailsActivity.this, error.getMessage());
            }
        });

    }

    /**
     * With no configured cancel reasons, a free-text dialog is shown; otherwise a radio list of
     * the configured reasons. isSlider chooses between sendLocationAndChangeTaskStatus and
     * apiUpdateJobStatus once a reason is given.
     */
    private void addReasonForUpdatingStatusDialog(final int selectedTaskStatus, final boolean isSlider) {

        String[] cancelReasons = getAppManager().getFleetInfo().getCancel_reasons();
        if (cancelReasons == null || cancelReasons.length <= 0) {
            androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(this);
            alert.setTitle(Restring.getString(this, R.string.add_a_reason_text));

            // The root view is passed only for layout parameters; false keeps the inflated view
            // out of it until the dialog adopts it.
            View view = LayoutInflater.from(this).inflate(R.layout.text_inpu_password,
                    (ViewGroup) this.getWindow().getDecorView().getRootView(),
                    false);
            alert.setView(view);

            final EditText input = view.findViewById(R.id.input);
            input.setHint(Restring.getString(this, R.string.add_a_reason_text));


            alert.setPositiveButton(Restring.getString(this, R.string.submit),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // replaced below by a click listener that validates the input
                        }
                    });
            alert.setNegativeButton(Restring.getString(this, R.string.discard_text),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Utils.hideSoftKeyboard(TaskDetailsActivity.this, input);
                            dialog.cancel();
                        }
                    });

            androidx.appcompat.app.AlertDialog alertDialog = alert.create();
            // getButton returns a button only after the dialog is shown, so show() has to come
            // before the listener is attached below.
            alertDialog.show();
            // Neither an outside touch nor back can close the dialog, so it ends only through
            // Discard or a valid Submit.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
            // A listener on the button itself keeps the dialog open when input is invalid, which
            // the builder's listener cannot do.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Whitespace-only text counts as empty: an error is shown and the dialog stays
                    // open.
                    if (input.getText().toString().trim().isEmpty()) {
                        input.setError(Restring.getString(TaskDetailsActivity.this, R.string.please_add_text_to_proceed_text));
                    } else {
                        Utils.hideSoftKeyboard(TaskDetailsActivity.this, input);
                        // Stored trimmed in the field because apiUpdateJobStatus reads it from
                        // there.
                        reason = input.getText().toString().trim();
                        if (isSlider) {
                            Bundle bundle = new Bundle();
                            bundle.putString("status", Restring.getString(TaskDetailsActivity.this, currentTask.getNextNegativeStatus().passiveResourceId));
                            getAppManager().logFirebaseEvent("task_failed_reason_submitted", bundle);
                            sendLocationAndChangeTaskStatus(false, reason);
                        } else {
                            apiUpdateJobStatus(true, selectedTaskStatus);
                        }
                        // Dismissed only after the request starts, so the keyboard is hidden and
                        // the reason saved first.
                        alertDialog.dismiss();
                    }
                }
            });
        } else {

            // Empty strings are skipped, so {"Late", "", "No one home"} yields two options, each
            // starting unchecked.
            ArrayList<CancelReason> cancelReasonList = new ArrayList<>();
            for (int i = 0; i < cancelReasons.length; i++) {
                CancelReason cancelReason = new CancelReason();
                cancelReason.setChecked(false);
                if (!cancelReasons[i].isEmpty()) {
                    cancelReason.setReason(cancelReasons[i]);
                    cancelReasonList.add(cancelReason);
                }
            }
            DialogWithListAndRadioButton.Companion.with(this)
                    .show(Restring.getString(this, R.string.reason), cancelReasonList, new OnItemCheckedListener() {
                        @Override
                        public void onCancel() {
                            Bundle bundle = new Bundle();
                            bundle.putString("status", Restring.getString(TaskDetailsActivity.this, currentTask.getNextNegativeStatus().passiveResourceId));
                            getAppManager().logFirebaseEvent("task_failed_reason_cancelled", bundle);
                            resetSliders();
                        }

                        @Override
                        public void onItemChecked(int position, String reason) {
                            // Written to the outer field, not the parameter of the same name, so
                            // apiUpdateJobStatus can read it.
                            TaskDetailsActivity.this.reason = reason;
                            if (isSlider) {
                                Bundle bundle = new Bundle();
                                bundle.putString("status", Restring.getString(TaskDetailsActivity.this, currentTask.getNextNegativeStatus().passiveResourceId));
                                getAppManager().logFirebaseEvent("task_failed_reason_submitted", bundle);
                                sendLocationAndChangeTaskStatus(false, TaskDetailsActivity.this.reason);
                            } else {
                                apiUpdateJobStatus(true, selectedTaskStatus);
                            }
                        }
                    });
        }
    }

    /**
     * Does nothing offline. The full task goes through the app manager; the bundle carries only
     * the job id, and 551 is the request code.
     */
    private void openEditTaskActivity() {
        if (checkInternet()) {
            Bundle bundle = new Bundle();
            getAppManager().setCurrentTask(currentTask);
            bundle.putString("job_id", currentTask.getJob_id());
            Transition.transitForResult(this, EditTaskActivity.class, 551, bundle);
        }
    }

    /**
     * Offline, the screen closes at once. If the extras response has invoice HTML, it is stored on
     * the task and the invoice opens. Otherwise the invoice is cleared and the screen closes
     * unless the task has a delivery. On failure the passed task is restored and rendered again.
     * HasApiHitsLimitOver is passed through to ResponseResolver.
     */
    private void showInvoice(boolean HasApiHitsLimitOver, Task task) {
        tvChangingStatus.setText(Restring.getString(this, R.string.getting_invoice));
        slider.setVisibility(View.GONE);

        if(!NetworkUtils.isDeviceOnline(this)) {
            performBackAction(true);
            return;
        }

        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", currentTask.getJob_id())
                .build();
        RestClient.getApiInterface(this).getExtras(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, HasApiHitsLimitOver, true) {
            @Override
            public void success(CommonResponse commonResponse) {

                Extras extras = (Extras) commonResponse.toResponseModel(Extras.class);
                if (extras.getInvoice_html() != null) {
                    currentTask.getFields().setExtras(extras);
                    openInvoiceActivity(task);
                } else {

                    currentTask.getFields().getExtras().setInvoice("");
                    if (!currentTask.hasDelivery())
                        performBackAction(true);

                }

            }


            @Override
            public void failure(APIError error) {
                if (task != null) {
                    currentTask = task;
                }
                render();
            }
        });

    }


    /**
     * Audio stops before the connectivity check. Extras are read from currentTask before
     * currentTask is replaced by the passed task, because showInvoice stored them on the current
     * one. 533 is the request code.
     */
    private void openInvoiceActivity(Task task) {
        stopPlayer();
        if (!NetworkUtils.isDeviceOnline(this)) {
            Utils.snackBar(this, Restring.getString(this,R.string.not_connected_to_internet_text),0);
        } else {
            Bundle bundle = new Bundle();
            bundle.putParcelable(Extras.class.getName(), currentTask.getFields().getExtras());
            currentTask = task;
            Transition.transitForResult(this, this instanceof TaxiActivity ? RideCompletedWebView.class : InvoiceWebView.class, 533, bundle);
        }
    }

    /**
     * If the task has not loaded yet, the job id from the launching intent is saved instead, so a
     * recreated screen still has an id. Otherwise the task is also pushed to the app manager.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putInt("custom_field_image_view_position", customFieldImageViewPosition);
        outState.putInt("barcode_request_code", barcodeRequestCode);
        outState.putBoolean("is_task_editable", isTaskEditable);
        outState.putParcelable(FleetInfo.class.getName(), getFleetInfo());
        outState.putBoolean("is_task_in_progress", isAnyTaskInProgress);
        outState.putBoolean("is_filter_available", isFilterAvailable);
        if (currentTask == null) {
            outState.putString("job_id", getIntent().getStringExtra("job_id"));
        } else {
            outState.putString("job_id", currentTask.getJob_id());
            getAppManager().setCurrentTask(currentTask);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Applies only when an EditText has focus and the touch moves or lifts. Focus is cleared from
     * the content root in every such case, but the keyboard is hidden only when the touch falls
     * outside the field.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            View v = getCurrentFocus();
            if (v != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE)
                    && v instanceof EditText) {
                int scrcoords[] = new int[2];
                v.getLocationOnScreen(scrcoords);
                // Maps the raw screen point into the field's parent coordinates. With the field at
                // left 20 and screen x 120, a touch at raw x 300 gives 300 + 20 - 120 = 200, which
                // is then compared with getLeft and getRight.
                float x = ev.getRawX() + v.getLeft() - scrcoords[0];
                float y = ev.getRawY() + v.getTop() - scrcoords[1];
                findViewById(android.R.id.content).setFocusableInTouchMode(true);
                findViewById(android.R.id.content).clearFocus();

                if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {
                    Utils.hideSoftKeyboard(this);
                }
            }
            return super.dispatchTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Resolves a view in three cases. With parent and child positions set and child items present,
     * the view comes from one child's items: parent 2, child 0, position 3 gives the fourth item
     * of the first child item of the third field. A parent without child items falls back to the
     * top-level list at customFieldImageViewPosition, as does the case with no parent or child
     * position.
     */
    private Object getCustomFieldView() {
        Object customFieldView = null;
        try {
            ArrayList<CustomField> customFields = currentTask.getFields().getCustom_field();
            if (customFields != null && !customFields.isEmpty()) {


                if (parentItemPosition != -1 && childItemPosition != -1) {
                    CustomField customField = (CustomField) this.currentTask.getFields().getCustom_field().get(parentItemPosition);

                    if (Utils.hasData(customField.getChildItemList())) {
                        // This get runs before the bounds checks below, so an out-of-range parent
                        // or child index throws and ends in the catch, giving null.
                        ChildItem childItem = (ChildItem) customField.getChildItemList().get(childItemPosition);

                        if (parentItemPosition < customFields.size() && childItemPosition < customField.getChildItemList().size() && customFieldImageViewPosition < childItem.getItems().size()) {
                            customFieldView = ((CustomField) childItem.getItems().get(customFieldImageViewPosition)).getView();
                        }
                    } else if (customFieldImageViewPosition < customFields.size()) {
                        customFieldView = customFields.get(customFieldImageViewPosition).getView();
                    }

                } else if (customFieldImageViewPosition < customFields.size()) {
                    customFieldView = customFields.get(customFieldImageViewPosition).getView();
                }

            }

        } catch (Exception e) {
            // no view for the current positions
        }


        // Null when the task has no custom fields, when a position is out of range, or when any
        // lookup throws.
        return customFieldView;
    }

    /**
     * Returns null when the resolved view is missing or is another field type, so callers must
     * check for null.
     */
    private CustomFieldAudioView getCustomFieldAudioView() {
        Object customFieldView = getCustomFieldView();
        if (customFieldView instanceof CustomFieldAudioView) {
            return (CustomFieldAudioView) customFieldView;
        }
        return null;
    }

    /**
     * Returns null when the resolved view is missing or is not a checklist.
     */
    private CustomFieldCheckList getCustomFieldChecklist() {
        Object customFieldView = getCustomFieldView();
        if (customFieldView instanceof CustomFieldCheckList) {
            return (CustomFieldCheckList) customFieldView;
        }
        return null;
    }

    /**
     * Returns null when the resolved view is missing or is not an image field.
     */
    private CustomFieldImageView getCustomFieldImageView() {
        Object customFieldView = getCustomFieldView();
        if (customFieldView instanceof CustomFieldImageView) {
            return (CustomFieldImageView) customFieldView;
        }
        return null;
    }

    /**
     * Returns null when the resolved view is missing or is not a document field.
     */
    private CustomFieldDocumentView getCustomFieldDocumentView() {
        Object customFieldView = getCustomFieldView();
        if (customFieldView instanceof CustomFieldDocumentView) {
            return (CustomFieldDocumentView) customFieldView;
        }
        return null;
    }

    /**
     * Returns whatever CustomFieldTextView sits at the current positions, or null otherwise.
     */
    private CustomFieldTextView getCustomFieldBarcode() {
        Object customFieldView = getCustomFieldView();
        if (customFieldView instanceof CustomFieldTextView) {
            return (CustomFieldTextView) customFieldView;
        }
        return null;
    }

    /**
     * Returns null when the resolved view is missing or is not a verify-barcode field.
     */
    private CustomFieldVerifyBarcodeView getCustomFieldVerifyBarcode() {
        Object customFieldView = getCustomFieldView();
        if (customFieldView instanceof CustomFieldVerifyBarcodeView) {
            return (CustomFieldVerifyBarcodeView) customFieldView;
        }
        return null;
    }


    @Override
    public void stopPlayer() {
        if (currentTask != null && currentTask.getFields() != null) {
            ArrayList<CustomField> customFields = this.currentTask.getFields().getCustom_field();

            if (customFields != null && !customFields.isEmpty()) {

                for (CustomField customField : customFields) {
                    Object iCustomData = customField.getView();
                    if (iCustomData instanceof CustomFieldAudioView) {
                        CustomFieldAudioView customFieldAudioView = (CustomFieldAudioView) iCustomData;
                        if (customFieldAudioView.getAudioPlayer().isAudioPlaying())
                            customFieldAudioView.stopAudioPlayer(true);
                    }

                }
            }
        }
    }

    /*
     * Handles a task details screen: moving a task to the started status, drawing a route on the map,
     * tracking field uploads still in flight, and saving a location fix. changeTaskStatus either
     * queues the change locally as a pending action or sends it to the server. Every path except a
     * non-cached server failure goes through afterTaskStatusChanged, which sets the new status, stores
     * the task, replaces it in parentTasksList by job id and then calls checkNextOption.
     * increaseHitCount and decreaseHitCount keep two maps of running uploads, which
     * showHitsProgressError reads to block a status change and list the pending fields.
     */

    private void changeTaskStatus(final Task mNextTask) {

        // The target status is always STARTED, whatever status the task has now.
        final int jobStatus = Constants.TaskStatus.STARTED.value;

        // When caching applies, no request is sent; the task is saved, a pending action is queued,
        // and the screen moves on as if the server had accepted the change.
        if (isTaskCachingRequired(jobStatus, mNextTask)) {
            Log.e(TAG, "Cache Required:: true");
            afterTaskStatusChanged(jobStatus, mNextTask);
            return;
        }

        // reason and custom_fields go out empty; lat and lng come from the location LocationUtils
        // last saved.
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_status", jobStatus)
                .add("job_id", mNextTask.getJob_id())
                .add("reason", "")
                .add("custom_fields", "")
                .add("lat", LocationUtils.getLATITUDE(this))
                .add("version", "v2")
                .add("lng", LocationUtils.getLONGITUDE(this))
                .build();
        RestClient.getApiInterface(this).changeJobStatus(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true) {
            @Override
            public void success(CommonResponse executeTaskResponse) {
                afterTaskStatusChanged(jobStatus, mNextTask);
            }

            @Override
            public void failure(APIError error) {
                // The caching check runs again here. If it now returns true, the change is queued
                // and applied locally. Otherwise the task is saved with its old status and
                // checkNextOption runs against that old status.
                if (isTaskCachingRequired(jobStatus, mNextTask)) {
                    afterTaskStatusChanged(jobStatus, mNextTask);
                } else {
                    RealmOperations.updateTaskIfExist(TaskDetailsActivity.this, mNextTask);
                    checkNextOption(mNextTask);
                }
            }
        });
    }

    private void afterTaskStatusChanged(int jobStatus, Task mNextTask) {
        // Status is stored as a string, for example 2 becomes "2" if STARTED has that value.
        mNextTask.setJob_status(String.valueOf(jobStatus));
        RealmOperations.updateTaskIfExist(this, mNextTask);
        // A linear scan that replaces only the first match; if no job id matches, the list is
        // unchanged but the task is still saved and checkNextOption still runs.
        for (int i = 0; i < parentTasksList.size(); i++) {
            if (parentTasksList.get(i).getJob_id().equals(mNextTask.getJob_id())) {
                parentTasksList.set(i, mNextTask);
                break;
            }
        }
        Log.e(TAG, "Task Status :: " + mNextTask.getTaskStatus());
        checkNextOption(mNextTask);
    }

    /**
     * This is not a pure check: returning true has already written the task and inserted a pending
     * action. In changeTaskStatus a true result can come from only one of its two calls, so one
     * action is queued per status change.
     */
    private boolean isTaskCachingRequired(final int jobStatus, final Task mNextTask) {

        if (getAppManager().isCachingRequiredForTask(this)) {
            RealmOperations.updateRealmDatabase(this, mNextTask);
            RealmOperations.insertPendingAction(this, mNextTask.getJob_id(), jobStatus, "");
            return true;
        }

        return false;
    }

    private void showDisableSnackbar() {
        // The Handler is bound to the calling thread's looper; the snackbar is built and shown 100 ms
        // later on the UI thread, unless it is already showing.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            runOnUiThread(new TaskDetailsActivityCompleteFirstTaskRunnable(this));
        }, 100L);
    }

    private void dismissSnackbar() {
        if (disableSnackbar != null) {
            disableSnackbar.dismiss();
        }
    }

    private void setRouteTask(LatLng source, LatLng destination) {
        // On success the polyline is drawn and the camera moved. On failure, an online device only
        // logs an analytics event, while an offline device shows the message to the user.
        GAPIDirections.getInstance().getPolyLineOptionsFromDirection(TaskDetailsActivity.this, source, destination, new ApiCallBack<PolylineOptions>() {
            @Override
            public void onDataObtained(PolylineOptions polylineOptions) {
                googleMap.addPolyline(polylineOptions);
                moveMapCameraPosition(true);
            }

            @Override
            public void onFailure(String message) {
                if (NetworkUtils.isDeviceOnline(TaskDetailsActivity.this)) {
                    AppManager.getInstance().logFirebaseEvent(TaskDetailsActivity.this, "api_fail_junglemaps_directions");
                } else {
                    Utils.snackBar(TaskDetailsActivity.this, message);
                }
            }
        });
    }


    @Override
    public void setConditionalItemPosition(int parentItemPosition, int childItemPosition, int customFieldImageViewPosition) {
        this.parentItemPosition = parentItemPosition;
        this.childItemPosition = childItemPosition;
        this.customFieldImageViewPosition = customFieldImageViewPosition;
    }

    @Override
    public void onSigned() {

    }

    @Override
    public void onClear() {

    }

    /**
     * Returns true as soon as one custom field is flagged before-start; a task with no custom
     * fields gives false.
     */
    private boolean isBeforeStartEnable(Task currentTask) {
        boolean isBeforeStartEnable = false;
        if (currentTask.hasCustomFields()) {
            for (int i = 0; i < currentTask.getFields().getCustom_field().size(); i++) {
                if (currentTask.getFields().getCustom_field().get(i).isBeforeStart()) {
                    isBeforeStartEnable = true;
                    break;
                }
            }
        }
        return isBeforeStartEnable;
    }

    private void openObvalinTok(boolean forPreTask) {
    }

    @Override
    public void increaseHitCount(String hitName, String fieldUniqueId, int fieldType) {
        // field type 1 is an app optional field, anything else a custom field
        if (fieldType == 1) {
            apiHitAppOptionalField.put(fieldUniqueId, hitName);
        } else {
            apiHitCustomField.put(fieldUniqueId, hitName);
        }
        Log.e(TAG, "Optional Field Hit Start " + apiHitAppOptionalField.size());
        Log.e(TAG, "Custom Filed Hit Start " + apiHitCustomField.size());
    }

    @Override
    public void decreaseHitCount(String fieldUniqueId) {
        // Only the id is given, so it is removed from both maps; an unknown id changes nothing.
        apiHitAppOptionalField.remove(fieldUniqueId);
        apiHitCustomField.remove(fieldUniqueId);
        Log.e(TAG, "Hit End");
    }

    private boolean isHitsAreInProgress() {

        Log.e(TAG, "Total Hits in Progress " + (apiHitAppOptionalField.size() + apiHitCustomField.size()));
        // For example, one optional field and two custom fields uploading gives a logged total of
        // 3 and a result of true.
        if (apiHitAppOptionalField.isEmpty() && apiHitCustomField.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Returns true at once, while the dialog is built later on the UI thread, so callers must stop
     * the status change on true. The dialog hides loading, resets the sliders and lists the hit
     * names in one group for each non-empty map.
     */
    private boolean showHitsProgressError() {
        Log.e(TAG, "Is hit in progress : " + isHitsAreInProgress());
        if (isHitsAreInProgress()) {
            runOnUiThread(() -> {
                showLoading(false);
                resetSliders();
                isStatusChangeInProgress = false;
                TaskMandatoryFieldsDialog.Builder builderInit = new TaskMandatoryFieldsDialog.Builder(this);

                builderInit.message(Restring.getString(this, R.string.fields_uploading_text));

                if (!apiHitAppOptionalField.isEmpty()) {
                    builderInit.add(Restring.getString(this, R.string.app_optional_fields),
                            apiHitAppOptionalField.values().toArray(new String[0]));
                }

                if (!apiHitCustomField.isEmpty()) {
                    builderInit.add(Restring.getString(this, R.string.custom_field_text),
                            apiHitCustomField.values().toArray(new String[0]));
                }

                builderInit.itemBullet('*').subItemBullet('-').build().show();
                Log.e(TAG, "Show Hit Progress Error");
            });
            return true;
        }

        return false;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onLocationChanged(Location location, int locationServiceId) {
        Log.e(TAG, "onLocationChanged" + LocationUtils.isMockLocation(this, location));
        // Rejects null and only the exact point (0,0); a fix with latitude 0 and a non-zero
        // longitude is still saved.
        if (location != null && (location.getLatitude() != 0 || location.getLongitude() != 0)) {
            LocationUtils.saveLocation(this, location);

            // The fetcher is destroyed after the first accepted fix.
            if (locationFetcher != null) {
                locationFetcher.destroy();
            }

        }
    }
}
