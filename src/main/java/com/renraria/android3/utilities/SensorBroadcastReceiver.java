/*
 * Turns each received broadcast into one queued SensorTrackingService run. A null intent instead
 * writes a note to the Crashlytics log, including the email of UserController's current user.
 */
package com.renraria.android3.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class SensorBroadcastReceiver extends BroadcastReceiver {
  private final static String TAG = SensorBroadcastReceiver.class.getSimpleName();

  @Override
  public void onReceive(final Context context, final Intent intent) {
    Log.d(TAG, "%%%%%%%%%% SENSOR ACTION RECEIVER STARTING %%%%%%%%%%");

    if (intent != null) {
      // A plain enqueue rather than unique work, so several broadcasts in quick succession each
      // queue their own run.
      OneTimeWorkRequest runSensorsOnceWorkRequest = new OneTimeWorkRequest.Builder(SensorTrackingService.class).build();
      WorkManager.getInstance(context).enqueue(runSensorsOnceWorkRequest);
    } else {

      FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
      crashlytics.log("SENSOR EVENT WITH NO INTENT");
      UserController controller = UserController.getInstance(context);
      crashlytics.log(controller.get().email);

      Log.d(TAG, "SENSOR EVENT WITH NO INTENT");
    }
  }
}
