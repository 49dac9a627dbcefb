/*
 * Describes one stored accelerometer reading (x, y, z) plus the device and connectivity state
 * recorded with it, as a Room table row whose id is assigned on insert.
 */
package com.renraria.android3.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import com.renraria.android3.utilities.SensorStampSource;

import java.util.List;

@Entity
public class Accelerometer {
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

        /**
         * Every time-bounded query and delete in AccelerometerDao filters on this value.
         */
        public long time;

        @TypeConverters({SensorStampSourcesTypeConverters.class})
        public List<SensorStampSource> sources;
}
