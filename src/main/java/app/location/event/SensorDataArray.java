/*
 * Fixed-capacity, append-only buffer of sensor samples that compares and hashes only its filled
 * prefix. The capacity is set at construction, addSample fills slots in order, and count bounds
 * every read.
 */
package app.location.event;

import java.io.Serializable;

public class SensorDataArray implements Serializable {
    private final SensorData[] samples;
    /**
     * Number of filled slots, from 0 up to samples.length.
     */
    private int count;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SensorDataArray)) return false;
        // Buffers with different counts are unequal; their capacities are never compared.
        if (this.count != ((SensorDataArray) o).count) return false;

        SensorDataArray that = (SensorDataArray) o;
        int count = this.count;
        for (int idx = 0; idx < count; idx++) {
            SensorData sample = getSample(idx);
            SensorData other = that.getSample(idx);
            // SensorData.equals lets samples match when their axes are within 0.0001 of each
            // other.
            if (!(sample.equals(other))) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Sums the element hashes, so the result ignores order and capacity and is 0 for an empty
        // buffer.
        int result = 0;
        int count = size();
        for (int idx = 0; idx < count; idx++) {
            SensorData sample = getSample(idx);
            int code = sample.hashCode();
            result += code;
        }

        return result;
    }

    public SensorDataArray(int size) {
        this.samples = new SensorData[size];
    }

    public int size() {
        return count;
    }

    public SensorData getSample(int index) {
        // Indexes outside the filled range, including empty slots below capacity, return null
        // instead of throwing.
        return index > -1 && index < count ? samples[index] : null;
    }

    public void addSample(SensorData data) {
        // Once the buffer is full, further samples are silently dropped.
        if (count < samples.length) {
            samples[count++] = data;
        }
    }

}
