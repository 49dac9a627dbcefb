/*
 * Holds one location fix in plain fields that survive Java serialization, with the provider stored
 * as a small int code. The PROVIDER_* constants and providerToName/providerFromName convert
 * between codes and names. equals compares the six double fields within a tolerance but timestamp
 * and provider exactly. Every field has a setter, so an instance shared between holders changes
 * for all of them.
 */
package app.location.event;

import java.io.Serializable;

/**
 * Contains subset of fields in Location object
 */
public class LocationData implements Serializable {
    /**
     * Serializable snapshot of a location sample.
     */
    private long timestamp;
    /**
     * Normally one of the PROVIDER_* codes, but setProvider accepts any int, and unknown codes
     * print as numbers.
     */
    private int provider;
    private double latitude;
    private double longitude;
    private double accuracy;
    private double speed;
    private double bearing;
    /**
     * TrackerSession stores merged accuracy in this field, not a height.
     */
    private double altitude;
    /**
     * Elapsed and sample times are not set by the constructors, the copy constructor or equals.
     */
    private long elapsedTime;
    private long sampleTime;

    public LocationData() {
        // All zeros means provider 0, so a default instance answers true to isNetwork().
        this(0, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * The parameters are in the same order that toString prints them.
     */
    public LocationData(long timestamp, int provider, double latitude, double longitude, double accuracy, double speed, double bearing, double altitude) {
        this.timestamp = timestamp;
        this.provider = provider;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.speed = speed;
        this.bearing = bearing;
        this.altitude = altitude;
    }

    /**
     * Does not copy elapsed time or sample time; both are 0 in the copy.
     */
    public LocationData(LocationData model) {
        // A null model throws NullPointerException at the first getter call.
        this(model.getTimestampValue(), model.getProvider(), model.getLatitude(), model.getLongitude(), model.getAccuracy(), model.getSpeed(), model.getBearing(), model.getAltitude());
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    // Providers.
    public static final int PROVIDER_NETWORK = 0;
    /**
     * The codes run from 0 to 3 without gaps, matching providerToName's switch. providerFromName's
     * -1 is outside this set.
     */
    public static final int PROVIDER_GPS = 1;
    public static final int PROVIDER_PASSIVE = 2;
    public static final int PROVIDER_DRARADEX = 3;


    public static String providerToName(int provider) {
        switch (provider) {
            case PROVIDER_NETWORK:
                return "network";
            case PROVIDER_GPS:
                return "gps";
            case PROVIDER_PASSIVE:
                return "passive";
            case PROVIDER_DRARADEX:
                return "draradex";
            default:
                // Unknown codes print as their number; providerFromName returns -1 for them
                // instead.
                return Integer.toString(provider);
        }
    }

    public static int providerFromName(String name) {
        // Matching is exact and case-sensitive, so "GPS" or null gives -1. For codes 0..3,
        // providerFromName(providerToName(p)) returns p.
        if ("network".equals(name)) return PROVIDER_NETWORK;
        if ("gps".equals(name)) return PROVIDER_GPS;
        if ("passive".equals(name)) return PROVIDER_PASSIVE;
        if ("draradex".equals(name)) return PROVIDER_DRARADEX;
        return -1;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public void setProvider(int provider) {
        this.provider = provider;
    }

    public void setSampleTime(long sampleTime) {
        this.sampleTime = sampleTime;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setBearing(double bearing) {
        this.bearing = bearing;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public double getBearing() {
        return bearing;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public long getSampleTime() {
        return sampleTime;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getProvider() {
        return provider;
    }

    /**
     * Uses providerToName, so an unknown code comes back as its digits.
     */
    public String getProviderName() {
        return providerToName(provider);
    }

    public double getSpeed() {
        return speed;
    }

    public long getTimestampValue() {
        return timestamp;
    }

    /**
     * isGps and isNetwork test only the code, so codes 2 and 3 answer false to both.
     */
    public boolean isGps() {
        return provider == PROVIDER_GPS;
    }

    public boolean isNetwork() {
        return provider == PROVIDER_NETWORK;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals a
        // LocationData.
        if (o == null || getClass() != o.getClass()) return false;

        LocationData model = (LocationData) o;

        // The doubles compare within 0.0001 while hashCode uses exact bits, so two equal objects
        // can hash differently.
        if (Math.abs(model.altitude - altitude) > 0.0001) return false;
        if (Math.abs(model.accuracy - accuracy) > 0.0001) return false;
        if (Math.abs(model.bearing - bearing) > 0.0001) return false;
        // Example: latitudes 10.00005 and 10.0001 differ by 0.00005 and pass; 10.0 and 10.0002
        // differ by 0.0002 and fail.
        if (Math.abs(model.latitude - latitude) > 0.0001) return false;
        if (Math.abs(model.longitude - longitude) > 0.0001) return false;
        if (Math.abs(model.speed - speed) > 0.0001) return false;
        // Timestamp and provider must match exactly, with no tolerance.
        if (timestamp != model.timestamp) return false;
        return provider == model.provider;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit value into 32 bits by xoring its upper and lower halves.
        int result = (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + provider;
        long temp;
        // doubleToLongBits makes 0.0 and -0.0 hash differently and gives every NaN the same bit
        // pattern.
        temp = Double.doubleToLongBits(latitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(accuracy);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(speed);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(bearing);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(altitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // Comma-separated in constructor order; elapsed and sample times are left out.
        return timestamp + ", " + provider + ", " + latitude + ", " + longitude + ", " + accuracy + ", " + speed + ", " + bearing + ", " + altitude;

    }
}
