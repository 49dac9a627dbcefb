/*
 * WorkManager worker that turns one detected-activity reading from its input data into an
 * ActivityTypeStamp and stores it through ActivityTypesMemory. doWork reads the activity type,
 * confidence and time, sets one flag on the stamp and passes it to logActivityTypes. That method
 * drops the stamp unless a user is logged in; otherwise it saves a copy carrying the stamp's age,
 * together with the current full studies. The worker returns success whether or not the stamp was
 * saved.
 */
package com.renraria.android3.utilities;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;

public class DetectedActivitiesJobService extends Worker {

    protected static final String TAG = DetectedActivitiesJobService.class.getSimpleName();

    public DetectedActivitiesJobService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Context mContext = getApplicationContext();

        Log.d(TAG, "----- Starting Detected Activities Intent Service! -----");

        // This method is passed the [DetectedActivity].confidence level (the '50' field here)
        int detectedActivityType = getInputData().getInt("action", 4);
        // Confidence is read as a double and truncated to int, so 72.9 becomes 72; when it is
        // absent the value is 50.
        int activityConfidence = (int) getInputData().getDouble("confidence", 50);
        ActivityTypeStamp activityTypeStamp = new ActivityTypeStamp();
        activityTypeStamp.accuracy = activityConfidence;
        // Exactly one flag is set. ON_FOOT and WALKING both mark walking, STILL and TILTING both
        // mark stationary, and any type without its own case marks unknown.
        switch (detectedActivityType) {

            case DetectedActivity.IN_VEHICLE:
                activityTypeStamp.automotive = true;
                break;
            case DetectedActivity.ON_BICYCLE:
                activityTypeStamp.cycling = true;
                break;
            case DetectedActivity.ON_FOOT:
                activityTypeStamp.walking = true;
                break;
            case DetectedActivity.WALKING:
                activityTypeStamp.walking = true;
                break;
            case DetectedActivity.RUNNING:
                activityTypeStamp.running = true;
                break;
            case DetectedActivity.STILL:
                activityTypeStamp.stationary = true;
                break;
            case DetectedActivity.TILTING:
                activityTypeStamp.stationary = true;
                break;
            case DetectedActivity.UNKNOWN:
            default:
                activityTypeStamp.unknown = true;
                break;
        }

        // When "time" is missing the current time is used, which makes the computed age close to
        // zero.
        activityTypeStamp.time = getInputData().getLong("time", System.currentTimeMillis());

        logActivityTypes(activityTypeStamp);
        return ListenableWorker.Result.success();
    }


    /**
     * Tracking is allowed only while UserController reports a logged-in user.
     */
    private boolean activityTypesTrackingAllowed() {
        UserController userController = UserController.getInstance(getApplicationContext());
        return userController.isUserLoggedIn();
    }

    private void logActivityTypes(ActivityTypeStamp activityTypeStamp){
        Context mContext = getApplicationContext();

        // Only save activity types data if the user is still enrolled
        if (!activityTypesTrackingAllowed()) return;

        // The full study list is copied into a new list before it is passed to
        // ActivityTypesMemory.
        StudyMemory studyMemory = StudyMemory.getInstance(mContext);

        // Required by ActivityTypesMemory to do things with studies/surveys/triggers/questions it needs to save certain entities
        ArrayList activeStudies = new ArrayList<>(studyMemory.getMyFullStudies());

        // A fresh stamp copies the six flags and the accuracy, sets discontinuous to false, and
        // replaces time with age. Age is now minus the reading's time, so a reading taken 3000 ms
        // ago gets an age of 3000.
        ActivityTypeStamp onCalledActivityTypeStamp = new ActivityTypeStamp();
        onCalledActivityTypeStamp.stationary = activityTypeStamp.stationary;
        onCalledActivityTypeStamp.walking = activityTypeStamp.walking;
        onCalledActivityTypeStamp.running = activityTypeStamp.running;
        onCalledActivityTypeStamp.automotive = activityTypeStamp.automotive;
        onCalledActivityTypeStamp.cycling = activityTypeStamp.cycling;
        onCalledActivityTypeStamp.unknown = activityTypeStamp.unknown;

        onCalledActivityTypeStamp.accuracy = activityTypeStamp.accuracy;
        onCalledActivityTypeStamp.discontinuous = false;

        // Using activityTypeStamp.time and not a new Date to account for any locks on processing (e.g. screen orientation change vs. landing on main)
        onCalledActivityTypeStamp.age = System.currentTimeMillis() - activityTypeStamp.time;

        ActivityTypesMemory activityTypesMemory = ActivityTypesMemory.getInstance(mContext);
        activityTypesMemory.logActivityTypeStamp(onCalledActivityTypeStamp, activeStudies);
    }
}
