/*
 * Builds and drives the document-attachment widget for one custom field of a task, backed by the
 * field's JSON list of document paths or URLs. render() reads that list into ImageListItem rows
 * and wires the add button to a system file picker. When a file comes back,
 * uploadCustomFieldDocument() shows it at once and then either stores it for later sync in Realm
 * or uploads it and reports it to the server. deleteDocument() removes a row the same way. After
 * each change updateCustomField() rewrites the field's data and fleet data from the shared
 * imagesList, so that list is what the field holds.
 */
package com.obvalin.customview;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.R;
import com.obvalin.activities.EditTaskActivity;
import com.obvalin.adapter.CustomFieldDocumentAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants.ActionEvent;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.database.RealmOperations;
import com.obvalin.listener.AWSUploadListener;
import com.obvalin.listener.CustomViewListener;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.Caption;
import com.obvalin.model.CustomField;
import com.obvalin.model.ImageListItem;
import com.obvalin.model.Task;
import com.obvalin.model.UniversalPojo;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class CustomFieldDocumentView implements CustomField.Listener{

    /**
     * Log tag only; the fleet data is logged at error level on every render.
     */
    private final String TAG = CustomFieldDocumentView.class.getSimpleName();
    /**
     * Upper size limit in kilobytes, since it is compared with Utils.getFileSizeinKB.
     */
    private static final long DOC_SIZE = 6000;
    private Activity activity;
    private View view;
    private TextView tvCustomFieldLabel,tvRequired;
    private RecyclerView rvAddedImages;
    private RelativeLayout rlAddImages;
    /**
     * Rows shown by the adapter; each add, delete and server reply changes this same list, and the
     * adapter is notified after each change.
     */
    private ArrayList<ImageListItem> imagesList;
    private CustomFieldDocumentAdapter customFieldDocumentAdapter;
    private LinearLayout llImages;
    /**
     * True when the hosting screen is EditTaskActivity; passed to the task's required and editable
     * checks.
     */
    private boolean isEditTask = false;
    private int childItemposition;
    private CustomField customField;
    private Task task;
    /**
     * Index sent to the listener before the picker opens: the top-level field index, or the index
     * of this field inside a conditional child's items.
     */
    private int tempPosition;
    private int parentItemPosition;
    /**
     * Set once render() finds this field nested under a conditional parent; the click handler then
     * reports a parent, child and item position instead of a flat index.
     */
    private boolean isConditionalTemplate = false;

    private CustomViewListener customViewListener;


    /**
     * The listener must be the hosting Activity, since it is cast and used for inflating,
     * snackbars and starting the picker. A null listener leaves every view field null.
     */
    public CustomFieldDocumentView(CustomViewListener activityListener) {
        this.activity = (Activity) activityListener;
        if(activity == null){
            return;
        }
        this.customViewListener = activityListener;
        if(customViewListener instanceof EditTaskActivity){
            isEditTask = true;
        }

        task = activityListener.getCurrentTask();
        view = LayoutInflater.from(activity).inflate(R.layout.layout_custom_field_document,null);
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel);
        tvRequired = view.findViewById(R.id.tvRequired);
        tvRequired.setText(Restring.getString(activity,R.string.required));
        rlAddImages = view.findViewById(R.id.rlAddImages);
        llImages = view.findViewById(R.id.llImages);
        rvAddedImages = view.findViewById(R.id.rvImages);
        rvAddedImages.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        // Placeholder list; render() replaces it, so rows exist only after render() has run.
        imagesList = new ArrayList<>();
    }


    @Override
    public View render(CustomField customField) {
        this.customField = customField;
        customField.setListener(this);
        String fleetData = "";
        if (this.customField.getFleet_data() != null && !this.customField.getFleet_data().isEmpty() &&
                !this.customField.getFleet_data().equalsIgnoreCase("[]")) {
            fleetData = this.customField.getFleet_data();
        }else {
            fleetData = this.customField.getData();
        }

        // Recomputed after each upload or delete callback too, so the required marker follows the
        // field's current content.
        tvRequired.setVisibility(task.isShowRequired(this.customField,isEditTask)?View.VISIBLE:View.GONE);
        tvCustomFieldLabel.setText(this.customField.getLabelName(activity));

        // Also fills parentItemPosition and childItemposition as a side effect, which the click
        // handler later reports.
        tempPosition = getConditionalItemPosition();
        if (tempPosition != -1) {
            isConditionalTemplate = true;
        }

        ArrayList<String> fleetDataString = null;
        try {
            fleetDataString = new Gson().fromJson(fleetData, new TypeToken<ArrayList<String>>() {}.getType());
        }
        catch (Exception e) {
            fleetDataString = new ArrayList<>();
            fleetDataString.add(fleetData);
        }

        Log.e(TAG, "fleet_data: " + fleetData);
        imagesList = new ArrayList<>();
        // The null check covers a parse that gives no list, in which case no rows are built.
        if(fleetDataString != null) {
            for (String item : fleetDataString) {

                ImageListItem imageListItem = new ImageListItem(item);
                // Rows loaded from stored data start as LOADING; the adapter receives them with
                // that event.
                imageListItem.setEvent(ActionEvent.LOADING);
                if(customField.getCaption() != null){
                    for(Caption caption : customField.getCaption()){
                        // A caption is attached only when its image_url equals the stored entry
                        // exactly; the first match wins.
                        if(caption.getImage_url().equals(item)){
                            imageListItem.setCaption(caption.getCaption_data());
                            break;
                        }
                    }
                }
                imagesList.add(imageListItem);
            }
        }

        // The picker result arrives in the Activity under request code 546. The positions reported
        // here are what let the Activity route the chosen file back to this field, so they must be
        // set before the picker starts.
        View.OnClickListener onClickListener = view -> {
            if(checkPermission()) {
                if (!isConditionalTemplate) {
                    // Looked up on each click because the field's index in the task can differ
                    // from when render() ran.
                    tempPosition = task.getFields().getCustom_field().indexOf(this.customField);
                    customViewListener.setCustomFieldPosition(tempPosition);
                } else {
                    isConditionalTemplate = true;
                    customViewListener.setConditionalItemPosition(parentItemPosition, childItemposition, tempPosition);
                }

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // Restricts the picker to one file on API 18 and above, where the extra
                    // exists.
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                }
                activity.startActivityForResult(intent, 546);
            }
        };

        // The add button is hidden when the task marks this field as not editable, so no upload
        // can start from this view.
        rlAddImages.setVisibility(task.isEditable(this.customField,isEditTask)? View.VISIBLE : View.GONE);
        Utils.setOnClickListener(onClickListener,rlAddImages);

        // The adapter is created only when there are rows; uploadCustomFieldDocument creates it
        // lazily otherwise.
        if (imagesList.size() > 0) {
            llImages.setVisibility(View.VISIBLE);
            customFieldDocumentAdapter = new CustomFieldDocumentAdapter(customViewListener, imagesList, this.customField, isConditionalTemplate);
            rvAddedImages.setAdapter(customFieldDocumentAdapter);
        }


        return view;
    }

    /**
     * Strict less-than: 5999.5 KB passes, 6000 KB is rejected.
     */
    private boolean isFileSizeValid(File file) {
        double filesize = Utils.getFileSizeinKB(file);
        if (filesize < DOC_SIZE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds the row as UPLOADING and writes the list into the field before any network work, so the
     * field briefly holds the local path. The row then ends as SUCCESSFULLY_UPLOADED through the
     * cache or the API, or is removed and marked FAILED. Returns silently when neither network nor
     * caching is available.
     */
    public void uploadCustomFieldDocument(String filePath,String caption) {
        if (!isFileSizeValid(new File(filePath))) {
            Utils.snackBar(activity, activity.getString(R.string.file_size_is_too_large));
            return;
        }

        if(!AppManager.getInstance().isNetworkOrCacheEnableForTask(activity)){
            return;
        }

        ImageListItem customFieldImage = new ImageListItem(filePath);
        customFieldImage.setEvent(ActionEvent.UPLOADING);
        customFieldImage.setCaption(caption);
        imagesList.add(customFieldImage);
        llImages.setVisibility(View.VISIBLE);

        // Covers the case where render() found no rows and therefore built no adapter.
        if (customFieldDocumentAdapter != null) {
            customFieldDocumentAdapter.notifyDataSetChanged();
        }
        else {
            customFieldDocumentAdapter = new CustomFieldDocumentAdapter(customViewListener,imagesList,customField,isConditionalTemplate);
            rvAddedImages.setAdapter(customFieldDocumentAdapter);
        }
        updateCustomField();

        String documentUrl = customFieldImage.getImageUrl();

        File file = new File(documentUrl);
        if (!file.exists()){
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String fileName = file.getName();
        String type = Utils.getMimeType(documentUrl);
        // Caption sent to the server and cache in the form path&&name&&mime, for example
        // "/storage/a.pdf&&a.pdf&&application/pdf".
        String selectedDocTypeCaption = customFieldImage.getImageUrl() + "&&" + fileName + "&&" + type;

        // Offline-capable tasks skip the upload and queue the document locally; otherwise the file
        // is uploaded to the "task_docs" folder first.
        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            cacheUpdateDocumentField(customFieldImage, documentUrl, selectedDocTypeCaption);
        } else {
            AppManager.getInstance().updateImage(activity, documentUrl, "task_docs",new AWSUploadListener() {
                @Override
                public void onUploaded(String documentUrl) {
                    // This documentUrl is the uploaded location from the callback, shadowing the
                    // local path captured outside.
                    apiUpdateDocumentField(customFieldImage,documentUrl,selectedDocTypeCaption);
                }

                @Override
                public void onError(String message) {
                    // An upload error still falls back to the cache if caching has become
                    // required; only otherwise is the optimistic row rolled back.
                    if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
                        cacheUpdateDocumentField(customFieldImage, documentUrl, selectedDocTypeCaption);
                    } else {
                        imagesList.remove(customFieldImage);
                        customFieldDocumentAdapter.notifyDataSetChanged();
                        customFieldImage.setEvent(ActionEvent.FAILED);
                        updateCustomField();
                        Utils.snackBar(activity, message);
                    }
                }
            });
        }

    }

    /**
     * Reports the uploaded document to the server as a doc entry of this field, identified by
     * parent label (or its own label), child label and item label, with the device location. On
     * success the server's returned value becomes the row's server URL.
     */
    private void apiUpdateDocumentField(ImageListItem customFieldImage,String documentUrl,String selectedDocTypeCaption) {
        MultipartParams param = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("custom_field_label", Utils.assign(customField.getParentLabel(), customField.getLabel()))
                .add("job_id", task.getJob_id())
                .add("custom_url", documentUrl)
                .add("is_doc", 1)
                .add("caption", selectedDocTypeCaption)
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .add("child_label", customField.getChildLabel())
                .add("item_label", customField.getLabel())
                .build();

        RestClient.getApiInterface(activity).updateCustomFields(param.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(activity, false,
                        false) {
                    @Override
                    public void success(final CommonResponse commonResponse) {
                        customFieldImage.setEvent(ActionEvent.SUCCESSFULLY_UPLOADED);
                        customFieldDocumentAdapter.notifyDataSetChanged();
                        customField.setNeedsUpdate(false);
                        // Setting the server URL before updateCustomField makes the stored list
                        // use it in place of the local path.
                        customFieldImage.setServerUrl(commonResponse.getData());
                        customFieldImage.setCaption(selectedDocTypeCaption);
                        // Writes the item back at its current index; a row deleted in the meantime
                        // is not re-added.
                        int index = imagesList.indexOf(customFieldImage);
                        if (index != -1) {
                            imagesList.set(index, customFieldImage);
                        }
                        updateCustomField();
                        // Saves the task locally only if it already exists there, so the stored
                        // copy matches the server's view.
                        RealmOperations.updateTaskIfExist(activity,task);
                        tvRequired.setVisibility(task.isShowRequired(customField,isEditTask)?View.VISIBLE:View.GONE);
                    }

                    @Override
                    public void failure(final APIError error) {
                        // The status code decides whether the failure counts as offline; if so,
                        // the document is queued as if caching had been chosen at the start.
                        if (AppManager.getInstance().isCachingRequiredForTask(activity, error.getStatusCode())) {
                            cacheUpdateDocumentField(customFieldImage, documentUrl, selectedDocTypeCaption);
                        }
                        else {
                            customFieldImage.setEvent(ActionEvent.FAILED);
                            imagesList.remove(customFieldImage);
                            updateCustomField();
                            Log.e(TAG, "Document List Size :: " + imagesList.size());
                            customFieldDocumentAdapter.notifyDataSetChanged();
                            Utils.snackBar(activity, error.getMessage());
                        }
                        tvRequired.setVisibility(task.isShowRequired(customField,isEditTask)?View.VISIBLE:View.GONE);
                        // Regardless of which branch ran, a response flagged as job-removed is
                        // passed up so the hosting screen can react to the deleted task.
                        UniversalPojo universalPojo = error.toResponseModel(UniversalPojo.class);
                        if (universalPojo != null && activity != null) {
                            if (universalPojo.isJobRemoved()) {
                                customViewListener.onTaskDeleted(error.getMessage());
                            }
                        }
                    }
                });
    }

    /**
     * Treats the document as done locally: marks it uploaded, stores the task and queues a
     * "custom_field_doc_added" record with the composed caption for later sync. No server URL is
     * set, so the list keeps the local path.
     */
    private void cacheUpdateDocumentField(ImageListItem customFieldImage, String documentUrl, String selectedDocTypeCaption) {
        customFieldImage.setEvent(ActionEvent.SUCCESSFULLY_UPLOADED);
        customFieldDocumentAdapter.notifyDataSetChanged();
        customField.setNeedsUpdate(false);
        RealmOperations.updateRealmDatabase(activity,task);
        customFieldImage.setCaption(selectedDocTypeCaption);
        RealmOperations.insertImage(activity, customField, "custom_field_doc_added", task.getJob_id(),
                documentUrl, "", selectedDocTypeCaption);
        updateCustomField();
        tvRequired.setVisibility(task.isShowRequired(customField,isEditTask)?View.VISIBLE:View.GONE);
    }


    @Override
    public ActionEvent getStatus() {
        ActionEvent actionEvent = ActionEvent.NONE;
        ActionEvent status = null;
        if (imagesList == null) {
            return actionEvent;
        }
        if (imagesList.isEmpty()) {
            return actionEvent;
        }
        for (ImageListItem customFieldDoc : imagesList) {
            status = customFieldDoc.getEvent();
            if(status.isProcessing()){
                break;
            }
        }
        if(status.isProcessing()){
            actionEvent = status;
        }
        else {
            actionEvent =  ActionEvent.SUCCESSFULLY_UPLOADED;
        }
        return actionEvent;
    }


    @Override
    public void reflect(CustomField customField) {
        this.customField = customField;
    }

    @Override
    public Object getView() {
        // Returns this object rather than a View; getItemView gives the inflated layout.
        return this;
    }

    @Override
    public View getItemView() {
        return view;
    }

    /**
     * Removes the row at once and refreshes the screen, then confirms through the cache or the
     * server. The URL sent is taken before removal so the right entry is deleted. position must be
     * a valid index into imagesList.
     */
    public void deleteDocument(final int position) {

        if(!AppManager.getInstance().isNetworkOrCacheEnableForTask(activity)){
            return;
        }

        final String serverUrl = Utils.assign(imagesList.get(position).getServerUrl(), imagesList.get(position).getImageUrl());
        Log.e(TAG, "server url :: " + serverUrl);

        final ImageListItem removedItem = imagesList.remove(position);
        customFieldDocumentAdapter.notifyDataSetChanged();
        if (imagesList.size() <= 0) {
            llImages.setVisibility(View.GONE);
            tvRequired.setVisibility(task.isShowRequired(customField,isEditTask)?View.VISIBLE:View.GONE);
        }

        // Offline path: an emptied list clears data and fleet data to "" rather than "[]", then
        // the task is saved and a "delete" record is queued for sync.
        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            if (imagesList.size() > 0) {
                updateCustomField();
            }else {
                customField.setData("");
                customField.setFleet_data("");
            }
            RealmOperations.updateRealmDatabase(activity,task);
            RealmOperations.deleteImage(activity, serverUrl, customField, "delete",
                    Utils.assign(task.getJob_id()), serverUrl);
            tvRequired.setVisibility(task.isShowRequired(customField,isEditTask)?View.VISIBLE:View.GONE);
        }
        else {
            // Same field identifiers as the upload call, with status "delete" and the URL in data
            // instead of custom_url.
            MultipartParams param = new MultipartParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(activity))
                    .add("custom_field_label", Utils.assign(customField.getParentLabel(), customField.getLabel()))
                    .add("data", serverUrl)
                    .add("job_id", task.getJob_id())
                    .add("status", "delete")
                    .add("lat", LocationUtils.getLATITUDE(activity))
                    .add("lng", LocationUtils.getLONGITUDE(activity))
                    .add("child_label", customField.getChildLabel())
                    .add("item_label", customField.getLabel())
                    .build();

            RestClient.getApiInterface(activity).updateCustomFields(param.getMap())
                    .enqueue(new ResponseResolver<CommonResponse>(activity, false,
                            true) {
                        @Override
                        public void success(final CommonResponse commonResponse) {
                            // Mirrors the offline path, but saves the task only if it is already
                            // stored locally.
                            if (imagesList.size() > 0) {
                                updateCustomField();
                            }else {
                                customField.setFleet_data("");
                                customField.setData("");
                            }
                            RealmOperations.deleteImage(activity, serverUrl, customField, "delete",
                                    Utils.assign(task.getJob_id()), serverUrl);
                            RealmOperations.updateTaskIfExist(activity,task);
                            tvRequired.setVisibility(task.isShowRequired(customField,isEditTask)?View.VISIBLE:View.GONE);
                        }

                        @Override
                        public void failure(final APIError error) {
                            if (AppManager.getInstance().isCachingRequiredForTask(activity, error.getStatusCode())) {
                                if (imagesList.size() > 0) {
                                    updateCustomField();
                                }else {
                                    customField.setFleet_data("");
                                    customField.setData("");
                                }
                                RealmOperations.deleteImage(activity, serverUrl, customField, "delete",
                                        Utils.assign(task.getJob_id()), serverUrl);
                                RealmOperations.updateRealmDatabase(activity,task);
                            } else {
                                // Puts the row back after a hard failure. Clamping keeps the index
                                // in range if the list shrank meanwhile: removing index 3 from
                                // four rows, then another row, leaves two, so it goes back at 2.
                                imagesList.add(Math.min(position, imagesList.size()), removedItem);
                                llImages.setVisibility(View.VISIBLE);
                                customFieldDocumentAdapter.notifyDataSetChanged();
                            }
                            UniversalPojo universalPojo = error.toResponseModel(UniversalPojo.class);
                            if (universalPojo != null && activity != null) {
                                if (universalPojo.isJobRemoved()) {
                                    customViewListener.onTaskDeleted(error.getMessage());
                                }
                            }
                            tvRequired.setVisibility(task.isShowRequired(customField,isEditTask)?View.VISIBLE:View.GONE);
                        }
                    });
        }
    }

    /**
     * Writes the current image URLs into the custom field's data and fleet data.
     */
    private void updateCustomField() {
        // Each entry comes from the row's server URL and image URL through Utils.assign, in list
        // order. Two rows give a JSON array such as ["a.pdf","/storage/b.pdf"], written
        // identically to fleet data and data; an empty list gives "[]".
        ArrayList<String> imagesListString = new ArrayList<>();
        for (ImageListItem imageListItem : imagesList) {
            imagesListString.add(Utils.assign(imageListItem.getServerUrl(), imageListItem.getImageUrl()));
        }
        String finalImages = new Gson().toJson(imagesListString, new TypeToken<ArrayList<String>>() {}.getType());
        customField.setFleet_data(finalImages);
        customField.setData(finalImages);
    }

    /**
     * Requests storage read and write with request code 9; the picker opens only when this returns
     * true.
     */
    private boolean checkPermission() {
        String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        return AppManager.getInstance().askUserToGrantPermission(activity, permissions, null, 9);
    }

    /**
     * Finds this field among the child items of a conditional parent. It scans top-level fields
     * that have child lists and whose label matches this field's parent label, ignoring case. Then
     * it picks the child whose value matches this field's child label. The scan does not stop at a
     * match, so the last matching parent and child win. The result is -1 when this field is not in
     * that child's items.
     */
    private int getConditionalItemPosition() {
        int position = -1;
        for (int i = 0; i < task.getFields().getCustom_field().size(); i++) {
            CustomField fieldItem = task.getFields().getCustom_field().get(i);
            if (Utils.hasData(fieldItem.getChildItemList())) {
                if (customField.getParentLabel() != null && fieldItem.getLabel().equalsIgnoreCase(customField.getParentLabel())) {
                    // Recorded as soon as the parent matches, even if no child matches later.
                    parentItemPosition = i;
                    for (int j = 0; j < fieldItem.getChildItemList().size(); j++) {
                        if (!Utils.isEmpty(customField.getChildLabel())) {
                            if (fieldItem.getChildItemList().get(j).getValue().equalsIgnoreCase(customField.getChildLabel())) {
                                childItemposition = j;
                                // indexOf depends on CustomField equality; childItemposition is
                                // set even when this lookup gives -1.
                                position = fieldItem.getChildItemList().get(j).getItems().indexOf(customField);
                            }
                        }
                    }
                }
            }
        }
        return position;
    }
}
