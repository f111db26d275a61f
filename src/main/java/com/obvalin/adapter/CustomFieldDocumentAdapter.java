/*
 * Shows the documents attached to one custom field as cards in a horizontal list, each with a file
 * name, a type icon or image thumbnail, an upload progress overlay and an optional delete button.
 * Binding takes the name and MIME type from a caption of the form path&&name&&type, or else from
 * the extension of the item's URL, and maps that type to a drawable. Tapping a card opens the
 * local file through a content URI when the file exists, and otherwise hands the remote URL to an
 * external viewer. Deletion is confirmed in a dialog and passed to the CustomViewListener, which
 * must also be the hosting Activity. For conditional fields, the constructor first works out the
 * parent, child and item indices that the delete call reports.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.activities.EditTaskActivity;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.listener.CustomViewListener;
import com.obvalin.model.CustomField;
import com.obvalin.model.ImageListItem;
import com.obvalin.model.Task;
import com.obvalin.utility.Log;
import com.obvalin.utility.PicassoUtils;
import com.obvalin.utility.Utils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

public class CustomFieldDocumentAdapter extends RecyclerView.Adapter<CustomFieldDocumentAdapter.ViewHolder> {
    private String TAG = CustomFieldDocumentAdapter.class.getName();
    /**
     * True only when the listener is an EditTaskActivity; passed to Task.isEditable to decide
     * whether the delete button is shown and wired.
     */
    private boolean isEditTask = false;
    private Activity activity;
    private ArrayList<ImageListItem> mDocumentsList;
    private int childItemPosition;
    private Task task;
    /**
     * tempPosition stays -1 for non-conditional fields, and -1 selects the plain custom-field
     * delete path; for conditional fields all three indices are filled by
     * getConditionalItemPosition.
     */
    private int tempPosition = -1, parentItemPosition;
    private CustomViewListener customViewListener;
    private final CustomField customField;

    /**
     * The listener must be an Activity as well, otherwise the cast below throws
     * ClassCastException; the task is read once here and the same reference is used by every later
     * bind and delete.
     */
    public CustomFieldDocumentAdapter(CustomViewListener customViewListener, ArrayList<ImageListItem> listOfImages, CustomField customField, boolean isConditional) {
        this.mDocumentsList = listOfImages;
        this.activity = (Activity) customViewListener;
        this.customViewListener = customViewListener;
        this.task = customViewListener.getCurrentTask();
        this.customField = customField;
        if (customViewListener instanceof EditTaskActivity) {
            this.isEditTask = true;
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // If the field cannot be found under its parent's child item, getConditionalItemPosition
        // returns -1, so deletion falls back to the non-conditional path.
        if (isConditional) {
            tempPosition = getConditionalItemPosition();
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.horizontal_scroll_document_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final ImageListItem imageListItem = mDocumentsList.get(position);
        String url = imageListItem.getImageUrl();
        String type = "";
        // The overlay shows only while the item's event is UPLOADING; its visibility also decides
        // below whether the name text is updated.
        holder.rlProgressBar.setVisibility(imageListItem.getEvent() == Constants.ActionEvent.UPLOADING ? View.VISIBLE : View.GONE);
        String imageFileName = "";
        // The caption must hold at least three &&-separated parts (path, name, MIME type),
        // otherwise indexing throws; for example "/files/a.pdf&&a.pdf&&application/pdf" gives the
        // name "a.pdf" and the type "application/pdf".
        if (imageListItem.getCaptionText() != null && !imageListItem.getCaptionText().isEmpty()) {
            String[] words = imageListItem.getCaptionText().split("&&");
            imageFileName = words[1];
            type = words[2];
        } else if (imageListItem.getImageUrl() != null && !imageListItem.getImageUrl().isEmpty()) {
            String ext = Utils.fileExt(imageListItem.getImageUrl());
            MimeTypeMap mta = MimeTypeMap.getSingleton();
            // getMimeTypeFromExtension returns null for an unknown extension, which leads to the
            // placeholder branch further down.
            type = mta.getMimeTypeFromExtension(ext);
        }
        Log.e(TAG, imageFileName);

        // While uploading, or when the URL has no slash, tvName is left untouched and so keeps
        // whatever text the recycled holder last showed.
        if (holder.rlProgressBar.getVisibility() != View.VISIBLE) {
            if (!imageFileName.isEmpty()) {
                holder.tvName.setText(imageFileName);
            } else {
                String fileUrl = imageListItem.getImageUrl();
                if (fileUrl != null && !fileUrl.isEmpty()) {
                    String urlFile = null;
                    if (fileUrl.contains("/") && fileUrl.lastIndexOf("/") > -1) {
                        // The name is the text after the last slash, so ".../docs/plan.docx" is
                        // shown as "plan.docx".
                        urlFile = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
                        holder.tvName.setText(urlFile);
                    }
                }
            }
        }

        // The MIME string is first reduced to a constant and then mapped to a drawable. The three
        // image types share the thumbnail path, and both CSV spellings share one icon.
        int typeConstant;
        // Clears any thumbnail left by a recycled holder; the icons are set as the background, so
        // a stale foreground image would otherwise cover them.
        holder.imgSnapshot.setImageDrawable(null);
        if (type != null) {
                switch (type) {
                    case "image/png":
                        typeConstant = 0;
                        break;
                    case "image/pjpeg":
                        typeConstant = 1;
                        break;
                    case "image/jpeg":
                        typeConstant = 2;
                        break;
                    case "application/pdf":
                        typeConstant = 3;
                        break;
                    case "text/csv":
                        typeConstant = 4;
                        break;
                    case "text/comma-separated-values":
                        typeConstant = 5;
                        break;
                    case "application/msword":
                        typeConstant = 6;
                        break;
                    case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
                        typeConstant = 7;
                        break;
                    case "application/vnd.ms-powerpoint":
                        typeConstant = 8;
                        break;
                    case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
                        typeConstant = 9;
                        break;
                    case "application/vnd.ms-excel":
                        typeConstant = 10;
                        break;
                    case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
                        typeConstant = 11;
                        break;
                    case "text/plain":
                        typeConstant = 12;
                        break;
                    default:
                        typeConstant = -1;
                        break;
                }

                switch (typeConstant) {
                    case 0:
                    case 1:
                    case 2:
                        // Thumbnails load from getImageUrl, not from the caption's local path.
                        PicassoUtils.loadRoundedImage(url, holder.imgSnapshot);
                        break;

                    case 3:
                        holder.imgSnapshot.setBackgroundResource(R.drawable.ic_doc_pdf);
                        break;
                    case 4:
                    case 5:
                        holder.imgSnapshot.setBackgroundResource(R.drawable.ic_doc_csv);
                        break;
                    case 6:
                        holder.imgSnapshot.setBackgroundResource(R.drawable.ic_doc_doc);
                        break;
                    case 7:
                        holder.imgSnapshot.setBackgroundResource(R.drawable.ic_doc_docx);
                        break;
                    case 8:
                        holder.imgSnapshot.setBackgroundResource(R.drawable.ic_doc_ppt);
                        break;
                    case 9:
                        holder.imgSnapshot.setBackgroundResource(R.drawable.ic_doc_pptx);
                        break;
                    case 10:
                        holder.imgSnapshot.setBackgroundResource(R.drawable.ic_doc_xls);
                        break;
                    case 11:
                        holder.imgSnapshot.setBackgroundResource(R.drawable.ic_doc_xlsx);
                        break;
                    case 12:
                        holder.imgSnapshot.setBackgroundResource(R.drawable.ic_doc_txt);
                        break;
                    default:
                        holder.imgSnapshot.setBackgroundResource(R.mipmap.image_placeholder);
                }

        } else {
            // A null type, which comes from an unknown extension or from an item with neither
            // caption nor URL, shows the placeholder.
            holder.imgSnapshot.setBackgroundResource(R.mipmap.image_placeholder);
        }

        // The click looks the item up again by the position captured when the holder was bound.
        holder.imgSnapshot.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                try {
                    String filePath;
                    // With a caption, its first &&-part is taken as the local path; otherwise the
                    // URL itself is tried as a path, which only matches when the URL is a local
                    // file path.
                    if (mDocumentsList.get(position).getCaptionText() != null)
                        filePath = mDocumentsList.get(position).getCaptionText().split("&&")[0];
                    else
                        filePath = mDocumentsList.get(position).getImageUrl();

                    File file = new File(filePath);
                    // will return true if the file actually exists locally,
                    // then it opens internally
                    if (file.exists()) {
                        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                        Intent intention = new Intent(Intent.ACTION_VIEW);
                        // Here we are Extracting the actual extension of the requested file
                        String ext = Utils.fileExt(filePath);
                        // Here we are getting the mimetype of the above extracted extension
                        String mimeType = mimeTypeMap.getMimeTypeFromExtension(ext);
                        // then we can open the file in app based on the extension and its
                        // mime type
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Uri uriFile;
                                intention.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // The authority must match a provider declared in the manifest,
                                // and the file must lie under its configured paths; otherwise
                                // getUriForFile throws IllegalArgumentException, which the outer
                                // catch turns into the "Unable to open" toast.
                                uriFile = FileProvider.getUriForFile(activity, "com.supervisorapp.agent.provider", file);
                                intention.setDataAndType(uriFile, mimeType);
                            } else {
                                intention.setDataAndType(Uri.fromFile(file), mimeType);
                            }
                            activity.startActivity(intention);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(activity, "No application to view this type of file.", Toast.LENGTH_SHORT).show();
                        }
                    } else {//otherwise open the remote URL externally
                        // Parsing through URL and then URI fails with an exception for malformed
                        // or relative addresses; the outer catch reports this as a toast.
                        Uri uri = Uri.parse(new URL(mDocumentsList.get(position).getImageUrl()).toURI().toString());
                        Intent i = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(uri.toString()));
                        activity.startActivity(i);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity, "Unable to open this file.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The listener is attached only when the field is editable; otherwise the button is also
        // hidden on the next line.
        if (task.isEditable(customField, isEditTask))
            holder.llDeleteImage.setOnClickListener(view -> checkDeleteStatus(position));

        holder.llDeleteImage.setVisibility(task.isEditable(customField, isEditTask) ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return mDocumentsList.size();
    }


    /**
     * Function for delete document confirmation dialog
     */
    private void checkDeleteStatus(final int position) {
        ImageListItem imageListItem = mDocumentsList.get(position);
        if (imageListItem.getEvent().isIdle()) {
            new OptionsDialog.Builder(activity)
                    .message(R.string.delete_this_document_text)
                    .listener(new OptionsDialog.Listener() {

                        @Override
                        public void performPositiveAction(int dialogId, Bundle optionalData) {
                            if (tempPosition == -1) {
                                // indexOf relies on CustomField equality and gives -1 if the field
                                // is not in the task's top-level list.
                                int fieldPosition = task.getFields().getCustom_field().indexOf(customField);
                                customViewListener.setCustomFieldPosition(fieldPosition);
                                customViewListener.deleteCustomFieldDocument(position);
                            } else {
                                customViewListener.setConditionalItemPosition(parentItemPosition, childItemPosition, tempPosition);
                                customViewListener.deleteConditionalCustomFieldDocument(parentItemPosition, childItemPosition, tempPosition, position);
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
            imageListItem.getEvent().getMessage(activity).replace("...", "");
            // Shown for any non-idle event, not only uploads.
            String message = Restring.getString(activity, R.string.please_wait_while_uploading_document_text);
            Utils.snackBar(activity, message, activity.getWindow().getDecorView(), 2);
        }
    }

    /**
     * Scans the task's fields for one that has child items and whose label matches this field's
     * parent label, ignoring case, and records its index. Within it, it finds the child item whose
     * value matches this field's child label, records that index, and returns this field's index
     * among that child's items. Later matches overwrite earlier ones, and the result is -1 when
     * nothing matches; in that case parentItemPosition and childItemPosition are not used.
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

    /**
     * Looks up the card's views once, so binding does not repeat the findViewById calls.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private View snapshotView;
        private ImageView imgSnapshot;
        private RelativeLayout rlProgressBar;
        private LinearLayout llDeleteImage;
        private TextView tvName;

        ViewHolder(View view) {
            super(view);
            snapshotView = view;
            imgSnapshot = snapshotView.findViewById(R.id.imgSnapshot);
            rlProgressBar = snapshotView.findViewById(R.id.rlProgress);
            llDeleteImage = snapshotView.findViewById(R.id.llDeleteImage);
            tvName = snapshotView.findViewById(R.id.tvName);
        }
    }
}
