/*
 * Builds and drives one document-upload row for a Stripe form. A spinner picks a document type, an
 * add button opens the source picker for that type, and a preview shows the chosen file. render
 * wires every listener and must run before any click, because it stores the ImageUtils helper and
 * fills the type list that the permission check and the dialog read. Type changes and deletions go
 * to the hosting activity through OnStripListener, which the constructor takes from the activity
 * itself. uploadCustomFieldDocument is the inbound path that shows a picked file.
 */
package com.obvalin.customview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.activities.StripeActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;
import com.obvalin.listener.OnStripListener;
import com.obvalin.model.kycdetails.StripeCustomField;
import com.obvalin.utility.ImageUtils;
import com.obvalin.utility.PicassoUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class StripeCustomFieldDocument implements StripeCustomField.StripeCustomFieldListener {
    private Activity activity;

    private ImageView imgSnapshot;
    private RelativeLayout rlProgress;
    private OnStripListener listener;
    private RelativeLayout rlDocumentParent;
    private RelativeLayout rlAddDocument;
    private TextView tvRequired;
    private TextView tvCustomFieldLabel;

    private View view;
    private Spinner spnDocument;
    private TextView tvDocumentValue;
    private LinearLayout llDeleteImage;

    /**
     * Holds the enum constants in declaration order, parallel to the spinner's label list, so a
     * spinner position indexes straight into it. Both lists are built from the same values() array
     * in render.
     */
    private ArrayList<Constants.StripeDocumentType> stripeDocumentList;

    private ImageUtils imageUtils;

    /**
     * True when this row is the extra document slot. The type dropdown is then hidden, and the
     * flag is passed to every listener call so the activity can tell the two slots apart.
     */
    private boolean isAdditionalDoc;
    private RelativeLayout rlDocumentSelector;

    /**
     * The cast makes the host activity both the context and the callback target, so an activity
     * that does not implement OnStripListener fails here with ClassCastException. Views are looked
     * up once and reused by every later call.
     */
    public StripeCustomFieldDocument(Activity activity) {
        this.activity = activity;
        this.listener = (OnStripListener) activity;
        view = LayoutInflater.from(activity).inflate(R.layout.layout_stripe_doument, null);
        imgSnapshot = view.findViewById(R.id.imgSnapshot);
        rlProgress = view.findViewById(R.id.rlProgress);
        rlDocumentParent = view.findViewById(R.id.rlDocumentParent);
        rlAddDocument = view.findViewById(R.id.rlAddDocument);
        tvRequired = view.findViewById(R.id.tvRequired);
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel);
        rlDocumentSelector = view.findViewById(R.id.rlDocumentSelector);
        spnDocument = view.findViewById(R.id.spnDocument);
        tvDocumentValue = view.findViewById(R.id.tvDocumentValue);
        llDeleteImage = view.findViewById(R.id.llDeleteImage);
    }

    /**
     * Picks the permission set from the selected type. PCI_DOCUMENT only goes through the file
     * picker, so it asks for storage alone, while every other type also offers the camera and adds
     * CAMERA. Request code 11 is what the activity sees in its permission result, and the
     * add-button handler opens the dialog only when this returns true.
     */
    private boolean checkPermission() {
        String[] permissions = stripeDocumentList.get(spnDocument.getSelectedItemPosition()) ==
                Constants.StripeDocumentType.PCI_DOCUMENT ? new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE} :
                new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA};
        return AppManager.getInstance().askUserToGrantPermission(activity, permissions, null,
                11, true);
    }

    public View render(ImageUtils imageUtils, StripeCustomField customField, boolean isMandatory, boolean isAdditionalDoc) {
        this.imageUtils = imageUtils;
        this.isAdditionalDoc = isAdditionalDoc;
        tvRequired.setVisibility(isMandatory ? View.VISIBLE : View.GONE);
        tvCustomFieldLabel.setText(Restring.getString(activity, R.string.document_type));
        // The slot flag is reported before the permission check so the activity knows which slot a
        // later picker result belongs to.
        rlAddDocument.setOnClickListener(view -> {
            listener.isAdditionalDocSelected(isAdditionalDoc);
            if (checkPermission()) {
                openDocumentDialog();
            }
        });
        // Deleting restores the empty state and sends an empty path, but only when the row is
        // hosted in StripeActivity; elsewhere the tap does nothing.
        llDeleteImage.setOnClickListener(view -> {

            if (activity instanceof StripeActivity) {
                rlAddDocument.setVisibility(View.VISIBLE);
                rlDocumentParent.setVisibility(View.GONE);
                tvRequired.setVisibility(isMandatory ? View.VISIBLE : View.GONE);
                listener.updateDocument("", isAdditionalDoc);
            }
        });
        customField.setListener(this);
        // For the extra slot the selector is frozen and shows a fixed label, so its spinner keeps
        // the default selection set below.
        if (isAdditionalDoc) {
            view.findViewById(R.id.rlDropDown).setVisibility(View.GONE);
            rlDocumentSelector.setClickable(false);
            rlDocumentSelector.setFocusable(false);
            tvDocumentValue.setText(R.string.additional_document);
        }
        Constants.StripeDocumentType[] values = Constants.StripeDocumentType.values();
        ArrayList<String> documentLabelList = new ArrayList<>();
        for (Constants.StripeDocumentType value : values) {

            documentLabelList.add(activity.getString(value.label));
        }
        stripeDocumentList = new ArrayList<>(Arrays.asList(values));

        ArrayAdapter<String> adapterCounty = new ArrayAdapter<>(activity, R.layout.layout_kyc_spinner_item, documentLabelList);
        spnDocument.setAdapter(adapterCounty);
        // Index 3 is the fourth constant of StripeDocumentType in declaration order, so reordering
        // the enum changes the default type.
        spnDocument.setSelection(3);
        spnDocument.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!isAdditionalDoc) {
                    tvDocumentValue.setText(documentLabelList.get(position));
                }
                listener.onCustomFieldUpdated(Constants.StripeField.DOCUMENT.id, stripeDocumentList.get(spnDocument.getSelectedItemPosition()).id);
                rlAddDocument.setVisibility(View.VISIBLE);
                rlDocumentParent.setVisibility(View.GONE);
                tvRequired.setVisibility(isMandatory ? View.VISIBLE : View.GONE);
                listener.updateDocument("", isAdditionalDoc);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        if (!isAdditionalDoc) {
            // Tapping anywhere on the selector opens the spinner's own popup; the extra slot, with
            // its dropdown hidden, does not get this.
            rlDocumentSelector.setOnClickListener(view -> spnDocument.performClick());
        }
        return view;
    }

    /**
     * The menu depends on the selected type, and the click handler below must use the same
     * positions. For DISPUTE_EVIDENCE, which 1 means camera, while for IDENTITY_DOCUMENT which 1
     * means gallery. PCI_DOCUMENT skips the menu and goes straight to the file picker.
     */
    public void openDocumentDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.choose_a_type));
        String[] items = null;
        Constants.StripeDocumentType documentType = stripeDocumentList.get(spnDocument.getSelectedItemPosition());
        switch (documentType) {
            case DISPUTE_EVIDENCE:
            case TAX_DOCUMENT_USER_UPLOAD:
                items = new String[]{Restring.getString(activity, R.string.select_a_file),
                        Restring.getString(activity, R.string.pick_from_camera), Restring.getString(activity, R.string.pick_from_gallary)};
                break;

            case IDENTITY_DOCUMENT:
            case CUSTOMER_SIGNATURE:
            case BUSINESS_LOGO:
                items = new String[]{Restring.getString(activity, R.string.pick_from_camera),
                        Restring.getString(activity, R.string.pick_from_gallary)};
                break;
            case PCI_DOCUMENT:
                addDocument();
                return;
        }

        // The slot flag is sent again on item choice because the camera, gallery and picker
        // results all return through the activity.
        builder.setItems(items, (dialog, which) -> {
            listener.isAdditionalDocSelected(isAdditionalDoc);
            switch (documentType) {
                case DISPUTE_EVIDENCE:
                case TAX_DOCUMENT_USER_UPLOAD:
                    switch (which) {
                        case 0:
                            addDocument();
                            break;
                        case 1:
                            imageUtils.startCamera();
                            break;
                        case 2:
                            imageUtils.openGallery();
                            break;
                    }
                    break;

                case IDENTITY_DOCUMENT:
                case CUSTOMER_SIGNATURE:
                case BUSINESS_LOGO:
                    switch (which) {
                        case 0:
                            imageUtils.startCamera();
                            break;
                        case 1:
                            imageUtils.openGallery();
                            break;
                    }
                    break;
            }
        });
        builder.show();
    }

    /**
     * Opens the system content picker for any MIME type, and the result goes to the hosting
     * activity's onActivityResult under request code 546. EXTRA_ALLOW_MULTIPLE exists only from
     * API 18, hence the version check.
     */
    private void addDocument() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        }
        activity.startActivityForResult(intent, 546);
    }

    /**
     * Shows a picked file by switching the row to its preview and hiding the required mark. The
     * path goes to the activity only when hosted in StripeActivity, and extension holds a MIME
     * type rather than a file suffix.
     */
    public void uploadCustomFieldDocument(String takenImage, String extension) {
        rlDocumentParent.setVisibility(View.VISIBLE);
        tvRequired.setVisibility(View.GONE);
        rlAddDocument.setVisibility(View.GONE);
        if (activity instanceof StripeActivity) {
            listener.updateDocument(takenImage, isAdditionalDoc);
        }


        rlProgress.setVisibility(View.GONE);
        // Image and background are both cleared first so a previous preview never shows through a
        // new one; with a null extension the preview stays blank.
        imgSnapshot.setImageDrawable(null);
        imgSnapshot.setBackgroundResource(0);
        if (extension != null) {
            switch (extension) {
                case "image/png":
                case "image/pjpeg":
                case "image/jpeg":
                    // Only PNG and JPEG are rendered from the path. GIF gets a static icon like
                    // the office formats, and any other MIME type falls to the placeholder.
                    PicassoUtils.loadRoundedImage(takenImage, imgSnapshot);
                    break;
                case "application/pdf":
                    imgSnapshot.setBackgroundResource(R.drawable.ic_doc_pdf);
                    break;
                case "text/csv":
                case "text/comma-separated-values":
                    imgSnapshot.setBackgroundResource(R.drawable.ic_doc_csv);
                    break;
                case "application/msword":
                    imgSnapshot.setBackgroundResource(R.drawable.ic_doc_doc);
                    break;

                case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
                    imgSnapshot.setBackgroundResource(R.drawable.ic_doc_pptx);
                    break;
                case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
                    imgSnapshot.setBackgroundResource(R.drawable.ic_doc_docx);
                    break;
                case "application/vnd.ms-excel":
                    imgSnapshot.setBackgroundResource(R.drawable.ic_doc_xls);
                    break;
                case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
                    imgSnapshot.setBackgroundResource(R.drawable.ic_doc_xlsx);
                    break;

                case "text/plain":
                    imgSnapshot.setBackgroundResource(R.drawable.ic_doc_txt);
                    break;
                case "image/gif":
                    imgSnapshot.setBackgroundResource(R.drawable.ic_gif);
                    break;
                default:
                    imgSnapshot.setBackgroundResource(R.mipmap.image_placeholder);
            }
        }
    }

    /**
     * Hands the custom field this row object itself.
     */
    @Override
    public Object getView() {
        return this;
    }
}
