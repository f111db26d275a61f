/*
 * Shows a document or image custom field: its label, a horizontal strip of attached files, an add
 * button, and an expiry date input for the "DocumentWithExpiry" type. render parses a JSON array
 * of paths from fleet data, or from data as a fallback, into ImageListItem rows shared with the
 * adapter. Tapping add records which field is active in the activity and opens a chooser or the
 * system content picker. The public entry points uploadCustomFieldDocAndImage and
 * compressAndSaveImageBitmap add a pending row and start an upload through AppManager. Every
 * change to the list is serialised back into both fleet data and data, and the expiry row and add
 * button are recomputed.
 */
package com.obvalin.customview;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.R;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.adapter.SignupTemplateDocumentAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.fragment.picker.DatePickerFragment;
import com.obvalin.listener.AWSUploadListener;
import com.obvalin.model.CustomField;
import com.obvalin.model.ImageListItem;
import com.obvalin.plugin.MaterialEditText;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.ImageUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class SignupTemplateDocumentView implements CustomField.Listener, DatePickerDialog.OnDateSetListener {

    private final String TAG = SignupTemplateDocumentView.class.getSimpleName();

    private VerificationActivity activity;
    /**
     * Shows the expiry-type chooser and supplies the compressed file used by
     * compressAndSaveImageBitmap.
     */
    public ImageUtils imageUtils;
    private View view;

    private TextView tvCustomFieldLabel;
    private RelativeLayout rlAddImages;
    private LinearLayout llImages,llexpiryDate;
    private MaterialEditText etExpiryDate;
    private RecyclerView rvAddedImages;
    private View vDocumentDeparator;

    private SignupTemplateDocumentAdapter signupTemplateDocumentAdapter;
    private CustomField customField;
    private Locale mLocale;
    private int retryUploadDoc;

    public static final int PERM_CAMERA = 201;
    public static final int PERM_READ_FILE = 202;
    public static final int PERM_OPEN_GALLERY = 203;
    public static final int PERM_SAVE_BITMAP = 204;

    /**
     * All zero until a date is picked; month is zero-based as DatePicker reports it, so January is
     * 0.
     */
    private int year = 0, month = 0, day = 0;

    public SignupTemplateDocumentView(Context context) {
        activity = (VerificationActivity) context;

        // Casting a null context gives null; the constructor then returns with view uninflated, so
        // getItemView returns null.
        if (activity == null) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater)
                activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.layout_signup_template_document, null);
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel);
        rlAddImages = view.findViewById(R.id.rlAddImages);
        llImages = view.findViewById(R.id.llImages);
        rvAddedImages = view.findViewById(R.id.rvImages);

        llexpiryDate = view.findViewById(R.id.llExpiryDate);
        etExpiryDate = view.findViewById(R.id.etExpiryDate);

        vDocumentDeparator = view.findViewById(R.id.vDocumentSeparator);
        mLocale = Dependencies.getLocale(activity);

        rvAddedImages.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        // Initialised here so upload and delete calls work before render; render replaces the list
        // with a new one.
        imagesList = new ArrayList<>();

        imageUtils = new ImageUtils(activity);
        Utils.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rlAddImages:
                        Utils.hideSoftKeyboard(activity, tvCustomFieldLabel);
                        retryUploadDoc = 0;
                        //Storing which custom field was clicked last time
                        activity.setCustomFieldPosition(activity.getSignupTemplate().indexOf(customField));

                        // Expiry-type fields also need the camera permission for the chooser;
                        // other types go straight to the system picker with any MIME type. Neither
                        // path is launched unless the permission helper returns true.
                        if(isDocTypeExpiry()){
                            if (checkPermissionWithCamera()) {
                                imageUtils.showDocumentTypeExpiryChooserDialog(546+1);
                            }
                        }else {
                            if (checkPermission()) {
                                Intent getPictureFromGallery = new Intent(Intent.ACTION_GET_CONTENT);
                                getPictureFromGallery.setType("*/*");
                                getPictureFromGallery.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                                // Uses request code 546, so the chosen file comes back through the
                                // activity's onActivityResult.
                                activity.startActivityForResult(getPictureFromGallery, 546);
                            }
                        }
                        break;
                    case R.id.llExpiryDate:
                    case R.id.etExpiryDate:
                        openDatePicker();
                        break;
                }
            }
        }, rlAddImages,llexpiryDate,etExpiryDate);
    }

    /**
     * The current time is passed as the minimum date, and a previously chosen date is preselected.
     */
    private void openDatePicker() {
        DatePickerFragment datePicker = new DatePickerFragment();
        datePicker.setListener(this);
        datePicker.setMinDate(System.currentTimeMillis());

        // month is checked with >= 0 because January is 0; year and day must be positive, so the
        // all-zero initial state skips preselection.
        if (year > 0 && month >= 0 && day > 0){
            datePicker.setDay(day);
            datePicker.setMonth(month);
            datePicker.setYear(year);
        }
        datePicker.show(activity.getSupportFragmentManager(), TAG);
    }


    /**
     * Requests both storage permissions with request code 9; returns the helper's answer about
     * whether they are already granted.
     */
    private boolean checkPermission() {
        String[] permission = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        return AppManager.getInstance().askUserToGrantPermission(activity,
                permission, null, 9);
    }

    private boolean checkPermissionWithCamera() {
        String[] permission = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
        };
        return AppManager.getInstance().askUserToGrantPermission(activity,
                permission, null, 9);
    }

    @Override
    public View render(CustomField customField) {
        this.customField = customField;
        customField.setListener(this);

        String jsonData;
        // A fleet data value of null, "" or "[]" falls back to data. Example: fleet data "[]" and
        // data ["a.jpg"] gives one row for a.jpg.
        if(this.customField.getFleet_data() == null || this.customField.getFleet_data().isEmpty()
                || this.customField.getFleet_data().equalsIgnoreCase("[]")){
            jsonData = this.customField.getData();
        }else {
            jsonData = this.customField.getFleet_data();
        }
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(customField.getLabelName(activity));
        if (this.customField.isMandatory()) {
            int start = builder.length();
            builder.append("*");
            int end = builder.length();
            builder.setSpan(new ForegroundColorSpan(Color.RED), start,
                    end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tvCustomFieldLabel.setText(builder);
        ArrayList<String> imagesListTemp = null;
        // When the stored text is not a JSON array, for example a bare path such as docs/a.pdf,
        // Gson throws and the raw text becomes a single-item list. A null string makes Gson return
        // null, which the loop below skips.
        try {
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<String>>() {
            }.getType();
            imagesListTemp = gson.fromJson(jsonData, type);
        } catch (Exception e) {
            imagesListTemp = new ArrayList<>();
            imagesListTemp.add(jsonData);
        }
        Log.e(TAG, "fleet_data: "+jsonData);
        imagesList = new ArrayList<>();
        if (imagesListTemp != null) {
            for (String job_image : imagesListTemp) {
                // Stored entries use the same path as local and server URL and start in the
                // LOADING state.
                ImageListItem imageListItem = new ImageListItem(job_image);
                imageListItem.setServerUrl(job_image);
                imageListItem.setEvent(Constants.ActionEvent.LOADING);
                imagesList.add(imageListItem);
            }
        }
        // The adapter is created only when rows exist; otherwise the first upload creates it.
        if (imagesList.size() > 0) {
            llImages.setVisibility(View.VISIBLE);
            signupTemplateDocumentAdapter = new SignupTemplateDocumentAdapter(activity, imagesList, this.customField);
            rvAddedImages.setAdapter(signupTemplateDocumentAdapter);
        }
        checkForImageUpload();

        // A read-only field hides the add button and disables the expiry inputs; otherwise the add
        // button keeps the visibility checkForImageUpload just set.
        if (customField.isReadOnly()) {
            rlAddImages.setVisibility(View.GONE);
            vDocumentDeparator.setVisibility(View.VISIBLE);
            etExpiryDate.setEnabled(false);
            llexpiryDate.setEnabled(false);
        } else {
            etExpiryDate.setEnabled(true);
            llexpiryDate.setEnabled(true);
        }
        checkExpiryVisibility();
        return view;
    }

    @Override
    public Constants.ActionEvent getStatus() {
        // No rows reports NONE.
        if (imagesList == null || imagesList.isEmpty()) {
            return Constants.ActionEvent.NONE;
        }
        // The first item still processing decides the status
        Constants.ActionEvent event = null;
        // The loop stops at the first processing item; otherwise event ends as the last item's
        // state. Example: if only the second of three items is processing, its event is returned;
        // if none is, SUCCESSFULLY_UPLOADED is returned whatever their states are.
        for (ImageListItem item : imagesList) {
            event = item.getEvent();
            if (event.isProcessing()) {
                break;
            }
        }
        if (event != null && event.isProcessing()) {
            return event;
        }
        return Constants.ActionEvent.SUCCESSFULLY_UPLOADED;
    }

    @Override
    public View getItemView() {
        return this.view;
    }

    @Override
    public Object getView() {
        return this;
    }

    /**
     * isDocument picks the upload folder name: "task_docs" for documents, "task_images" otherwise.
     */
    public void uploadCustomFieldDocAndImage(String path, boolean isDocument) {
        final ImageListItem imageListItem = new ImageListItem(path);
        imageListItem.setEvent(Constants.ActionEvent.UPLOADING);
        // An empty list drops the old adapter so a new one is attached below instead of notifying
        // a stale one.
        if (imagesList.size() == 0) {
            signupTemplateDocumentAdapter = null;
        }
        imagesList.add(imageListItem);
        llImages.setVisibility(View.VISIBLE);
        final String URL = imageListItem.getImageUrl();
        new File(URL);

        if (signupTemplateDocumentAdapter != null) {
            signupTemplateDocumentAdapter.notifyItemInserted(imagesList.size() - 1);
            rvAddedImages.smoothScrollToPosition(imagesList.size());
            checkForImageUpload();
        } else {
            signupTemplateDocumentAdapter = new SignupTemplateDocumentAdapter(activity, imagesList, customField);
            rvAddedImages.setAdapter(signupTemplateDocumentAdapter);
        }
        // Writes the list back before the upload finishes, so the field already holds an entry for
        // the pending row.
        updateCustomField();
        AppManager.getInstance().updateImage(activity, path, isDocument ? "task_docs" : "task_images",
                new AWSUploadListener() {
                    @Override
                    public void onUploaded(String finalImagePath) {
                        imageListItem.setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
                        checkForImageUpload();
                        customField.setNeedsUpdate(false);
                        imageListItem.setServerUrl(finalImagePath);
                        int index = imagesList.indexOf(imageListItem);
                        if (index >= 0) {
                            signupTemplateDocumentAdapter.notifyItemChanged(index);
                        }
                        updateCustomField();
                    }

                    @Override
                    public void onError(String error) {
                        Utils.snackBar(activity, error);
                        imagesList.remove(imageListItem);
                        signupTemplateDocumentAdapter.notifyDataSetChanged();
                        if (imagesList.size() > 0) {
                            llImages.setVisibility(View.VISIBLE);
                        } else {
                            llImages.setVisibility(View.GONE);
                        }
                        checkForImageUpload();
                        updateCustomField();
                    }
                });
    }

    private void checkForImageUpload() {
        // The add button hides once 6 or more files are attached. Example: with 5 it stays
        // visible; the sixth upload hides it.
        rlAddImages.setVisibility(imagesList.size() >= 6 ? View.GONE : View.VISIBLE);
    }

    /**
     * Shared by reference with the adapter, so every change here must be followed by an adapter
     * notification.
     */
    private ArrayList<ImageListItem> imagesList;

    /**
     * position must be a valid index. Removing the last file clears fleet data, data and the
     * expiry date, so an empty field keeps no stale date; otherwise the remaining rows are written
     * back.
     */
    public void deleteImage(int position) {
        imagesList.remove(position);
        signupTemplateDocumentAdapter.notifyDataSetChanged();
        checkForImageUpload();
        if (imagesList.size() <= 0) {
            llImages.setVisibility(View.GONE);
            customField.setFleet_data("");
            customField.setData("");
            etExpiryDate.setText("");
            customField.setExpiry_date("");
            checkExpiryVisibility();
        } else {
            updateCustomField();
        }
    }

    /**
     * Stores the same JSON in fleet data and data. Example: rows with server URLs a.jpg and b.pdf
     * give ["a.jpg","b.pdf"] in both.
     */
    private void updateCustomField() {
        ArrayList<String> temp = new ArrayList<>();
        for (ImageListItem item : imagesList) {
            temp.add(item.getServerUrl());
        }
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<String>>() {
        }.getType();
        String data = gson.toJson(temp, type);
        customField.setFleet_data(data);
        customField.setData(data);
        checkExpiryVisibility();
    }

    private void checkExpiryVisibility() {
        // The expiry row appears only for the "DocumentWithExpiry" type with at least one file,
        // and hides when the field is read-only and no date is filled; the separator is shown only
        // when the expiry row is not.
        if (customField.getData_type().equalsIgnoreCase("DocumentWithExpiry") && Utils.hasData(imagesList)) {
            if (!Utils.isEmpty(customField.getExpiry_date())) {
                etExpiryDate.setText(customField.getExpiry_date());
            }
            llexpiryDate.setVisibility(Utils.isEmpty(etExpiryDate) && customField.isReadOnly() ? View.GONE : View.VISIBLE);
            vDocumentDeparator.setVisibility(View.GONE);
        }else{
            llexpiryDate.setVisibility(View.GONE);
            vDocumentDeparator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Calendar.set also takes a zero-based month, so no offset is added. Example: 2030, 0, 15 is
     * formatted with pattern yyyy/MM/dd as 2030/01/15 and written to both the input and the field.
     */
    private void setDateVariables(int year, int monthOfYear, int dayOfMonth) {

        this.year = year;
        this.month = monthOfYear;
        this.day = dayOfMonth;

        Calendar calendar = Calendar.getInstance();
        Log.i("Year", "==" + this.year + "===" + calendar.get(Calendar.YEAR));
        Log.i("month", "==" + this.month + "===" + calendar.get(Calendar.MONTH));
        Log.i("day", "==" + this.day + "===" + calendar.get(Calendar.DAY_OF_MONTH));

        calendar.set(this.year, this.month, this.day);
        String formattedDate = DateUtils.getInstance().getFormattedDate(calendar.getTime(),"yyyy/MM/dd");
        etExpiryDate.setText(formattedDate);
        customField.setExpiry_date(formattedDate);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        setDateVariables(year, month, dayOfMonth);
    }

    @Override
    public void reflect(CustomField customField) {
        // Swaps the field reference without re-rendering, so later writes go to the new object
        // while the shown rows stay as they are.
        this.customField = customField;
    }

    public boolean isDocTypeExpiry(){
        return customField.getData_type().equalsIgnoreCase("DocumentWithExpiry");
    }


    /**
     * A null compressed path shows the could_not_read_from_source_text message and uploads
     * nothing; otherwise the file is uploaded as an image, not a document.
     */
    public void compressAndSaveImageBitmap() {

        final String filePath = imageUtils.compressImage();
        Log.e(TAG, "Image Path: " + filePath);
        if (filePath == null) {
            Utils.snackBar(activity, Restring.getString(activity, R.string.could_not_read_from_source_text), 0);
            return;
        }

        uploadCustomFieldDocAndImage(filePath, false);
    }
}
