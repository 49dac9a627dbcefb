/*
 * Plans and prices travel between road-graph segments for matched location points. expandRoute
 * runs a best-first search over the outgoing segments held by the tracked geometry cache and
 * stores the cheapest route to each requested destination in the route cache. getRoute reads that
 * cache and starts the search on a miss, and estimateCost and buildSegments both build on
 * getRoute. Every cache field starts null, so bind must run before any lookup does work, and
 * dispose clears the fields again.
 */
package app.route.search;

import app.location.engine.Disposable;
import app.location.tracking.GeomCacheService;
import app.location.tracking.LocationEngineContext;
import app.location.tracking.TrackedGeomCache;
import app.geom.cache.GeomManager;
import app.geo.math.GeoMath;
import app.matching.model.LatLng;
import app.matching.model.LocationObject;
import app.matching.model.MatchedPoint;
import app.matching.model.Route;
import app.matching.model.RouteKey;
import app.matching.model.Segment;
import app.matching.model.SegmentKey;
import app.geo.BoundingBox;
import app.geo.GeoUtils;

import com.draradex.locationengine.apklib.cache.Cache;
import com.draradex.locationengine.apklib.cache.RouteCacheService;
import com.draradex.locationengine.apklib.util.EngineUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * RoutePlanner exposes methods used for determining cost of traveling
 * between segments in the graph.
 */

public class RoutePlanner implements Disposable {
    /**
     * Upper limit on a candidate route's length in expandRoute. Only updateDirection sets it, so
     * until that runs it stays 0.0 and only zero-length routes are queued.
     */
    double maxCost;
    boolean reversed;
    GeomCacheService listener;
    TrackedGeomCache nodeIndex;
    RouteCacheService pathCache;

    /**
     * Orders queue entries by route length, then by insertion order. Because the order values are
     * unique, the TreeSet never treats two distinct entries as equal and drops one.
     */
    static class QueueEntry implements Comparable {
        final Route path;
        final int order;

        @Override
        public int compareTo(Object another) {
            QueueEntry o = (QueueEntry) another;
            int ret = Double.compare(path.getLength(), o.path.getLength());
            if(ret == 0)
                ret = Integer.compare(order, o.order);
            return ret;
        }

        QueueEntry(Route path, int order) {
            this.path = path;
            this.order = order;
        }
    }

    /**
     * Best-first search from seg, caching the cheapest route to each destination segment.
     * Destinations that cannot be reached within maxCost are cached as Route.EMPTY.
     */
    public void expandRoute(Segment seg, List<Segment> dest) {
        // Each cache field is read once into a local, so the method keeps one reference even if
        // dispose clears the field meanwhile.
        Cache paths = pathCache;
        if(paths == null)
            return;
        int count = dest.size();
        // Walks backwards so that removing an entry does not shift the entries still to be
        // checked. Destinations already cached are removed from the caller's list itself.
        for(int i = count - 1; i > -1; --i) {
            Segment to = dest.get(i);
            if(paths.get(new RouteKey(seg.getKey(), to.getKey())) != null) {
                dest.remove(i);
                --count;
            }
        }
        if(count < 1)
            return;
        HashSet<RouteKey> visited = new HashSet<>();
        Route path = new Route(seg);
        QueueEntry entry;
        TreeSet<QueueEntry> queue = new TreeSet<>();
        List<Segment> nextSegs;
        Segment next;
        Route temp;
        RouteKey check;
        // Insertion counter used as the tie-breaker. It also grows once per outer iteration, so
        // values keep rising across expansions.
        int index = 0;
        int nextCount, i;
        while(true) {
            ++index;
            next = path.getSegment();
            GeomManager nodes = nodeIndex;
            nextSegs = null;
            if(nodes != null) {
                long[] nextIds = next.getOutgoing();
                int idCount = nextIds != null ? nextIds.length : 0;
                if(idCount > 0) {
                    // A successor is looked up by the end node of the current segment paired with
                    // each outgoing id. Ids with no cached segment are skipped.
                    long startId = next.getEndNode().getNodeId();
                    nextSegs = new ArrayList<>(idCount);
                    for(i = 0; i < idCount; ++i) {
                        Segment candidate = nodes.getTile(new SegmentKey(startId, nextIds[i]));
                        if(candidate != null)
                            nextSegs.add(candidate);
                    }
                }
            }
            if((nextCount = nextSegs != null ? nextSegs.size() : 0) > 0) {
                for(i = 0; i < nextCount; ++i) {
                    temp = new Route(path, nextSegs.get(i));
                    // Prunes routes already popped from the queue and routes longer than maxCost,
                    // so the search space is bounded by maxCost.
                    if(!visited.contains(temp.getKey()) && temp.getLength() <= maxCost) {
                        queue.add(new QueueEntry(temp, index));
                        ++index;
                    }
                }
            }
            // Pops the cheapest route. The first pop that ends on a destination is therefore the
            // shortest route to it within the bound.
            if(queue.size() > 0) {
                entry = queue.first();
                queue.remove(entry);
                path = entry.path;
                check = path.getKey();
                visited.add(check);
                // A reached destination is cached under the popped route's own key and removed
                // from dest, so it is matched only once.
                for(i = 0; i < count; ++i) {
                    Segment dst = dest.get(i);
                    if(!path.getSegment().equals(dst))
                        continue;
                    path.clearKey();
                    paths.put(check, path);
                    dest.remove(i);
                    --count;
                    break;
                }
                // Keeps searching until every remaining destination has been found.
                if(count > 0)
                    continue;
                break;
            } else {
                // With the queue exhausted, the destinations still unreached are cached as
                // Route.EMPTY under the start and destination keys. Later lookups then hit the
                // cache instead of searching again.
                for(i = 0; i < count; ++i) {
                    check = new RouteKey(seg.getKey(), dest.get(i).getKey());
                    Route.EMPTY.clearKey();
                    paths.put(check, Route.EMPTY);
                }
                break;
            }
        }
    }

    /**
     * Returns the route stored on the point, or resolves one between the previous point's segment
     * and this point's segment. Continuation points and points with no predecessor get no lookup
     * and keep a null route.
     */
    Route getRoute(MatchedPoint current) {
        Route r = current.getPath();
        if(r == null) {
            MatchedPoint prev = current.getPrevious();
            if(prev != null && !current.isContinuation()) {
                Segment s1 = prev.getSegment(), s2 = current.getSegment();
                Cache paths = pathCache;
                if(paths != null) {
                    RouteKey key = new RouteKey(s1.getKey(), s2.getKey());
                    r = (Route) paths.get(key);
                    if(r == null) {
                        List<Segment> segs = new ArrayList<>(1);
                        segs.add(s2);
                        expandRoute(s1, segs);
                        r = (Route) paths.get(key);
                    }
                    // An unreachable marker becomes null, and that null is still stored on the
                    // point through setPath.
                    if(r == Route.EMPTY)
                        r = null;
                }
                current.setPath(r);
            }
        }
        return r;
    }

    /**
     * The cost is the route length plus the leftover cost on the previous segment and the cost
     * into the current one, each divided by its segment speed. For example, length 10, prev end
     * cost 20 at speed 10, and current start cost 30 at speed 10 give 10 + 2 + 3 = 15.
     */
    public Double estimateCost(MatchedPoint current) {
        Double ret = current.getSegmentOffset();
        if(ret == null) {
            MatchedPoint prev = current.getPrevious();
            if(prev != null) {
                if (current.isContinuation())
                    ret = Math.max(0.0, (current.getStartCost() - prev.getStartCost()) /
                            current.getSegment().getSpeed());
                else {
                    // When no route exists, this returns without caching, so a later call tries
                    // again.
                    Route route = getRoute(current);
                    if(route != null) {
                        ret = (route.getLength() + prev.getEndCost() / prev.getSegment().getSpeed()
                                + current.getStartCost() / current.getSegment().getSpeed());
                    }
                    else
                        return ret;
                }
            }
            else
                ret = 0.0;
            current.setSegmentOffset(ret);
        }
        return ret;
    }

    /**
     * Collects every cached segment whose key appears in a zoom-16 tile covering bounds. It
     * returns null when no index is bound.
     */
    public Map<SegmentKey, Segment> segmentsInBounds(BoundingBox bounds) {
        GeomManager idx = nodeIndex;
        Map<SegmentKey, Segment> ret = null;
        if(idx != null) {
            ret = new HashMap<>();
            int[] tiles = GeoUtils.getTileRange(bounds, 16);
            Segment gn;
            List<SegmentKey> segs;
            SegmentKey gp;
            int l, i, j;

            for(j = tiles[0]; j <= tiles[2]; ++j) {
                for(i = tiles[1]; i <= tiles[3]; ++i) {
                    segs = idx.getTileKeys(GeoUtils.getTileBounds(j, i, tiles[4]));
                    l = segs != null ? segs.size() : 0;
                    for(int k = 0; k < l; ++k) {
                        gp = segs.get(k);
                        // A key can appear in several tiles, so the containsKey check keeps the
                        // first segment found and skips the repeated lookup.
                        if(!ret.containsKey(gp) && (gn = idx.getTile(gp)) != null)
                            ret.put(gp, gn);
                    }
                }
            }
        }

        return ret;
    }

    public synchronized void updateLocation(double latitude, double longitude) {
        GeomManager cache = nodeIndex;
        if(cache != null) {
            cache.setUserLocation(latitude, longitude);
        }
    }

    public final void bind(LocationEngineContext context) {
        listener = context.getGeomCache();
        nodeIndex = context.getTrackedGeomCache();
        pathCache = context.getRouteCache();
    }

    public final void dispose() {
        listener = null;
        nodeIndex = null;
        pathCache = null;
    }

    public boolean getReversed() { return reversed; }

    /**
     * Reversed means begin exceeds end. While reversed, maxCost takes cost and purging is
     * suspended in both caches; otherwise maxCost takes end and purging resumes. Without both
     * caches bound, nothing changes and the method returns false.
     */
    public synchronized boolean updateDirection(double begin, double end, double cost) {
        GeomCacheService idx = listener;
        Cache routes = pathCache;
        if(idx == null || routes == null) {
            return false;
        }
        reversed = begin > end;
        maxCost = reversed ? cost : end;
        ((Cache) idx).setPurgeSuspended(reversed);
        routes.setPurgeSuspended(reversed);
        return reversed;
    }

    /**
     * Build a list of dead-reckoning positions generated based on a graph segment path.
     */
    public List<LocationObject> buildSegments(MatchedPoint current) {
        // Returns null unless the route has at least two nodes and both a previous point and a
        // current segment exist.
        List<LocationObject> ret = null;
        GeomManager cache = nodeIndex;
        if(cache != null) {
            Route route = getRoute(current);
            SegmentKey[] nodes = route != null ? route.getNodes() : null;
            Segment s1, s2;
            LatLng start;
            int nodeCount = nodes != null ? nodes.length : 0;
            if(nodeCount > 1) {
                MatchedPoint prev = current.getPrevious();
                s1 = current.getSegment();
                if(prev != null && s1 != null) {
                    ret = new ArrayList<>();
                    Double routeLength = route.getLength();
                    if(routeLength != null) {
                        double dist, speed, radians, timeDelta, timeStamp, timeDiff,
                                tickMillis, prevCost, totalCost;
                        Long ticks;
                        prevCost = prev.getEndCost() / prev.getSegment().getSpeed();
                        totalCost = current.getStartCost() / s1.getSpeed() + prevCost + routeLength;
                        // scale factor from route cost to the time elapsed between the two points
                        timeDelta = totalCost > 0.0 ?
                                Math.max(1.0, (current.getTimestamp() - prev.getTimestamp())) / totalCost : 0.0;
                        // Scales below 0.001 are treated as zero, so every generated point gets
                        // the previous point's time.
                        if(timeDelta <= 0.001)
                            timeDelta = 0.0;
                        // Example: timestamps 10 apart with totalCost 5 give timeDelta 2. A
                        // prevCost of 1 then puts the first offset 2 after the previous point.
                        timeDiff = prevCost * timeDelta;
                        timeStamp = prev.getTimestamp() + timeDiff;
                        ticks = prev.getElapsedRealtimeNanos();
                        if(ticks != null)
                            ticks += (long)(timeDiff * 1.0E9);
                        // Emits one position per consecutive node pair, placed at the end node of
                        // the earlier segment. There are nodeCount - 1 positions in all.
                        for(int i = 1; i < nodeCount; ++i) {
                            s1 = cache.getTile(nodes[i - 1]);
                            s2 = cache.getTile(nodes[i]);
                            dist = GeoMath.turnWeight(s1, s2);
                            tickMillis = GeoMath.turnRate(s2);
                            // timeDiff is the time since the previous point. Half of the turn weight
                            // is applied before the node position and the other half after it,
                            // together with the turn rate.
                            timeDiff = timeDiff + timeDelta * 0.5 * dist;
                            timeStamp = prev.getTimestamp() + timeDiff;
                            if(ticks != null)
                                ticks = prev.getElapsedRealtimeNanos() + (long)(timeDiff * 1.0E9);
                            start = s1.getEndNode();
                            // Averages the two segment speeds and divides by the time scale, which
                            // is floored at 1.
                            speed = (
                                    s1.getSpeed() + s2.getSpeed()) * 0.5 / Math.max(1.0, timeDelta);
                            // Heading halfway through the turn, wrapped into [-π, π].
                            radians = EngineUtils.wrapToRange(GeoMath.bearing(s1) + GeoMath.angleDelta(s1, s2) * 0.5,
                                    -Math.PI, Math.PI);
                            // Accuracy is current.getDistance() clamped to between 5 and 30.
                            ret.add(new LocationObject(start.getLatitudeRad().doubleValue(),
                                    start.getLongitudeRad().doubleValue(), 0.0, speed, radians,
                                    Math.min(Math.max(5.0, current.getDistance()), 30.0),
                                    timeStamp, ticks));
                            // Adds the second half of the turn weight and the turn rate, so the
                            // next node starts after this turn is finished.
                            timeDiff += timeDelta * (dist * 0.5 + tickMillis);
                            timeStamp = prev.getTimestamp() + timeDiff;
                            if(ticks != null)
                                ticks = prev.getElapsedRealtimeNanos() + (long)(timeDiff * 1.0E9);
                        }
                    }
                }
            }
        }
        return ret;
    }
}
