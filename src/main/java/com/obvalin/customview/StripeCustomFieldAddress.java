/*
 * Shows a labelled group of Stripe inputs. render clears its container and adds one
 * StripeCustomFieldAddressField row for each entry, in list order.
 */
package com.obvalin.customview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.model.kycdetails.StripeCustomField;

import java.util.ArrayList;

public class StripeCustomFieldAddress {
    private Activity activity;
    private View view;
    private TextView tvCustomFieldLabel;
    private LinearLayout llStripeAddressFields;
    private ArrayList<StripeCustomField> stripeFields;

    public StripeCustomFieldAddress(Activity activity) {
        this.activity = activity;
        view = LayoutInflater.from(activity).inflate(R.layout.custom_field_stripe_address, null);
        tvCustomFieldLabel = (TextView) view.findViewById(R.id.tvCustomFieldLabel);
        llStripeAddressFields = (LinearLayout) view.findViewById(R.id.llStripeAddressFields);

    }


    public View render(String label, ArrayList<StripeCustomField> stripeFields) {

        // Clearing first lets render be called again on the same view without duplicating rows. An
        // empty list leaves only the label.
        llStripeAddressFields.removeAllViews();
        tvCustomFieldLabel.setText(label);
        this.stripeFields = stripeFields;

        for (StripeCustomField field : stripeFields) {
            // Each row gets its own controller, which reports edits straight to the activity, so
            // this class keeps no per-row state.
            StripeCustomFieldAddressField fieldAddressField = new StripeCustomFieldAddressField(activity);
            View stripeField = fieldAddressField.render(field);
            llStripeAddressFields.addView(stripeField);
        }

        return view;
    }


}
