/*
 * Uploads stored accelerometer samples in batches. doWork reads the backlog count and up to limit
 * rows from AccelerometerMemory, finds the latest sample time, and posts the batch asynchronously
 * when the user is logged in and a network is reachable. On a successful response the callback
 * records that time as the watermark, clears old data, and queues another run when the backlog was
 * bigger than one batch. Errors and unmet conditions are only logged, and the rows stay for a
 * later run.
 */
package com.renraria.android3.service;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.renraria.android3.RenraRiaRestService;
import com.renraria.android3.RenraRiaRestServiceProvider;
import com.renraria.android3.db.Accelerometer;
import com.renraria.android3.service.objects.downstream.GeneralMessageResponse;
import com.renraria.android3.utilities.DeviceVariablesUtils;
import com.renraria.android3.utilities.AccelerometerMemory;
import com.renraria.android3.utilities.UserController;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Worker that sends one batch of at most 900 stored accelerometer samples and reschedules itself while
 * the backlog is larger than one batch.
 */
public class UploadAccelerometerService extends Worker {
    private static final String TAG = UploadAccelerometerService.class.getSimpleName();

    /**
     * Filled on the first doWork call and then used by the upload callback.
     */
    private AccelerometerMemory accelerometerMemory;

    /**
     * Batch size, and also the backlog size above which another run is queued.
     */
    private final int limit = 900;

    public UploadAccelerometerService(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();

        Log.d(TAG, "----- Starting Upload Accelerometer Data Service! -----");

        if (accelerometerMemory == null) {
            accelerometerMemory = AccelerometerMemory.getInstance(context);
        }

        int accelerometersToUploadCount = accelerometerMemory.getAccelerometerToUploadCount();
        // The backlog count is read once and reused in the callback, so samples added during the
        // upload do not affect the requeue decision.
        final List<Accelerometer> accelerometerDataToUpload = accelerometerMemory.getAccelerometerDataToUpload(limit, accelerometersToUploadCount);

        // With an empty batch nothing is sent, the watermark stays, and no follow-up is queued.
        if (accelerometerDataToUpload.size() > 0) {
            // The maximum time in the batch is recorded as the watermark on success, even if the
            // rows are not sorted.
            final long lastTimestamp = getLastTimestampInList(accelerometerDataToUpload);

            Log.d(TAG, "About to upload " + accelerometerDataToUpload.size() + " accelerometers");

            final UserController userController = UserController.getInstance(context);
            RenraRiaRestService restService = RenraRiaRestServiceProvider.getRestService();

            // Either kind of network is enough. When the user is logged out or neither is
            // available, the batch is not sent and no follow-up is queued, so the backlog waits
            // until this worker runs again.
            if (userController.isUserLoggedIn() && (DeviceVariablesUtils.isWifiAvailable(context) || DeviceVariablesUtils.isNetworkAvailable(context))) {
                // Enqueued asynchronously; doWork reports success regardless of how the request
                // ends.
                restService.uploadAccelerometerData(userController.getAccessToken(),
                        userController.getDeviceId(), accelerometerDataToUpload).enqueue(new Callback<GeneralMessageResponse>() {
                    @Override
                    public void onResponse(Call<GeneralMessageResponse> call, Response<GeneralMessageResponse> response) {
                        if (response.isSuccessful()) {
                            Log.d(TAG, "Successfully uploaded accelerometers");
                            // The watermark is updated before the clear so the clear uses the new
                            // upload position.
                            accelerometerMemory.setLastUploaded(lastTimestamp);
                            accelerometerMemory.clearOutOldData();


                            // Example: exactly 900 pending is sent in one run and does not
                            // requeue, because the check is strictly greater than 900.
                            if (accelerometersToUploadCount > limit) {
                                // Example: a backlog of 901 is over the limit, so 900 are sent and
                                // another run is queued for the rest.
                                Log.d(TAG, "Queueing up another upload");
                                WorkManager workManager = WorkManager.getInstance(context);
                                OneTimeWorkRequest uploadWorkRequest =
                                        new OneTimeWorkRequest.Builder(UploadAccelerometerService.class)
                                                .build();
                                // REPLACE under this unique name keeps a single pending follow-up
                                // accelerometer upload.
                                workManager.beginUniqueWork("upload_accelerometers", ExistingWorkPolicy.REPLACE, uploadWorkRequest).enqueue();
                            }
                        } else {
                            // An error response leaves the watermark unchanged and queues no
                            // follow-up.
                            Log.d(TAG, "Error uploading accelerometers");
                        }

                        finishRequest();
                    }

                    @Override
                    public void onFailure(Call<GeneralMessageResponse> call, Throwable t) {
                        Log.d(TAG, "Error uploading accelerometers");
                        finishRequest();
                    }
                });
            } else {
                finishRequest();
            }
        } else {
            finishRequest();
        }

        // Returned before the callback runs, so WorkManager records success even when the upload
        // fails.
        return Result.success();
    }

    private void finishRequest() {
        Log.d(TAG, "----- Finishing Upload Accelerometer Data Service! -----");
    }

    /**
     * Gives 0 for an empty list; the caller checks the list is not empty first.
     */
    private long getLastTimestampInList(List<Accelerometer> accelerometerData) {
        // Starts at 0 and keeps the largest time seen. For example, times 5, 9 and 7 give 9.
        long lastTimestamp = 0;

        for (Accelerometer data : accelerometerData) {
            if (data.time > lastTimestamp) {
                lastTimestamp = data.time;
            }
        }

        return lastTimestamp;
    }
}
