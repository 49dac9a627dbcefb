/*
 * A mutable holder filled through setters; only the location has a getter, and toString prints
 * every field.
 */
package app.geofence.model;

import app.location.event.LocationData;

import java.io.Serializable;
import java.util.List;

/**
 * Reports one location together with the geofences it affected. The list is kept exactly as
 * passed, so later changes made by the caller show up here.
 */
public class GeofenceEventData implements Serializable {
    private List<GeofenceData> geofences;
    private LocationData location;
    /**
     * Both flags default to false and can be true together. Nothing here ties them to the contents
     * of the list.
     */
    private boolean ingress;
    private boolean egress;

    public void setGeofences(List<GeofenceData> geofences) {
        this.geofences = geofences;
    }

    public LocationData getLocation() {
        return this.location;
    }

    public void setLocation(LocationData location) {
        this.location = location;
    }

    public void setIngress(boolean ingress) {
        this.ingress = ingress;
    }

    public void setEgress(boolean egress) {
        this.egress = egress;
    }

    @Override
    public String toString() {
        // The list prints through its own toString, so each GeofenceData appears in its short
        // form. A null list or location prints as null.
        return "ModelGeofenceEventData{geofences=" + this.geofences + ", location=" + this.location + ", ingress=" + this.ingress + ", egress=" + this.egress + '}';
    }
}
