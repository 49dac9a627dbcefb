/*
 * On each broadcast carrying an intent, enqueues a one-time PassiveTrackingWorker. The request has
 * no unique name, so each broadcast adds its own job. A null intent instead leaves Crashlytics log
 * entries, including the stored user's email, and writes a debug log line.
 */
package com.renraria.android3.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class PassiveLocationBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = PassiveLocationBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "%%%%%%%%%% PASSIVE BROADCAST RECEIVER STARTING %%%%%%%%%%");

        if(intent!=null) {
            WorkManager workManager = WorkManager.getInstance(context);
            OneTimeWorkRequest geofenceRequest = new OneTimeWorkRequest.Builder(PassiveTrackingWorker.class).build();
            // A plain enqueue, not unique work, so bursts of broadcasts queue one job each.
            workManager.enqueue(geofenceRequest);
        } else {
            // Report the missing intent to Crashlytics
            FirebaseCrashlytics inst = FirebaseCrashlytics.getInstance();
            inst.log("PASSIVE BROADCAST EVENT WITH NO INTENT");
            // Relies on UserController holding a user whose email can be read when the intent is
            // null.
            inst.log(UserController.getInstance(context).get().email);
            Log.d(TAG, "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA PASSIVE GEOFENCING EVENT WITH NO INTENT");
        }
    }
}
