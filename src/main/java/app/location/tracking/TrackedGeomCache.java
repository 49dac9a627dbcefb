package app.location.tracking;

import app.geom.cache.GeomManager;
import app.geom.cache.StorageRef;

/**
 * Geom manager over the tracker's geometry storage, database and cache services.
 */
public class TrackedGeomCache extends GeomManager {

  /**
   * Passes the three services straight to the manager; null checks happen in the context builder
   * before this is called.
   */
  public TrackedGeomCache(StorageRef storage, GeomDatabaseService db, GeomCacheService cache) {
    super(storage, db, cache);
  }
}
