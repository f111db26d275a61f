/*
 * Shows a labelled row of image thumbnails for one CustomField and lets the user add images, up to
 * six. Each new image is uploaded, and the list of server URLs is stored back into the field as a
 * JSON string array. render parses the field's fleet data, or its data as a fallback, into items
 * marked LOADING. Tapping the add area records the field's index on the activity and asks
 * ImageUtils to pick an image. After a permission grant, compressAndSaveImageBitmap hands the
 * compressed file to uploadCustomFieldImage, which adds an UPLOADING item and starts the upload.
 * updateCustomField rewrites the field's JSON when an upload starts, succeeds or fails, and after
 * a deletion that leaves images.
 */
package com.obvalin.customview;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.R;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.adapter.SignupTemplateImageAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;
import com.obvalin.listener.AWSUploadListener;
import com.obvalin.model.CustomField;
import com.obvalin.model.ImageListItem;
import com.obvalin.utility.ImageUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

public class SignupTemplateImageView implements CustomField.Listener {
    /**
     * Permission request codes, matched in onRequestPermissionsResult; they are separate from the
     * picker codes 512 and 513, which pickImage and the camera and gallery setters must share.
     */
    private static final int PERM_CAMERA = 201;
    private static final int PERM_READ_FILE = 202;
    private static final int PERM_OPEN_GALLERY = 203;
    private static final int PERM_SAVE_BITMAP = 204;

    private final String TAG = SignupTemplateImageView.class.getSimpleName();
    private View view;
    private VerificationActivity activity;
    private RecyclerView rvAddedImages;
    private RelativeLayout rlAddImages;
    private TextView tvCustomFieldLabel;
    private LinearLayout llImages;
    private CustomField customField;

    private ArrayList<ImageListItem> imagesList;

    private SignupTemplateImageAdapter customFieldImageAdapter;

    public ImageUtils imageUtils;

    public SignupTemplateImageView(Context context) {
        // Casting a null context gives null, and the early return then leaves every view field
        // null; a non-null context of another type throws ClassCastException instead.
        activity = (VerificationActivity) context;
        if (activity==null)
            return;
        LayoutInflater inflater =
                (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.layout_signup_template_image, null);
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel);
        rlAddImages = (RelativeLayout) view.findViewById(R.id.rlAddImages);
        llImages = (LinearLayout) view.findViewById(R.id.llImages);
        rvAddedImages = view.findViewById(R.id.rvImages);
        rvAddedImages.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        imagesList = new ArrayList<>();

        imageUtils = new ImageUtils(activity);
        Utils.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores this field's index in the activity's template list before the picker
                // opens; customField is read at click time, so it must be set by render first.
                activity.setCustomFieldPosition(activity.getSignupTemplate().indexOf(customField));
                Utils.hideSoftKeyboard(activity, tvCustomFieldLabel);
                imageUtils.pickImage(
                        512,
                        513,
                        customField.getAttribute()
                );
            }
        }, rlAddImages);
    }

    @Override
    public View render(CustomField customField) {
        this.customField = customField;
        customField.setListener(this);
        String strArr = "";
        // Fleet data wins unless it is null, empty or exactly "[]"; otherwise the field's data is
        // parsed instead.
        if (this.customField.getFleet_data() != null
                && !this.customField.getFleet_data().isEmpty()
                && !this.customField.getFleet_data().equalsIgnoreCase("[]")) {
            strArr = this.customField.getFleet_data();
        } else {
            strArr = this.customField.getData();
        }
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(customField.getLabelName(activity));
        if (this.customField.isMandatory()) {
            int start = builder.length();
            builder.append("*");
            int end = builder.length();
            builder.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tvCustomFieldLabel.setText(builder);
        ArrayList<String> imagesArray;
        try {
            // Input that is not a JSON string array, such as a bare path, makes Gson throw, and
            // the catch keeps the raw string as a single image. Null or empty input makes Gson
            // return null, which the check at 293 skips.
            imagesArray = new Gson().fromJson(strArr, new TypeToken<ArrayList<String>>() {
            }.getType());
        } catch (Exception e) {
            imagesArray = new ArrayList<>();
            imagesArray.add(strArr);
        }
        Log.e(TAG, "fleet_data: " + strArr);
        // The list is rebuilt from the field on each render, dropping any items held from before.
        imagesList = new ArrayList<>();
        if (imagesArray != null) {
            for (String url : imagesArray) {
                ImageListItem imageListItem = new ImageListItem(url);
                imageListItem.setServerUrl(url);
                imageListItem.setEvent(Constants.ActionEvent.LOADING);
                imagesList.add(imageListItem);
            }
        }
        // The adapter is only made when images exist; otherwise uploadCustomFieldImage creates it
        // on the first added image.
        if (imagesList.size() > 0) {
            llImages.setVisibility(View.VISIBLE);
            customFieldImageAdapter = new SignupTemplateImageAdapter(activity, imagesList, this.customField);
            rvAddedImages.setAdapter(customFieldImageAdapter);
        }
        checkForImageUpload();

        // Runs after checkForImageUpload, so a read-only field stays without the add area even
        // when fewer than six images exist.
        if (customField.isReadOnly()) {
            rlAddImages.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public View getItemView() {
        return view;
    }

    @Override
    public Object getView() {
        return this;
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permission, @NonNull int[] grantResults) {
        // Only the first grant result is checked; both the read-file and save-bitmap codes lead to
        // the same compress-and-upload path.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case PERM_CAMERA:
                    imageUtils.setCameraRequestCode(512);
                    imageUtils.startCamera();
                    break;

                case PERM_READ_FILE:
                    compressAndSaveImageBitmap();
                    break;

                case PERM_OPEN_GALLERY:
                    imageUtils.setGalleryRequestCode(513);
                    imageUtils.openGallery();
                    break;

                case PERM_SAVE_BITMAP:
                    compressAndSaveImageBitmap();
                    break;
                default:
                    break;
            }
        } else {
            Utils.snackBar(activity, Restring.getString(activity, R.string.permission_was_not_granted_text),
                    rlAddImages, 0);
        }
    }

    private void uploadCustomFieldImage(String imagePath) {
        // The new item starts from the local path and stays UPLOADING until the listener below
        // changes it.
        final ImageListItem customFieldImage = new ImageListItem(imagePath);
        customFieldImage.setEvent(Constants.ActionEvent.UPLOADING);
        imagesList.add(customFieldImage);

        llImages.setVisibility(View.VISIBLE);

        if (customFieldImageAdapter != null) {
            customFieldImageAdapter.notifyDataSetChanged();
            checkForImageUpload();
        } else {
            customFieldImageAdapter = new SignupTemplateImageAdapter(activity, imagesList, customField);
            rvAddedImages.setAdapter(customFieldImageAdapter);
        }
        // Rewrites the field's JSON at once, so the new item is counted before the upload
        // finishes.
        updateCustomField();
        AppManager.getInstance().updateImage(activity, imagePath, "task_images", new AWSUploadListener() {
            @Override
            public void onUploaded(String url) {

                // On success the item is marked uploaded, gets its server URL and the field's JSON
                // is rebuilt with that URL.
                customFieldImage.setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
                customFieldImageAdapter.notifyDataSetChanged();
                checkForImageUpload();
                customField.setNeedsUpdate(false);
                customFieldImage.setServerUrl(url);
                int index = imagesList.indexOf(customFieldImage);
                if (index >= 0) {
                    imagesList.set(index, customFieldImage);
                }

                updateCustomField();
            }

            @Override
            public void onError(String errmsg) {
                // A failed upload removes its item entirely, so the field's JSON never keeps a
                // failed image.
                imagesList.remove(customFieldImage);
                customFieldImageAdapter.notifyDataSetChanged();
                checkForImageUpload();

                updateCustomField();
            }
        });
    }

    // Hides the add button once six images are attached
    private void checkForImageUpload() {
        // With five images the add area shows; adding a sixth hides it, and deleting one shows it
        // again.
        if (imagesList.size() >= 6) {
            rlAddImages.setVisibility(View.GONE);
        } else {
            rlAddImages.setVisibility(View.VISIBLE);
        }
    }

    public void compressAndSaveImageBitmap() {
        String imagePath = imageUtils.compressImage();
        Log.e(TAG, "Image Path: " + imagePath);
        // A null path from compressImage means the source could not be read; the user sees a
        // snackbar and nothing is uploaded.
        if (imagePath == null) {
            Utils.snackBar(activity, Restring.getString(activity, R.string.could_not_read_from_source_text),
                    rlAddImages, 0);
            return;
        }
        uploadCustomFieldImage(imagePath);
    }

    @Override
    public Constants.ActionEvent getStatus() {
        // Null or empty lists report NONE. Otherwise the loop stops at the first item still
        // processing and returns its event. If none is processing, the field reports
        // SUCCESSFULLY_UPLOADED.
        if (imagesList == null) {
            return Constants.ActionEvent.NONE;
        } else if (imagesList.isEmpty()) {
            return Constants.ActionEvent.NONE;
        } else {
            Constants.ActionEvent event = null;
            for (ImageListItem item : imagesList) {
                event = item.getEvent();
                if (event.isProcessing())
                    break;
            }
            if (event != null && event.isProcessing()) {
                return event;
            } else {
                return Constants.ActionEvent.SUCCESSFULLY_UPLOADED;
            }
        }
    }

    @Override
    public void reflect(CustomField customField) {
        this.customField = customField;
    }

    /**
     * The position comes from the adapter. Removing the last image hides the row and sets both
     * field values to an empty string rather than "[]". Otherwise the JSON is rebuilt from the
     * remaining items.
     */
    public void deleteImage(int position) {
        imagesList.remove(position);
        customFieldImageAdapter.notifyDataSetChanged();
        checkForImageUpload();
        if (imagesList.size() <= 0) {
            llImages.setVisibility(View.GONE);
            customField.setFleet_data("");
            customField.setData("");
        } else {
            updateCustomField();
        }
    }

    private void updateCustomField() {
        // Collects each item's server URL in list order; two items give a JSON array such as
        // ["u1","u2"], stored in both fleet data and data.
        ArrayList<String> imagesUrls = new ArrayList<>();
        for (ImageListItem item : imagesList) {
            imagesUrls.add(item.getServerUrl());
        }
        String json = new Gson().toJson(imagesUrls, new TypeToken<ArrayList<String>>() {
        }.getType());
        customField.setFleet_data(json);
        customField.setData(json);
    }
}
