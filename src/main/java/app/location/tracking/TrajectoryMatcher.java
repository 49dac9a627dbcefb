/*
 * Matches a stream of position samples to nearby road segments and decides which matched points to
 * release. matchLocation is the entry point: it filters each sample, asks findCandidates for
 * projections onto segments near it, links them to the existing hypotheses in mergeCandidates,
 * scores them with computeCost, then sorts, trims and prunes the hypothesis list.
 * collectTrailingNodes and backtrack walk the best hypothesis back through its getPrevious chain,
 * emit the points that have not been reported yet, and mark them reported. The candidates list,
 * the lastSample field and the direction state held by the RoutePlanner are shared across calls.
 * lastSample must be updated before the search and merge steps, because they read it.
 */
package app.location.tracking;

import app.geo.GeoUtils;
import app.geo.math.GeoMath;
import app.matching.model.LatLng;
import app.matching.model.LocationObject;
import app.matching.model.MatchedPoint;
import app.matching.model.NodeLocation;
import app.matching.model.PathKey;
import app.matching.model.Projection;
import app.matching.model.SamplePoint;
import app.matching.model.Segment;
import app.matching.model.SegmentKey;
import app.route.search.RoutePlanner;
import com.draradex.locationengine.apklib.util.EngineUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TrajectoryMatcher {

    /**
     * Road data taken from the context: it finds segments inside a box, expands routes between
     * segments, estimates transition costs, and holds the direction state that matchLocation sets
     * and then resets.
     */
    RoutePlanner matcher;
    CostComparator pathComparator;
    /**
     * The live hypotheses, each the newest point of a chain linked through getPrevious; after
     * sorting, index 0 holds the highest score.
     */
    List<MatchedPoint> candidates;
    /**
     * The last sample that passed the gates; getTimestamp reads it, so points are stamped as
     * reported with the time of the sample being processed.
     */
    SamplePoint lastSample;
    /**
     * Zero puts matchLocation in one-shot mode; otherwise backtrack releases only points more than
     * this many seconds older than the current sample.
     */
    public double maxLatency;  // from the "inVehicleLocationMaxLatency" setting, at most 300
    public double minSearchRadius;  // 40.0
    public double maxSearchRadius;  // 100.0
    public double decayScale;  // 10.0 - time decay scale
    public double searchRadiusFactor;  // 2.0
    public double minHeadingCorrection;  // -0.5
    public double headingToleranceRad;  // 15 degrees
    public double timeWindow;  // 240.0
    public double maxTimeGap;  // 40.0
    public double minCostAdjust;  // -4.0
    public double costScale;  // 20.0
    public double speedThreshold;  // 20.0
    public double minSpeedThreshold;  // 12.0
    public double maxChiRatio;  // 0.05
    public double maxDeltaTime;  // 10.0
    public double timeOffset;  // -4.0
    public double minAccuracy;  // 8.0
    public int maxCandidates;  // 5
    /**
     * Starts at minIterations, so a first call that finds no segment already meets the stall test
     * and emits the raw sample.
     */
    int stallCount;  // 2 - counts consecutive no-candidate iterations
    public int minIterations;  // 2

    public TrajectoryMatcher(LocationEngineContext ctx) {
        Math.toRadians(30.0);
        this.candidates = new ArrayList<MatchedPoint>();
        this.pathComparator = new CostComparator(this);
        this.minSearchRadius = 40.0;
        this.maxSearchRadius = 100.0;
        this.minAccuracy = 8.0;
        this.decayScale = 10.0;
        this.timeWindow = 240.0;
        this.maxTimeGap = 40.0;
        this.minCostAdjust = -4.0;
        this.searchRadiusFactor = 2.0;
        this.maxCandidates = 5;
        double maxAllowed = 300.0;
        this.minHeadingCorrection = -0.5;
        this.headingToleranceRad = Math.toRadians(15.0);
        this.costScale = 20.0;
        this.speedThreshold = 20.0;
        this.minSpeedThreshold = 12.0;
        // The setting is read as an int and capped at 300 seconds; a negative value is not clamped
        // here.
        this.maxLatency = (double) ctx.getEngineProperties().getInt("inVehicleLocationMaxLatency");
        if (this.maxLatency > maxAllowed) {
            this.maxLatency = maxAllowed;
        }
        this.maxChiRatio = 0.05;
        this.minIterations = 2;
        this.maxDeltaTime = 10.0;
        this.stallCount = this.minIterations;
        this.timeOffset = -4.0;
        this.matcher = ctx.getRoadData();
    }

    /**
     * Orders points by descending score (o2 before o1), so after sorting the best hypothesis sits
     * at index 0; computeCost caches its result, so repeated comparisons do not rescore.
     */
    static class CostComparator implements Comparator<MatchedPoint> {
        TrajectoryMatcher matcher;

        CostComparator(TrajectoryMatcher m) {
            this.matcher = m;
        }

        @Override
        public int compare(MatchedPoint o1, MatchedPoint o2) {
            TrajectoryMatcher m = this.matcher;
            if (m != null) {
                return Double.compare(m.computeCost(o2), m.computeCost(o1));
            }
            return 0;
        }
    }

    /**
     * Processes one sample and returns the matched points ready for release, or null when the road
     * data is missing or the sample fails a gate. Every path through the try block ends by
     * resetting the planner's direction state.
     */
    public List<MatchedPoint> matchLocation(SamplePoint sample) {
        boolean isOneShot;
        double deltaT;
        List<MatchedPoint> output;

        if (this.matcher == null) {
            return null;
        }
        if (this.pathComparator == null) {
            return null;
        }

        try {
            // Shortens each chain at its first already-reported point by cutting that point's
            // previous link, so later walks stop there and older reported history can be dropped.
            List<MatchedPoint> prevCandidates = this.candidates;
            if (prevCandidates != null) {
                int nc = prevCandidates.size();
                for (int i = 0; i < nc; i++) {
                    MatchedPoint mp = prevCandidates.get(i);
                    while (mp.getPrevious() != null) {
                        if (mp.getSample().getReported() != 0.0) {
                            mp.setPrevious((MatchedPoint) null);
                            break;
                        }
                        mp = mp.getPrevious();
                    }
                }
            }

            isOneShot = false;
            if (this.maxLatency == 0.0) {
                isOneShot = true;
            }

            // Accuracy gate
            boolean accOk = true;
            // Samples with accuracy worse than 100 are rejected outright, and lastSample stays
            // unchanged.
            if (sample.getAccuracy() > 100.0) {
                accOk = false;
            }
            if (!accOk) {
                return null;
            }

            // Skip a sample that is too close in time and distance to the previous one
            boolean covOk = true;
            if (!isOneShot) {
                LocationObject oldState = this.lastSample;
                if (oldState != null) {
                    double dt = sample.getTimestampSec() - oldState.getTimestampSec();
                    if (dt < this.maxDeltaTime) {
                        double dist = EngineUtils.haversineDistance(sample, oldState);
                        // Chi compares squared separation with combined variance: accuracies 10
                        // and 10 give 200, so a 2 m move (4/200 = 0.02) is skipped and a 4 m move
                        // (0.08) is kept, if less than maxDeltaTime seconds have passed.
                        double sigma2 = Math.pow(sample.getAccuracy(), 2.0) + Math.pow(oldState.getAccuracy(), 2.0);
                        double chi = Math.pow(dist, 2.0) / sigma2;
                        if (chi < this.maxChiRatio) {
                            covOk = false;
                        } else {
                            covOk = true;
                        }
                    } else {
                        covOk = true;
                    }
                }
            }
            if (!covOk) {
                return null;
            }

            LocationObject oldState = this.lastSample;
            // This has to happen before findCandidates and mergeCandidates run, because both read
            // lastSample.
            this.lastSample = sample;

            deltaT = 0.0;
            if (oldState != null) {
                deltaT = sample.getTimestampSec() - oldState.getTimestampSec();
            }

            // A long gap ends the trajectory. backtrack(null) has no time bound, so it flushes
            // every unreported point of the best chain, and then all hypotheses are dropped.
            if (deltaT > this.timeWindow || (isOneShot && deltaT > this.maxTimeGap)) {
                output = null;
                List<MatchedPoint> cands = this.candidates;
                if (cands != null) {
                    output = backtrack(null);
                    cands.clear();
                }
            } else {
                // When the planner reports true for this gap, only the best hypothesis is kept;
                // the loop stops at index 1 so index 0 survives.
                boolean direction = this.matcher.updateDirection(deltaT, this.maxTimeGap, this.timeWindow);
                if (direction) {
                    List<MatchedPoint> cands = this.candidates;
                    int cc = 0;
                    if (cands != null) {
                        cc = cands.size();
                    }
                    // keep only the best candidate
                    for (int i = cc - 1; i > 0; i--) {
                        cands.remove(i);
                    }
                }
                output = null;
            }

            if (output == null) {
                output = new ArrayList<MatchedPoint>();
            }

            List<MatchedPoint> matches = findCandidates();
            int mc = 0;
            if (matches != null) {
                mc = matches.size();
            }
            // Counts consecutive samples that produced no candidate; any match resets it.
            if (mc > 0) {
                this.stallCount = 0;
            } else {
                this.stallCount++;
            }

            if (matches != null && mc > 0) {
                List<MatchedPoint> merged = mergeCandidates(matches);
                if (merged != null) {
                    // Sorting after the merge puts the best score first; the list is then cut to
                    // maxCandidates from the end.
                    Collections.sort(merged, this.pathComparator);
                    this.candidates = merged;

                    int maxC = merged.size();
                    if (maxC > this.maxCandidates) {
                        maxC = this.maxCandidates;
                        for (int i = merged.size(); i > maxC; i--) {
                            MatchedPoint removeobj = merged.remove(i - 1);
                        }
                    }

                    List<MatchedPoint> cands = this.candidates;
                    if (cands != null) {
                        MatchedPoint best = getBestCandidate();
                        if (best != null) {
                            // With timeOffset -4, a best score of -10 gives a threshold of -14: a
                            // candidate at -15 (diff 1) is dropped, one at -13 is kept.
                            double threshold = best.getDistance() + this.timeOffset;
                            for (int i = cands.size() - 1; i > -1; i--) {
                                MatchedPoint cm = cands.get(i);
                                double diff = threshold - cm.getDistance();
                                if (diff > 1e-06) {
                                    cands.remove(i);
                                }
                            }
                        }
                    }

                    if (!isOneShot) {
                        // First releases the part of the best chain that all hypotheses share,
                        // then releases points older than maxLatency through backtrack.
                        List<MatchedPoint> trailing = collectTrailingNodes();
                        int tc = 0;
                        if (trailing != null) {
                            tc = trailing.size();
                        }
                        if (tc > 0) {
                            output.addAll(trailing);
                        }
                        Double ts = getTimestamp();
                        List<MatchedPoint> bt = backtrack(ts);
                        tc = 0;
                        if (bt != null) {
                            tc = bt.size();
                        }
                        if (tc > 0) {
                            output.addAll(bt);
                        }
                    } else {
                        // In one-shot mode every surviving hypothesis is released at once and
                        // stamped; merged is the same list as candidates, so it is already pruned.
                        output.addAll(merged);
                        applyTimestamp(output);
                    }
                }
            }

            int si;
            // After minIterations samples in a row without matches, the rest of the best chain is
            // flushed and the raw sample is appended, so output continues while off the road.
            if (this.stallCount >= this.minIterations) {
                int outC = 0;
                if (!isOneShot) {
                    MatchedPoint first = getBestCandidate();
                    List<MatchedPoint> traceList = null;
                    if (first != null) {
                        traceList = new ArrayList<MatchedPoint>();
                        // Prepending while walking back leaves the chain in time order, oldest
                        // first.
                        while (true) {
                            if (first == null || first.getSample().getReported() != 0.0)
                                break;
                            traceList.add(0, first);
                            first = first.getPrevious();
                        }
                    }
                    if (traceList != null) {
                        outC = traceList.size();
                    }
                    if (outC > 0) {
                        Double ts = getTimestamp();
                        if (ts != null) {
                            boolean ba = false;
                            for (si = 0; si < outC; si++) {
                                MatchedPoint tm = traceList.get(si);
                                tm.getSample().setReported(ts.doubleValue());
                                if (tm.isBeyondAccuracy()) {
                                    ba = true;
                                }
                                // Once a point is beyond accuracy, it and every later point are
                                // replaced by plain points built from their samples.
                                if (ba) {
                                    MatchedPoint copy = new MatchedPoint(tm.getSample());
                                    output.add(copy);
                                } else {
                                    output.add(tm);
                                }
                            }
                        }
                    }
                }
                output.add(new MatchedPoint(sample));
            }
        } finally {
            // Runs even on an early return, so a direction set earlier in this call does not carry
            // over to the next call.
            this.matcher.updateDirection(0.0, this.maxTimeGap, this.timeWindow);
        }
        return output;
    }

    /**
     * Walks the best chain back to the first point that all hypotheses share at the same depth. It
     * returns that point and its unreported ancestors in time order and marks them reported.
     */
    List<MatchedPoint> collectTrailingNodes() {
        List<MatchedPoint> traceList = this.candidates;
        if (traceList == null) return null;

        List<MatchedPoint> output = new ArrayList<MatchedPoint>();
        MatchedPoint tm = getBestCandidate();
        // Holds the ancestors of every hypothesis at the current depth; when it shrinks to one
        // element, all chains meet at tm.
        Set<MatchedPoint> activeSet = new HashSet<MatchedPoint>(traceList);
        List<Integer> setSizes = new ArrayList<Integer>();

        for (;;) {
            if (tm == null) break;
            if (tm.getSample().getReported() != 0.0) break;

            int activeCount = activeSet.size();
            setSizes.add(activeCount);

            // After convergence every older unreported point is prepended, which keeps the result
            // oldest first.
            if (output.size() > 0) {
                output.add(0, tm);
            } else if (activeCount == 1) {
                output.add(tm);
            } else {
                // Not yet converged: move every hypothesis one step back and test again at the
                // next depth.
                Set<MatchedPoint> nextSet = new HashSet<MatchedPoint>();
                Iterator<MatchedPoint> iter = activeSet.iterator();
                while (iter.hasNext()) {
                    MatchedPoint tmx = iter.next();
                    MatchedPoint scratch = tmx.getPrevious();
                    if (scratch != null) {
                        nextSet.add(scratch);
                    }
                }
                activeSet = nextSet;
            }
            tm = tm.getPrevious();
        }

        applyTimestamp(output);
        return output;
    }

    /**
     * Releases the best chain from its first point older than bound minus maxLatency back to the
     * last reported point, oldest first, and marks these points reported. A null bound releases
     * the whole unreported chain.
     */
    List<MatchedPoint> backtrack(Double bound) {
        List<MatchedPoint> output = null;
        MatchedPoint tm = getBestCandidate();
        if (tm != null) {
            output = new ArrayList<MatchedPoint>();
            double startBound = Double.MAX_VALUE;
            if (bound != null) {
                // For example, maxLatency 30 and bound 1000 give 970: with chain times 1000, 990,
                // 965 and 950, the first two are skipped and the result is [950, 965].
                startBound = bound - this.maxLatency;
            }

            while (tm != null) {
                if (tm.getSample().getReported() != 0.0) break;
                if (output.size() > 0) {
                    output.add(0, tm);
                } else if (tm.getSample().getTimestampSec() < startBound) {
                    output.add(tm);
                }
                tm = tm.getPrevious();
            }

            int cc = output.size();
            if (cc > 0) {
                Double ts = getTimestamp();
                if (ts != null) {
                    for (int i = 0; i < cc; i++) {
                        MatchedPoint tm2 = output.get(i);
                        tm2.getSample().setReported(ts.doubleValue());
                    }
                }
            }
        }
        return output;
    }

    /**
     * Marks every point in the list as reported with the current sample's timestamp; nothing is
     * marked if there is no sample yet.
     */
    void applyTimestamp(List<MatchedPoint> list) {
        int cc = list.size();
        if (cc > 0) {
            Double ts = getTimestamp();
            if (ts != null) {
                for (int i = 0; i < cc; i++) {
                    MatchedPoint tm = list.get(i);
                    tm.getSample().setReported(ts.doubleValue());
                }
            }
        }
    }

    /**
     * Returns the head of candidates, which is the best only after the sort in matchLocation;
     * returns null when the list is empty.
     */
    MatchedPoint getBestCandidate() {
        MatchedPoint found = null;
        List<MatchedPoint> cands = this.candidates;
        if (cands != null && cands.size() > 0) {
            found = cands.get(0);
        }
        return found;
    }

    /**
     * Builds the next hypothesis set. Each old hypothesis can stay in place under the new sample
     * or move to any new projection, and for each PathKey only the highest-scoring entry is kept.
     * Returns null if state is missing.
     */
    List<MatchedPoint> mergeCandidates(List<MatchedPoint> incoming) {
        List<MatchedPoint> cands = this.candidates;
        SamplePoint sample = this.lastSample;
        RoutePlanner r = this.matcher;
        if (cands == null || sample == null || r == null) return null;

        int cc = cands.size();
        int nc = 0;
        if (incoming != null) {
            nc = incoming.size();
        }

        // With no earlier hypotheses there is nothing to link to, so the new points are just
        // scored (no previous, no route term) and returned.
        if (cc <= 0 || nc <= 0) {
            for (int i = 0; i < nc; i++) {
                MatchedPoint tm = incoming.get(i);
                computeCost(tm);
            }
            return incoming;
        }

        Map<PathKey, MatchedPoint> pointMap = new LinkedHashMap<PathKey, MatchedPoint>();
        for (int i = 0; i < cc; i++) {
            MatchedPoint existing = cands.get(i);
            // A stay-in-place hypothesis: same position and segment, new sample, linked back to
            // the old point.
            MatchedPoint clone = new MatchedPoint(existing.getLatitudeRad(), existing.getLongitudeRad());
            clone.setSample(sample);
            clone.setSegment(existing.getSegment());
            clone.setPrevious(existing);
            PathKey key = clone.getKey();
            pointMap.put(key, clone);
        }

        // LinkedHashMap keeps the position of the first insertion of each key, so a replaced entry
        // stays in its slot.
        for (int i = 0; i < cc; i++) {
            MatchedPoint existing = cands.get(i);
            Segment lastNode = existing.getSegment();
            Iterator<MatchedPoint> treeIter = incoming.iterator();
            ArrayList<Segment> nodeList = new ArrayList<Segment>();
            while (treeIter.hasNext()) {
                MatchedPoint tm2 = treeIter.next();
                Segment seg = tm2.getSegment();
                nodeList.add(seg);
            }
            if (nodeList.size() > 0) {
                // Lets the planner prepare routes from this hypothesis's segment to every new
                // segment before estimateCost is called in computeCost.
                r.expandRoute(lastNode, nodeList);
            }

            for (int i2 = 0; i2 < nc; i2++) {
                MatchedPoint tm2 = incoming.get(i2);
                PathKey key = tm2.getKey();
                MatchedPoint existing2 = pointMap.get(key);
                boolean exitFailed = false;

                // If this predecessor does not score higher than the entry already held for the
                // key (within 1e-6), the candidate is skipped without being built.
                if (existing2 != null) {
                    double cost = this.computeCost(existing2);
                    double delta = existing.getDistance() - cost;
                    if (delta < 1e-06) {
                        exitFailed = true;
                    }
                }

                if (exitFailed) {
                    continue;
                }

                MatchedPoint clone = new MatchedPoint(tm2.getLatitudeRad(), tm2.getLongitudeRad());
                clone.setSample(tm2.getSample());
                clone.setSegment(tm2.getSegment());
                clone.setPrevious(existing);

                boolean accept = false;
                if (existing2 == null) {
                    accept = true;
                } else {
                    // Scoring the clone also caches its score and may cut its previous link when
                    // the route cost is too large.
                    double newCost = computeCost(clone);
                    double oldCost = existing2.getDistance();
                    double delta = newCost - oldCost;
                    if (delta > 1e-06) {
                        accept = true;
                    }
                }

                if (!accept) {
                    continue;
                }
                PathKey key2 = clone.getKey();
                pointMap.put(key2, clone);
            }
        }
        return new ArrayList<MatchedPoint>(pointMap.values());
    }

    Double getTimestamp() {
        LocationObject sample = this.lastSample;
        if (sample != null) {
            return sample.getTimestampSec();
        }
        return null;
    }

    /**
     * Projects the current sample onto every segment inside a search box and returns the
     * projections within the radius, or null when there are none.
     */
    List<MatchedPoint> findCandidates() {
        SamplePoint sample = this.lastSample;
        RoutePlanner r = this.matcher;
        if (sample == null || r == null) return null;

        double lat = sample.getLatitude();
        double lng = sample.getLongitude();
        double acc = sample.getAccuracy();
        // The radius is twice the accuracy, clamped to the min and max: accuracy 30 gives 60,
        // accuracy 10 gives 40, accuracy 80 gives 100.
        acc *= this.searchRadiusFactor;
        if (acc > this.maxSearchRadius) {
            acc = this.maxSearchRadius;
        }
        if (acc < this.minSearchRadius) {
            acc = this.minSearchRadius;
        }
        double radius = acc;

        Map<SegmentKey, Segment> candidates = r.segmentsInBounds(GeoUtils.boundingBox(lat, lng, radius));

        int candidateCount = 0;
        if (candidates != null) {
            candidateCount = candidates.size();
        }
        if (candidateCount <= 0) return null;

        List<Projection> projections = new ArrayList<Projection>(candidateCount);
        Iterator<Segment> it = candidates.values().iterator();
        while (it.hasNext()) {
            Segment seg = it.next();
            // Scale factors at the sample turn radian differences into a local flat frame, so the
            // dot product below works in metres.
            double[] mpu = EngineUtils.metricAt(sample);
            double latScale = mpu[0];
            double lngScale = mpu[1];

            NodeLocation startNode = seg.getStartNode();
            NodeLocation endNode = seg.getEndNode();
            double nLat = startNode.getLatitudeRad();
            double nLng = startNode.getLongitudeRad();
            double eLat = endNode.getLatitudeRad();
            double eLng = endNode.getLongitudeRad();

            double dx = sample.getLongitudeRad() - nLng;
            double dy = sample.getLatitudeRad() - nLat;
            dx *= lngScale;
            dy *= latScale;

            double sx = eLng - nLng;
            double sy = eLat - nLat;
            sx *= lngScale;
            sy *= latScale;

            // t is the distance along the segment from its start to the foot of the perpendicular
            // from the sample.
            double dist = Math.sqrt(sx * sx + sy * sy);
            double t = dx * sx + dy * sy;
            t /= dist;

            Projection proj;
            // Before the start the projection snaps to the start node; past the segment's
            // haversine length it snaps to the end node.
            if (t < 0.0) {
                proj = new Projection(seg, startNode,
                        new LatLng(nLat, nLng));
            } else if (t > EngineUtils.haversineDistance(endNode, startNode)) {
                proj = new Projection(seg, endNode,
                        new LatLng(eLat, eLng));
            } else {
                // Turns the distance into a fraction for linear interpolation in radians: 20 m
                // along a 50 m segment gives 0.4.
                t /= dist;
                double pLat = nLat * (1.0 - t) + eLat * t;
                double pLng = nLng * (1.0 - t) + eLng * t;
                proj = new Projection(seg, null,
                        new LatLng(pLat, pLng));
            }

            // Projections farther from the sample than the search radius are dropped.
            double separation = EngineUtils.haversineDistance(sample, proj.getPoint());
            if (separation < radius) {
                projections.add(proj);
            }
        }

        int pc = projections.size();
        if (pc <= 0) return null;

        List<MatchedPoint> finalList = new ArrayList<MatchedPoint>();
        HashSet<NodeLocation> startNodes = new HashSet<NodeLocation>();
        HashSet<NodeLocation> endNodes = new HashSet<NodeLocation>();

        // Records, for each snapped projection, whether it snapped to its segment's start or to
        // its end.
        int i = 0;
        for (i = 0; i < pc; i++) {
            Projection proj = projections.get(i);
            NodeLocation node = proj.getNode();
            if (node == null) continue;
            Segment projSegment = proj.getSegment();
            NodeLocation startNode = projSegment.getStartNode();
            if (node.equals(startNode)) {
                startNodes.add(node);
            } else {
                NodeLocation endNode = projSegment.getEndNode();
                if (node.equals(endNode)) {
                    endNodes.add(node);
                }
            }
        }

        i = 0;
        // Interior projections are always kept; each kept projection becomes a candidate on its
        // own segment with the current sample.
        while (i < pc) {
            Projection proj2 = projections.get(i);
            NodeLocation node = proj2.getNode();
            if (node != null) {
                // a node projection is kept only when the node is both a start and an end node
                boolean inSet = startNodes.contains(node);
                boolean inSet2 = endNodes.contains(node);
                if (!(inSet && inSet2)) {
                    i++;
                    continue;
                }
            }
            LatLng point2 = proj2.getPoint();
            Double lat2 = point2.getLatitudeRad();
            Double lng2 = point2.getLongitudeRad();
            MatchedPoint output = new MatchedPoint(lat2.doubleValue(), lng2.doubleValue());
            output.setSample(sample);
            output.setSegment(proj2.getSegment());
            finalList.add(output);
            i++;
        }

        return finalList;
    }

    /**
     * Scores a point as its predecessor's score plus terms for distance, heading and route. Higher
     * is better. The result is cached with setDistance and reused on later calls; this can also
     * clear the point's previous link.
     */
    double computeCost(MatchedPoint tm) {
        RoutePlanner r = this.matcher;
        if (r == null) return 0.0;

        Double cost = tm.getDistance();
        if (cost != null) return cost.doubleValue();

        MatchedPoint prev = tm.getPrevious();
        Double prevCost = 0.0;
        if (prev != null) {
            prevCost = prev.getDistance();
        }

        double sampleCost = tm.getSampleCost();
        Double offsetDistance = null;
        // Removes the predecessor's sample-to-road offset, weighted by exp(-dt/decayScale), so a
        // steady position bias costs less: dt 0 subtracts it fully, dt 10 removes about 37% of it.
        if (prev != null && this.decayScale > 0.0) {
            double timeDelta = tm.getTimeDelta();
            double expfac = Math.exp(-timeDelta / this.decayScale);
            double[] mpu = EngineUtils.metricAt(tm);
            double latScale = mpu[0];
            double lngScale = mpu[1];
            double dLat = tm.getSample().getLatitudeRad() - tm.getLatitudeRad();
            dLat -= expfac * (prev.getSample().getLatitudeRad() - prev.getLatitudeRad());
            dLat *= latScale;
            double dLng = tm.getSample().getLongitudeRad() - tm.getLongitudeRad();
            dLng -= expfac * (prev.getSample().getLongitudeRad() - prev.getLongitudeRad());
            dLng *= lngScale;
            offsetDistance = Math.sqrt(dLng * dLng + dLat * dLat);
        }
        if (offsetDistance != null) {
            // The smaller of the plain sample cost and the bias-corrected offset is used.
            sampleCost = Math.min(sampleCost, offsetDistance.doubleValue());
        }

        double sampleCost2 = prevCost.doubleValue();
        double sampleAccuracy = tm.getSample().getAccuracy();
        double minacc = this.minAccuracy;
        // Accuracy is floored at minAccuracy, so the division below stays bounded; the zero branch
        // is reached only if minAccuracy is lowered below 1e-5.
        double acc = sampleAccuracy;
        if (acc < minacc) {
            acc = minacc;
        }
        if (acc < 1.0E-5) {
            double costAdd = 0.0;
            sampleCost = sampleCost2 + costAdd;
        } else {
            // The larger of a linear and a Gaussian term is added: a 16 m offset at accuracy 8
            // gives a linear term of -2.
            double costA = -sampleCost / acc;
            double costB = EngineUtils.gaussianExponent(sampleCost, acc);
            double costAdd = Math.max(costA, costB);
            sampleCost = sampleCost2 + costAdd;
        }

        // heading only counts for accurate samples at sufficient speed
        LocationObject sample = tm.getSample();
        boolean accHigh = sample.getAccuracy() > this.speedThreshold;
        boolean speedLow = sample.getSpeed() < this.minSpeedThreshold;
        if (!accHigh && !speedLow) {
            double bear4 = GeoMath.bearing(tm.getSegment());
            double bear5 = sample.getBearingRad();
            double dbear = bear5 - bear4;
            double mina = -3.141592653589793;
            double maxa = 3.141592653589793;
            // Wrapping keeps the heading difference in [-π, π], so 350° against 10° counts as 20°;
            // the penalty is floored at minHeadingCorrection.
            dbear = EngineUtils.wrapToRange(dbear, mina, maxa);
            double bearingCost = EngineUtils.gaussianExponent(dbear, this.headingToleranceRad);
            if (bearingCost < this.minHeadingCorrection) {
                bearingCost = this.minHeadingCorrection;
            }
            sampleCost += bearingCost;
        }

        if (prev != null) {
            Double routecost = r.estimateCost(tm);
            // With no route estimate the transition gets the fixed penalty minCostAdjust.
            if (routecost == null) {
                sampleCost += this.minCostAdjust;
            } else {
                double costAdd = -routecost.doubleValue() / this.costScale;
                // With costScale 20, a route cost of 100 gives -5, below -4: unless the planner is
                // reversed, the link to prev is cut and -4 is added instead; a route cost of 60
                // adds -3.
                if (costAdd < this.minCostAdjust && !r.getReversed()) {
                    tm.setPrevious((MatchedPoint) null);
                    sampleCost += this.minCostAdjust;
                } else {
                    sampleCost += costAdd;
                }
            }
        }

        tm.setDistance(sampleCost);
        return sampleCost;
    }
}
