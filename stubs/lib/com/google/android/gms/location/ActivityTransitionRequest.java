// Stand-in for play-services-location (Google Play services / Firebase can't run here): the transitions to report, for ActivityRecognitionClient.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityTransitionRequest {
    private final List<ActivityTransition> transitions;

    public ActivityTransitionRequest(List<ActivityTransition> transitions) {
        if (transitions == null || transitions.isEmpty()) {
            throw new IllegalArgumentException("transitions can't be null or empty.");
        }
        this.transitions = Collections.unmodifiableList(new ArrayList<>(transitions));
    }

    List<ActivityTransition> getTransitions() {
        return transitions;
    }
}
