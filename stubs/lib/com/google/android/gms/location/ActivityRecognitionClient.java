// Stand-in for play-services-location (Google Play services / Firebase can't run here): no sensors detect activities here; the client keeps each requested PendingIntent with its transitions, and the host reports transitions with deliverTransitions, which sends those requested to the PendingIntents.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityRecognitionClient {
    private static final Map<PendingIntent, Registration> REGISTRATIONS = new HashMap<>();

    private final Context context;

    ActivityRecognitionClient(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    /**
     * Only records the request in a static map and returns an already finished Task; the real
     * client registers it with Google Play services, which detects the transitions.
     */
    public Task<Void> requestActivityTransitionUpdates(ActivityTransitionRequest request, PendingIntent pendingIntent) {
        if (pendingIntent == null) {
            throw new NullPointerException("PendingIntent must be specified.");
        }
        synchronized (REGISTRATIONS) {
            REGISTRATIONS.put(pendingIntent, new Registration(context, request.getTransitions()));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeActivityTransitionUpdates(PendingIntent pendingIntent) {
        synchronized (REGISTRATIONS) {
            REGISTRATIONS.remove(pendingIntent);
        }
        return Tasks.forResult(null);
    }

    /** The host's part: the device detected these transitions; each registration gets those it asked for. */
    public static void deliverTransitions(List<ActivityTransitionEvent> events) {
        // Stub-only hook with no counterpart in the library: the real client's transitions come
        // from Play services, not from a static call.
        Map<PendingIntent, Registration> registrations;
        synchronized (REGISTRATIONS) {
            registrations = new HashMap<>(REGISTRATIONS);
        }
        for (Map.Entry<PendingIntent, Registration> entry : registrations.entrySet()) {
            List<ActivityTransitionEvent> requested = new ArrayList<>();
            for (ActivityTransitionEvent event : events) {
                if (entry.getValue().wants(event)) {
                    requested.add(event);
                }
            }
            if (requested.isEmpty()) {
                continue;
            }
            Intent fillIn = new Intent();
            new ActivityTransitionResult(requested).putInto(fillIn);
            try {
                entry.getKey().send(entry.getValue().context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                synchronized (REGISTRATIONS) {
                    REGISTRATIONS.remove(entry.getKey());
                }
            }
        }
    }

    private static final class Registration {
        final Context context;
        private final List<ActivityTransition> transitions;

        Registration(Context context, List<ActivityTransition> transitions) {
            this.context = context;
            this.transitions = transitions;
        }

        boolean wants(ActivityTransitionEvent event) {
            for (ActivityTransition transition : transitions) {
                if (transition.getActivityType() == event.getActivityType() && transition.getTransitionType() == event.getTransitionType()) {
                    return true;
                }
            }
            return false;
        }
    }
}
