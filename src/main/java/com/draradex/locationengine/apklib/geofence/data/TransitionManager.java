/*
 * Subscribes to Play services activity-recognition transitions and forwards them to the base
 * service's transition listeners. doStart checks the activity recognition permission and registers
 * the nested receiver on a local broadcast action. It then requests enter and exit transitions for
 * still, in-vehicle and walking, delivered to one broadcast pending intent. The receiver unpacks
 * an ActivityEventDataArray extra and passes it to notifyTransition. doStop reverses both steps,
 * and onReset drops the client, receiver and context, after which start and stop return early.
 */
package com.draradex.locationengine.apklib.geofence.data;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import com.draradex.locationengine.apklib.util.EngineUtils;

import app.geofence.data.GeofenceTransitionDataService;
import app.location.event.ActivityEventDataArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TransitionManager extends GeofenceTransitionDataService
{
    /**
     * The receiver is made once here and reused by each start and stop; onReset is the only place
     * that discards it.
     */
    public TransitionManager(Context context)
    {
        this.context = context;

        receiver = new TransitionEventReceiver(this);
    }

    @Override
    protected void doStart(Map<String, Object> startParams)
    {
        Context context = this.context;
        TransitionEventReceiver receiver = this.receiver;
        // Fields are read into locals so the checks and uses agree if onReset runs meanwhile. The
        // pending intent is null whenever context is, so this one test also covers a reset
        // manager.
        PendingIntent pendingIntent = getTransitionPendingIntent();

        if (context == null || receiver == null || pendingIntent == null)
            return;

        ActivityRecognitionClient activityClient = getActivityRecognitionClient();
        if (activityClient == null)
            return;

        // If this process is denied the activity recognition permission (its name comes from
        // EngineUtils), start returns before registering the receiver or requesting updates, so no
        // transitions are delivered.
        if (context.checkPermission(EngineUtils.activityRecognitionPermission(), Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_DENIED)
        {
            EngineUtils.activityRecognitionPermission();
            return;
        }

        // register for events before requesting transition updates
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("geofenceTransitionEvent07302003"));

        // Six transitions are requested: enter and exit for each of still, in vehicle and walking.
        // Other detected activities raise no event through this request.
        List<ActivityTransition> transitions = new ArrayList<>();

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.STILL)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.STILL)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.IN_VEHICLE)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.IN_VEHICLE)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.WALKING)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.WALKING)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build());

        // Updates go to the pending intent that doStop later removes; the two match because both
        // are built with the same request code, intent and flags.
        activityClient.requestActivityTransitionUpdates(new ActivityTransitionRequest(transitions), pendingIntent)
                .addOnSuccessListener(new OnSuccessListener<Void>()
                {
                    @Override
                    public void onSuccess(Void aVoid)
                    {

                    }
                })
                .addOnFailureListener(new OnFailureListener()
                {
                    @Override
                    public void onFailure(@NonNull Exception e)
                    {
                        String errorMessage = e.getMessage();
                    }
                });
    }

    @Override
    protected void doStop(Map<String, Object> stopParams)
    {
        Context context = this.context;
        TransitionEventReceiver receiver = this.receiver;

        ActivityRecognitionClient activityClient = context != null ? getActivityRecognitionClient() : null;

        PendingIntent pendingIntent = getTransitionPendingIntent();

        // Stop does nothing unless context, receiver, client and pending intent are all present,
        // so a stop after onReset has no effect.
        if (context == null || receiver == null || activityClient == null || pendingIntent == null)
            return;

        // The receiver is detached before the removal below, so even if that removal is skipped or
        // fails, no more transitions reach the listeners through this instance.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);

        // Play services is asked to remove the updates only while the permission is still granted.
        if (context.checkPermission(EngineUtils.activityRecognitionPermission(), Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED)
        {
            activityClient.removeActivityTransitionUpdates(pendingIntent)
                    .addOnSuccessListener(new OnSuccessListener<Void>()
                    {
                        @Override
                        public void onSuccess(Void aVoid)
                        {
                        }
                    })
                    .addOnFailureListener(new OnFailureListener()
                    {
                        @Override
                        public void onFailure(@NonNull Exception e)
                        {
                            String errorMessage = e.getMessage();
                        }
                    });
        }
    }

    @Override
    protected void onReset()
    {
        // Clears the cached client so getActivityRecognitionClient cannot hand it out after the
        // context is gone.
        activityClient = null;

        TransitionEventReceiver receiver = this.receiver;
        if (receiver != null)
        {
            Context context = this.context;
            if (context != null)
            {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            }

            // Clearing the back reference makes broadcasts that arrive after a reset stop at the
            // receiver's null check.
            receiver.transitionManager = null;
            this.receiver = null;
        }

        this.context = null;
    }

    /**
     * Creates the client on first use and caches it. With no context and no cached client it
     * returns null.
     */
    private ActivityRecognitionClient getActivityRecognitionClient()
    {
        if (context != null && activityClient == null)
            activityClient = ActivityRecognition.getClient(context);

        return activityClient;
    }

    /**
     * Rebuilt on each call with fixed arguments, so doStart and doStop refer to the same pending
     * intent. Returns null when context is null.
     */
    PendingIntent getTransitionPendingIntent()
    {
        Context context = this.context;
        return context != null ?
                    PendingIntent.getBroadcast(context,
                            0x001D8403,
                            new Intent(context, LocationEngineGeofenceTransitionEventReceiver.class),
                            EngineUtils.withPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT, true))
                : null;
    }


    Context context;
    ActivityRecognitionClient activityClient;
    TransitionEventReceiver receiver;

    static class TransitionEventReceiver extends BroadcastReceiver
    {
        TransitionEventReceiver(TransitionManager transitionManager)
        {
            this.transitionManager = transitionManager;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            GeofenceTransitionDataService transitionManager = this.transitionManager;
            if (transitionManager == null)
                return;

            // Transitions arrive as a serialized ActivityEventDataArray under this extra; a
            // broadcast without it is ignored.
            ActivityEventDataArray array = (ActivityEventDataArray)intent.getSerializableExtra("geofenceTransitionEventDataArray");
            if (array != null)
            {
                transitionManager.notifyTransition(array);
            }
        }

        /**
         * Set by the constructor and cleared by onReset; onReceive reads it once into a local
         * before use.
         */
        TransitionManager transitionManager;
    }
}
