/*
 * Serializable copy of a stored LocationPoint's time, position, accuracy, speed and age, tagged
 * with a location identifier and a survey prompt id.
 */
package com.renraria.android3.utilities;

import com.renraria.android3.db.LocationPoint;

import java.io.Serializable;

public class LocationData implements Serializable {

    public long time, age;
    public double lat;
    public double lon;
    public int timeZoneMinutes;
    public boolean holdPosition;
    public float accuracy;
    public float speed;
    public String identifier,promptId;

    public LocationData(LocationPoint location, String locationIdentifier, String surveyPromptId) {
        this.time = location.time;
        // holdPosition is not taken from the point and is always false here.
        this.holdPosition = false;
        this.lat = location.lat;
        this.lon = location.lon;
        this.timeZoneMinutes = location.timeZoneMinutes;
        this.accuracy = location.accuracy;
        this.speed = location.speed;
        this.age = location.age;
        this.identifier = locationIdentifier;
        this.promptId = surveyPromptId;
    }
}
