/*
 * Shows one image-type custom field of a task: it lists the field's stored images in a horizontal
 * list, adds newly picked images and deletes existing ones. render parses the field's JSON data
 * into ImageListItem entries and wires the add button. A picked image goes through
 * compressAndSaveImageBitmap, then an optional caption screen, then updateAndSaveCustomField,
 * which either caches it in Realm or uploads it and posts the URL to the custom field API.
 * imagesList is the shared state, and updateCustomField writes it back into the field after each
 * change. render must run before the other methods because it sets customField.
 */
package com.obvalin.customview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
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
import com.obvalin.adapter.CustomFieldImageAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.ProgressDialog;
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
import com.obvalin.utility.ImageUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

/**
 * <p>
 * This class represent the custom field image view in the currently ongoing task.
 * </p>
 *
 */

@SuppressWarnings("ConstantConditions")
public class CustomFieldImageView implements CustomField.Listener {
    private final String TAG = CustomFieldImageView.class.getSimpleName();

    // Class Objects
    public ImageUtils imageUtils;
    /**
     * Created only once the list holds an image, either in render or on the first added image;
     * methods that call notifyDataSetChanged depend on it already existing.
     */
    private CustomFieldImageAdapter customFieldImageAdapter;
    private Activity activity;
    private View view;

    // Class References
    private CustomViewListener customViewListener;
    /**
     * Set by render and replaced by reflect; every save writes this object's data and fleet_data.
     */
    private CustomField customField;
    private Task task;

    // Class Views
    private TextView tvCustomFieldLabel;
    private TextView tvRequired;
    private RelativeLayout rlAddImages;
    private LinearLayout llImages;
    private RecyclerView rvAddedImages;

    // Class Attributes
    private ArrayList<ImageListItem> imagesList;
    /**
     * True when the listener is EditTaskActivity; it is passed to task.isShowRequired and
     * task.isEditable to pick the edit-screen rules.
     */
    private boolean isEditTask = false;
    /**
     * Either the field's index in the task's custom field list or its index inside a conditional
     * child's items; it is handed to the listener before picking so the pick result can be routed
     * back.
     */
    private int tempPosition;
    /**
     * Set as a side effect of getConditionalItemPosition, together with parentItemPosition.
     */
    private int childItemPosition;
    private int parentItemPosition;
    /**
     * True when the field sits inside a conditional child item; this changes which position call
     * the click handler makes and is passed to the adapter.
     */
    private boolean isConditionalTemplate = false;

    /**
     * The listener must be an Activity, because the cast throws otherwise; if it is null the
     * method returns early and every view stays null.
     */
    public CustomFieldImageView(CustomViewListener customViewListener) {
        this.activity = (Activity) customViewListener;
        if (activity == null) return;
        this.customViewListener = customViewListener;
        this.task = customViewListener.getCurrentTask();
        if (customViewListener instanceof EditTaskActivity) {
            isEditTask = true;
        }
        view = LayoutInflater.from(activity).inflate(R.layout.layout_custom_field_image, null);
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel);
        tvRequired = view.findViewById(R.id.tvRequired);
        tvRequired.setText(Restring.getString(activity, R.string.required));
        rlAddImages = view.findViewById(R.id.rlAddImages);
        llImages = view.findViewById(R.id.llImages);
        rvAddedImages = view.findViewById(R.id.rvImages);
        rvAddedImages.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        imagesList = new ArrayList<>();
        imageUtils = new ImageUtils(activity);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View render(CustomField customField) {
        // Registering as the field's listener lets the field call back into this view.
        this.customField = customField;
        this.customField.setListener(this);

        String fleet_data;
        // fleet_data is preferred unless it is blank or the literal "[]"; for example fleet_data
        // "[]" and data "[\"a.jpg\"]" makes the parse below use data.
        if (Utils.hasData(this.customField.getFleet_data()) && !this.customField.getFleet_data().equalsIgnoreCase("[]")) {
            fleet_data = this.customField.getFleet_data();
        } else {
            fleet_data = this.customField.getData();
        }

        // The call also records parentItemPosition and childItemPosition; -1 means the field is
        // not inside a conditional child.
        if ((tempPosition = getConditionalItemPosition()) != -1) {
            isConditionalTemplate = true;
        }

        tvRequired.setVisibility(task.isShowRequired(this.customField, isEditTask) ? View.VISIBLE : View.GONE);
        tvCustomFieldLabel.setText(customField.getLabelName(activity));
        ArrayList<String> fleetData;
        try {
            // A value that is not a JSON array, such as a bare a.jpg, fails to parse and becomes a
            // single entry; Gson gives null for null or empty input, hence the null check below.
            fleetData = new Gson().fromJson(fleet_data, new TypeToken<ArrayList<String>>() {
            }.getType());
        } catch (Exception e) {
            fleetData = new ArrayList<>();
            fleetData.add(fleet_data);
        }
        Log.e(TAG, "fleet_data: " + fleet_data);

        imagesList = new ArrayList<>();
        if (fleetData != null) {
            for (String image : fleetData) {
                ImageListItem imageListItem = new ImageListItem(image);
                imageListItem.setEvent(Constants.ActionEvent.LOADING);

                // A caption is attached only when its image URL equals the entry exactly; the
                // first match wins.
                if (customField.getCaption() != null) {
                    for (Caption caption : customField.getCaption()) {
                        if (caption.getImage_url().equals(image)) {
                            imageListItem.setCaption(caption.getCaption_data());
                            break;
                        }
                    }
                }
                imagesList.add(imageListItem);
            }
        }

        // The click first tells the listener which field is picking, so the chosen image can be
        // delivered to this view, then hides the keyboard and starts the picker with the field's
        // attribute.
        Utils.setOnClickListener(view -> {
            if (!isConditionalTemplate) {
                // The index is looked up at click time by equality in the task's field list.
                tempPosition = task.getFields().getCustom_field().indexOf(this.customField);
                customViewListener.setCustomFieldPosition(tempPosition);
            } else {
                isConditionalTemplate = true;
                customViewListener.setConditionalItemPosition(parentItemPosition, childItemPosition, tempPosition);
            }
            Utils.hideSoftKeyboard(activity, tvCustomFieldLabel);
            imageUtils.pickImage(512, 513, this.customField.getAttribute());
        }, rlAddImages);

        // The add button is shown only when the task allows editing this field.
        rlAddImages.setVisibility(task.isEditable(this.customField, isEditTask) ? View.VISIBLE : View.GONE);

        // With no images, no adapter is set here; updateAndSaveCustomField creates one later.
        if (imagesList.size() > 0) {
            llImages.setVisibility(View.VISIBLE);
            rvAddedImages.setAdapter(customFieldImageAdapter = new CustomFieldImageAdapter(customViewListener, imagesList, this.customField, isConditionalTemplate));
        }

        return view;
    }

    /**
     * Adds the image to the list at once in UPLOADING state, writes it into the field, then either
     * caches it or uploads it; it does nothing when neither network nor cache is available for the
     * task.
     */
    public void updateAndSaveCustomField(String imageFilePath, String imageCaption) {
        if (!AppManager.getInstance().isNetworkOrCacheEnableForTask(activity)) return;
        ImageListItem imageListItem = new ImageListItem(imageFilePath);
        imageListItem.setEvent(Constants.ActionEvent.UPLOADING);
        imageListItem.setCaption(imageCaption);
        imagesList.add(imageListItem);
        llImages.setVisibility(View.VISIBLE);

        if (customFieldImageAdapter != null) {
            customFieldImageAdapter.notifyDataSetChanged();
        } else {
            rvAddedImages.setAdapter(customFieldImageAdapter = new CustomFieldImageAdapter(customViewListener, imagesList, customField, isConditionalTemplate));
        }
        // Run before the upload, so the field's data already lists the new image while the upload
        // is in flight.
        updateCustomField();

        String imageUrl = Utils.assign(imageListItem.getImageUrl(), imageListItem.getServerUrl());

        // In caching mode the image is stored locally and nothing is uploaded here.
        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            cacheUpdateCustomField(imageListItem, imageUrl, imageCaption);
        } else {
            // After the upload into "task_images", the returned URL is sent to the custom field
            // API.
            AppManager.getInstance().updateImage(activity, imageFilePath, "task_images", new AWSUploadListener() {
                @Override
                public void onUploaded(String imageUrl) {
                    apiUpdateCustomField(imageListItem, imageUrl, imageCaption);
                }

                @Override
                public void onError(String error) {
                    // Caching is checked again on error; if it is not required, the added image is
                    // rolled back from the list and the field data, and the required marker is
                    // refreshed.
                    if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
                        cacheUpdateCustomField(imageListItem, imageUrl, imageCaption);
                    } else {
                        Utils.snackBar(activity, error);
                        imagesList.remove(imageListItem);
                        customFieldImageAdapter.notifyDataSetChanged();
                        updateCustomField();
                        tvRequired.setVisibility(task.isShowRequired(customField, isEditTask) ? View.VISIBLE : View.GONE);
                    }

                }
            });
        }

    }

    /**
     * Marks the image as uploaded without a server call: it saves the task in Realm and queues a
     * "custom_field_image_added" record with the URL and caption for the task's job id.
     */
    private void cacheUpdateCustomField(ImageListItem imageListItem, String imageUrl, String imageCaption) {
        imageListItem.setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
        customFieldImageAdapter.notifyDataSetChanged();
        customField.setNeedsUpdate(false);
        RealmOperations.updateRealmDatabase(activity, task);
        RealmOperations.insertImage(activity, customField, "custom_field_image_added",
                task.getJob_id(), imageUrl, "", imageCaption);

        updateCustomField();

        tvRequired.setVisibility(task.isShowRequired(customField, isEditTask) ? View.VISIBLE : View.GONE);
    }

    /**
     * Posts the uploaded URL and caption to the custom field API, along with the field's labels,
     * job id and current location.
     */
    private void apiUpdateCustomField(final ImageListItem imageListItem, final String imageUrl, String imageCaption) {
        MultipartParams multipartParams = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("custom_field_label", Utils.assign(customField.getParentLabel(), customField.getLabel()))
                .add("job_id", task.getJob_id())
                .add("custom_url", imageUrl)
                .add("caption", imageCaption)
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .add("child_label", customField.getChildLabel())
                .add("item_label", customField.getLabel())
                .build();
        RestClient.getApiInterface(activity).updateCustomFields(multipartParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
            @Override
            public void success(CommonResponse responsePojo) {
                imageListItem.setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
                customFieldImageAdapter.notifyDataSetChanged();
                customField.setNeedsUpdate(false);
                // Storing the response URL as serverUrl lets updateCustomField serialise it in
                // place of the local path.
                imageListItem.setServerUrl(responsePojo.getData());
                int itemIndex = imagesList.indexOf(imageListItem);
                if (itemIndex != -1) imagesList.set(itemIndex, imageListItem);
                updateCustomField();

                RealmOperations.updateTaskIfExist(activity, task);

                tvRequired.setVisibility(task.isShowRequired(customField, isEditTask) ? View.VISIBLE : View.GONE);
            }

            @Override
            public void failure(APIError error) {
                // The caching decision here also considers the HTTP status code, so some failures
                // fall back to local storage instead of removing the image.
                if (AppManager.getInstance().isCachingRequiredForTask(activity, error.getStatusCode())) {
                    cacheUpdateCustomField(imageListItem, imageUrl, imageCaption);
                } else {
                    imagesList.remove(imageListItem);
                    customFieldImageAdapter.notifyDataSetChanged();
                    updateCustomField();
                    tvRequired.setVisibility(task.isShowRequired(customField, isEditTask) ? View.VISIBLE : View.GONE);
                }
                // The job-removed check runs after either branch and hands the error message to
                // the listener.
                UniversalPojo universalPojo = error.toResponseModel(UniversalPojo.class);
                if (universalPojo != null && activity != null && universalPojo.isJobRemoved()) {
                    customViewListener.onTaskDeleted(error.getMessage());
                }
            }
        });
    }

    /**
     * Compresses the image last picked through imageUtils behind a progress dialog, then on the UI
     * thread opens the caption screen when the task uses captions, or saves the image directly; a
     * null path shows an error snackbar.
     */
    public void compressAndSaveImageBitmap() {
        if (activity == null || activity.isFinishing()) return;
        ProgressDialog.show(activity);

        // Handler() binds to the calling thread's looper, so compression runs in a later message
        // on that same thread.
        new Handler().post(() -> {
            String imageFilePath = imageUtils.compressImage();
            activity.runOnUiThread(() -> {
                ProgressDialog.dismiss();
                Log.e(TAG, "Image Path: " + imageFilePath);
                if (imageFilePath == null) {
                    Utils.snackBar(activity, Restring.getString(activity, R.string.could_not_read_from_source_text), rlAddImages, 0);
                    return;
                }
                if (task.hasImagesCaption()) {
                    customViewListener.openAddCaptionsActivity(imageFilePath, 541);
                } else {
                    updateAndSaveCustomField(imageFilePath, "");
                }
            });
        });
    }

    /**
     * Returns NONE for a missing or empty list, otherwise the first processing event in list
     * order, else SUCCESSFULLY_UPLOADED; for example [SUCCESSFULLY_UPLOADED, UPLOADING, LOADING]
     * returns UPLOADING when UPLOADING is processing.
     */
    @Override
    public Constants.ActionEvent getStatus() {
        if (imagesList == null)
            return Constants.ActionEvent.NONE;
        else {
            if (imagesList.isEmpty())
                return Constants.ActionEvent.NONE;
            else {
                Constants.ActionEvent event = null;
                for (ImageListItem imageListItem : imagesList) {
                    event = imageListItem.getEvent();
                    if (event.isProcessing()) {
                        break;
                    }
                }
                if (event != null && event.isProcessing())
                    return event;
                else
                    return Constants.ActionEvent.SUCCESSFULLY_UPLOADED;
            }
        }
    }

    /**
     * Removes the image from the list first, then syncs the removal either to Realm in caching
     * mode or to the API with status "delete"; a bad position is caught and nothing changes.
     */
    public void deleteImage(int position) {
        if (!AppManager.getInstance().isNetworkOrCacheEnableForTask(activity)) return;
        final String finalServerUrl;
        try {
            // The URL is read before removal, because the item is no longer in the list
            // afterwards.
            finalServerUrl = Utils.assign(imagesList.get(position).getServerUrl(), imagesList.get(position).getImageUrl());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        Log.e(TAG, "server url :: " + finalServerUrl);
        final ImageListItem removedItem = imagesList.remove(position);
        customFieldImageAdapter.notifyDataSetChanged();
        // Once the last image is gone, the list container is hidden.
        if (imagesList.size() <= 0) {
            llImages.setVisibility(View.GONE);
            tvRequired.setVisibility(task.isShowRequired(customField, isEditTask) ? View.VISIBLE : View.GONE);
        }
        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            if (imagesList.size() > 0) {
                updateCustomField();
            } else {
                // An empty list is stored as "" rather than "[]"; render reads that back as no
                // images, because Gson yields null for empty input.
                customField.setData("");
                customField.setFleet_data("");
            }
            RealmOperations.updateRealmDatabase(activity, task);
            RealmOperations.deleteImage(activity, finalServerUrl, customField, "delete", Utils.assign(task.getJob_id()), finalServerUrl);
            tvRequired.setVisibility(task.isShowRequired(customField, isEditTask) ? View.VISIBLE : View.GONE);
            return;
        }
        MultipartParams multipartParams = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("custom_field_label", Utils.assign(customField.getParentLabel(), customField.getLabel()))
                .add("data", finalServerUrl)
                .add("job_id", task.getJob_id())
                .add("status", "delete")
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .add("child_label", customField.getChildLabel())
                .add("item_label", customField.getLabel())
                .build();
        RestClient.getApiInterface(activity).updateCustomFields(multipartParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
            @Override
            public void success(CommonResponse responsePojo) {
                if (imagesList.size() > 0) {
                    updateCustomField();
                } else {
                    customField.setFleet_data("");
                    customField.setData("");
                }
                RealmOperations.deleteImage(activity, finalServerUrl, customField, "delete", Utils.assign(task.getJob_id()), finalServerUrl);
                RealmOperations.updateTaskIfExist(activity, task);
                tvRequired.setVisibility(task.isShowRequired(customField, isEditTask) ? View.VISIBLE : View.GONE);
            }

            @Override
            public void failure(APIError error) {

                if (AppManager.getInstance().isCachingRequiredForTask(activity, error.getStatusCode())) {
                    if (imagesList.size() > 0) {
                        updateCustomField();
                    } else {
                        customField.setFleet_data("");
                        customField.setData("");
                    }
                    RealmOperations.deleteImage(activity, finalServerUrl, customField, "delete", Utils.assign(task.getJob_id()), finalServerUrl);
                    RealmOperations.updateRealmDatabase(activity, task);
                } else {
                    // On a plain failure the item is put back; min keeps the index valid if the
                    // list shrank meanwhile, for example position 3 with 3 items left inserts at
                    // the end.
                    imagesList.add(Math.min(position, imagesList.size()), removedItem);
                    llImages.setVisibility(View.VISIBLE);
                    customFieldImageAdapter.notifyDataSetChanged();
                }
                UniversalPojo universalPojo = error.toResponseModel(UniversalPojo.class);
                if (universalPojo != null && activity != null && universalPojo.isJobRemoved()) {
                    customViewListener.onTaskDeleted(error.getMessage());
                }
                tvRequired.setVisibility(task.isShowRequired(customField, isEditTask) ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Only swaps the field reference; the views and imagesList are not rebuilt.
     */
    @Override
    public void reflect(CustomField customField) {
        this.customField = customField;
    }

    /**
     * Serialises each item's URL (chosen by Utils.assign from server URL and local path) into a
     * JSON array in list order, and writes it to both data and fleet_data so render reads the same
     * list back.
     */
    private void updateCustomField() {
        ArrayList<String> imageListArray = new ArrayList<>();
        for (ImageListItem item : imagesList) {
            imageListArray.add(Utils.assign(item.getServerUrl(), item.getImageUrl()));
        }
        String imageList = new Gson().toJson(imageListArray, new TypeToken<ArrayList<String>>() {
        }.getType());
        customField.setImageListItems(imagesList);
        customField.setFleet_data(imageList);
        customField.setData(imageList);
    }

    /**
     * Check for the conditional templates.
     *
     * @return Return index of the conditional templates.
     */
    private int getConditionalItemPosition() {
        // Scans every task field with child items whose label matches this field's parent label,
        // ignoring case, then every child whose value matches its child label. The result is this
        // field's index among that child's items, or -1. The loops never break, so the last match
        // wins, and the parent and child positions are recorded even when the index stays -1.
        int index = -1;
        for (int i = 0; i < task.getFields().getCustom_field().size(); i++) {
            CustomField temp = task.getFields().getCustom_field().get(i);
            // Without a parent label the field cannot be conditional, so every field is skipped.
            if (Utils.hasData(temp.getChildItemList()) && customField.getParentLabel() != null) {
                if (temp.getLabel().equalsIgnoreCase(customField.getParentLabel())) {
                    parentItemPosition = i;
                    for (int j = 0; j < temp.getChildItemList().size(); j++) {
                        if (!Utils.isEmpty(customField.getChildLabel())) {

                            if (temp.getChildItemList().get(j).getValue().equalsIgnoreCase(customField.getChildLabel())) {
                                childItemPosition = j;
                                index = temp.getChildItemList().get(j).getItems().indexOf(customField);
                            }
                        }
                    }
                }
            }
        }
        return index;
    }

    @Override
    public View getItemView() {
        // Returns the view inflated in the constructor, the same one that render returns.
        return view;
    }

    @Override
    public Object getView() {
        // Returns this object rather than an Android view, so callers can reach its methods, such
        // as the image callbacks.
        return this;
    }


}
