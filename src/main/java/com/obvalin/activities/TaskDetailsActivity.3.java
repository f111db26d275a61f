/*
 * Shows one task's details as a map with the task's destination and the device location behind a
 * draggable bottom sheet that holds custom fields, notes, barcodes, images and a signature. Sheet
 * content is rebuilt from the task's history entries, each matched by its type string, so the
 * history list drives what appears. Bottom-sheet state changes reposition the floating buttons and
 * the peek height. Map work waits until onMapReady stores googleMap, and the task marker is drawn
 * once, on the first collapse while online. Every click is routed through the single onClick
 * switch.
 */
package com.obvalin.activities;
import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.integration.android.IntentIntegrator;
import com.sydedex.ChatByUniqueIdAttributes;
import com.sydedex.HippoConfig;
import com.obvalin.R;
import com.obvalin.adapter.AddedImagesAdapter;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Keys;
import com.obvalin.appdata.Restring;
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
import com.obvalin.dialog.AlertDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.listener.CustomViewListener;
import com.obvalin.location.LocationFetcher;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.AddBarcodeItem;
import com.obvalin.model.AddImageItem;
import com.obvalin.model.AddNoteItem;
import com.obvalin.model.CustomField;
import com.obvalin.model.Task;
import com.obvalin.model.TaskHistory;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Utils;
import java.util.ArrayList;

/**
 * The activity registers itself as the listener for map readiness, clicks, the signature pad, the
 * seek bar, media completion, custom field views, the popup menu and location changes, so all
 * these callbacks run here and share the fields below.
 */
public class TaskDetailsActivity extends BaseActivity implements OnMapReadyCallback, View.OnClickListener, SignaturePad.OnSignedListener,
        TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener,
        CustomViewListener, PopupMenu.OnMenuItemClickListener, LocationFetcher.OnLocationChangedListener {

    /**
     * The task being shown. Most methods read it without a null check, so it must be set before
     * the sheet content is built; only setUIonStateChange, setImages and the navigation click test
     * it for null.
     */
    Task currentTask;
    private final String TAG = this.getClass().getSimpleName();
    private FloatingActionButton fabNavigation, fabCurrentLocation;
    private RelativeLayout rlAddressMinimized;
    private GoogleMap googleMap;
    private ImageView imgGoBack;
    private AppCompatImageView ivMoreOptions;
    private TextView tvTaskId;
    private BottomSheetBehavior mBottomSheetBehavior;
    private FrameLayout frameBottomSheet;
    /**
     * noZoom starts false and is set true only after the first animated bounds fit finishes, after
     * which camera changes jump with moveCamera instead of animating. isSetTaskLocation is set by
     * setTaskLocation so the collapse handler draws the marker only once.
     */
    private boolean noZoom, isSetTaskLocation;
    private View layoutMap, vTopColor;
    private LinearLayout llNotes, llImages, llBarcode, llCustomFields;
    private RecyclerView rvAddedImages;
    private ArrayList<AddImageItem> addImageItems;
    private AddedImagesAdapter addImagesAdapter;

    /**
     * True while the sheet last settled expanded; a drag that starts from expanded leaves the
     * minimized address bar as it is.
     */
    private boolean isExpanded;
    /**
     * When non-null, the message button opens the in-app chat instead of the device messaging app.
     */
    private ChatByUniqueIdAttributes hippoChatByUniqueIdAttributes;

    private RelativeLayout rlAddSignature, rlSignatureImage, rlSignatureProgress;
    private View vSignatureView;
    /**
     * Id of the history entry holding the newest signature; showSignature resets it to null on
     * every call before searching again.
     */
    private String signatureInsertedId;
    private Bitmap signatureBitmap;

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
}
