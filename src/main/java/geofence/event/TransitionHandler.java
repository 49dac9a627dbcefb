/*
 * Applies the event-update pattern to activity transitions. A direct
 * GEOFENCE_TRANSITION_EVENT_UPDATE with true adds this node as a transition listener and attaches
 * it to the sender. The same key with false, received as a forwarded message, removes the listener
 * and detaches. Each ActivityEventDataArray the service reports is passed to the parent by
 * notifyParent.
 */
package geofence.event;

import app.location.base.MessageNode;
import app.location.event.ActivityEventDataArray;
import app.geofence.GeofenceHub;
import app.geofence.data.GeofenceTransitionDataService;
import app.geofence.data.GeofenceTransitionDataService.GeofenceTransitionListener;

public class TransitionHandler 
extends MessageNode<GeofenceHub> implements GeofenceTransitionListener
{

	/**
	 * Comes from the hub's transition event data service at construction; null after dispose,
	 * which makes both update handlers no-ops.
	 */
	GeofenceTransitionDataService transitionDetector;

	@Override
	public void onTransition(ActivityEventDataArray events) {
		notifyParent(events);
	}

	@Override
	protected void onForwardedMessage(MessageNode origin, MessageNode child,
			String key, Object payload) {
		if(key == "GEOFENCE_TRANSITION_EVENT_UPDATE") {
			GeofenceTransitionDataService transitionDetector = this.transitionDetector;
			if(transitionDetector == null) return;
			boolean shouldRegister = (Boolean) payload;
			if(!shouldRegister) {
				transitionDetector.removeListener(this);
				attach(null, null);
			}
		}
	}

	@Override
	protected void onMessage(MessageNode source, String key, Object payload) {
		if(key == "GEOFENCE_TRANSITION_EVENT_UPDATE") {
			GeofenceTransitionDataService transitionDetector = this.transitionDetector;
			if(transitionDetector == null) return;
			boolean shouldRegister = (Boolean) payload;
			if(shouldRegister) {
				transitionDetector.addListener(this);
				attach(source, key);
			}
		}
	}

	public TransitionHandler(GeofenceHub engine) {
		super(engine);
		this.transitionDetector = engine.getGeofenceTransitionEventDataService();
	}

	@Override
	protected final void onDispose() {
		// The listener is removed before the field is cleared, so the service no longer holds this
		// node after dispose.
		GeofenceTransitionDataService transitionDetector = this.transitionDetector;
		if(transitionDetector != null) {
			transitionDetector.removeListener(this);
			this.transitionDetector = null;
		}
	}
}
