/*
 * Base for a Wi-Fi scan source driven by Lifecycle start and stop calls. Each call carries a
 * request map whose type entry selects the scan-data or wake-up hooks. Subclasses implement the
 * hooks and handleData, which dispatchData forwards to. The two notify methods deliver scan pairs
 * to their queue under that queue's lock.
 */
package app.location.data;

import app.location.engine.Lifecycle;
import app.location.engine.ServiceProvider;
import app.location.event.StringPair;
import app.location.common.Logger2;
import com.draradex.locationengine.apklib.util.EngineUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Keeps two separate subscriber queues: listeners drive the wake-up request and receive its scan
 * results, callbacks only receive continuous scan results. Both become null after release.
 */
public abstract class WifiScanService<T extends ServiceProvider> extends Lifecycle {
    Queue<ScanListener> listeners = new ConcurrentLinkedQueue<>();

    Queue<ScanCallback> callbacks = new ConcurrentLinkedQueue<>();


    protected abstract void onRelease();

    public abstract boolean isEnabled();

    protected abstract void onWakeUpRequest(Map<String, Object> request);

    protected abstract void onScanRequest(Map<String, Object> request);

    protected abstract void onWakeUp(Map<String, Object> request);

    protected abstract void onScanData(Map<String, Object> request);

    protected abstract void handleData(T data);

    // Adds the callback; the first callback in the queue starts the wake-up request.
    public void registerListener(final ScanListener listener) {
        Queue<ScanListener> callbacks = this.listeners;
        if (null != callbacks) {
            synchronized (callbacks) {
                if (EngineUtils.addIfAbsent(callbacks, listener) && callbacks.peek() == listener) {
                    HashMap<String, Object> map = new HashMap<>(1);
                    map.put("type", "wifiScanDataWakeUp");
                    start(map);
                }
            }
        }
    }

    // Removes the callback; once no callback is left the wake-up request is stopped.
    public void unregisterListener(final ScanListener listener) {
        Queue<ScanListener> callbacks = this.listeners;
        if (null != callbacks) {
            synchronized (callbacks) {
                // Stop is requested only when removeByIdentity returns true and the queue is then
                // empty, so removing one of two listeners leaves the wake-up running.
                if (EngineUtils.removeByIdentity(callbacks, listener) && callbacks.peek() == null) {
                    HashMap<String, Object> map = new HashMap<>(1);
                    map.put("type", "wifiScanDataWakeUp");
                    stop(map);
                }
            }
        }
    }

    @Override
    protected final void doStart(Map<String, Object> request) {
        // Starts are ignored while isEnabled is false, but doStop has no such check. A missing or
        // unknown type string is ignored, and a type value that is not a String throws
        // ClassCastException.
        if (!isEnabled()) return;
        final String type = (String) request.get("type");
        if ("wifiScanData".equals(type)) {
            onScanData(request);
        } else if ("wifiScanDataWakeUp".equals(type)) {
            onWakeUp(request);
        }
    }

    @Override
    protected final void doStop(Map<String, Object> request) {
        final String type = (String) request.get("type");
        if ("wifiScanData".equals(type)) {
            onScanRequest(request);
        } else if ("wifiScanDataWakeUp".equals(type)) {
            onWakeUpRequest(request);
        }
    }

    @Override
    protected final void release() {
        if (null != callbacks) {
            callbacks.clear();
            callbacks = null;
        }
        if (null != listeners) {
            listeners.clear();
            listeners = null;
        }
        onRelease();
    }

    public final void dispatchData(T message) {
        handleData(message);
    }

    /**
     * Each subscriber's Exception is printed and logged under the WifiScanDataService tag, and
     * later subscribers still receive the same list.
     */
    public void notifyListeners(List<StringPair> args) {
        Queue<ScanListener> listeners = this.listeners;
        if (null != listeners) {
            synchronized (listeners) {
                for (ScanListener listener : listeners) {
                    try {
                        listener.onScan(args);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger2.log("WifiScanDataService", e);
                    }
                }
            }
        }
    }

    public void notifyCallbacks(List<StringPair> args) {
        Queue<ScanCallback> callbacks = this.callbacks;
        if (null != callbacks) {
            synchronized (callbacks) {
                for (ScanCallback callback : callbacks) {
                    try {
                        callback.onScan(args);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger2.log("WifiScanDataService", e);
                    }
                }
            }
        }
    }

    public interface ScanCallback {
        public void onScan(List<StringPair> pairs);
    }

    public interface ScanListener {
        public void onScan(List<StringPair> pairs);
    }
}
