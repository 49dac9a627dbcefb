/*
 * Room entity for the ambients table; each row stores one timestamped temperature and light
 * reading with the device's permission, location, power and network state.
 */
package com.renraria.android3.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.renraria.android3.utilities.SensorStampSource;

import java.util.List;

@Entity(tableName = "ambients")
public class Ambient {

    /**
     * Zero before insert lets Room assign the key.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;

    public long time;

    public String date;

    public int timeZoneMinutes;

    public double temperature;

    public double light;

    public boolean hasFinePermissions;

    public boolean hasCoarsePermissions;

    public boolean isLocationServicesEnabled;

    public boolean isOnPowerSaveMode;

    public boolean isDataEnabled;

    public boolean isWifiEnabled;

    public String networkType;

    public int accuracy;

    public List<SensorStampSource> sources;

}
