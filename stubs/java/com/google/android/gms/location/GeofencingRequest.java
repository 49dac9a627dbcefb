// Stand-in for Google Play services' GeofencingRequest: the fences to add and which transitions
// fire at once for a device that is already inside/outside when they are added.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeofencingRequest {

    public static final int INITIAL_TRIGGER_ENTER = 1;
    public static final int INITIAL_TRIGGER_EXIT = 2;
    public static final int INITIAL_TRIGGER_DWELL = 4;

    private final List<Geofence> geofences;
    private final int initialTrigger;

    private GeofencingRequest(List<Geofence> geofences, int initialTrigger) {
        this.geofences = Collections.unmodifiableList(new ArrayList<>(geofences));
        this.initialTrigger = initialTrigger;
    }

    List<Geofence> getGeofences() {
        return geofences;
    }

    int getInitialTrigger() {
        return initialTrigger;
    }

    public static final class Builder {
        private final List<Geofence> geofences = new ArrayList<>();
        private int initialTrigger = INITIAL_TRIGGER_ENTER | INITIAL_TRIGGER_DWELL;

        public Builder addGeofences(List<Geofence> geofences) {
            if (geofences != null) {
                for (Geofence g : geofences) {
                    if (g != null) {
                        this.geofences.add(g);
                    }
                }
            }
            return this;
        }

        public Builder setInitialTrigger(int initialTrigger) {
            this.initialTrigger = initialTrigger;
            return this;
        }

        /**
         * Builds even with no fences, unlike Play services, which throws IllegalArgumentException
         * when none was added.
         */
        public GeofencingRequest build() {
            return new GeofencingRequest(geofences, initialTrigger);
        }
    }
}
