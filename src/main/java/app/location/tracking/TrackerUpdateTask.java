/*
 * Runs one matching pass on the tracker's pool thread. It matches the tracker's current location
 * and checks whether the result is still worth publishing. It then builds and publishes the route
 * through the tracker and records timing statistics.
 */
package app.location.tracking;

import app.location.common.Logger2;
import app.location.event.LocationData;
import app.matching.model.MatchedPoint;
import app.matching.model.SamplePoint;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

class TrackerUpdateTask implements Runnable {
  final LocationEngineTrackerService tracker;

  TrackerUpdateTask(LocationEngineTrackerService tracker) {
    this.tracker = tracker;
  }

  @Override
  public void run() {
    LocationEngineTrackerService tracker = this.tracker;

    AtomicLong updateStartTime = tracker.updateStartTime;
    LocationData currentLocation = tracker.currentLocation;
    TrajectoryMatcher matcher = tracker.matcher;
    AtomicLong lastResultTime = tracker.lastResultTime;

    // Returns without counting a run once the tracker is released or before any location is
    // stored.
    if (updateStartTime == null || currentLocation == null || matcher == null ||
        lastResultTime == null)
      return;

    final long startTimeMillis = System.currentTimeMillis();
    boolean omitted = false;

    tracker.runCount++;
    updateStartTime.set(startTimeMillis);

    try {
      List<MatchedPoint> result =
          matcher.matchLocation(new SamplePoint(currentLocation));

      final int resultSize = result != null ? result.size() : 0;

      if (resultSize > 0) {
        // A result is used when latency is allowed or no route was published since this pass
        // started. If the pass started at 5,000 ms and a pass-through route was published at 5,400
        // ms, it is counted as omitted. An empty result counts only as a run.
        if (matcher.maxLatency > 0.0 || updateStartTime.get() > lastResultTime.get()) {
          tracker.hitCount++;
          if (matcher.maxLatency > 0.0) {
            tracker.buildRoutes(result);
          } else {
            // Without latency, only the first point is used.
            tracker.buildRoutes(result.subList(0, 1));
          }
        } else {
          tracker.omittedCount++;
          omitted = true;
        }
      }
    } catch (Exception e) {
      Logger2.error("LocationEngineTrackerService", e);
    } finally {
      // Reset to 0 even after a failure, so the next location update does not see an update still
      // running.
      updateStartTime.set(0);
      long updateTime = System.currentTimeMillis() - startTimeMillis;
      tracker.totalUpdateTime += updateTime;
      // The stats summary is built but not used.
      new StringBuilder().append("omitted=").append(omitted).append("|updateTime=").append(updateTime)
          .append("|runs=").append(tracker.runCount).append("|hits=").append(tracker.hitCount)
          .append("|misses=").append(tracker.omittedCount).append("|avg=")
          .append(tracker.runCount > 0 ? (tracker.totalUpdateTime / tracker.runCount) : 0L)
          .toString();
      tracker.notifyStats(omitted, updateTime);
    }

  }
}
