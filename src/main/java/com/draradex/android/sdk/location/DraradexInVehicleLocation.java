/*
 * Turns a broadcast intent into a location that also carries a list of recent points. fromIntent
 * copies the parcelable "location" extra. It then reads a "numPoints" count and that many "p_<i>"
 * strings from the extras bundle. Each string is split on "|" into eight quoted fields that fill a
 * new point's latitude, longitude, accuracy, time, altitude, speed, bearing and, on API 17 and up,
 * elapsed realtime nanos. Any exception while parsing yields null rather than a partial result, so
 * a caller needs only a null check.
 */
package com.draradex.android.sdk.location;

import app.location.event.LocationData;

import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates the vehicle's recent location updates.
 */
public class DraradexInVehicleLocation extends Location {

    /**
     * Used for each parsed point; its provider name comes from LocationData for a fixed code
     * rather than from the broadcast location.
     */
    private DraradexInVehicleLocation() {
        super(LocationData.providerToName(3));
    }

    /**
     * Copy constructor for the outer result, so it keeps the fields of the broadcast location it
     * was built from.
     */
    private DraradexInVehicleLocation(Location location) {
        super(location);
    }

    @SuppressWarnings("ConstantConditions")
    public static DraradexInVehicleLocation fromIntent(Intent intent) {

        // Stays null when the intent or its "location" extra is missing.
        DraradexInVehicleLocation result = null;

        try {
            Location location = null;

            if (intent != null) {
                location = intent.getParcelableExtra("location");
            }

            if (location != null) {

                result = new DraradexInVehicleLocation(location);

                Bundle bundle = location.getExtras();

                int numPoints = 0;

                // Without a "numPoints" key the result keeps a null points list, not an empty one.
                if ((bundle != null) && bundle.containsKey("numPoints")) {
                    // The count is stored as a string; a missing or non-numeric value throws
                    // NumberFormatException, which is caught below and turns the whole result into
                    // null.
                    numPoints = Integer.valueOf(bundle.getString("numPoints"));

                    List<DraradexInVehicleLocation> points = new ArrayList<DraradexInVehicleLocation>(numPoints);

                    DraradexInVehicleLocation location2;

                    // A missing "p_i" entry makes split throw NullPointerException, which also
                    // discards the whole result.
                    for (int i = 0; i < numPoints; i++) {

                        String pointData = bundle.getString("p_" + i);

                        int pointDataTokenCount = 0;

                        // split takes a regex, so the pipe is escaped. It also drops trailing
                        // empty tokens, so a record whose last fields are empty yields fewer than
                        // eight tokens. Any record without exactly eight tokens is skipped
                        // silently.
                        String[] pointDataTokens = pointData.split("\\|");

                        if (pointDataTokens != null) {
                            pointDataTokenCount = pointDataTokens.length;
                        }

                        if (pointDataTokenCount == 8) {

                            location2 = new DraradexInVehicleLocation();

                            String field0 = pointDataTokens[0];

                            // Each field must contain a double quote, and the value is read up to
                            // the last one. A field with no quote at all skips the whole point
                            // through continue, so no half-filled point is added.
                            int field0Len = field0.lastIndexOf("\"");

                            if (field0Len == -1) {
                                continue;
                            }

                            location2.setLatitude(Double.valueOf(field0.substring(2, field0Len)));

                            String field1 = pointDataTokens[1];

                            int field1Len = field1.lastIndexOf("\"");

                            if (field1Len == -1) {
                                continue;
                            }

                            location2.setLongitude(Double.valueOf(field1.substring(1, field1Len)));

                            String field2 = pointDataTokens[2];

                            int field2Len = field2.lastIndexOf("\"");

                            if (field2Len == -1) {
                                continue;
                            }

                            location2.setAccuracy(Float.valueOf(field2.substring(1, field2Len)));

                            String field3 = pointDataTokens[3];

                            int field3Len = field3.lastIndexOf("\"");

                            if (field3Len == -1) {
                                continue;
                            }

                            location2.setTime(Long.valueOf(field3.substring(1, field3Len)));

                            String field4 = pointDataTokens[4];

                            int field4len = field4.lastIndexOf("\"");

                            if (field4len == -1) {
                                continue;
                            }

                            location2.setAltitude(Double.valueOf(field4.substring(1, field4len)));

                            String field5 = pointDataTokens[5];

                            int field5Len = field5.lastIndexOf("\"");

                            if (field5Len == -1) {
                                continue;
                            }

                            location2.setSpeed(Float.valueOf(field5.substring(1, field5Len)));

                            String field6 = pointDataTokens[6];

                            int field6len = field6.lastIndexOf("\"");

                            if (field6len == -1) {
                                continue;
                            }

                            location2.setBearing(Float.valueOf(field6.substring(1, field6len)));

                            // setElapsedRealtimeNanos exists only from API 17, so on older devices
                            // the eighth token is counted but ignored.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

                                    String field7 = pointDataTokens[7];

                                    int field7len = field7.lastIndexOf("\"");

                                    if (field7len == -1) {
                                        continue;
                                    }

                                    location2.setElapsedRealtimeNanos(Long.valueOf(field7.substring(1, field7len)));
                            }

                            // Only points whose fields all parsed are added, so the list can be
                            // shorter than numPoints.
                            points.add(location2);
                        }
                    }

                    result.setPoints(points);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, null, e);
            // Any parse failure drops the partly built result, so callers never see a half-filled
            // point list.
            result = null;
        }

        return result;
    }

    private void setPoints(List<DraradexInVehicleLocation> points) {
        this.points = points;
    }

    public List<DraradexInVehicleLocation> getPoints() {
        return points;
    }


    /**
     * Package-private and null until fromIntent finds a "numPoints" key; getPoints returns this
     * same list, not a copy.
     */
    List<DraradexInVehicleLocation> points;

    @Override
    public String toString() {
        return "DraradexInVehicleLocation{" +
                "points=" + points +
                "} " + super.toString();
    }

    static final String TAG = DraradexInVehicleLocation.class.getSimpleName();
}
