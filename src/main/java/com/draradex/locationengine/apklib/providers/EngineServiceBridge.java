/*
 * Ties this data source's start and stop to a LocationEngineService: doStart and doStop forward to
 * the service's bridge callbacks when one is set. consume ignores every provider passed to it.
 */
package com.draradex.locationengine.apklib.providers;

import app.location.engine.ServiceProvider;
import app.location.data.SampleSource;

import com.draradex.locationengine.apklib.LocationEngineService;

import java.util.Map;

public class EngineServiceBridge extends SampleSource<ServiceProvider> {

    private LocationEngineService service;
    public EngineServiceBridge () {
        super();
    }

    public void consume(ServiceProvider o) {
        // do nothing
    }

    public void setService(LocationEngineService service) {
        // Can be set at any time; while it is null, start and stop do nothing.
        this.service = service;
    }

    @Override
    protected void doStart(Map<String, Object> args) {
        LocationEngineService s = service;
        if (s != null) {
            s.onBridgeStart();
        }
    }

    @Override
    protected void doStop(Map<String, Object> args) {
        LocationEngineService s = service;
        if (s != null) {
            s.onBridgeStop();
        }
    }

}
