package app.geom.cache;

/**
 * Marker type; the manager casts it to GeomStorage.
 */
public interface StorageRef {
	
}
