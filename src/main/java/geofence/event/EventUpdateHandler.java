/*
 * Connects the geofence event data service to the message tree. A direct GEOFENCE_EVENT_UPDATE
 * message with true adds this node as a listener and attaches it to the sender. The same key with
 * false, arriving as a forwarded message, removes the listener and detaches. Each event the
 * service reports is passed up through notifyParent.
 */
package geofence.event;

import app.location.base.MessageNode;
import app.geofence.GeofenceHub;
import app.geofence.data.GeofenceEventDataService;
import app.geofence.data.GeofenceEventDataService.GeofenceEventListener;
import app.geofence.model.GeofenceEventData;

public class EventUpdateHandler
	extends MessageNode<GeofenceHub> implements GeofenceEventListener 
{
	
	/**
	 * Taken from the hub in the constructor and set to null on dispose, after which both message
	 * handlers return early.
	 */
	GeofenceEventDataService listener;
	
	@Override
	public void onLocation(GeofenceEventData event) {
		notifyParent(event);
	}
	
	@Override
	protected void onForwardedMessage(MessageNode origin, MessageNode child,
			String key, Object payload) {
		if(key == "GEOFENCE_EVENT_UPDATE") {
			GeofenceEventDataService listener = this.listener;
			if(listener == null) return;
			// The payload must be a Boolean, since a null would fail on unboxing; a forwarded true
			// and a direct false both fall through without effect.
			boolean shouldRegister = (Boolean) payload;
			if(!shouldRegister) {
				listener.removeListener(this);
				attach(null, null);
			}
		}
	}
	
	@Override
	protected void onMessage(MessageNode source, String key, Object payload) {
		if(key == "GEOFENCE_EVENT_UPDATE") {
			GeofenceEventDataService listener = this.listener;
			if(listener == null) return;
			boolean shouldRegister = (Boolean) payload;
			if(shouldRegister) {
				listener.addListener(this);
				attach(source, key);
			}
		}
	}
	
	public EventUpdateHandler(GeofenceHub engine) {
		super(engine);
		this.listener = engine.getGeofenceEventDataService();
	}
	
	@Override
	protected final void onDispose() {
		GeofenceEventDataService listener = this.listener;
		if(listener != null) {
			listener.removeListener(this);
			this.listener = null;
		}
	}
}
