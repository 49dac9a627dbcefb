package app.location.tracking;

import app.geom.cache.GeomVisitor;

/**
 * Database service for geometry data.
 */
public interface GeomDatabaseService extends GeomVisitor {
}
