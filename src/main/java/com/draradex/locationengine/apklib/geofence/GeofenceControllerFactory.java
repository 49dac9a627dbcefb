/*
 * Builds the geofence hub and the controller that the location engine service uses for geofencing.
 * The public constructor checks the device for location services and activity recognition. The
 * private constructor uses those two flags to pick real or no-op event and transition data
 * services, then builds the hub and passes it to the superclass. createHandler casts the accessor
 * it is given to that hub type and wraps it in a GeofenceServiceController with a new
 * GeofenceProvider.
 */
package com.draradex.locationengine.apklib.geofence;

import app.location.engine.LocationEngine;
import app.location.engine.ServiceAccessor;
import app.location.engine.ServiceContainer;
import app.geofence.GeofenceHub;
import app.geofence.GeofenceProvider;
import app.geofence.data.GeofenceDataService;

import android.content.Context;

import com.draradex.locationengine.apklib.ClientCacheManager;
import com.draradex.locationengine.apklib.ClientCacheManagerFactory;
import com.draradex.locationengine.apklib.LocationEngineService;
import com.draradex.locationengine.apklib.geofence.data.GeofenceManager2;
import com.draradex.locationengine.apklib.geofence.data.NoOpGeofenceManager;
import com.draradex.locationengine.apklib.geofence.data.NoOpTransitionManager;
import com.draradex.locationengine.apklib.geofence.data.TransitionManager;
import com.draradex.locationengine.apklib.util.EngineUtils;

public class GeofenceControllerFactory extends ClientCacheManagerFactory {

	@Override
	protected ClientCacheManager createHandler(ServiceAccessor accessor, LocationEngineService service, LocationEngine engine) {
		// The cast needs the accessor to be a GeofenceHub, such as the one built by the private
		// constructor.
		GeofenceHub geofencerHub = (GeofenceHub) accessor;
		GeofenceServiceController controller = new GeofenceServiceController(geofencerHub, new GeofenceProvider(geofencerHub), service, engine);
		return controller;
	}
	
	public GeofenceControllerFactory(ServiceContainer container, Context context) {
		this(container, context
			,EngineUtils.isLocationServicesAvailable(context)
			,EngineUtils.isActivityRecognitionAvailable(context)
			);
	}
	
	private GeofenceControllerFactory(ServiceContainer container, Context context, boolean locationServicesAvailable, boolean activityRecognitionServicesAvailable) {
		super(
			new GeofenceHub.GeofenceHubBuilder(container)
			.setGeofenceDataService(new GeofenceDataService())
			.setGeofenceEventDataService(locationServicesAvailable
					? new GeofenceManager2(context)
					: new NoOpGeofenceManager())
			.setGeofenceManager(GeofenceDatabase.getInstance(context))
			.setGeofenceTransitionEventDataService(activityRecognitionServicesAvailable
					? new TransitionManager(context)
					: new NoOpTransitionManager())
			.setLocationEngineGeofenceService(new DefaultIntervalConfig())
			.build()
			);
	}
}
