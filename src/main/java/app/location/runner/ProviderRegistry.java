/*
 * Caches pools by name in three maps, one per pool kind, and builds missing or disposed pools from
 * the matching provider chain. Each getOrCreate method returns null until setContext supplies a
 * ServiceProvider, which is handed to the factories. A cached pool whose name is null has been
 * disposed, so it is replaced by a fresh pool under the same name. The three lookup methods share
 * one shape and differ only in the map, the chain and the pool class.
 */
package app.location.runner;

import app.location.engine.ServiceProvider;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ProviderRegistry<T extends ServiceProvider> {
	Map<String, DurablePool> pools;
	Map<String, NetworkPool> networkPools;
	Map<String, DelayedPool> delayedPools;
	final ProviderChain<Pool> poolProviders;
	final ProviderChain<DelayedExecutor> delayedProviders;
	final ProviderChain<NetworkThreadPoolBase> networkProviders;
	ServiceProvider context;

	public ProviderRegistry(Factory<Pool> poolFactory,
			Factory<DelayedExecutor> delayedExecutorFactory,
			Factory<NetworkThreadPoolBase> networkProvider) {
		this.pools = new ConcurrentHashMap<String, DurablePool>();
		this.networkPools = new ConcurrentHashMap<String, NetworkPool>();
		this.delayedPools = new ConcurrentHashMap<String, DelayedPool>();
		this.poolProviders = new ProviderChain<Pool>(poolFactory);
		this.delayedProviders = new ProviderChain<DelayedExecutor>(
				delayedExecutorFactory);
		this.networkProviders = new ProviderChain<NetworkThreadPoolBase>(networkProvider);
	}

	public final void setContext(T context) {
		this.context = context;
	}

	/**
	 * Inserts at the front, so the most recently added factory is asked first. Only the plain pool
	 * chain can be extended here.
	 */
	public void addProvider(Factory<Pool> f) {
		ProviderChain<Pool> pp = poolProviders;
		if (pp != null) {
			List<Factory<Pool>> lp = pp.factories;
			if (lp != null) {
				lp.add(0, f);
			}
		}
	}

	public DurablePool getOrCreatePool(String name) {
		Map<String, DurablePool> m = pools;
		ProviderChain<Pool> pp = poolProviders;
		ServiceProvider ctx = context;
		if (ctx != null && m != null && pp != null) {
			// Locking the map makes lookup and replacement one step, so concurrent callers for one
			// name do not each build a pool.
			synchronized (m) {
				for (String key : m.keySet()) {
					if (name.equals(key)) {
						DurablePool p = m.get(key);
						// A disposed pool keeps its map slot but has a null name; falling through
						// to the code below replaces it.
						if (p != null && p.name != null) {
							return p;
						}

						break;
					}
				}

				// If every factory returns null, the pool has no executor and its execute calls do
				// nothing.
				DurablePool newPool = new DurablePool(name, pp
						.provide(ctx, name));
				m.put(name, newPool);
				return newPool;
			}
		} else {
			return null;
		}
	}

	/**
	 * Same steps as getOrCreatePool over the network map and chain; the resulting pool creates
	 * NetworkPoolRunnable entries.
	 */
	public NetworkPool getOrCreateNetworkPool(String name) {
		Map<String, NetworkPool> m = networkPools;
		ProviderChain<NetworkThreadPoolBase> mp = networkProviders;
		ServiceProvider ctx = context;
		if (ctx != null && m != null && mp != null) {
			synchronized (m) {
				for (String key : m.keySet()) {
					if (name.equals(key)) {
						NetworkPool p = m.get(key);
						if (p != null && p.name != null) {
							return p;
						}

						break;
					}
				}

				NetworkPool newPool = new NetworkPool(name, mp
						.provide(ctx, name));
				m.put(name, newPool);

				return newPool;
			}
		} else {
			return null;
		}
	}

	/**
	 * Same steps as getOrCreatePool over the delayed map and chain.
	 */
	public DelayedPool getOrCreateDelayedPool(String name) {
		Map<String, DelayedPool> m = delayedPools;
		ProviderChain<DelayedExecutor> mp = delayedProviders;
		ServiceProvider ctx = context;
		if (ctx != null && m != null && mp != null) {
			synchronized (m) {
				for (String key : m.keySet()) {
					if (name.equals(key)) {
						DelayedPool p = m.get(key);
						if (p != null && p.name != null) {
							return p;
						}

						break;
					}
				}

				DelayedPool newPool = new DelayedPool(name, mp
						.provide(ctx, name));
				m.put(name, newPool);
				return newPool;
			}
		} else {
			return null;
		}
	}
}
