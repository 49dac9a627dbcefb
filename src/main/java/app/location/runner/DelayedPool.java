/*
 * Adds delayed submission to DurablePool: a pooled entry is acquired and scheduled on the
 * DelayedExecutor, and the returned handle is kept on the entry so drain or dispose can cancel it.
 */
package app.location.runner;

public class DelayedPool extends DurablePool {

    public DelayedPool(String name, DelayedExecutor pool) {
        super(name, pool);
    }

    synchronized public void executeDelayed(Runnable task, long delay) {
        // The cast holds because the constructor only accepts a DelayedExecutor.
        DelayedExecutor ds = (DelayedExecutor) listener;
        if (ds != null) {
            PoolRunnable r = acquire();
            // A null entry means the pool is locked or disposed, so the task is dropped.
            if (r != null) {
                r.task = task;
                r.argument = ds.submitDelayed(r, delay);
            }
        }
    }
}
