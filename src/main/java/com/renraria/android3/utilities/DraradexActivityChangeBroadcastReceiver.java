/*
 * Receives activity-recognition results from Draradex and hands each one to
 * DetectedActivitiesJobService as a one-time WorkManager job. onDetectedActivities reduces a
 * result to its most probable activity plus the stationary flag. broadcastActivity maps those onto
 * a play-services DetectedActivity code and packs it with confidence and timestamp under the keys
 * action, confidence and time.
 */
package com.renraria.android3.utilities;

import android.content.Context;
import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.location.DetectedActivity;
import com.draradex.android.sdk.location.DraradexActivityRecognitionReceiver;
import com.draradex.android.sdk.location.DraradexDetectedActivities;
import com.draradex.android.sdk.location.DraradexDetectedActivity;
import com.draradex.android.sdk.location.DraradexDetectedActivityEnum;

/**
 * Turns Draradex activity results into WorkManager jobs for DetectedActivitiesJobService, using
 * the play-services DetectedActivity codes.
 */
public class DraradexActivityChangeBroadcastReceiver extends DraradexActivityRecognitionReceiver {
    static final String TAG = "com.renraria.android3.utilities.DraradexActivityChangeBroadcastReceiver";


    @Override
    protected void onDetectedActivities(Context context, DraradexDetectedActivities draradexDetectedActivities)
    {
        Log.i(TAG, "detectedActivities = " + draradexDetectedActivities);

        // Only the top-ranked activity goes on. Of the other candidates in the result, only the
        // stationary flag read next is used.
        DraradexDetectedActivity draradexDetectedActivity = draradexDetectedActivities.getMostProbableActivity();
        boolean isStationary = draradexDetectedActivities.isStationary();

        broadcastActivity(context, draradexDetectedActivity, isStationary);
    }

    private void broadcastActivity(Context context, DraradexDetectedActivity draradexDetectedActivity, boolean isStationary) {
        WorkManager workManager = WorkManager.getInstance(context);

        Data.Builder dataBuilder = new Data.Builder();

        // A stationary result is sent as STILL whatever activity is ranked first. The ranked
        // activity is still read below for confidence and time, so those come from it either way.
        if(isStationary) {
            dataBuilder.putInt("action", DetectedActivity.STILL);
        } else {
            // Draradex values fold onto fewer play-services codes: both vehicle variants become
            // IN_VEHICLE; STILL, HOLDING and TILTING become STILL; any value not listed becomes
            // UNKNOWN.
            if(draradexDetectedActivity.getDetectedActivity().equals(DraradexDetectedActivityEnum.ON_FOOT)) {
                dataBuilder.putInt("action", DetectedActivity.ON_FOOT);
            } else if(draradexDetectedActivity.getDetectedActivity().equals(DraradexDetectedActivityEnum.IN_VEHICLE) ||
                    draradexDetectedActivity.getDetectedActivity().equals(DraradexDetectedActivityEnum.IN_VEHICLE_HOLDING)) {
                dataBuilder.putInt("action", DetectedActivity.IN_VEHICLE); //moving
            } else if(draradexDetectedActivity.getDetectedActivity().equals(DraradexDetectedActivityEnum.STILL) ||
                    draradexDetectedActivity.getDetectedActivity().equals(DraradexDetectedActivityEnum.HOLDING) ||
                    draradexDetectedActivity.getDetectedActivity().equals(DraradexDetectedActivityEnum.TILTING)) {
                dataBuilder.putInt("action", DetectedActivity.STILL);
            } else if(draradexDetectedActivity.getDetectedActivity().equals(DraradexDetectedActivityEnum.WALKING)) {
                dataBuilder.putInt("action", DetectedActivity.WALKING);
            } else {
                dataBuilder.putInt("action", DetectedActivity.UNKNOWN);
            }
        }
        // Scaled by 100, so a confidence of 0.85 is stored as 85.0.
        dataBuilder.putDouble("confidence", draradexDetectedActivity.getConfidence()*100d);
        dataBuilder.putLong("time", draradexDetectedActivity.getTimestamp());

        // No unique work name is used, so each result gets its own job. Results that arrive close
        // together are all delivered rather than merged.
        OneTimeWorkRequest activitiesJobServiceRequest = new OneTimeWorkRequest.Builder(DetectedActivitiesJobService.class)
                .setInputData(dataBuilder.build()).build();

        workManager.enqueue(activitiesJobServiceRequest);
    }
}
