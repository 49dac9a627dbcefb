/*
 * Decides geofence entries and exits from a repeating cycle of location fixes, run as a
 * ThreadedComponent. doStart resets state and either evaluates a supplied event location or posts
 * message 0, whose handler startListening attaches this object to the location source (fetchMode
 * 1) or the network source (fetchMode 0). The matching callback picks a candidate fix,
 * setCurrentFix stores it, and processFixes queries nearby fences, dispatches batches and calls
 * scheduleNextUpdate, which queues startTask and releases the wake lock. The phase, moving and
 * speed fields are shared by all callbacks and shiftState snapshots them into their previous
 * fields. Each listener queue is guarded by its own monitor.
 */
package app.geofence;

import app.geofence.data.GeofenceDataService;
import app.geofence.data.GeofenceEventDataService;
import app.geofence.data.GeofenceTransitionDataService;
import app.geofence.model.GeofenceData;
import app.geofence.model.GeofenceBatch;
import app.geofence.model.GeofenceEvent;
import app.geofence.model.GeofenceEventData;
import app.geofence.model.GeofenceKey;
import app.geofence.model.GeoPoint;
import app.geo.GeoUtils;
import app.location.data.LocationDataSource;
import app.location.data.NetworkLocationDataSource;
import app.location.data.PassiveLocationDataSource;
import app.location.data.SignificantMotionDataService;
import app.location.data.WakeLockDataService;
import app.location.data.WifiScanService;
import app.location.engine.EngineProperties;
import app.location.engine.ServiceProvider;
import app.location.event.ActivityEventDataArray;
import app.location.event.LocationData;
import app.location.event.SensorDataArray;
import app.location.event.StringPair;
import app.location.runner.DelayedPool;
import app.location.runner.ProviderRegistry;
import app.location.runner.ThreadedComponent;
import app.location.common.Logger2;
import com.draradex.locationengine.apklib.util.EngineUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements every source callback itself, so the same instance is added to and removed from each
 * service. Which callbacks can fire depends on which registrations the current cycle holds.
 */
public class LocationEngineGeofenceService extends ThreadedComponent implements GeofenceEventDataService.GeofenceEventListener, GeofenceTransitionDataService.GeofenceTransitionListener,
        LocationDataSource.LocationUpdateListener, LocationDataSource.LocationTimeoutListener, NetworkLocationDataSource.NetworkUpdateListener, NetworkLocationDataSource.NetworkTimeoutListener, PassiveLocationDataSource.PassiveLocationListener,
        SignificantMotionDataService.MotionDetectionListener, SignificantMotionDataService.MotionTimeoutListener, WifiScanService.ScanListener {

    /**
     * Also used as the wake lock tag for acquire and release.
     */
    static final String TAG = "LocationEngineGeofenceService";

    /**
     * Both intervals are in milliseconds, because they are added to currentTimeMillis and passed
     * to executeDelayed. fastIntervalMs is used between cycles while movingState is 1, and half of
     * it is the maximum network fix age in a pending or moving cycle. defaultIntervalMs is used
     * otherwise and also scales the movement tolerance in processFixes.
     */
    final long defaultIntervalMs, fastIntervalMs;

    /**
     * Checked through EngineUtils.isOreoOrLaterSetting to decide whether the event, passive
     * location and transition listeners are registered.
     */
    EngineProperties settings;

    /**
     * Fence index: queryNearby, getNearbyFences, isIngress, addIngressFence and consumeEntered are
     * all called on it.
     */
    GeofenceDataService geofenceDataService;
    NetworkLocationDataSource networkLocationSource;
    PassiveLocationDataSource passiveLocationSource;
    SignificantMotionDataService significantMotionService;
    WifiScanService wifiScanService;
    /**
     * Acquired in doStart and released by scheduleNextUpdate or doStop.
     */
    WakeLockDataService wakeLockService;

    /**
     * Two-slot arrays. recentPoints holds the track built by processFixes, older point at index 0
     * and newer at index 1. previousPoints holds the pair that last set movingState.
     */
    GeoPoint[] recentPoints, previousPoints;
    /**
     * candidateFix serves the location-source path and candidateFixAlt the network path. After
     * startListening only the one for the active mode is non-null.
     */
    LocationData candidateFix, candidateFixAlt;
    /**
     * previousFix is read only to detect a switch between GPS and network sources.
     */
    LocationData currentFix, previousFix;
    /**
     * Wall-clock time at which startTask is due. It is zero until the first scheduling, so any
     * check before then finds it overdue.
     */
    long nextUpdateTime;
    /**
     * Update counters for the current fetch; each finalizes exactly when it reaches 3.
     */
    int stableCount, stableCountGeneral;

    /**
     * Entries from the previous wifi scan, compared against the next scan in onScan.
     */
    Queue<StringPair> pendingLocations = new ConcurrentLinkedQueue<StringPair>();
    /**
     * Per-fence one-element counter of network-reported exits awaiting confirmation.
     */
    Map<GeofenceKey, int[]> geofenceStates = new ConcurrentHashMap<GeofenceKey, int[]>();
    /**
     * Cleared in doStop, so registrations do not survive a stop.
     */
    Queue<EgressListener> egressListeners = new ConcurrentLinkedQueue<EgressListener>();
    Queue<IngressListener> ingressListeners = new ConcurrentLinkedQueue<IngressListener>();
    Queue<PassiveListener> passiveListeners = new ConcurrentLinkedQueue<PassiveListener>();
    Queue<TransitionListener> transitionListeners = new ConcurrentLinkedQueue<TransitionListener>();

    GeofenceEventDataService geofenceEventSource;
    GeofenceTransitionDataService geofenceTransitionSource;
    LocationDataSource locationDataSource;
    /**
     * Set to 1 by onScan when the scan changed and reset to 0 by scheduleNextUpdate.
     */
    AtomicInteger syncCounter = new AtomicInteger(0);
    /**
     * collectPassive comes from hub.isDebug and enables passive batches. passiveUpdatesEnabled is
     * computed in doStart and gates the passive location listener.
     */
    boolean collectPassive, passiveUpdatesEnabled;
    /**
     * forceEvaluation is 1 only after handleGeofenceRequest. moveRequested is 1 only after
     * onNetworkTimeout escalates to the location source.
     */
    int forceEvaluation, moveRequested;
    /**
     * phase 1 means unconfirmed network exits are pending. consecutiveCount counts network
     * timeouts since the last accepted fix.
     */
    int phase, previousPhase, consecutiveCount;
    /**
     * movingState 1 is set when the track moves toward or away from a fence, and speedState 1 when
     * the track speed is at least 10 mph. retryCount counts failed attempts since the last fix and
     * drives the backoff.
     */
    int movingState, previousMovingState, speedState, previousSpeedState, retryCount;
    /**
     * Records which source startListening attached to.
     */
    int fetchMode;

    /**
     * geofencerThreadPool runs startTask after a delay, and timeoutThreadPool runs the 60 s
     * positionUpdateTimeoutTask. doStop locks both pools and doStart unlocks them. drain() is
     * called before re-arming or replacing queued work.
     */
    DelayedPool geofencerThreadPool, timeoutThreadPool;
    Runnable startTask, positionUpdateTimeoutTask;
    Queue<StateListener> stateListeners = new ConcurrentLinkedQueue<StateListener>();

    /**
     * Passes TAG as the component name.
     */
    public LocationEngineGeofenceService(final long defaultIntervalMs, final long fastIntervalMs) {
        super(TAG);

        this.defaultIntervalMs = defaultIntervalMs;
        this.fastIntervalMs = fastIntervalMs;
    }

    /**
     * Adds under the queue's monitor, which notifyEgress also holds, so a registration cannot
     * interleave with a dispatch pass. The null check covers calls after release().
     */
    public void addEgressListener(final EgressListener listener) {
        final Queue<EgressListener> listeners = egressListeners;

        if (listeners != null) {
            synchronized (listeners) {
                EngineUtils.addIfAbsent(listeners, listener);
            }
        }
    }

    /**
     * Removes by identity under the same monitor used for dispatch.
     */
    public void removeEgressListener(final EgressListener listener) {
        final Queue<EgressListener> listeners = egressListeners;

        if (listeners != null) {
            synchronized (listeners) {
                EngineUtils.removeByIdentity(listeners, listener);
            }
        }
    }

    /**
     * Handles fixes from the location source during a fetchMode 1 cycle; in fetchMode 0
     * candidateFix is null, so the guard ignores the call. An update that is not a qualifying fix
     * re-arms the 60 s timeout task and bumps stableCount. Example: three updates with accuracy
     * 200 raise stableCount to 1, 2 and 3. The best of them is then rechecked, fails the 150
     * limit, and onLocationTimeout runs.
     */
    @Override
    public void onLocationUpdate(final LocationData location) {
        // candidateFix starts as a sentinel with maximal accuracy radius and age, so any real
        // fix with lower values replaces it.
        final LocationData finalFix = candidateFix;
        final DelayedPool timeoutPool = timeoutThreadPool;
        final Runnable timeoutTask = positionUpdateTimeoutTask;

        if (finalFix != null && timeoutPool != null && timeoutTask != null) {
            if (location != null) {
                final LocationData current = currentFix;
                // With no current fix the subtraction is from 0, so any positive timestamp counts
                // as newer.
                final long elapsedMs = location.getTimestampValue() - (current != null ? current.getTimestampValue() : 0);

                // A fix that is not newer than the current one cannot become the candidate; it
                // only counts toward the three-update limit.
                if (elapsedMs <= 0) {
                    synchronized (timeoutPool) {
                        timeoutPool.drain();
                        timeoutPool.executeDelayed(timeoutTask, 60000);
                    }

                    ++stableCount;
                } else {
                    // While pending or moving, a newer fix at unchanged coordinates is handled
                    // like a stale one.
                    if (current != null && (phase != 0 || movingState != 0) && !EngineUtils.isLatLngChanged(location, current)) {
                        synchronized (timeoutPool) {
                            timeoutPool.drain();
                            timeoutPool.executeDelayed(timeoutTask, 60000);
                        }

                        ++stableCount;
                    } else {
                        final double altitude = location.getAccuracy();
                        final long locationAge = location.getElapsedTime();

                        // Accuracy at most 150 and age at most 5000 ms: accept at once by forcing
                        // stableCount to 3, without re-arming the timeout.
                        if (altitude <= 150 && locationAge <= 5000) {
                            candidateFix = location;
                            stableCount = 3;
                        } else {
                            // Otherwise the best fix seen so far is kept: lower accuracy value and
                            // younger age.
                            if (altitude <= finalFix.getAccuracy() && locationAge < finalFix.getElapsedTime()) {
                                candidateFix = location;
                            }

                            synchronized (timeoutPool) {
                                timeoutPool.drain();
                                timeoutPool.executeDelayed(timeoutTask, 60000);
                            }

                            ++stableCount;
                        }
                    }
                }
            }

            // Finalization needs exact equality, so it runs on the update that brings the count to
            // 3. detachListeners stops further callbacks from this source and drains the timeout
            // pool.
            if (stableCount == 3) {
                final LocationData target = candidateFix;

                detachListeners();

                // The 150 and 5000 ms limits are applied again because the candidate may only be
                // the best of three weaker fixes.
                if (target.getTimestampValue() > 0) {
                    final double minAltitude = 150.0;
                    final long maxAge = 5000;
                    final double altitude = target.getAccuracy();
                    final long locationAge = target.getElapsedTime();

                    if (altitude <= minAltitude && locationAge <= maxAge) {
                        setCurrentFix(target);

                        target.getTimestampValue();
                        target.getProvider();
                        target.getLatitude();
                        target.getLongitude();
                        target.getAccuracy();
                        target.getBearing();
                        target.getSpeed();
                        target.getAltitude();
                        target.getElapsedTime();

                        processFixes();
                        return;
                    }
                }

                // No acceptable fix is handled as a timeout, which leads to a scheduled retry with
                // backoff.
                onLocationTimeout();
            }
        }
    }

    /**
     * A failed location-source attempt. retryCount feeds the backoff in scheduleNextUpdate. If
     * exits were pending, flushPending reports them as exits before the next cycle is scheduled.
     */
    @Override
    public void onLocationTimeout() {
        ++retryCount;

        detachListeners();

        if (phase == 1) {
            flushPending();
        }

        scheduleNextUpdate();
    }

    /**
     * Network-source counterpart of onLocationUpdate, active in fetchMode 0, the only mode in
     * which candidateFixAlt is non-null. Its limits are looser: accuracy 450, and age 20000 ms, or
     * fastIntervalMs / 2 while pending or moving. Example: fastIntervalMs 30000 while moving gives
     * a 15000 ms age limit. In those states every update finalizes at once rather than waiting for
     * three. On failure onNetworkTimeout decides whether to escalate.
     */
    @Override
    public void onUpdate(final LocationData location) {
        final LocationData finalFix = candidateFixAlt;
        final DelayedPool timeoutPool = timeoutThreadPool;
        final Runnable timeoutTask = positionUpdateTimeoutTask;

        if (finalFix != null && timeoutPool != null && timeoutTask != null) {
            if (location != null) {
                final LocationData current = currentFix;
                final long elapsedMs = location.getTimestampValue() - (current != null ? current.getTimestampValue() : 0);

                if (elapsedMs <= 0) {
                    // Pending or moving: stop collecting and finalize on this update.
                    if (phase == 1 || movingState == 1) {
                        stableCountGeneral = 3;
                    } else {
                        synchronized (timeoutPool) {
                            timeoutPool.drain();
                            timeoutPool.executeDelayed(timeoutTask, 60000);
                        }

                        ++stableCountGeneral;
                    }
                } else {
                    if (current != null && (phase != 0 || movingState != 0) && !EngineUtils.isLatLngChanged(location, current)) {
                        if (phase == 1 || movingState == 1) {
                            stableCountGeneral = 3;
                        } else {
                            synchronized (timeoutPool) {
                                timeoutPool.drain();
                                timeoutPool.executeDelayed(timeoutTask, 60000);
                            }

                            ++stableCountGeneral;
                        }
                    } else {
                        final double altitude = location.getAccuracy();
                        final long locationAge = location.getElapsedTime();
                        // Same age rule as the recheck below, so the immediate accept and the
                        // final check agree.
                        final long maxAge = phase == 1 || movingState == 1 ? fastIntervalMs / 2 : 20000;

                        if (altitude <= 450 && locationAge <= maxAge) {
                            candidateFixAlt = location;
                            stableCountGeneral = 3;
                        } else {
                            if (altitude <= finalFix.getAccuracy() && locationAge < finalFix.getElapsedTime()) {
                                candidateFixAlt = location;
                            }

                            if (phase == 1 || movingState == 1) {
                                stableCountGeneral = 3;
                            } else {
                                synchronized (timeoutPool) {
                                    timeoutPool.drain();
                                    timeoutPool.executeDelayed(timeoutTask, 60000);
                                }

                                ++stableCountGeneral;
                            }
                        }
                    }
                }
            }

            if (stableCountGeneral == 3) {
                final LocationData target = candidateFixAlt;

                detachListeners();

                if (target.getTimestampValue() > 0) {
                    final double minAltitude = 450.0;
                    final long maxAge = phase == 1 || movingState == 1 ? fastIntervalMs / 2 : 20000;
                    final double altitude = target.getAccuracy();
                    final long locationAge = target.getElapsedTime();

                    if (altitude <= minAltitude && locationAge <= maxAge) {
                        setCurrentFix(target);

                        target.getTimestampValue();
                        target.getProvider();
                        target.getLatitude();
                        target.getLongitude();
                        target.getAccuracy();
                        target.getBearing();
                        target.getSpeed();
                        target.getAltitude();
                        target.getElapsedTime();

                        processFixes();
                        return;
                    }
                }

                // Lets onNetworkTimeout choose between the location source and a scheduled retry.
                onNetworkTimeout();
            }
        }
    }

    /**
     * Evaluates currentFix against nearby fences. It first appends the fix to the two-point track,
     * then sorts each returned fence into passive, ingress and egress events and dispatches the
     * batches. Next it either re-enters listening to confirm network exits or checks the track for
     * movement relative to fences. Whenever nothing is pending, it ends with notifyTransition
     * followed by scheduleNextUpdate.
     */
    void processFixes() {
        final GeofenceDataService index = geofenceDataService;
        final LocationData current = currentFix;
        final Map<GeofenceKey, int[]> states = geofenceStates;

        if (index != null && current != null && states != null) {
            final boolean network = current.isNetwork();

            // The third argument is 0.67 when evaluation is forced, or when a network fix follows
            // a pending or moving cycle; otherwise it is 2.32. The previous fields are read
            // because setCurrentFix has already shifted state. && binds tighter than ||, and the
            // ternary covers the whole condition.
            final Queue<GeofenceData> activeGeofences = index.queryNearby(
                    current,
                    0.25,
                    network && (previousPhase == 1 || previousMovingState == 1) || forceEvaluation == 1 ? 0.67 : 2.32
            );
            final LocationData target = currentFix;
            final GeoPoint[] calculated = recentPoints;
            final GeoPoint[] debounced = previousPoints;

            if (target != null && calculated != null && debounced != null) {
                final LocationData previous = previousFix;
                int creationCount = 0;

                // Slots fill from index 0 upward, so the non-null count also locates the newest
                // point.
                for (int i = 0; i < calculated.length; ++i) {
                    if (calculated[i] != null) {
                        ++creationCount;
                    }
                }

                GeoPoint latestPoint = null;

                if (creationCount > 0) {
                    latestPoint = calculated[creationCount - 1];
                }

                // True when the fix source switched between GPS and network since previousFix.
                boolean reset = previous != null && (target.isGps() && previous.isNetwork() || target.isNetwork() && previous.isGps());

                // When reset is false, increment() is called in the condition, and again in the
                // body if the point is reused. When reset is true, only the body calls it.
                // Otherwise a new point stamped with the fix time is started.
                if (latestPoint != null && (reset || latestPoint.increment() < 1)) {
                    latestPoint.increment();
                } else {
                    latestPoint = new GeoPoint();
                    latestPoint.setTimestamp(target.getTimestampValue());

                    // keep only the newest point and append the new one after it
                    if (creationCount > 1) {
                        for (int i = 0; i < creationCount - 1; ++i) {
                            calculated[i] = calculated[i + 1];
                        }

                        creationCount = 1;
                    }

                    // Trace: count 0 writes slot 0 and count 1 writes slot 1. Count 2 first moves
                    // slot 1 into slot 0, then writes slot 1. The older point therefore stays at
                    // index 0.
                    calculated[creationCount] = latestPoint;
                }

                // The fix is added to the newest point, whether reused or new.
                latestPoint.addLocation(target);
            }

            if (activeGeofences.peek() != null) {
                // Passive batches are built only when the hub reported debug mode.
                final LinkedList<GeofenceEvent> passiveEvents = collectPassive ? new LinkedList<GeofenceEvent>() : null;

                LinkedList<GeofenceEvent> ingressEvents = null;
                LinkedList<GeofenceEvent> egressEvents = null;

                // Both minimums start at Long.MAX_VALUE widened to double, so the first event of
                // each kind becomes the nearest.
                double minEntryDistance = Long.MAX_VALUE;
                GeofenceEvent nearestEntryEvent = null;

                double minExitDistance = Long.MAX_VALUE;
                GeofenceEvent nearestExitEvent = null;
                int pendingCount = 0;

                // Each fence's breach event is sorted by the fence's own flags. Independently of
                // that, it competes for nearest entry or exit according to event.isIngress().
                for (final GeofenceData geofence : activeGeofences) {
                    final GeofenceKey key = geofence.getKey();
                    final GeofenceEvent event = geofence.getBreach();

                    if (passiveEvents != null) {
                        passiveEvents.add(event);
                    }

                    if (geofence.isIngress()) {
                        if (ingressEvents == null) {
                            ingressEvents = new LinkedList<GeofenceEvent>();
                        }

                        ingressEvents.add(event);
                    } else {
                        if (geofence.isEgress()) {
                            // A GPS fix, or a network fix after a moving cycle, reports the exit
                            // at once and drops any pending count.
                            if (!network || previousMovingState != 0) {
                                if (egressEvents == null) {
                                    egressEvents = new LinkedList<GeofenceEvent>();
                                }

                                egressEvents.add(event);
                                states.remove(key);
                            } else {
                                // a network fix has to report the exit twice before it counts
                                int[] pending = states.get(key);

                                if (pending == null) {
                                    pending = new int[]{0};
                                    states.put(key, pending);
                                }

                                // Trace: the first network exit stores {0}. Since 0+1 < 2, the
                                // count becomes 1, the fence is re-added as ingress and
                                // pendingCount rises. The next network exit reads 1, 1+1 < 2
                                // fails, so the exit is reported and the key removed.
                                int pendingIndex = pending[0];

                                if (pendingIndex + 1 < 2) {
                                    pending[0] = ++pendingIndex;
                                    index.addIngressFence(geofence);
                                    ++pendingCount;
                                } else {
                                    if (egressEvents == null) {
                                        egressEvents = new LinkedList<GeofenceEvent>();
                                    }

                                    egressEvents.add(event);
                                    states.remove(key);
                                }
                            }
                        } else {
                            // A fence that is neither ingress nor egress clears any pending exit
                            // count.
                            states.remove(key);
                        }
                    }

                    if (event.isIngress()) {
                        final double distance = event.getDistance();

                        if (distance < minEntryDistance) {
                            minEntryDistance = distance;
                            nearestEntryEvent = event;
                        }
                    } else {
                        final double distance = event.getDistance();

                        if (distance < minExitDistance) {
                            minExitDistance = distance;
                            nearestExitEvent = event;
                        }
                    }
                }

                // Each listener call is isolated: an exception is logged and the loop continues,
                // so one failing listener does not block the others or the rest of the evaluation.
                if (passiveEvents != null && passiveEvents.peek() != null) {
                    final GeofenceBatch batch = new GeofenceBatch(current);

                    batch.setTag("passive");
                    batch.setBreaches(passiveEvents);

                    final Queue<PassiveListener> listeners = passiveListeners;

                    if (listeners != null) {
                        synchronized (listeners) {
                            for (final PassiveListener listener : listeners) {
                                try {
                                    listener.onPassiveGeofence(batch);
                                } catch (final Exception e) {
                                    e.printStackTrace();
                                    Logger2.error(TAG, e);
                                }
                            }
                        }
                    }
                }

                // Ingress batches are delivered the same way as passive ones, tagged "ingress".
                if (ingressEvents != null && ingressEvents.peek() != null) {
                    final GeofenceBatch batch = new GeofenceBatch(current);

                    batch.setTag("ingress");
                    batch.setBreaches(ingressEvents);

                    final Queue<IngressListener> listeners = ingressListeners;

                    if (listeners != null) {
                        synchronized (listeners) {
                            for (final IngressListener listener : listeners) {
                                try {
                                    listener.onIngressGeofence(batch);
                                } catch (final Exception e) {
                                    e.printStackTrace();
                                    Logger2.error(TAG, e);
                                }
                            }
                        }
                    }
                }

                // Egress delivery goes through notifyEgress, which flushPending also uses.
                if (egressEvents != null && egressEvents.peek() != null) {
                    final GeofenceBatch batch = new GeofenceBatch(current);

                    batch.setTag("egress");
                    batch.setBreaches(egressEvents);
                    notifyEgress(batch);
                }

                // Any unconfirmed exit sets phase 1 and posts message 0 to fetch another fix now.
                // The early return skips the movement check, notifyTransition and
                // scheduleNextUpdate, so no timed cycle is queued until the confirmation resolves.
                if (pendingCount > 0) {
                    phase = 1;
                    sendMessage(0);
                    return;
                }

                final GeoPoint[] latestPoints = recentPoints;
                final GeoPoint[] savedPoints = previousPoints;
                final GeofenceDataService geofenceDataService = this.geofenceDataService;

                if (latestPoints != null && savedPoints != null && geofenceDataService != null) {
                    // Index 0 is the older point and index 1 the newer, following the shifting
                    // above.
                    final GeoPoint currentMarker = latestPoints[0];
                    final GeoPoint previousPoint = latestPoints[1];

                    if (currentMarker != null && previousPoint != null) {
                        final GeoPoint previousMarker = savedPoints[0];
                        final GeoPoint previousPointDebounced = savedPoints[1];

                        // Movement is evaluated only when the current pair differs from the pair
                        // saved in previousPoints in some timestamp or coordinate. This keeps the
                        // same pair from setting movingState twice.
                        if (previousMarker == null || previousMarker.getTimestamp() != currentMarker.getTimestamp() || previousMarker.getLatitude() != currentMarker.getLatitude() || previousMarker.getLongitude() != currentMarker.getLongitude() || previousPointDebounced == null || previousPointDebounced.getTimestamp() != previousPoint.getTimestamp() || previousPointDebounced.getLatitude() != previousPoint.getLatitude() || previousPointDebounced.getLongitude() != previousPoint.getLongitude()) {
                            final long currentPoint = currentMarker.getTimestamp();
                            final long nextPoint = previousPoint.getTimestamp();
                            final double latitude1 = currentMarker.getLatitude(), longitude1 = currentMarker.getLongitude(), latitude2 = previousPoint.getLatitude(), longitude2 = previousPoint.getLongitude();
                            final double distance = GeoUtils.distance(latitude1, longitude1, latitude2, longitude2);

                            if (distance > 0) {
                                // metres per millisecond to miles per hour; 10 mph and above counts as fast
                                final boolean newSpeed = (float) (distance / (nextPoint - currentPoint)) * 1000.0F * 2.23693629 >= 10.0;
                                // distance in metres covered at the assumed speed (mph) during one default interval
                                final double newDistance = (newSpeed ? 77.67 : 3.1) * 0.44704 * defaultIntervalMs / 1000.0;

                                // Example with defaultIntervalMs 60000: slow gives 3.1 × 0.44704 ×
                                // 60 ≈ 83.2 m, and fast gives 77.67 × 0.44704 × 60 ≈ 2083 m.
                                // speedState keeps the result for startListening.
                                speedState = newSpeed ? 1 : 0;

                                // For each nearby fence the margin is 20% of its radius. Only
                                // fences whose centre is within 536.44 m of the newer point are
                                // checked.
                                for (final GeofenceData polygon : geofenceDataService.getNearbyFences()) {
                                    final double latitude = polygon.getLatitude(), longitude = polygon.getLongitude();
                                    final double radius = polygon.getRadius();
                                    final double margin = radius * 0.2;
                                    boolean updated = false;

                                    final double previousDistance = GeoUtils.distance(latitude, longitude, latitude1, longitude1), newPolygonDistance = GeoUtils.distance(latitude, longitude, latitude2, longitude2);

                                    if (newPolygonDistance <= 536.44) {
                                        // A fence the service reports as ingress counts if the
                                        // track moved away from its centre by the margin and is
                                        // not surely inside. Any other fence counts if the track
                                        // moved closer by the margin and is not surely outside.
                                        // Example: radius 100 and tolerance 83.2 give a margin of
                                        // 20; classifyDistance returns 0 above 183.2 m, 1 at or
                                        // below 16.8 m, and 2 in between.
                                        if (geofenceDataService.isIngress(polygon)) {
                                            if (newPolygonDistance - previousDistance >= margin && classifyDistance(newPolygonDistance, radius, newDistance) != 1) {
                                                updated = true;
                                            }
                                        } else {
                                            if (previousDistance - newPolygonDistance >= margin && classifyDistance(newPolygonDistance, radius, newDistance) != 0) {
                                                updated = true;
                                            }
                                        }

                                        // New GeoPoint objects built from the pair become the
                                        // reference for the check above. movingState 1 makes the
                                        // next delay fastIntervalMs.
                                        if (updated) {
                                            final GeoPoint firstPoint = new GeoPoint(currentMarker);
                                            final GeoPoint secondPoint = new GeoPoint(previousPoint);

                                            savedPoints[0] = firstPoint;
                                            savedPoints[1] = secondPoint;
                                            movingState = 1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Reports the nearest entry and exit found in this evaluation; either may be null.
                notifyTransition(nearestEntryEvent, nearestExitEvent);
            } else {
                // No fences were returned, so listeners receive null for both.
                notifyTransition(null, null);
            }

            scheduleNextUpdate();
        }
    }

    /**
     * Ends a cycle: queues startTask, records when it is due, registers idle listeners and
     * releases the wake lock. After failures the delay is 60000 - 60000 × 0.975^retryCount ms,
     * rising toward 60 s: 1 retry gives 1500 ms, 2 give about 2963 ms, 10 give about 13420 ms.
     * With no retries it is fastIntervalMs while moving and defaultIntervalMs otherwise.
     */
    void scheduleNextUpdate() {
        final DelayedPool pool = geofencerThreadPool;
        final Runnable task = startTask;
        final WakeLockDataService logger = wakeLockService;

        if (pool != null && task != null && logger != null) {
            final long timeoutMs;

            if (retryCount > 0) {
                double multiplier = 0.975;

                timeoutMs = 60000 - (long) (60000 * Math.pow(multiplier, retryCount));
            } else {
                timeoutMs = movingState == 1 ? fastIntervalMs : defaultIntervalMs;
            }

            // Stored so checkTimeoutExpired can run the task early once this time has passed.
            this.nextUpdateTime = System.currentTimeMillis() + timeoutMs;
            pool.executeDelayed(task, timeoutMs);

            final EngineProperties props = settings;
            final PassiveLocationDataSource passiveLocationSource = this.passiveLocationSource;
            final GeofenceTransitionDataService passiveGeofenceSource = geofenceTransitionSource;

            if (props != null && passiveLocationSource != null && passiveGeofenceSource != null && EngineUtils.isOreoOrLaterSetting(props)) {
                if (passiveUpdatesEnabled) {
                    // On the Oreo-or-later setting, passive location and transition listening
                    // start while idle; unregister() stops both when active.
                    passiveLocationSource.addListener(this);
                }

                passiveGeofenceSource.addListener(this);
            }

            final AtomicInteger counter = syncCounter;
            final WifiScanService wifiScanService = this.wifiScanService;

            // The wifi comparison restarts each cycle: the counter is cleared and the scan
            // listener removed. acquireLock registers it again from onLocation, onTransition or
            // onScan.
            if (counter != null && wifiScanService != null) {
                counter.set(0);
                wifiScanService.unregisterListener(this);
            }

            // Released last, after the next cycle has been queued.
            logger.release(TAG);
        }
    }

    /**
     * Same registration pattern as addEgressListener, under the monitor that processFixes holds
     * while dispatching ingress batches.
     */
    public void addIngressListener(final IngressListener listener) {
        final Queue<IngressListener> listeners = ingressListeners;

        if (listeners != null) {
            synchronized (listeners) {
                EngineUtils.addIfAbsent(listeners, listener);
            }
        }
    }

    public void removeIngressListener(final IngressListener listener) {
        final Queue<IngressListener> listeners = ingressListeners;

        if (listeners != null) {
            synchronized (listeners) {
                EngineUtils.removeByIdentity(listeners, listener);
            }
        }
    }

    /**
     * Passive listeners are called only when collectPassive is set.
     */
    public void addPassiveListener(final PassiveListener listener) {
        final Queue<PassiveListener> listeners = passiveListeners;

        if (listeners != null) {
            synchronized (listeners) {
                EngineUtils.addIfAbsent(listeners, listener);
            }
        }
    }

    public void removePassiveListener(final PassiveListener listener) {
        final Queue<PassiveListener> listeners = passiveListeners;

        if (listeners != null) {
            synchronized (listeners) {
                EngineUtils.removeByIdentity(listeners, listener);
            }
        }
    }

    /**
     * Transition listeners are called once per completed evaluation, including evaluations that
     * find no fences.
     */
    public void addTransitionListener(final TransitionListener listener) {
        final Queue<TransitionListener> listeners = transitionListeners;

        if (listeners != null) {
            synchronized (listeners) {
                EngineUtils.addIfAbsent(listeners, listener);
            }
        }
    }

    public void removeTransitionListener(final TransitionListener listener) {
        final Queue<TransitionListener> listeners = transitionListeners;

        if (listeners != null) {
            synchronized (listeners) {
                EngineUtils.removeByIdentity(listeners, listener);
            }
        }
    }

    /**
     * State listeners hear the outcome of each motion check.
     */
    public void addStateListener(final StateListener listener) {
        final Queue<StateListener> listeners = stateListeners;

        if (listeners != null) {
            synchronized (listeners) {
                EngineUtils.addIfAbsent(listeners, listener);
            }
        }
    }

    public void removeStateListener(final StateListener listener) {
        final Queue<StateListener> listeners = stateListeners;

        if (listeners != null) {
            synchronized (listeners) {
                EngineUtils.removeByIdentity(listeners, listener);
            }
        }
    }

    /**
     * Runs before doStart. The provider must be a GeofenceHub, or the cast throws. Later methods
     * null-check these fields, which also makes them no-ops after release().
     */
    @Override
    protected void initialize(final ServiceProvider provider) {
        final GeofenceHub hub = (GeofenceHub) provider;
        final ProviderRegistry registry = hub.getRunnerServiceRegistry();

        // Both pools are fetched from the registry by name, and each task is bound to this
        // instance.
        geofencerThreadPool = registry.getOrCreateDelayedPool("geofencerUpdateThreadPool");
        startTask = new GeofenceStartTask(this);
        timeoutThreadPool = registry.getOrCreateDelayedPool("positionUpdateTimeoutThreadPool");
        positionUpdateTimeoutTask = new GeofenceStopTask(this);
        collectPassive = hub.isDebug();
        settings = hub.getEngineProperties();
        geofenceDataService = hub.geofenceDataService;
        geofenceEventSource = hub.geofenceEventDataService;
        geofenceTransitionSource = hub.geofenceTransitionEventDataService;
        locationDataSource = hub.getLocationDataService();
        networkLocationSource = hub.getNetworkLocationDataService();
        passiveLocationSource = hub.getPassiveLocationDataService();
        significantMotionService = hub.getSignificantMotionDataService();
        wakeLockService = hub.getWakeLockDataService();
        wifiScanService = hub.getWifiScanDataService();
    }

    /**
     * A session starts only when the wake lock, settings, event source and both pools exist. The
     * wake lock is taken first and is released by the first scheduleNextUpdate or by doStop.
     */
    @Override
    protected void doStart(final Map bundle) {
        final WakeLockDataService logger = wakeLockService;
        final EngineProperties props = settings;
        final GeofenceEventDataService eventSource = geofenceEventSource;
        final DelayedPool pool = geofencerThreadPool;
        final DelayedPool timeoutPool = timeoutThreadPool;

        if (logger != null && props != null && eventSource != null && pool != null && timeoutPool != null) {
            logger.acquire(TAG);

            retryCount = 0;
            consecutiveCount = 0;
            currentFix = null;
            previousFix = null;
            // Fresh two-slot track arrays; processFixes indexes exactly slots 0 and 1.
            recentPoints = new GeoPoint[2];
            previousPoints = new GeoPoint[2];

            final EngineProperties settings = this.settings;

            // Passive location updates are on for the Oreo-or-later setting or when either
            // property key is true.
            passiveUpdatesEnabled = settings != null && (EngineUtils.isOreoOrLaterSetting(settings) || settings.getBoolean("geofencePassiveLocationUpdates") || settings.getBoolean("geofence_passive_location_updates"));

            // Clears phase, moving and speed state left from an earlier session.
            shiftState();

            if (EngineUtils.isOreoOrLaterSetting(props)) {
                eventSource.addListener(this);
            }

            // Unlocked here because doStop locks them.
            pool.unlock();
            timeoutPool.unlock();

            // A "geofenceEvent" entry is evaluated at once with forced evaluation; otherwise
            // message 0 starts a fetch.
            final GeofenceEventData event = bundle != null ? (GeofenceEventData) bundle.get("geofenceEvent") : null;

            if (event != null) {
                handleGeofenceRequest(event);
            } else {
                sendMessage(0);
            }
        }
    }

    /**
     * Compares a distance from a fence centre with its radius, allowing a tolerance. 0 means
     * beyond radius plus tolerance, 1 means within radius minus tolerance, and 2 is the band
     * between. Example: radius 100 and tolerance 83 give 0 for 200, 1 for 10, and 2 for 150. When
     * the tolerance exceeds the radius, no non-negative distance returns 1.
     */
    int classifyDistance(final double distance, final double radius, final double maxDistance) {
        if (distance > radius + maxDistance) {
            return 0;
        }

        if (distance <= radius - maxDistance) {
            return 1;
        }

        return 2;
    }

    /**
     * Only message 0 is handled. doStart, processFixes, onTransition, onDetected and onTimeout
     * post it to run startListening.
     */
    @Override
    protected void handleMessage(final int messageType, final Object data) {
        switch (messageType) {
            case 0:
                startListening();
                break;
        }
    }

    /**
     * Delivers under the queue monitor, and each listener's exception is logged without stopping
     * the loop.
     */
    void notifyTransition(final GeofenceEvent entry, final GeofenceEvent exit) {
        final Queue<TransitionListener> listeners = transitionListeners;

        if (listeners != null) {
            synchronized (listeners) {
                for (final TransitionListener listener : listeners) {
                    try {
                        listener.onTransition(entry, exit);
                    } catch (final Exception e) {
                        e.printStackTrace();
                        Logger2.error(TAG, e);
                    }
                }
            }
        }
    }

    /**
     * A geofence event interrupts any cycle. It removes active fetch listeners and idle passive
     * listeners, adds the wifi scan listener, drains the geofencer pool, and evaluates the event's
     * location with forced evaluation.
     */
    @Override
    public void onLocation(final GeofenceEventData event) {
        final DelayedPool pool = geofencerThreadPool;

        if (pool != null) {
            detachListeners();
            unregister();
            acquireLock();
            pool.drain();
            handleGeofenceRequest(event);
        }
    }

    /**
     * Shared by processFixes and flushPending, with the same per-listener exception isolation as
     * the other dispatch loops.
     */
    void notifyEgress(final GeofenceBatch batch) {
        final Queue<EgressListener> listeners = egressListeners;

        if (listeners != null) {
            synchronized (listeners) {
                for (final EgressListener listener : listeners) {
                    try {
                        listener.onEgressGeofence(batch);
                    } catch (final Exception e) {
                        e.printStackTrace();
                        Logger2.error(TAG, e);
                    }
                }
            }
        }
    }

    /**
     * A transition event starts a fetch now instead of waiting for startTask. Passive listeners
     * are removed and the geofencer pool drained before message 0 is posted.
     */
    @Override
    public void onTransition(final ActivityEventDataArray event) {
        Objects.toString(event);

        final DelayedPool pool = geofencerThreadPool;

        if (pool != null) {
            unregister();
            acquireLock();
            pool.drain();
            sendMessage(0);
        }
    }

    /**
     * Passive fix while idle. If accepted, it ends the wait and is evaluated like a fetched fix;
     * if rejected, it can still trigger an overdue startTask.
     */
    @Override
    public void onLocation(final LocationData location) {
        final DelayedPool pool = geofencerThreadPool;

        if (pool != null) {
            final LocationData current = currentFix;
            final long elapsedMs = location.getTimestampValue() - (current != null ? current.getTimestampValue() : 0);

            if (elapsedMs > 0) {
                // Accepted when there is no current fix; when stationary and areLocationsDifferent
                // reports a difference; or when pending or moving and the coordinates changed. The
                // fix must also be newer than the current one.
                if (current == null || ((phase == 0 && movingState == 0) && EngineUtils.areLocationsDifferent(location, current)) || ((phase == 1 || movingState == 1) && EngineUtils.isLatLngChanged(location, current))) {
                    final double altitude = location.getAccuracy();
                    final long locationAge = location.getElapsedTime();
                    final boolean gpsLocation = location.isGps();
                    // GPS fixes use 150 and 5000 ms. Other fixes use 450, and 20000 ms or
                    // fastIntervalMs / 2 while pending or moving.
                    final double minAltitude = gpsLocation ? 150.0 : 450;
                    final long maxAge = gpsLocation ? 5000 : phase == 1 || movingState == 1 ? fastIntervalMs / 2 : 20000;

                    if (altitude <= minAltitude && locationAge <= maxAge) {
                        // Stops passive listeners, registers the wifi listener and drains queued
                        // start work before the fix is stored and evaluated.
                        unregister();
                        acquireLock();
                        pool.drain();
                        setCurrentFix(location);

                        location.getTimestampValue();
                        location.getProvider();
                        location.getLatitude();
                        location.getLongitude();
                        location.getAccuracy();
                        location.getBearing();
                        location.getSpeed();
                        location.getAltitude();
                        location.getElapsedTime();

                        processFixes();
                        return;
                    }
                }
            }

            location.getProvider();

            // A rejected passive fix still runs startTask at once if its time has passed.
            checkTimeoutExpired();
        }
    }

    /**
     * Both motion listeners are removed first, so each result is handled once. Movement notifies
     * state listeners with true and starts a fetch now. No movement clears phase and moving state,
     * notifies false, and schedules the next cycle.
     */
    @Override
    public void onDetected(final SensorDataArray event, final boolean moving) {
        final SignificantMotionDataService sensor = significantMotionService;

        if (sensor != null) {
            sensor.removeDetectionListener(this);
            sensor.removeTimeoutListener(this);

            if (moving) {
                notifyStateListeners(true);
                sendMessage(0);
            } else {
                shiftState();
                notifyStateListeners(false);
                scheduleNextUpdate();
            }
        }
    }

    /**
     * Compares the new wifi scan with the previous one kept in pendingLocations. Each previous
     * entry is keyed by its second string, or by its first if the second is blank. It matches if
     * any scan entry has the same key. All previous entries are then replaced by the scan.
     * Example: 2 of 4 previous entries still present gives 2 / 4 = 0.5, a change; 3 of 4 gives
     * 0.75, no change.
     */
    @Override
    public void onScan(final List<StringPair> scan) {
        final Queue<StringPair> pendingQueue = pendingLocations;
        final AtomicInteger counter = syncCounter;

        if (pendingQueue != null && counter != null) {
            int match = 0;
            int found = 0;
            final int knownCount = scan.size();

            synchronized (pendingQueue) {
                final Iterator<StringPair> iterator = pendingQueue.iterator();

                while (iterator.hasNext()) {
                    final StringPair location = iterator.next();

                    // With an empty scan nothing can match, but every previous entry is still
                    // removed and counted.
                    if (knownCount > 0) {
                        String mac = location.getSecond();

                        if (mac == null || mac.trim().length() == 0) {
                            mac = location.getFirst();
                        }

                        if (mac != null && mac.trim().length() > 0) {
                            for (int i = 0; i < knownCount; ++i) {
                                final StringPair data = scan.get(i);
                                String ssid = data.getSecond();

                                if (ssid == null || ssid.trim().length() == 0) {
                                    ssid = data.getFirst();
                                }

                                if (mac.equals(ssid)) {
                                    ++match;
                                    break;
                                }
                            }
                        }
                    }

                    iterator.remove();
                    ++found;
                }

                for (int i = 0; i < knownCount; ++i) {
                    pendingQueue.add(scan.get(i));
                }
            }

            // at most half of the previously seen access points are still visible
            if (found == 0 || ((match * 1.0) / found) <= 0.5) {
                // An empty previous set gives found 0, which also counts as a change. In every
                // case an overdue startTask then runs at once.
                counter.set(1);
                acquireLock();
            }

            checkTimeoutExpired();
        }
    }

    /**
     * No motion result arrived in time; handled the same as detected movement.
     */
    @Override
    public void onTimeout() {
        final SignificantMotionDataService sensor = significantMotionService;

        if (sensor != null) {
            sensor.removeDetectionListener(this);
            sensor.removeTimeoutListener(this);
            notifyStateListeners(true);
            sendMessage(0);
        }
    }

    /**
     * forceEvaluation is set after setCurrentFix because shiftState inside it clears the flag.
     * processFixes then reads 1 and uses the 0.67 query argument.
     */
    void handleGeofenceRequest(final GeofenceEventData event) {
        final LocationData location = event.getLocation();

        setCurrentFix(location);

        location.getTimestampValue();
        location.getProvider();
        location.getLatitude();
        location.getLongitude();
        location.getAccuracy();
        location.getBearing();
        location.getSpeed();
        location.getAltitude();
        location.getElapsedTime();

        forceEvaluation = 1;
        processFixes();
    }

    /**
     * Full teardown runs only when every dependency is present. All listener queues and the
     * pending-exit map are cleared, so listeners must register again after a restart. The pools
     * are locked and the wake lock is released last.
     */
    @Override
    protected void doStop(final Map bundle) {
        final Queue<StringPair> locationQueue = pendingLocations;
        final Map<GeofenceKey, int[]> cache = geofenceStates;
        final Queue<EgressListener> exitListeners = egressListeners;
        final Queue<IngressListener> entryListeners = ingressListeners;
        final Queue<PassiveListener> activeListeners = passiveListeners;
        final Queue<TransitionListener> eventListeners = transitionListeners;
        final SignificantMotionDataService sensor = significantMotionService;
        final EngineProperties props = settings;
        final GeofenceEventDataService eventSource = geofenceEventSource;
        final DelayedPool pool = geofencerThreadPool;
        final DelayedPool timeoutPool = timeoutThreadPool;
        final WakeLockDataService logger = wakeLockService;

        if (locationQueue != null && cache != null && exitListeners != null && entryListeners != null && activeListeners != null && eventListeners != null && sensor != null && props != null && eventSource != null && pool != null && timeoutPool != null && logger != null) {
            locationQueue.clear();
            cache.clear();
            exitListeners.clear();
            entryListeners.clear();
            activeListeners.clear();
            eventListeners.clear();
            sensor.removeDetectionListener(this);
            sensor.removeTimeoutListener(this);
            unregister();

            final WifiScanService wifiScanService = this.wifiScanService;

            if (wifiScanService != null) {
                wifiScanService.unregisterListener(this);
            }

            detachListeners();

            if (EngineUtils.isOreoOrLaterSetting(props)) {
                eventSource.removeListener(this);
            }

            pool.lock();
            timeoutPool.lock();

            logger.release(TAG);
        }
    }

    /**
     * A failed network attempt. If the location source is available, it escalates to that source
     * while pending or moving, or on odd consecutive timeouts. Otherwise it schedules a backoff.
     * Example when stationary: the first timeout since a fix escalates, the second schedules, the
     * third escalates again. Only setCurrentFix and doStart reset consecutiveCount.
     */
    @Override
    public void onNetworkTimeout() {
        final LocationDataSource sensor = locationDataSource;

        if (sensor != null) {
            ++retryCount;
            ++consecutiveCount;
            detachListeners();

            if (sensor.isLocationAvailable() && (phase == 1 || movingState == 1 || consecutiveCount % 2 == 1)) {
                // Because locationAvailable is true here, moveRequested 1 makes startListening
                // choose the location source; startListening clears it there.
                moveRequested = 1;

                startListening();
            } else {
                if (phase == 1) {
                    flushPending();
                }

                scheduleNextUpdate();
            }
        }
    }

    /**
     * Accepting a fix resets both failure counters, so the next delay is the normal interval.
     * shiftState then moves phase, moving and speed into their previous fields, which processFixes
     * reads.
     */
    void setCurrentFix(final LocationData location) {
        previousFix = currentFix;
        currentFix = location;
        retryCount = 0;
        consecutiveCount = 0;
        shiftState();
    }

    /**
     * Final disposal: drops every reference and disposes both pools. The null guards throughout
     * the class turn later callbacks into no-ops.
     */
    @Override
    protected final void release() {
        syncCounter = null;
        geofenceDataService = null;
        geofenceEventSource = null;
        geofenceTransitionSource = null;
        locationDataSource = null;
        settings = null;

        if (geofenceStates != null) {
            geofenceStates.clear();
            geofenceStates = null;
        }

        if (recentPoints != null) {
            if (recentPoints[0] != null) {
                recentPoints[0] = null;
            }

            if (recentPoints[1] != null) {
                recentPoints[1] = null;
            }

            recentPoints = null;
        }

        if (previousPoints != null) {
            if (previousPoints[0] != null) {
                previousPoints[0] = null;
            }

            if (previousPoints[1] != null) {
                previousPoints[1] = null;
            }

            previousPoints = null;
        }

        candidateFix = null;
        candidateFixAlt = null;
        currentFix = null;
        previousFix = null;
        networkLocationSource = null;
        passiveLocationSource = null;

        if (pendingLocations != null) {
            pendingLocations.clear();
            pendingLocations = null;
        }

        if (egressListeners != null) {
            egressListeners.clear();
            egressListeners = null;
        }

        if (ingressListeners != null) {
            ingressListeners.clear();
            ingressListeners = null;
        }

        if (passiveListeners != null) {
            passiveListeners.clear();
            passiveListeners = null;
        }

        if (transitionListeners != null) {
            transitionListeners.clear();
            transitionListeners = null;
        }

        if (stateListeners != null) {
            stateListeners.clear();
            stateListeners = null;
        }

        startTask = null;
        positionUpdateTimeoutTask = null;

        if (geofencerThreadPool != null) {
            geofencerThreadPool.dispose();
            geofencerThreadPool = null;
        }

        if (timeoutThreadPool != null) {
            timeoutThreadPool.dispose();
            timeoutThreadPool = null;
        }

        significantMotionService = null;
        wakeLockService = null;
        wifiScanService = null;
    }

    /**
     * Delivers under the stateListeners monitor, logging any listener exception and continuing.
     */
    void notifyStateListeners(final boolean moving) {
        final Queue<StateListener> listeners = stateListeners;

        if (listeners != null) {
            synchronized (listeners) {
                for (final StateListener listener : listeners) {
                    try {
                        listener.onStateChanged(moving);
                    } catch (final Exception e) {
                        e.printStackTrace();
                        Logger2.error(TAG, e);
                    }
                }
            }
        }
    }

    /**
     * Saves the current phase, moving and speed state into their previous fields, then clears them
     * along with moveRequested and forceEvaluation.
     */
    void shiftState() {
        previousPhase = phase;
        phase = 0;
        moveRequested = 0;

        previousMovingState = movingState;
        movingState = 0;
        forceEvaluation = 0;

        previousSpeedState = speedState;
        speedState = 0;
    }

    /**
     * If the scheduled time has passed, drains the geofencer pool and runs startTask synchronously
     * on the calling thread rather than waiting for the pool.
     */
    void checkTimeoutExpired() {
        final DelayedPool pool = geofencerThreadPool;
        final Runnable task = startTask;

        if (pool != null && task != null) {
            final long timeoutMs = nextUpdateTime - System.currentTimeMillis();

            if (timeoutMs <= 0) {
                Math.abs(timeoutMs);

                pool.drain();
                task.run();
            }
        }
    }

    /**
     * Starts one fix attempt. If wifi or network location is off and the location source is also
     * unavailable, the attempt counts as a failed retry and the next cycle is scheduled. Otherwise
     * the location source is chosen when available and any of these holds: wifi is off, a move was
     * requested, a pending check follows a fast moving cycle, or the track is moving fast with no
     * retries. In all other cases the network source is chosen.
     */
    void startListening() {
        final WifiScanService wifiDataSource = wifiScanService;
        final NetworkLocationDataSource networkLocationSource = this.networkLocationSource;
        final LocationDataSource finalSource = this.locationDataSource;

        if (wifiDataSource != null && networkLocationSource != null && finalSource != null) {
            final boolean wifiEnabled = wifiDataSource.isEnabled();
            final boolean locationServicesEnabled = networkLocationSource.isLocationAvailable();
            final boolean locationAvailable = finalSource.isLocationAvailable();

            // Example: wifi on and network available, but location source unavailable: the check
            // fails, so the network path below is taken.
            if ((!wifiEnabled || !locationServicesEnabled) && !locationAvailable) {
                ++retryCount;

                if (phase == 1) {
                    flushPending();
                }

                scheduleNextUpdate();
                return;
            }

            final int newPhase = phase;
            final int moveChangeState = moveRequested;
            final int moveState = this.movingState;
            final int previousMoveState = this.previousMovingState;
            final int newSpeedState = this.speedState;
            final int previousSpeedState = this.previousSpeedState;
            final int retryCount = this.retryCount;
            final boolean moveConditionWifi = locationAvailable && (!wifiEnabled || (moveChangeState == 1 || (newPhase == 1 && previousMoveState == 1 && previousSpeedState == 1) || (moveState == 1 && newSpeedState == 1 && retryCount == 0)));

            // Each branch resets its own counter and sentinel candidate and nulls the other
            // candidate, so only the matching callback passes its null guard. The other source's
            // listeners are removed before attaching.
            if (moveConditionWifi) {
                stableCount = 0;
                // Sentinel values let the first real fix win the accuracy and age comparisons.
                candidateFix = new LocationData();
                candidateFix.setAccuracy(Double.MAX_VALUE);
                candidateFix.setElapsedTime(Long.MAX_VALUE);
                candidateFixAlt = null;
                moveRequested = 0;

                networkLocationSource.removeUpdateListener(this);
                networkLocationSource.removeTimeoutListener(this);
                finalSource.addUpdateListener(this);
                finalSource.addTimeoutListener(this);

                fetchMode = 1;
            } else {
                stableCountGeneral = 0;
                candidateFixAlt = new LocationData();
                candidateFixAlt.setAccuracy(Double.MAX_VALUE);
                candidateFixAlt.setElapsedTime(Long.MAX_VALUE);
                candidateFix = null;

                finalSource.removeUpdateListener(this);
                finalSource.removeTimeoutListener(this);
                networkLocationSource.addUpdateListener(this);
                networkLocationSource.addTimeoutListener(this);

                fetchMode = 0;
            }
        }
    }

    /**
     * Undoes the idle registration made by scheduleNextUpdate, under the same settings checks.
     */
    void unregister() {
        final EngineProperties props = this.settings;
        final PassiveLocationDataSource passiveLocationSource = this.passiveLocationSource;
        final GeofenceTransitionDataService passiveGeofenceSource = this.geofenceTransitionSource;

        if (props != null && passiveLocationSource != null && passiveGeofenceSource != null && EngineUtils.isOreoOrLaterSetting(props)) {
            if (passiveUpdatesEnabled) {
                passiveLocationSource.removeListener(this);
            }

            passiveGeofenceSource.removeListener(this);
        }
    }

    /**
     * Registers this object for wifi scan results; scheduleNextUpdate removes it again.
     */
    void acquireLock() {
        final WifiScanService wifiScanService = this.wifiScanService;

        if (wifiScanService != null) {
            wifiScanService.registerListener(this);
        }
    }

    void detachListeners() {
        final NetworkLocationDataSource networkLocationSource = this.networkLocationSource;
        final LocationDataSource finalSource = this.locationDataSource;
        final DelayedPool timeoutPool = this.timeoutThreadPool;

        if (networkLocationSource != null && finalSource != null && timeoutPool != null) {
            final int fetchMode = this.fetchMode;

            // fetchMode records which source startListening attached to, so its listeners are
            // removed.
            if (fetchMode == 0) {
                networkLocationSource.removeUpdateListener(this);
                networkLocationSource.removeTimeoutListener(this);
            } else if (fetchMode == 1) {
                finalSource.removeUpdateListener(this);
                finalSource.removeTimeoutListener(this);
            }

            // Also drains the timeout pool, where fetch callbacks queue the 60 s timeout task.
            timeoutPool.drain();
        }
    }

    /**
     * Reports every pending network exit as an exit. Each key in geofenceStates is passed to
     * consumeEntered, non-null events are batched as egress with currentFix, and the map is
     * emptied. Called when an attempt fails during phase 1; it resets phase to 0.
     */
    void flushPending() {
        final Map<GeofenceKey, int[]> cache = geofenceStates;
        final GeofenceDataService geofenceDataService = this.geofenceDataService;

        if (cache != null && geofenceDataService != null) {
            final LinkedList<GeofenceEvent> events = new LinkedList<GeofenceEvent>();
            final Set<GeofenceKey> keys = cache.keySet();

            synchronized (cache) {
                final Iterator<GeofenceKey> iterator = keys.iterator();

                while (iterator.hasNext()) {
                    final GeofenceEvent event = geofenceDataService.consumeEntered(iterator.next());

                    if (event != null) {
                        events.add(event);
                    }

                    iterator.remove();
                }
            }

            if (events.peek() != null) {
                final GeofenceBatch batch = new GeofenceBatch(currentFix);

                batch.setTag("egress");
                batch.setBreaches(events);
                notifyEgress(batch);
            }

            phase = 0;
        }
    }

    /**
     * Receives true when motion is detected or the check times out, and false when no motion was
     * detected.
     */
    public interface StateListener {

        public void onStateChanged(boolean moving);
    }

    /**
     * Called once per completed evaluation; each argument is null when no event of that kind was
     * found.
     */
    public interface TransitionListener {

        public void onTransition(GeofenceEvent entry, GeofenceEvent exit);
    }

    /**
     * Receives every breach event of an evaluation, only when collectPassive is set.
     */
    public interface PassiveListener {

        public void onPassiveGeofence(GeofenceBatch event);
    }

    /**
     * Receives a batch tagged "ingress" with the breach events of ingress fences.
     */
    public interface IngressListener {

        public void onIngressGeofence(GeofenceBatch event);
    }

    /**
     * Receives egress batches from processFixes, and from flushPending when pending exits are
     * resolved.
     */
    public interface EgressListener {

        public void onEgressGeofence(GeofenceBatch event);
    }
}
