/*
 * Describes one stored magnetometer reading as a Room table row. Each row holds three axis values,
 * a time, device and connectivity flags, and a list of sources that needs a type converter to be
 * stored.
 */
package com.renraria.android3.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.renraria.android3.utilities.SensorStampSource;

import java.util.List;

@Entity(tableName = "Magnetometer")
public class Magnetometer {
    /**
     * Leave this at 0 on a new object so the database assigns the id when the row is inserted.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;
    public double x;
    public double y;
    public double z;
    public String date;
    public int timeZoneMinutes;
    public String networkType;
    public boolean isWifiEnabled;
    public boolean isDataEnabled;
    public boolean isLocationServicesEnabled;
    public boolean hasFinePermissions;
    public boolean hasCoarsePermissions;
    public boolean isOnPowerSaveMode;
    public long time;
    public List<SensorStampSource> sources;
}
