/*
 * Shows an in-app notification as a full-width banner at the top of the screen and closes it after
 * five seconds, except when the notification's flag is 16. showDialog builds a Dialog with
 * NotificationDialogTheme, fills the message and subtitle from the AppNotification, shows it and
 * starts a CountDownTimer. dismissDialog is shared by the close area and the timer; it stops the
 * timer and closes the dialog. The dialog is built and shown directly rather than through the
 * DialogFragment lifecycle.
 */
package com.obvalin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;
import com.obvalin.model.AppNotification;
import com.obvalin.utility.Utils;

public class NotificationDialog extends DialogFragment {

    /**
     * Both fields are replaced on each showDialog call, and dismissDialog acts only on the most
     * recent ones.
     */
    private Dialog notificationDialog;
    private CountDownTimer timer;

    public void showDialog(final Activity activity, final AppNotification notification) {
        notificationDialog = new Dialog(activity, R.style.NotificationDialogTheme);
        notificationDialog.setCancelable(true);
        notificationDialog.setContentView(R.layout.layout_push_notification);

        Window window = notificationDialog.getWindow();

        WindowManager.LayoutParams wlp = window.getAttributes();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The gravity is set on wlp here but takes effect only when setAttributes(wlp) runs just
        // before show.
        wlp.gravity = Gravity.TOP;
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        TextView tvMessage = (TextView) notificationDialog.findViewById(R.id.tvMessage);
        TextView tvTimeAndType = (TextView) notificationDialog.findViewById(R.id.tvTimeAndType);

        tvMessage.setText(Utils.assign(notification.getMessage(), Restring.getString(activity,R.string.obvalin_notification)));
        // Example subtitle for DELIVERY: the time, " - ", the type label, the to_text string and
        // the customer name. PICK_UP uses from_text instead, and any other type shows only the
        // time.
        if(notification.getJob_type()== Constants.TaskType.DELIVERY) {
            tvTimeAndType.setText(notification.getTime(activity) + " - " + Restring.getString(activity,notification.getJob_type().resourceId) + " " + Restring.getString(activity,R.string.to_text) + " " + notification.getCust_name());
        }else if(notification.getJob_type()==Constants.TaskType.PICK_UP){
            tvTimeAndType.setText(notification.getTime(activity) + " - " + Restring.getString(activity,notification.getJob_type().resourceId) + " " + Restring.getString(activity,R.string.from_text) + " " + notification.getCust_name());
        }else{
            tvTimeAndType.setText(notification.getTime(activity));
        }

        // Falls back to the generic notification text when the subtitle came out empty.
        if (tvTimeAndType.getText().toString().isEmpty()) {
            tvTimeAndType.setText(Restring.getString(activity,R.string.obvalin_notification));
        }


        // Flag 16 replaces whatever subtitle was set above with the app name.
        if (notification.getFlag() == 16) {
            tvTimeAndType.setText(Restring.getString(activity,R.string.app_name));
        }

        final LinearLayout llCloseNotification = notificationDialog.findViewById(R.id.llCloseNotification);

        llCloseNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }

        });
        window.setAttributes(wlp);
        try {
            notificationDialog.show();
            // Counts 5000 ms in 1000 ms ticks; only onFinish acts, closing the banner.
            timer = new CountDownTimer(5000, 1000) {
                public void onTick(long millisUntilFinished) {
                    // not used
                }

                public void onFinish() {
                    dismissDialog();
                }
            };
            // flag 16 notifications stay until closed by the user
            if (notification.getFlag() != 16) {
                timer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissDialog() {
        // Does nothing if the banner was never shown or is already closed. Cancelling the timer
        // keeps a pending auto-close from firing after the user has closed the banner.
        if (notificationDialog != null && notificationDialog.isShowing()) {
            try {
                timer.cancel();
                notificationDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
