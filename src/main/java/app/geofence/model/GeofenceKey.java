/*
 * Immutable once built. GeofenceData.getKey rejects blank parts before creating one, but this
 * constructor itself accepts nulls.
 */
package app.geofence.model;

import java.io.Serializable;

/**
 * Identifies a geofence by its id and its owner (the value); equal keys name the same fence.
 */
public class GeofenceKey implements Serializable {
    private final String id;
    private final String value;

    public GeofenceKey(String id, String value) {
        this.id = id;
        this.value = value;
    }

    public String getId() {
        return this.id;
    }

    public String getValue() {
        return this.value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GeofenceKey)) {
            return false;
        }
        GeofenceKey other = (GeofenceKey) o;
        // Objects.equals lets a null part equal another null part. Because of instanceof, a
        // subclass instance can equal a base instance.
        return java.util.Objects.equals(this.id, other.id) && java.util.Objects.equals(this.value, other.value);
    }

    @Override
    public int hashCode() {
        // Objects.hash over the same two fields keeps hashCode consistent with equals.
        return java.util.Objects.hash(this.id, this.value);
    }

    @Override
    public String toString() {
        return "GeofenceKey{id='" + this.id + "', value='" + this.value + "'}";
    }
}
