/*
 * Bundles the geometry, tracking, route planning and route caching services around a base service
 * container, and wires them together once when it is built. A Builder collects the services, and
 * build() hands it to the private constructor. The constructor reads each service through the
 * Builder's checked getters and wraps the three geometry services in a TrackedGeomCache. It then
 * registers an optional pool factory with the base container's runner registry and initializes
 * every service with this context. Only the pool factory may be left unset; any other missing
 * service makes build() throw NullPointerException.
 */
package app.location.tracking;

import app.location.engine.ServiceAccessor;
import app.location.engine.ServiceContainer;
import app.location.runner.Factory;
import app.location.runner.Pool;
import app.location.runner.ProviderRegistry;
import app.route.search.RoutePlanner;
import com.draradex.locationengine.apklib.cache.Cache;
import com.draradex.locationengine.apklib.cache.GeomDatabase;
import com.draradex.locationengine.apklib.cache.RouteCacheService;
import com.draradex.locationengine.apklib.cache.StorageService;

/**
 * Context for the location engine.
 */
public final class LocationEngineContext extends ServiceAccessor {
  /** Storage that geometry data is loaded from. */
  final GeomStorageService geomStorage;
  /** Geometry database service. */
  final GeomDatabaseService geomDatabase;
  /** Geometry cache service. */
  final GeomCacheService geomCache;
  /** Manages the geometry storage, database and cache. */
  final TrackedGeomCache trackedGeomCache;
  /** Location tracker */
  final LocationEngineTrackerService trackerService;
  /** Road data service */
  final RoutePlanner roadData;
  /** Route cache service */
  final RouteCacheService routeCache;

  /**
   * Every field is assigned before any service is initialized, so a service that reads this
   * context's getters during its initialize, start or bind call already sees every reference set.
   */
  private LocationEngineContext(Builder b) {
    super(b.getBaseContext());
    this.geomStorage = b.getGeomStorage();
    this.geomDatabase = b.getGeomDatabase();
    this.geomCache = b.getGeomCache();
    // The geom manager gets the same three instances held in the fields, so both refer to one
    // storage, database and cache.
    this.trackedGeomCache = new TrackedGeomCache(geomStorage, geomDatabase, geomCache);
    this.trackerService = b.getTrackerService();
    this.roadData = b.getRoadData();
    this.routeCache = b.getRouteCache();

    // Register the pool factory, if one was given.
    ProviderRegistry runnerServiceRegistry = b.getBaseContext().getRunnerServiceRegistry();
    // Null means no pool factory was set, and the registry is then left unchanged.
    Factory<Pool> poolFactory = b.getInitializer();
    if (poolFactory != null) {
      runnerServiceRegistry.addProvider(poolFactory);
    }

    // Initialize services with this context.
    ((StorageService) geomStorage).initialize(this);
    ((GeomDatabase) geomDatabase).initialize(this);
    ((Cache) geomCache).initialize(this);
    // The geometry services have just been initialized through casts to StorageService,
    // GeomDatabase and Cache, so the objects given to the Builder must also implement those types
    // or a ClassCastException is thrown. Tracking starts only after the geometry services have
    // been initialized, and road data and the route cache follow it.
    trackerService.start(this);
    roadData.bind(this);
    routeCache.initialize(this);
  }

  public GeomCacheService getGeomCache() {
    return geomCache;
  }

  public TrackedGeomCache getTrackedGeomCache() {
    return trackedGeomCache;
  }

  public LocationEngineTrackerService getTrackerService() {
    return trackerService;
  }

  public RoutePlanner getRoadData() {
    return roadData;
  }

  public RouteCacheService getRouteCache() {
    return routeCache;
  }

  /*===========*
   * BUILDER   *
   *===========*/

  public static final class Builder {
    /**
     * Fixed at construction; it is checked for null only when the context reads it during build().
     */
    final ServiceContainer baseContext;
    GeomCacheService geomCache;
    GeomDatabaseService geomDatabase;
    GeomStorageService geomStorage;
    LocationEngineTrackerService trackerService;
    RoutePlanner roadData;
    Factory<Pool> initializer;
    RouteCacheService routeCache;

    public Builder(ServiceContainer baseContext) {
      this.baseContext = baseContext;
    }

    /**
     * Optional; leaving it unset skips pool registration in the context constructor.
     */
    public Builder setInitializer(Factory<Pool> initializer) {
      this.initializer = initializer;
      return this;
    }

    public Builder setGeomCache(GeomCacheService geomCache) {
      this.geomCache = geomCache;
      return this;
    }

    public Builder setGeomDatabase(GeomDatabaseService geomDatabase) {
      this.geomDatabase = geomDatabase;
      return this;
    }

    public Builder setGeomStorage(GeomStorageService gr) {
      this.geomStorage = gr;
      return this;
    }

    public Builder setTrackerService(LocationEngineTrackerService tracker) {
      this.trackerService = tracker;
      return this;
    }

    public Builder setRoadData(RoutePlanner roadData) {
      this.roadData = roadData;
      return this;
    }

    public Builder setRouteCache(RouteCacheService routeCache) {
      this.routeCache = routeCache;
      return this;
    }

    /**
     * Each call creates a new context, which calls initialize, start and bind on the given
     * services again with that context.
     */
    public LocationEngineContext build() {
      return new LocationEngineContext(this);
    }

    /**
     * Each required getter checks for null only here, when the context reads it, so setters accept
     * null and a missing service surfaces as a NullPointerException from build() that names it.
     */
    public ServiceContainer getBaseContext() {
      if (baseContext == null)
        throw new NullPointerException("baseContext");
      return baseContext;
    }

    public GeomCacheService getGeomCache() {
      if (geomCache == null)
        throw new NullPointerException("geomCacheService");
      return geomCache;
    }

    public GeomDatabaseService getGeomDatabase() {
      if (geomDatabase == null)
        throw new NullPointerException("geomDatabaseService");
      return geomDatabase;
    }

    public GeomStorageService getGeomStorage() {
      if (geomStorage == null)
        throw new NullPointerException("geomStorageService");
      return geomStorage;
    }

    public LocationEngineTrackerService getTrackerService() {
      if (trackerService == null)
        throw new NullPointerException("locationEngineTrackerService");
      return trackerService;
    }

    public RoutePlanner getRoadData() {
      if (roadData == null)
        throw new NullPointerException("roadDataService");
      return roadData;
    }

    public RouteCacheService getRouteCache() {
      if (routeCache == null)
        throw new NullPointerException("routeCacheService");
      return routeCache;
    }

    public Factory<Pool> getInitializer() {
      return initializer;
    }
  }
}
