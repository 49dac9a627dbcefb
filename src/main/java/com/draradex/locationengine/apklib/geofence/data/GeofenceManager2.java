/*
 * Keeps the Play services fence set in step with the engine's fence lifecycle and passes its
 * transitions back to listeners. Every call that needs Play services goes through
 * getGeofencingClient and getGeofencePendingIntent. Both return null once onReset clears context,
 * so each method returns early after a reset. onReady removes whatever is registered under the
 * pending intent, and onFencesLoaded registers the loaded set. onEnter drops a single fence by
 * request ID, while onExit and onDwell register it again. doStart and doStop attach and detach the
 * nested receiver on a local broadcast action; it maps triggering IDs back to known fences through
 * findFence and calls notifyListeners.
 */
package com.draradex.locationengine.apklib.geofence.data;

import app.geofence.model.GeofenceData;
import app.geofence.model.GeofenceKey;
import app.location.common.Logger2;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import com.draradex.locationengine.apklib.geofencing.model.GeofencingEventData;
import com.draradex.locationengine.apklib.util.EngineUtils;

import app.geofence.model.GeofenceEventData;

import app.geofence.data.GeofenceEventDataService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Bridges the engine's fence lifecycle to the Play services geofencing client. Fences are
 * registered with one broadcast PendingIntent, and events come back through a local broadcast that
 * the nested receiver turns into GeofenceEventData notifications.
 */
public class GeofenceManager2 extends GeofenceEventDataService
{
    /**
     * The receiver is made once here rather than in doStart, so each start and stop registers and
     * unregisters the same instance. Only onReset discards it; after that doStart returns early
     * because the receiver field is null.
     */
    public GeofenceManager2(Context context)
    {
        this.context = context;

        receiver = new GeofenceEventReceiver(this);
    }

    @Override
    protected void onReady()
    {
        // Uses the same pending intent that addGeofences2 registers fences with, so
        // removeGeofences drops every fence registered under it so far. If there is no client or
        // no intent (context already cleared), nothing is removed.
        GeofencingClient geofencingClient = getGeofencingClient();
        if (geofencingClient == null)
            return;

        PendingIntent pendingIntent = getGeofencePendingIntent();
        if (pendingIntent == null)
            return;

        geofencingClient.removeGeofences(pendingIntent)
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
    protected void doStart(Map<String, Object> startParams)
    {
        // Fields are read once into locals so the null check and the use below see the same
        // objects even if onReset clears the fields in between.
        Context context = this.context;
        GeofenceEventReceiver receiver = this.receiver;
        if (context == null || receiver == null)
            return;

        // Fetching the client here gates registration: if no client can be obtained, the receiver
        // is not registered.
        GeofencingClient geofencingClient = getGeofencingClient();
        if (geofencingClient == null)
            return;

        // Registration goes through LocalBroadcastManager, so only broadcasts sent inside this
        // app's process with this action reach the receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("geofenceEvent03022017"));
    }

    @Override
    protected void onFencesLoaded(final List<GeofenceData> fences)
    {
        // All loaded fences go into one request, so Play services accepts or rejects them together
        // and the listeners below see a single outcome for the whole set.
        Task<Void> task = addGeofences2(fences.toArray(new GeofenceData[fences.size()]));
        if (task == null)
            return;

        task
            .addOnSuccessListener(new OnSuccessListener<Void>()
            {
                @Override
                public void onSuccess(Void aVoid)
                {
                    StringBuilder sb = new StringBuilder();

                    for (GeofenceData fence : fences)
                    {
                        // The length check puts a comma only between request IDs, so three fences
                        // give "a,b,c" with no leading or trailing comma.
                        if (sb.length() > 0)
                            sb.append(",");

                        sb.append(EngineUtils.toRequestId(fence.getKey()));
                    }

                    String fencesString = sb.toString();
                }
            })
            .addOnFailureListener(new OnFailureListener()
            {
                @Override
                public void onFailure(@NonNull Exception e)
                {
                    StringBuilder sb = new StringBuilder();

                    for (GeofenceData fence : fences)
                    {
                        if (sb.length() > 0)
                            sb.append(",");

                        sb.append(EngineUtils.toRequestId(fence.getKey()));
                    }

                    String key = sb.toString();
                    String errorMessage = e.getMessage();
                    // Play services refused the fences (e.g. no location permission); the engine's
                    // own checks of its fixes go on without its transitions.
                    Logger2.error("GeofenceManager2", e);
                }
            });
    }

    @Override
    protected void onReset()
    {
        // Dropping the cached client here and the context at the end means getGeofencingClient
        // returns null afterwards instead of rebuilding a client.
        this.geofencingClient = null;

        GeofenceEventReceiver receiver = this.receiver;
        if (receiver != null)
        {
            Context context = this.context;
            if (context != null)
            {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            }

            // Clearing the back reference makes any broadcast still delivered to this receiver
            // stop at its own null check instead of calling into a reset manager.
            receiver.geofenceManager = null;
            this.receiver = null;
        }

        this.context = null;
    }

    @Override
    protected void doStop(Map<String, Object> stopParams)
    {
        Context context = this.context;
        GeofenceEventReceiver receiver = this.receiver;
        if (context == null || receiver == null)
            return;

        // Only the local receiver is detached; fences stay registered under the pending intent
        // until onReady removes them all or onEnter removes one.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Override
    public void onEnter(final GeofenceData geofence)
    {
        GeofencingClient geofencingClient = getGeofencingClient();
        if (geofencingClient == null)
            return;

        // Removes only the entered fence, using the same request ID that addGeofences2 gave it, so
        // Play services stops watching it while the device is inside. onExit and onDwell register
        // it again.
        geofencingClient
            .removeGeofences(Arrays.asList(new String[]{EngineUtils.toRequestId(geofence.getKey())}))
            .addOnSuccessListener(new OnSuccessListener<Void>()
            {
                @Override
                public void onSuccess(Void aVoid)
                {
                    String key = EngineUtils.toRequestId(geofence.getKey());
                }
            })
            .addOnFailureListener(new OnFailureListener()
            {
                @Override
                public void onFailure(@NonNull Exception e)
                {
                    String key = EngineUtils.toRequestId(geofence.getKey());
                    String errorMessage = e.getMessage();
                }
            });
    }

    @Override
    public void onExit(final GeofenceData geofence)
    {
        // Re-adds just this fence through the same path as the initial load, with the same radius
        // floor and initial ENTER trigger.
        Task<Void> task = addGeofences2(geofence);
        if (task == null)
            return;

        task
            .addOnSuccessListener(new OnSuccessListener<Void>()
            {
                @Override
                public void onSuccess(Void aVoid)
                {
                    String key = EngineUtils.toRequestId(geofence.getKey());
                }
            })
            .addOnFailureListener(new OnFailureListener()
            {
                @Override
                public void onFailure(@NonNull Exception e)
                {
                    String key = EngineUtils.toRequestId(geofence.getKey());
                    String errorMessage = e.getMessage();
                    Logger2.error("GeofenceManager2", e);
                }
            });
    }

    @Override
    public void onDwell(final GeofenceData geofence)
    {
        Task<Void> task = addGeofences2(geofence);
        if (task == null)
            return;

        task
            .addOnSuccessListener(new OnSuccessListener<Void>()
            {
                @Override
                public void onSuccess(Void aVoid)
                {
                    String key = EngineUtils.toRequestId(geofence.getKey());
                }
            })
            .addOnFailureListener(new OnFailureListener()
            {
                @Override
                public void onFailure(@NonNull Exception e)
                {
                    String key = EngineUtils.toRequestId(geofence.getKey());
                    String errorMessage = e.getMessage();
                    Logger2.error("GeofenceManager2", e);
                }
            });
    }

    /**
     * Creates the client on first use and caches it in the field. Returns null once onReset has
     * cleared context, and every caller treats that as nothing to do.
     */
    GeofencingClient getGeofencingClient()
    {
        Context context = this.context;
        if (context == null)
            return null;

        GeofencingClient result = this.geofencingClient;
        if (result == null)
        {
            result = LocationServices.getGeofencingClient(context);
            this.geofencingClient = result;
        }
        return result;
    }

    /**
     * Returns null when there is no client or pending intent, and callers then skip attaching
     * listeners. Otherwise every given fence is built into one request.
     */
    Task<Void> addGeofences2(final GeofenceData... fences)
    {
        GeofencingClient geofencingClient = getGeofencingClient();
        if (geofencingClient == null)
            return null;

        PendingIntent pendingIntent = getGeofencePendingIntent();
        if (pendingIntent == null)
            return null;

        List<Geofence> geofences = new ArrayList<>();

        for (GeofenceData fence : fences)
        {
            // The radius passed to Play services, which it reads in metres, is raised to at least
            // 100: a fence of radius 40 is registered as 100, while one of 250 stays 250.
            Geofence geofence = new Geofence.Builder()
                // Set the request ID of the geofence. This is a string to identify this
                // geofence.
                .setRequestId(EngineUtils.toRequestId(fence.getKey()))

                // Set the circular region of this geofence.
                .setCircularRegion(
                        fence.getLatitude(),
                        fence.getLongitude(),
                        Math.max(fence.getRadius(), 100))

                // Set the expiration duration of the geofence.
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                // Set the transition types of interest. Alerts are only generated for these
                // transition. We track entry and exit transitions.
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)

                // Build the geofence.
                .build();

            geofences.add(geofence);
        }

        GeofencingRequest geofencingRequest = new GeofencingRequest.Builder()
            // The INITIAL_TRIGGER_ENTER flag indicates that geofencing service should trigger a
            // GEOFENCE_TRANSITION_ENTER notification when the geofence is added and if the device
            // is already inside that geofence.
            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)

            // Add the geofences to be monitored by geofencing service.
            .addGeofences(geofences)

            // Build the request.
            .build();

        // All fences share the one pending intent, so their transitions go to the same broadcast
        // receiver class.
        Task<Void> task = geofencingClient.addGeofences(geofencingRequest, pendingIntent);

        return task;
    }

    /**
     * Built from the same context, request code, component intent and flags on every call, so
     * PendingIntent matches it to the one used when fences were added. That match is what lets
     * onReady remove them all by intent.
     */
    PendingIntent getGeofencePendingIntent()
    {
        Context context = this.context;
        if (context == null)
            return null;

        return PendingIntent.getBroadcast(
                context,
                0x000C240F,
                new Intent(context, LocationEngineGeofenceEventReceiver.class),
                EngineUtils.withPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT, true));
    }

    /**
     * Cached client; onReset clears it so a later getGeofencingClient cannot hand it out without a
     * context.
     */
    GeofencingClient geofencingClient;
    /**
     * Null after onReset; every method that touches Play services or the broadcast manager checks
     * it first.
     */
    Context context;
    GeofenceEventReceiver receiver;

    /**
     * Static, so it reaches the manager only through the field below, which onReset clears.
     */
    static class GeofenceEventReceiver extends BroadcastReceiver
    {
        GeofenceManager2 geofenceManager;

        GeofenceEventReceiver(GeofenceManager2 geofenceManager)
        {
            this.geofenceManager = geofenceManager;
        }
        @Override
        public void onReceive(Context context, Intent intent)
        {
            GeofenceManager2 geofenceManager = this.geofenceManager;
            if (geofenceManager == null)
                return;

            // Events arrive as a serialized GeofencingEventData under this extra; a broadcast
            // without it is ignored.
            GeofencingEventData geofencingEventData = (GeofencingEventData)intent.getSerializableExtra("geofencingEventData");
            if (geofencingEventData == null)
                return;

            List<String> triggeringGeofenceIds = geofencingEventData.getTriggeringGeofenceIds();
            List<GeofenceData> fences = new ArrayList<>();

            for (String triggeringGeofenceId : triggeringGeofenceIds)
            {
                // Each triggering ID is looked up as a GeofenceKey paired with this app's package
                // name, and IDs with no matching fence are dropped. For example, IDs a and b with
                // only a known yield a single fence.
                GeofenceData fence = geofenceManager.findFence(new GeofenceKey(triggeringGeofenceId, context.getPackageName()));
                if (fence != null)
                    fences.add(fence);
            }

            // Listeners are notified only when at least one ID matched. The event carries all
            // matched fences with the one location and the ingress and egress flags from the same
            // Play services event.
            if (fences.size() > 0)
            {
                GeofenceEventData geofenceEvent = new GeofenceEventData();
                geofenceEvent.setGeofences(fences);
                geofenceEvent.setLocation(geofencingEventData.getTriggeringLocation());
                geofenceEvent.setIngress(geofencingEventData.isIngress());
                geofenceEvent.setEgress(geofencingEventData.isEgress());

                geofenceManager.notifyListeners(geofenceEvent);
            }
        }
    }
}
