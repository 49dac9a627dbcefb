/*
 * Runs one network location fix request at a time for a parent node, in the same way as the
 * GPS-style detection task but with its own source and limits. A WIFI_LOCATION_DETECTION or
 * NETWORK_LOCATION_DETECTION message attaches the task to its sender, subscribes to network
 * updates and schedules a 180000 ms timeout. Updates are scored until one meets the limits or
 * three have been counted. The best fix then goes back under the request tag, or
 * NETWORK_LOCATION_DETECTION_TIMEOUT is posted; either way the task unsubscribes and detaches.
 */
package app.location.detection;

import app.location.engine.ServiceAccessor;
import app.location.base.MessageNode;
import app.location.data.NetworkLocationDataSource;
import app.location.data.NetworkLocationDataSource.NetworkTimeoutListener;
import app.location.data.NetworkLocationDataSource.NetworkUpdateListener;
import app.location.event.LocationData;
import app.location.runner.DelayedPool;
import app.location.runner.DurablePool;

public class NetworkLocationTask extends MessageNode<ServiceAccessor> implements NetworkUpdateListener, NetworkTimeoutListener {
	LocationData bestLocation;
	LocationData lastLocation;
	DelayedPool timeoutPool;
	Runnable timeoutTask;
	NetworkLocationDataSource locationSource;
	int count;

	@Override
	public void onNetworkTimeout() 
	{
		MessageNode parent = getParent();
		if (parent != null) {
			cancelTimeout();
			attach(null, null);
			parent.postMessage(this, "NETWORK_LOCATION_DETECTION_TIMEOUT", null);
		}
	}

	public NetworkLocationTask(ServiceAccessor context) 
	{
		super(context);

		this.timeoutPool = context.getRunnerServiceRegistry().getOrCreateDelayedPool("networkLocationDetectTimeoutThreadPool");
		// When it fires, ends the request with the best candidate gathered, which usually fails
		// the limits and becomes a timeout.
		this.timeoutTask = new Runnable() {
			@Override
			public void run() {
				cancelTimeout();
				count = 3;
				onUpdate(null);
			}
		};
		this.locationSource = context.getNetworkLocationDataService();
	}

	@Override
	protected void onForwardedMessage(MessageNode sender, MessageNode receiver, String tag, Object payload) {
		// Handled only while attached; the parent gets no reply to this stop request.
		if (tag == "NETWORK_LOCATION_DETECTION_OFF") {
			cancelTimeout();
			attach(null, null);
		}
	}

	@Override
	protected final void onDispose() {
		this.bestLocation = null;
		this.lastLocation = null;

		NetworkLocationDataSource source = this.locationSource;
		if (source != null) {
			source.removeUpdateListener(this);
			source.removeTimeoutListener(this);
			this.locationSource = null;
		}

		this.timeoutTask = null;
		DelayedPool threadPool = this.timeoutPool;
		if (threadPool != null) {
			threadPool.dispose();
			this.timeoutPool = null;
		}
	}

	void cancelTimeout() {
		NetworkLocationDataSource source = this.locationSource;
		DurablePool threadPool = this.timeoutPool;
		if (source != null && threadPool != null) {
			source.removeUpdateListener(this);
			source.removeTimeoutListener(this);
			threadPool.lock();
		}
	}

	@Override
	protected void onMessage(MessageNode sender, String tag, Object payload) 
	{
		// Tags are compared by reference, so senders must use these exact string constants.
		boolean fineLocation = (tag == "WIFI_LOCATION_DETECTION");
		if (fineLocation || (tag == "NETWORK_LOCATION_DETECTION")) {
			DurablePool threadPool = this.timeoutPool;
			if (threadPool != null) {
				// The payload is the last known fix; only later timestamps can produce a result.
				// The sentinel best fix loses to any real reading.
				this.lastLocation = (LocationData) payload;
				this.count = 0;
				LocationData bestLocation = new LocationData();
				bestLocation.setAccuracy(Double.MAX_VALUE);
				bestLocation.setElapsedTime(Long.MAX_VALUE);
				this.bestLocation = bestLocation;
				attach(sender, tag);
				// Reopens the timeout pool that cancelTimeout locked when the previous request
				// finished.
				threadPool.unlock();
				NetworkLocationDataSource source = this.locationSource;
				DelayedPool delayedPool = timeoutPool;
				Runnable task = timeoutTask;
				if (source != null && delayedPool != null && task != null) {
					source.addUpdateListener(this);
					source.addTimeoutListener(this);
					delayedPool.executeDelayed(task, 180000L);
				}
			}
		}
	}

	@Override
	public void onUpdate(LocationData location) 
	{
		String tag2 = getTag();
		LocationData bestLocation = this.bestLocation;
		MessageNode parent = getParent();
		if (tag2 != null && bestLocation != null && parent != null) {
			// altitude2 below is the accuracy limit; for example, a Wi-Fi reading with accuracy
			// 500 fails 450 but would pass the 1350 limit of a plain network request.
			boolean fine = (tag2 == "WIFI_LOCATION_DETECTION");
			// Wi-Fi requests accept accuracy up to 450, others 1350; elapsed must not exceed 20000
			// either way.
			double altitude2 = (fine) ? 450.0 : 1350;
			if (location != null) {
				LocationData lastLocation = this.lastLocation;
				// A reading that is not newer than the last known fix is not scored but still
				// counts toward the limit of three.
				long diff = location.getTimestampValue() - (lastLocation != null ? lastLocation.getTimestampValue() : 0l);
				if (diff > 0l) {
					double altitude = location.getAccuracy();
					long elapsed = location.getElapsedTime();
					if (altitude <= altitude2 && elapsed <= 20000.0) {
						this.bestLocation = location;
						count = 3;
					} else {
						// Fallback keeps the reading only if it is at least as accurate and
						// strictly fresher than the current best.
						if (altitude <= bestLocation.getAccuracy() && elapsed < bestLocation.getElapsedTime()) {
							this.bestLocation = location;
						}
						++count;
					}
				} else {
					++count;
				}
			}
			if (count == 3) {
				boolean valid = false;
				bestLocation = this.bestLocation;
				cancelTimeout();
				// Re-checks the limits because the count may have reached three through fallback
				// candidates alone.
				if (bestLocation.getTimestampValue() > 0l) {
					double altitude = bestLocation.getAccuracy();
					long elapsed = bestLocation.getElapsedTime();
					if (altitude <= altitude2 && elapsed <= 20000.0) {
						valid = true;
						long timestamp = bestLocation.getTimestampValue();
						String providerName = bestLocation.getProviderName();
						double latitude = bestLocation.getLatitude();
						double longitude = bestLocation.getLongitude();
						double accuracy = bestLocation.getAccuracy();
						float speed = (float) bestLocation.getSpeed();
						float bearing = (float) bestLocation.getBearing();
						altitude = bestLocation.getAltitude();
						elapsed = bestLocation.getElapsedTime();
						// Detaches first, so further updates or a late timeout find no parent and
						// do nothing.
						attach(null, null);
						parent.postMessage(this, tag2, bestLocation);
					}
				}
				if (!valid) {
					onNetworkTimeout();
				}
			}
		}
	}
}
