// Stand-in for Google Play services' ActivityTransitionRequest: the set of activity transitions
// an app asks ActivityRecognitionClient to report.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityTransitionRequest {

    private final List<ActivityTransition> transitions;

    public ActivityTransitionRequest(List<ActivityTransition> transitions) {
        if (transitions == null) {
            throw new NullPointerException("transitions can't be null");
        }
        // An empty list or one with a repeated transition is kept here, whereas Play services
        // rejects both with IllegalArgumentException.
        this.transitions = Collections.unmodifiableList(new ArrayList<>(transitions));
    }

    /** Whether this request asks for the given activity type and transition. */
    boolean covers(int activityType, int transitionType) {
        for (ActivityTransition t : transitions) {
            if (t.getActivityType() == activityType && t.getTransitionType() == transitionType) {
                return true;
            }
        }
        return false;
    }
}
