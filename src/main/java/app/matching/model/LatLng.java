/*
 * An immutable point whose constructor takes radians, not degrees. BoundingBox.getCenter converts
 * its degree results with Math.toRadians before building one.
 */
package app.matching.model;

import java.io.Serializable;

/**
 * Coordinates are stored in radians; the degree getters convert on each call.
 */
public class LatLng implements Serializable
{
    private final double latitudeRad;   // lat * pi / 180
    private final double longitudeRad;  // long * pi / 180

    public LatLng(double latitudeRad, double longitudeRad)
    {
        this.latitudeRad = latitudeRad;
        this.longitudeRad = longitudeRad;
    }

    /**
     * Copies through the radian getters, so both values are carried over exactly.
     */
    public LatLng(LatLng from)
    {
        this(from.getLatitudeRad(), from.getLongitudeRad());
    }

    /**
     * Degrees are recomputed on every call, so a value that started in degrees can come back
     * different in its last bits.
     */
    public Double getLatitude()
    {
        return Math.toDegrees(latitudeRad);
    }

    public Double getLatitudeRad()
    {
        return latitudeRad;
    }

    public Double getLongitude()
    {
        return Math.toDegrees(longitudeRad);
    }

    public Double getLongitudeRad()
    {
        return longitudeRad;
    }

    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder();
        b.append("ModelLatLng");
        b.append("{");
        b.append("latituderad=");
        b.append(latitudeRad);
        b.append(", longituderad=");
        b.append(longitudeRad);
        b.append("}");
        return b.toString();
    }
}
