/*
 * Central hub that keeps a set of LocationTasks and fans data-source callbacks out to registered
 * listeners. Adding the first task starts the engine, which starts the battery service and
 * subscribes to errors. Removing the last task stops it. Each added task gets a running handle
 * built from its accessor. Listener queues are walked under their own lock, and every callback is
 * wrapped in try/catch. Construction registers the engine with its ServiceContainer. After dispose
 * has stopped the engine and release has nulled every queue, the engine's methods have no further
 * effect.
 */
package app.location.engine;

import app.location.common.Logger2;
import app.location.base.TaggedTask;
import app.location.data.AccelDataSource;
import app.location.data.BatteryDataSource;
import app.location.data.ErrorDataSource;
import app.location.data.LocationDataSource;
import app.location.data.NetworkLocationDataSource;
import app.location.data.SensorDataService;
import app.location.event.ErrorData;
import app.location.event.LocationData;
import com.draradex.locationengine.apklib.util.EngineUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LocationEngine extends Lifecycle implements
        AccelDataSource.AccelStateListener,
        ErrorDataSource.ErrorListener,
        LocationDataSource.LocationStateListener,
        LocationDataSource.LocationListener2,
        NetworkLocationDataSource.NetworkStateListener,
        NetworkLocationDataSource.NetworkLocationListener,
        SensorDataService.SensorStateListener {
    /**
     * Two-way link: the constructor calls setEngine(this) and release reverses it, so the
     * container never keeps a disposed engine.
     */
    ServiceContainer container;
    /**
     * doStart and doStop act only while both service references are non-null. release nulls them,
     * which turns later start and stop calls into no-ops.
     */
    BatteryDataSource batteryDataService;
    ErrorDataSource errorDataService;
    /**
     * Registered tasks. Going from empty to non-empty starts the engine, and going back to empty
     * stops it.
     */
    Queue<LocationTask> tasks = new ConcurrentLinkedQueue<LocationTask>();
    /**
     * Every method copies a queue field into a local before the null check, because release may
     * set the field to null on another thread.
     */
    Queue<ErrorListener> errorListeners = new ConcurrentLinkedQueue<ErrorListener>();
    Queue<LocationListener2> locationListeners = new ConcurrentLinkedQueue<LocationListener2>();
    Queue<EngineListener> engineListeners = new ConcurrentLinkedQueue<EngineListener>();

    public interface ErrorListener {
        void onError(ErrorListener listener, ErrorData error);
    }

    public interface LocationListener2 {
        void onLocation(LocationListener2 listener, LocationData location);
    }

    public interface EngineListener {
        public void onAvailabilityChanged(boolean available);

        public void onEnabledChanged(boolean enabled);

        public void onIdleChanged(boolean moving);

        public void onLocation(LocationData loc);

        public void onLocationSettled(LocationData loc);

        public void onMotionChanged(boolean moving);
    }

    /**
     * Holding the queue's monitor keeps this insertion from interleaving with a remove or a
     * dispatch on the same queue.
     */
    public void addLocationListener(LocationListener2 listener) {
        Queue<LocationListener2> listeners = locationListeners;
        if (listeners != null)
            synchronized (listeners) {
                EngineUtils.addIfAbsent(listeners, listener);
            }
    }

    /**
     * Uses the same lock that dispatchLocation iterates under, so a listener is never removed
     * halfway through a dispatch.
     */
    public void removeLocationListener(LocationListener2 listener) {
        Queue<LocationListener2> listeners = locationListeners;
        if (listeners != null)
            synchronized (listeners) {
                EngineUtils.removeByIdentity(listeners, listener);
            }
    }

    @Override
    protected final void release() {
        if (container != null) {
            container.setEngine(null);
            container = null;
        }
        this.batteryDataService = null;
        this.errorDataService = null;
        if (tasks != null) {
            synchronized (tasks) {
                // Each task is disposed before removal. This nulls its accessor and cancels its
                // handle, so a later addTask would give it no new handle.
                for (Iterator<LocationTask> itr = tasks.iterator(); itr.hasNext(); ) {
                    LocationTask t = itr.next();
                    t.dispose();
                    itr.remove();
                }
            }
            tasks = null;
        }
        if (this.errorListeners != null) {
            this.errorListeners.clear();
            this.errorListeners = null;
        }
        if (locationListeners != null) {
            this.locationListeners.clear();
            this.locationListeners = null;
        }
        if (engineListeners != null) {
            this.engineListeners.clear();
            this.engineListeners = null;
        }
    }

    /**
     * Matches by identity and cancels only the task's handle, leaving its accessor in place, so
     * the same task can be added again later. The engine stops only when a task was actually
     * removed and the queue is then empty. Removing an unknown task, even from an empty queue,
     * never calls stop.
     */
    public void removeTask(LocationTask task) {
        Queue<LocationTask> queue = tasks;
        if (queue != null)
            synchronized (queue) {
                boolean found = false;
                for (Iterator<LocationTask> itr = queue.iterator(); itr.hasNext(); ) {
                    LocationTask t = itr.next();
                    if (task == t) {
                        found = true;
                        synchronized (t) {
                            // Locks the task, which is the same monitor LocationTask.cancel holds,
                            // so the handle is disposed once and cleared consistently.
                            if (t.handle != null) {
                                t.handle.dispose();
                                t.handle = null;
                            }
                        }
                        itr.remove();
                        break;
                    }
                }
                if (found && queue.size() == 0) {
                    stop();
                }
            }
    }

    /**
     * Worked example: with A and B queued, adding A again returns at the first match. Adding C
     * leaves cnt at 2, so no start happens. Adding C to an empty queue gives cnt 0, so the engine
     * starts after C is queued and before C's handle is created.
     */
    public void addTask(LocationTask task) {
        Queue<LocationTask> queue = tasks;
        if (queue == null)
            return;
        synchronized (queue) {
            int cnt = 0;
            for (Iterator<LocationTask> itr = queue.iterator(); itr.hasNext(); ) {
                LocationTask t = itr.next();
                if (task == t) {
                    return;
                }
                cnt++;
            }
            queue.add(task);
            if (cnt == 0)
                start();
            // Uses the same monitor as LocationTask.cancel. A task whose accessor is null, as
            // after dispose, stays queued but gets no handle.
            synchronized (task) {
                ServiceAccessor accessor = task.accessor;
                if (accessor != null) {
                    TaggedTask t = task.createHandle(accessor);
                    // A null handle from createHandle also leaves the task queued but inactive, as
                    // isActive then reports.
                    if (t != null) {
                        t.start();
                        (task).handle = t;
                    }
                }
            }
        }
    }


    /**
     * Fails with NullPointerException for a null container. setEngine makes
     * ServiceAccessor.getEngine return this engine.
     */
    public LocationEngine(ServiceContainer container) {
        this.container = container;
        this.batteryDataService = container.getBatteryDataService();
        this.errorDataService = container.getErrorDataService();
        container.setEngine(this);
    }

    @Override
    public void onError(ErrorData error) {
        Queue<ErrorListener> listeners = errorListeners;
        if (listeners != null)
            synchronized (listeners) {
                Objects.toString(error);
                for (Iterator<ErrorListener> itr = listeners.iterator(); itr.hasNext(); ) {
                    // A listener that throws is printed and logged, and the remaining listeners
                    // still receive the error.
                    try {
                        ErrorListener l = itr.next();
                        l.onError(l, error);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Logger2.log("LocationEngine", ex);
                    }
                }
            }
    }

    @Override
    public void onLocation2(LocationData loc) {
        Queue<EngineListener> listeners = engineListeners;
        if (listeners != null)
            synchronized (listeners) {
                if (listeners.peek() != null) {
                    for (Iterator<EngineListener> itr = listeners.iterator(); itr.hasNext(); ) {
                        try {
                            itr.next().onLocation(loc);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Logger2.log("LocationEngine", ex);
                        }
                    }
                }
            }
    }

    @Override
    protected void doStart(Map<String, Object> options) {
        if (this.batteryDataService != null && this.errorDataService != null) {
            this.batteryDataService.start();
            this.errorDataService.addListener(this);
        }

    }

    @Override
    public void onStateChanged(boolean active) {
        Queue<EngineListener> listeners = engineListeners;
        if (listeners != null)
            synchronized (listeners) {
                for (Iterator<EngineListener> itr = listeners.iterator(); itr.hasNext(); ) {
                    try {
                        itr.next().onEnabledChanged(active);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Logger2.log("LocationEngine", ex);
                    }
                }
            }
    }

    @Override
    public void onNetworkLocation(LocationData location) {
        Queue<EngineListener> listeners = engineListeners;
        if (listeners != null)
            synchronized (listeners) {
                if (listeners.peek() != null) {
                    location.getTimestampValue();
                    location.getProviderName();
                    location.getLatitude();
                    location.getLongitude();
                    location.getAccuracy();
                    location.getSpeed();
                    location.getBearing();
                    location.getAltitude();
                    for (Iterator<EngineListener> itr = listeners.iterator(); itr.hasNext(); ) {
                        try {
                            itr.next().onLocationSettled(location);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Logger2.log("LocationEngine", ex);
                        }
                    }
                }
            }
    }

    @Override
    protected void doStop(Map<String, Object> options) {
        if (this.batteryDataService != null && this.errorDataService != null) {
            this.batteryDataService.stop();
            this.errorDataService.removeListener(this);
        }
    }

    @Override
    public void onAccelStateChanged(boolean available) {
        Queue<EngineListener> listeners = engineListeners;
        if (listeners != null)
            synchronized (listeners) {
                for (Iterator<EngineListener> itr = listeners.iterator(); itr.hasNext(); ) {
                    try {
                        itr.next().onAvailabilityChanged(available);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Logger2.log("LocationEngine", ex);
                    }
                }
            }
    }

    @Override
    public void onLocationStateChanged(boolean moving) {
        Queue<EngineListener> listeners = engineListeners;
        if (listeners != null)
            synchronized (listeners) {
                for (Iterator<EngineListener> itr = listeners.iterator(); itr.hasNext(); ) {
                    try {
                        itr.next().onIdleChanged(moving);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Logger2.log("LocationEngine", ex);
                    }
                }
            }
    }

    @Override
    public void onNetworkStateChanged(boolean moving) {
        Queue<EngineListener> listeners = engineListeners;
        if (listeners != null)
            synchronized (listeners) {
                for (Iterator<EngineListener> itr = listeners.iterator(); itr.hasNext(); ) {
                    try {
                        itr.next().onMotionChanged(moving);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Logger2.log("LocationEngine", ex);
                    }
                }
            }
    }

    /**
     * Delivers a fix to LocationListener2 subscribers, passing each listener to itself as onError
     * does. Exceptions are contained per listener.
     */
    public void dispatchLocation(LocationData loc) {
        Queue<LocationListener2> listeners = locationListeners;
        if (listeners != null)
            synchronized (listeners) {
                if (listeners.peek() != null) {
                    for (Iterator<LocationListener2> itr = listeners.iterator(); itr.hasNext(); ) {
                        try {
                            LocationListener2 l = itr.next();
                            l.onLocation(l, loc);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Logger2.log("LocationEngine", ex);
                        }
                    }
                }
            }
    }
}
