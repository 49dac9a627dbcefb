package com.renraria.android3.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import com.renraria.android3.utilities.SensorStampSource;

import java.util.List;

/**
 * Room entity for one gravity sample, stored together with the device's connectivity, permission
 * and power state at capture time.
 */
@Entity
public class Gravity {
    /**
     * Left at 0 on insert so that Room assigns the next id.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;
    public long time;
    public String date;
    public double x;
    public double y;
    public double z;
    public String networkType;
    public boolean isDataEnabled;
    public boolean isWifiEnabled;
    public boolean hasCoarsePermissions;
    public boolean hasFinePermissions;
    public boolean isLocationServicesEnabled;
    public boolean isOnPowerSaveMode;
    public int timeZoneMinutes;

    /**
     * The list cannot be stored as a column directly, so SensorStampSourcesTypeConverters maps it to and from a
     * single value.
     */
    @TypeConverters(SensorStampSourcesTypeConverters.class)
    public List<SensorStampSource> sources;
}
