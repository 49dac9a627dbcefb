/*
 * Lets clients that bind to LocationEngineService reach the service object itself through
 * getService.
 */
package com.draradex.locationengine.apklib;

import android.os.Binder;

/**
 * {@link Binder} returning the {@link LocationEngineService}.
 * 
 */
public class ServiceBinder extends Binder
{
    
    final LocationEngineService service;
    
    
    public ServiceBinder(LocationEngineService service)
    {
        this.service = service;
    }
    
    public LocationEngineService getService()
    {
        return service;
    }
}
