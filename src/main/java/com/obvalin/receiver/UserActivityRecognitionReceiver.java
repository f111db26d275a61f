/*
 * Reacts to activity-transition results from the location activity-recognition API, but only for a
 * logged-in user. Only the last event in a batch counts. Entering STILL schedules
 * StillEnterWorker, which stops the fleet tracker, to run INITIAL_DELAY minutes later, and records
 * the user as still. Any other last event cancels that pending work, records the user as not still
 * and passes the current fleet status back to setFleetStatus. UNIQUE_KEY is the work name that
 * links scheduling and cancelling.
 */
package com.obvalin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;
import com.obvalin.utility.Log;

import java.util.concurrent.TimeUnit;

public class UserActivityRecognitionReceiver extends BroadcastReceiver {

    private static final String TAG = "UserActivityRecognitionReceiver";
    /**
     * Shared name of the single pending stop-tracking job, used by both enqueue and cancel.
     * Changing it in one place and not the other would leave a queued job that can no longer be
     * cancelled.
     */
    public static final String UNIQUE_KEY = "709";
    /**
     * Read as minutes by scheduleWorkerToStopTracking.
     */
    private static final int INITIAL_DELAY = 5;

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (ActivityTransitionResult.hasResult(intent)) {
            ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
            Log.e(TAG, "onReceive:: Activity Recognition");
            if (AppManager.getInstance().isLoggedIn(context) && result != null && result.getTransitionEvents() != null && result.getTransitionEvents().size() > 0) {
                StringBuilder stringBuilder = new StringBuilder();
                for (ActivityTransitionEvent event : result.getTransitionEvents()) {
                    stringBuilder.append(getEventName(event)).append(event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER ? "-Enter," : "-Exit,");
                }
                // Only this last event decides the outcome. A batch of Vehicle-Exit then
                // Still-Enter schedules the stop. Still-Enter then Walking-Enter cancels it, even
                // though the batch contains a STILL entry.
                ActivityTransitionEvent lastEvent = result.getTransitionEvents().get(result.getTransitionEvents().size() - 1);
                if (lastEvent.getActivityType() == DetectedActivity.STILL && lastEvent.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
                    scheduleWorkerToStopTracking();
                    Dependencies.saveActivityStillStatus(context, true);
                } else {
                    Log.e(TAG, "onReceive:: Cancel Unique Work");
                    WorkManager.getInstance().cancelUniqueWork(UNIQUE_KEY);
                    Dependencies.saveActivityStillStatus(context, false);
                    AppManager.getInstance().setFleetStatus(context, AppManager.getInstance().getFleetStatus(context));
                }
            }
        }
    }

    private void scheduleWorkerToStopTracking() {
        Log.e(TAG, "Schedule Worker to stop Tracking");
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(StillEnterWorker.class).setInitialDelay(INITIAL_DELAY, TimeUnit.MINUTES).build();
        // KEEP leaves an already queued job in place. So a second Still-Enter at minute 2 does not
        // move a stop that is due at minute 5. Only a non-still last event resets the timer,
        // because it cancels the work.
        WorkManager.getInstance().enqueueUniqueWork(UNIQUE_KEY, ExistingWorkPolicy.KEEP, workRequest);
    }

    private String getEventName(ActivityTransitionEvent event) {
        String name;
        // Unlisted activity types, such as TILTING or UNKNOWN, fall to "Unknown".
        switch (event.getActivityType()) {
            case DetectedActivity.IN_VEHICLE:
                name = "Vehicle";
                break;
            case DetectedActivity.ON_BICYCLE:
                name = "Cycle";
                break;
            case DetectedActivity.ON_FOOT:
                name = "Foot";
                break;
            case DetectedActivity.WALKING:
                name = "Walking";
                break;
            case DetectedActivity.RUNNING:
                name = "Running";
                break;
            case DetectedActivity.STILL:
                name = "Still";
                break;
            default:
                name = "Unknown";
                break;
        }
        return name;
    }
}
