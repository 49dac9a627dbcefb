/*
 * Runs the context's tracker for one sender, relays its route samples and keeps a merged reference
 * sample. TRACKER_START registers the session as route listener, starts the tracker and attaches
 * the sender. A forwarded TRACKER_END unregisters, stops, detaches and replies on the same
 * channel. Disposal stops the tracker and clears it for good.
 */
package app.tracking.tracker;

import app.geo.GeoUtils;
import app.location.base.MessageNode;
import app.location.event.LocationData;
import app.location.tracking.LocationEngineContext;
import app.location.tracking.LocationEngineTrackerService;
import app.matching.model.TrackLocation;

import java.util.Map;
import java.util.Objects;

/**
 * Forwards route updates from the tracker to the attached node and merges consecutive nearby samples.
 */
public class TrackerSession extends MessageNode<LocationEngineContext> implements LocationEngineTrackerService.RouteListener {

    LocationEngineTrackerService tracker;
    /**
     * Reference sample that later nearby samples are merged into in place; TRACKER_START clears it
     * so a new run starts fresh.
     */
    TrackLocation lastLocation;

    public TrackerSession(LocationEngineContext context) {
        super(context);
        tracker = context.getTrackerService();
    }

    @Override
    protected void onMessage(MessageNode sender, String channel, Object message) {
        if (channel == "TRACKER_START") {
            if (tracker != null) {
                lastLocation = null;
                tracker.addRouteListener(this);
                tracker.start((Map<String, Object>) null);
                attach(sender, channel);
            }
        }
    }

    @Override
    protected final void onDispose() {
        if (tracker != null) {
            tracker.stop(null);
            tracker = null;
        }
        lastLocation = null;
    }

    @Override
    protected void onForwardedMessage(MessageNode sender, MessageNode source, String channel, Object message) {
        if (channel == "TRACKER_END") {
            if (tracker != null) {
                tracker.removeRouteListener(this);
                tracker.stop(null);
                attach(null, null);
                // Replies on the same channel with no payload, after the tracker is stopped and
                // detached.
                sender.postMessage(sender, channel, null);
            }
        }
    }

    @Override
    public void onRoute(TrackLocation route) {
        MessageNode node = getParent();

        // non-attached - no forwarding, as there's no activity to pass it to
        if (node != null) {
            // The raw sample is posted before merging, so the parent never receives merged
            // coordinates.
            node.postMessage(this, "TRACKER_UPDATE", route);

            // Merge with the previous sample when the two are close enough.
            LocationData lastLoc = lastLocation;
            if (lastLoc != null) {
                double lastLat = lastLoc.getLatitude();
                double lastLng = lastLoc.getLongitude();
                // The merged accuracy is written back to the reference.
                double lastAccuracy = lastLoc.getAccuracy();
                double routeLat = route.getLatitude();
                double routeLng = route.getLongitude();
                double routeAccuracy = route.getAccuracy();

                double distance = GeoUtils.distance(lastLat, lastLng, routeLat, routeLng);

                // Distance divided by the combined accuracy. With accuracies 3 and 4 the divisor
                // is 5, so samples 5 apart give 1.0 and merge, while samples 10 or more apart
                // reset.
                double maxSpeed = distance / Math.sqrt(lastAccuracy*lastAccuracy + routeAccuracy*routeAccuracy);
                // After clearing, control falls through to the end, so this route becomes the new
                // reference.
                if (maxSpeed >= 2.0) {
                    // Something seems wrong; move along.
                    lastLocation = null;
                } else {
                    long age = route.getTimestampValue() - lastLoc.getTimestampValue();
                    // A nearby sample 600000 or more timestamp units after the reference posts
                    // TRACKER_END and leaves the reference untouched.
                    if (age >= 10*60000L) {
                        // Too old; end session.
                        postMessage(this, "TRACKER_END", null);
                        return;
                    }

                    // Accuracies a and b fuse into sqrt(a*a*b*b/(a*a+b*b)), which is below both: 3
                    // and 4 give 2.4.
                    double newAccuracy = Math.sqrt(lastAccuracy*lastAccuracy*routeAccuracy*routeAccuracy / (lastAccuracy*lastAccuracy + routeAccuracy*routeAccuracy));

                    // The weights are a*a/(a*a+b*b) and b*b/(a*a+b*b) and add up to 1. With 3 and
                    // 4, the old sample weighs 0.64 and the new one 0.36.
                    double weightRoute = (newAccuracy*newAccuracy) / (routeAccuracy*routeAccuracy);
                    double weightLast = (newAccuracy*newAccuracy) / (lastAccuracy*lastAccuracy);
                    routeLat = lastLat*weightLast + routeLat*weightRoute;
                    routeLng = lastLng*weightLast + routeLng*weightRoute;

                    // The reference object itself is updated, and the return skips the
                    // reassignment below, so later nearby samples keep accumulating into it.
                    lastLoc.setLatitude(routeLat);
                    lastLoc.setLongitude(routeLng);
                    lastLoc.setAccuracy(newAccuracy);
                    Objects.toString(lastLoc);
                    return;
                }
            }
            // Use the last sample as reference.
            lastLocation = route;
        }
    }

}
