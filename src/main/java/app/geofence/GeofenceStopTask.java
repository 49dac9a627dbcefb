/*
 * Runnable that detaches the service's listeners, then, for fetch mode 0 or 1, sets that mode's
 * stable count to 3 and pushes a null update; any other mode only detaches.
 */
package app.geofence;

import app.location.event.LocationData;

class GeofenceStopTask implements Runnable {
    final LocationEngineGeofenceService service;

    GeofenceStopTask(LocationEngineGeofenceService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.detachListeners();
        if (service.fetchMode == 0) {
            service.stableCountGeneral = 3;
            service.onUpdate((LocationData) null);
        } else if (service.fetchMode == 1) {
            service.stableCount = 3;
            service.onLocationUpdate((LocationData) null);
        }
    }
}
