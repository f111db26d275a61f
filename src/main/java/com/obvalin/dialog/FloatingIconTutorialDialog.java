/*
 * Builds and shows a tutorial dialog about the floating icon with a positive and a negative
 * action. Taps on either action are reported to a Listener together with a caller-set purpose code
 * and Bundle. Builder writes settings into a private instance, and build calls init, which
 * inflates the layout and wires the clicks; show and dismiss then act on the held Dialog. The
 * Listener comes from the Activity or Fragment given to the Builder when it implements the
 * interface, and listener() can replace it. Below API level 23 only a single acknowledgement
 * button remains.
 */
package com.obvalin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obvalin.R;
import com.obvalin.appdata.Restring;
import com.obvalin.utility.Utils;

public class FloatingIconTutorialDialog {

    private static final String TAG = FloatingIconTutorialDialog.class.getSimpleName();
    private Listener listener;
    private Dialog alertDialog;
    private Activity activity;
    private ProgressBar progressBar;

    /**
     * purpose and backpack are handed back unchanged in both Listener callbacks, so one Listener
     * can tell several dialogs apart.
     */
    private int purpose;
    private String title, message, actionButton;
    private Bundle backpack;

    public interface Listener {

        void performPostAlertAction(int purpose, Bundle backpack);

        void performNegativeAction(int purpose, Bundle backpack);
    }

    public static class Builder {

        /**
         * Builder methods write straight into this instance, so each Builder yields one dialog
         * object.
         */
        private FloatingIconTutorialDialog alertDialog = new FloatingIconTutorialDialog();

        public Builder(Activity activity) {
            alertDialog.activity = activity;
            if (activity instanceof Listener) {
                alertDialog.listener = (Listener) activity;
            }
        }

        /**
         * If the fragment is not attached, getActivity returns null; init then fails inside its
         * try block and show does nothing because activity is null.
         */
        public Builder(Fragment fragment) {
            alertDialog.activity = fragment.getActivity();
            if (fragment instanceof Listener) {
                alertDialog.listener = (Listener) fragment;
            }
        }

        public Builder purpose(int purpose) {
            alertDialog.purpose = purpose;
            return this;
        }

        public Builder listener(Listener listener) {
            alertDialog.listener = listener;
            return this;
        }

        public Builder backpack(Bundle extras) {
            alertDialog.backpack = extras;
            return this;
        }

        /**
         * The resource overloads resolve text through Restring using the activity set in the
         * constructor, then delegate to the String setter.
         */
        public Builder title(int stringResId) {
            return title(getString(stringResId));
        }

        Builder title(String title) {
            alertDialog.title = title;
            return this;
        }

        public Builder message(int stringResId) {
            return message(getString(stringResId));
        }

        Builder message(String message) {
            alertDialog.message = message;
            return this;
        }

        public Builder button(int stringResId) {
            return button(getString(stringResId));

        }

        Builder button(String button) {
            alertDialog.actionButton = button;
            return this;
        }

        /**
         * message and actionButton are passed through Utils.assign with R.string.message and
         * R.string.ok_text, and then init builds the views.
         */
        public FloatingIconTutorialDialog build() {
            alertDialog.message = Utils.assign(alertDialog.message, getString(R.string.message));
            alertDialog.actionButton = Utils.assign(alertDialog.actionButton, getString(R.string.ok_text));
            return alertDialog.init();
        }

        private String getString(int stringResId) {
            return Restring.getString(alertDialog.activity, stringResId);
        }
    }

    private FloatingIconTutorialDialog init() {
        try {
            // Uses the platform translucent, title-less theme, so the window draws only what the
            // tutorial layout provides.
            alertDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            alertDialog.setContentView(R.layout.dialog_floating_icons_tutorial);

            Window window = alertDialog.getWindow();
            // A dim amount of 0 together with FLAG_DIM_BEHIND leaves the screen behind undarkened.
            // windowAnimations takes the enter and exit animations from CustomDialogStyle.
            window.getAttributes().dimAmount = 0.0f;
            window.getAttributes().windowAnimations = R.style.CustomDialogStyle;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            alertDialog.setCancelable(true);
            alertDialog.setCanceledOnTouchOutside(true);

            TextView tvMessage = (TextView) alertDialog.findViewById(R.id.tvMessage);
            // The message is built from two string resources with the app name placed between
            // them, separated by spaces.
            tvMessage.setText(Restring.getString(activity,R.string.floating_icon_tutorial_message_1) + " " + Restring.getString(activity,R.string.app_name) + " " + Restring.getString(activity,R.string.floating_icon_tutorial_message_2));

            TextView tvNote = (TextView) alertDialog.findViewById(R.id.tvNote);
            tvNote.setText(Restring.getString(activity,R.string.floating_icon_tutorial_note));

            TextView tvPositiveAction = (TextView) alertDialog.findViewById(R.id.tvPositiveAction);
            LinearLayout llPositiveAction = (LinearLayout) alertDialog.findViewById(R.id.llPositiveAction);
            llPositiveAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes before the callback runs, and the callback is skipped when
                    // no listener was set.
                    alertDialog.dismiss();
                    if (listener != null) {
                        listener.performPostAlertAction(purpose, backpack);
                    }
                }
            });
            TextView tvNegativeAction = (TextView) alertDialog.findViewById(R.id.tvNegativeAction);

            tvPositiveAction.setText(Restring.getString(activity,R.string.ok_i_am_in_text));
            tvNegativeAction.setText(Restring.getString(activity,R.string.not_now_text));

            // Same pattern as the positive action, but reports performNegativeAction.
            tvNegativeAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    if (listener != null) {
                        listener.performNegativeAction(purpose, backpack);
                    }
                }
            });

            // On API levels below 23, the negative action, message and note are hidden, and the
            // positive action is relabelled with ok_got_it.
            if (Build.VERSION.SDK_INT<23){
                tvNegativeAction.setVisibility(View.GONE);
                tvMessage.setVisibility(View.GONE);
                tvNote.setVisibility(View.GONE);
                tvPositiveAction.setText(Restring.getString(activity,R.string.ok_got_it));
            }

        }catch (Exception e){
            // build still returns this instance, so a failure here can leave alertDialog null,
            // which makes show do nothing, or leave it only partly set up.
            e.printStackTrace();
        }
        return this;
    }

    public void show() {
        // Does nothing when there is no activity, or when init failed before creating the Dialog.
        if (activity != null && alertDialog != null) {
            try {
                alertDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void dismiss() {
        if (activity != null && alertDialog != null) {
            if (alertDialog.isShowing()) {
                try {
                    alertDialog.dismiss();
                    // Clearing the reference means a later show call does nothing, so a dismissed
                    // instance cannot be shown again; a new build is needed.
                    alertDialog = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
