/*
 * Supplies named pools for the engine, each backed by a newly started HandlerThread wrapped in a
 * HandlerRunner. Only three ids are recognised; any other id, or a null context, yields null.
 */
package com.draradex.locationengine.apklib.cache.pool;

import app.location.engine.ServiceProvider;
import app.location.runner.Factory;
import app.location.runner.Pool;

import android.content.Context;
import android.os.HandlerThread;

import com.draradex.locationengine.apklib.runner.HandlerRunner;

public class ThreadPoolFactory
		implements
		Factory<Pool>
{
	/**
	 * Passed to every HandlerRunner. If it is null, provide returns null for every id.
	 */
	final Context	context;
	
	public ThreadPoolFactory(final Context context)
	{
		this.context = context;
	}
	
	/**
	 * Each call starts a new thread, even for an id it has seen before. The thread name ends with
	 * the current time in milliseconds.
	 */
	@Override
	public Pool provide(final ServiceProvider provider, final String id)
	{
		Pool pool = null;
		final Context context = this.context;
		
		if (context != null)
		{
			if ("DefaultGeomCacheServicePurgeThreadPool".equals(id))
			{
				final HandlerThread handlerThread = new HandlerThread("DefaultGeomCacheServicePurgeThreadPoolThread" + System.currentTimeMillis());
				// The thread must be started before getLooper, because the looper only exists once
				// the thread runs.
				handlerThread.start();
				pool = new HandlerRunner(provider, context, handlerThread.getLooper(), id);
			}
			else if ("DefaultRouteCacheServicePurgeThreadPool".equals(id))
			{
				final HandlerThread handlerThread = new HandlerThread("DefaultRouteCacheServicePurgeThreadPoolThread" + System.currentTimeMillis());
				handlerThread.start();
				pool = new HandlerRunner(provider, context, handlerThread.getLooper(), id);
			}
			else if ("trackerUpdateThreadPool".equals(id))
			{
				final HandlerThread handlerThread = new HandlerThread("trackerUpdateThreadPoolThread" + System.currentTimeMillis());
				handlerThread.start();
				pool = new HandlerRunner(provider, context, handlerThread.getLooper(), id);
			}
		}
		
		return (pool);
	}
}
