/*
 * A location copied from another LocationData that also carries a queue of geofence breaches and a
 * string tag; GeofenceAdapter reads both fields when it filters and forwards batches.
 */
package app.geofence.model;

import app.location.event.LocationData;

import java.util.Queue;

public class GeofenceBatch extends LocationData {
    private Queue<GeofenceEvent> breaches;
    private String tag;

    public GeofenceBatch(LocationData otherLocation) {
        super(otherLocation);
    }

    public void setBreaches(Queue<GeofenceEvent> breaches) {
        this.breaches = breaches;
    }

    public Queue<GeofenceEvent> getBreaches() {
        return this.breaches;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return this.tag;
    }
}
