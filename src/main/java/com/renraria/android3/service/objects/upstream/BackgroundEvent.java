/*
 * Records one event with a location, study, survey and trigger ids, an action, and a wide set of
 * device, carrier, battery, memory and disk readings. The constructor stamps the creation time and
 * the device's current offset from UTC. Every other field keeps its default until a caller fills
 * it in.
 */
package com.renraria.android3.service.objects.upstream;

import com.renraria.android3.service.objects.upstream.Submission.GeoInfo;

import java.util.TimeZone;

public class BackgroundEvent {

    public long atTime; // milliseconds since unix epoch
    public GeoInfo loc;

    public String studyId, surveyId;
    public String triggerId;
    public String action;
    public String currency;
    public String language;
    public String country;
    public String carrierName;
    public String carrierCountry;
    public String carrierISOCountryCode;
    public String carrierMobileCountryCode;
    public String geofenceId;
    public String nameAttachedAccessories;

    public String systemName;
    public String systemVersion;
    public String deviceModel;
    public String deviceName;
    public String systemsUptime;

    /**
     * These boxed Booleans stay null when unset, so a missing reading differs from false. The
     * primitive ints, floats and doubles below default to zero instead.
     */
    public Boolean connectedToCellNetwork;
    public Boolean connectedToWiFi;
    public Boolean fullyCharged;
    public Boolean pluggedIn;
    public Boolean charging;
    public Boolean accessoriesAttached;
    public Boolean headphonesAttached;
    public Boolean debuggerAttached;
    public Boolean multitaskingEnabled;
    public Boolean proximitySensorEnabled;
    public Boolean passiveLocationTrackingEnabled;
    public Boolean distanceAvailable;
    public Boolean stepCountingAvailable;
    public Boolean floorCountingAvailable;

    public int screenWidth;
    public int screenHeight;
    public int numberActiveProcessors;
    public int numberProcessors;
    public int numberAttachedAccessories;
    public float batteryLevel;
    public float screenBrightness;
    public float applicationCPUUsage;

    public String freeDiskSpaceinPercent;
    public String diskSpace;

    public double usedMemoryinRaw;
    public double usedMemoryinPercent;
    public double freeMemoryinRaw;
    public double freeMemoryinPercent;
    public double totalMemory;
    public double usedDiskSpaceinRaw;
    public double usedDiskSpaceinPercent;

    /**
     * Whole minutes east of UTC, negative to the west, set only by the constructor.
     */
    public int timezoneMinutes;
    public long forTime;
    public int count;

    public BackgroundEvent() {
        atTime = System.currentTimeMillis();
        // getOffset includes daylight saving at the current instant, and integer division
        // truncates toward zero. For example, an offset of 19800000 ms gives 19800000 / 1000 / 60
        // = 330 minutes, and -18000000 ms gives -300. The clock is read again here, so this offset
        // belongs to a moment a few milliseconds after atTime.
        timezoneMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 / 60;
    }
}
