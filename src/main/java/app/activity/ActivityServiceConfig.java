/*
 * Collects the activity services and wires them together when built. The builder's getters throw
 * NullPointerException naming any missing required part, while the listener factory is optional.
 * The private constructor assigns every field and registers the optional factory with the base
 * context's provider registry. It then hands itself to the data service, the classifier and the
 * activity service, in that order.
 */
package app.activity;

import app.location.engine.ServiceAccessor;
import app.location.engine.ServiceContainer;
import app.activity.service.ActivityDataService;
import app.location.runner.Factory;
import app.location.runner.Pool;
import app.location.runner.ProviderRegistry;

public final class ActivityServiceConfig extends ServiceAccessor
{
	final ActivityDataService activityDataService;
	final ActivityClassifier activityRecognition;
	final LocationEngineActivityService locationEngineActivityService;

	public static final class Builder {
		ActivityDataService activityDataService;
		ActivityClassifier activityRecognition;
		LocationEngineActivityService locationEngineActivityService;
		/**
		 * The only part set at construction; the other required parts must be given through the
		 * setters before build.
		 */
		final ServiceContainer baseContext;
		Factory<Pool> listener;
		
		
		public Builder(ServiceContainer aBaseContext) {
			baseContext = aBaseContext;
		}
		
		public Builder setActivityRecognition(ActivityClassifier activityRecognition) {
			this.activityRecognition = activityRecognition;
			return this;
		}
		
		public Builder setLocationEngineActivityService(LocationEngineActivityService locationEngineActivityService) {
			this.locationEngineActivityService = locationEngineActivityService;
			return this;
		}
		
		public Builder setActivityDataService(ActivityDataService activityDataService) {
			this.activityDataService = activityDataService;
			return this;
		}
		
		public Builder setListener(Factory<Pool> aListener) {
			listener = aListener;
			return this;
		}
		
		public ActivityServiceConfig build()
		{
			// Each call constructs a new config, which attaches and starts the configured
			// services.
			ActivityServiceConfig options = new ActivityServiceConfig(this);
			return options;
		}

		public ActivityDataService getActivityDataService() {
			if (activityDataService == null)
				throw new NullPointerException("activityDataService");
			
			return activityDataService;
		}
		
		public ActivityClassifier getActivityRecognition() {
			if (activityRecognition == null)
				throw new NullPointerException("activityRecognition");
			
			return activityRecognition;
		}

		public ServiceContainer getBaseContext() {
			if (baseContext ==  null)
				throw new NullPointerException("baseContext");
			
			return baseContext;
		}

		public LocationEngineActivityService getLocationEngineActivityService() {
			if (locationEngineActivityService == null)
				throw new NullPointerException("locationEngineActivityService");
			
			return locationEngineActivityService;
		}

		/**
		 * May return null; the constructor then skips registration.
		 */
		public Factory<Pool> getListener() {
			return listener;
		}
	}
	
	private ActivityServiceConfig(Builder aBuilder)
	{
		super(aBuilder.getBaseContext());
		// Reading through the throwing getters makes a missing service fail here, before any
		// registration or start call runs.
		activityDataService = aBuilder.getActivityDataService();
		activityRecognition = aBuilder.getActivityRecognition();
		locationEngineActivityService = aBuilder.getLocationEngineActivityService();
		ProviderRegistry registry = aBuilder.getBaseContext().getRunnerServiceRegistry();
		Factory<Pool> listener = aBuilder.getListener();
		
		if (listener != null)
			registry.addProvider(listener);
		
		// All final fields are assigned before this is handed out, so each service sees a complete
		// config. The classifier's start reads the sensor data service from it to choose its
		// feature set.
		activityDataService.attach(this);
		activityRecognition.start(this);
		locationEngineActivityService.start(this);
	}

	/**
	 * Gets the <tt>ActivityClassifier</tt> instance.
	 * 
	 * @return The <tt>ActivityClassifier</tt> instance.
	 */
	public ActivityClassifier getActivityRecognition() {
		return activityRecognition;
	}
	
	/**
	 * Gets the <tt>LocationEngineActivityService</tt> instance.
	 * 
	 * @return The <tt>LocationEngineActivityService</tt> instance.
	 */
	public LocationEngineActivityService getLocationEngineActivityService() {
	    return locationEngineActivityService;
	}
}
