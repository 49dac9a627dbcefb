/*
 * Turns each Draradex activity-recognition update into a one-time WorkManager job for
 * DetectedActivitiesJobService. onDetectedActivities keeps only the most probable activity and the
 * stationary flag. broadcastActivity converts them into a play-services DetectedActivity code and
 * puts it in the job's input Data with a confidence and a timestamp.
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
 * Same mapping as DraradexActivityChangeBroadcastReceiver; keep the two in step, because both
 * feed DetectedActivitiesJobService with the same keys.
 */
public class DraradexActivityUpdateBroadcastReceiver extends DraradexActivityRecognitionReceiver {
    static final String TAG = "com.renraria.android3.utilities.DraradexActivityUpdateBroadcastReceiver";


    @Override
    protected void onDetectedActivities(Context context, DraradexDetectedActivities draradexDetectedActivities)
    {
        Log.i(TAG, "detectedActivities = " + draradexDetectedActivities);

        // Candidates other than the most probable one are not forwarded. The result only adds its
        // stationary flag.
        DraradexDetectedActivity draradexDetectedActivity = draradexDetectedActivities.getMostProbableActivity();
        boolean isStationary = draradexDetectedActivities.isStationary();

        broadcastActivity(context, draradexDetectedActivity, isStationary);

    }

    private void broadcastActivity(Context context, DraradexDetectedActivity draradexDetectedActivity, boolean isStationary) {
        // The shared WorkManager instance is used, so nothing needs to be set up in the receiver
        // before enqueuing.
        WorkManager workManager = WorkManager.getInstance(context);

        Data.Builder dataBuilder = new Data.Builder();

        // The stationary flag overrides whichever activity Draradex ranked highest.
        if(isStationary) {
            dataBuilder.putInt("action", DetectedActivity.STILL);
        } else {
            // Both vehicle variants map to IN_VEHICLE, and STILL, HOLDING and TILTING all map to
            // STILL. Any Draradex value not named in these branches falls through to UNKNOWN.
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
        // Confidence is multiplied by 100, so 0.6 becomes 60.0. The timestamp is taken from the
        // chosen activity even when the stationary flag replaced its action.
        dataBuilder.putDouble("confidence", draradexDetectedActivity.getConfidence()*100d);
        dataBuilder.putLong("time", draradexDetectedActivity.getTimestamp());

        // Without a unique work name, each update produces its own job, and none replaces one
        // already queued.
        OneTimeWorkRequest activitiesJobServiceRequest = new OneTimeWorkRequest.Builder(DetectedActivitiesJobService.class)
                .setInputData(dataBuilder.build()).build();

        workManager.enqueue(activitiesJobServiceRequest);
    }
}
