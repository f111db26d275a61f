package com.obvalin.activities;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.sydedex.ChatByUniqueIdAttributes;
import com.sydedex.HippoConfig;
import com.obvalin.R;
import com.obvalin.adapter.RefrenceImagesAdapter;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.listener.CustomViewListener;
import com.obvalin.location.LocationFetcher;
import com.obvalin.model.AddImageItem;
import com.obvalin.model.JobEarningsReport;
import com.obvalin.model.Task;
import com.obvalin.plugin.OnlySeekableSeekBar;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Utils;
import java.util.ArrayList;
import org.json.JSONObject;

public class TaskDetailsActivity extends BaseActivity
        implements OnMapReadyCallback, View.OnClickListener, SignaturePad.OnSignedListener,
        TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener,
        CustomViewListener, PopupMenu.OnMenuItemClickListener, LocationFetcher.OnLocationChangedListener {

    RelativeLayout rlShimmerSlider;
    Task currentTask;
    private String signatureInsertedId;
    private RecyclerView rvRefrenceImages;
    private RelativeLayout rlBarCode, rlAddImages, rlAddNotes, rlOrderID, rlJobLoad, rlCall, rlMessage, rlPositiveAction;
    private TextView tvTaskStatusMinimized, tvTimeAndTypeMinimized, tvAddressMinimized, tvOrderID, tvJobLoad, tvHippoChatCount;
    private RelativeLayout rlMoreOptions;
    private OnlySeekableSeekBar slider;
    private View layoutSlider;
    private View layoutEarning, layoutActionButtons;
    private Button btnNegativeAction;
    private TextView tvName, tvTaskId, tvNotesRequired,
            tvBarCodesRequired, tvImagesRequired, tvSignatureRequired,
            tvTaskTimeAndType, tvTaskStatus, tvDescription,
            tvPositiveAction, tvNegativeSlider, tvPositiveSlider,
            tvTaskAddress, tvLoadingText;
    private LinearLayout llNotes, llBarcode, llScanBarCodeAtDelivery;
    private ArrayList<AddImageItem> addImageItems;
    private View vOverlay;
    private View vSignatureView;
    private ImageView imgSignature;
    private ProgressBar progressBar;
    private AppCompatImageView scanBarCodeIVAtDelivery;
    private TextView tvBarcodeRequiredAtDelivery;
    private ChatByUniqueIdAttributes hippoChatByUniqueIdAttributes;
    private boolean isTaskEditable;
    private boolean isStatusChangeInProgress;
    private boolean previewSeen;
    private boolean taskDeleted;


    private JobEarningsReport jobEarningsReport;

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

}
