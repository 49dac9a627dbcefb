/*
 * Queues one upload request for each sensor upload worker and for passive locations, but only
 * while a user is logged in. Nothing is sent here: the worker reports success once the requests
 * are handed to WorkManager, and each queued worker does its own sending.
 */
package com.renraria.android3.service;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.renraria.android3.utilities.UserController;

import java.util.Arrays;

/**
 * Worker that queues one upload job for every stored sensor type and for passive locations. Each
 * upload job sends its own batch and checks login and network itself.
 */
public class UploadSensorsDataWorker extends Worker {
    private static final String TAG = UploadSensorsDataWorker.class.getSimpleName();

    public UploadSensorsDataWorker(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();

        // When no user is logged in, nothing is queued, yet the result is still success, so
        // WorkManager does not retry this worker.
        if (UserController.getInstance(context).isUserLoggedIn()) {
            Log.d(TAG, "Queueing up all sensor data uploads");
            // The list is enqueued as independent requests, not as a chain, so one upload that
            // fails or waits does not hold back the others.
            WorkManager.getInstance(context).enqueue(Arrays.asList(
                    OneTimeWorkRequest.from(UploadAccelerometerService.class),
                    OneTimeWorkRequest.from(UploadActivityTypesService.class),
                    OneTimeWorkRequest.from(UploadAmbientService.class),
                    OneTimeWorkRequest.from(UploadGravityService.class),
                    OneTimeWorkRequest.from(UploadGyroscopeService.class),
                    OneTimeWorkRequest.from(UploadLinearAccelerationService.class),
                    OneTimeWorkRequest.from(UploadMagneticFieldService.class),
                    OneTimeWorkRequest.from(UploadPedometerService.class),
                    OneTimeWorkRequest.from(UploadPassiveLocationsService.class)));
        }

        return Result.success();
    }
}
