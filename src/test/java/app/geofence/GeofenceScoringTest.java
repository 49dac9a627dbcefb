/*
 * Checks the distance rules of GeofenceEvent and the tile lookup of GeofenceDataService as plain
 * JUnit tests with no Android runtime. Each GeofenceEvent is built from a 100 m fence, a fix due
 * north of it and two factors, 0.25 and 2.32, that scale the fix's accuracy into a narrow ingress
 * band and a wide egress band. Offsets are written in metres and turned into degrees of latitude
 * by dividing by M, so every fix lies on the fence's meridian and its distance is exact.
 */
package app.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.geofence.data.GeofenceDataService;
import app.geofence.model.GeofenceData;
import app.geofence.model.GeofenceEvent;
import app.location.event.LocationData;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules the geofence events rest on: a fix's distance from a fence widened by its accuracy
 * into an ingress band and an egress band, and the lookup of the fences near a fix.
 */
public class GeofenceScoringTest {

    /**
     * Fences and fixes share LON; only latitude differs.
     */
    static final double LAT = 40.0150, LON = -105.2750;
    /** Metres per degree of latitude. */
    static final double M = 111194.9;

    @Test
    public void ingressNeedsTheNarrowBandWithinTheRadius() {
        GeofenceData fence = fence("home", LAT, LON);

        // 50 m out, accuracy 20: the band is 0.25 x 20 = 5 m, so at most 55 m of 100
        GeofenceEvent inside = new GeofenceEvent(fence, fix(LAT + 50 / M, 20), 0.25, 2.32);
        // getDistance is the margin left inside the edge: 100 − (50 + 5) = 45.
        assertTrue(inside.isIngress());
        assertEquals(1, inside.getType());
        assertEquals(45, inside.getDistance(), 0.1);

        // 97 m out the band reaches past the edge: neither ingress nor egress
        GeofenceEvent onTheEdge = new GeofenceEvent(fence, fix(LAT + 97 / M, 20), 0.25, 2.32);
        // 97 + 5 = 102 m passes the 100 m edge, so no ingress; 97 − 46.4 = 50.6 m is still inside,
        // so no egress; type 0 marks neither.
        assertFalse(onTheEdge.isIngress());
        assertFalse(onTheEdge.isEgress());
        assertEquals(0, onTheEdge.getType());
    }

    @Test
    public void egressNeedsTheWideBandBeyondTheRadius() {
        GeofenceData fence = fence("home", LAT, LON);

        // 200 m out, accuracy 20: the band is 2.32 x 20 = 46.4 m, so at least 153.6 m of 100
        GeofenceEvent outside = new GeofenceEvent(fence, fix(LAT + 200 / M, 20), 0.25, 2.32);
        assertTrue(outside.isEgress());
        assertFalse(outside.isIngress());
        assertEquals(2, outside.getType());
        // For egress getDistance is the margin beyond the edge: 153.6 − 100 = 53.6.
        assertEquals(53.6, outside.getDistance(), 0.1);

        // 140 m out the wide band still reaches into the fence
        GeofenceEvent near = new GeofenceEvent(fence, fix(LAT + 140 / M, 20), 0.25, 2.32);
        // 140 − 46.4 = 93.6 m lies inside the radius, so there is no egress, and 145 m is too far
        // for ingress.
        assertFalse(near.isEgress());
        assertEquals(0, near.getType());
    }

    @Test
    public void findNearbyAnswersTheNearestRingOfTilesSortedByDistance() {
        // onDwell is how these tests put fences into the index.
        GeofenceDataService index = new GeofenceDataService();
        index.onDwell(fence("park", LAT + 600 / M, LON));
        index.onDwell(fence("home", LAT + 300 / M, LON));
        // Added as park, home, lake, so a home-before-park answer shows sorting by distance, not
        // by insertion.
        index.onDwell(fence("lake", LAT + 3000 / M, LON));

        // the fences in the zoom-15 tiles around the fix; the lake, 3 km away, lies beyond them
        assertEquals(List.of("home", "park"), ids(index.findNearby(fix(LAT, 20))));
    }

    @Test
    public void findNearbyWidensToCoarserTilesWhenNoFenceIsNear() {
        GeofenceDataService index = new GeofenceDataService();
        // Only far fences here, so the search must widen before it finds any.
        index.onDwell(fence("lake", LAT + 3000 / M, LON));
        index.onDwell(fence("peak", LAT + 30000 / M, LON));

        // zoom 13 reaches the lake; the search stops there, before the peak 30 km away
        assertEquals(List.of("lake"), ids(index.findNearby(fix(LAT, 20))));
    }

    static GeofenceData fence(String id, double latitude, double longitude) {
        GeofenceData fence = new GeofenceData(id, latitude, longitude, 100, 0);
        fence.setOwner("com.renraria.android3");
        return fence;
    }

    /** A fix at Boulder's altitude, 1600 m: the bands use its accuracy. */
    static LocationData fix(double latitude, double accuracy) {
        // Longitude is always LON, so every fix lies due north or south of the fences.
        return new LocationData(1000L, LocationData.PROVIDER_GPS, latitude, LON, accuracy, 0, 0, 1600);
    }

    static List<String> ids(List<GeofenceEvent> events) {
        List<String> ids = new ArrayList<>();
        for (GeofenceEvent event : events) {
            ids.add(event.getGeofence().getId());
        }
        return ids;
    }
}
