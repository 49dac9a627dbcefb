/*
 * Broadcast receiver that queues a one-time ActivityTypesTrackingService work request for each
 * non-null intent without reading its contents. A null intent only writes a Crashlytics log line.
 */
package com.renraria.android3.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ActivityTypesBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = ActivityTypesBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "%%%%%%%%%% Activity Types ACTION RECEIVER STARTING %%%%%%%%%%");

        // The request has no unique name, so each broadcast adds its own request.
        if(intent != null) {
            WorkManager workManager = WorkManager.getInstance(context);
            OneTimeWorkRequest workerRequest = new OneTimeWorkRequest.Builder(ActivityTypesTrackingService.class).build();
            workManager.enqueue(workerRequest);
        }else {
            FirebaseCrashlytics.getInstance().log("ACTIVITY TYPE EVENT WITH NO INTENT");
        }
    }
}
