/*
 * Holds one motion sensor reading with its capture time and local offset, plus the device's
 * network, permission and power state.
 */
package com.renraria.android3.utilities;

import java.util.List;
import java.util.TimeZone;

/**
 * A motion sensor stamp with timestamp
 */
public class MotionStamp {

    public boolean isRealPeak = true;

    // Timestamp
    public long time = System.currentTimeMillis();
    /**
     * Offset from UTC in whole minutes, taken once at construction. For example, UTC+5:30 gives
     * 330 and UTC-5 gives -300.
     */
    public int timeZoneMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 / 60;

    public double x;
    public double y;
    public double z;

    // Location
    public double value;
    public int accuracy;
    public long age;

    public String networkType;
    public boolean isDataEnabled;
    public boolean isWifiEnabled;

    public boolean hasCoarsePermissions;
    public boolean hasFinePermissions;
    public boolean isLocationServicesEnabled;

    public boolean isOnPowerSaveMode;

    public List<SensorStampSource> sources; // MUST BE INITIALIZED
}
