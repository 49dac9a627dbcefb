/*
 * Reports proximity changes to a parent while subscribed. CHECK_PROXIMITY_CHANGE with payload true
 * subscribes and attaches to the sender; the same tag with false, once attached, unsubscribes and
 * detaches.
 */
package app.location.detection;

import app.location.engine.ServiceAccessor;
import app.location.base.MessageNode;
import app.location.data.ProximityDataService;
import app.location.data.ProximityDataService.ProximityListener;

public class ProximityTask extends MessageNode<ServiceAccessor> implements ProximityListener {
	ProximityDataService sensor;

	public ProximityTask(ServiceAccessor context) {
		super(context);
		this.sensor = context.getProximityDataService();
	}

	@Override
	protected void onForwardedMessage(MessageNode sender, MessageNode receiver, String tag, Object payload) {
		if (tag == "CHECK_PROXIMITY_CHANGE") {
			ProximityDataService sensor = this.sensor;
			// Payload must be a non-null Boolean; true while already attached has no effect.
			if (sensor != null && !((boolean) payload)) {
				sensor.removeListener(this);
				attach(null, null);
			}
		}
	}

	@Override
	protected void onMessage(MessageNode sender, String tag, Object payload) {
		if (tag == "CHECK_PROXIMITY_CHANGE") {
			ProximityDataService sensor = this.sensor;
			if (sensor != null && (boolean) payload) {
				sensor.addListener(this);
				attach(sender, tag);
			}
		}
	}

	@Override
	public void onDistanceChanged() {
		// Sends the request tag with a null payload; the change itself carries no data.
		notifyParentEmpty();
	}

	@Override
	protected final void onDispose() {
		ProximityDataService sensor = this.sensor;
		if (sensor != null) {
			sensor.removeListener(this);
			this.sensor = null;
		}
	}
}
