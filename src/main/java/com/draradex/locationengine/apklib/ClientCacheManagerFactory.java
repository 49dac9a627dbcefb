package com.draradex.locationengine.apklib;

import app.location.engine.LocationEngine;
import app.location.engine.LocationTask;
import app.location.engine.ServiceAccessor;
import app.location.base.TaggedTask;

/**
 * Base for factories that build one cache manager per owner, service and engine.
 */
public abstract class ClientCacheManagerFactory<T extends ServiceAccessor, V extends ClientCacheManager<T, ? extends LocationTask<T, ? extends TaggedTask<T>>>> {
	T source;

	/**
	 * Creates a new handler for the specified resources.
	 *
	 * @param owner
	 *            The owner of the handler.
	 * @param service
	 *            The service the handler works for.
	 * @param listener
	 *            The engine the handler registers with.
	 * @return A handler instance.
	 */
	protected abstract V createHandler(T owner, LocationEngineService service, LocationEngine listener);

	public ClientCacheManagerFactory(T source) {
		// Keeps the owner passed at construction for use by subclasses.
		this.source = source;
	}
}
