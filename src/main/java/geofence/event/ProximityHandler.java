/*
 * Answers GEOFENCE_PROXIMITY by asking the hub's geofence data service for nearby geofences and
 * posting the list back to the sender under the same key. Requests are dropped once dispose has
 * cleared the service.
 */
package geofence.event;

import app.location.base.MessageNode;
import app.location.event.LocationData;
import app.geofence.GeofenceHub;
import app.geofence.data.GeofenceDataService;

/**
 * Answers a proximity request with the geofences near the given location, or near the
 * last known location when none is given.
 */
public class ProximityHandler 
	extends MessageNode<GeofenceHub>
{
	GeofenceDataService proximityDetector;
	
	@Override
	protected void onForwardedMessage(MessageNode origin, MessageNode child, String key, Object payload) {
		
	}
	
	@Override
	protected void onMessage(MessageNode source, String key, Object payload) {
		if(key == "GEOFENCE_PROXIMITY") {
			GeofenceDataService proximityDetector = this.proximityDetector;
			if(proximityDetector != null) {
				LocationData lastLocation = (LocationData) payload;
				// Callers may send a null payload to ask about the service's own location instead
				// of a specific one.
				if(lastLocation == null) {
					lastLocation = proximityDetector.getLocation();
				}
				lastLocation.getTimestampValue();
				lastLocation.getProvider();
				lastLocation.getLatitude();
				lastLocation.getLongitude();
				lastLocation.getBearing();
				lastLocation.getSpeed();
				lastLocation.getAccuracy();
				lastLocation.getAltitude();
				lastLocation.getElapsedTime();
				// The reply goes straight to the requesting node rather than the parent, so the
				// sender receives it as a forwarded message keyed GEOFENCE_PROXIMITY.
				source.postMessage(this, key, proximityDetector.findNearby(lastLocation));
			}
		}
	}
	
	public ProximityHandler(GeofenceHub engine) {
		super(engine);
		this.proximityDetector = engine.getGeofenceDataService();
	}
	
	@Override
	protected final void onDispose() {
		proximityDetector = null;
	}

}
