package com.draradex.locationengine.apklib;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import app.location.engine.LocationEngine;
import app.location.engine.LocationEngine.LocationListener2;
import app.location.engine.LocationTask;
import app.location.engine.ServiceAccessor;
import app.location.engine.ServiceProvider;
import app.location.base.TaggedTask;
import app.location.event.LocationData;
import app.location.runner.ThreadedComponent;

import com.draradex.locationengine.apklib.model.Client;
import com.draradex.locationengine.apklib.model.ClientKey;
import com.draradex.locationengine.apklib.util.EngineUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base for handlers that keep per-type client caches backed by the client database. The engine
 * task is attached only while at least one client is cached, and it is removed when the cache
 * empties or a shutdown is requested.
 */
public abstract class ClientCacheManager<T extends ServiceAccessor, V extends LocationTask<T, ? extends TaggedTask<T>>> extends
		ThreadedComponent implements LocationListener2 {
	T owner;

	V provider;

	LocationEngineService service;

	LocationEngine listener;

	String[] clientTypes;

	/**
	 * Caches clients used by the handler. Client key-client combinations are organized by their client types.
	 */
	Map<String, Map<ClientKey, Client>> clientCache = new ConcurrentHashMap<String, Map<ClientKey, Client>>();

	/**
	 * Called after the handler has released its resources.
	 */
	protected void onClosed() {
	}

	@Override
	protected final void release() {
		// Every field is nulled first so any method running after release sees null and does
		// nothing, since each one checks its snapshot of the field.
		this.owner = null;
		this.provider = null;
		this.service = null;
		this.listener = null;
		this.clientTypes = null;

		Map<String, Map<ClientKey, Client>> clientCache = this.clientCache;

		if (clientCache != null) {
			Collection<Map<ClientKey, Client>> values = clientCache.values();

			// Values are cleared while holding the map's lock, then each entry is removed through
			// the iterator so no inner map stays reachable.
			synchronized (clientCache) {
				for (Iterator<Map<ClientKey, Client>> i = values.iterator(); i.hasNext();) {
					i.next().clear();
					i.remove();
				}
			}

			this.clientCache = null;
		}

		// Runs last, so subclasses see all references already cleared.
		this.onClosed();
	}

	/**
	 * Called when an event is injected into a component.
	 *
	 * @param o
	 *            The event object.
	 */
	protected void onEvent(LocationData o) {
	}

	/**
	 * Called when a provider is attached to this client handler's location provider collection.
	 *
	 * @param provider
	 *            The provider processed as a client.
	 */
	protected void onProviderAttached(V provider) {
	}

	/**
	 * Called when a provider is dettached to from this client handler's location provider collection.
	 *
	 * @param provider
	 *            The provider processed as a client.
	 */
	protected void onProviderDetached(V provider) {
	}

	/**
	 * Attaches a provider to a service.
	 *
	 * @param service
	 *            The service to register the provider with.
	 * @param provider
	 *            The provider to register with the service.
	 */
	@SuppressWarnings("unchecked")
	protected void attachProvider(LocationEngine service, V provider) {
		// The subclass hook runs before the task is added, so its setup is done before the engine
		// can run the provider.
		this.onProviderAttached(provider);
		service.addTask(provider);
	}

	/**
	 * Dettaches a provider from a service.
	 *
	 * @param service
	 *            The service to unregister the provider with.
	 * @param provider
	 *            The provider to unregister from the service.
	 */
	protected void detachProvider(LocationEngine service, V provider) {
		service.removeTask(provider);
	}

	/**
	 * Caches a new client to in-memory cache.
	 *
	 * @param client
	 *            The client to cache.
	 */
	void cacheClient(Client client) {
		Map<String, Map<ClientKey, Client>> clientCache = this.clientCache;

		if (clientCache != null) {
			// Emptiness is sampled before the insert so the follow-up runs only when the first
			// client arrives.
			boolean isEmpty = clientCache.isEmpty();

			String type = client.getType();
			Map<ClientKey, Client> clients = clientCache.get(type);

			if (clients == null) {
				clients = new HashMap<ClientKey, Client>();
				clientCache.put(type, clients);
			}

			clients.put(client.getKey(), client);

			if (isEmpty) {
				// The first cached client starts the handler, which attaches its provider.
				this.start();
			}
		}
	}

	/**
	 * Saves a client to the client database.
	 *
	 * @param client
	 *            The client to store.
	 */
	protected void storeClient(Client client) {
		LocationEngineService service = this.service;

		ClientDatabase database = service != null ? ClientDatabase.getInstance(service) : null;

		if (service != null && database != null) {
			SQLiteDatabase rwd = database.database;

			if (rwd != null) {
				rwd.beginTransaction();

				try {
					database.insertClient(rwd, client);

					rwd.setTransactionSuccessful();
				} finally {
					rwd.endTransaction();
				}
			}

			// The cache is updated even when the database handle is null, so memory can hold
			// clients the database lacks.
			this.cacheClient(client);
		}
	}

	/**
	 * Queries all clients with the handled types and caches them in memory.
	 */
	@Override
	protected void initialize(ServiceProvider context) {
		ServiceAccessor owner = (ServiceAccessor) context;
		LocationEngineService service = this.service;

		ClientDatabase database = service != null ? ClientDatabase.getInstance(service) : null;

		String[] clientTypes = this.clientTypes;
		Map<String, Map<ClientKey, Client>> clientCache = this.clientCache;

		// Loading is skipped entirely if any dependency is missing. The query then has at least
		// one placeholder only if clientTypes is non-empty.
		if (service != null && database != null && clientTypes != null && clientCache != null) {
			SQLiteDatabase rdb = database.database;
			Map<ClientKey, Client> loadedClients = null;

			if (rdb != null) {
				Cursor cursor = null;

				try {
					int length = clientTypes.length;
					String clientType;

					StringBuilder sb = new StringBuilder();
					List<String> clientParams = new ArrayList<String>(length);

					// Builds one "?" placeholder per type. For example, types {"a","b"} give "in
					// (?, ?)" with params ["a","b"], so values are bound and never concatenated.
					sb.append(
							"select distinct c.type, c.package_name, c.receiver_class, t.key, t.value from client c left outer join tags t on c.type = t.type and c.package_name = t.package_name where c.type in (");

					for (int i = 0; i < length; i++) {
						clientType = clientTypes[i];

						if (i > 0) {
							sb.append(", ");
						}

						sb.append("?");

						clientParams.add(clientType);
					}

					sb.append(")");

					String clientSql = sb.toString();
					cursor = rdb.rawQuery(clientSql, clientParams.toArray(new String[length]));

					loadedClients = database.readClients(cursor);
				} finally {
					// The cursor is closed even if readClients throws.
					if (cursor != null) {
						cursor.close();
					}
				}
			}

			int size = loadedClients != null ? loadedClients.size() : 0;

			if (size > 0) {
				Set<ClientKey> keys = loadedClients.keySet();

				// Add the stored clients to clientMap
				for (Iterator<ClientKey> i = keys.iterator(); i.hasNext();) {
					ClientKey key = i.next();
					Client client = loadedClients.get(key);

					String type = client.getType();
					Map<ClientKey, Client> newClients = clientCache.get(type);

					if (newClients == null) {
						newClients = new HashMap<ClientKey, Client>();
						clientCache.put(type, newClients);
					}

					newClients.put(key, client);
				}

				// Runs only when at least one client was loaded, so an empty store leaves the
				// handler stopped.
				this.start();
			}
		}
	}

	/**
	 * Starts the client handler.
	 *
	 * @param args
	 *            Optional parameters.
	 */
	@Override
	protected void doStart(Map args) {
		V provider = this.provider;
		Map<String, Map<ClientKey, Client>> clientCache = this.clientCache;
		LocationEngine listener = this.listener;
		T owner = this.owner;

		if (provider != null && clientCache != null && listener != null && owner != null) {
			// Attaches only if the provider is not already active, so repeated starts do not
			// register twice.
			if (!provider.isActive()) {
				int size = clientCache.size();

				// An empty cache means there are no clients to serve, so nothing is registered.
				if (size > 0) {
					listener.addLocationListener(this);
					this.attachProvider(listener, provider);

					owner.getForegroundServiceDataService().addSample(this);
				}
			}
		}
	}

	/**
	 * Stops the client handler.
	 *
	 * @param args
	 *            Optional parameters.
	 */
	@Override
	protected void doStop(Map args) {
		V provider = this.provider;
		Map<String, Map<ClientKey, Client>> clientCache = this.clientCache;
		LocationEngine listener = this.listener;
		T owner = this.owner;

		if (provider != null && clientCache != null && listener != null && owner != null) {
			int size = clientCache.size();
			// When args is null, the shutdown flag defaults to "0" (no forced shutdown). Only the
			// exact string "1" forces a detach.
			String shutdown = args != null ? (String) args.get("shutdown") : "0";

			if (provider.isActive()) {
				// Detach happens when no clients remain or a shutdown is forced. Listeners are
				// removed in the reverse order of doStart.
				if (size == 0 || "1".equals(shutdown)) {
					listener.removeLocationListener(this);
					listener.removeTask(provider);
					this.onProviderDetached(provider);

					owner.getForegroundServiceDataService().removeSample(this);
				}
			}
		}
	}

	@Override
	public void onLocation(LocationListener2 listener, LocationData location) {
		// Events are forwarded only when they are addressed to this instance.
		if (ClientCacheManager.this == listener) {
			this.onEvent(location);
		}
	}

	/********************************************************************************************************************
	 * Getters<br/>
	 * <br/>
	 * ******************************************************************************************************************
	 */

	public LocationEngine getListener() {
		return this.listener;
	}

	public V getProvider() {
		return this.provider;
	}

	public T getOwner() {
		return this.owner;
	}

	public LocationEngineService getService() {
		return this.service;
	}

	/**
	 * Returns a client matching the specified client key.
	 *
	 * @param key
	 *            The reference client key.
	 * @return The matching client stored in-memory, null if no match is found.
	 */
	protected Client getClient(ClientKey key) {
		Client client = null;
		Map<String, Map<ClientKey, Client>> clientCache = this.clientCache;

		if (clientCache != null) {
			// Clients are looked up by type first, so the key's type must match the type the
			// client was cached under.
			String type = key.getType();
			Map<ClientKey, Client> clients = clientCache.get(type);

			if (clients != null) {
				client = clients.get(key);
			}
		}

		return client;
	}

	/**
	 * Returns a collection of clients pre-mapped to their client keys using a specific client type.
	 *
	 * @param type
	 *            The client type to filter by.
	 * @return The map containing existing client-client key mappings.
	 */
	protected Map<ClientKey, Client> findClientsByType(String type) {
		Map<ClientKey, Client> clients = null;
		Map<String, Map<ClientKey, Client>> clientCache = this.clientCache;

		if (clientCache != null) {
			// Returns the live inner map rather than a copy, and null when the type has no
			// clients.
			clients = clientCache.get(type);
		}

		return clients;
	}

	/**
	 * Stores a client and its properties to the database.
	 *
	 * @param client
	 *            The client object to store.
	 */
	protected void saveClient(Client client) {
		LocationEngineService service = this.service;

		ClientDatabase database = service != null ? ClientDatabase.getInstance(service) : null;

		if (service != null && database != null) {
			SQLiteDatabase rwd = database.database;

			if (rwd != null) {
				rwd.beginTransaction();

				try {
					Client storedClient = database.queryClient(rwd, client.getKey());

					if (storedClient != null) {
						boolean upgrade = false;

						// Compares the receiver class first. A difference there forces an update
						// without checking tags.
						if (!client.getReceiverClass().equals(storedClient.getReceiverClass())) {
							upgrade = true;
						} else {
							Map<String, String> map = client.getTags();
							Map<String, String> storedMap = storedClient.getTags();

							int size = map != null ? map.size() : 0;
							int storedSize = storedMap != null ? storedMap.size() : 0;

							// An update is also forced when tag counts differ, and whenever there
							// are no tags at all.
							if (size != storedSize || size <= 0) {
								upgrade = true;
							} else {
								Iterator<String> iterator = map.keySet().iterator();

								while (iterator.hasNext()) {
									String key = iterator.next();
									String value = map.get(key);

									// Any tag whose value differs from the stored one triggers an
									// update. A tag with a null value would throw here.
									if (!value.equals(storedMap.get(key))) {
										upgrade = true;
										break;
									}
								}
							}
						}

						if (upgrade) {
							// An unchanged client skips the write, but the transaction still
							// commits.
							database.updateClient(rwd, client);
						}
					} else {
						database.insertClient(rwd, client);
					}

					rwd.setTransactionSuccessful();
				} finally {
					rwd.endTransaction();
				}
			}

			this.cacheClient(client);
		}
	}

	protected void updateClient(Client client) {
		LocationEngineService service = this.service;

		ClientDatabase database = service != null ? ClientDatabase.getInstance(service) : null;

		if (service != null && database != null) {
			SQLiteDatabase rwd = database.database;

			if (rwd != null) {
				rwd.beginTransaction();

				try {
					database.updateClient(rwd, client);

					rwd.setTransactionSuccessful();
				} finally {
					rwd.endTransaction();
				}
			}

			this.cacheClient(client);
		}
	}

	/**
	 * Removes an existing client and applicable client tags from the database & in-memory cache.
	 *
	 * @param clientKey
	 *            The key of the client to remove.
	 */
	protected void removeClient(ClientKey clientKey) {
		LocationEngineService service = this.service;

		ClientDatabase database = service != null ? ClientDatabase.getInstance(service) : null;

		Map<String, Map<ClientKey, Client>> collection = this.clientCache;

		if (service != null && database != null && collection != null) {
			SQLiteDatabase rwd = database.database;
			SQLiteStatement statement = null;

			if (rwd != null) {
				String table;
				String expr;
				String type;
				String packageName;

				rwd.beginTransaction();

				try {
					type = clientKey.getType();
					packageName = clientKey.getPackageName();

					table = "client";
					expr = "delete from " + table + " where type = ? and package_name = ?";
					statement = rwd.compileStatement(expr);

					EngineUtils.bindNullableString(statement, 1, type);
					EngineUtils.bindNullableString(statement, 2, packageName);

					statement.execute();
					// The first statement is closed here because the variable is reassigned. The
					// finally block only closes the second one.
					statement.close();

					table = "tags";
					expr = "delete from " + table + " where type = ? and package_name = ?";
					statement = rwd.compileStatement(expr);

					EngineUtils.bindNullableString(statement, 1, type);
					EngineUtils.bindNullableString(statement, 2, packageName);

					statement.execute();

					// Both deletes commit together or not at all.
					rwd.setTransactionSuccessful();
				} finally {
					if (statement != null) {
						statement.close();
					}

					rwd.endTransaction();
				}
			}

			// Remove the client from the in-memory cache
			String type = clientKey.getType();
			Map<ClientKey, Client> clients = collection.get(type);

			if (clients != null) {
				Client removedClient = clients.remove(clientKey);

				if (removedClient != null) {
					// The type bucket is dropped once its last client is gone, so the outer map's
					// size reflects the number of non-empty types.
					if (clients.isEmpty()) {
						collection.remove(type);
					}
				}

				if (collection.isEmpty()) {
					// The last removed client stops the handler, which detaches its provider.
					this.stop();
				}
			}
		}
	}

	public ClientCacheManager(String name, T owner, V provider, LocationEngineService service,
			LocationEngine listener, String[] clientTypes) {
		super(name, true);

		this.owner = owner;
		this.provider = provider;
		this.service = service;
		this.listener = listener;
		this.clientTypes = clientTypes;

		// The fields are set before start so that initialize can read them.
		this.start(owner);
	}
}
