/*
 * Builds one row per custom field, choosing the row widget from the field's data type.
 * getItemViewType turns the data-type string into an integer code, and onCreateViewHolder maps
 * groups of those codes to a custom view, each given the same CustomViewListener; unknown types
 * get an empty View. The field list is held by reference, so clearAllItems and updateAdapter
 * change the caller's list as well as the adapter's contents.
 */
package com.obvalin.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.customview.CustomFieldAudioView;
import com.obvalin.customview.CustomFieldCalendarView;
import com.obvalin.customview.CustomFieldCheckBox;
import com.obvalin.customview.CustomFieldCheckList;
import com.obvalin.customview.CustomFieldDocumentView;
import com.obvalin.customview.CustomFieldDropDownView;
import com.obvalin.customview.CustomFieldImageView;
import com.obvalin.customview.CustomFieldVerifyBarcodeView;
import com.obvalin.listener.CustomViewListener;
import com.obvalin.model.CustomField;

import java.util.ArrayList;

public class ConditionalItemAdapter extends RecyclerView.Adapter<ConditionalItemAdapter.CustomItemHolder> {


    private ArrayList<CustomField> fieldList;
    private CustomViewListener customViewListener;

    public ConditionalItemAdapter(CustomViewListener listener, ArrayList<CustomField> customFieldsList) {
        this.fieldList = customFieldsList;
        this.customViewListener = listener;
    }

    /**
     * Empties the shared list in place and redraws with no rows.
     */
    public void clearAllItems() {
        fieldList.clear();
        notifyDataSetChanged();
    }
    @Override
    public CustomItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        View view = null;
        // view types are the values returned by getItemViewType
        switch (viewType) {
            // Text, Number, Email, Telephone, URL, Barcode and BarcodeVerification all share the
            // barcode-verify view.
            case 1:
            case 0:
            case 7:
            case 6:
            case 8:
            case 17:
            case 20:
                view = new CustomFieldVerifyBarcodeView(customViewListener).getItemView();
                break;

            case 2:
                view = new CustomFieldImageView(customViewListener).getItemView();
                break;

            // All date and date-time variants share the calendar view; for example "Date-Past"
            // maps to 10 and lands here.
            case 3:
            case 9:
            case 10:
            case 11:
            case 14:
            case 15:
            case 16:
                view = new CustomFieldCalendarView(customViewListener).getItemView();
                break;

            case 4:
                view = new CustomFieldDropDownView(customViewListener).getItemView();
                break;

            case 5:
                view = new CustomFieldCheckBox(customViewListener).getItemView();
                break;


            // Checklist (12) and Table (13) both use the checklist view.
            case 12:
            case 13:
                view = new CustomFieldCheckList(customViewListener).getItemView();
                break;
            case 18:
                view = new CustomFieldAudioView(customViewListener).getItemView();
                break;
            case 19:
                view = new CustomFieldDocumentView(customViewListener).getItemView();
                break;
            // Reached for -1, the code for any data type not listed in getItemViewType, giving a
            // blank row.
            default:
                view = new View(parent.getContext());
                break;
        }

        return new CustomItemHolder(view);

    }

    @Override
    public void onBindViewHolder(CustomItemHolder holder, int position) {
        final CustomField customField = fieldList.get(holder.getAdapterPosition());



    }

    @Override
    public int getItemViewType(int position) {

        // Matching is exact and case-sensitive: "text" would not match "Text" and falls through to
        // -1.
        switch (fieldList.get(position).getData_type()) {
            case "Text":
                return 1;

            case "Telephone":
                return 6;

            case "Email":
                return 7;

            case "URL":
                return 8;

            case "Number":
                return 0;

            case "Image":
                return 2;

            case "Date":
                return 3;

            case "Date-Past":
                return 10;

            case "Date-Today":
                return 11;

            case "Date-Future":
                return 9;

            case "Dropdown":
                return 4;

            case "Checkbox":
                return 5;

            case "Checklist":
                return 12;

            case "Table":
                return 13;

            case "Date-Time":
                return 14;

            case "Datetime-Past":
                return 16;

            case "Datetime-Future":
                return 15;

            case "Barcode":
                return 17;

            case "BarcodeVerification":
                return 20;

            case "Audio":
                return 18;

            case "Document":
                return 19;

        }
        return -1;
    }
    @Override
    public int getItemCount() {
        return fieldList.size();
    }

    /**
     * If a different list is passed, the old one is emptied before being dropped; passing the same
     * list skips the clear, since clearing it would empty the new data too.
     */
    public void updateAdapter(ArrayList<CustomField> customFieldArrayList) {
        if (this.fieldList != customFieldArrayList) {
            this.fieldList.clear();
        }
        this.fieldList = customFieldArrayList;
        this.notifyDataSetChanged();
    }

    class CustomItemHolder extends RecyclerView.ViewHolder {

        private View itemView;
        CustomItemHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }
    }

}
