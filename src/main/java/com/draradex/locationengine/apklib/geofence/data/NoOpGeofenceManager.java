package com.draradex.locationengine.apklib.geofence.data;

import app.geofence.model.Geofence2;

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
    public void onEnter(Geofence2 geofence)
    {
    }

    @Override
    public void onExit(Geofence2 geofence)
    {
    }

    @Override
    public void onDwell(Geofence2 geofence)
    {
    }

    @Override
    protected void onFencesLoaded(List<Geofence2> fences)
    {
    }

    @Override
    protected void doStop(Map<String, Object> stopParams)
    {
    }
}
