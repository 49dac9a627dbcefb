/*
 * Converts between degrees, web-mercator fractions in 0..1 and tile indices, and measures
 * distances on a sphere. mercatorX and mercatorY map degrees to fractions, and longitudeOf and
 * latitudeOf map them back. getTile, getTileRange and getTileBounds scale those fractions by
 * 2^zoom tiles and clamp the result to the grid. distance and boundingBox share EARTH_RADIUS,
 * while geohash works on its own with the BASE32 alphabet.
 */
package app.geo;

/**
 * Geodesy helpers; degrees in, metres out. Tiles are web-mercator (256 px, y growing southward)
 * and tile keys are Bing-style quadkeys, one digit per zoom level.
 */
public class GeoUtils {
    /**
     * Radius in metres shared by distance and boundingBox, so their results agree with each other.
     */
    static final double EARTH_RADIUS = 6371008.8;
    /**
     * Latitudes are clamped to this value before projecting, which keeps mercatorY inside 0..1 and
     * its log finite. latitudeOf(0) returns about this value.
     */
    static final double MAX_LATITUDE = 85.05112878;
    /** Tolerance, in tiles, for box edges computed from tile borders. */
    private static final double EDGE = 1e-6;
    /**
     * Indexed by a 5-bit value in geohash, so it must keep exactly 32 characters.
     */
    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";

    /** Great-circle (haversine) distance in metres. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        // The atan2 form of haversine. From (0, 0) to (0, 1) dLng is 1 degree, a is about 7.6e-5,
        // and the result is about 111195 m.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public static String getQuadkey(int x, int y, int zoom) {
        // Each zoom level, from the top bit down, takes one bit of x (worth 1) and one bit of y
        // (worth 2), giving a digit from 0 to 3. For x=3, y=5, zoom=3 the digits are 2, 1, 3, so
        // the key is "213". Zoom 0 gives an empty key.
        StringBuilder key = new StringBuilder(zoom);
        for (int i = zoom; i > 0; i--) {
            int mask = 1 << (i - 1);
            int digit = 0;
            if ((x & mask) != 0) digit += 1;
            if ((y & mask) != 0) digit += 2;
            key.append((char) ('0' + digit));
        }
        return key.toString();
    }

    /** The tiles covering the box: {minX, minY, maxX, maxY, zoom}; an edge on a tile border takes the inner tile. */
    public static int[] getTileRange(BoundingBox box, int zoom) {
        int n = 1 << zoom;
        // Adding EDGE to the minimums, and subtracting EDGE and then 1 from the maximums, puts an
        // edge that lies on a tile border in the tile inside the box. At zoom 1, longitudes
        // -180..0 give minX = floor(0 + 1e-6) = 0 and maxX = ceil(1 - 1e-6) - 1 = 0, so one column
        // instead of two.
        int minX = clamp((int) Math.floor(mercatorX(box.getMinLongitude()) * n + EDGE), n - 1);
        // The north edge gives the smallest y, because mercator y is 0 at the north.
        int minY = clamp((int) Math.floor(mercatorY(box.getMaxLatitude()) * n + EDGE), n - 1);
        int maxX = clamp((int) (Math.ceil(mercatorX(box.getMaxLongitude()) * n - EDGE) - 1), n - 1);
        int maxY = clamp((int) (Math.ceil(mercatorY(box.getMinLatitude()) * n - EDGE) - 1), n - 1);
        // Math.max keeps each maximum at least equal to its minimum, so the range always has at
        // least one tile on each axis.
        return new int[] {minX, minY, Math.max(minX, maxX), Math.max(minY, maxY), zoom};
    }

    /** The tile holding the point, written into reuse when given. */
    public static TileCoord getTile(double lat, double lng, int zoom, TileCoord reuse) {
        TileCoord tile = reuse != null ? reuse : new TileCoord();
        int n = 1 << zoom;
        // No EDGE here: a point exactly on a border goes to the tile east or south of it.
        // Longitude 180 gives x = n and is clamped into the last column.
        tile.x = clamp((int) Math.floor(mercatorX(lng) * n), n - 1);
        tile.y = clamp((int) Math.floor(mercatorY(lat) * n), n - 1);
        tile.zoom = zoom;
        return tile;
    }

    public static BoundingBox getTileBounds(int x, int y, int zoom) {
        double n = 1L << zoom;
        // The south edge comes from row y + 1 because y grows southward. The arguments follow the
        // constructor's south, west, north, east order.
        return new BoundingBox(latitudeOf((y + 1) / n), longitudeOf(x / n), latitudeOf(y / n), longitudeOf((x + 1) / n));
    }

    /** The box reaching radius metres north, south, east and west of the point. */
    public static BoundingBox boundingBox(double lat, double lng, double radius) {
        // radius / EARTH_RADIUS is the arc in radians. East-west degrees are widened by 1 /
        // cos(lat), which is floored at 1e-9 so a pole gives no division by zero. For 1000 m at
        // latitude 60 the result is about 0.00899 degrees of latitude and 0.01799 degrees of
        // longitude.
        double dLat = Math.toDegrees(radius / EARTH_RADIUS);
        double dLng = dLat / Math.max(Math.cos(Math.toRadians(lat)), 1e-9);
        // Sides are clamped to ±90 and ±180 instead of wrapped, so a circle that crosses the
        // antimeridian is cut off there.
        return new BoundingBox(Math.max(lat - dLat, -90), Math.max(lng - dLng, -180), Math.min(lat + dLat, 90), Math.min(lng + dLng, 180));
    }

    /** The base-32 geohash of the point with the given number of characters. */
    public static String geohash(double lat, double lng, int precision) {
        double[] latRange = {-90, 90};
        double[] lngRange = {-180, 180};
        StringBuilder hash = new StringBuilder(precision);
        boolean even = true;
        int bit = 0;
        int ch = 0;
        // Bits alternate between longitude (first) and latitude, and each bit halves that
        // coordinate's range. A value exactly on the midpoint goes to the upper half. For (0, 0)
        // the first five bits are 1, 1, 0, 0, 0, so the first character is BASE32 index 24.
        // Precision 0 returns an empty string.
        while (hash.length() < precision) {
            double[] range = even ? lngRange : latRange;
            double value = even ? lng : lat;
            double mid = (range[0] + range[1]) / 2;
            ch <<= 1;
            if (value >= mid) {
                ch |= 1;
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            even = !even;
            if (++bit == 5) {
                hash.append(BASE32.charAt(ch));
                bit = 0;
                ch = 0;
            }
        }
        return hash.toString();
    }

    /** Longitude to the 0..1 mercator x. */
    static double mercatorX(double lng) {
        // -180 maps to 0 and 180 maps to 1. Values outside ±180 fall outside 0..1 and are left for
        // the callers' clamp.
        return (lng + 180) / 360;
    }

    /** Latitude to the 0..1 mercator y (0 at the north edge). */
    static double mercatorY(double lat) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, lat))));
        // Latitude 0 gives 0.5, because the log term is then 0.
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitudeOf(double x) {
        return x * 360 - 180;
    }

    static double latitudeOf(double y) {
        // Inverse of mercatorY: latitudeOf(0.5) = 0 and latitudeOf(1) is about -85.0511.
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    /**
     * Keeps a tile index within 0..max.
     */
    private static int clamp(int v, int max) {
        return v < 0 ? 0 : (v > max ? max : v);
    }
}
