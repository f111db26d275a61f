/*
 * Handles taps on a task notification's action buttons. A parcelled AppNotification in the extras
 * supplies the job id, and the intent's action picks the new task status. changeTaskStatus then
 * posts that status to the server through RestClient. Any other action dismisses the notification
 * and opens HomeActivity instead. onReceive must set the context field first, since
 * changeTaskStatus and its failure callback both read it.
 */
package com.obvalin.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.obvalin.HomeActivity;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.AppNotification;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;

public class NotificationReceiver extends BroadcastReceiver {

    /**
     * The notification being handled. changeTaskStatus cancels by this object's job id, not by its
     * own jobId argument.
     */
    private AppNotification appNotification;
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // The extra is keyed by this class's full name. A sender must put the AppNotification
        // under that same key, or the broadcast is ignored.
        if (intent.getExtras() != null && intent.getExtras().getParcelable(NotificationReceiver.class.getName()) != null) {
            appNotification = intent.getExtras().getParcelable(NotificationReceiver.class.getName());
            switch (intent.getAction()) {
                case "accept":
                    // The four recognised actions differ only in the status code sent, and every
                    // one of them passes a null reason.
                    changeTaskStatus(appNotification.getJob_id(), Constants.TaskStatus.ACCEPTED.value, null);
                    break;
                case "decline":
                    changeTaskStatus(appNotification.getJob_id(), Constants.TaskStatus.DECLINED.value, null);
                    break;
                case "acknowledge":
                    changeTaskStatus(appNotification.getJob_id(), Constants.TaskStatus.ACKNOWLEDGED.value, null);
                    break;
                case "ok":
                    changeTaskStatus(appNotification.getJob_id(), Constants.TaskStatus.OK.value, null);
                    break;
                default:
                    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(appNotification.getJob_id());
                    // Collapses the notification shade so the opened activity is visible.
                    // FLAG_ACTIVITY_NEW_TASK on the next intent is needed because a receiver's
                    // context is not an activity.
                    context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    Intent intent1 = new Intent(context, HomeActivity.class);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent1);
                    break;
            }
        }
    }

    private void changeTaskStatus(int jobId, int jobStatus, String reason) {
        Log.e("changeTaskStatus: ", "" + jobStatus);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(appNotification.getJob_id());
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(context))
                .add("job_status", jobStatus)
                .add("job_id", jobId)
                .add("reason", reason)
                .add("lat", LocationUtils.getLATITUDE(context))
                .add("version", "v2")
                .add("lng", LocationUtils.getLONGITUDE(context)).build();
        // enqueue returns at once and the server call finishes later. A success needs no local
        // action, while a failure is logged with its status code and shown as a toast.
        RestClient.getApiInterface(context).changeJobStatus(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(null, false, false) {
            @Override
            public void success(CommonResponse commonResponse) {
            }

            @Override
            public void failure(APIError error) {
                com.obvalin.utility.Log.e("FAILURE", error.getStatusCode() + "\t" + error.getMessage());
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
