/*
 * Location task whose handle is a GeofenceAdapter over the hub; createHandle casts its argument,
 * so that argument must be a GeofenceHub.
 */
package app.geofence;

import app.geofence.monitor.GeofenceAdapter;
import app.location.base.TaggedTask;
import app.location.engine.LocationTask;
import app.location.engine.ServiceAccessor;

public class GeofenceProvider extends LocationTask {
    @Override
    protected TaggedTask createHandle(ServiceAccessor args) {
        return new GeofenceAdapter((GeofenceHub) args);
    }

    public GeofenceProvider(GeofenceHub args) {
        super(args);
    }
}
