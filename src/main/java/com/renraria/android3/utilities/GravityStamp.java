package com.renraria.android3.utilities;

import java.util.List;
import java.util.TimeZone;

public class GravityStamp {
    /**
     * Time in ms since epoch time when this is created
     */
    public long time;
    // _GRAVITY STAMP_
    public double x;
    public double y;
    public double z;
    public int timeZoneMinutes;

    /**
     * The UTC offset is taken at creation time, including DST. For example, UTC-5 gives -300, and
     * the integer division drops any seconds.
     */
    public GravityStamp() {
        this.time = System.currentTimeMillis();
        TimeZone timeZone = TimeZone.getDefault();
        int offset = timeZone.getOffset(System.currentTimeMillis());
        timeZoneMinutes = offset/1000/60;
    }

    /// KEEP TRACK OF WHICH GEOFENCES AND TRIGGERS ARE RELEVANT TO THIS GRAVITY UPDATE
    public List<SensorStampSource> sources;

    // Network TYPE AND ATTRIBUTES
    public String networkType;
    public boolean isWifiEnabled;
    public boolean isDataEnabled;
    public boolean isOnPowerSaveMode;

    // Location
    public boolean discontinuous;
    public boolean hasFinePermissions;
    public boolean hasCoarsePermissions;
    public boolean isLocationServicesEnabled;
    public long age;
    public int accuracy;
}
