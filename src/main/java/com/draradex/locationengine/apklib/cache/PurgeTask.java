package com.draradex.locationengine.apklib.cache;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements {@link Cache} purging.
 */
class PurgeTask
    implements Runnable
{

    /**
     * Raw type, so any Cache instance can be purged regardless of its key and value types.
     */
    final Cache cache;

    /**
     * Constructs an instance with the given cache.
     * 
     * @param cache the cache to purge
     */
    PurgeTask(Cache cache)
    {
        this.cache = cache;
    }

    @Override
    public void run()
    {
        Collection<Cache.CacheEntry> values;
        Iterator<Cache.CacheEntry> iterator;
        final Map entries = cache.entries;
        if (entries != null)
        {
            values = entries.values();
            final long systime = System.currentTimeMillis();
            // NOTE Collections.synchronizedMap(...) synchronizes on the map instance. LinkedHashMap#get and
            // LinkedHashMap#put modify the internal linked list. Do not allow entries to be read or written while
            // it is being purged.
            //
            synchronized (entries)
            {
                iterator = values.iterator();
                final long ttlMillis = cache.ttlMillis;
                while (iterator.hasNext())
                {
                    final Cache.CacheEntry entry = iterator.next();
                    // An entry is dropped once it has gone unused for longer than ttlMillis.
                    final long purgeable = systime - entry.lastAccessMillis;
                    if (purgeable > ttlMillis)
                    {
                        iterator.remove();
                    }
                    else
                    {
                        // Stopping at the first fresh entry relies on access order; entries read
                        // through get also refresh lastAccessMillis, so the head is the oldest.
                        break; // it is assumed that the first object in the map is the least recently used object
                    }
                }
            }
            final String cacheName = cache.name;
            final String threadName = Thread.currentThread().getName();
        }
    }

}
