// Stand-in for Google Play services' ActivityTransitionResult: the transitions that
// ActivityRecognitionClient wrote into the intent it sent; extractResult reads them back.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityTransitionResult {

    /**
     * The stub carries the events as three parallel array extras under its own keys. The real
     * library carries the result as one parcelable extra, so `extractResult` here gives null for
     * an intent that the real service sent.
     */
    static final String EXTRA_TYPES = "com.google.android.gms.location.standin.TRANSITION_ACTIVITY_TYPES";
    static final String EXTRA_TRANSITIONS = "com.google.android.gms.location.standin.TRANSITION_TYPES";
    static final String EXTRA_TIMES = "com.google.android.gms.location.standin.TRANSITION_ELAPSED_NANOS";

    private final List<ActivityTransitionEvent> transitionEvents;

    public ActivityTransitionResult(List<ActivityTransitionEvent> transitionEvents) {
        this.transitionEvents = Collections.unmodifiableList(new ArrayList<>(transitionEvents));
    }

    /** The result an intent carries, or null when it carries none. */
    public static ActivityTransitionResult extractResult(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_TYPES)) {
            return null;
        }
        int[] types = intent.getIntArrayExtra(EXTRA_TYPES);
        int[] transitions = intent.getIntArrayExtra(EXTRA_TRANSITIONS);
        long[] times = intent.getLongArrayExtra(EXTRA_TIMES);
        if (types == null || transitions == null || times == null) {
            return null;
        }
        List<ActivityTransitionEvent> events = new ArrayList<>(types.length);
        for (int i = 0; i < types.length; i++) {
            events.add(new ActivityTransitionEvent(types[i], transitions[i], times[i]));
        }
        return new ActivityTransitionResult(events);
    }

    /** Writes the events into an intent (as the service does when it sends a result). */
    void writeTo(Intent intent) {
        int n = transitionEvents.size();
        int[] types = new int[n];
        int[] transitions = new int[n];
        long[] times = new long[n];
        for (int i = 0; i < n; i++) {
            ActivityTransitionEvent e = transitionEvents.get(i);
            types[i] = e.getActivityType();
            transitions[i] = e.getTransitionType();
            times[i] = e.getElapsedRealTimeNanos();
        }
        intent.putExtra(EXTRA_TYPES, types);
        intent.putExtra(EXTRA_TRANSITIONS, transitions);
        intent.putExtra(EXTRA_TIMES, times);
    }

    public List<ActivityTransitionEvent> getTransitionEvents() {
        return transitionEvents;
    }
}
