/*
 * Runs the details screen for the one task held in currentTask. A slider with a rest point turns
 * drag progress into a preview label, and on release into a positive or negative status change. An
 * overflow menu offers export, manual status change, edit and related tasks. A change to failed or
 * canceled first collects a reason, typed or picked from the fleet's cancel reasons, then calls
 * the job status API and either re-renders or closes the screen. Custom field views are found
 * through three shared position fields, so results and audio callbacks reach the right view.
 */
package com.obvalin.activities;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.customview.CustomFieldAudioView;
import com.obvalin.customview.CustomFieldCheckList;
import com.obvalin.customview.CustomFieldDocumentView;
import com.obvalin.customview.CustomFieldImageView;
import com.obvalin.customview.CustomFieldTextView;
import com.obvalin.customview.CustomFieldVerifyBarcodeView;
import com.obvalin.dialog.DialogWithListAndButtons;
import com.obvalin.dialog.DialogWithListAndRadioButton;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.listener.CustomViewListener;
import com.obvalin.listener.OnItemCheckedListener;
import com.obvalin.location.LocationFetcher;
import com.obvalin.model.CancelReason;
import com.obvalin.model.ChildItem;
import com.obvalin.model.CustomField;
import com.obvalin.model.Extras;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.Task;
import com.obvalin.plugin.OnlySeekableSeekBar;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;
import java.util.ArrayList;

public class TaskDetailsActivity extends BaseActivity implements OnMapReadyCallback, View.OnClickListener
        , SignaturePad.OnSignedListener, TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener,
        MediaPlayer.OnCompletionListener, CustomViewListener, PopupMenu.OnMenuItemClickListener, LocationFetcher.OnLocationChangedListener {

    /**
     * Kept across activity recreation under "barcode_request_code" in onSaveInstanceState.
     */
    private int barcodeRequestCode;

    /**
     * Despite its name, this indexes any custom field type that getCustomFieldView resolves. It
     * indexes the top-level field list, or a child item's items when parent and child positions
     * are set; it is saved across recreation.
     */
    private int customFieldImageViewPosition;

    /**
     * Changed in place by a successful status update, replaced by the passed task in showInvoice
     * and openInvoiceActivity, and pushed to the app manager before saving state or editing.
     */
    Task currentTask;

    /**
     * Holds the last typed or picked reason; apiUpdateJobStatus reads this field, not a parameter,
     * so it must be set before a call with hasReason true.
     */
    private String reason;
    private OnlySeekableSeekBar slider;
    private TextView tvChangingStatus;
    private LinearLayout llSlider;

    /**
     * Passed to manageNegativeButtonsVisibility whenever the slider is reset.
     */
    private TextView tvNegativeSlider;


    private boolean isTaskEditable;

    private boolean isFromHistory;

    private boolean isAnyTaskInProgress;
    /**
     * Set to true after every successful status change.
     */
    private boolean shouldAPiHit;

    private boolean isFilterAvailable;
    /**
     * While true, the related-task menu item only shows a please-wait snackbar.
     */
    private boolean isStatusChangeInProgress;
    /**
     * Set before closing when a status change completes or unassigns the task.
     */
    private boolean taskDeleted;
    private BottomSheetBehavior mBottomSheetBehavior;
    /**
     * A value of -1 here or in childItemPosition means a top-level field; otherwise this picks the
     * parent custom field and childItemPosition picks one of its child items.
     */
    private int parentItemPosition;
    private int childItemPosition;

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
                currentTask = task;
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
            Transition.transitForResult(this, InvoiceWebView.class, 533, bundle);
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


}
