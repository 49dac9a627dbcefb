package app.location.event;

import java.io.Serializable;

/**
 * Immutable three-axis reading with a timestamp.
 */
public class SensorData implements Serializable {
    private final long timestamp;
    private final double x;
    private final double y;
    private final double z;

    public SensorData(long timestamp, double x, double y, double z) {
        this.timestamp = timestamp;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }



    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SensorData)) return false;

        SensorData that = (SensorData) o;

        if (timestamp != that.timestamp) return false;
        // Axes match within 0.0001, so they are left out of the hash.
        if (Math.abs(that.x - x) > 0.0001) return false;
        if (Math.abs(that.y - y) > 0.0001) return false;
        return !(Math.abs(that.z - z) > 0.0001);

    }

    @Override
    public int hashCode() {
        // Only the timestamp is hashed, which is consistent because equal samples share a
        // timestamp while their axes may differ within the tolerance.
        return (int) (timestamp ^ (timestamp >>> 32));
    }

    @Override
    public String toString() {
        return "ModelSensorData{" +
                "timestamp=" + timestamp +
                ", x=" + x +
                ", y=" + y +
                ", z=" + z +
                '}';
    }
}
