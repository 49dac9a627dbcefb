/*
 * A DelayedPool whose entries are NetworkPoolRunnable, because NetworkThreadPoolBase casts every
 * submitted runnable to NetworkRunnable.
 */
package app.location.runner;

public class NetworkPool extends DelayedPool {
    public NetworkPool(final String name, final NetworkThreadPoolBase pool) {
        super(name, pool);
    }

    @Override
    protected PoolRunnable newEntry() {
        return new NetworkPoolRunnable(this);
    }
}
