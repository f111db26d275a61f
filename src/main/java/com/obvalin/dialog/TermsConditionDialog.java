/*
 * Builds a full-screen translucent dialog that accepts only after the user ticks a checkbox. The
 * nested Builder fills the private fields, and build() calls init(), which inflates the layout and
 * wires the click handlers. Title and button text are therefore fixed once build() runs. The
 * checkbox state lives only in the checkbox view's tag, and both click handlers read it. Tapping
 * the agreement text opens the terms URL in a web view screen; accepting dismisses the dialog and
 * calls the listener.
 */
package com.obvalin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.obvalin.R;
import com.obvalin.activities.DynamicSideMenuWebView;
import com.obvalin.appdata.Restring;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

public class TermsConditionDialog {

    private final static String TAG = TermsConditionDialog.class.getSimpleName();
    private String termsUrl;

    /**
     * Fires only when the button is pressed with the box ticked. It receives the purpose code and
     * the backpack bundle as set on the Builder, which may be null.
     */
    public interface Listener {
        void performPostAlertAction(int purposeCode, Bundle bundle);
    }

    private Activity activity;

    private int purpose;
    private Listener listener;
    /**
     * Caller-supplied bundle handed back unchanged to the listener; this class never creates it or
     * writes to it.
     */
    private Bundle backpack;
    private String title;
    private String message;
    private String actionButton;
    private Dialog alertDialog;

    /**
     * Reads title, actionButton and termsUrl, so it must run after the Builder has set them. Any
     * exception is printed and swallowed, and this instance is still returned.
     */
    private TermsConditionDialog init() {
        try {
            alertDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            alertDialog.setContentView(R.layout.dialog_terms_condition);
            final Window window = alertDialog.getWindow();
            window.getAttributes().dimAmount = 0.6F;
            window.getAttributes().windowAnimations = R.style.CustomDialogStyle;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Neither back press nor an outside tap closes the dialog, so the button or dismiss()
            // is the only way out.
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            TextView tvTitle = alertDialog.findViewById(R.id.tvTitle);
            tvMessage = alertDialog.findViewById(R.id.tvMessage);
            final Button btnAction = alertDialog.findViewById(R.id.btnAction);
            vCheckbox = alertDialog.findViewById(R.id.vCheckbox);
            llCheckbox = alertDialog.findViewById(R.id.llCheckbox);
            // The tag holds the drawable id of the current icon and is the sole record of the
            // checked state; the background only mirrors it.
            vCheckbox.setBackgroundResource(R.drawable.custom_field_uncheck_icon);
            vCheckbox.setTag(R.drawable.custom_field_uncheck_icon);

            if (title != null) {
                tvTitle.setText(title);
                tvTitle.setTextAppearance(activity, R.style.CustomTextAppearance_Bold);
                tvTitle.setVisibility(View.VISIBLE);
            }
            btnAction.setTextColor(ContextCompat.getColor(activity, R.color.slide_color12));
            // Toggles by comparing the tag, a boxed Integer, with the drawable id. After the error
            // icon the tag is still unchecked, so one tap moves it to checked.
            llCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (vCheckbox.getTag().equals(R.drawable.custom_field_check_icon)) {
                        vCheckbox.setTag(R.drawable.custom_field_uncheck_icon);
                        vCheckbox.setBackgroundResource(R.drawable.custom_field_uncheck_icon);
                    } else {
                        vCheckbox.setTag(R.drawable.custom_field_check_icon);
                        vCheckbox.setBackgroundResource(R.drawable.custom_field_check_icon);
                    }

                }
            });
            setMessage();
            btnAction.setText(actionButton);
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is dismissed before the listener runs. Purpose, listener and
                    // backpack are read at click time, so Builder setters called after build()
                    // still take effect here.
                    if (vCheckbox.getTag().equals(R.drawable.custom_field_check_icon)) {
                        alertDialog.dismiss();
                        if (listener != null) {
                            listener.performPostAlertAction(purpose, backpack);
                        }

                    } else {
                        // Shows the error icon but leaves the tag at unchecked, so the next tap on
                        // the row ticks the box.
                        vCheckbox.setBackgroundResource(R.drawable.custom_field_uncheck_error_icon);
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Makes the whole message tappable and composes it as the agree text, the coloured terms
     * title, a space, and the trailing text. A tap opens DynamicSideMenuWebView with termsUrl and
     * the title under url_webview and header_webview, with request code 539.
     */
    private void setMessage() {
        tvMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("url_webview", termsUrl);
                bundle.putString("header_webview", Restring.getString(activity, R.string.terms_and_conditions));
                Transition.transitForResult(activity, DynamicSideMenuWebView.class, 539, bundle);
            }
        });
        Spannable spannable = new SpannableString(Restring.getString(activity,R.string.terms_and_conditions));
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.slide_color12)), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvMessage.setText(Restring.getString(activity,R.string.i_agree));
        tvMessage.append(spannable);
        tvMessage.append(" ");
        tvMessage.append(Restring.getString(activity,R.string.of_use_text));
    }

    public void show() {
        if (activity != null && alertDialog != null) {
            try {
                alertDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the reference after dismissing, so later show() does nothing and isShowing() returns
     * false. If the dialog is not showing, the reference is kept.
     */
    public void dismiss() {
        if (activity != null && alertDialog != null) {
            if (alertDialog.isShowing()) {
                try {
                    alertDialog.dismiss();
                    alertDialog = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isShowing() {
        if (activity != null && alertDialog != null) {
            try {

                return alertDialog.isShowing();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    private TextView tvMessage;
    private AppCompatImageView vCheckbox;
    private LinearLayout llCheckbox;
    public static class Builder {
        private TermsConditionDialog alertDialog;

        /**
         * An activity that implements Listener becomes the default listener; a later listener()
         * call replaces it.
         */
        public Builder(@NonNull Activity activity) {
            alertDialog = new TermsConditionDialog();
            this.alertDialog.activity = activity;
            if (activity instanceof Listener) {
                alertDialog.listener = (Listener) activity;
            }
        }

        /**
         * Uses the fragment's host activity as the context, and the fragment itself as the
         * listener when it implements Listener.
         */
        public Builder(@NonNull Fragment fragment) {
            alertDialog = new TermsConditionDialog();
            this.alertDialog.activity = fragment.getActivity();
            if (fragment instanceof Listener) {
                alertDialog.listener = (Listener) fragment;
            }
        }

        public Builder purpose(int val) {
            this.alertDialog.purpose = val;
            return this;
        }

        public Builder listener(Listener val) {
            alertDialog.listener = val;
            return this;
        }

        public Builder backpack(Bundle val) {
            alertDialog.backpack = val;
            return this;
        }

        public Builder title(@StringRes int val) {
            return title(getString(val));
        }

        Builder title(String val) {
            alertDialog.title = val;
            return this;
        }

        public Builder message(@StringRes int val) {
            return message(getString(val));
        }

        Builder message(String val) {
            alertDialog.message = val;
            return this;
        }

        public Builder termUrl(String val) {
            alertDialog.termsUrl = val;
            return this;
        }
        
        public Builder button(@StringRes int val) {
            return button(getString(val));
        }

        Builder button(String val) {
            alertDialog.actionButton = val;
            return this;
        }

        /**
         * Passes message and button text with resource defaults through Utils.assign, then runs
         * init(). The Builder keeps the same instance, so building again re-runs init() and
         * replaces its Dialog.
         */
        public TermsConditionDialog build() {
            alertDialog.message = Utils.assign(alertDialog.message, getString(R.string.message));
            alertDialog.actionButton = Utils.assign(alertDialog.actionButton, getString(R.string.agree_text));
            return alertDialog.init();
        }

        private String getString(@StringRes int val) {
            return Restring.getString(alertDialog.activity, val);
        }

    }

}
