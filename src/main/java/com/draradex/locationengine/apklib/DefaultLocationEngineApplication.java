/*
 * Supplies the default module factories for the location engine: createHandlers builds the
 * activity, geofence and in-vehicle factories from the shared config and context, and
 * LocationEngineService constructs this class in onCreate when no LocationEngineBase instance is
 * registered.
 */
package com.draradex.locationengine.apklib;

import android.content.Context;

import app.location.engine.ServiceContainer;
import com.draradex.locationengine.apklib.activity.ActivityServiceControllerFactory;
import com.draradex.locationengine.apklib.geofence.GeofenceControllerFactory;
import com.draradex.locationengine.apklib.cache.InVehicleLocationServiceControllerFactory;

import java.util.ArrayList;
import java.util.List;

public class DefaultLocationEngineApplication extends LocationEngineBase {
	public DefaultLocationEngineApplication(LocationEngineService instance) {
		super(instance);
	}

	@Override
	protected List<ClientCacheManagerFactory> createHandlers(ServiceContainer config, Context context) {
		// Capacity matches the three factories added below.
		List<ClientCacheManagerFactory> handlers = new ArrayList<ClientCacheManagerFactory>(3);
		handlers.add(new ActivityServiceControllerFactory(config, context));
		handlers.add(new GeofenceControllerFactory(config, context));
		handlers.add(new InVehicleLocationServiceControllerFactory(config, context));

		return handlers;
	}
}
