package app.geom.cache;

/**
 * Marker type; the manager casts it to AbstractDataCache.
 */
public interface StorageRef {
	
}
