/*
 * Groups a TimeUseTimes value, a secondaryEnabled flag, a list of geofence triggers and passive
 * tracking settings for a time-use survey.
 */
package com.renraria.android3.service.objects.downstream.survey;

import com.renraria.android3.triggers.TriggerGeofence;

import java.util.List;

public class TimeUseSettings {
    public TimeUseTimes timeUse;
    public boolean secondaryEnabled;
    public List<TriggerGeofence> passiveGeoTriggers;
    public TimeUsePassiveTrackingInfo passiveTracking;
}
