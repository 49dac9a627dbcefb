package com.draradex.android.sdk.location;

/**
 * The activity type.
 */
public enum DraradexDetectedActivityEnum {

    /**
     * The activity is in a vehicle.
     */
    IN_VEHICLE(0),

    /**
     * The activity is on foot.
     */
    ON_FOOT(1),


    /**
     * The activity is stationary.
     */
    STILL(2),


    /**
     * The device is being tilted.
     */
    TILTING(3),


    /**
     * The activity is on foot and you were walking.
     */
    WALKING(4),


    /**
     * The device is being held.
     */
    HOLDING(5),


    /**
     * The activity is in a vehicle and the device is being held.
     */
    IN_VEHICLE_HOLDING(6),


    /**
     * The activity is unknown.
     */
    UNKNOWN(7);


    private DraradexDetectedActivityEnum(int type) {
        this.type = type;
    }

    private int type;

    /**
     * This is a linear search over the constants, matching the numeric code passed to the
     * constructor, not the ordinal.
     */
    public static DraradexDetectedActivityEnum valueOf(int type) {
        for (DraradexDetectedActivityEnum v : values()) {
            if (v.type == type) {
                return v;
            }
        }

        // An unknown code throws rather than mapping to UNKNOWN, so callers must catch or check
        // first.
        throw new IllegalArgumentException("type does not exist: " + type);
    }
}
