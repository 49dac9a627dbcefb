/*
 * Room entity for the MobileEvent table. Each instance is one row recording an event tied to
 * trigger, study, survey, action and geofence ids, together with a snapshot of device, battery,
 * network, carrier, memory, disk, sensor and locale state. Callers fill the public fields directly
 * and pass the object to MobileEventDao to insert or update it. Two fields take defaults when the
 * object is built: the current time and the current time-zone offset. A new event is therefore
 * stamped when it is constructed, not when it is inserted.
 */
package com.renraria.android3.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.TimeZone;

@Entity(tableName = "MobileEvent")
public class MobileEvent {

    /**
     * Left at 0 on a new object, the id is assigned by SQLite on insert. An update finds its row
     * by this value, so the object must carry the stored id.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;

    /**
     * Set to epoch milliseconds when the object is constructed. For rows read back, Room assigns
     * the stored value over this default.
     */
    @ColumnInfo(name = "at_time")
    public long atTime =  System.currentTimeMillis();

    /**
     * Unlike atTime, this has no default and stays 0 unless the caller sets it.
     */
    @ColumnInfo(name = "for_time")
    public long forTime;

    @ColumnInfo(name = "trigger_id")
    public String triggerId;

    @ColumnInfo(name = "study_id")
    public String studyId;

    @ColumnInfo(name = "survey_id")
    public String surveyId;

    @ColumnInfo(name = "action")
    public String action;

    @ColumnInfo(name = "geofence_id")
    public String geofenceId;

    @ColumnInfo(name = "system_name")
    public String systemName;

    @ColumnInfo(name = "system_version")
    public String systemVersion;

    @ColumnInfo(name = "device_name")
    public String deviceName;

    @ColumnInfo(name = "device_model")
    public String deviceModel;

    /**
     * Primitive numeric columns like this one store 0 when never set. The boxed Boolean columns
     * further down store NULL when unset.
     */
    @ColumnInfo(name = "number_processors")
    public int numberProcessors;

    @ColumnInfo(name = "number_active_processors")
    public int numberActiveProcessors;

    @ColumnInfo(name = "application_cpu_usage")
    public float applicationCPUUsage;

    @ColumnInfo(name = "systems_uptime")
    public String systemsUptime;

    @ColumnInfo(name = "total_memory")
    public double totalMemory;

    @ColumnInfo(name = "free_memory_in_raw")
    public double freeMemoryinRaw;

    @ColumnInfo(name = "used_memory_in_raw")
    public double usedMemoryinRaw;

    @ColumnInfo(name = "free_memory_in_percent")
    public double freeMemoryinPercent;

    @ColumnInfo(name = "used_memory_in_percent")
    public double usedMemoryinPercent;

    @ColumnInfo(name = "used_disk_space_in_raw")
    public double usedDiskSpaceinRaw;

    @ColumnInfo(name = "used_disk_space_in_percent")
    public double usedDiskSpaceinPercent;

    @ColumnInfo(name = "free_disk_space_in_raw")
    public String diskSpace;

    @ColumnInfo(name = "free_disk_space_in_percent")
    public String freeDiskSpaceinPercent;

    @ColumnInfo(name = "screen_width")
    public int screenWidth;

    @ColumnInfo(name = "screen_height")
    public int screenHeight;

    @ColumnInfo(name = "battery_level")
    public float batteryLevel;

    @ColumnInfo(name = "screen_brightness")
    public float screenBrightness;

    /**
     * This is a boxed Boolean, so the column can hold NULL when the value was not filled in. Room
     * stores true and false as 1 and 0.
     */
    @ColumnInfo(name = "is_charging")
    public Boolean charging;

    @ColumnInfo(name = "is_fully_charged")
    public Boolean fullyCharged;

    @ColumnInfo(name = "is_plugged_in")
    public Boolean pluggedIn;

    @ColumnInfo(name = "connected_to_cell_network")
    public Boolean connectedToCellNetwork;

    @ColumnInfo(name = "connected_to_wifi")
    public Boolean connectedToWiFi;

    @ColumnInfo(name = "low_power_mode")
    public Boolean isLowPowerModeOn;

    @ColumnInfo(name = "passive_location_tracking_allowed")
    public Boolean passiveLocationTrackingAllowed;

    @ColumnInfo(name = "passive_location_tracking_enabled")
    public Boolean passiveLocationTrackingEnabled;

    /**
     * The default zone's offset from UTC at construction, including any daylight saving then in
     * effect, converted from milliseconds to minutes. For example, UTC+05:30 gives 19800000 / 1000
     * / 60 = 330, and UTC-05:00 gives -300.
     */
    @ColumnInfo(name = "timezone_minutes")
    public int timezoneMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis())/1000/60;

    @ColumnInfo(name = "carrier_name")
    public String carrierName;

    @ColumnInfo(name = "carrierCountry")
    public String carrierCountry;

    @ColumnInfo(name = "carrier_iso_country")
    public String carrierISOCountryCode;

    @ColumnInfo(name = "carrier_mobile_country_code")
    public String carrierMobileCountryCode;

    @ColumnInfo(name = "notification_authorization_status")
    public int notificationAuthorizationStatus;

    @ColumnInfo(name = "step_counting_available")
    public Boolean stepCountingAvailable;

    @ColumnInfo(name = "distance_available")
    public Boolean distanceAvailable;

    @ColumnInfo(name = "floor_counting_available")
    public Boolean floorCountingAvailable;

    @ColumnInfo(name = "multitasking_enabled")
    public Boolean multitaskingEnabled;

    @ColumnInfo(name = "number_attached_accessories")
    public int numberAttachedAccessories;

    @ColumnInfo(name = "name_attached_accessories")
    public String nameAttachedAccessories;

    @ColumnInfo(name = "accessories_attached")
    public Boolean accessoriesAttached;

    @ColumnInfo(name = "charger_attached")
    public Boolean debuggerAttached;

    @ColumnInfo(name = "proximity_sensor_enabled")
    public Boolean proximitySensorEnabled;

    @ColumnInfo(name = "headphones_attached")
    public Boolean headphonesAttached;

    @ColumnInfo(name = "localization_language")
    public String language;

    @ColumnInfo(name = "localization_country")
    public String country;

    @ColumnInfo(name = "localization_currency")
    public String currency;

    @ColumnInfo(name = "can_schedule_exact_alarms")
    public Boolean canScheduleExactAlarms;

}
