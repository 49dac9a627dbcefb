package com.draradex.locationengine.apklib.cache;

import app.location.tracking.GeomCacheService;

/**
 * The default implementation of {@link GeomCacheService}.
 */
public class DefaultGeomCacheService
    extends Cache<String, Object> implements GeomCacheService
{

    /**
     * Constructs an instance with the given capacity and time-to-live interval.
     * 
     * @param maxSize the maximum number of elements in the cache
     * @param ttlMillis the time-to-live interval for stale elements
     */
    public DefaultGeomCacheService(int maxSize, long ttlMillis)
    {
        // The name passed here is also the prefix of the purge pool name created in
        // Cache.initialize, so renaming it renames that pool.
        super("DefaultGeomCacheService", maxSize, ttlMillis);
    }

}
