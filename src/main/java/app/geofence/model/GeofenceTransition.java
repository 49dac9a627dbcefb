/*
 * Maps the integer codes of the transitions a geofence listens for to constants. fromValue
 * searches the constants in order and throws IllegalArgumentException for any other code, such as
 * 3.
 */
package app.geofence.model;

public enum GeofenceTransition {
    INGRESS_EGRESS(0),
    INGRESS(1),
    EGRESS(2);
    
    private int value;

    public static GeofenceTransition fromValue(int value) {
        for (GeofenceTransition t : values()) {
            if (t.value == value) {
                return t;
            }
        }
        throw new IllegalArgumentException("event does not exist: " + value);
    }

    private GeofenceTransition(int value) {
        this.value = value;
    }
}
