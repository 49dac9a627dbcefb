package com.draradex.android.sdk.location;

/**
 * Answer to {@link DraradexLocationProviderApi#monitoringGeofence(String, DraradexMonitoringGeofenceCallback)}.
 */
public interface DraradexMonitoringGeofenceCallback {

    /**
     * @param geofenceId The geofence identifier asked about.
     * @param monitored  Whether a geofence with that id is monitored.
     */
    void onMonitoringGeofenceCallback(String geofenceId, Boolean monitored);
}
