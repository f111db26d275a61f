/*
 * Decides whether the driver may move the current task to its next status, and then starts that
 * change. resolveAction is the entry point: it stops playback and logs the choice. For a positive
 * move it checks the fields that must be filled before success, and it checks the before-start
 * custom fields when the next status is a start. It then either asks for confirmation or goes
 * straight to performChangeTaskStatusAction. Every blocking path shows a snackbar or a
 * TaskMandatoryFieldsDialog and calls resetSliders, so the driver can try again. All checks read
 * the shared currentTask, addImageItems and signatureInsertedId.
 */
package com.obvalin.activities;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import androidx.appcompat.widget.PopupMenu;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.ConfirmationDialog;
import com.obvalin.dialog.TaskMandatoryFieldsDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.listener.CustomViewListener;
import com.obvalin.location.LocationFetcher;
import com.obvalin.model.AddImageItem;
import com.obvalin.model.AppOptionalField;
import com.obvalin.model.ChildItem;
import com.obvalin.model.CustomField;
import com.obvalin.model.ImageListItem;
import com.obvalin.model.Task;
import com.obvalin.model.TaskHistory;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Utils;
import java.util.ArrayList;

/**
 * The activity registers itself for map, click, signature pad, notification dialog, seek bar,
 * media completion, custom view, popup menu and location callbacks, so those events arrive in this
 * one object and share its task state.
 */
public class TaskDetailsActivity extends BaseActivity implements OnMapReadyCallback, View.OnClickListener, SignaturePad.OnSignedListener, TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener, CustomViewListener, PopupMenu.OnMenuItemClickListener, LocationFetcher.OnLocationChangedListener {
    /**
     * isAppOptionalImageUploading walks this list with a for-each loop, so it must be non-null
     * before a positive status change reaches the completion check, or that check throws.
     */
    private ArrayList<AddImageItem> addImageItems;
    /**
     * resolveAction and checkTaskForCompletion use this without a null check, so it must be set
     * before either runs; only isCustomFieldImageUploading guards against null.
     */
    Task currentTask;
    /**
     * Expanded by checkTaskForCompletion when required fields are missing, so the sheet is fully
     * open when the mandatory-fields dialog appears.
     */
    private BottomSheetBehavior mBottomSheetBehavior;
    /**
     * Any non-null value counts as a captured signature for the mandatory-signature rule; the
     * value itself is never read here.
     */
    private String signatureInsertedId;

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
}
