/*
 * Holds one tile's x, y and zoom; the package-private fields let GeoUtils.getTile write them
 * without setters.
 */
package app.geo;

/**
 * A web-mercator tile address; GeoUtils.getTile fills it in place so callers can reuse one.
 */
public class TileCoord {
    int x;
    int y;
    int zoom;

    public TileCoord() {
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZoom() {
        return zoom;
    }
}
