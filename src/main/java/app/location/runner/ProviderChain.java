/*
 * A Factory that asks its factories in list order and returns the first non-null result, or null
 * when every factory declines or none exist. For example, with A returning null and B returning X,
 * provide returns X and asks no later factory.
 */
package app.location.runner;

import app.location.engine.ServiceProvider;
import java.util.ArrayList;
import java.util.List;

public class ProviderChain<T extends Pool> implements Factory<T> {
	final List<Factory<T>> factories;

	public ProviderChain(Factory<T> factory) {
		factories = new ArrayList<Factory<T>>();
		factories.add(factory);
	}

	@SuppressWarnings("unchecked")
	@Override
	public T provide(ServiceProvider context, String name) {
		List<Factory<T>> fl = factories;
		T ds = null;
		if (fl != null) {
			int n = fl.size();
			for (int i = 0; i < n; ++i) {
				Factory<T> f = (Factory<T>) fl.get(i);
				ds = (T) f.provide(context, name);
				if (ds != null) {
					return ds;
				}
			}
		}

		return null;
	}
}
