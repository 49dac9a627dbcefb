package com.renraria.android3.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.renraria.android3.utilities.SensorStampSource;

import java.util.List;

@Entity
public class LinearAccelerometer {
    /**
     * Leave id at 0 on a new object so that the insert assigns the next id.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;

    @ColumnInfo(name = "x")
    public double x;
    @ColumnInfo(name = "y")
    public double y;
    @ColumnInfo(name = "z")
    public double z;
    @ColumnInfo(name = "date")
    public String date;
    @ColumnInfo(name = "timeZoneMinutes")
    public int timeZoneMinutes;
    @ColumnInfo(name = "networkType")
    public String networkType;
    @ColumnInfo(name = "isWifiEnabled")
    public boolean isWifiEnabled;
    @ColumnInfo(name = "isDataEnabled")
    public boolean isDataEnabled;
    @ColumnInfo(name = "isLocationServicesEnabled")
    public boolean isLocationServicesEnabled;
    @ColumnInfo(name = "hasFinePermissions")
    public boolean hasFinePermissions;
    @ColumnInfo(name = "hasCoarsePermissions")
    public boolean hasCoarsePermissions;
    @ColumnInfo(name = "isOnPowerSaveMode")
    public boolean isOnPowerSaveMode;
    @ColumnInfo(name = "time")
    public long time;
    /**
     * A list cannot be a column directly, so it is stored through a type converter.
     */
    @ColumnInfo(name = "sources")
    public List<SensorStampSource> sources;
}
