// Stand-in for Google Play services' ActivityTransitionEvent: one reported transition, timed on
// the elapsed-realtime clock.
package com.google.android.gms.location;

public class ActivityTransitionEvent {

    private final int activityType;
    private final int transitionType;
    private final long elapsedRealTimeNanos;

    public ActivityTransitionEvent(int activityType, int transitionType, long elapsedRealTimeNanos) {
        this.activityType = activityType;
        this.transitionType = transitionType;
        this.elapsedRealTimeNanos = elapsedRealTimeNanos;
    }

    public int getActivityType() {
        return activityType;
    }

    public int getTransitionType() {
        return transitionType;
    }

    public long getElapsedRealTimeNanos() {
        return elapsedRealTimeNanos;
    }

    @Override
    public String toString() {
        return "ActivityTransitionEvent[type=" + activityType + " transition=" + transitionType
                + " elapsedNanos=" + elapsedRealTimeNanos + "]";
    }
}
