// Stand-in for Google Play services' ActivityRecognitionClient: there is no activity classifier
// here. The transition requests are kept in-process per application, by PendingIntent. A host or
// test reports the device's current activity with reportActivity(int); a change of activity makes
// an EXIT of the old one and an ENTER of the new one, and each request that asks for one of those
// gets its PendingIntent sent with an ActivityTransitionResult written in.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ActivityRecognitionClient {

    private static final String TAG = "ActivityRecognition";

    /** What the service keeps for one app. */
    private static final class Store {
        final Map<PendingIntent, ActivityTransitionRequest> requests = new LinkedHashMap<>();
        int currentActivity = -1;
    }

    /**
     * Requests live only in this process's memory and end with it, while Play services keeps them
     * in its own process.
     */
    private static final Map<Context, Store> stores = new WeakHashMap<>();

    private final Context context;
    private final Store store;

    ActivityRecognitionClient(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        synchronized (stores) {
            Store s = stores.get(this.context);
            if (s == null) {
                s = new Store();
                stores.put(this.context, s);
            }
            store = s;
        }
    }

    private boolean permitted() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || context.checkCallingOrSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
    }

    /** Keeps the request for the PendingIntent, replacing an earlier one for the same intent. */
    public Task<Void> requestActivityTransitionUpdates(ActivityTransitionRequest request, PendingIntent pendingIntent) {
        if (!permitted()) {
            return Tasks.forException(new SecurityException("ACTIVITY_RECOGNITION is not granted"));
        }
        if (request == null || pendingIntent == null) {
            return Tasks.forException(new IllegalArgumentException("request and PendingIntent must be given"));
        }
        synchronized (store) {
            store.requests.put(pendingIntent, request);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeActivityTransitionUpdates(PendingIntent pendingIntent) {
        if (!permitted()) {
            return Tasks.forException(new SecurityException("ACTIVITY_RECOGNITION is not granted"));
        }
        synchronized (store) {
            store.requests.remove(pendingIntent);
        }
        return Tasks.forResult(null);
    }

    /**
     * Reports the device's current activity (a DetectedActivity code). The same activity again
     * changes nothing.
     */
    public void reportActivity(int activityType) {
        Map<PendingIntent, List<ActivityTransitionEvent>> toSend = new LinkedHashMap<>();
        synchronized (store) {
            int previous = store.currentActivity;
            if (previous == activityType) {
                return;
            }
            store.currentActivity = activityType;
            long now = SystemClock.elapsedRealtimeNanos();
            for (Map.Entry<PendingIntent, ActivityTransitionRequest> e : store.requests.entrySet()) {
                List<ActivityTransitionEvent> events = new ArrayList<>();
                if (previous != -1 && e.getValue().covers(previous, ActivityTransition.ACTIVITY_TRANSITION_EXIT)) {
                    events.add(new ActivityTransitionEvent(previous, ActivityTransition.ACTIVITY_TRANSITION_EXIT, now));
                }
                if (e.getValue().covers(activityType, ActivityTransition.ACTIVITY_TRANSITION_ENTER)) {
                    events.add(new ActivityTransitionEvent(activityType, ActivityTransition.ACTIVITY_TRANSITION_ENTER, now));
                }
                if (!events.isEmpty()) {
                    toSend.put(e.getKey(), events);
                }
            }
        }
        for (Map.Entry<PendingIntent, List<ActivityTransitionEvent>> e : toSend.entrySet()) {
            Intent fillIn = new Intent();
            new ActivityTransitionResult(e.getValue()).writeTo(fillIn);
            try {
                // Sent at once on the thread that called reportActivity, after the store lock is
                // released, where Play services sends its results from its own process.
                e.getKey().send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException ex) {
                Log.w(TAG, "transition PendingIntent was cancelled; dropping its request", ex);
                synchronized (store) {
                    store.requests.remove(e.getKey());
                }
            }
        }
    }
}
