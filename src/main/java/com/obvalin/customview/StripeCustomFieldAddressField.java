/*
 * Drives one Stripe input row. render labels the row from the field's string resource, picks the
 * input type by key and shows the default value. Every edit is passed to the hosting activity
 * through OnStripListener as a key and text pair. The watcher is attached in the constructor,
 * before any field is bound.
 */
package com.obvalin.customview;

import android.app.Activity;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;

import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.listener.OnStripListener;
import com.obvalin.model.kycdetails.StripeCustomField;
import com.obvalin.plugin.MaterialEditText;
import com.obvalin.utility.Utils;

public class StripeCustomFieldAddressField implements TextWatcher, StripeCustomField.StripeCustomFieldListener {
    private Activity activity;
    private View view;
    private MaterialEditText metAddressField;
    private OnStripListener listener;
    private StripeCustomField stripeField;


    public StripeCustomFieldAddressField(Activity activity) {
        this.activity = activity;
        // The host activity must implement OnStripListener, or this cast fails when the row is
        // created.
        this.listener = (OnStripListener) activity;
        view = LayoutInflater.from(activity).inflate(R.layout.custom_field_stripe_address_field, null);
        metAddressField = (MaterialEditText) view.findViewById(R.id.metAddressField);
        metAddressField.addTextChangedListener(this);

    }


    public View render(StripeCustomField stripeField) {

        // stripeField must be set before the setText below. Because the watcher is already
        // attached, that setText reports the default value through afterTextChanged, which reads
        // the key.
        this.stripeField = stripeField;
        // Required fields get the asterisk only in the HTML hint, while the floating label shows
        // the plain label.
        if (stripeField.isRequired()) {
            metAddressField.setHint(Html.fromHtml(activity.getString(stripeField.getLabelRes()) + Utils.getAsterisk()));
            metAddressField.setFloatingLabelText(activity.getString(stripeField.getLabelRes()));
        } else {
            metAddressField.setHint(activity.getString(stripeField.getLabelRes()));
            metAddressField.setFloatingLabelText(activity.getString(stripeField.getLabelRes()));
        }

        // The last-four SSN key gets a numeric keyboard and a four-character limit. The
        // LengthFilter truncates longer input, including pasted text, and setFilters replaces any
        // filters already on the field.
        if (stripeField.getKey().equals(Constants.StripeField.SSN_LAST_4.id)) {
            metAddressField.setMaxCharacters(4);
            metAddressField.setInputType(InputType.TYPE_CLASS_NUMBER);
            metAddressField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        }
        // The key checks are independent, so a key that matches none of them keeps the layout's
        // input type.
        if (stripeField.getKey().equals(Constants.StripeField.PERSONAL_ID_NUMBER.id)) {
            metAddressField.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        if (stripeField.getKey().equals(Constants.StripeField.EMAIL.id)) {
            metAddressField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }

        if (stripeField.getKey().equals(Constants.StripeField.PHONE_NUMBER.id)) {
            metAddressField.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        metAddressField.setText(Utils.assign(stripeField.getDefaultValue()));
        return view;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Fires on every edit, including the first setText in render, and passes the full current
        // text.
        listener.onCustomFieldUpdated(stripeField.getKey(), s.toString());
    }

    @Override
    public Object getView() {
        return this;
    }

}
