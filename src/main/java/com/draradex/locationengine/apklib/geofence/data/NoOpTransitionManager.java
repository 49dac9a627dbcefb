/*
 * Fills the transition service's start and stop hooks with empty bodies, so starting or stopping
 * it subscribes to no activity updates.
 */
package com.draradex.locationengine.apklib.geofence.data;

import app.geofence.data.GeofenceTransitionDataService;

import java.util.Map;

public class NoOpTransitionManager extends GeofenceTransitionDataService
{
    @Override
    protected void doStart(Map<String, Object> startParams)
    {
    }

    @Override
    protected void doStop(Map<String, Object> stopParams)
    {
    }
}
