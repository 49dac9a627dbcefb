/*
 * Watches for significant motion on behalf of a parent, with two mutually exclusive subscriptions.
 * CHECK_SIGNIFICANT_MOTION listens for detection and timeout events, while
 * CHECK_SIGNIFICANT_MOTION_WAKEUP listens for stop events. A true payload starts one and attaches
 * to the sender; a false payload with the same tag, once attached, ends it. A sensor timeout makes
 * the task post to itself, then unsubscribe, detach and pass SIGNIFICANT_MOTION_TIMEOUT on to the
 * parent.
 */
package app.location.detection;

import app.location.engine.ServiceAccessor;
import app.location.base.MessageNode;
import app.location.data.SignificantMotionDataService;
import app.location.data.SignificantMotionDataService.MotionDetectionListener;
import app.location.data.SignificantMotionDataService.MotionStopListener;
import app.location.data.SignificantMotionDataService.MotionTimeoutListener;
import app.location.event.SensorDataArray;

public class SignificantMotionTask extends MessageNode<ServiceAccessor> implements MotionDetectionListener, MotionTimeoutListener, MotionStopListener {
	SignificantMotionDataService sensor;
	boolean moving;

	@Override
	protected void onForwardedMessage(MessageNode sender, MessageNode receiver, String tag, Object payload) 
	{
		MessageNode parent;
		String tag2;
		if (tag == "CHECK_SIGNIFICANT_MOTION") {
			SignificantMotionDataService sensor = this.sensor;
			// While attached, any start request arrives here and is dropped, so only one
			// subscription kind is active at a time.
			if (sensor == null || ((boolean) payload)) return;
			sensor.removeDetectionListener(this);
			sensor.removeTimeoutListener(this);
		} else {
			if (tag == "CHECK_SIGNIFICANT_MOTION_WAKEUP") {
				SignificantMotionDataService sensor = this.sensor;
				if (sensor == null || ((boolean) payload)) return;
				sensor.removeStopListener(this);
			} else {
				if (tag != "SIGNIFICANT_MOTION_TIMEOUT") return;
				SignificantMotionDataService sensor = this.sensor;
				if (sensor == null) return;
				sensor.removeDetectionListener(this);
				sensor.removeTimeoutListener(this);

				attach(null, null);
				// The sender parameter is the attached parent, as supplied by dispatchMessage, so
				// the timeout goes to the parent with the parent itself as sender.
				parent = sender;
				tag2 = tag;
				parent.postMessage(parent, tag2, null);
				return;
			}
		}
		attach(null, null);
	}

	@Override
	public void onTimeout() {
		// Goes through the queue; if the task is not attached, the message reaches onMessage and
		// is ignored.
		postMessage(this, "SIGNIFICANT_MOTION_TIMEOUT", null);
	}

	public SignificantMotionTask(ServiceAccessor context) {
		super(context);
		this.sensor = context.getSignificantMotionDataService();
	}

	@Override
	public void onDetected(SensorDataArray payload, boolean detected) {
		this.moving = detected;
		notifyParent(detected);
	}

	@Override
	protected void onMessage(MessageNode sender, String tag, Object payload) {
		if (tag == "CHECK_SIGNIFICANT_MOTION") {
			SignificantMotionDataService sensor = this.sensor;
			// Payload must be a non-null Boolean; false before attaching is ignored.
			if (sensor == null || !((boolean) payload)) return;
			this.moving = false;
			sensor.addDetectionListener(this);
			sensor.addTimeoutListener(this);
		} else {
			if (tag != "CHECK_SIGNIFICANT_MOTION_WAKEUP") return;
			SignificantMotionDataService sensor = this.sensor;
			if (sensor == null || !((boolean) payload)) return;
			sensor.addStopListener(this);
		}
		// Reached only after one of the two subscriptions was added.
		attach(sender, tag);
	}

	@Override
	public void onStop() {
		notifyParentEmpty();
	}

	@Override
	protected final void onDispose() {
		SignificantMotionDataService sensor = this.sensor;
		if (sensor != null) {
			sensor.removeDetectionListener(this);
			sensor.removeStopListener(this);
			sensor.removeTimeoutListener(this);
			this.sensor = null;
		}
	}
}
