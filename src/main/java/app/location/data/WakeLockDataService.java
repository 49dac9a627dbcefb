/*
 * Reference-counts wake-lock requests per source tag and keeps the underlying lock active while
 * any tag holds a count. acquire and release adjust the counts under the map's monitor. The first
 * tag added calls start, which runs doStart and tells listeners true. The map becoming empty calls
 * stop, which clears every count, runs doStop and tells listeners false. release() nulls both
 * fields, after which acquire and release do nothing.
 */
package app.location.data;

import app.location.engine.Lifecycle;
import app.location.engine.ServiceProvider;
import app.location.common.Logger2;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class WakeLockDataService<T extends ServiceProvider>
extends Lifecycle {
    /**
     * Each count sits in a one-element int array so it can be bumped in place without putting the
     * map entry again.
     */
    Map<String, int[]> wakeLockCounts;
    Queue<WakeLockListener> listeners;

    public static interface WakeLockListener {
        // public method
        public void onStateChanged(boolean isEnabled);
    }

    // public method
    public final void attach(T provider) {
    }

    @Override
    public final void start(Map<String, Object> args) {
        Queue<WakeLockListener> listeners = this.listeners;
        if (listeners != null) {
            doStart(null);

            synchronized (listeners) {
                for (WakeLockListener listener : listeners) {
                    try {
                        listener.onStateChanged(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger2.logError("WakeLockDataService", e);
                    }
                }
            }
        }
    }

    @Override
    public final void stop(Map<String, Object> args) {
        Map<String, int[]> wakeLockCounts = this.wakeLockCounts;
        Queue<WakeLockListener> listeners = this.listeners;
        if (wakeLockCounts != null && listeners != null) {
            // Clearing all counts means a direct stop call drops every holder at once, not just
            // one.
            wakeLockCounts.clear();
            doStop(null);

            synchronized (listeners) {
                for (WakeLockListener listener : listeners) {
                    try {
                        listener.onStateChanged(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger2.logError("WakeLockDataService", e);
                    }
                }
            }
        }
    }

    public void acquire(String source) {
        Map<String, int[]> wakeLockCounts;

        wakeLockCounts = this.wakeLockCounts;

        if (wakeLockCounts != null) {
            Set<String> keySet = wakeLockCounts.keySet();

            synchronized (wakeLockCounts) {
                for (String key : keySet) {
                    if (key.equals(source)) {
                        // A known tag only gains a count; start is never run again for it.
                        wakeLockCounts.get(key)[0]++;
                        return;
                    }
                }

                wakeLockCounts.put(source, new int[] { 1 });

                // Size 1 right after the put means no other tag held the lock: the first
                // acquire("A") starts, while a following acquire("B") does not.
                if (wakeLockCounts.size() == 1) {
                    start(null);
                }
            }
        }
    }

    public void release(String source) {
        Map<String, int[]> wakeLockCounts;

        wakeLockCounts = this.wakeLockCounts;

        if (wakeLockCounts != null) {
            Iterator<String> it;
            Set<String> keySet = wakeLockCounts.keySet();

            synchronized (wakeLockCounts) {
                int[] counts;
                int  count;

                for (it = keySet.iterator(); it.hasNext();) {
                    String key = it.next();
                    if (!key.equals(source)) {
                        continue;
                    }
                    counts = wakeLockCounts.get(key);
                    count = counts[0];
                    // Clamped at zero, and the entry is removed once it reaches zero: acquiring A
                    // twice and then releasing A twice goes 2, 1, then removes A.
                    count = Math.max(count - 1, 0);
                    counts[0] = count;

                    if (count == 0) {
                        it.remove();
                        break;
                    }
                }
                // Checked even when the tag was not found, so releasing an unknown tag on an empty
                // map calls stop again.
                if (wakeLockCounts.size() == 0) {
                    stop(null);
                }
            }
        }
    }

    protected abstract void onRelease();

    @Override
    protected final void release() {
        Map<String, int[]> wakeLockCounts = this.wakeLockCounts;
        if (wakeLockCounts != null) {
            wakeLockCounts.clear();
            this.wakeLockCounts = null;
        }

        Queue<WakeLockListener> listeners = this.listeners;
        if (listeners != null) {
            listeners.clear();
            this.listeners = null;
        }

        onRelease();
    }

    // constructor
    public WakeLockDataService() {
        this.wakeLockCounts = new ConcurrentHashMap<>();
        this.listeners = new ConcurrentLinkedQueue<>();
    }
}
