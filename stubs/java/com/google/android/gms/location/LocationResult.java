// Stand-in for Google Play services' LocationResult: a batch of fixes, oldest first, handed to a
// LocationCallback.
package com.google.android.gms.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Offers only getLastLocation; the Play services class also gives the whole batch through
 * getLocations.
 */
public final class LocationResult {

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = Collections.unmodifiableList(new ArrayList<>(locations));
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(locations != null ? locations : Collections.<Location>emptyList());
    }

    /** The newest fix of the batch, or null for an empty batch. */
    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
