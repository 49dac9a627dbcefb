/*
 * Relays passively received locations to a parent while subscribed. A PASSIVE_LOCATION_DETECTION
 * message with payload true subscribes to the source and attaches to its sender. The same tag with
 * false, sent once attached, unsubscribes and detaches.
 */
package app.location.detection;

import app.location.engine.ServiceAccessor;
import app.location.base.MessageNode;
import app.location.data.PassiveLocationDataSource;
import app.location.data.PassiveLocationDataSource.PassiveLocationListener;
import app.location.event.LocationData;

public class PassiveLocationTask extends MessageNode<ServiceAccessor> implements PassiveLocationListener {
	PassiveLocationDataSource provider;

	public PassiveLocationTask(ServiceAccessor context) {
		super(context);
		this.provider = context.getPassiveLocationDataService();
	}

	@Override
	public void onLocation(LocationData data) {
		// Posted under the request tag with the location as payload.
		notifyParent(data);
	}

	@Override
	protected void onForwardedMessage(MessageNode sender, MessageNode receiver, String tag, Object payload) {
		if (tag == "PASSIVE_LOCATION_DETECTION") {
			PassiveLocationDataSource source = provider;
			// The payload is unboxed, so it must be a non-null Boolean; a repeated true while
			// attached lands here and is ignored.
			if (source != null && !((boolean) payload)) {
				source.removeListener(this);
				attach(null, null);
			}
		}
	}

	@Override
	protected void onMessage(MessageNode sender, String tag, Object payload) {
		if (tag == "PASSIVE_LOCATION_DETECTION") {
			PassiveLocationDataSource source = provider;
			if (source != null && (boolean) payload) {
				source.addListener(this);
				attach(sender, tag);
			}
		}
	}

	@Override
	protected final void onDispose() {
		PassiveLocationDataSource provider = this.provider;
		if (provider != null) {
			provider.removeListener(this);
			this.provider = null;
		}
	}
}
