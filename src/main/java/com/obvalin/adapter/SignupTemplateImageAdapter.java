/*
 * Shows a horizontal row of image thumbnails for one custom field on the verification screen. Each
 * row has an upload spinner and a delete control. Binding reads an ImageListItem, loads it as a
 * rounded image through PicassoUtils, and wires two taps: one opens a viewer dialog over every
 * image, the other asks to confirm a delete. A confirmed delete goes back to the
 * VerificationActivity as two calls, first the field's index in the signup template and then the
 * image's position. The adapter keeps the caller's list reference rather than a copy, so changes
 * made elsewhere show on the next bind.
 */
package com.obvalin.adapter;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.appdata.Constants;
import com.obvalin.dialog.AddImagesDialog;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.model.CustomField;
import com.obvalin.model.ImageListItem;
import com.obvalin.utility.PicassoUtils;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

public class SignupTemplateImageAdapter extends RecyclerView.Adapter<SignupTemplateImageAdapter.ViewHolder> {

    private final CustomField customField;
    private VerificationActivity activity;
    private ArrayList<ImageListItem> imagesList;

    public SignupTemplateImageAdapter(VerificationActivity activity, ArrayList<ImageListItem> imagesList, CustomField customField) {
        this.imagesList = imagesList;
        this.activity = activity;
        this.customField = customField;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.horizontal_scroll_image_item, parent, false);
        return new ViewHolder(v);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final int pos = position;
        ImageListItem imageListItem = imagesList.get(pos);
        String imagePath = Utils.assign(imageListItem.getImageUrl(), imageListItem.getServerUrl());

        // The spinner shows only while this item's event is UPLOADING; every other event hides it.
        holder.rlProgressBar.setVisibility(imageListItem.getEvent() == Constants.ActionEvent.UPLOADING ? View.VISIBLE : View.GONE);

        PicassoUtils.loadRoundedImage(imagePath, holder.imgSnapshot);
        // The tap opens the viewer at the position captured when this row was bound.
        holder.imgSnapshot.setOnClickListener(v -> {
            viewImages(pos);
        });
        // The delete control is hidden only for a read-only field; a null customField is treated
        // as editable.
        holder.llDeleteImage.setVisibility(customField != null && customField.isReadOnly() ? View.GONE : View.VISIBLE);
        holder.llDeleteImage.setOnClickListener(v -> {
            checkDeleteStatus(pos);
        });
    }

    @Override
    public int getItemCount() {
        return imagesList.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView imgSnapshot;
        private View snapshotView;
        private RelativeLayout rlProgressBar;
        private LinearLayout llDeleteImage;

        ViewHolder(View v) {
            super(v);
            snapshotView = v;
            imgSnapshot = (ImageView) snapshotView.findViewById(R.id.imgSnapshot);
            rlProgressBar = (RelativeLayout) snapshotView.findViewById(R.id.rlProgress);
            llDeleteImage = (LinearLayout) snapshotView.findViewById(R.id.llDeleteImage);
        }
    }

    /**
     * Collects getImageUrl of every item in list order, so the tapped position is also the
     * dialog's starting index. Server URLs are not used here.
     */
    private void viewImages(int position) {
        ArrayList<String> imgData = new ArrayList<>();
        for (ImageListItem item : imagesList) {
            imgData.add(item.getImageUrl());
        }
        AddImagesDialog dialog = new AddImagesDialog.Builder(activity)
                .images(imgData).title("Images").position(position)
                .build();
        dialog.show();
    }

    private void checkDeleteStatus(int position) {
        final int pos = position;
        ImageListItem imageListItem = imagesList.get(position);

        // Only an idle item can be deleted. A busy one (for example, still uploading) gets a
        // snackbar instead of the confirmation dialog.
        if (imageListItem.getEvent().isIdle()) {
            OptionsDialog dialog = new OptionsDialog.Builder(activity).message(R.string.delete_this_image_text).listener(new OptionsDialog.Listener() {
                @Override
                public void performPositiveAction(int dialogId, Bundle bundle) {
                    // The owning field's template index is set before the image position is
                    // passed, so the delete call comes after the activity knows which field it
                    // belongs to.
                    activity.setCustomFieldPosition(activity.getSignupTemplate().indexOf(customField));
                    activity.deleteCustomFieldImage(pos);
                }

                @Override
                public void performNegativeAction(int dialogId, Bundle bundle) {

                }
            }).build();
            dialog.show();
        } else {
            // Strips the event's trailing dots to build the sentence. For example, if getMessage
            // returned "Uploading...", the text becomes "Please wait: Uploading is in
            // progress...".
            String message = "Please wait: " + imageListItem.getEvent().getMessage(activity).replace("...", "") + " is in progress...";
            Utils.snackBar(activity, message, 2);
        }
    }

}
