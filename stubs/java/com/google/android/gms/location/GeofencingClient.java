// Stand-in for Google Play services' GeofencingClient: the Play services app that monitors fences
// is not here. The fences are kept in-process per application (shared by every client, as they
// belong to the app, not to a client object). While it holds fences it takes the device's fixes
// from Android's LocationManager (the passive provider, on the main looper); each position is
// checked against every fence by distance, and an ENTER, EXIT or DWELL transition (when the fence
// asks for it) sends the fence's PendingIntent with the event written in, for
// GeofencingEvent.fromIntent to read. A fence added while the last position is inside it fires
// the request's initial triggers at once. DWELL fires on the first fix at least the loitering
// delay after entering.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class GeofencingClient {

    private static final String TAG = "GeofencingClient";
    /** The status code the service gives when fine location is not granted. */
    static final int GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION = 1004;

    /** One monitored fence with what is known of the device against it. */
    private static final class Monitored {
        final Geofence fence;
        final PendingIntent pendingIntent;
        final int initialTrigger;
        final long expiresAtElapsed;
        Boolean inside;          // null until a position has been checked against it
        long enteredAt;          // time of the position that entered
        boolean dwellPending;

        Monitored(Geofence fence, PendingIntent pendingIntent, int initialTrigger, long expiresAtElapsed) {
            this.fence = fence;
            this.pendingIntent = pendingIntent;
            this.initialTrigger = initialTrigger;
            this.expiresAtElapsed = expiresAtElapsed;
        }
    }

    /** What the service keeps for one app: fences by request id, the last position, its feed. */
    private static final class Store {
        final Map<String, Monitored> fences = new LinkedHashMap<>();
        Location lastLocation;
        LocationListener feed;
    }

    /**
     * Fences live only in this process, so they are gone once it ends; Play services keeps them
     * until they are removed or expire, and drops them on reboot.
     */
    private static final Map<Context, Store> stores = new WeakHashMap<>();

    private final Context context;
    private final Map<String, Monitored> fences;
    private final Store store;

    GeofencingClient(Context context) {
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
        fences = store.fences;
    }

    /**
     * The returned Task is already complete, and the number of fences has no cap, unlike Play
     * services, which completes the Task asynchronously and fails past 100 fences per app with
     * GEOFENCE_TOO_MANY_GEOFENCES.
     */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return Tasks.forException(new ApiException(new Status(GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION,
                    "ACCESS_FINE_LOCATION is not granted")));
        }
        if (pendingIntent == null) {
            return Tasks.forException(new IllegalArgumentException("PendingIntent must be specified."));
        }
        List<Monitored> added = new ArrayList<>();
        Location at;
        synchronized (fences) {
            long now = SystemClock.elapsedRealtime();
            for (Geofence fence : request.getGeofences()) {
                long duration = fence.getExpirationDuration();
                Monitored m = new Monitored(fence, pendingIntent, request.getInitialTrigger(),
                        duration == Geofence.NEVER_EXPIRE ? Long.MAX_VALUE : now + duration);
                fences.put(fence.getRequestId(), m);
                added.add(m);
            }
            at = store.lastLocation;
            updateFeed();
        }
        if (at != null) {
            evaluate(added, at);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> geofenceRequestIds) {
        synchronized (fences) {
            for (String id : geofenceRequestIds) {
                fences.remove(id);
            }
            updateFeed();
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (fences) {
            Iterator<Monitored> it = fences.values().iterator();
            while (it.hasNext()) {
                if (it.next().pendingIntent.equals(pendingIntent)) {
                    it.remove();
                }
            }
            updateFeed();
        }
        return Tasks.forResult(null);
    }

    /**
     * Listens to the device's fixes while fences are held, and stops when none is left. Called
     * with the fences locked.
     */
    private void updateFeed() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (fences.isEmpty() && store.feed != null) {
            lm.removeUpdates(store.feed);
            store.feed = null;
        } else if (!fences.isEmpty() && store.feed == null) {
            store.feed = this::reportLocation;
            // The passive provider only relays fixes that some other request produces, so fences
            // are not checked while nothing else asks for location; Play services obtains
            // positions for its fences itself.
            lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0f, store.feed, Looper.getMainLooper());
        }
    }

    /**
     * A fix of the device: every fence is checked against it and the transitions found are sent,
     * one intent per PendingIntent and transition.
     */
    private void reportLocation(Location location) {
        List<Monitored> current;
        synchronized (fences) {
            store.lastLocation = new Location(location);
            long now = SystemClock.elapsedRealtime();
            Iterator<Monitored> it = fences.values().iterator();
            while (it.hasNext()) {
                if (it.next().expiresAtElapsed <= now) {
                    it.remove();
                }
            }
            current = new ArrayList<>(fences.values());
            updateFeed();
        }
        evaluate(current, location);
    }

    private void evaluate(List<Monitored> monitored, Location location) {
        long time = location.getTime() > 0 ? location.getTime() : System.currentTimeMillis();
        // PendingIntent -> transition -> fences
        Map<PendingIntent, Map<Integer, List<Geofence>>> events = new LinkedHashMap<>();
        synchronized (fences) {
            for (Monitored m : monitored) {
                Geofence f = m.fence;
                float[] distance = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        f.getLatitude(), f.getLongitude(), distance);
                boolean inside = distance[0] <= f.getRadius();
                int types = f.getTransitionTypes();
                int transition = 0;
                if (m.inside == null) {
                    if (inside) {
                        if ((m.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
                            transition = Geofence.GEOFENCE_TRANSITION_ENTER;
                        }
                        m.dwellPending = (m.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_DWELL) != 0;
                        m.enteredAt = time;
                    } else if ((m.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_EXIT) != 0) {
                        transition = Geofence.GEOFENCE_TRANSITION_EXIT;
                    }
                } else if (inside && !m.inside) {
                    transition = Geofence.GEOFENCE_TRANSITION_ENTER;
                    m.dwellPending = true;
                    m.enteredAt = time;
                } else if (!inside && m.inside) {
                    transition = Geofence.GEOFENCE_TRANSITION_EXIT;
                    m.dwellPending = false;
                }
                m.inside = inside;
                if ((types & transition) == 0) {
                    transition = 0;
                }
                if (transition == 0 && inside && m.dwellPending && (types & Geofence.GEOFENCE_TRANSITION_DWELL) != 0
                        && time - m.enteredAt >= f.getLoiteringDelay()) {
                    transition = Geofence.GEOFENCE_TRANSITION_DWELL;
                    m.dwellPending = false;
                }
                if (transition != 0) {
                    Map<Integer, List<Geofence>> byTransition = events.get(m.pendingIntent);
                    if (byTransition == null) {
                        byTransition = new LinkedHashMap<>();
                        events.put(m.pendingIntent, byTransition);
                    }
                    List<Geofence> list = byTransition.get(transition);
                    if (list == null) {
                        list = new ArrayList<>();
                        byTransition.put(transition, list);
                    }
                    list.add(f);
                }
            }
        }
        for (Map.Entry<PendingIntent, Map<Integer, List<Geofence>>> e : events.entrySet()) {
            for (Map.Entry<Integer, List<Geofence>> t : e.getValue().entrySet()) {
                send(e.getKey(), t.getKey(), t.getValue(), location);
            }
        }
    }

    private void send(PendingIntent pendingIntent, int transition, List<Geofence> triggering, Location location) {
        ArrayList<Bundle> bundles = new ArrayList<>(triggering.size());
        for (Geofence g : triggering) {
            bundles.add(g.toBundle());
        }
        Intent fillIn = new Intent();
        fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
        fillIn.putParcelableArrayListExtra(GeofencingEvent.EXTRA_GEOFENCES, bundles);
        fillIn.putExtra(GeofencingEvent.EXTRA_LOCATION, new Location(location));
        try {
            pendingIntent.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            Log.w(TAG, "geofence PendingIntent was cancelled; dropping its fences", e);
            removeGeofences(pendingIntent);
        }
    }
}
