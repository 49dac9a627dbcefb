/*
 * Plain data holder for one activity-type reading: motion flags, accuracy, age and network type,
 * the device settings at that moment, and the study sources it belongs to.
 */
package com.renraria.android3.utilities;

import java.util.List;
import java.util.TimeZone;

public class ActivityTypeStamp {

    public int             accuracy;
    public long            age;
    public boolean         automotive;
    public boolean         cycling;
    public boolean         discontinuous;
    public boolean         walking;
    public boolean         unknown;
    public boolean         running;
    public boolean         stationary;
    public String          networkType;
    public List<SensorStampSource>  sources;
    public long            time      = System.currentTimeMillis();
    /**
     * Offset of the default time zone at creation, in minutes; 19800000 ms becomes 330.
     */
    public int             timeZoneMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 / 60;
    public boolean         isDataEnabled;
    public boolean         isLocationServicesEnabled;
    public boolean         hasCoarsePermissions;
    public boolean         hasFinePermissions;
    public boolean         isOnPowerSaveMode;
    public boolean         isWifiEnabled;

}
