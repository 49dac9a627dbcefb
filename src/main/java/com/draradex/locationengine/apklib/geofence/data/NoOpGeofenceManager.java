/*
 * Fills every hook of the geofence event service with an empty body, so while this implementation
 * is in use nothing here registers fences, installs a receiver or builds events for listeners.
 */
package com.draradex.locationengine.apklib.geofence.data;

import app.geofence.model.GeofenceData;

import app.geofence.data.GeofenceEventDataService;

import java.util.List;
import java.util.Map;

public class NoOpGeofenceManager extends GeofenceEventDataService
{
    @Override
    protected void onReady()
    {
    }

    @Override
    protected void doStart(Map<String, Object> startParams)
    {
    }

    @Override
    public void onEnter(GeofenceData geofence)
    {
    }

    @Override
    public void onExit(GeofenceData geofence)
    {
    }

    @Override
    public void onDwell(GeofenceData geofence)
    {
    }

    @Override
    protected void onFencesLoaded(List<GeofenceData> fences)
    {
    }

    @Override
    protected void doStop(Map<String, Object> stopParams)
    {
    }
}
