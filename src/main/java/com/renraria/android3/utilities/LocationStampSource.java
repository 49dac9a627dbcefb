/*
 * Holder linking a stamp to its study, trigger and optional geofence.
 */
package com.renraria.android3.utilities;

public class LocationStampSource {
    public String studyId;
    public String triggerId;
    public String geofenceId;
    public Long timestamp;
    public boolean holdPosition;
}
