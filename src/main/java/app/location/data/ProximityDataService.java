/*
 * Tracks a single distance value and tells registered listeners when it changes. The service
 * starts when the first listener joins and stops when the last one leaves. The listener queue is
 * also the lock for registration and notification. release() nulls that queue, after which the
 * listener and distance methods here return without effect.
 */
package app.location.data;

import app.location.engine.Lifecycle;
import app.location.engine.ServiceProvider;
import app.location.common.Logger2;
import com.draradex.locationengine.apklib.util.EngineUtils;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class ProximityDataService<T extends ServiceProvider>
extends Lifecycle {
    /**
     * Null until the first reading after each start; that reading only sets the baseline and
     * notifies no one.
     */
    Float lastDistance;
    Queue<ProximityListener> listeners = new ConcurrentLinkedQueue<>();

    public static interface ProximityListener {
        // public method
        public void onDistanceChanged();
    }

    // constructor
    public ProximityDataService() {
    }

    // public method

    public void removeListener(ProximityListener listener) {
        Queue<ProximityListener> listeners = this.listeners;
        if (listeners != null) {
            synchronized (listeners) {
                if (EngineUtils.removeByIdentity(listeners, listener)) {
                    if (listeners.peek() == null) {
                        // we just removed last element
                        stop(null);
                    }
                }
            }
        }
    }

    public final void attach(T provider) {
    }

    public void addListener(ProximityListener listener) {
        Queue<ProximityListener> listeners = this.listeners;
        if (listeners != null) {
            synchronized (listeners) {
                // Nothing happens unless the helper reports an actual insertion, so re-adding a
                // registered listener never restarts the service.
                if (EngineUtils.addIfAbsent(listeners, listener)) {
                    // we just added first element
                    if (listeners.peek() == listener) {
                        start();
                    }
                }
            }
        }
    }

    public void setDistance(float distance) {
        Queue<ProximityListener> listeners = this.listeners;
        if (listeners != null) {
            if (this.lastDistance != null) {
                float lastDistance = this.lastDistance;
                // Exact float comparison: any difference, however small, notifies listeners, and
                // an unchanged value is dropped silently.
                if (lastDistance != distance) {
                    this.lastDistance = distance;

                    synchronized (listeners) {
                        for (ProximityListener listener : listeners) {
                            try {
                                // Each listener's exception is caught and logged so the remaining
                                // listeners are still notified.
                                listener.onDistanceChanged();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger2.logError("ProximityDataService", e);
                            }
                        }
                    }
                }
            } else {
                this.lastDistance = distance;
            }
        }
    }

    @Override
    public final void start() {
        // Clearing the baseline makes the first reading after a restart silent instead of
        // comparing it with a stale value.
        lastDistance = null;

        doStart(null);
    }

    protected abstract void onReset();

    @Override
    protected final void release() {
        lastDistance = null;

        Queue<ProximityListener> listeners = this.listeners;
        if (listeners != null) {
            listeners.clear();
            this.listeners = null;
        }

        onReset();
    }
}
