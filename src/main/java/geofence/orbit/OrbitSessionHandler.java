/*
 * Starts a geofence session on GEOFENCE_START or GEOFENCE_START_GEOFENCE_EVENT. It registers
 * itself with the engine geofence service as listener, starts the service and attaches to the
 * sender. Egress, ingress and passive batches go to the parent under their own keys. Transition
 * and state callbacks post an end key to this node. That key, or GEOFENCE_END, returns as a
 * forwarded message that unregisters the listeners, stops the service, detaches and echoes the key
 * to the origin.
 */
package geofence.orbit;

import app.location.base.MessageNode;
import app.geofence.GeofenceHub;
import app.geofence.LocationEngineGeofenceService;
import app.geofence.LocationEngineGeofenceService.EgressListener;
import app.geofence.LocationEngineGeofenceService.IngressListener;
import app.geofence.LocationEngineGeofenceService.PassiveListener;
import app.geofence.LocationEngineGeofenceService.StateListener;
import app.geofence.LocationEngineGeofenceService.TransitionListener;
import app.geofence.model.GeofenceBatch;
import app.geofence.model.GeofenceEventData;
import app.geofence.model.GeofenceEvent;
import app.location.runner.ThreadedComponent;

import java.util.HashMap;

/**
 * Runs a geofence session on the location engine and ends it once the device has not
 * moved for three minutes or has left every geofence by more than 1609.34 meters.
 */
public class OrbitSessionHandler
extends MessageNode<GeofenceHub>
implements EgressListener, IngressListener, PassiveListener, TransitionListener, StateListener {

	/**
	 * Set from the hub's debug flag; only when true is the passive listener added and removed, so
	 * passive batches are relayed only then.
	 */
	boolean hasTransitionMonitor;
	LocationEngineGeofenceService geofenceRegistry;
	/**
	 * Wall-clock millis of the first non-moving report; 0 means no stationary period is being
	 * timed. It is reset on every start and by any moving report.
	 */
	long stationarySince;

	@Override
	protected void onMessage(MessageNode source, String key, Object payload) {
		if(key == "GEOFENCE_START"
			|| key == "GEOFENCE_START_GEOFENCE_EVENT")
		{
			LocationEngineGeofenceService geofenceRegistry = this.geofenceRegistry;
			if(geofenceRegistry == null) return;
			
			HashMap<String,Object> geofence = null;
			
			this.stationarySince = 0;
			
			// Only this start variant passes an argument to the service: a one-entry map holding
			// the event under geofenceEvent. The plain start passes null.
			if(key == "GEOFENCE_START_GEOFENCE_EVENT") {
				GeofenceEventData geofenceEvent = (GeofenceEventData) payload;
				geofence = new HashMap<String,Object>(1);
				geofence.put("geofenceEvent", geofenceEvent);
			}
			
			geofenceRegistry.addEgressListener(this);
			geofenceRegistry.addIngressListener(this);
			if(this.hasTransitionMonitor) {
				geofenceRegistry.addPassiveListener(this);
			}
			geofenceRegistry.addTransitionListener(this);
			geofenceRegistry.addStateListener(this);
			
			geofenceRegistry.start(geofence);
			
			attach(source, key);
		}
	}

	public OrbitSessionHandler(GeofenceHub engine) {
		super(engine);
		
		this.hasTransitionMonitor = engine.isDebug();
		this.geofenceRegistry = engine.getLocationEngineGeofenceService();
	}
	
	@Override
	public void onEgressGeofence(GeofenceBatch geofenceEvents) {
		MessageNode parent = getParent();
		if(parent != null) {
			parent.postMessage(this, "GEOFENCE_EGRESS_LOCATION", geofenceEvents);
		}
	}
	
	@Override
	public void onPassiveGeofence(GeofenceBatch geofenceEvents) {
		MessageNode parent = getParent();
		if(parent != null) {
			parent.postMessage(this, "GEOFENCE_PASSIVE_LOCATION", geofenceEvents);
		}
	}

	@Override
	public void onIngressGeofence(GeofenceBatch geofenceEvents) {
		MessageNode parent = getParent();
		if(parent != null) {
			parent.postMessage(this, "GEOFENCE_INGRESS_LOCATION", geofenceEvents);
		}
	}
	
	@Override
	public void onTransition(GeofenceEvent fromGeofence, GeofenceEvent toGeofence) {
		// The orbit ends when neither geofence is given, or when a move from a geofence to none
		// happens more than 1609.34 m away. For example, from at 2000 m ends it, but from at 1000
		// m does not.
		if((fromGeofence == null && toGeofence == null)
			|| (toGeofence == null && fromGeofence != null
				&& fromGeofence.getDistance() > 1609.34))
		{
			postMessage(this, "GEOFENCE_END_ORBIT", null);
		}
	}

	@Override
	protected void onForwardedMessage(MessageNode origin, MessageNode child,
		String key, Object payload)
	{
		if(key == "GEOFENCE_END"
			|| key == "GEOFENCE_END_ORBIT")
		{
			LocationEngineGeofenceService geofenceRegistry = this.geofenceRegistry;
			if(geofenceRegistry == null) return;
			
			geofenceRegistry.removeEgressListener(this);
			geofenceRegistry.removeIngressListener(this);
			if(this.hasTransitionMonitor) {
				geofenceRegistry.removePassiveListener(this);
			}
			geofenceRegistry.removeTransitionListener(this);
			geofenceRegistry.removeStateListener(this);
			
			geofenceRegistry.stop(null);
			
			attach(null, null);
			
			// The end key is posted to the origin with itself as sender, and the payload is
			// dropped.
			origin.postMessage(origin, key, null);
		}
	}

	@Override
	public void onStateChanged(boolean moving) {
		if(!moving) {
			long now = System.currentTimeMillis();
			long stationarySince = this.stationarySince;
			// The first non-moving report only starts the clock. Reports at t=0 and t=180000 ms
			// end the session on the second, unless a moving report in between resets the timer.
			if(stationarySince == 0) {
				this.stationarySince = now;
			} else if(now - stationarySince >= 180000L) {
				postMessage(this, "GEOFENCE_END", null);
			}
		} else {
			this.stationarySince = 0;
		}
	}
	
	@Override
	protected final void onDispose() {
		ThreadedComponent geofenceRegistry = this.geofenceRegistry;
		if(geofenceRegistry != null) {
			geofenceRegistry.stop(null);
			this.geofenceRegistry = null;
		}
	}
}
