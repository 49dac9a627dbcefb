/*
 * A reusable pool entry that runs its task at most once per acquisition. It first unregisters
 * itself from its DurablePool and runs only if that succeeds, then returns itself to the idle
 * queue.
 */
package app.location.runner;

import app.location.engine.Disposable;
import app.location.common.Logger2;

public class PoolRunnable implements Disposable, Runnable {
	Runnable task;
	Object argument;

	public PoolRunnable(DurablePool pool) {
		this.pool = pool;
	}

	DurablePool pool;

	public boolean isActive() {
		return pool != null && task != null;
	}

	@Override
	public void dispose() {
		task = null;
		pool = null;
		argument = null;
	}

	@Override
	final public void run() {
		final DurablePool p = pool;
		Runnable r = task;
		if (p != null && r != null) {
			try {
				// Failure means lock or dispose already drained this entry, or it already ran.
				if (p.remove(this)) {
					try {
						r.run();
					} finally {
						// Recycles the entry even if the task throws; the exception then reaches
						// the catch below and is logged.
						p.release(this);
					}
				}
			}
			catch (Exception e1) {
				e1.printStackTrace();
				Logger2.logError("DurableThreadPoolRunnable", e1);
			}
		} else {
			// pool or task already released: nothing to run
			if (p != null) {
				hashCode();
				String poolName = p.name;
			} else {
				hashCode();
			}

			if (r == null) {
				hashCode();
			}
		}
	}
}
