/*
 * Room entity for the Step_Counter table. Each row is one step reading with its time, type, date
 * text and zone offset, plus the device's network, permission, location-service and power-save
 * state, and the sensor sources behind the reading. The sources list is stored as a JSON text
 * column by SensorStampSourcesTypeConverters.
 */
package com.renraria.android3.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import com.renraria.android3.utilities.SensorStampSource;

import java.util.List;

@Entity(tableName = "Step_Counter")
public class StepCounter {

    @PrimaryKey(autoGenerate = true)
    public int id;

    /**
     * StepCounterDao filters and deletes by this column, not by step_time.
     */
    @ColumnInfo(name = "time")
    public long time;

    @ColumnInfo(name = "step_type")
    public int stepType;

    @ColumnInfo(name = "step_time")
    public long stepTime;

    @ColumnInfo(name = "timezone_minutes")
    public int timeZoneMinutes;

    @ColumnInfo(name = "step_date")
    public String stepDate;

    @ColumnInfo(name = "network_type")
    public String networkType;

    @ColumnInfo(name = "is_wifi_enabled")
    public boolean isWifiEnabled;

    @ColumnInfo(name = "session_id")
    public String sessionId;

    @ColumnInfo(name = "has_coarse_permissions")
    public boolean hasCoarsePermissions;

    @ColumnInfo(name = "has_fine_permissions")
    public boolean hasFinePermissions;

    @ColumnInfo(name = "is_data_enabled")
    public boolean isDataEnabled;

    @ColumnInfo(name = "is_location_services_enabled")
    public boolean isLocationServicesEnabled;

    @ColumnInfo(name = "is_on_power_save_mode")
    public boolean isOnPowerSaveMode;

    @TypeConverters(SensorStampSourcesTypeConverters.class)
    @ColumnInfo(name = "sources")
    public List<SensorStampSource> sources;
}
