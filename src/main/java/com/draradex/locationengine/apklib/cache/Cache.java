package com.draradex.locationengine.apklib.cache;

import app.location.engine.ServiceProvider;
import app.location.runner.DurablePool;
import app.location.tracking.LocationEngineContext;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A simple, bounded cache.
 * <p>
 * Entries are kept in an access-ordered {@link LinkedHashMap} wrapped inside
 * {@link Collections#synchronizedMap(Map)}. When the cache is full, the least recently used entry is evicted.
 * Expired elements are removed in a background task.
 * </p>
 * 
 * @param <K> the key type
 * @param <V> the value type
 */
public class Cache<K, V>
{

    /**
     * The name also prefixes the purge pool name.
     */
    final String name;
    final int maxSize;
    final long ttlMillis;
    DurablePool executor;
    /**
     * Nonzero means suspended; it only takes the values 0 and 1.
     */
    AtomicInteger purgeSuspended = new AtomicInteger(0);
    AtomicLong lastPurgeMillis = new AtomicLong(System.currentTimeMillis());
    Runnable purgeTask;
    Map<K, CacheEntry<V>> entries;

    static class CacheEntry<V>
    {
        V value;
        long lastAccessMillis;
    }

    /**
     * Initializes this cache.
     * 
     * @param serviceProvider the container
     */
    public void initialize(ServiceProvider serviceProvider)
    {
        // Until this runs executor and purgeTask are null, and put silently stores nothing.
        final LocationEngineContext ctx = (LocationEngineContext)serviceProvider;
        executor = ctx.getRunnerServiceRegistry().getOrCreatePool(name + "PurgeThreadPool");
        purgeTask = new PurgeTask(this);
    }

    /**
     * Constructs an instance.
     * 
     * @param name the name of this cache
     * @param maxSize the maximum cache size
     * @param ttlMillis the time-to-live in milliseconds
     */
    public Cache(String name, int maxSize, long ttlMillis)
    {
        this.name = name;
        this.maxSize = maxSize;
        this.ttlMillis = ttlMillis;
        // Access order makes both get and put move an entry to the tail, so the head is always the
        // least recently used.
        entries = Collections.synchronizedMap(new LinkedHashMap<K, CacheEntry<V>>(0, 0.75f, true /* access order */));
    }

    /**
     * Gets an object from the cache.
     * <p>
     * The returned object may be <code>null</code> for two reasons:
     * <ol>
     * <li>the object was not found, or
     * <li>the object was found but its value is <code>null</code>.
     * </ol>
     * </p>
     * 
     * @param key the key
     * @return the object or <code>null</code>
     */
    public synchronized V get(K key)
    {
        final Map<K, CacheEntry<V>> entries = this.entries;

        V value = null;
        if (entries != null)
        {
            final CacheEntry<V> cacheEntry = entries.get(key);
            if (cacheEntry != null)
            {
                cacheEntry.lastAccessMillis = System.currentTimeMillis();
                value = cacheEntry.value;
            }
        }
        return value;
    }

    /**
     * Puts an object into the cache.
     * 
     * @param key the key
     * @param value the value
     */
    public synchronized void put(K key, V value)
    {
        final Map<K, CacheEntry<V>> entries = this.entries;
        final AtomicInteger purgeSuspended = this.purgeSuspended;
        final AtomicLong lastPurgeMillis = this.lastPurgeMillis;
        final DurablePool executor = this.executor;
        final Runnable purgeTask = this.purgeTask;
        // Every field must be set, so calls made before initialize are no-ops.
        if (entries != null && purgeSuspended != null && lastPurgeMillis != null && executor != null && purgeTask != null)
        {
            CacheEntry<V> cacheEntry = entries.get(key);
            if (cacheEntry == null)
            {
                // Eviction removes at most one entry per insert; while purging is suspended the
                // map may grow past maxSize.
                if (entries.size() >= maxSize)
                {
                    if (purgeSuspended.get() == 0)
                    {
                        // NOTE Collections.synchronizedMap(...) synchronizes on the map instance. LinkedHashMap#get and
                        // LinkedHashMap#put modify the internal linked list. Do not allow entries to be read or written while
                        // it is being purged.
                        //
                        final Set<K> keys = entries.keySet();
                        synchronized (entries)
                        {
                            final Iterator<K> iterator = keys.iterator();
                            if (iterator.hasNext())
                            {
                                iterator.next();
                                iterator.remove();
                            }
                        }
                    }
                }
                cacheEntry = new CacheEntry<V>();
                entries.put(
                    key,
                    cacheEntry);
            }
            cacheEntry.value = value;
            final long now = System.currentTimeMillis();
            cacheEntry.lastAccessMillis = now;
            final long idle = (now - lastPurgeMillis.get());
            // A purge is scheduled at most once per ttlMillis, and only from put; a cache that is
            // only read never expires entries.
            if (idle > ttlMillis && purgeSuspended.get() == 0)
            {
                // The time is recorded before submitting so concurrent puts do not queue duplicate
                // purges.
                lastPurgeMillis.set(now);
                executor.execute(purgeTask);
            }
        }
    }

    /**
     * Sets the suspension of the purge task.
     * <p>
     * While purging is suspended, no purge task is scheduled and full caches do not evict entries.
     * </p>
     * 
     * @param suspended <code>true</code> to suspend purging or <code>false</code> otherwise
     */
    public synchronized void setPurgeSuspended(boolean suspended)
    {
        final AtomicInteger purgeSuspended = this.purgeSuspended;
        if (purgeSuspended != null)
        {
            purgeSuspended.set(suspended ? 1 : 0);
            purgeSuspended.get();
        }
    }

}
