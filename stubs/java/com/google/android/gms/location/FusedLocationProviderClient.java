// Stand-in for Google Play services' FusedLocationProviderClient: works over Android's
// LocationManager instead of the Play services app. getLastLocation returns the newest last-known
// fix of all providers; requestLocationUpdates registers a LocationListener on the providers the
// request's priority implies (high accuracy: gps and network; balanced/low power: network; no
// power: passive) and hands every fix to the LocationCallback as a LocationResult. Under
// Robolectric, ShadowLocationManager's setLastKnownLocation/simulateLocation feed these.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {

    /** Registrations are the provider's, not the client's: any client can remove a callback. */
    private static final Map<LocationCallback, LocationListener> registrations =
            Collections.synchronizedMap(new IdentityHashMap<LocationCallback, LocationListener>());

    private final Context context;

    FusedLocationProviderClient(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest known fix over all providers; null when none has one. */
    public Task<Location> getLastLocation() {
        LocationManager lm = locationManager();
        if (lm == null) {
            return Tasks.forResult(null);
        }
        try {
            Location best = null;
            for (String provider : lm.getAllProviders()) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos()
                        || (l.getElapsedRealtimeNanos() == best.getElapsedRealtimeNanos() && l.getTime() > best.getTime()))) {
                    best = l;
                }
            }
            return Tasks.forResult(best != null ? new Location(best) : null);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * Starts updates for the callback on the given looper (null: the calling thread's looper, or
     * the main looper when the thread has none). A callback registered again replaces its old
     * request.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        LocationManager lm = locationManager();
        if (lm == null) {
            return Tasks.forException(new IllegalStateException("no LocationManager"));
        }
        if (looper == null) {
            // The main looper is used when the calling thread has none, where Play services throws
            // IllegalStateException for a null looper on such a thread.
            looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        }
        removeLocationUpdates(callback);

        List<String> wanted = new ArrayList<>();
        switch (request.getPriority()) {
            case LocationRequest.PRIORITY_HIGH_ACCURACY:
                wanted.add(LocationManager.GPS_PROVIDER);
                wanted.add(LocationManager.NETWORK_PROVIDER);
                break;
            case LocationRequest.PRIORITY_NO_POWER:
                wanted.add(LocationManager.PASSIVE_PROVIDER);
                break;
            default:
                wanted.add(LocationManager.NETWORK_PROVIDER);
                break;
        }
        List<String> present = lm.getAllProviders();
        wanted.retainAll(present);
        if (wanted.isEmpty()) {
            wanted.add(LocationManager.PASSIVE_PROVIDER);
        }

        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Each LocationResult holds exactly one fix, while the fused provider can batch
                // several when a maximum wait time is set.
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            for (String provider : wanted) {
                // The request's fastest interval becomes the minimum time and the minimum distance
                // is always 0 m, so the regular interval and any smallest displacement are not
                // applied, unlike the fused provider.
                lm.requestLocationUpdates(provider, request.getFastestInterval(), 0f, listener, looper);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            lm.removeUpdates(listener);
            return Tasks.forException(e);
        }
        registrations.put(callback, listener);
        return Tasks.forResult(null);
    }

    /** Stops the callback's updates; a callback that was never registered is ignored. */
    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = registrations.remove(callback);
        LocationManager lm = locationManager();
        if (listener != null && lm != null) {
            lm.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
