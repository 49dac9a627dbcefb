/*
 * Accumulates a track of locations: each added location extends a bounding box and, from the
 * second location on, updates the shortest, longest and summed distances between consecutive
 * points. The reported position is the centre of that box. Latitude, longitude and both bounds
 * return Double.MAX_VALUE until the first location creates the box. The copy constructor carries
 * over only the timestamp and a new box built from the other point's box. The count field is
 * separate from the track and changes only through increment.
 */
package app.geofence.model;

import app.geo.BoundingBox;
import app.geo.GeoUtils;
import app.location.event.LocationData;

import java.io.Serializable;
import java.util.ArrayList;

public class GeoPoint implements Serializable {
    private ArrayList<LocationData> locations = new ArrayList<>();
    /**
     * Starts at the opposite extreme from minSegment. The first segment measured by addLocation
     * then lowers minSegment and, if it is longer than zero, raises maxSegment.
     */
    private double maxSegment = Double.MIN_VALUE;
    private double minSegment = Double.MAX_VALUE;
    private BoundingBox stats;
    private double totalDistance;
    private long timestamp;
    private int count;

    public GeoPoint() {
    }

    public GeoPoint(GeoPoint other) {
        this.timestamp = other.getTimestamp();
        this.stats = new BoundingBox(other.getStats());
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The box is created on the first call, so every added location, including the first, widens
     * it.
     */
    public void addLocation(LocationData location) {
        if (this.stats == null) {
            this.stats = new BoundingBox();
        }
        this.stats.add(Double.valueOf(location.getLatitude()), Double.valueOf(location.getLongitude()));
        int size = this.locations.size();
        // A segment needs a previous point, so the first location adds no distance. For three
        // points A, B and C, totalDistance is AB plus BC, and min and max are taken over those two
        // segments.
        if (size > 0) {
            LocationData last = this.locations.get(size - 1);
            double dx = GeoUtils.distance(last.getLatitude(), last.getLongitude(), location.getLatitude(), location.getLongitude());
            if (dx > this.maxSegment) {
                this.maxSegment = dx;
            }
            if (dx < this.minSegment) {
                this.minSegment = dx;
            }
            this.totalDistance += dx;
        }
        this.locations.add(location);
    }

    public int getLocationCount() {
        ArrayList<LocationData> arrayList = this.locations;
        // Reports 0 when the list is null, as well as when it is empty.
        return arrayList != null ? arrayList.size() : 0;
    }

    /** Returns the count before adding one. */
    public int increment() {
        return this.count++;
    }

    /** The middle of the bounding box; copies keep the box, so they keep this position. */
    public double getLatitude() {
        BoundingBox boundingBox = this.stats;
        return boundingBox != null ? (boundingBox.getMinLatitude() + boundingBox.getMaxLatitude()) / 2 : Double.MAX_VALUE;
    }

    public double getLongitude() {
        BoundingBox boundingBox = this.stats;
        return boundingBox != null ? (boundingBox.getMinLongitude() + boundingBox.getMaxLongitude()) / 2 : Double.MAX_VALUE;
    }

    public BoundingBox getStats() {
        return this.stats;
    }

    public double getLowerBound() {
        BoundingBox boundingBox = this.stats;
        // Like the position, this returns Double.MAX_VALUE while no location has been added. Both
        // bounds are read from the same getBounds(14) call on the box.
        return boundingBox != null ? boundingBox.getBounds(14).getLower().doubleValue() : Double.MAX_VALUE;
    }

    public double getUpperBound() {
        BoundingBox boundingBox = this.stats;
        return boundingBox != null ? boundingBox.getBounds(14).getUpper().doubleValue() : Double.MAX_VALUE;
    }
}
