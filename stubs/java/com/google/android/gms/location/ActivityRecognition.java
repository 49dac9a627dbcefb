// Stand-in for Google Play services' ActivityRecognition entry point: gives the in-process
// ActivityRecognitionClient.
package com.google.android.gms.location;

import android.content.Context;

public class ActivityRecognition {

    private ActivityRecognition() {
    }

    public static ActivityRecognitionClient getClient(Context context) {
        return new ActivityRecognitionClient(context);
    }
}
