// Stand-in for Google Play services' Geofence: a circular region with the transitions to report,
// built with Geofence.Builder and monitored by GeofencingClient.
package com.google.android.gms.location;

import android.os.Bundle;

public class Geofence {

    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;
    public static final long NEVER_EXPIRE = -1L;

    private final String requestId;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final long expirationDuration;
    private final int transitionTypes;
    private final int notificationResponsiveness;
    private final int loiteringDelay;

    private Geofence(String requestId, double latitude, double longitude, float radius,
                     long expirationDuration, int transitionTypes, int notificationResponsiveness,
                     int loiteringDelay) {
        this.requestId = requestId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationDuration = expirationDuration;
        this.transitionTypes = transitionTypes;
        this.notificationResponsiveness = notificationResponsiveness;
        this.loiteringDelay = loiteringDelay;
    }

    public String getRequestId() {
        return requestId;
    }

    double getLatitude() {
        return latitude;
    }

    double getLongitude() {
        return longitude;
    }

    float getRadius() {
        return radius;
    }

    long getExpirationDuration() {
        return expirationDuration;
    }

    int getTransitionTypes() {
        return transitionTypes;
    }

    int getLoiteringDelay() {
        return loiteringDelay;
    }

    /** Written into the event intents GeofencingClient sends; read back by GeofencingEvent. */
    Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString("requestId", requestId);
        b.putDouble("latitude", latitude);
        b.putDouble("longitude", longitude);
        b.putFloat("radius", radius);
        b.putLong("expirationDuration", expirationDuration);
        b.putInt("transitionTypes", transitionTypes);
        b.putInt("notificationResponsiveness", notificationResponsiveness);
        b.putInt("loiteringDelay", loiteringDelay);
        return b;
    }

    static Geofence fromBundle(Bundle b) {
        return new Geofence(b.getString("requestId"), b.getDouble("latitude"), b.getDouble("longitude"),
                b.getFloat("radius"), b.getLong("expirationDuration"), b.getInt("transitionTypes"),
                b.getInt("notificationResponsiveness"), b.getInt("loiteringDelay"));
    }

    @Override
    public String toString() {
        return "Geofence[" + requestId + " " + latitude + "," + longitude + " r=" + radius
                + " transitions=" + transitionTypes + "]";
    }

    public static final class Builder {
        private String requestId;
        private boolean regionSet;
        private double latitude;
        private double longitude;
        private float radius;
        private long expirationDuration = NEVER_EXPIRE;
        private int transitionTypes;
        private int notificationResponsiveness;
        private int loiteringDelay = -1;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            // Bad values throw as soon as this setter runs, while Play services makes the same
            // latitude, longitude and radius checks only when build() is called.
            if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180 || radius <= 0) {
                throw new IllegalArgumentException("invalid region: " + latitude + "," + longitude + " r=" + radius);
            }
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.regionSet = true;
            return this;
        }

        /** Milliseconds until the fence is dropped, or NEVER_EXPIRE. */
        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis < 0 ? NEVER_EXPIRE : durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setNotificationResponsiveness(int notificationResponsivenessMs) {
            this.notificationResponsiveness = notificationResponsivenessMs;
            return this;
        }

        /** How long (ms) the device must stay inside before a DWELL transition is reported. */
        public Builder setLoiteringDelay(int loiteringDelayMs) {
            this.loiteringDelay = loiteringDelayMs;
            return this;
        }

        public Geofence build() {
            if (requestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            if (!regionSet) {
                throw new IllegalArgumentException("Geofence region not set.");
            }
            if (transitionTypes == 0) {
                throw new IllegalArgumentException("Transitions types not set.");
            }
            if ((transitionTypes & GEOFENCE_TRANSITION_DWELL) != 0 && loiteringDelay < 0) {
                throw new IllegalArgumentException("Non-negative loitering delay needs to be set when transition types include GEOFENCE_TRANSITION_DWELL.");
            }
            return new Geofence(requestId, latitude, longitude, radius, expirationDuration,
                    transitionTypes, notificationResponsiveness, Math.max(loiteringDelay, 0));
        }
    }
}
