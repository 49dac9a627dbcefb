/*
 * Tracks the smallest latitude/longitude rectangle that holds a set of points or other boxes, and
 * maps it onto web-mercator tiles through GeoUtils.getTileRange. add and extend can only widen the
 * four sides. getCenter and getBounds first snap the box outward to whole tiles at a zoom and then
 * convert back, so their results cover at least the box itself.
 */
package app.geo;

import app.matching.model.LatLng;

import java.io.Serializable;

/**
 * A latitude/longitude box in degrees. A new box is empty (minimum above maximum) and grows by
 * add/extend; ±Double.MAX_VALUE sides mean unbounded.
 */
public class BoundingBox implements Serializable {
    /**
     * With these starting values, add(10, 20) on a new box sets all four sides to that point,
     * which gives a zero-size box. Extending any box by a new box changes nothing, because
     * Math.min and Math.max keep the other side.
     */
    private double minLatitude = Double.MAX_VALUE;
    private double maxLatitude = -Double.MAX_VALUE;
    private double minLongitude = Double.MAX_VALUE;
    private double maxLongitude = -Double.MAX_VALUE;

    public BoundingBox() {
    }

    /**
     * Extending an empty box by other copies other's four sides. A null other leaves the copy
     * empty.
     */
    public BoundingBox(BoundingBox other) {
        if (other != null) {
            extend(other);
        }
    }

    /**
     * Arguments run south, west, north, east, not the min/max pairs of the field order. GeoUtils
     * builds its boxes through here.
     */
    BoundingBox(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
        this.minLatitude = minLatitude;
        this.minLongitude = minLongitude;
        this.maxLatitude = maxLatitude;
        this.maxLongitude = maxLongitude;
    }

    /**
     * The Double arguments are unboxed. A null latitude throws NullPointerException at once, but a
     * null longitude throws only after the latitude sides have already moved.
     */
    public void add(Double latitude, Double longitude) {
        minLatitude = Math.min(minLatitude, latitude);
        maxLatitude = Math.max(maxLatitude, latitude);
        minLongitude = Math.min(minLongitude, longitude);
        maxLongitude = Math.max(maxLongitude, longitude);
    }

    public void extend(BoundingBox other) {
        minLatitude = Math.min(minLatitude, other.minLatitude);
        maxLatitude = Math.max(maxLatitude, other.maxLatitude);
        minLongitude = Math.min(minLongitude, other.minLongitude);
        maxLongitude = Math.max(maxLongitude, other.maxLongitude);
    }

    /** The centre of the block of tiles at the zoom level that covers the box. */
    public LatLng getCenter(int zoom) {
        // range is {minX, minY, maxX, maxY, zoom}, and the block runs from minX to maxX + 1 tiles,
        // so its midpoint is (minX + maxX + 1) / 2. At zoom 1 with x range 0..0 that is 0.25 of
        // the width, so longitudeOf gives -90 degrees, which is then turned into radians for
        // LatLng.
        int[] range = GeoUtils.getTileRange(this, zoom);
        double n = 1L << zoom;
        return new LatLng(Math.toRadians(GeoUtils.latitudeOf((range[1] + range[3] + 1) / 2.0 / n)),
                Math.toRadians(GeoUtils.longitudeOf((range[0] + range[2] + 1) / 2.0 / n)));
    }

    /** The latitude span of the tile rows at the zoom level that cover the box. */
    public Range getBounds(int zoom) {
        int[] range = GeoUtils.getTileRange(this, zoom);
        double n = 1L << zoom;
        // Lower is the south edge of row maxY, taken at maxY + 1, and upper is the north edge of
        // row minY, because tile y grows southward. At zoom 0 this gives about -85.0511 to
        // 85.0511.
        return new Range(GeoUtils.latitudeOf((range[3] + 1) / n), GeoUtils.latitudeOf(range[1] / n));
    }

    /**
     * The getters box the primitive sides, so an empty box returns its sentinel values, never
     * null.
     */
    public Double getMinLatitude() {
        return minLatitude;
    }

    public Double getMaxLatitude() {
        return maxLatitude;
    }

    public Double getMinLongitude() {
        return minLongitude;
    }

    public Double getMaxLongitude() {
        return maxLongitude;
    }

    @Override
    public String toString() {
        return "BoundingBox{" + minLatitude + "," + minLongitude + "," + maxLatitude + "," + maxLongitude + "}";
    }

    /** A lower and an upper value. */
    public static class Range implements Serializable {
        /**
         * Both values are set only through the package-private constructor, so only code in this
         * package creates ranges.
         */
        private final Double lower;
        private final Double upper;

        Range(Double lower, Double upper) {
            this.lower = lower;
            this.upper = upper;
        }

        public Double getLower() {
            return lower;
        }

        public Double getUpper() {
            return upper;
        }
    }
}
