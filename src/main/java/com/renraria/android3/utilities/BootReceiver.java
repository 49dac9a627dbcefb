package com.renraria.android3.utilities;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.renraria.android3.TriggerAdminService;
import com.renraria.android3.service.objects.upstream.BackgroundEvent;

/**
 * Runs on boot: clears the notification and geofence bookkeeping, logs the boot, then reschedules
 * triggers.
 */
public class BootReceiver extends BroadcastReceiver {
    private final static String TAG = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "******* BOOT RECEIVER ********");
        TriggerAdminService.clearSetNotifications(context);
        GeofenceManager.clearSetFence(context);
        Log.d(TAG, "BOOT Intent action = "+intent.getAction() );
        //log boot event
        ActionTracker tracker = ActionTracker.getInstance(context);
        BackgroundEvent bootEvent = new BackgroundEvent();
        bootEvent.action = "device_booted";
        tracker.logEvent(bootEvent);
        WorkManager workManager = WorkManager.getInstance(context);
        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString("action", "updateTriggerSchedule");
        OneTimeWorkRequest b = new OneTimeWorkRequest.Builder(TriggerAdminService.class)
                .setInputData(dataBuilder.build())
                .build();
        // REPLACE means a repeated boot broadcast cancels any pending update_triggers run instead
        // of queuing a second one.
        workManager.beginUniqueWork("update_triggers", ExistingWorkPolicy.REPLACE, b).enqueue();

        if (UserController.getInstance(context).isUserLoggedIn()) {
            // reset sensor log upload system alarm
            Intent logServiceIntent = new Intent("renraria.uploadSensorLogs").setPackage(context.getPackageName());
            // The request code, action and package must match those used wherever this alarm is
            // set (the package lets the broadcast reach the manifest receiver), or a
            // second pending intent would be created instead of replacing it. It is only scheduled
            // for a logged-in user.
            PendingIntent uploadLogsIntent = PendingIntent.getBroadcast(context, -540, logServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            long waitOneHour = System.currentTimeMillis() + (1000 * 60 * 60);
            TriggerAdminService.setSystemAlarm(context, waitOneHour, uploadLogsIntent);
        }
    }
}
