package app.geom.cache;

/**
 * This interface represents an open connection to an underlying storage resource
 * having geom data available.
 */

public interface DataSource {
}
