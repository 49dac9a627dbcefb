/*
 * Ties a stamp to the study, trigger and, for geofences, marker that activated.
 */
package com.renraria.android3.utilities;

public class SensorStampSource
{
    public String studyId;
    public String triggerId;
    public String geofenceId;
    public Long timestamp;
    public boolean holdPosition;
}
