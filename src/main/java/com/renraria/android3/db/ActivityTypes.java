/*
 * Room entity for the activityTypes table; each row is one timestamped record of activity flags
 * plus the device's permission, location, power and network state.
 */
package com.renraria.android3.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.renraria.android3.utilities.SensorStampSource;

import java.util.List;

@Entity(tableName = "activityTypes")
public class ActivityTypes {

    /**
     * Left at zero before insert so Room assigns a new key.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;

    /**
     * Sort and filter column for every ActivityTypesDao query.
     */
    public long time;

    public String date;

    public int timeZoneMinutes;

    public boolean automotive;

    public boolean cycling;

    public boolean running;

    public boolean walking;

    public boolean stationary;

    public boolean unknown;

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
