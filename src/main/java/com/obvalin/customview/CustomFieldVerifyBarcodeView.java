/*
 * Shows the barcodes a task custom field expects and lets the user verify them by scanning. render
 * parses the field's stored JSON into a list of Datum, gives it to VerifyBarcodeAdapter and wires
 * the scan icon. The icon stores the field's position on the listener and then starts a ZXing
 * scan. A scanned value comes back through verifyBarCodeAndUpdate, which marks the matching entry
 * verified, takes a snapshot of the previous list and posts the whole list to the server. On
 * success the field and task are saved; on failure the snapshot is restored, so the list matches
 * what the server accepted.
 */
package com.obvalin.customview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.obvalin.R;
import com.obvalin.activities.CustomScannerActivity;
import com.obvalin.activities.EditTaskActivity;
import com.obvalin.adapter.VerifyBarcodeAdapter;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.database.RealmOperations;
import com.obvalin.listener.CustomViewListener;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.CustomField;
import com.obvalin.model.Task;
import com.obvalin.model.verifybarcode.Datum;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CustomFieldVerifyBarcodeView implements CustomField.Listener {

    private final String TAG = this.getClass().getSimpleName();
    private Activity activity;
    private Task task;
    private boolean isEditTask;
    private CustomField customField;
    /**
     * Status reported through getStatus and set only in render: NONE means an editable field with
     * no value yet, SUCCESSFUL covers every other case.
     */
    private Constants.ActionEvent event;
    private View view;
    private TextView tvCustomFieldLabel, tvRequired;
    private RecyclerView rvVerifyBarcode;
    private VerifyBarcodeAdapter verifyBarcodeAdapter;
    private ArrayList<Datum> multiBarcodeList = new ArrayList<>();
    private ImageView scanBarCodeIV;
    /**
     * Parent field index and child item index found by getConditionalItemPosition; they are only
     * meaningful when that method returns something other than -1.
     */
    private int parentItemPosition, childItemposition;
    private CustomViewListener customViewListener;
    /**
     * JSON copy of the list taken just before an entry is marked verified, so the failure callback
     * can undo the change.
     */
    private String previousBarcodeData;

    public CustomFieldVerifyBarcodeView(CustomViewListener customViewListener) {
        // The listener must be the hosting Activity because it is cast here; if it is null the
        // constructor stops early and no views are inflated.
        this.activity = (Activity) customViewListener;
        if (activity == null)
            return;
        this.task = customViewListener.getCurrentTask();
        this.customViewListener = customViewListener;
        this.isEditTask = customViewListener instanceof EditTaskActivity;
        view = LayoutInflater.from(activity).inflate(R.layout.layout_custom_field_verify_barcode, null);
        rvVerifyBarcode = view.findViewById(R.id.rvVerifyBarcode);
        scanBarCodeIV = view.findViewById(R.id.scanBarCodeIV);
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel);
        tvRequired = view.findViewById(R.id.tvRequired);
        tvRequired.setText(Restring.getString(activity, R.string.required));
    }

    @Override
    public Object getView() {
        // Returns this wrapper, not an Android view; getItemView returns the inflated layout.
        return this;
    }

    @Override
    public View render(CustomField customField) {
        this.customField = customField;
        this.customField.setListener(this);
        tvCustomFieldLabel.setText(customField.getLabelName(activity));
        // Only whether this combined value is empty is used, to choose the starting status.
        String text = Utils.assign(Utils.assign(this.customField.getFleet_data(), this.customField.getData()), this.customField.getUpdatedValue());
        renderMultipleBarCodeForVerify();
        // A field the user cannot edit counts as complete, so it never holds the form back even
        // when it is empty.
        if (!task.isEditable(this.customField, isEditTask)) {
            event = Constants.ActionEvent.SUCCESSFUL;
        } else {
            event = text.isEmpty() ? Constants.ActionEvent.NONE : Constants.ActionEvent.SUCCESSFUL;
        }
        tvRequired.setVisibility(task.isShowRequired(customField, isEditTask) ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public Constants.ActionEvent getStatus() {
        return event;
    }

    @Override
    public void reflect(CustomField customField) {
        this.customField = customField;
    }

    private void renderMultipleBarCodeForVerify() {
        rvVerifyBarcode.setVisibility(View.VISIBLE);

        Type listType = new TypeToken<List<Datum>>() {
        }.getType();
        // Fleet data wins over data: data is parsed only when fleet data is empty, so the list
        // saved by updateCustomField after a verification takes priority.
        if (!Utils.isEmpty(customField.getFleet_data())) {
            if (Utils.isJSONValid(customField.getFleet_data())) {
                try {
                    multiBarcodeList = new Gson().fromJson(customField.getFleet_data(), listType);
                } catch (Exception e) {
                    // unparsable data keeps the current list
                }
            }
        } else if (!Utils.isEmpty(customField.getData())) {
            if (Utils.isJSONValid(customField.getData())) {
                try {
                    multiBarcodeList = new Gson().fromJson(customField.getData(), listType);
                } catch (Exception e) {
                    // unparsable data keeps the current list
                }
            }
        }

        scanBarCodeIV.setOnClickListener(v -> {
            if (!Utils.isClickable()) return;
            // The same request code 554 is given to the listener and to the scan intent below.
            customViewListener.setBarcodeRequestCode(554);
            // -1 means this is a top-level field, so its index in the task's custom field list is
            // stored instead of the three nested positions.
            int itemPosition = getConditionalItemPosition();
            if (itemPosition == -1) {
                int pos = task.getFields().getCustom_field().indexOf(customField);
                customViewListener.setCustomFieldPosition(pos);
            } else {
                customViewListener.setConditionalItemPosition(parentItemPosition, childItemposition, itemPosition);
            }
            new IntentIntegrator(activity).setRequestCode(554)
                    .setOrientationLocked(false)
                    .setCaptureActivity(CustomScannerActivity.class) // Set the custom scanning activity
                    .initiateScan();
        });
        scanBarCodeIV.setEnabled(task.isEditable(customField, isEditTask));
        // The check uses data, not fleet data. Without valid JSON the scan button is hidden;
        // otherwise it shows a camera for editable fields and a lock for locked ones.
        if (Utils.isJSONValid(customField.getData())) {
            scanBarCodeIV.setImageResource(task.isEditable(customField, isEditTask) ? R.drawable.ic_barcode_camera : R.drawable.ic_icon_lock_field);
        } else {
            scanBarCodeIV.setVisibility(View.GONE);
        }

        rvVerifyBarcode.setLayoutManager(new LinearLayoutManager(activity));
        // Gson returns null for the JSON literal null, and the adapter needs a list, so an empty
        // one is used instead.
        if (multiBarcodeList == null) {
            multiBarcodeList = new ArrayList<>();
        }
        verifyBarcodeAdapter = new VerifyBarcodeAdapter(activity, multiBarcodeList);
        rvVerifyBarcode.setAdapter(verifyBarcodeAdapter);
    }

    public void verifyBarCodeAndUpdate(String barcode) {
        // With nothing to verify against, a scan is ignored and no message is shown.
        if (Utils.isEmpty(multiBarcodeList)) return;

        boolean isFoundBarcodeToVerify = false;
        boolean isAlreadyVerified = false;

        // Matching ignores case and stops at the first unverified match. Example: with entries
        // ["AB1" verified, "ab1" not verified], a scan of "Ab1" first sets isAlreadyVerified, then
        // verifies the second entry and uploads.
        for (int i = 0; i < multiBarcodeList.size(); i++) {
            if (multiBarcodeList.get(i).getData().equalsIgnoreCase(barcode)) {
                if (multiBarcodeList.get(i).getIsVerified() != 1) {
                    // The snapshot is taken before any change, so the failure callback restores
                    // the exact earlier state.
                    previousBarcodeData = new Gson().toJson(multiBarcodeList);
                    multiBarcodeList.get(i).setFleetData(barcode);
                    multiBarcodeList.get(i).setIsVerified(1);
                    isFoundBarcodeToVerify = true;
                    break;
                } else {
                    isAlreadyVerified = true;
                }
            }
        }
        // A new verification takes priority over an already-verified match, and a miss on every
        // entry reports the barcode as unreadable.
        if (isFoundBarcodeToVerify) {
            updateCustomField();
        } else if (isAlreadyVerified) {
            Utils.snackBar(activity, activity.getString(R.string.already_verified), 0);
        } else {
            Utils.snackBar(activity, activity.getString(R.string.could_not_read_barcode), 0);
        }
    }


    private void updateCustomField() {
        // The whole list is sent, not only the changed entry, and the same string becomes fleet
        // data on success.
        final String parseData = new Gson().toJson(multiBarcodeList);
        final MultipartParams params = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("custom_field_label", Utils.assign(customField.getParentLabel(), customField.getLabel()))
                .add("data", parseData)
                .add("job_id", task.getJob_id())
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .add("child_label", customField.getChildLabel())
                .add("item_label", customField.getLabel())
                .build();
        RestClient.getApiInterface(activity).updateCustomFields(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, true, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                // The entries were already changed in place, so the adapter only needs a refresh.
                // Fleet data is updated so a later render parses the verified list.
                if (verifyBarcodeAdapter != null)
                    verifyBarcodeAdapter.notifyDataSetChanged();
                customField.setFleet_data(parseData);
                RealmOperations.updateTaskIfExist(activity, task);
                tvRequired.setVisibility(task.isShowRequired(customField, isEditTask) ? View.VISIBLE : View.GONE);
            }

            @Override
            public void failure(APIError error) {
                Log.e("--->>>", error != null ? error.getMessage() : "");
                // Refills the same list object that was handed to the adapter, rather than
                // replacing it, and then refreshes the adapter.
                List<Datum> previousList = new Gson().fromJson(previousBarcodeData, new TypeToken<List<Datum>>() {
                }.getType());
                multiBarcodeList.clear();
                if (previousList != null)
                    multiBarcodeList.addAll(previousList);
                if (verifyBarcodeAdapter != null)
                    verifyBarcodeAdapter.notifyDataSetChanged();
                tvRequired.setVisibility(task.isShowRequired(customField, isEditTask) ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public View getItemView() {
        return this.view;
    }

    /**
     * Checks every top-level field that has child items and whose label matches this field's
     * parent label, ignoring case. Within it, finds the child whose value matches this field's
     * child label and returns this field's index among that child's items. Later matches overwrite
     * earlier ones, and the result stays -1 when there is no parent label or no match.
     */
    private int getConditionalItemPosition() {

        int customFieldPosition = -1;
        for (int i = 0; i < task.getFields().getCustom_field().size(); i++) {
            CustomField parentCustomField = task.getFields().getCustom_field().get(i);
            if (Utils.hasData(parentCustomField.getChildItemList()) && customField.getParentLabel() != null && parentCustomField.getLabel().equalsIgnoreCase(customField.getParentLabel())) {
                parentItemPosition = i;
                for (int j = 0; j < parentCustomField.getChildItemList().size(); j++) {
                    if (!Utils.isEmpty(customField.getChildLabel()) && parentCustomField.getChildItemList().get(j).getValue().equalsIgnoreCase(customField.getChildLabel())) {
                        childItemposition = j;
                        // indexOf gives -1 when the field is not among this child's items, and the
                        // click handler then treats the field as top-level.
                        int itemPosition = parentCustomField.getChildItemList().get(j).getItems().indexOf(customField);
                        customFieldPosition = itemPosition;
                    }
                }
            }
        }
        return customFieldPosition;
    }
}
