/*
 * Immutable location fix that adds altitude, speed, bearing, accuracy and two clocks to the LatLng
 * coordinates. Everything is fixed in the constructor and exposed through getters, with bearing
 * also available in degrees and the timestamp in milliseconds.
 */
package app.matching.model;

public class LocationObject extends LatLng
{
    private final double altitude;
    private final double speed;
    /**
     * Bearing is kept in radians, and getBearingDegrees converts it on each call.
     */
    private final double bearingRad;
    private final double accuracy;
    /**
     * Wall-clock time in seconds, possibly fractional, kept separate from the nanosecond counter
     * below.
     */
    private final double timestampSec;
    private final long elapsedRealtimeNanos;

    public LocationObject(double latitudeRad,
                          double longitudeRad,
                          double altitude,
                          double speed,
                          double bearingRad,
                          double accuracy,
                          double timestampSec,
                          long elapsedRealtimeNanos)
    {
        super(latitudeRad, longitudeRad);
        this.altitude = altitude;
        this.speed = speed;
        this.bearingRad = bearingRad;
        this.accuracy = accuracy;
        this.timestampSec = timestampSec;
        this.elapsedRealtimeNanos = elapsedRealtimeNanos;
    }

    public double getAccuracy()
    {
        return accuracy;
    }

    public double getAltitude()
    {
        return altitude;
    }

    public double getBearingDegrees()
    {
        return Math.toDegrees(bearingRad);
    }

    public double getBearingRad()
    {
        return bearingRad;
    }

    public long getElapsedRealtimeNanos()
    {
        return elapsedRealtimeNanos;
    }

    public double getSpeed()
    {
        return speed;
    }

    public long getTimestampMillis()
    {
        // Multiplies by 1000 and truncates toward zero, so 12.3456 s becomes 12345.6 and then
        // 12345 ms, dropping sub-millisecond precision.
        return (long) (timestampSec * 1000L);
    }

    public double getTimestampSec()
    {
        return timestampSec;
    }

    @Override
    public String toString()
    {
        // Builds a single-line dump labelled ModelLocationObject with the radian coordinates and
        // every stored field.
        StringBuilder b = new StringBuilder();
        b.append("ModelLocationObject");
        b.append("{");
        b.append("latituderad=");
        b.append(getLatitudeRad());
        b.append(", longituderad=");
        b.append(getLongitudeRad());
        b.append(", altitude=");
        b.append(altitude);
        b.append(", speed=");
        b.append(speed);
        b.append(", bearingrad=");
        b.append(bearingRad);
        b.append(", accuracy=");
        b.append(accuracy);
        b.append(", timestampsec=");
        b.append(timestampSec);
        b.append(", elapsedRealtimeNanos=");
        b.append(elapsedRealtimeNanos);
        b.append("}");
        return b.toString();
    }
}
