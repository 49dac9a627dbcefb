/*
 * Builds one LocationEngineContext with geometry and route caches, storage, a tracker, route
 * planning and a ThreadPoolFactory initializer, and hands it to the base class. createHandler then
 * makes an InVehicleLocationServiceController for each call, each with its own
 * LocationEngineManager.
 */
package com.draradex.locationengine.apklib.cache;

import android.content.Context;

import app.location.engine.LocationEngine;
import app.location.engine.ServiceAccessor;
import app.location.engine.ServiceContainer;
import app.location.tracking.LocationEngineContext;
import app.location.tracking.LocationEngineManager;
import app.location.tracking.LocationEngineTrackerService;
import app.route.search.RoutePlanner;

import com.draradex.locationengine.apklib.ClientCacheManager;
import com.draradex.locationengine.apklib.ClientCacheManagerFactory;
import com.draradex.locationengine.apklib.LocationEngineService;
import com.draradex.locationengine.apklib.cache.pool.ThreadPoolFactory;

public class InVehicleLocationServiceControllerFactory
		extends
		ClientCacheManagerFactory
{
	/**
	 * The accessor is cast to LocationEngineContext, so passing any other type throws
	 * ClassCastException. Every call creates a new manager for the new controller.
	 */
	@Override
	protected ClientCacheManager createHandler(final ServiceAccessor context, final LocationEngineService service, final LocationEngine mgr)
	{
		final LocationEngineContext ctx = (LocationEngineContext)context;
		return (new InVehicleLocationServiceController(ctx, new LocationEngineManager(ctx), service, mgr));
	}
	
	public InVehicleLocationServiceControllerFactory(final ServiceContainer services, final Context context)
	{
		// The two caches receive their arguments separately, so changing one pair of numbers does
		// not change the other.
		super(new LocationEngineContext.Builder(services).setGeomCache(new DefaultGeomCacheService(2500, 24000L)).setGeomDatabase(GeomDatabase.getInstance(context)).setGeomStorage(new StorageService(context)).setTrackerService(new LocationEngineTrackerService()).setRoadData(new RoutePlanner()).setRouteCache(new RouteCacheService(2500, 24000L)).setInitializer(new ThreadPoolFactory(context)).build());
	}
}
