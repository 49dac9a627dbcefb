/*
 * Snapshot of an Android Location taken at construction; the sources, device-state, age, network
 * type and UTC fields are left at their default values by this constructor.
 */
package com.renraria.android3.utilities;

import android.location.Location;
import android.os.Build;

import java.util.List;
import java.util.TimeZone;

public class LocationStamp {
    public long time;
    public List<SensorStampSource> sources;
    public double lat;
    public double lon;
    public int timeZoneMinutes;
    public boolean discontinuous;
    public boolean isLocationServicesEnabled;
    public boolean isDataEnabled;
    public boolean isWifiEnabled;
    public boolean isOnPowerSaveMode;
    public boolean hasFinePermissions;
    public boolean hasCoarsePermissions;
    public float speed;
    public float speedAccuracy;
    public double altitude;
    public float verticalAccuracy;
    public float bearing;
    public float bearingAccuracy;
    public float accuracy;
    public long age;
    public String networkType;
    public long utcTime;

    /**
     * Optional readings are copied only when the Location reports them, and their accuracy getters
     * exist only from API 26 (O), so on older devices those accuracies stay 0.
     */
    public LocationStamp(Location location) {
        if (location.hasSpeed()) {
            speed = location.getSpeed();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                speedAccuracy = location.getSpeedAccuracyMetersPerSecond();
            }

        } else {
            // -1 marks a missing speed, since 0 is a real speed.
            speed = -1f;
        }

        if (location.hasAltitude()) {
            altitude = location.getAltitude();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                verticalAccuracy = location.getVerticalAccuracyMeters();
            }

        }
        if (location.hasBearing()) {
            bearing = location.getBearing();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                bearingAccuracy = location.getBearingAccuracyDegrees();
            }
        }

        // The stamp time is the device clock at construction, not the Location's fix time.
        time = System.currentTimeMillis();
        lat = location.getLatitude();
        lon = location.getLongitude();
        // The zone's current offset in milliseconds, daylight saving included, turned into
        // minutes; 19,800,000 ms gives 330.
        timeZoneMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis())/1000/60;
        if (location.hasAccuracy()) {
            accuracy = location.getAccuracy();
        }
    }
}
