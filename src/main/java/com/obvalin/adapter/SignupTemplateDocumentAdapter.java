/*
 * Lists the documents attached to a sign-up template custom field, showing an image thumbnail or a
 * file-type icon, the file name, an upload overlay and a delete control. onBindViewHolder takes
 * one address string per item and picks the icon from its extension. A tap opens a local file in a
 * viewer app if the file exists, and otherwise opens the string as a web URL. Delete goes through
 * checkDeleteStatus, which refuses while the item's event is not idle and otherwise asks for
 * confirmation before passing the field and position to VerificationActivity.
 * refreshAdapterDataSet replaces the list contents in place.
 */
package com.obvalin.adapter;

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
import com.obvalin.activities.VerificationActivity;
import com.obvalin.appdata.Constants;
import com.obvalin.dialog.AddImagesDialog;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.model.CustomField;
import com.obvalin.model.ImageListItem;
import com.obvalin.utility.Log;
import com.obvalin.utility.PicassoUtils;
import com.obvalin.utility.Utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

public class SignupTemplateDocumentAdapter extends RecyclerView.Adapter<SignupTemplateDocumentAdapter.ViewHolder> {

    private ArrayList<ImageListItem> imagesList;
    private final String TAG = SignupTemplateDocumentAdapter.class.getName();
    private com.obvalin.activities.VerificationActivity activity;
    /**
     * customField may be null; the read-only check below tests for null before using it.
     */
    private final CustomField customField;


    public SignupTemplateDocumentAdapter(com.obvalin.activities.VerificationActivity activity, ArrayList<ImageListItem> imagesList, CustomField customField) {
        this.imagesList = imagesList;
        this.activity = activity;
        this.customField = customField;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View imageSnapshot = LayoutInflater.from(parent.getContext()).inflate(R.layout.horizontal_scroll_document_item, parent, false);
        return new ViewHolder(imageSnapshot);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        ImageListItem listItem = imagesList.get(holder.getAdapterPosition());
        // documentUrl may be a local path or a server address; every later check, for the icon,
        // the name and the open action, uses this one string.
        final String documentUrl = Utils.assign(listItem.getImageUrl(), listItem.getServerUrl());
        // The progress overlay is shown only while the item's event is UPLOADING and is hidden for
        // every other event.
        holder.rlProgressBar.setVisibility(listItem.getEvent() == Constants.ActionEvent.UPLOADING ? View.VISIBLE : View.GONE);

        // The placeholder is set first so a recycled row does not keep the previous row's picture
        // while Picasso loads.
        holder.imgSnapshot.setImageResource(R.mipmap.image_placeholder);
        // The extension checks are case-sensitive and look only at the very end of the string, so
        // "report.PDF" or an address ending in a query string falls through to the placeholder.
        // ".doc" does not match ".docx", so the order of these branches does not matter.
        if (documentUrl.endsWith(".jpeg") || documentUrl.endsWith(".jpg") || documentUrl.endsWith(".png")) {
            PicassoUtils.loadRoundedImage(documentUrl, holder.imgSnapshot);
        } else if (documentUrl.endsWith(".pdf")) {
            holder.imgSnapshot.setImageResource(R.drawable.ic_doc_pdf);
        } else if (documentUrl.endsWith(".csv")) {
            holder.imgSnapshot.setImageResource(R.drawable.ic_doc_csv);
        } else if (documentUrl.endsWith(".doc")) {
            holder.imgSnapshot.setImageResource(R.drawable.ic_doc_doc);
        } else if (documentUrl.endsWith(".docx")) {
            holder.imgSnapshot.setImageResource(R.drawable.ic_doc_docx);
        } else if (documentUrl.endsWith(".ppt")) {
            holder.imgSnapshot.setImageResource(R.drawable.ic_doc_ppt);
        } else if (documentUrl.endsWith(".pptx")) {
            holder.imgSnapshot.setImageResource(R.drawable.ic_doc_pptx);
        } else if (documentUrl.endsWith(".xls")) {
            holder.imgSnapshot.setImageResource(R.drawable.ic_doc_xls);
        } else if (documentUrl.endsWith(".xlsx")) {
            holder.imgSnapshot.setImageResource(R.drawable.ic_doc_xlsx);
        } else if (documentUrl.endsWith(".txt")) {
            holder.imgSnapshot.setImageResource(R.drawable.ic_doc_txt);
        } else {
            holder.imgSnapshot.setImageResource(R.mipmap.image_placeholder);
        }
        // The name is the text after the last slash, so "/storage/docs/report.pdf" gives
        // "report.pdf"; an address without a slash leaves tvName as it was.
        if (!documentUrl.isEmpty() && documentUrl.contains("/")) {
            String documentName = documentUrl.substring(documentUrl.lastIndexOf("/") + 1);
            Log.e(TAG, documentName);
            holder.tvName.setText(documentName);
        }

        holder.imgSnapshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // Whether the path exists on the device decides between the local viewer
                    // branch and the web URL branch.
                    File file = new File(documentUrl);
                    if (file.exists()) {

                        MimeTypeMap mime = MimeTypeMap.getSingleton();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The MIME type comes from the extension; an unknown extension gives null,
                        // and the chooser then gets no type.
                        String type = mime.getMimeTypeFromExtension(Utils.fileExt(documentUrl));

                        try {
                            if (Build.VERSION.SDK_INT >= 24) {
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.setDataAndType(FileProvider.getUriForFile(activity, "com.supervisorapp.agent.provider", file), type);
                            } else {
                                intent.setDataAndType(Uri.fromFile(file), type);
                            }
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(activity, "No application to view this type of file.", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        // new URL and toURI check the address syntax; either failure reaches one
                        // of the catch blocks below, which both show the same toast.
                        URL url = new URL(documentUrl);
                        Uri uri = Uri.parse(url.toURI().toString());
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));
                        activity.startActivity(intent);
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    Toast.makeText(activity, "Unable to open this document.", Toast.LENGTH_SHORT).show();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    Toast.makeText(activity, "Unable to open this document.", Toast.LENGTH_SHORT).show();
                }

            }
        });

        // The delete control is hidden only when the field exists and is read-only; otherwise it
        // is shown, which also resets recycled rows.
        if (customField != null && customField.isReadOnly()) {
            holder.llDeleteImage.setVisibility(View.GONE);
        } else {
            holder.llDeleteImage.setVisibility(View.VISIBLE);
        }

        holder.llDeleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position captured at bind time is the one passed on for deletion.
                checkDeleteStatus(position);
            }
        });

    }


    @Override
    public int getItemCount() {
        return imagesList.size();
    }

    /**
     * Builds a list of each item's getImageUrl(), ignoring the server URL, and opens the viewer at
     * the given index.
     */
    private void viewImages(int position) {
        ArrayList<String> imagesList = new ArrayList<>();
        for (ImageListItem imageListItem : this.imagesList) {
            imagesList.add(imageListItem.getImageUrl());
        }
        new AddImagesDialog.Builder(activity)
                .images(imagesList)
                .title("Images")
                .position(position)
                .build()
                .show();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView imgSnapshot;
        private View snapshotView;
        private RelativeLayout rlProgressBar;
        private LinearLayout llDeleteImage;
        private TextView tvName;

        ViewHolder(View view) {
            super(view);
            this.snapshotView = view;
            tvName = (TextView) view.findViewById(R.id.tvName);
            imgSnapshot = (ImageView) view.findViewById(R.id.imgSnapshot);
            // The progress overlay and the delete control are looked up from the row's root view,
            // the same view as snapshotView.
            rlProgressBar = (RelativeLayout) snapshotView.findViewById(R.id.rlProgress);
            llDeleteImage = (LinearLayout) snapshotView.findViewById(R.id.llDeleteImage);
        }
    }

    private void checkDeleteStatus(final int position) {
        ImageListItem imageListItem = imagesList.get(position);
        // Deletion is refused while any non-idle event is running; the event message loses its
        // "..." and is wrapped, so a message such as "Uploading..." becomes "Please wait:
        // Uploading is in progress...".
        if (!imageListItem.getEvent().isIdle()) {
            String message = "Please wait: " + imageListItem.getEvent().getMessage(activity).replace("...", "") + " is in progress...";
            Utils.snackBar(activity, message, 2);
        } else {
            switch (imageListItem.getEvent()) {

                // Every idle event reaches this branch, which asks for confirmation before
                // deleting.
                default:
                    new OptionsDialog.Builder(activity)
                            .message(R.string.delete_this_document_text)
                            .listener(new OptionsDialog.Listener() {
                                @Override
                                public void performPositiveAction(int requestCode, Bundle bundle) {

                                    // The activity is first given this field's index in the
                                    // sign-up template, found by indexOf, so that
                                    // deleteCustomFieldDocument acts on the right field's document
                                    // list.
                                    activity.setCustomFieldPosition(activity.getSignupTemplate().indexOf(customField));
                                    activity.deleteCustomFieldDocument(position);
                                }

                                @Override
                                public void performNegativeAction(int requestCode, Bundle bundle) {
                                }
                            })
                            .build()
                            .show();

                    break;
            }
        }
    }

    /**
     * The same list object is kept and refilled, so anything else holding it sees the new
     * contents; notifyDataSetChanged then rebinds every row.
     */
    public void refreshAdapterDataSet(ArrayList<ImageListItem> imagesList) {
        this.imagesList.clear();
        this.imagesList.addAll(imagesList);
        notifyDataSetChanged();
    }

}
