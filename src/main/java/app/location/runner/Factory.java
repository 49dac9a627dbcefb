/*
 * Supplies a Pool-type executor for a named pool, or null to defer.
 */
package app.location.runner;

import app.location.engine.ServiceProvider;

public interface Factory<T extends Pool> {
	public T provide(ServiceProvider engine, String name);
}
