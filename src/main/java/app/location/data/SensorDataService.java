/*
 * Feeds up to three motion sensors to listeners through per-sensor averaging. doStart gives each
 * supported sensor a fresh MotionSampler wired to its own dispatcher, and the subclass pushes raw
 * readings into it. The dispatcher then sends each averaged sample to both listener queues.
 * Registering the first event listener starts everything, removing the last one runs all four
 * subclass stop hooks, and state listeners are told of each transition. release() cuts the
 * dispatchers off from this service and nulls the queues, so late samples are dropped and later
 * calls do nothing.
 */
package app.location.data;

import app.location.engine.Lifecycle;
import app.location.engine.ServiceProvider;
import app.location.event.SensorData;
import app.location.common.Logger2;
import com.draradex.locationengine.apklib.util.EngineUtils;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class SensorDataService<T extends ServiceProvider>
extends Lifecycle {
    /**
     * The dispatchers are created once in the constructor with type codes 1, 2 and 3 and reused on
     * every start; only the samplers are new each time.
     */
    SensorEventDispatcher firstRelay;
    SensorEventDispatcher secondRelay;
    SensorEventDispatcher thirdRelay;
    SensorGate gate;
    Queue<SensorListener> sensorListeners = new ConcurrentLinkedQueue<>();
    Queue<SensorEventListener2> eventListeners = new ConcurrentLinkedQueue<>();
    Queue<SensorStateListener> stateListeners = new ConcurrentLinkedQueue<>();

    /**
     * Tri-state caches: -1 means not yet asked, then 1 or 0 from the matching isXSensorSupported
     * call, which therefore runs at most once per instance.
     */
    int firstSensorAvailable = -1;
    int secondSensorAvailable = -1;
    int thirdSensorAvailable = -1;

    public static interface SensorListener {
        // public method
        public void onFirstEvent(SensorData event);
        public void onSecondEvent(SensorData event);
        public void onThirdEvent(SensorData event);
    }
    public static interface SensorEventListener2 {
        // public method
        public void onFirstEvent(SensorData event);
        public void onSecondEvent(SensorData event);
        public void onThirdEvent(SensorData event);
    }
    public static interface SensorStateListener {
        // public method
        public void onStateChanged(boolean isEnabled);
    }

    // constructor
    public SensorDataService() {
        this.firstRelay = new SensorEventDispatcher(this, 0x01);
        this.secondRelay = new SensorEventDispatcher(this, 0x02);
        this.thirdRelay = new SensorEventDispatcher(this, 0x03);
        this.gate = new SensorGate(this, 4);
    }

    public void removeEventListener(SensorEventListener2 listener) {
        Queue<SensorEventListener2> listeners = this.eventListeners;
        if (listeners != null) {
            synchronized (listeners) {
                if (EngineUtils.removeByIdentity(listeners, listener)) {
                    // Stop runs only when the helper reports a removal and the queue is left
                    // empty, so removing an unregistered listener never stops the sensors.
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

    public void addEventListener(SensorEventListener2 listener) {
        Queue<SensorEventListener2> listeners = this.eventListeners;
        if (listeners != null) {
            synchronized (listeners) {
                // addIfAbsent must return true first, so a duplicate registration never restarts
                // the sensors.
                if (EngineUtils.addIfAbsent(listeners, listener)) {
                    // we just added first element
                    if (listeners.peek() == listener) {
                        start(null);
                    }
                }
            }
        }
    }

    @Override
    public final void start(Map<String, Object> args) {
        Queue<SensorStateListener> listeners = this.stateListeners;
        if (listeners != null) {
            // Sensors are started before state listeners hear true; the whole call is skipped once
            // release() has nulled the state queue.
            doStart(null);

            synchronized (listeners) {
                for (SensorStateListener listener : listeners) {
                    try {
                        listener.onStateChanged(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger2.logError("SensorDataService", e);
                    }
                }
            }
        }
    }

    @Override
    public final void stop(Map<String, Object> args) {
        Queue<SensorEventListener2> eventListeners = this.eventListeners;
        Queue<SensorStateListener> stateListeners = this.stateListeners;
        if (eventListeners != null && stateListeners != null) {
            // Unlike doStop, this also empties the event-listener queue and notifies state
            // listeners with false, so every event listener must register again to restart.
            stopFirst();
            stopSecond();
            stopThird();
            stopFourth();

            // Clearing the queue directly does not go through removeEventListener, so stop is not
            // triggered a second time.
            eventListeners.clear();

            synchronized (stateListeners) {
                for (SensorStateListener stateListener : stateListeners) {
                    try {
                        stateListener.onStateChanged(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger2.logError("SensorDataService", e);
                    }
                }
            }
        }
    }

    protected abstract boolean isFirstSensorSupported();

    protected abstract boolean isSecondSensorSupported();

    protected abstract boolean isThirdSensorSupported();

    protected abstract boolean handleFirstSensor(MotionSampler sampler);

    protected abstract boolean handleSecondSensor(MotionSampler sampler);

    protected abstract boolean handleThirdSensor(MotionSampler sampler);

    protected abstract void stopFirst();

    protected abstract void stopSecond();

    protected abstract void stopThird();

    protected abstract void stopFourth();

    protected abstract void onRelease();

    public boolean hasFirstSensor() {
        if (this.firstSensorAvailable == -1) {
            this.firstSensorAvailable = this.isFirstSensorSupported() ? 1 : 0;
        }
        return this.firstSensorAvailable == 1;
    }

    public boolean hasSecondSensor() {
        if (this.secondSensorAvailable == -1) {
            this.secondSensorAvailable = this.isSecondSensorSupported() ? 1 : 0;
        }
        return this.secondSensorAvailable == 1;
    }

    public boolean hasThirdSensor() {
        if (this.thirdSensorAvailable == -1) {
            this.thirdSensorAvailable = this.isThirdSensorSupported() ? 1 : 0;
        }
        return this.thirdSensorAvailable == 1;
    }

    @Override
    protected final void doStart(Map<String, Object> args) {
        SensorEventDispatcher firstRelay = this.firstRelay;
        SensorEventDispatcher secondRelay = this.secondRelay;
        SensorEventDispatcher thirdRelay  = this.thirdRelay;

        SensorGate gate = this.gate;

        // The dispatchers and the gate become null only in release(), so a start after release
        // registers no sensors.
        if (firstRelay != null && secondRelay != null && thirdRelay != null && gate != null) {
            if (hasFirstSensor()) {
                // The boolean each handler returns is ignored here; an unsupported sensor is
                // simply not handed a sampler.
                handleFirstSensor(new MotionSampler(firstRelay));
            }

            if (hasSecondSensor()) {
                handleSecondSensor(new MotionSampler(secondRelay));
            }

            if (hasThirdSensor()) {
                handleThirdSensor(new MotionSampler(thirdRelay));
            }
        }
    }

    @Override
    protected final void doStop(Map<String, Object> args) {
        // Calls only the four subclass stop hooks; listener queues and state callbacks are left as
        // they are.
        stopFirst();
        stopSecond();
        stopThird();
        stopFourth();
    }

    @Override
    protected final void release() {
        if (this.firstRelay != null) {
            // Clearing owner before dropping the reference means a sampler the subclass still
            // holds can keep firing without reaching the released listener queues.
            this.firstRelay.owner = null;
            this.firstRelay = null;
        }
        if (this.secondRelay != null) {
            this.secondRelay.owner = null;
            this.secondRelay = null;
        }
        if (this.thirdRelay != null) {
            this.thirdRelay.owner = null;
            this.thirdRelay = null;
        }
        if (this.gate != null) {
            this.gate = null;
        }

        if (this.sensorListeners != null) {
            sensorListeners.clear();
            sensorListeners = null;
        }

        if (this.eventListeners != null) {
            eventListeners.clear();
            eventListeners = null;
        }

        if (this.stateListeners != null) {
            stateListeners.clear();
            stateListeners = null;
        }

        onRelease();
    }

    /**
     * Receives averaged samples from one sensor's MotionSampler and forwards them to the owner's
     * event and sensor listeners, choosing the callback by its type code.
     */
    static class SensorEventDispatcher
    implements MotionSampler.SampleListener {
        int type;
        SensorDataService owner;

        @Override
        public void onAveraged(SensorData sample) {
            SensorDataService owner = this.owner;
            final Queue<SensorEventListener2> eventListeners;
            final Queue<SensorListener> sensorListeners;

            eventListeners = (owner != null ? owner.eventListeners : null);
            sensorListeners = (owner != null ? owner.sensorListeners : null);

            // Delivery needs the owner and both queues; after release() any of them can be null,
            // and the sample is then dropped.
            if (owner != null && eventListeners != null && sensorListeners != null) {
                synchronized (eventListeners) {
                    for (SensorEventListener2 listener : eventListeners) {
                        try {
                            listener.getClass().getName();

                            // For event listeners, type 2 calls onThirdEvent and type 3 calls
                            // onSecondEvent, while the sensor listeners below receive types 2 and
                            // 3 in matching order; an unknown code reaches no callback.
                            switch (this.type) {
                            case 0x01:
                                listener.onFirstEvent(sample);
                            break;
                            case 0x02:
                                listener.onThirdEvent(sample);
                            break;
                            case 0x03:
                                listener.onSecondEvent(sample);
                            break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger2.logError("SensorDataService", e);
                        }
                    }
                }

                synchronized (sensorListeners) {
                    for (SensorListener listener : sensorListeners) {
                        try {
                            switch (this.type) {
                            case 0x01:
                                listener.onFirstEvent(sample);
                            break;
                            case 0x02:
                                listener.onSecondEvent(sample);
                            break;
                            case 0x03:
                                listener.onThirdEvent(sample);
                            break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger2.logError("SensorDataService", e);
                        }
                    }
                }
            }
        }

        // constructor
        SensorEventDispatcher(SensorDataService owner, int type) {
            this.owner = owner;
            this.type = type;
        }
    }

    /**
     * Constructed with the owner and status 4 but keeps neither; in this class it serves only in
     * the non-null check in doStart.
     */
    static class SensorGate {

        // constructor
        SensorGate(SensorDataService owner, int status) {
        }
    }
}
