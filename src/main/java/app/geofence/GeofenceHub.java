/*
 * Groups the five geofence services behind one accessor, built only through the nested builder.
 * Building the hub reads every service from the builder, then hands the hub to each service in a
 * fixed order. The location engine geofence service starts last. The builder getters throw
 * NullPointerException for any unset service, so a hub is never built with a null one.
 */
package app.geofence;

import app.geofence.data.GeofenceDataService;
import app.geofence.data.GeofenceEventDataService;
import app.geofence.data.GeofenceTransitionDataService;
import app.location.engine.ServiceAccessor;
import app.location.engine.ServiceContainer;

/**
 * Holds the services as final fields, exposed by plain getters; the private constructor means
 * instances come only from GeofenceHubBuilder.build().
 */
public final class GeofenceHub extends ServiceAccessor {

    final LocationEngineGeofenceService locationEngineGeofenceService;

    final GeofenceEventDataService geofenceEventDataService;

    final GeofenceManager2 geofenceManager;

    final GeofenceDataService geofenceDataService;

    final GeofenceTransitionDataService geofenceTransitionEventDataService;

    public GeofenceDataService getGeofenceDataService() {
        return geofenceDataService;
    }

    public GeofenceEventDataService getGeofenceEventDataService() {
        return geofenceEventDataService;
    }

    public GeofenceManager2 getGeofenceManager() {
        return geofenceManager;
    }

    public GeofenceTransitionDataService getGeofenceTransitionEventDataService() {
        return geofenceTransitionEventDataService;
    }

    public LocationEngineGeofenceService getLocationEngineGeofenceService() {
        return locationEngineGeofenceService;
    }

    /**
     * All five fields are read and assigned before any service is started, so a missing service
     * throws from its builder getter before any start call runs. Each service that receives this
     * hub also finds every getter already returning a value, even though the constructor has not
     * yet returned.
     */
    private GeofenceHub(GeofenceHubBuilder builder) {
        super(builder.getContext());
        this.geofenceDataService = builder.getGeofenceDataService();
        this.geofenceEventDataService = builder.getGeofenceEventDataService();
        this.geofenceManager = builder.getGeofenceManager();
        this.geofenceTransitionEventDataService = builder.getGeofenceTransitionEventDataService();
        this.locationEngineGeofenceService = builder.getLocationEngineGeofenceService();
        builder.getContext().getRunnerServiceRegistry();
        // The data service is started first, then the event service, the manager and the
        // transition service. The transition service is the only one that is signalled without
        // being given the hub.
        geofenceDataService.start(this);
        geofenceEventDataService.attachService(this);
        geofenceManager.attach(this);
        geofenceTransitionEventDataService.onReady();
        // This runs last, after every other service is attached or ready, so the geofence service
        // starts on a fully wired hub.
        locationEngineGeofenceService.start(this);
    }

    /**
     * Setters store their argument without checking and return the builder for chaining; null
     * checks are deferred to the getters that build() calls.
     */
    public static final class GeofenceHubBuilder {
        final ServiceContainer context;

        GeofenceManager2 geofenceManager;

        GeofenceDataService geofenceDataService;

        LocationEngineGeofenceService locationEngineGeofenceService;

        GeofenceEventDataService geofenceEventDataService;

        GeofenceTransitionDataService geofenceTransitionEventDataService;


        /**
         * Each getter throws NullPointerException with the field name as its message when the
         * value is unset. The constructor reads them in the order data, event, manager,
         * transition, location engine, after the context. So with both the manager and the data
         * service missing, the message is geofenceDataService.
         */
        public GeofenceDataService getGeofenceDataService() {
            if (null == geofenceDataService) {
                throw new NullPointerException("geofenceDataService");
            }
            return geofenceDataService;
        }

        public GeofenceEventDataService getGeofenceEventDataService() {
            if (null == geofenceEventDataService) {
                throw new NullPointerException("geofenceEventDataService");
            }
            return geofenceEventDataService;
        }

        public GeofenceManager2 getGeofenceManager() {
            if (null == geofenceManager) {
                throw new NullPointerException("geofenceManager");
            }
            return geofenceManager;
        }

        public GeofenceTransitionDataService getGeofenceTransitionEventDataService() {
            if (null == geofenceTransitionEventDataService) {
                throw new NullPointerException("geofenceTransitionEventDataService");
            }
            return geofenceTransitionEventDataService;
        }

        public LocationEngineGeofenceService getLocationEngineGeofenceService() {
            if (null == locationEngineGeofenceService) {
                throw new NullPointerException("locationEngineGeofenceService");
            }
            return locationEngineGeofenceService;
        }


        /**
         * base context
         */
        public ServiceContainer getContext() {
            // The message here is baseContext rather than the field name; this check runs first,
            // inside the super call.
            if (null == context) {
                throw new NullPointerException("baseContext");
            }
            return context;
        }

        public GeofenceHubBuilder(ServiceContainer context) {
            this.context = context;
        }

        public GeofenceHubBuilder setGeofenceManager(GeofenceManager2 geofenceManager) {
            this.geofenceManager = geofenceManager;
            return this;
        }

        public GeofenceHubBuilder setGeofenceDataService(GeofenceDataService geofenceDataService) {
            this.geofenceDataService = geofenceDataService;
            return this;
        }

        public GeofenceHubBuilder setLocationEngineGeofenceService(LocationEngineGeofenceService locationEngineGeofenceService) {
            this.locationEngineGeofenceService = locationEngineGeofenceService;
            return this;
        }

        public GeofenceHubBuilder setGeofenceEventDataService(GeofenceEventDataService geofenceEventDataService) {
            this.geofenceEventDataService = geofenceEventDataService;
            return this;
        }

        public GeofenceHubBuilder setGeofenceTransitionEventDataService(GeofenceTransitionDataService geofenceTransitionEventDataService) {
            this.geofenceTransitionEventDataService = geofenceTransitionEventDataService;
            return this;
        }

        /**
         * Each call makes a new hub around the same service instances, so calling build twice
         * starts and attaches those instances twice.
         */
        public GeofenceHub build() {
            return new GeofenceHub(this);
        }
    }
}
