package com.draradex.android.sdk.location;

/**
 * The geofence event type.
 */
public enum DraradexGeofenceEventEnum {


    /**
     * Ingress and egress events.
     */
    INGRESS_EGRESS(0),


    /**
     * Ingress only events will be fired.
     */
    INGRESS(1),


    /**
     * Egress only events will be fired.
     */
    EGRESS(2);


    private DraradexGeofenceEventEnum(int event) {
        this.event = event;
    }


    /**
     * This code is what gets sent as the geofenceEvent tag, so the numbers must stay stable.
     */
    public int getEvent() {
        return event;
    }

    private int event;

    public static DraradexGeofenceEventEnum valueOf(int event) {
        for (DraradexGeofenceEventEnum v: values()) {
            if (v.event == event) {
                return v;
            }
        }

        // An unmatched code throws IllegalArgumentException, so there is no fallback to
        // INGRESS_EGRESS.
        throw new IllegalArgumentException("event does not exist: " + event);
    }
}
