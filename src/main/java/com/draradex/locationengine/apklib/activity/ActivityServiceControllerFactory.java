/*
 * Builds one activity-recognition configuration from the service container and creates controllers
 * that serve client registrations on top of it.
 */
package com.draradex.locationengine.apklib.activity;

import app.activity.ActivityServiceConfig;
import app.activity.LocationEngineActivityModule;
import app.activity.LocationEngineActivityService;
import app.activity.ActivityClassifier;
import app.activity.service.ActivityDataService;
import app.location.engine.LocationEngine;
import app.location.engine.ServiceAccessor;
import app.location.engine.ServiceContainer;

import android.content.Context;

import com.draradex.locationengine.apklib.ClientCacheManager;
import com.draradex.locationengine.apklib.ClientCacheManagerFactory;
import com.draradex.locationengine.apklib.LocationEngineService;
import com.draradex.locationengine.apklib.activity2.ActivityRecognitionRunnerFactory;

public class ActivityServiceControllerFactory extends ClientCacheManagerFactory {

	public ActivityServiceControllerFactory(ServiceContainer container, Context context) {
		// The config combines an activity data service, the classifier, the activity service and a
		// runner factory bound to the Android context, and is built once per factory instance.
		super(new ActivityServiceConfig.Builder(container) //
				.setActivityDataService(new ActivityDataService()) //
				.setActivityRecognition(new ActivityClassifier()) //
				.setLocationEngineActivityService(new LocationEngineActivityService()) //
				.setListener(new ActivityRecognitionRunnerFactory(context)) //
				.build());
	}

	@Override
	protected ClientCacheManager createHandler(ServiceAccessor accessor, LocationEngineService service, LocationEngine locationEngine) {
		// The cast assumes the accessor is an ActivityServiceConfig; each call creates a new
		// activity module over it and a controller that uses that module as its provider.
		ActivityServiceConfig config = (ActivityServiceConfig) accessor;
		LocationEngineActivityModule activityProvider = new LocationEngineActivityModule(config);
		return new ActivityServiceController(config, activityProvider, service, locationEngine);
	}
}
