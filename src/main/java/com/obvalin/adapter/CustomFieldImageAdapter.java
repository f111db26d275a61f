/*
 * Shows the images attached to one custom field as thumbnails in a horizontal list, with an upload
 * progress overlay and an optional delete button on each. Each thumbnail loads from the URL that
 * Utils.assign produces from the item's image URL and server URL. Tapping a thumbnail opens
 * AddImagesDialog over all images of the field, starting at the tapped one. Deletion follows the
 * same idle check, confirmation dialog and listener calls as the document list, including the
 * conditional-field index lookup done in the constructor.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.activities.EditTaskActivity;
import com.obvalin.appdata.Constants;
import com.obvalin.dialog.AddImagesDialog;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.listener.CustomViewListener;
import com.obvalin.model.CustomField;
import com.obvalin.model.ImageListItem;
import com.obvalin.model.Task;
import com.obvalin.utility.Log;
import com.obvalin.utility.PicassoUtils;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

public class CustomFieldImageAdapter extends RecyclerView.Adapter<CustomFieldImageAdapter.ViewHolder> {
    private String TAG = CustomFieldImageAdapter.class.getName();
    private boolean isEditTask = false;
    private Activity activity;
    private ArrayList<ImageListItem> imagesList;
    private Task task;
    private int childItemPosition;
    private int tempPosition = -1, parentItemPosition;
    private CustomViewListener customViewListener;
    private final CustomField customField;

    /**
     * The listener must also be an Activity, since it is cast to one; for conditional fields
     * tempPosition becomes this field's index within its parent's child item, or -1 if it is not
     * found.
     */
    public CustomFieldImageAdapter(CustomViewListener customViewListener, ArrayList<ImageListItem> listOfImages, CustomField customField, boolean isConditional) {
        this.imagesList = listOfImages;
        this.customViewListener = customViewListener;
        this.activity = (Activity) customViewListener;
        this.task = customViewListener.getCurrentTask();
        this.customField = customField;
        if (customViewListener instanceof EditTaskActivity) {
            this.isEditTask = true;
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        if (isConditional) {
            tempPosition = getConditionalItemPosition();
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.horizontal_scroll_image_item, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        ImageListItem imageListItem = imagesList.get(position);
        String url = Utils.assign(imageListItem.getImageUrl(), imageListItem.getServerUrl());
        // The overlay is visible only while the event is UPLOADING.
        holder.rlProgressBar.setVisibility(imageListItem.getEvent() == Constants.ActionEvent.UPLOADING ? View.VISIBLE : View.GONE);
        PicassoUtils.loadRoundedImage(url, holder.imgSnapshot);
        // The lambda captures the bind-time position, which the dialog uses as its starting image.
        holder.imgSnapshot.setOnClickListener(view -> viewImages(position));
        if (task.isEditable(customField, isEditTask))
            holder.llDeleteImage.setOnClickListener(view -> checkDeleteStatus(position));

        holder.llDeleteImage.setVisibility(task.isEditable(customField, isEditTask) ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return imagesList.size();
    }

    /**
     * Builds the URL and caption lists in the same order as imagesList, so the position passed to
     * the dialog points at the same image in both lists.
     */
    private void viewImages(int position) {
        ArrayList<String> urls = new ArrayList<>();
        ArrayList<String> captions = new ArrayList<>();
        for (ImageListItem item : imagesList) {
            urls.add(Utils.assign(item.getImageUrl(), item.getServerUrl()));
            captions.add(item.getCaption());
        }

        new AddImagesDialog.Builder(activity)
                .images(urls)
                .caption(captions)
                .title("Images")
                .position(position)
                .build().show();
    }

    /**
     * Function for delete image confirmation dialog
     */
    private void checkDeleteStatus(final int position) {

        ImageListItem imageListItem = imagesList.get(position);
        // Only idle items can be deleted. The positive action passes either the field's top-level
        // index or the parent, child and item indices, followed by the image's position.
        if (imageListItem.getEvent().isIdle()) {
            new OptionsDialog.Builder(activity)
                    .message(R.string.delete_this_image_text)
                    .listener(new OptionsDialog.Listener() {

                        @Override
                        public void performPositiveAction(int dialogId, Bundle optionalData) {
                            if (tempPosition == -1) {
                                int customFieldPosition = task.getFields().getCustom_field().indexOf(customField);
                                customViewListener.setCustomFieldPosition(customFieldPosition);
                                customViewListener.deleteCustomFieldImage(position);
                            } else {
                                customViewListener.setConditionalItemPosition(parentItemPosition, childItemPosition, tempPosition);
                                customViewListener.deleteConditionalCustomFieldImage(parentItemPosition, childItemPosition, tempPosition, position);
                            }

                            Log.e(TAG, "Position :: " + position);
                        }

                        @Override
                        public void performNegativeAction(int requestCode, Bundle optionalData) {
                            // Do Nothing here
                        }
                    })
                    .build().show();
        } else {
            // The event text loses its "..." before it is embedded; for an event message
            // "Uploading...", the result reads "Please wait: Uploading is in progress...".
            String message = "Please wait: " + imageListItem.getEvent().getMessage(activity).replace("...", "")
                    + " is in progress...";
            Utils.snackBar(activity, message, activity.getWindow().getDecorView(), 2);
        }
    }

    /**
     * Finds the parent field by a case-insensitive label match and the child item by its value,
     * keeping the last match found. It returns this field's index in that child's items, or -1
     * when nothing matches.
     */
    private int getConditionalItemPosition() {
        int childPosition = -1;

        for (int i = 0; i < task.getFields().getCustom_field().size(); i++) {
            CustomField mCustomField = task.getFields().getCustom_field().get(i);
            if (Utils.hasData(mCustomField.getChildItemList())) {
                if (customField.getParentLabel() != null && mCustomField.getLabel().equalsIgnoreCase(customField.getParentLabel())) {
                    parentItemPosition = i;
                    for (int j = 0; j < mCustomField.getChildItemList().size(); j++) {
                        if (!Utils.isEmpty(customField.getChildLabel()) && mCustomField.getChildItemList().get(j).getValue().equalsIgnoreCase(customField.getChildLabel())) {
                            childItemPosition = j;
                            childPosition = mCustomField.getChildItemList().get(j).getItems().indexOf(customField);
                        }
                    }
                }
            }
        }
        return childPosition;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private View snapshotView;
        private ImageView imgSnapshot;
        private RelativeLayout rlProgressBar;
        private LinearLayout llDeleteImage;

        ViewHolder(View view) {
            super(view);
            snapshotView = view;
            imgSnapshot = snapshotView.findViewById(R.id.imgSnapshot);
            rlProgressBar = snapshotView.findViewById(R.id.rlProgress);
            llDeleteImage = snapshotView.findViewById(R.id.llDeleteImage);
        }
    }
}
