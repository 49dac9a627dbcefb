/*
 * Carries one geofencing event as a serializable bean: whether it was an entry (ingress) or an
 * exit (egress), the location that triggered it, and the ids of the geofences hit. Setters fill it
 * field by field, and nothing ties the two flags together, so both or neither can be true.
 */
package com.draradex.locationengine.apklib.geofencing.model;

import app.location.event.LocationData;

import java.io.Serializable;
import java.util.List;

/**
 * Data of a geofencing event.
 *
 */
public class GeofencingEventData implements Serializable {

    //
    // Fields
    private boolean ingress;
    private boolean egress;
    private LocationData triggeringLocation;
    private List<String> triggeringGeofenceIds;

    //
    // Methods
    public List<String> getTriggeringGeofenceIds() {
        // Returns the stored list itself, so a caller's changes to it show up in this object.
        return triggeringGeofenceIds;
    }

    public void setTriggeringLocation(LocationData triggeringLocation) {
        this.triggeringLocation = triggeringLocation;
    }

    public void setTriggeringGeofenceIds(List<String> triggeringGeofenceIds) {
        this.triggeringGeofenceIds = triggeringGeofenceIds;
    }

    public void setEgress(boolean egress) {
        this.egress = egress;
    }

    public LocationData getTriggeringLocation() {
        return triggeringLocation;
    }

    public void setIngress(boolean ingress) {
        this.ingress = ingress;
    }

    public boolean isEgress() {
        return egress;
    }

    public boolean isIngress() {
        return ingress;
    }

    @Override
    public String toString() {
        // The label printed here differs from the class name, so log searches must use this text.
        return "ModelGeofencingEventData{" +
                "triggeringGeofenceIds=" + triggeringGeofenceIds +
                ", triggeringLocation=" + triggeringLocation +
                ", ingress=" + ingress +
                ", egress=" + egress +
                '}';
    }
}
