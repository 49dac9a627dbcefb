/*
 * Runnable that starts geofence monitoring on a LocationEngineGeofenceService. It reads the
 * service's wake lock service, sync counter and motion service, and does nothing if any of them is
 * null. Otherwise it acquires the wake lock, unregisters the service, then picks a path from the
 * counter.
 */
package app.geofence;

import app.location.data.SignificantMotionDataService;
import app.location.data.WakeLockDataService;

import java.util.concurrent.atomic.AtomicInteger;

class GeofenceStartTask implements Runnable {
    final LocationEngineGeofenceService service;

    GeofenceStartTask(LocationEngineGeofenceService service) {
        this.service = service;
    }

    @Override
    public void run() {
        final WakeLockDataService wakeLockService = service.wakeLockService;
        final AtomicInteger syncCounter = service.syncCounter;
        final SignificantMotionDataService significantMotionService = service.significantMotionService;
        if (null != wakeLockService && null != syncCounter && null != significantMotionService) {
            wakeLockService.acquire("LocationEngineGeofenceService");
            service.unregister();
            // A count of exactly 1 notifies state listeners with true and sends message 0 without
            // calling acquireLock. With a count of 2 and retryCount 0, the service is instead
            // added as both detection and timeout listener.
            if (syncCounter.get() == 1) {
                service.notifyStateListeners(true);
                service.sendMessage(0);
            } else {
                service.acquireLock();
                // Other counts with retries left send message 0. With no retries left, the task
                // waits for the motion monitor's detection or its timeout.
                if (service.retryCount > 0) {
                    service.sendMessage(0);
                } else {
                    significantMotionService.addDetectionListener(service);
                    significantMotionService.addTimeoutListener(service);
                }
            }
        }
    }
}
