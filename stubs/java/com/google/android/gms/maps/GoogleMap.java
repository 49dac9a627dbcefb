// Stand-in for Google Maps' GoogleMap: no map renderer or tiles here. The map keeps its camera
// (target, zoom) and markers, and shows them in a plain view (MapSurface: a flat background with
// the markers as dots, placed by Web Mercator projection). A tap on that view is turned back into
// a LatLng by the same projection and handed to the OnMapClickListener.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private final List<Marker> markers = new ArrayList<>();
    private final Marker.Owner markerOwner = new Marker.Owner() {
        @Override
        public void onMarkerChanged(Marker marker) {
            redraw();
        }

        @Override
        public void onMarkerRemoved(Marker marker) {
            markers.remove(marker);
            redraw();
        }
    };
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private OnMapClickListener clickListener;
    private MapSurface surface;

    GoogleMap() {
    }

    void attach(MapSurface surface) {
        this.surface = surface;
    }

    private void redraw() {
        if (surface != null) {
            surface.invalidate();
        }
    }

    /**
     * There is no OnMarkerClickListener here, and a tap on a marker dot is reported as a map
     * click.
     */
    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    /**
     * No main-thread check is made, unlike the Maps SDK, whose GoogleMap throws
     * IllegalStateException when called from another thread.
     */
    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        redraw();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markerOwner, options);
        markers.add(marker);
        redraw();
        return marker;
    }

    LatLng getTarget() {
        return target;
    }

    float getZoom() {
        return zoom;
    }

    List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /** A tap at a point of the surface (its size given), in pixels. */
    void onSurfaceTap(float x, float y, int width, int height, float density) {
        if (clickListener != null) {
            clickListener.onMapClick(fromScreen(x, y, width, height, density));
        }
    }

    // Web Mercator: the world is 256 * 2^zoom dp square; x from the longitude, y from the latitude.

    private double worldSize(float density) {
        return 256.0 * Math.pow(2, zoom) * density;
    }

    private static double worldX(double longitude, double size) {
        return (longitude + 180.0) / 360.0 * size;
    }

    private static double worldY(double latitude, double size) {
        double lat = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        double s = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * size;
    }

    /** Screen x, y of a position on a surface of the given size. */
    float[] toScreen(LatLng p, int width, int height, float density) {
        double size = worldSize(density);
        double dx = worldX(p.longitude, size) - worldX(target.longitude, size);
        if (dx > size / 2) {
            dx -= size;
        } else if (dx < -size / 2) {
            dx += size;
        }
        double dy = worldY(p.latitude, size) - worldY(target.latitude, size);
        return new float[]{(float) (width / 2.0 + dx), (float) (height / 2.0 + dy)};
    }

    LatLng fromScreen(float x, float y, int width, int height, float density) {
        double size = worldSize(density);
        double wx = worldX(target.longitude, size) + (x - width / 2.0);
        double wy = worldY(target.latitude, size) + (y - height / 2.0);
        double longitude = wx / size * 360.0 - 180.0;
        double n = Math.PI - 2 * Math.PI * wy / size;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(latitude, longitude);
    }
}
