// Stand-in for Google Play services' GeofencingEvent: reads back the transition that
// GeofencingClient wrote into the intent it sent through a fence's PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {

    /**
     * These extras use this stub's own keys, so only intents sent by this GeofencingClient are
     * read, and it never writes an error code, so hasError is false for them; Play services also
     * sends errors such as GEOFENCE_NOT_AVAILABLE when location is turned off.
     */
    static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.standin.GEOFENCE_ERROR_CODE";
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.standin.GEOFENCE_TRANSITION";
    static final String EXTRA_GEOFENCES = "com.google.android.gms.location.standin.GEOFENCE_LIST";
    static final String EXTRA_LOCATION = "com.google.android.gms.location.standin.GEOFENCE_LOCATION";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;
    private final Location triggeringLocation;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences, Location triggeringLocation) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
        this.triggeringLocation = triggeringLocation;
    }

    /** Null for a null intent; an intent without geofencing data gives an event with no fences. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        int transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        List<Geofence> fences = null;
        ArrayList<Bundle> bundles = intent.getParcelableArrayListExtra(EXTRA_GEOFENCES);
        if (bundles != null) {
            fences = new ArrayList<>(bundles.size());
            for (Bundle b : bundles) {
                fences.add(Geofence.fromBundle(b));
            }
        }
        Location location = intent.getParcelableExtra(EXTRA_LOCATION);
        return new GeofencingEvent(errorCode, transition, fences, location);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** GEOFENCE_TRANSITION_ENTER, _EXIT or _DWELL; -1 when the intent held none. */
    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}
