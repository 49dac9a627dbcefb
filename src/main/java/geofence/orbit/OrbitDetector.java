package geofence.orbit;

import app.location.engine.EngineProperties;
import app.location.base.MessageNode;
import app.location.detection.LocationDetectionTask;
import app.location.detection.NetworkLocationTask;
import app.location.detection.PassiveLocationTask;
import app.location.detection.WifiScanTask;
import app.location.data.LocationDataSource;
import app.location.data.NetworkLocationDataSource;
import app.location.data.WakeLockDataService;
import app.location.event.ActivityEventDataArray;
import app.location.event.LocationData;
import app.geofence.GeofenceHub;
import geofence.event.EventUpdateHandler;
import geofence.event.ProximityHandler;
import geofence.event.TransitionHandler;
import app.geofence.model.GeofenceEventData;
import app.geofence.model.GeofenceEvent;
import app.location.runner.DelayedPool;
import app.location.runner.DurablePool;
import app.location.runner.NetworkRunnable;
import app.location.runner.NetworkPool;
import app.geo.GeoUtils;
import com.draradex.locationengine.apklib.util.EngineUtils;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Detects the end of a geofence orbit: a geofence event arrives, a geofence is inactive or
 * within 1609.34 meters, or the device stays at one place for ten minutes.
 */
public class OrbitDetector extends MessageNode<GeofenceHub> {
		
	/**
	 * The last accepted location. It is sent along with each location detection request.
	 */
	LocationData lastLocation;
	
	/**
	 * The current stationary location. Nearby locations are merged into it, weighted
	 * by their accuracies.
	 */
	LocationData stationaryLocation;
	
	/**
	 * The thread pool on which the poll task is scheduled.
	 */
	NetworkPool threadPool;
	/**
	 * Decides whether the platform-version-dependent event and transition handlers are used.
	 */
	EngineProperties engineProperties;
	
	EventUpdateHandler eventHandler;
	ProximityHandler proximityHandler;
	TransitionHandler transitionHandler;
	
	LocationDataSource locationSource;
	NetworkLocationDataSource networkLocationDataSource;

	PassiveLocationTask passiveLocationTask;
	LocationDetectionTask locationDetectionTask;
	NetworkLocationTask networkLocationTask;
	WifiScanTask wifiScanTask;
	WakeLockDataService wakeLockService;
	/**
	 * True while this detector holds the wake lock.
	 */
	volatile boolean wakeLockHeld;

	/**
	 * The poll task. It runs when the scheduled timeout elapses.
	 */
	NetworkRunnable timeoutTask;
	
	/**
	 * Backoff step of the poll interval.
	 */
	int pollCount;
	/**
	 * Wall-clock time at which the scheduled poll is due, set by scheduleNext.
	 */
	long deadline;
	
	/**
	 * The count of network location timeouts since the last network location. Every other
	 * timeout requests a coarse location when one is available.
	 */
	int timeoutCount;

	/**
	 * 1 while the passive detectors are active, 0 otherwise.
	 */
	AtomicInteger detecting = new AtomicInteger(0);
	
	@Override
	protected void onMessage(MessageNode source, String key, Object payload) {
		// Every start resets backoff, timeout count and stored locations, so a previous orbit
		// leaves no state.
		if(key == "GEOFENCE_ORBIT_START") {
			WakeLockDataService wakeLockService = this.wakeLockService;
			DurablePool threadPool = this.threadPool;
			EngineProperties engineProperties = this.engineProperties;
			MessageNode eventHandler = this.eventHandler;
			MessageNode proximityHandler = this.proximityHandler;
			// Returns before acquiring the wake lock, so a disposed detector holds nothing.
			if(wakeLockService == null
				|| threadPool == null
				|| engineProperties == null
				|| eventHandler == null
				|| proximityHandler == null) 
			{
				return;
			}
			
			pollCount = 0;
			timeoutCount = 0;
			lastLocation = null;
			stationaryLocation = null;
			
			// Hold the wake lock until the first poll is scheduled.
			
			wakeLockService.acquire("DetectTerminationGeofenceOrbit");
			wakeLockHeld = true;
			// Attaching the requester before the first proximity request lets its reply reach it.
			attach(source, key);
			
			// Re-activate the detection thread pool.
			threadPool.unlock();
			
			if(EngineUtils.isOreoOrLaterSetting(engineProperties)) {
				eventHandler.postMessage(this, "GEOFENCE_EVENT_UPDATE", true);
			}
			
			// A null payload makes the proximity handler use the last known location.
			proximityHandler.postMessage(this, "GEOFENCE_PROXIMITY", null);
		}
	}

	void onLocationSample(LocationData location) {
		
		MessageNode proximityHandler = this.proximityHandler;
		if(proximityHandler == null) return;
		
		LocationData stationaryLocation = this.stationaryLocation;
		if(stationaryLocation != null) {
			
			// Test the current location against the stationary location.

			double lat1 = stationaryLocation.getLatitude();
			double lon1 = stationaryLocation.getLongitude();
			double acc1 = stationaryLocation.getAccuracy();

			double lat2 = location.getLatitude();
			double lon2 = location.getLongitude();
			double acc2 = location.getAccuracy();

			double distance = GeoUtils.distance(lat1, lon1, lat2, lon2);
			// Distance in units of the combined accuracy, e.g. 50 m apart with accuracies 30 and
			// 40 gives 50 / 50 = 1.
			double variance = distance / Math.sqrt(acc1 * acc1 + acc2 * acc2);
			
			// A location 2 or more combined standard deviations away becomes the new
			// stationary location.
			if(variance >= 2) {
				this.stationaryLocation = location;
			} else {
				long stationaryTimeout = location.getTimestampValue() - stationaryLocation.getTimestampValue();
				// Stationary for 600000 ms (ten minutes) ends the orbit, measured between location
				// timestamps, not wall-clock time.
				if(stationaryTimeout >= 600000L) {
					postMessage(this, "GEOFENCE_ORBIT_END_STATIONARY", null);
					return;
				}

				double distance2 = acc1 * acc1;
				double distance3 = acc2 * acc2;
				// Combined accuracy of two estimates, e.g. 30 and 40 give sqrt(900*1600/2500) =
				// 24.
				double distance1 = Math.sqrt(distance2 * acc2 * acc2 / (distance2 + distance3));

				// Each location is weighted by the inverse variance of its accuracy.
				double distanceSquared = distance1 * distance1;
				// The weight of each side is the other's variance share, e.g. 30 and 40 give
				// 576/900 = 0.64 for the stationary side and 576/1600 = 0.36 for the new side; the
				// weights sum to 1.
				double normalX = distanceSquared / distance2;
				double normalY = distanceSquared / distance3;

				// The new stationary location is the weighted average of both locations.
				stationaryLocation.setLatitude(lat1 * normalX + lat2 * normalY);
				stationaryLocation.setLongitude(lon1 * normalX + lon2 * normalY);
				stationaryLocation.setAccuracy(distance1);
				Objects.toString(stationaryLocation);
			}
		} else {
			// The first location becomes the stationary location.
			this.stationaryLocation = location;
		}
		
		this.lastLocation = location;
		
		// Reset the poll backoff after an accepted location.

		pollCount = 0;
		proximityHandler.postMessage(this, "GEOFENCE_PROXIMITY", location);
	}
	
	/**
	 * Backoff grows toward ten minutes: step 0 gives 0, step 1 gives 9000 ms, step 10 about 83000
	 * ms.
	 */
	long currentTimeout() {
		long timeout = 600000L;
		return timeout - (long) (timeout * Math.pow(0.985, pollCount));
	}
	
	/**
	 * Passive wakeups before the deadline are ignored; the delayed poll handles them.
	 */
	void onTimeoutElapsed() {
		long elapsed = deadline - System.currentTimeMillis();
		
		// Run the poll now when its deadline has passed.
		if(elapsed <= 0) {
			Math.abs(elapsed);
			DurablePool threadPool = this.threadPool;
			Runnable timeoutTask = this.timeoutTask;
			if(threadPool == null || timeoutTask == null) return;

			// Drains the pool so the delayed poll does not run a second time.
			threadPool.drain();
			timeoutTask.run();
		}
	}
	
	void stopPassiveDetection() {
		// Stop the passive location, transition and wifi wakeup detectors.
		MessageNode passiveLocationTask = this.passiveLocationTask;
		EngineProperties engineProperties = this.engineProperties;
		MessageNode transitionHandler = this.transitionHandler;
		MessageNode wifiScanTask = this.wifiScanTask;
		AtomicInteger detecting = this.detecting;
		if(passiveLocationTask == null
			|| engineProperties == null
			|| transitionHandler == null
			|| wifiScanTask == null
			|| detecting == null)
		{
			return;
		}
		passiveLocationTask.postMessage(this, "PASSIVE_LOCATION_DETECTION", false);
		if(EngineUtils.isOreoOrLaterSetting(engineProperties)) {
			transitionHandler.postMessage(this, "GEOFENCE_TRANSITION_EVENT_UPDATE", false);
		}
		wifiScanTask.postMessage(this, "WIFI_SCAN_WAKEUP", false);
		// Passive callbacks arriving later are ignored while this is 0.
		detecting.set(0);
	}
	
	void disableLocationDetection() {

		NetworkLocationDataSource networkLocationDataSource = this.networkLocationDataSource;
		MessageNode networkLocationTask = this.networkLocationTask;
		MessageNode locationDetectionTask = this.locationDetectionTask;
		
		if(networkLocationDataSource == null
			|| networkLocationTask == null
			|| locationDetectionTask == null)
		{
			return;
		}

		// Turn off the network location detection when it is available, otherwise
		// the coarse location detection.
		if(networkLocationDataSource.isLocationAvailable()) {
			networkLocationTask.postMessage(this, "NETWORK_LOCATION_DETECTION_OFF", null);
		} else {
			locationDetectionTask.postMessage(this, "LOCATION_DETECTION_OFF", null);
		}

	}

	@Override
	protected void onForwardedMessage(MessageNode origin, MessageNode child, String key, Object payload) {
		if(key == "GEOFENCE_EVENT_UPDATE") {
			DurablePool threadPool = this.threadPool;
			if(threadPool == null) return;
			GeofenceEventData event = (GeofenceEventData) payload;
			// A geofence event ends the orbit directly; pending polls are drained so none runs
			// after the end.
			disableLocationDetection();
			threadPool.drain();
			postMessage(this, "GEOFENCE_ORBIT_END_GEOFENCE_EVENT", event);

		} else if(key == "GEOFENCE_PROXIMITY") {
			List<GeofenceEvent> geofenceEvents = (List<GeofenceEvent>) payload;
			
			// The orbit ends as soon as a geofence is inactive or within 1609.34 meters.
			// Otherwise the next poll is scheduled from the nearest geofence.
			
			long nextTimeout = 3600000L;
			// A null or empty list schedules the next poll one hour later.
			int monitoringEvents = geofenceEvents != null ? geofenceEvents.size() : 0;
			if(monitoringEvents > 0) {
				double minimumDistance = Double.MAX_VALUE;
				for(int i=0;i<monitoringEvents;i++) {
					GeofenceEvent event = geofenceEvents.get(i);
					if(!event.isEgress()) {
						// A geofence the position is not clearly outside of (no egress) ends
						// the orbit at once, before distances are checked.
						postMessage(this, "GEOFENCE_ORBIT_END", null);
						return;
					}
					double distance = event.getDistance();
					
					if(distance <= 1609.34) {
						postMessage(this, "GEOFENCE_ORBIT_END", null);
						return;
					}

					if(distance < minimumDistance) {
						minimumDistance = distance;
					}
				}

				// Wait about as long as it takes to cover the distance to the nearest
				// geofence at 34.7215968 meters per second, at most one hour.
				nextTimeout = Math.min(
					Double.valueOf((minimumDistance - 1609.34) / 34.7215968 * 1000.0).longValue(),
					3600000L);
				
			}
			// Polls never come sooner than 15 seconds.
			scheduleNext(nextTimeout < 15000 ? 15000L : nextTimeout);
			
		} else if(key == "PASSIVE_LOCATION_DETECTION") {

			AtomicInteger detecting = this.detecting;
			DurablePool threadPool = this.threadPool;
			if(detecting == null
				|| threadPool == null
				|| detecting.get() != 1)
			{
				return;
			}
			
			LocationData location = (LocationData) payload;

			LocationData lastLocation = this.lastLocation;
			// A non-GPS fix or an implausible jump from the last location is not accepted and
			// falls back to the deadline check.
			if(!location.isGps()
				|| lastLocation != null && !EngineUtils.isPlausibleMovement(lastLocation, location, 15000L, 1d))
			{
				location.getProvider();
			} else {
				long timeout = location.getTimestampValue()
						- (lastLocation != null ? lastLocation.getTimestampValue() : 0);
				
				double accuracy = location.getAccuracy();
				long elapsed = location.getElapsedTime();
				// Accepted only if newer than the last location, accurate to 1350 m and at most 20
				// seconds old.
				if(timeout > 0
					&& accuracy <= 1350.0
					&& elapsed <= 20000L)
				{
					// Drains the pending poll since this location replaces it.
					threadPool.drain();
					// Hold the wake lock until the next poll is scheduled.
					WakeLockDataService wakeLockService = this.wakeLockService;
					if(wakeLockService != null) {
						wakeLockService.acquire("DetectTerminationGeofenceOrbit");
						wakeLockHeld = true;
					}
					location.getTimestampValue();
					location.getProvider();
					location.getLatitude();
					location.getLongitude();
					location.getBearing();
					location.getSpeed();
					location.getAccuracy();
					location.getAltitude();
					location.getElapsedTime();
					onLocationSample(location);
					return;
				}
			}

			onTimeoutElapsed();
		} else if(key == "GEOFENCE_TRANSITION_EVENT_UPDATE") {

			AtomicInteger detecting = this.detecting;
			if(detecting == null
				|| detecting.get() != 1)
			{
				return;
			}
			ActivityEventDataArray events = (ActivityEventDataArray) payload;
			Objects.toString(events);
			// A transition triggers the poll at once, regardless of the deadline.
			DurablePool threadPool = this.threadPool;
			Runnable timeoutTask = this.timeoutTask;
			if(threadPool == null
				|| timeoutTask == null)
			{
				return;
			}
			threadPool.drain();
			timeoutTask.run();
		} else if(key == "WIFI_SCAN_WAKEUP") {
			AtomicInteger detecting = this.detecting;
			if(detecting == null
					|| detecting.get() != 1)
			{
				return;
			}
			onTimeoutElapsed();
		} else if(key == "NETWORK_LOCATION_DETECTION"
			|| key == "COARSE_LOCATION_DETECTION")
		{
			LocationData location = (LocationData) payload;
			if(key == "NETWORK_LOCATION_DETECTION") {
				// Only a network fix resets the count; a coarse fix keeps the alternation going.
				this.timeoutCount = 0;
			}
			location.getTimestampValue();
			location.getProvider();
			location.getLatitude();
			location.getLongitude();
			location.getBearing();
			location.getSpeed();
			location.getAccuracy();
			location.getAltitude();
			location.getElapsedTime();
			onLocationSample(location);
		} else if(key == "NETWORK_LOCATION_DETECTION_TIMEOUT") {

			LocationDataSource locationDataSource = this.locationSource;
			MessageNode locationDetectionTask = this.locationDetectionTask;

			if(locationDataSource == null
				|| locationDetectionTask == null)
			{
				return;
			}
			
			// Timeouts lengthen the next poll and count toward alternating coarse requests.
			pollCount += 1;
			timeoutCount += 1;
			
			// Odd timeouts (1st, 3rd, ...) request a coarse location; even ones wait for the next
			// poll.
			if(locationDataSource.isLocationAvailable()
				&& timeoutCount % 2 == 1)
			{
				locationDetectionTask.postMessage(this, "COARSE_LOCATION_DETECTION", lastLocation);
			} else {
				scheduleNext(currentTimeout());
			}
		} else if(key == "LOCATION_DETECTION_TIMEOUT") {
			pollCount += 1;
			scheduleNext(currentTimeout());
		}	else if(key == "GEOFENCE_ORBIT_END"
				|| key == "GEOFENCE_ORBIT_END_GEOFENCE_EVENT"
				|| key == "GEOFENCE_ORBIT_END_STATIONARY")
		{
			EngineProperties engineProperties = this.engineProperties;
			MessageNode eventHandler = this.eventHandler;
			DurablePool threadPool = this.threadPool;
			WakeLockDataService wakeLockService = this.wakeLockService;
			// Any missing service aborts the shutdown, leaving detectors and the wake lock as they
			// are.
			if(engineProperties == null
				|| eventHandler == null
				|| threadPool == null
				|| wakeLockService == null)
			{
				return;
			}

			// The orbit has ended. Disable all detectors and pass the end
			// event on to the origin.
			
			stopPassiveDetection();
			disableLocationDetection();
			
			if(EngineUtils.isOreoOrLaterSetting(engineProperties)) {
				eventHandler.postMessage(this, "GEOFENCE_EVENT_UPDATE", false);
			}

			// Locks the pool so no poll runs until the next start unlocks it.
			threadPool.lock();

			attach(null, null);
			origin.postMessage(origin, key, payload);
			
			// Released last so all shutdown messages are sent while the lock is held.
			wakeLockService.release("DetectTerminationGeofenceOrbit");
			wakeLockHeld = false;
		}
	}

	void scheduleNext(long timeout) {
		DelayedPool threadPool = this.threadPool;
		NetworkRunnable timeoutTask = this.timeoutTask;
		WakeLockDataService wakeLockService = this.wakeLockService;
		if(threadPool == null || timeoutTask == null || wakeLockService == null) return;
		// Recorded before scheduling so passive wakeups can tell whether the poll is due.
		deadline = System.currentTimeMillis() + timeout;
		threadPool.executeDelayed(timeoutTask, timeout);
		
		// Listen passively for locations, transitions and wifi wakeups until
		// the poll runs.

		AtomicInteger detecting = this.detecting;
		MessageNode passiveLocationTask = this.passiveLocationTask;
		EngineProperties engineProperties = this.engineProperties;
		MessageNode transitionHandler = this.transitionHandler;
		MessageNode wifiScanTask = this.wifiScanTask;
		if(detecting != null 
			&& passiveLocationTask != null 
			&& engineProperties != null
			&& transitionHandler != null
			&& wifiScanTask != null)
		{
			detecting.set(1);
			passiveLocationTask.postMessage(this, "PASSIVE_LOCATION_DETECTION", true);
			if(EngineUtils.isOreoOrLaterSetting(engineProperties)) {
				transitionHandler.postMessage(this, "GEOFENCE_TRANSITION_EVENT_UPDATE", true);
			}
			wifiScanTask.postMessage(this, "WIFI_SCAN_WAKEUP", true);
		}
		// Releases the lock taken by the start, the poll or an accepted passive location; the
		// delayed task reacquires it.
		wakeLockService.release("DetectTerminationGeofenceOrbit");
		wakeLockHeld = false;
	}
	
	public OrbitDetector(GeofenceHub engine) {
		super(engine);
		
		// The pool is looked up by name from the engine's runner registry.
		this.threadPool = engine.getRunnerServiceRegistry()
			.getOrCreateNetworkPool("geofenceOrbitEndDetectThreadPool");
		
		this.timeoutTask = new NetworkRunnable() {

			@Override
			public void runWith(LocationData location) {
				
				// Hold the wake lock while this poll runs.
				
				WakeLockDataService wakeLockService = OrbitDetector.this.wakeLockService;
				if(wakeLockService == null) return;
				wakeLockService.acquire("DetectTerminationGeofenceOrbit");
				
				wakeLockHeld = true;
				if(location != null) {
					LocationData lastLocation = OrbitDetector.this.lastLocation;

					long timeout = location.getTimestampValue()
							- (lastLocation != null ? lastLocation.getTimestampValue() : 0);
					double accuracy = location.getAccuracy();
					long elapsed = location.getElapsedTime();
					// Same acceptance rule as for passive GPS locations.
					if(timeout > 0
						&& accuracy <= 1350.0
						&& elapsed <= 20000L)
					{
						// Passive detectors are stopped before the sample, since onLocationSample
						// schedules the next proximity check.
						stopPassiveDetection();
						location.getTimestampValue();
						location.getProvider();
						location.getLatitude();
						location.getLongitude();
						location.getBearing();
						location.getSpeed();
						location.getAccuracy();
						location.getAltitude();
						location.getElapsedTime();
						onLocationSample(location);
						return;
					}
				}
				
				retryDetection();
			}
			
			/**
			 * Helper to retry poll detection.
			 */
			@Override
			public void run() {
				
				WakeLockDataService wakeLockService = OrbitDetector.this.wakeLockService;
				if(wakeLockService == null) return;
				wakeLockService.acquire("DetectTerminationGeofenceOrbit");
				
				wakeLockHeld = true;
				retryDetection();
			}
		};
		this.engineProperties = engine.getEngineProperties();
		this.eventHandler = new EventUpdateHandler(engine);
		this.proximityHandler = new ProximityHandler(engine);
		this.transitionHandler = new TransitionHandler(engine);
		this.locationDetectionTask = new LocationDetectionTask(engine);
		this.networkLocationTask = new NetworkLocationTask(engine);
		this.passiveLocationTask = new PassiveLocationTask(engine);
		this.wifiScanTask = new WifiScanTask(engine);
		this.locationSource = engine.getLocationDataService();
		this.networkLocationDataSource = engine.getNetworkLocationDataService();
		this.wakeLockService = engine.getWakeLockDataService();
	}

	
	void retryDetection() {
		NetworkLocationDataSource networkLocationDataSource = this.networkLocationDataSource;
		LocationDataSource locationDataSource = this.locationSource;
		MessageNode networkLocationTask = this.networkLocationTask;
		MessageNode locationDetectionTask = this.locationDetectionTask;
		if(networkLocationDataSource == null
			|| locationDataSource == null
			|| networkLocationTask == null
			|| locationDetectionTask == null)
		{
			return;
		}
		
		boolean networkLocationAvailable = networkLocationDataSource.isLocationAvailable();
		boolean locationAvailable = locationDataSource.isLocationAvailable();
		
		// With no source at all, the poll backs off and passive listening continues.
		if(!networkLocationAvailable
			&& !locationAvailable)	
		{
			pollCount += 1;
			scheduleNext(currentTimeout());
			return;
		}

		// Stop the passive detectors while a location is actively requested.
		
		stopPassiveDetection();
		
		// Prefer the network location when it is available.
		if(networkLocationAvailable) {
			// Network is preferred; the last location is passed along as context.
			networkLocationTask.postMessage(this, "NETWORK_LOCATION_DETECTION", lastLocation);
		} else {
			locationDetectionTask.postMessage(this, "COARSE_LOCATION_DETECTION", lastLocation);
		}
	}
	
	@Override
	protected final void onDispose() {
		// Cleared first so passive callbacks arriving during disposal return early.
		detecting = null;
		MessageNode eventHandler = this.eventHandler;
		if(eventHandler != null) {
			eventHandler.dispose();
			this.eventHandler = null;
		}
		MessageNode proximityHandler = this.proximityHandler;
		if(proximityHandler != null) {
			proximityHandler.dispose();
			this.proximityHandler = null;
		}
		MessageNode transitionHandler = this.transitionHandler;
		if(transitionHandler != null) {
			transitionHandler.dispose();
			this.transitionHandler = null;
		}
		this.locationSource = null;
		this.engineProperties = null;
		MessageNode locationDetectionTask = this.locationDetectionTask;
		if(locationDetectionTask != null) {
			locationDetectionTask.dispose();
			this.locationDetectionTask = null;
		}
		this.lastLocation = null;
		this.stationaryLocation = null;
		this.networkLocationDataSource = null;
		MessageNode networkLocationTask = this.networkLocationTask;
		if(networkLocationTask != null) {
			networkLocationTask.dispose();
			this.networkLocationTask = null;
		}
		DurablePool threadPool = this.threadPool;
		if(threadPool != null) {
			threadPool.dispose();
			this.threadPool = null;
		}
		timeoutTask = null;
		MessageNode passiveLocationTask = this.passiveLocationTask;
		if(passiveLocationTask != null) {
			passiveLocationTask.dispose();
			this.passiveLocationTask = null;
		}
		WakeLockDataService wakeLockService = this.wakeLockService;
		if(wakeLockService != null && wakeLockHeld) {
			wakeLockService.release("DetectTerminationGeofenceOrbit");
			wakeLockHeld = false;
		}
		this.wakeLockService = null;
		MessageNode wifiScanTask = this.wifiScanTask;
		if(wifiScanTask != null) {
			wifiScanTask.dispose();
			this.wifiScanTask = null;
		}
	}
}
