// Stand-in for Google Maps' Marker: a marker on a GoogleMap. It tells its map when it moves or
// is removed, so the plain map view redraws.
package com.google.android.gms.maps.model;

public final class Marker {

    /** What the owning map hears from its markers. */
    public interface Owner {
        void onMarkerChanged(Marker marker);

        void onMarkerRemoved(Marker marker);
    }

    private final Owner owner;
    private final float hue;
    private final boolean draggable;
    private LatLng position;

    public Marker(Owner owner, MarkerOptions options) {
        this.owner = owner;
        this.position = options.getPosition();
        this.hue = options.getHue();
        this.draggable = options.isDraggable();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        if (latLng == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        position = latLng;
        owner.onMarkerChanged(this);
    }

    public boolean isDraggable() {
        return draggable;
    }

    /**
     * Google Maps' Marker has no such getter; the plain map view reads the dot colour from it.
     */
    public float getHue() {
        return hue;
    }

    public void remove() {
        owner.onMarkerRemoved(this);
    }
}
