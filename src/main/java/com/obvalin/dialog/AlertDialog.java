/*
 * Builds a non-cancelable alert with an optional title, an HTML-rendered message and one action
 * button, drawn on a translucent no-title theme. Builder collects the fields, fills the message
 * and button in build() and then calls init() once to create the Dialog. show() and dismiss() act
 * only on the Dialog that init() made. Pressing the button closes the alert and then reports the
 * stored purpose to the listener.
 */
package com.obvalin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.obvalin.R;
import com.obvalin.appdata.Restring;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

public class AlertDialog {
    private static final String TAG = AlertDialog.class.getSimpleName();
    private Activity activity;
    private String title;
    private String message;
    private String actionButton;
    private int purpose;
    private Listener listener;
    private Dialog alertDialog;

    /**
     * If any step throws, the error is logged and this object is still returned; show() skips only
     * when the Dialog itself was never created.
     */
    private AlertDialog init() {
        try {
            alertDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            alertDialog.setContentView(R.layout.dialog_alert);
            Window window = alertDialog.getWindow();
            // The window's attributes are changed in place, so together with FLAG_DIM_BEHIND the
            // content behind is dimmed to 60%.
            window.getAttributes().dimAmount = 0.6f;
            window.getAttributes().windowAnimations = R.style.CustomDialogStyle;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Neither a back press nor an outside touch closes the alert, so this class calls the
            // listener only from the button.
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            TextView tvTitle = alertDialog.findViewById(R.id.tvTitle);
            TextView tvMessage = alertDialog.findViewById(R.id.tvMessage);
            Button btnAction = alertDialog.findViewById(R.id.btnAction);
            // The title view is hidden whenever Utils.hasData rejects the title, so no empty
            // header takes up space.
            if (Utils.hasData(title)) {
                tvTitle.setText(title);
                tvTitle.setVisibility(View.VISIBLE);
            } else {
                tvTitle.setVisibility(View.GONE);
            }
            // Newlines become <br> before HTML parsing, because HTML rendering would collapse
            // them; "A\nB" shows on two lines.
            tvMessage.setText(Utils.fromHtml(message.replace("\n", "<br>")));
            btnAction.setText(actionButton);
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is dismissed before the callback, so the listener sees it closed
                    // and may open another alert.
                    dismiss();
                    if (listener != null) {
                        listener.performPostAlertAction(purpose, null);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "init: " + e.getMessage());
        }
        return this;
    }

    public void show() {
        // A finishing activity can no longer host a new window, so showing is skipped in that
        // case.
        if (activity != null && alertDialog != null && !activity.isFinishing()) {
            try {
                alertDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void dismiss() {
        if (alertDialog != null && alertDialog.isShowing()) {
            try {
                alertDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isShowing() {
        return alertDialog != null && alertDialog.isShowing();
    }

    public interface Listener {
        /**
         * purpose tells the listener which alert closed; this class always passes a null backpack.
         */
        void performPostAlertAction(int purpose, Bundle backpack);
    }

    public static class Builder {
        private final AlertDialog alertDialog = new AlertDialog();

        public Builder(Activity activity) {
            alertDialog.activity = activity;
            // An activity that implements Listener becomes the default listener, and a later call
            // to listener() replaces it.
            if (activity instanceof Listener) {
                alertDialog.listener = (Listener) activity;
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

        public Builder title(String title) {
            alertDialog.title = title;
            return this;
        }

        public Builder message(String message) {
            alertDialog.message = message;
            return this;
        }

        public Builder button(String button) {
            alertDialog.actionButton = button;
            return this;
        }

        public Builder button(@StringRes int button) {
            return button(getString(button));
        }

        private String getString(@StringRes int resId) {
            return Restring.getString(alertDialog.activity, resId);
        }

        public AlertDialog build() {
            alertDialog.message = Utils.assign(alertDialog.message);
            // The ok_text string is passed as the fallback for the button label.
            alertDialog.actionButton = Utils.assign(alertDialog.actionButton, getString(R.string.ok_text));
            // The views are filled here, once, from the values set so far.
            return alertDialog.init();
        }
    }
}
