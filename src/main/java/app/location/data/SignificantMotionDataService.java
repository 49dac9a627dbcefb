/*
 * Runs a timed motion check. Starting 'significantMotion' mode holds a wake lock, hands the
 * subclass a MotionSampler wired to a detector, and schedules a 20 s timeout. The detector
 * collects averaged samples into a window, and at 15 samples tells detection listeners whether any
 * axis range exceeded 0.7. If the timeout fires first, every detection listener is removed, which
 * stops the mode and releases the wake lock, and then timeout listeners are told. A separate
 * 'significantMotionWakeUp' mode, chosen by the same args key, follows stop-listener registration
 * and is handed to subclass hooks.
 */
package app.location.data;

import app.location.engine.Lifecycle;
import app.location.engine.ServiceContainer;
import app.location.engine.ServiceProvider;
import app.location.event.SensorData;
import app.location.event.SensorDataArray;
import app.location.runner.DelayedPool;
import app.location.runner.DurablePool;
import app.location.common.Logger2;
import com.draradex.locationengine.apklib.util.EngineUtils;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class SignificantMotionDataService<T extends ServiceProvider>
extends Lifecycle {
    WakeLockDataService wakeLockService;
    DelayedPool timeoutPool;
    Runnable timeoutTask;
    SignificantMotionDetector detector;
    Queue<MotionDetectionListener> detectionListeners;
    Queue<MotionTimeoutListener> timeoutListeners;
    Queue<MotionStopListener> stopListeners;
    /**
     * Samples gathered since the last report; the detector creates it lazily, and it is nulled
     * after each report, on a successful sensor start and on release.
     */
    SensorDataArray window;
    /**
     * Both use -1 for not yet asked, then cache 1 or 0.
     */
    int sensorSupported = -1;
    int wakeUpSupported = -1;

    public static interface MotionDetectionListener {
        // public method
        public void onDetected(SensorDataArray window, boolean isRobust);
    }

    public static interface MotionStopListener {
        // public method
        public void onStop();
    }

    public static interface MotionTimeoutListener {
        // public method
        public void onTimeout();
    }

    // constructor
    public SignificantMotionDataService() {
        this.detector = new SignificantMotionDetector(this);
        this.detectionListeners = new ConcurrentLinkedQueue<>();
        this.timeoutListeners = new ConcurrentLinkedQueue<>();
        this.stopListeners = new ConcurrentLinkedQueue<>();
    }

    public void removeDetectionListener(MotionDetectionListener listener) {
        Queue<MotionDetectionListener> listeners = this.detectionListeners;
        if (listeners != null) {
            synchronized (listeners) {
                if (EngineUtils.removeByIdentity(listeners, listener)) {
                    if (listeners.peek() == null) {
                        // The type key makes doStop tear down detection mode only, leaving wake-up
                        // mode untouched.
                        Map<String, Object> args = new HashMap<>(1);
                        args.put("type", "significantMotion");

                        // we just removed last element
                        this.stop(args);
                    }
                }
            }
        }
    }

    /**
     * Removing the last stop listener stops wake-up mode only, which doStop passes on to
     * handleWakeUpStop.
     */
    public void removeStopListener(MotionStopListener listener) {
        Queue<MotionStopListener> listeners = this.stopListeners;
        if (listeners != null) {
            synchronized (listeners) {
                if (EngineUtils.removeByIdentity(listeners, listener)) {
                    if (listeners.peek() == null) {
                        // we just removed last element
                        Map<String, Object> args = new HashMap<>(1);
                        args.put("type", "significantMotionWakeUp");

                        stop(args);
                    }
                }
            }
        }
    }

    /**
     * Timeout listeners neither start nor stop anything; they are only told when the 20 s timeout
     * runs.
     */
    public void addTimeoutListener(MotionTimeoutListener listener) {
        Queue<MotionTimeoutListener> listeners = this.timeoutListeners;
        if (listeners != null) {
            synchronized (listeners) {
                EngineUtils.addIfAbsent(listeners, listener);
            }
        }
    }

    public final void attach(T provider) {
        ServiceContainer container = (ServiceContainer) provider;

        // The pool, the timeout task and the wake-lock service are all required by doStart and
        // doStop, so until attach runs every start and stop request does nothing.
        this.timeoutPool = container.getRunnerServiceRegistry().getOrCreateDelayedPool("significantMotionTimeoutThreadPool");
        this.timeoutTask = new Runnable() {
            @Override
            public void run() {
                Queue<MotionDetectionListener> detectionListeners = SignificantMotionDataService.this.detectionListeners;
                Queue<MotionTimeoutListener> timeoutListeners = SignificantMotionDataService.this.timeoutListeners;

                if (detectionListeners != null && timeoutListeners != null) {
                    // removeDetectionListener locks this same queue, which works because Java
                    // monitors are reentrant; the queue's weakly consistent iterator tolerates the
                    // removals, and removing the last listener triggers the detection-mode stop.
                    synchronized (detectionListeners) {
                        for (MotionDetectionListener listener : detectionListeners) {
                            SignificantMotionDataService.this.removeDetectionListener(listener);
                        }
                    }

                    synchronized (timeoutListeners) {
                        // Timeout listeners are notified only after detection mode has been
                        // stopped by the removals above.
                        for (MotionTimeoutListener listener : timeoutListeners) {
                            try {
                                listener.getClass().getName();

                                listener.onTimeout();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger2.logError("SignificantMotionDataService", e);
                            }
                        }
                    }
                }
            }
        };
        this.wakeLockService = container.getWakeLockDataService();
    }

    public void addDetectionListener(MotionDetectionListener listener) {
        Map<String, Object> args;
        Queue<MotionDetectionListener> listeners = this.detectionListeners;
        if (listeners != null) {
            synchronized (listeners) {
                // Duplicate registrations return false from addIfAbsent, so they never acquire the
                // wake lock again or reschedule the timeout.
                if (EngineUtils.addIfAbsent(listeners, listener)) {
                    // we just added first element
                    if (listeners.peek() == listener) {
                        args = new HashMap<>(1);
                        args.put("type", "significantMotion");

                        start(args);
                    }
                }
            }
        }
    }

    public void addStopListener(MotionStopListener listener) {
        Queue<MotionStopListener> listeners = this.stopListeners;
        if (listeners != null) {
            synchronized (listeners) {
                if (EngineUtils.addIfAbsent(listeners, listener)) {
                    // we just added first element
                    if (listeners.peek() == listener) {
                        Map<String, Object> args = new HashMap<>(1);
                        args.put("type", "significantMotionWakeUp");

                        start(args);
                    }
                }
            }
        }
    }

    /**
     * Removal never stops anything, matching addTimeoutListener.
     */
    public void removeTimeoutListener(MotionTimeoutListener listener) {
        Queue<MotionTimeoutListener> listeners = this.timeoutListeners;
        if (listeners != null) {
            synchronized (listeners) {
                EngineUtils.removeByIdentity(listeners, listener);
            }
        }
    }

    public void notifyStopListeners() {
        Queue<MotionStopListener> listeners = this.stopListeners;
        if (listeners != null) {
            synchronized (listeners) {
                // Each listener's exception is logged so the rest still receive onStop.
                for (MotionStopListener listener : listeners) {
                    try {
                        listener.onStop();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger2.logError("SignificantMotionDataService", e);
                    }
                }
            }
        }
    }

    protected abstract boolean isSensorSupported();

    protected abstract boolean isWakeUpSupported();

    /**
     * Queried only in wake-up mode; the subclass check runs at most once per instance.
     */
    public boolean hasWakeUpSensor() {
        if (this.wakeUpSupported == -1) {
            this.wakeUpSupported = this.isWakeUpSupported() ? 1 : 0;
        }
        return this.wakeUpSupported == 1;
    }

    protected abstract boolean onSampleReady(MotionSampler sampler);

    @Override
    protected final void doStart(Map<String, Object> args) {
        WakeLockDataService wakeLockService = this.wakeLockService;
        SignificantMotionDetector detector = this.detector;
        DelayedPool timeoutPool = this.timeoutPool;
        Runnable timeoutTask = this.timeoutTask;

        if (wakeLockService != null && detector != null && timeoutPool != null && timeoutTask != null) {
            // args must be non-null, since its type key is read unconditionally; every start call
            // in this class passes a map that has one.
            String type = (String)args.get("type");

            if ("significantMotion".equals(type)) {
                // Acquired under the same tag that doStop releases, so each detection start pairs
                // with one count in WakeLockDataService.
                wakeLockService.acquire("SignificantMotionDataService");

                if (this.sensorSupported == -1) {
                    this.sensorSupported = this.isSensorSupported() ? 1 : 0;
                }

                // A true return from onSampleReady clears any leftover window, so counting toward
                // 15 restarts with this sampler; the wake lock and timeout are set up either way.
                if (this.sensorSupported == 1 && onSampleReady(new MotionSampler(detector))) {
                    this.window = null;
                }

                timeoutPool.unlock();

                // start timeout
                timeoutPool.executeDelayed(timeoutTask, 1000 * 20);
            } else if ("significantMotionWakeUp".equals(type)) {
                if (hasWakeUpSensor()) {
                    this.onWakeUp(args);
                }
            }
        }
    }

    protected abstract void unregisterSensor();

    protected abstract void onWakeUp(Map<String, Object> args);

    @Override
    protected final void doStop(Map<String, Object> args) {
        DurablePool timeoutPool = this.timeoutPool;

        if (timeoutPool != null) {
            Queue<MotionDetectionListener> detectionListeners = this.detectionListeners;
            if (detectionListeners != null) {
                WakeLockDataService wakeLockService = this.wakeLockService;
                if (wakeLockService != null) {
                    String type = (String)args.get("type");

                    // Detection-mode teardown: unregister the sensor, lock the pool, drop every
                    // detection listener and give back the wake-lock count taken in doStart.
                    if ("significantMotion".equals(type)) {
                        unregisterSensor();
                        timeoutPool.lock();
                        // Clearing directly does not go through removeDetectionListener, so stop
                        // is not entered again.
                        detectionListeners.clear();
                        wakeLockService.release("SignificantMotionDataService");
                    } else if ("significantMotionWakeUp".equals(type)) {
                        handleWakeUpStop(args);
                    }
                }
            }
        }
    }

    protected abstract void handleWakeUpStop(Map<String, Object> args);

    @Override
    protected final void release() {
        // Detaching the detector's owner means any sampler the subclass still holds delivers into
        // nothing.
        if (this.detector != null) {
            this.detector.owner = null;
            this.detector = null;
        }
        this.window = null;

        if (this.detectionListeners != null) {
            this.detectionListeners.clear();
            this.detectionListeners = null;
        }

        if (this.timeoutListeners != null) {
            this.timeoutListeners.clear();
            this.timeoutListeners = null;
        }

        if (this.stopListeners != null) {
            this.stopListeners.clear();
            this.stopListeners = null;
        }

        this.timeoutTask = null;

        if (this.timeoutPool != null) {
            // Together with nulling the task, pool and wake-lock service, this makes later doStart
            // and doStop calls return without effect.
            this.timeoutPool.dispose();
            this.timeoutPool = null;
        }
        this.wakeLockService = null;

        onRelease();
    }

    protected abstract void onRelease();

    /**
     * Turns averaged samples into detection reports; it holds only a back-reference to the service
     * and keeps its working window on the owner.
     */
    static class SignificantMotionDetector
    implements MotionSampler.SampleListener {
        SignificantMotionDataService owner;

        @Override
        public void onAveraged(SensorData sample) {
            SignificantMotionDataService owner = this.owner;

            if (owner != null) {
                SensorDataArray window = owner.window;
                if (window == null) {
                    window = new SensorDataArray(20);
                    owner.window = window;
                }

                window.addSample(sample);

                // The report fires exactly when the 15th sample lands; the window is then dropped,
                // so each report covers a fresh set of 15 averaged samples, about 990 ms at the
                // sampler's 66 ms period.
                if (window.size() == 15) {
                    int size = window.size();
                    double minX = 0.0, maxX = 0.0;
                    double minY = 0.0, maxY = 0.0;
                    double minZ = 0.0, maxZ = 0.0;

                    if (size > 1) {
                        SensorData sD = window.getSample(0);
                        double x = sD.getX();
                        double y = sD.getY();
                        double z = sD.getZ();

                        minX = x;
                        maxX = x;
                        minY = y;
                        maxY = y;
                        minZ = z;
                        maxZ = z;

                        for (int s = 1; s < size; s++) {
                            sD = window.getSample(s);
                            x = sD.getX();
                            y = sD.getY();
                            z = sD.getZ();

                            maxX = Math.max(maxX, x);
                            minX = Math.min(minX, x);
                            maxY = Math.max(maxY, y);
                            minY = Math.min(minY, y);
                            maxZ = Math.max(maxZ, z);
                            minZ = Math.min(minZ, z);
                        }

                        // from here on these hold the range per axis
                        minX = maxX - minX;
                        minY = maxY - minY;
                        minZ = maxZ - minZ;
                    }

                    final double threshold = 0.7;
                    // Movement means any single axis spanned more than 0.7: x values from 9.5 to
                    // 10.4 give a range of about 0.9 and set it, while ranges of 0.3, 0.5 and 0.6
                    // leave it false.
                    boolean movement = minX > threshold || minY > threshold || minZ > threshold;
                    DurablePool timeoutPool = owner.timeoutPool;
                    Queue<MotionDetectionListener> detectionListeners = owner.detectionListeners;

                    if (timeoutPool != null && detectionListeners != null) {
                        // The pool is drained before listeners hear the result, and listeners get
                        // the flag either way, not only on movement.
                        timeoutPool.drain();

                        synchronized (detectionListeners) {
                            for (MotionDetectionListener listener : detectionListeners) {
                                try {
                                    // Listeners receive the window itself; since the owner's
                                    // reference is cleared right after, later samples go into a
                                    // new array and never alter it.
                                    listener.onDetected(window, movement);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Logger2.logError("SignificantMotionDataService", e);
                                }
                            }
                        }
                    }

                    owner.window = null;
                }
            }
        }

        // constructor
        SignificantMotionDetector(SignificantMotionDataService owner) {
            this.owner = owner;
        }
    }
}
