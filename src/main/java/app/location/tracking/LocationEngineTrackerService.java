/*
 * Receives location updates from the context's location data source and runs a trajectory matcher
 * on them on a worker pool. It turns the matched points into a timestamp-ordered route without
 * repeated positions and publishes it to route listeners. initialize reads the collaborators from
 * the context. doStart acquires a wake lock, resets route and statistics state, creates a fresh
 * matcher, unlocks the pool and subscribes to updates, and doStop undoes this. TrackerUpdateTask
 * shares the fields: on the pool thread it reads currentLocation and the matcher, and it writes
 * the counters and updateStartTime.
 */
package app.location.tracking;

import app.location.common.Logger2;
import app.location.data.LocationDataSource;
import app.location.data.WakeLockDataService;
import app.location.engine.ServiceProvider;
import app.location.event.LocationData;
import app.location.runner.DurablePool;
import app.location.runner.ProviderRegistry;
import app.location.runner.ThreadedComponent;
import app.matching.model.LocationObject;
import app.matching.model.MatchedPoint;
import app.matching.model.TrackLocation;
import app.route.search.RoutePlanner;
import com.draradex.locationengine.apklib.util.EngineUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Matches incoming locations on a worker pool and publishes the resulting routes
 * and update statistics to registered listeners.
 */
public class LocationEngineTrackerService extends ThreadedComponent
    implements LocationDataSource.LocationUpdateListener, LocationDataSource.LocationTimeoutListener {
  LocationEngineContext context;
  LocationDataSource locationEngine;
  WakeLockDataService wakeLock;
  DurablePool updateExecutor;
  Runnable updateTask;
  /**
   * Wall-clock time of the last published route; TrackerUpdateTask omits a result when this is
   * later than its own start time.
   */
  AtomicLong lastResultTime = new AtomicLong(0);
  /**
   * Start time of the pool update in progress, or 0 when none is running.
   */
  AtomicLong updateStartTime = new AtomicLong(0);
  /**
   * Latest location stored for the pool task, which reads this field when it runs rather than when
   * it is queued.
   */
  LocationData currentLocation;
  /**
   * Last published route; its timestamp is the lower bound for the next buildRoutes call.
   */
  TrackLocation currentRoute;
  TrajectoryMatcher matcher;
  Queue<StatsListener> statsListeners = new ConcurrentLinkedQueue<>();
  Queue<RouteListener> routeListeners = new ConcurrentLinkedQueue<>();
  RoutePlanner roadData;
  /**
   * Statistics written by TrackerUpdateTask, reset in doStart and reported through notifyStats.
   */
  int omittedCount;
  int runCount;
  int hitCount;
  long totalUpdateTime;

  public LocationEngineTrackerService() {
    super("LocationEngineTrackerService");
  }

  /**
   * Taking the queue's lock makes the absent-check and add atomic against removals and
   * publishRoute's delivery loop; once release has nulled the queue, nothing is added.
   */
  public void addRouteListener(RouteListener listener) {
    Queue<RouteListener> listenerQueue = routeListeners;
    if (listenerQueue != null) {
      synchronized (listenerQueue) {
        EngineUtils.addIfAbsent(listenerQueue, listener);
      }
    }
  }

  /**
   * Produces a route whose points have strictly increasing timestamps, all after the current
   * route's timestamp (or 0). For each matched point it first keeps the road segments that fit
   * before the point, then appends the point itself.
   */
  protected void buildRoutes(List<MatchedPoint> samples) {
    final RoutePlanner roadData = this.roadData;

    // Nothing is published when road data is missing or samples is null or empty.
    if (roadData == null || 0 >= (samples != null ? samples.size() : 0))
      return;

    final List<MatchedPoint> resultPath = samples;
    List<LocationObject> points = new ArrayList<>();
    int size = resultPath.size();
    LocationData lastRoute = this.currentRoute;
    long priorTimestamp = lastRoute != null ? lastRoute.getTimestampValue() : 0;

    for (int i = 0; i < size; i++) {
      MatchedPoint rpoint = resultPath.get(i);
      // Scaled by 1000 to compare on the same scale as the segments' getTimestampMillis.
      long timestamp = (long) (rpoint.getTimestamp() * 1000);
      long nextTimestamp = ((i + 1) < (size - 1)) ? (long) (resultPath.get(i + 1).getTimestamp() *
          1000) : Long.MAX_VALUE;

      // With priorTimestamp at 2000, for example, a point at 1.5 scales to 1500 and is dropped
      // together with its segments.
      if (timestamp <= priorTimestamp || timestamp >= nextTimestamp) {
        Objects.toString(rpoint.getKey());
        Objects.toString(rpoint.getSample());
        // Skip point that cannot be plotted chronologically.
        continue;
      }

      List<LocationObject> segments = roadData.buildSegments(rpoint);
      int segmentCount = segments != null ? segments.size() : 0;

      if (segmentCount > 0) {
        for (int j = 0; j < segmentCount; j++) {
          LocationObject ro = segments.get(j);
          long builtTimestamp = ro.getTimestampMillis();
          // The bound is the next segment's time, or else the matched point's own time, so
          // accepted segments stay before the point appended after them.
          long nextBuiltTimestamp = (j + 1) < (segmentCount - 1) ?
              segments.get(j + 1).getTimestampMillis() :
              timestamp;

          // With a prior of 1000 and a bound of 1500, segments at 1200 then 1100 give: 1200
          // accepted and prior raised to 1200, then 1100 rejected.
          if (builtTimestamp > priorTimestamp && builtTimestamp < nextBuiltTimestamp) {
            points.add(ro);
            // Later points must not be plotted behind this one.
            priorTimestamp = builtTimestamp;
            continue;
          }

          Objects.toString(ro.getLatitude());
          Objects.toString(ro.getLongitude());

          LocationData cl = this.currentRoute;
          if (cl != null) {
            cl.getTimestampValue();
          }
        }
      }

      // The point is appended even when all its segments were rejected, with its sample cost
      // floored at 5.0.
      points.add(new LocationObject(rpoint.getLatitudeRad(), rpoint.getLongitudeRad(),
          rpoint.getAltitude(), rpoint.getSpeed(), rpoint.getBearing(),
          Math.max(5.0d, rpoint.getSampleCost()), rpoint.getTimestamp(),
          rpoint.getElapsedRealtimeNanos()));
      priorTimestamp = timestamp;
    }

    size = points.size();
    if (size > 0) {
      // process route index in reverse to remove duplicates.
      LocationObject p = points.get(size - 1);
      // The head is built from the last point before duplicates are removed, then given the
      // filtered list as its children.
      TrackLocation headPoint = new TrackLocation(p);
      HashSet<String> history = new HashSet<>();

      // Walking backwards keeps the last occurrence of each latitude,longitude pair, and removing
      // index i leaves the indices still to visit unshifted; for A, B, A the first A is removed,
      // leaving B, A.
      for (int i = size - 1; i > -1; i--) {
        p = points.get(i);

        if (!history.add(p.getLatitude() + "," + p.getLongitude())) {
          // Location is already in route index, remove it.
          points.remove(i);
          size--;
        }
      }

      List<TrackLocation> children = new ArrayList<>();

      for (int i = 0; i < size; i++) {
        p = points.get(i);
        children.add(new TrackLocation(p));
      }

      // Set the head point's children to the whole path.
      headPoint.setChildren(children);

      // Deliver the route.
      publishRoute(headPoint);
    }
  }

  /**
   * Must run before doStart, which does nothing unless the pool, wake lock and context set here
   * are non-null.
   */
  @Override
  protected void initialize(ServiceProvider context) {
    this.context = (LocationEngineContext) context;

    ProviderRegistry reg = this.context.getRunnerServiceRegistry();
    updateExecutor = reg.getOrCreatePool("trackerUpdateThreadPool");
    updateTask = new TrackerUpdateTask(this);

    LocationEngineContext aContext = this.context;
    locationEngine = aContext.getLocationDataService();
    roadData = aContext.roadData;
    wakeLock = aContext.getWakeLockDataService();
  }

  /**
   * Returns at once after release has nulled the queue, pool or wake lock. Route listeners are
   * dropped and must be added again after a restart. The pool is locked, which doStart undoes, and
   * the wake lock is released under the tag it was acquired with.
   */
  @Override
  protected void doStop(Map opts) {
    Queue<RouteListener> queue = routeListeners;
    DurablePool updateExecutor = this.updateExecutor;
    WakeLockDataService wakeLock = this.wakeLock;

    if (queue == null || updateExecutor == null || wakeLock == null)
      return;

    // Clear the queue of listeners.
    queue.clear();

    LocationDataSource le = locationEngine;
    if (le != null) {
      le.removeUpdateListener(this);
      le.removeTimeoutListener(this);
    }

    updateExecutor.lock();

    // Release the wake lock
    wakeLock.release("LocationEngineTrackerService");
  }

  public void removeRouteListener(RouteListener listener) {
    Queue<RouteListener> listenerQueue = routeListeners;
    if (listenerQueue != null) {
      synchronized (listenerQueue) {
        EngineUtils.removeByIdentity(listenerQueue, listener);
      }
    }
  }

  /**
   * Re-subscribes by removing and then adding both listeners on the current data source.
   */
  @Override
  public void onLocationTimeout() {
    LocationDataSource le = locationEngine;
    if (le != null) {
      le.removeUpdateListener(this);
      le.removeTimeoutListener(this);
    }

    le = locationEngine;
    if (le != null) {
      le.addUpdateListener(this);
      le.addTimeoutListener(this);
    }
  }

  /**
   * The wake lock, resets and pool unlock all come before subscribing, so the first update finds a
   * fresh matcher, zeroed counters and an unlocked pool.
   */
  @Override
  protected void doStart(Map opts) {
    WakeLockDataService wakeLock = this.wakeLock;
    LocationEngineContext context = this.context;
    DurablePool updateExecutor = this.updateExecutor;

    if (wakeLock != null && context != null && updateExecutor != null) {
      // Get a wakelock
      wakeLock.acquire("LocationEngineTrackerService");

      // Reset currentLocation and currentRoute
      currentLocation = null;
      currentRoute = null;

      // Reset stats.
      omittedCount = 0;
      runCount = 0;
      hitCount = 0;
      totalUpdateTime = 0L;

      // Create a new instance of tracker route data.
      matcher = new TrajectoryMatcher(context);

      double maxLatency = matcher.maxLatency;

      // Unlock the tracker pool
      updateExecutor.unlock();

      LocationDataSource le = locationEngine;
      if (le != null) {
        le.addUpdateListener(this);
        le.addTimeoutListener(this);
      }
    }
  }

  /**
   * Stamping lastResultTime before delivery makes a pool task that started earlier omit its
   * result. Once release has nulled the fields, nothing is delivered.
   */
  protected void publishRoute(TrackLocation result) {
    AtomicLong lastResultTime = this.lastResultTime;
    Queue<RouteListener> queue = routeListeners;

    if (lastResultTime != null && queue != null) {
      // Trigger last result time.
      lastResultTime.set(System.currentTimeMillis());
      currentRoute = result;

      // Added children if needed.
      if (result.getChildren() == null) {
        // A route of a single location gets itself as its only child, so listeners always find a
        // child list.
        List<TrackLocation> children = new ArrayList<>(1);
        children.add(result);
        result.setChildren(children);
      }

      // Deliver the route to any route listeners.
      synchronized (queue) {
        // A listener that throws is logged, and the rest are still called.
        for (RouteListener l : queue) {
          try {
            l.onRoute(result);
          } catch (Exception ex) {
            ex.printStackTrace();
            Logger2.error("LocationEngineTrackerService", ex);
          }
        }
      }
    }
  }

  /**
   * The average is the total update time divided by the run count in integer division, or 0 before
   * any run; 250 ms over 4 runs reports 62.
   */
  protected void notifyStats(boolean omitted, long updateTime) {
    Queue<StatsListener> listeners = statsListeners;
    if (listeners != null) {
      synchronized (listeners) {
        for (StatsListener l : listeners) {
          try {
            l.onStats(omitted, updateTime,
                runCount, hitCount, omittedCount, runCount > 0 ?
                    (totalUpdateTime / runCount) : 0);
          } catch (Exception ex) {
            ex.printStackTrace();
            Logger2.error("LocationEngineTrackerService", ex);
          }
        }
      }
    }
  }

  @Override
  public void onLocationUpdate(LocationData l) {
    RoutePlanner roadData = this.roadData;
    TrajectoryMatcher matcher = this.matcher;
    AtomicLong updateStartTime = this.updateStartTime;
    DurablePool updateExecutor = this.updateExecutor;
    Runnable updateTask = this.updateTask;

    // Skip the update if service components
    // are missing or if location is stale.
    if (roadData == null || matcher == null || updateStartTime == null ||
        updateExecutor == null || updateTask == null ||
        l == null || l.getElapsedTime() > 15000L)
      return;

    roadData.updateLocation(l.getLatitude(), l.getLongitude());

    // Applies only when maxLatency is not positive and an update has run for over a second. For
    // example, an update started at 10,000 ms and checked at 11,200 ms has run for 1,200 ms, so
    // this location is published as is. The running update's later result is then omitted, because
    // lastResultTime is now newer.
    if (!(matcher.maxLatency > 0.0) && updateStartTime.get() != 0 &&
        (System.currentTimeMillis() - updateStartTime.get()) > 1000) {
      // An update has been running for over a second; pass the location through directly.
      publishRoute(new TrackLocation(l));
    } else {
      // Store the current location.
      currentLocation = l;
      // The location is stored before the task is queued, so the task picks up this location or a
      // newer one.
      updateExecutor.drain();
      // Schedule location tracking on another thread so that we don't block the
      // current update thread.
      updateExecutor.execute(updateTask);
    }
  }

  /**
   * After this, the null checks in the other methods make updates, publications, starts and stops
   * return early.
   */
  @Override
  protected final void release() {
    // Release references held by this object.
    lastResultTime = null;
    updateStartTime = null;
    if (updateExecutor != null) {
      updateExecutor.dispose();
      updateExecutor = null;
    }
    locationEngine = null;
    context = null;
    currentLocation = null;
    currentRoute = null;

    Queue<StatsListener> queue = statsListeners;
    if (queue != null) {
      queue.clear();
      statsListeners = null;
    }

    Queue<RouteListener> queue2 = routeListeners;
    if (queue2 != null) {
      queue2.clear();
      routeListeners = null;
    }

    roadData = null;
    updateTask = null;
    matcher = null;
    wakeLock = null;
  }

  public interface StatsListener {
    void onStats(boolean omitted, long updateTime, int runCount, int hitCount,
                 int omittedCount, long avgTime);
  }

  public interface RouteListener {
    void onRoute(TrackLocation node);
  }

}
