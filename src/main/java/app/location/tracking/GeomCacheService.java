package app.location.tracking;

/**
 * Cache service for geometry data.
 */
public interface GeomCacheService {
}
