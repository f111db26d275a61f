/*
 * Builds a labelled spinner row for one CustomField in a signup template and keeps the field's
 * stored value in step with the spinner. The constructor finds the views once. render fills the
 * label and builds the option list with a placeholder at index 0. It preselects the entry that
 * matches the field's fleet data and registers this object as both the field's listener and the
 * spinner's selection listener. onItemSelected then writes each pick back into the field. Tapping
 * the row opens the spinner unless the field is read-only.
 */
package com.obvalin.customview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;
import com.obvalin.model.CustomField;
import com.obvalin.model.CustomFieldDropDownItem;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

public class SignupTemplateDropDown implements CustomField.Listener, AdapterView.OnItemSelectedListener {

    private View view;
    private CustomField customField;
    private VerificationActivity activity;

    private RelativeLayout rlDropDownParent;
    private Spinner spnCustomFieldValues;
    private TextView tvDropDownValue;
    private ImageView vDownArrow;
    private TextView tvLabel;
    /**
     * Spinner index picked during render, where 0 is the placeholder; render only changes it when
     * an option matches the fleet data.
     */
    private int lastPosition = 0;
    private SpannableStringBuilder builder;

    /**
     * The cast means any Activity that is not a VerificationActivity fails here with a
     * ClassCastException; the inflated view has no parent and is what render and getItemView hand
     * out.
     */
    public SignupTemplateDropDown(Activity activity) {
        this.activity = (VerificationActivity) activity;
        LayoutInflater inflater =
                (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.layout_signup_template_dropdown, null);
        rlDropDownParent =  (RelativeLayout)view.findViewById(R.id.rlDropDownParent);
        spnCustomFieldValues = (Spinner) view.findViewById(R.id.spnCustomFieldValues);
        tvDropDownValue = (TextView) view.findViewById(R.id.tvDropDownValue);
        vDownArrow = (ImageView) view.findViewById(R.id.vDownArrow);
        tvLabel = (TextView) view.findViewById(R.id.tvLabel);
    }

    @Override
    public View render(CustomField customField) {
        this.customField = customField;
        customField.setListener(this);
        String dataType = Utils.assign(this.customField.getData_type(), "text");
        String fleetData = Utils.assign(this.customField.getFleet_data());

        builder = new SpannableStringBuilder();
        builder.append(customField.getLabelName(activity));
        if (this.customField.isMandatory()) {
            // The red span covers only the appended asterisk, e.g. label "Name" gives start 4 and
            // end 5.
            int start = builder.length();
            builder.append("*");
            int end = builder.length();
            builder.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        tvLabel.setText(builder);
        // Placeholder text shown first; the value chosen at 116 replaces it later in this method.
        tvDropDownValue.setText(Restring.getString(activity, R.string.select_text));
        switch (dataType) {
            case "Dropdown":
                vDownArrow.setImageResource(R.drawable.custom_field_dropdown);
                break;

            default:
                break;
        }

        ArrayList<CustomFieldDropDownItem> dropDownValues = this.customField.getDropdown();
        if (dropDownValues != null) {
            // One extra slot holds the placeholder, so dropdown entry i sits at index i + 1. For
            // example, three options give an array of four, and a match on the second option (i =
            // 1) sets lastPosition to 2; onItemSelected subtracts 1 to map back.
            String[] items = new String[dropDownValues.size() + 1];
            items[0] = Restring.getString(activity, R.string.select_text);
            for (int i = 0; i < dropDownValues.size(); i++) {
                CustomFieldDropDownItem dropdownValue = dropDownValues.get(i);
                items[i + 1] = dropdownValue.getValue().trim();
                // Both sides are trimmed and compared ignoring case, so " red" matches "Red"; if
                // several options match, the last one wins.
                if (fleetData.trim().equalsIgnoreCase(dropdownValue.getValue().trim())) {
                    lastPosition = (i + 1);
                }
            }

            // A mandatory field whose fleet data is empty is flagged for update with an empty
            // value, so it counts as unanswered until an option is picked.
            if (fleetData.equalsIgnoreCase("") && this.customField.isMandatory()) {
                this.customField.setNeedsUpdate(true);
                this.customField.setUpdatedValue("");
            }

            ArrayAdapter<String> adapter =
                    new ArrayAdapter<>(activity,
                            R.layout.layout_custom_field_drop_down_list_item,
                            items);
            spnCustomFieldValues.setAdapter(adapter);
            // The listener is attached before setSelection, so the preselected position is also
            // reported through onItemSelected and written back to the field.
            spnCustomFieldValues.setOnItemSelectedListener(this);
            spnCustomFieldValues.setSelection(lastPosition);
            tvDropDownValue.setHint(Restring.getString(activity, R.string.select_text));
            rlDropDownParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads customField at click time, so a field swapped in by reflect is the one
                    // checked.
                    if (!SignupTemplateDropDown.this.customField.isReadOnly())
                        spnCustomFieldValues.performClick();
                }
            });
        }

        String hint = Utils.assign(Utils.assign(this.customField.getFleet_data(),
                this.customField.getData()), this.customField.getUpdatedValue());
        tvDropDownValue.setText(hint);

        // Read-only fields disable the spinner, swap the arrow for a lock icon and show the stored
        // value as both text and hint.
        if (this.customField.isReadOnly()) {
            tvDropDownValue.setFocusableInTouchMode(false);
            tvDropDownValue.setOnClickListener(null);
            spnCustomFieldValues.setEnabled(false);
            vDownArrow.setImageResource(R.drawable.ic_icon_lock_field);
            hint = Utils.assign(Utils.assign(this.customField.getFleet_data(),
                    this.customField.getData()), "", this.customField.getUpdatedValue());
            tvDropDownValue.setText(hint);
            tvDropDownValue.setHint(hint);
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

    @Override
    public void reflect(CustomField customField) {
        this.customField = customField;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Position 0 is the "select" placeholder entry
        if (i == 0) {
            // The placeholder clears both fleet data and the updated value and flags the field,
            // marking it as having no answer.
            lastPosition = i;
            customField.setFleet_data("");
            customField.setUpdatedValue("");
            tvDropDownValue.setText(Restring.getString(activity, R.string.select_text));
            customField.setNeedsUpdate(true);
        } else {
            // The label shows the trimmed option text, while fleet data and the updated value get
            // the untrimmed text.
            customField.setNeedsUpdate(false);
            tvDropDownValue.setText(customField.getDropdown().get(i - 1).getValue().trim());
            customField.setFleet_data(customField.getDropdown().get(i - 1).getValue());
            customField.setUpdatedValue(customField.getDropdown().get(i - 1).getValue());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public Constants.ActionEvent getStatus() {
        // Always reports null; this view tracks no pending work.
        return null;
    }
}
