package com.draradex.locationengine.apklib.cache;

import app.matching.model.Route;
import app.matching.model.RouteKey;

/**
 * Provides a bounded cache of {@link Route routes}.
 */
public class RouteCacheService
    extends Cache<RouteKey, Route>
{

    /**
     * Constructs an instance with the given capacity and time-to-live interval.
     * 
     * @param maxSize the size
     * @param ttlMillis the time-to-live interval
     */
    public RouteCacheService(int maxSize, long ttlMillis)
    {
        // The name is the prefix for this cache's purge pool.
        super("DefaultRouteCacheService", maxSize, ttlMillis);
    }

}
