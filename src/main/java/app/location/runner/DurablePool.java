/*
 * Recycles wrapper entries around tasks handed to an underlying Pool executor, and tracks the ones
 * submitted but not yet run so they can be cancelled together. execute takes an entry from the
 * idle queue or makes one, registers it in activeEntries under its hashCode and submits it,
 * storing the executor's returned handle on the entry. When an entry runs, it removes itself from
 * activeEntries, runs its task only if that removal succeeded, and then returns to the idle queue.
 * lock closes the pool and drains the active entries, and acquire returns null until unlock;
 * dispose tears everything down and nulls the fields that every method checks.
 */
package app.location.runner;

import app.location.engine.Disposable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class DurablePool implements Disposable {
	Pool listener;
	String name;
	Map<Integer, PoolRunnable> activeEntries;
	Queue<PoolRunnable> idleEntries;
	/**
	 * 0 means open and 1 means locked; acquire hands out entries only at 0. The field is null
	 * after dispose.
	 */
	AtomicInteger lockCount;

	public DurablePool(String name, Pool listener) {
		lockCount = new AtomicInteger(0);
		activeEntries = new ConcurrentHashMap<Integer, PoolRunnable>();
		idleEntries = new ConcurrentLinkedQueue<PoolRunnable>();
		this.name = name;
		this.listener = listener;
	}

	public void lock() {
		AtomicInteger lc = lockCount;
		// Only the open-to-locked step drains, so repeated lock calls do nothing more.
		if (lc != null && lc.get() == 0) {
			lc.set(1);
			drain();
		}
	}

	public void unlock() {
		AtomicInteger lc = lockCount;
		if (lc != null && lc.get() == 1) {
			lc.set(0);
		}
	}

	/**
	 * Cancels every entry that was submitted but has not started: its executor handle is released,
	 * and the entry is disposed and unregistered. An entry whose run already removed it from the
	 * map is left alone.
	 */
	public void drain() {
		Map<Integer, PoolRunnable> map = activeEntries;
		Pool ds = listener;
		if (map != null && ds != null) {
			Collection<PoolRunnable> entries = map.values();
			Iterator<PoolRunnable> it;
			synchronized (map) {
				it = entries.iterator();
				while (it.hasNext()) {
					PoolRunnable p = it.next();
					Object s = p.argument;
					if (s != null) {
						ds.release(s);
					}
					p.dispose();
					it.remove();
				}
			}
		}
	}

	boolean remove(PoolRunnable r) {
		Map<Integer, PoolRunnable> map = activeEntries;
		// True only for the first caller after acquire. A drained entry, or one that already ran,
		// gets false, which keeps an entry from running twice.
		return map != null && (map.remove(r.hashCode()) != null);
	}

	void release(PoolRunnable r) {
		Queue<PoolRunnable> ie = idleEntries;
		if (ie != null) {
			// Clears references to the finished task and its executor handle before the entry is
			// reused.
			r.argument = r.task = null;
			ie.add(r);
		}
	}

	protected PoolRunnable newEntry() {
		return new PoolRunnable(this);
	}

	protected synchronized PoolRunnable acquire() {
		AtomicInteger lc = lockCount;
		Queue<PoolRunnable> ie = idleEntries;
		Map<Integer, PoolRunnable> map = activeEntries;
		String n = name;

		// A disposed pool has null fields and a locked one has lockCount 1; both yield null, which
		// callers treat as dropping the task.
		if (lc != null && ie != null && map != null && n != null
				&& (lc.get() == 0)) {
			PoolRunnable r = null;
			if (ie.peek() != null) {
				PoolRunnable pr = ie.remove();
				// A disposed idle entry has a null pool and is skipped in favour of a new one.
				if (pr.pool != null) {
					r = pr;
				}
			}
			if (r == null) {
				r = newEntry();
			}
			map.put(Integer.valueOf(r.hashCode()), r);
			return r;
		}

		return null;
	}

	@Override
	public void dispose() {
		// Nulling name and lockCount first makes acquire return null at once. It also marks the
		// pool as disposed for ProviderRegistry, which then builds a replacement.
		name = null;
		lockCount = null;
		Map<Integer, PoolRunnable> map = activeEntries;
		if (map != null) {
			Collection<PoolRunnable> entries = map.values();
			Pool ds = null;
			Object s = null;
			Iterator<PoolRunnable> it;
			synchronized (map) {
				it = entries.iterator();
				while (it.hasNext()) {
					PoolRunnable p = it.next();
					s = p.argument;
					if (s != null && (ds = listener) != null) {
						ds.release(s);
					}
					p.dispose();
					it.remove();
				}
			}
			map = activeEntries = null;
		}
		Queue<PoolRunnable> ie = idleEntries;
		if (ie != null) {
			PoolRunnable r = null;
			Iterator<PoolRunnable> it;
			synchronized (ie) {
				it = ie.iterator();
				while (it.hasNext()) {
					r = it.next();
					r.dispose();
					it.remove();
				}
			}
			ie = idleEntries = null;
		}
		// The executor is disposed last, after its pending handles were released.
		Disposable d = listener;
		if (d != null) {
			d.dispose();
			listener = null;
		}
	}

	synchronized public void execute(Runnable task) {
		Pool ds = listener;
		if (ds != null) {
			PoolRunnable r = acquire();
			if (r != null) {
				r.task = task;
				// task is set before submit so the entry already has work when the executor runs
				// it.
				r.argument = ds.submit(r);
			}
		}
	}
}
