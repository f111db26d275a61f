/*
 * Renders one sign-up custom field on VerificationActivity and handles its edits. render builds
 * the label, marking mandatory fields with a red asterisk, and for Checkbox fields sets the icon
 * and text colour from the stored value. Row taps toggle a checkbox and write "true" or "false" to
 * both data and fleet data, or open the spinner for Dropdown fields. Spinner selections write the
 * chosen dropdown value into data and show it as the placeholder.
 */
package com.obvalin.customview;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obvalin.R;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.appdata.Restring;
import com.obvalin.model.CustomField;
import com.obvalin.utility.Utils;

public class SignupTemplateCheckbox implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    private View view;
    private final String TAG = SignupTemplateCheckbox.class.getSimpleName();
    private Spinner spnCustomFieldValues;
    private CustomField customField;
    private ImageView vCustomFieldIcon;
    private TextView tvPlaceHolder;
    private int lastPosition = 0;

    private Context context;
    /**
     * The context is cast to VerificationActivity, so this view only works on that screen.
     */
    private final VerificationActivity activity;
    private String dataType;

    public SignupTemplateCheckbox(Context context) {
        this.context = context;
        this.activity = (VerificationActivity) context;
        // With no activity the constructor stops before inflating, leaving view and its children
        // null.
        if (activity == null) return;

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.layout_signup_template_checkbox, null);
        tvPlaceHolder = view.findViewById(R.id.tvPlaceHolder);
        vCustomFieldIcon = view.findViewById(R.id.vCustomFieldIcon);
        spnCustomFieldValues = view.findViewById(R.id.spnCustomFieldValues);
    }


    public View render(CustomField customField) {
        this.customField = customField;
        // dataType is what both switches here branch on, so render and onClick take the same path
        // for a field.
        dataType = Utils.assign(customField.getData_type(), "", "text");
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(customField.getLabelName(activity));
        if (customField.isMandatory()) {
            // Example: label "Terms" becomes "Terms*", with the red span covering only the
            // character from index 5 to 6.
            int start = builder.length();
            builder.append("*");
            int end = builder.length();
            builder.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        switch (dataType) {
            case "Checkbox": {
                boolean isCheck = customField.getData().equalsIgnoreCase("true");
                // The tag stores the current drawable id, so onClick can read the checked state
                // from the view instead of parsing the field data again.
                vCustomFieldIcon.setTag(isCheck ? R.drawable.custom_field_check_icon : R.drawable.custom_field_uncheck_icon);
                vCustomFieldIcon.setBackgroundResource(!isCheck ? R.drawable.custom_field_uncheck_icon : R.drawable.custom_field_check_icon);
                // Black text marks a checked box and the lighter black_30 an unchecked one;
                // onClick keeps the same mapping when toggling.
                tvPlaceHolder.setTextColor(ContextCompat.getColor(context, isCheck ? R.color.black : R.color.black_30));
                tvPlaceHolder.setText(builder);
                break;
            }
        }
        // Read-only fields get no click listener, so their value cannot change from this row.
        if (!customField.isReadOnly()) {
            Utils.setOnClickListener(this, view.findViewById(R.id.rlParent));
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlParent:
                switch (dataType) {
                    case "Dropdown":
                        spnCustomFieldValues.performClick();
                        break;
                    case "Checkbox":
                        // The tag decides the toggle direction, and data and fleet data are set
                        // together so both hold the same "true" or "false".
                        if (vCustomFieldIcon.getTag().equals(R.drawable.custom_field_check_icon)) {
                            vCustomFieldIcon.setTag(R.drawable.custom_field_uncheck_icon);
                            vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_uncheck_icon);
                            tvPlaceHolder.setTextColor(ContextCompat.getColor(context, R.color.black_30));
                            customField.setData("false");
                            customField.setFleet_data("false");
                            Log.e("onClick: ", "" + customField.getData());
                        } else {
                            vCustomFieldIcon.setTag(R.drawable.custom_field_check_icon);
                            vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_check_icon);
                            tvPlaceHolder.setTextColor(ContextCompat.getColor(context, R.color.black));
                            customField.setData("true");
                            customField.setFleet_data("true");
                            Log.e("onClick: ", "" + customField.getData());
                        }
                        break;
                }
                break;
        }

    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the empty choice and maps to ""; any other position maps to the dropdown
        // entry one lower, so position 2 stores the value at dropdown index 1.
        customField.setData(position == 0 ? "" : customField.getDropdown().get(position - 1).getValue());

        // An empty value shows the localised select prompt instead of blank text.
        tvPlaceHolder.setText(customField.getData().toString().isEmpty() ? Restring.getString(activity, R.string.select_text) : customField.getData().toString());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

}
