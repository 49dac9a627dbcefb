/*
 * Raw location sample on the matching side: a LocationObject built either from explicit radian
 * values or from a LocationData event. It also carries a mutable reported value that only its
 * getter and toString read here.
 */
package app.matching.model;

import app.location.event.LocationData;

public class SamplePoint extends LocationObject
{
    private double reported;

    public SamplePoint(double latitudeRad,
                       double longitudeRad,
                       double altitude,
                       double speed,
                       double bearingRad,
                       double accuracy,
                       double timestampmsec,
                       long elapsedRealtimeNanos)
    {
        // The timestampmsec argument lands in the superclass field read back by getTimestampSec,
        // so it must already be in seconds, as the LocationData constructor supplies it.
        super(latitudeRad, longitudeRad, altitude, speed, bearingRad, accuracy, timestampmsec, elapsedRealtimeNanos);
    }

    /**
     * The timestamp is divided by 1000 into seconds.
     */
    public SamplePoint(LocationData event)
    {
        // Latitude, longitude and bearing are converted from degrees to radians, while altitude,
        // speed and accuracy pass through unchanged. The event's sample time becomes the
        // nanosecond counter, and a timestamp of 1500 becomes 1.5.
        this(Math.toRadians(event.getLatitude()),
                Math.toRadians(event.getLongitude()),
                event.getAltitude(),
                event.getSpeed(),
                Math.toRadians(event.getBearing()),
                event.getAccuracy(),
                event.getTimestampValue() / 1000.0,
                event.getSampleTime()
        );
    }

    public void setReported(double reported)
    {
        this.reported = reported;
    }

    public double getReported()
    {
        return reported;
    }

    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder();
        b.append("ModelSamplePoint");
        b.append("{");
        b.append("latituderad=");
        b.append(getLatitudeRad());
        b.append(", longituderad=");
        b.append(getLongitudeRad());
        b.append(", altitude=");
        b.append(getAltitude());
        b.append(", speed=");
        b.append(getSpeed());
        b.append(", bearingrad=");
        b.append(getBearingRad());
        b.append(", accuracy=");
        b.append(getAccuracy());
        b.append(", timestampsec=");
        b.append(getTimestampSec());
        b.append(", elapsedRealtimeNanos=");
        b.append(getElapsedRealtimeNanos());
        b.append(", reported=");
        b.append(reported);
        b.append("}");
        return b.toString();
    }
}
