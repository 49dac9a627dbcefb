/*
 * Models one geofence circle: its centre, an integer radius and an event code, plus the last
 * breach and the ingress/egress flags. getKey turns id and owner into a cached GeofenceKey that
 * serves as the fence's identity. applyChangesTo merges a fresh copy of a fence into a stored one.
 * It touches only the geometry and trigger fields, so the stored fence keeps its identity, flags
 * and breach.
 */
package app.geofence.model;

import java.io.Serializable;

/**
 * A monitored circle with its trigger kind, last breach and transition flags. Its identity is the
 * key built from id and owner.
 */
public class GeofenceData implements Serializable {
    private double accuracy;
    private GeofenceEvent breach;
    private long duration;
    private int event;
    private GeofenceKey geofenceKey;
    private boolean egress;
    private boolean ingress;
    private String id;
    private double latitude;
    private double longitude;
    private String owner;
    private int radius;
    /**
     * Epoch milliseconds taken from System.currentTimeMillis at construction; setTimestamp can
     * replace it.
     */
    private long timestamp;

    /**
     * Both constructors stamp the creation time. Accuracy, duration and owner start unset.
     */
    public GeofenceData() {
        // Id, position, radius and event stay null or zero, so getKey throws until both id and
        // owner are set.
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Owner is not a parameter, so setOwner must be called before getKey.
     */
    public GeofenceData(String id, double latitude, double longitude, int radius, int event) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.event = event;
        this.timestamp = System.currentTimeMillis();
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getRadius() {
        return this.radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public int getEvent() {
        return this.event;
    }

    public void setEvent(int event) {
        this.event = event;
    }

    public double getAccuracy() {
        return this.accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getOwner() {
        return this.owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public long getDuration() {
        return this.duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean isIngress() {
        return this.ingress;
    }

    public void setIngress(boolean ingress) {
        this.ingress = ingress;
    }

    public boolean isEgress() {
        return this.egress;
    }

    public void setEgress(boolean egress) {
        this.egress = egress;
    }

    public GeofenceEvent getBreach() {
        return this.breach;
    }

    public void setBreach(GeofenceEvent breach) {
        this.breach = breach;
    }

    /**
     * The key is built once and cached, so changing id or owner afterwards does not change it.
     * Throws NullPointerException when either one is null or only whitespace.
     */
    public GeofenceKey getKey() {
        if (this.geofenceKey == null) {
            String str = this.id;
            // trim() makes a blank id such as "  " fail just as null does, although the key keeps
            // the untrimmed text.
            if (str == null || str.trim().length() == 0) {
                throw new NullPointerException("id");
            }
            String str2 = this.owner;
            if (str2 == null || str2.trim().length() == 0) {
                throw new NullPointerException("owner");
            }
            // The key is stored only after both checks pass, so a failed call leaves the cache
            // empty and a later call tries again.
            this.geofenceKey = new GeofenceKey(this.id, this.owner);
        }
        return this.geofenceKey;
    }

    @Override
    public String toString() {
        // Flags, breach and the cached key are not printed.
        return "ModelGeofenceData{id='" + this.id + "', latitude=" + this.latitude + ", longitude=" + this.longitude + ", radius=" + this.radius + ", event=" + this.event + ", accuracy=" + this.accuracy + ", timestamp=" + this.timestamp + ", duration=" + this.duration + ", owner='" + this.owner + "'}";
    }

    /**
     * Copies position, radius, event, accuracy and duration into other and returns true if any of
     * them differed. Id, owner, timestamp, flags, breach and the cached key are left as they are.
     * A NaN coordinate or accuracy always counts as a change, because NaN never equals itself.
     */
    public boolean applyChangesTo(GeofenceData other) {
        // count is only tested for being above zero, so it works as a changed flag. Example: this
        // radius is 100 and other's is 50, everything else equal, so other.radius becomes 100 and
        // the result is true. A null other throws NullPointerException at the first comparison.
        int count = 0;
        // Plain != on doubles treats 0.0 and -0.0 as equal, so a change of sign alone is not
        // copied.
        if (this.latitude != other.latitude) {
            other.latitude = this.latitude;
            count = 0 + 1;
        }
        if (this.longitude != other.longitude) {
            other.longitude = this.longitude;
            count++;
        }
        if (this.radius != other.radius) {
            other.radius = this.radius;
            count++;
        }
        if (this.event != other.event) {
            other.event = this.event;
            count++;
        }
        if (this.accuracy != other.accuracy) {
            other.accuracy = this.accuracy;
            count++;
        }
        if (this.duration != other.duration) {
            other.duration = this.duration;
            count++;
        }
        return count > 0;
    }
}
