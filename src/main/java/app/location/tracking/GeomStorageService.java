package app.location.tracking;

import app.geom.cache.StorageRef;

/**
 * Storage service for geometry data.
 */
public interface GeomStorageService extends StorageRef {}
