/*
 * Base executor for network pools that narrows submitted runnables to NetworkRunnable; plain
 * submit is a delayed submit with zero delay.
 */
package app.location.runner;

public abstract class NetworkThreadPoolBase implements DelayedExecutor {
    public abstract Object submitDelayed(final NetworkRunnable r, final long delay);

    @Override
    public final Object submitDelayed(Runnable r, long delay){
        return submitDelayed((NetworkRunnable) r, delay);
    }


    @Override
    public Object submit(Runnable r) {
        return submitDelayed((NetworkRunnable) r, 0L);
    }
}
