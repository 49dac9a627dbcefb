/*
 * Plain data holder for one pedometer record, its trigger sources, and device connectivity and
 * permission state. Time and zone offset in minutes are captured at creation: an offset of
 * -18,000,000 ms gives -300.
 */
package com.renraria.android3.utilities;

import java.util.List;
import java.util.TimeZone;

public class PedometerStamp {
    public long time = System.currentTimeMillis();
    public int timeZoneMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 / 60;

    public List<SensorStampSource> sources;

    public double numberOfSteps;
    public long startDate;
    public long endDate;
    public int accuracy;

    // data relevant to monitoring internet connectivity and permissions
    public long age;
    public boolean discontinuous;
    public boolean isLocationServicesEnabled;
    public boolean isWifiEnabled;
    public String networkType;
    public boolean isDataEnabled;
    public boolean isOnPowerSaveMode;
    public boolean hasFinePermissions;
    public boolean hasCoarsePermissions;

}
