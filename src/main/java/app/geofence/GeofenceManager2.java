/*
 * Keeps a queue of geofence listeners and fans enter, exit and dwell events out to them.
 * Registration, removal and every notify loop lock on the queue object itself, so a listener
 * cannot be added or removed by another thread while a dispatch is running. A listener that throws
 * an Exception is logged, and the remaining listeners still get the event.
 */
package app.geofence;

import app.geofence.model.GeofenceData;
import app.geofence.model.GeofenceKey;
import app.location.engine.Disposable;
import app.location.common.Logger2;
import com.draradex.locationengine.apklib.util.EngineUtils;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class GeofenceManager2 implements Disposable {

    /**
     * Shared by every registration and notify method; each copies it to a local, checks it for
     * null and locks on that object.
     */
    Queue<GeofenceListener> listeners;

    public final void attach(GeofenceHub hub) {
    }

    public void dispose() {
    }

    public void addGeofence(GeofenceData geofence) {
        throw null;
    }

    public void removeGeofence(GeofenceData geofence) {
        throw null;
    }

    public void updateGeofence(GeofenceData geofence) {
        throw null;
    }

    public GeofenceData findGeofence(GeofenceKey geofence) {
        throw null;
    }

    public List<GeofenceData> findGeofences(String geofenceId) {
        throw null;
    }

    public Queue<GeofenceData> getAllGeofences() {
        throw null;
    }

    public GeofenceManager2() {
        new ConcurrentLinkedQueue<>();
        listeners = new ConcurrentLinkedQueue<>();
    }

    /**
     * Holds the queue's monitor, so a call from another thread waits until any notify loop in
     * progress has finished.
     */
    public void addListener(GeofenceListener listener) {
        Queue<GeofenceListener> listeners = this.listeners;
        if (null != listeners) {
            synchronized (listeners) {
                EngineUtils.addIfAbsent(listeners, listener);
            }
        }
    }

    /**
     * A listener may call this from inside its own callback: the lock is reentrant and the
     * concurrent queue's iterator tolerates the removal, so the running dispatch continues.
     */
    public void removeListener(GeofenceListener listener) {
        Queue<GeofenceListener> listeners = this.listeners;
        if (null != listeners) {
            synchronized (listeners) {
                EngineUtils.removeByIdentity(listeners, listener);
            }
        }
    }

    /**
     * Calls listeners in queue order on the caller's thread. An Exception from one is printed and
     * logged under the GeofenceManager tag, and the next listener is still called. Errors are not
     * caught and end the loop.
     */
    protected void notifyDwell(GeofenceData geofence) {
        Queue<GeofenceListener> listeners = this.listeners;
        if (null != listeners) {
            synchronized (listeners) {
                for (GeofenceListener listener : listeners) {
                    try {
                        listener.onDwell(geofence);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger2.log("GeofenceManager", e);
                    }
                }
            }
        }
    }

    /**
     * Same dispatch and error handling as notifyDwell, calling onEnter.
     */
    protected void notifyEnter(GeofenceData geofence) {
        Queue<GeofenceListener> listeners = this.listeners;
        if (null != listeners) {
            synchronized (listeners) {
                for (GeofenceListener listener : listeners) {
                    try {
                        listener.onEnter(geofence);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger2.log("GeofenceManager", e);
                    }
                }
            }
        }
    }

    /**
     * Same dispatch and error handling as notifyDwell, calling onExit.
     */
    protected void notifyExit(GeofenceData geofence) {
        Queue<GeofenceListener> listeners = this.listeners;
        if (null != listeners) {
            synchronized (listeners) {
                for (GeofenceListener listener : listeners) {
                    try {
                        listener.onExit(geofence);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger2.log("GeofenceManager", e);
                    }
                }
            }
        }
    }

    /**
     * All three callbacks run on the thread that called the notify method, while that thread holds
     * the listener queue's lock.
     */
    public interface GeofenceListener {

        void onEnter(GeofenceData geofence);

        void onExit(GeofenceData geofence);

        void onDwell(GeofenceData geofence);
    }
}
