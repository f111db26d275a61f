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

    private FleetInfo fleetInfo;
    private AlertDialog alertdialog = null;
    private ImageUtils imageUtils;
    /**
     * isTaskEditable starts true, and both onCreate paths keep true as the default when no value
     * is stored.
     */
    private boolean isTaskStatusChanged, isSetTaskLocation, isTaskEditable = true;

    private File acknowledgementImage;
    private String signatureInsertedId, reason = "";
    private String barcodeReason;

    private GoogleMap googleMap;
    private ProgressBar progressBar;


    private LocationFetcher locationFetcher;
    private boolean isFromHistory = false;
    private boolean shouldAPiHit = false;
    /**
     * parentItemPosition and childItemPosition start at -1. barcodeRequestCode keeps Java's 0 on a
     * fresh launch and becomes -1 on recreation when the key is missing.
     */
    private int barcodeRequestCode, parentItemPosition = -1, childItemPosition = -1;
    private boolean isStatusChangeInProgress;
    private boolean isAnyTaskInProgress;
    private boolean isFilterAvailable;
    private boolean noZoom;
    private boolean previewSeen;
    private boolean reloadRelatedTask;
    private boolean reloadTasksList;
    private boolean taskDeleted;
    private int appOtionalFieldBarCodePosition;
    /**
     * onCreate creates both maps anew every time, so their entries do not survive the activity
     * being recreated.
     */
    private HashMap<String, String> apiHitAppOptionalField, apiHitCustomField;
    private ArrayList<AddImageItem> addImageItems;
    private AddedImagesAdapter addImagesAdapter;
    /**
     * Restored from saved state with a -1 default; on a fresh launch it stays 0.
     */
    private int customFieldImageViewPosition;
    /**
     * Resolved through getAppManager().getCurrentTask by job id. The receiver, render and the
     * restore hook all read it.
     */
    Task currentTask;
    String currentTaskJobId;
    private Task lastTask;
    /**
     * Starts as an empty list, then onCreate replaces it with getRelatedTaskList for the current
     * task.
     */
    private ArrayList<Task> parentTasksList = new ArrayList<>();
    private BottomSheetBehavior mBottomSheetBehavior;
    private boolean isExpanded;
    private JobEarningsReport jobEarningsReport;
    private ChatByUniqueIdAttributes hippoChatByUniqueIdAttributes;
    public OtpDialog otpDialog;
    Snackbar disableSnackbar;

    private Bitmap signatureBitmap;

    private Button btnNegativeAction;
    private FloatingActionButton fabCurrentLocation;
    private FloatingActionButton fabNavigation;
    private FrameLayout frameBottomSheet;
    private AppCompatImageView ivMoreOptions;
    private AppCompatImageView scanBarCodeIVAtDelivery;
    private LinearLayout llBarcode;
    private LinearLayout llCustomFields;
    private LinearLayout llImages;
    private LinearLayout llNotes;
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

}
