/*
 * Plain record for one gyroscope reading: x, y and z values, a time, a date string, a time-zone
 * offset, network, permission and power-save flags, and a list of sources.
 */
package com.renraria.android3.db;

import com.renraria.android3.utilities.SensorStampSource;

import java.util.List;

public class Gyroscope {
    public String date;

    public boolean hasCoarsePermissions;

    public boolean hasFinePermissions;

    public int id;

    public boolean isDataEnabled;

    public boolean isLocationServicesEnabled;

    public boolean isOnPowerSaveMode;

    public boolean isWifiEnabled;

    public String networkType;

    public List<SensorStampSource> sources;

    public long time;

    public int timeZoneMinutes;

    public double x;

    public double y;

    public double z;
}
