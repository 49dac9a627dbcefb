/*
 * An immutable value built from one intent bundle by the activities container; it only stores and
 * reports its three fields.
 */
package com.draradex.android.sdk.location;

/**
 * One detected activity: its type, the confidence (0 to 1) and the time it was detected.
 */
public class DraradexDetectedActivity {

    private final DraradexDetectedActivityEnum detectedActivity;
    private final double confidence;
    private final long timestamp;

    /**
     * Package-private, so instances come only from code in this package, such as fromIntent.
     */
    DraradexDetectedActivity(DraradexDetectedActivityEnum detectedActivity, double confidence, long timestamp) {
        this.detectedActivity = detectedActivity;
        this.confidence = confidence;
        this.timestamp = timestamp;
    }

    public DraradexDetectedActivityEnum getDetectedActivity() {
        return detectedActivity;
    }

    public double getConfidence() {
        return confidence;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        // Prints the enum's own toString, followed by the confidence and the timestamp.
        return "DraradexDetectedActivity{" + detectedActivity + ", confidence=" + confidence + ", timestamp=" + timestamp + "}";
    }
}
