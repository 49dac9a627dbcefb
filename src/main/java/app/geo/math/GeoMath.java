package app.geo.math;

import app.matching.model.LatLng;
import app.matching.model.Segment;
import com.draradex.locationengine.apklib.util.EngineUtils;

/**
 * Geodesic helpers on segments; angles are in radians.
 */
public class GeoMath {
    /**
     * Gets the directional bearing for the segment, computed at the segment source vertex.
     * @return The initial bearing from one coordinate to another, in radians.
     */
    public static double bearing(Segment segment) {
        LatLng n1 = segment.getStartNode();
        LatLng n2 = segment.getEndNode();
        final double y = Math.sin(n2.getLongitudeRad()-n1.getLongitudeRad()) * Math.cos(n2.getLatitudeRad());
        final double x = Math.cos(n1.getLatitudeRad()) * Math.sin(n2.getLatitudeRad()) -
                Math.sin(n1.getLatitudeRad())*Math.cos(n2.getLatitudeRad())*Math.cos(n2.getLongitudeRad()-n1.getLongitudeRad());

        // Result lies in (-π, π], measured from north.
        double theta = Math.atan2(y, x);
        return theta;
    }

    /** The travel time along the segment, or 0 when its speed isn't positive. */
    public static double turnRate(Segment segment) {
        // Despite the name, this is distance divided by speed.
        final double v = segment.getSpeed();
        return v > 0 ? EngineUtils.haversineDistance(segment.getEndNode(), segment.getStartNode()) / v : 0;
    }

    /** The weight of the turn penalty between two successive segments. */
    public static double turnWeight(Segment source, Segment target) {
        double turn = angleDelta(source, target);

        // Thresholds are about 30°, 60° and 120°; past 120° the sign is ignored, otherwise
        // positive turns cost 5 and negative ones 10.
        if (Math.abs(turn) < 0.5236) {
            return 0;
        } else if (Math.abs(turn) < 1.0472) {
            return 1;
        } else if (Math.abs(turn) > 2.0944) {
            return 20;
        } else if (turn > 0) {
            return 5;
        }
        return 10;
    }

    /** The difference in direction of two successive segments. */
    public static double angleDelta(Segment source, Segment target) {
        double a1 = bearing(source);
        double a2 = bearing(target);
        double d = a2 - a1;
        // Wraps the difference into [-π, π] so that a turn across the ±π boundary counts as small.
        if (d > Math.PI) {
            d -= 2*Math.PI;
        } else if (d < -Math.PI) {
            d += 2* Math.PI;
        }
        return d;
    }

}
