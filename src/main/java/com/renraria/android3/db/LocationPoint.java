/*
 * Plain mutable record with public fields and no behavior. It carries a location sample made of
 * coordinates, altitude, motion and accuracy figures, timing, a time-zone offset, network type,
 * connectivity, permission and power-save flags, a discontinuity flag and a list of sources.
 */
package com.renraria.android3.db;

import com.renraria.android3.utilities.SensorStampSource;

import java.util.List;

public class LocationPoint {
    public int id;
    public double lat;
    public double lon;
    public long utcTime;
    public double altitude;
    public float accuracy;
    public long age;
    public float speed;
    public float bearing;
    public float verticalAccuracy;
    public float speedAccuracy;
    public float bearingAccuracy;
    public String date;
    public int timeZoneMinutes;
    public String networkType;
    public boolean isWifiEnabled;
    public boolean isDataEnabled;
    public boolean isLocationServicesEnabled;
    public boolean hasFinePermissions;
    public boolean hasCoarsePermissions;
    public boolean isOnPowerSaveMode;
    public boolean discontinuous;
    public long time;

    public List<SensorStampSource> sources;

}
