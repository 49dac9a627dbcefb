/*
 * Runs one location fix request at a time for a parent node. A LOCATION_DETECTION (fine) or
 * COARSE_LOCATION_DETECTION message attaches the task to its sender, subscribes to the location
 * source and schedules a 180000 ms timeout. Each update either ends the request at once or counts
 * toward a limit of three, while the best candidate is kept. On completion the best fix is posted
 * back under the request tag, or LOCATION_DETECTION_TIMEOUT is sent instead. Either way the task
 * unsubscribes and detaches, ready for the next request.
 */
package app.location.detection;

import app.location.engine.ServiceAccessor;
import app.location.base.MessageNode;
import app.location.data.LocationDataSource;
import app.location.data.LocationDataSource.LocationTimeoutListener;
import app.location.data.LocationDataSource.LocationUpdateListener;
import app.location.event.LocationData;
import app.location.runner.DelayedPool;
import app.location.runner.DurablePool;

public class LocationDetectionTask extends MessageNode<ServiceAccessor> implements LocationUpdateListener, LocationTimeoutListener {
	LocationData bestLocation;
	LocationData lastLocation;
	DelayedPool timeoutPool;
	Runnable timeoutTask;
	LocationDataSource locationSource;
	int count;

	@Override
	public void onLocationTimeout() 
	{
		MessageNode parent = getParent();
		if (parent != null) {
			cancelTimeout();
			attach(null, null);
			parent.postMessage(this, "LOCATION_DETECTION_TIMEOUT", null);
		}
	}

	@Override
	public void onLocationUpdate(LocationData location) 
	{
		String tag2 = getTag();
		LocationData bestLocation = this.bestLocation;
		MessageNode parent = getParent();
		if (tag2 != null && bestLocation != null && parent != null) {
			// Tags are compared with ==, so requests must carry these same string constants, not
			// equal strings built at run time.
			boolean fine = (tag2 == "LOCATION_DETECTION");
			// Fine requests accept accuracy up to 150 and elapsed up to 5000; coarse ones 1350 and
			// 20000.
			double altitude2 = (fine) ? 150 : 1350;
			// altitude2 holds the accuracy limit and accuracy2 the elapsed-time limit.
			double accuracy2 = (fine) ? 5000 : 20000;
			if (location != null) {
				LocationData lastLocation = this.lastLocation;
				long diff = location.getTimestampValue() - (lastLocation != null ? lastLocation.getTimestampValue() : 0l);
				// Only updates newer than the fix passed with the request can win; with no such
				// fix, any positive timestamp qualifies. Older or equal updates still use up one
				// of the three tries.
				if (diff > 0l) {
					double altitude = location.getAccuracy();
					long elapsed = location.getElapsedTime();
					if (altitude <= altitude2 && elapsed <= accuracy2) {
						this.bestLocation = location;
						count = 3;
					} else {
						// Example for a fine request: an update with accuracy 200 and elapsed 3000
						// misses the 150 limit but beats the sentinel, so it becomes best and
						// count goes to 1. After three such updates the request ends, and since
						// 200 still exceeds 150 a timeout is reported.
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
				// The best fix is checked again because it may be a near miss kept by the fallback
				// branch, or the sentinel if nothing arrived.
				if (bestLocation.getTimestampValue() > 0l) {
					double altitude = bestLocation.getAccuracy();
					long elapsed = bestLocation.getElapsedTime();
					if (altitude <= altitude2 && elapsed <= accuracy2) {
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
						// Detaching before posting turns later updates and timeouts into no-ops,
						// because they all require a parent.
						attach(null, null);
						parent.postMessage(this, tag2, bestLocation);
					}
				}
				if (!valid) {
					onLocationTimeout();
				}
			}
		}
	}

	@Override
	protected void onMessage(MessageNode sender, String tag, Object payload) 
	{
		boolean fineLocation = (tag == "LOCATION_DETECTION");
		if (fineLocation || (tag == "COARSE_LOCATION_DETECTION")) {
			DurablePool threadPool = this.timeoutPool;
			if (threadPool != null) {
				// The request payload is the previous fix, used to reject stale updates, and may
				// be null. The best fix starts as a sentinel that any real accuracy and elapsed
				// time beat.
				this.lastLocation = (LocationData) payload;
				this.count = 0;
				LocationData bestLocation = new LocationData();
				bestLocation.setAccuracy(Double.MAX_VALUE);
				bestLocation.setElapsedTime(Long.MAX_VALUE);
				this.bestLocation = bestLocation;
				attach(sender, tag);
				// Undoes the lock that cancelTimeout took at the end of the previous request.
				threadPool.unlock();
				LocationDataSource source = this.locationSource;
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

	public LocationDetectionTask(ServiceAccessor context) 
	{
		super(context);

		this.timeoutPool = context.getRunnerServiceRegistry().getOrCreateDelayedPool("locationDetectTimeoutThreadPool");
		// On expiry, forces completion with whatever best candidate has been gathered so far.
		this.timeoutTask = new Runnable() {
			@Override
			public void run() {
				cancelTimeout();
				count = 3;
				onLocationUpdate(null);
			}
		};
		this.locationSource = context.getLocationDataService();
	}

	@Override
	protected void onForwardedMessage(MessageNode sender, MessageNode receiver, String tag, Object payload) {
		// Reached only while attached; stops listening and detaches without telling the parent.
		if (tag == "LOCATION_DETECTION_OFF") {
			cancelTimeout();
			attach(null, null);
		}
	}

	@Override
	protected final void onDispose() {
		LocationDataSource source = this.locationSource;
		if (source != null) {
			source.removeUpdateListener(this);
			source.removeTimeoutListener(this);
			this.locationSource = null;
		}

		this.bestLocation = null;
		this.lastLocation = null;
		this.timeoutTask = null;

		DelayedPool threadPool = this.timeoutPool;
		if (threadPool != null) {
			threadPool.dispose();
			this.timeoutPool = null;
		}
	}

	void cancelTimeout() {
		LocationDataSource source = this.locationSource;
		DurablePool threadPool = this.timeoutPool;
		if (source != null && threadPool != null) {
			source.removeUpdateListener(this);
			source.removeTimeoutListener(this);
			threadPool.lock();
		}
	}
}
