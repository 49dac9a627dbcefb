/*
 * Uploads pending linear-acceleration readings from LinearAccelerationMemory to the server, in
 * batches of up to 900 per run. The worker reads the total pending count and a batch. If there is
 * data, a logged-in user and a network, it sends the batch with the user's access token and device
 * id through Retrofit. A successful response hands the newest timestamp in the batch to the memory
 * store and asks it to clear old data. When the count taken at the start exceeded the batch size,
 * another run of this worker is queued under a unique work name. Error responses and failures are
 * only logged, and the data is left for a later run.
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
import com.renraria.android3.db.LinearAccelerometer;
import com.renraria.android3.service.objects.downstream.GeneralMessageResponse;
import com.renraria.android3.utilities.DeviceVariablesUtils;
import com.renraria.android3.utilities.LinearAccelerationMemory;
import com.renraria.android3.utilities.UserController;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UploadLinearAccelerationService extends Worker {
    private static final String TAG = UploadLinearAccelerationService.class.getSimpleName();

    /**
     * Set on first use in doWork; the same instance serves the batch query and the success
     * callback.
     */
    private LinearAccelerationMemory linearAccelerationMemory;

    /**
     * Batch cap: no more than this many records are requested per run, and a larger pending count
     * leads to a follow-up run.
     */
    private final int limit = 900;

    public UploadLinearAccelerationService(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();

        Log.d(TAG, "----- Starting Upload Linear Acceleration Data Service! -----");

        if (linearAccelerationMemory == null) {
            linearAccelerationMemory = LinearAccelerationMemory.getInstance(context);
        }

        // Counted up front because the callback compares this total against the cap to decide
        // whether to queue more work.
        int linearAccelerationToUploadCount = linearAccelerationMemory.getLinearAccelerationsToUploadCount();
        final List<LinearAccelerometer> linearAccelerationDataToUpload = linearAccelerationMemory.getLinearAccelerationDataToUpload(limit, linearAccelerationToUploadCount);

        if (linearAccelerationDataToUpload.size() > 0) {
            // Derived before sending so the value stored on success is the newest time in this
            // exact batch.
            final long lastTimestamp = getLastTimestampInList(linearAccelerationDataToUpload);

            Log.d(TAG, "About to upload " + linearAccelerationDataToUpload.size() + " linear accelerations");

            final UserController userController = UserController.getInstance(context);
            RenraRiaRestService restService = RenraRiaRestServiceProvider.getRestService();

            // Both login and connectivity are required; without them this run ends without sending
            // or rescheduling.
            if (userController.isUserLoggedIn() && (DeviceVariablesUtils.isWifiAvailable(context) || DeviceVariablesUtils.isNetworkAvailable(context))) {
                // Sent asynchronously, so doWork returns before either callback method runs.
                restService.uploadLinearAccelerationData(userController.getAccessToken(),
                        userController.getDeviceId(), linearAccelerationDataToUpload).enqueue(new Callback<GeneralMessageResponse>() {
                    @Override
                    public void onResponse(Call<GeneralMessageResponse> call, Response<GeneralMessageResponse> response) {
                        if (response.isSuccessful()) {
                            Log.d(TAG, "Successfully uploaded linear accelerations");
                            // The order is: store the batch's newest timestamp, then clear old
                            // data; this happens only on a successful HTTP status.
                            linearAccelerationMemory.setLastUploaded(lastTimestamp);
                            linearAccelerationMemory.clearOutOldData();


                            // E.g. 2700 pending: this run sends 900 and, on success, queues the
                            // next run; a total of 900 or less ends the chain.
                            if (linearAccelerationToUploadCount > limit) {
                                Log.d(TAG, "Queueing up another upload");
                                WorkManager workManager = WorkManager.getInstance(context);
                                OneTimeWorkRequest uploadWorkRequest =
                                        new OneTimeWorkRequest.Builder(UploadLinearAccelerationService.class)
                                                .build();
                                // Using REPLACE on "upload_linear_accelerations" cancels any
                                // earlier request still pending or running under that name, so one
                                // follow-up waits at most.
                                workManager.beginUniqueWork("upload_linear_accelerations", ExistingWorkPolicy.REPLACE, uploadWorkRequest).enqueue();
                            }
                        } else {
                            Log.d(TAG, "Error uploading linear accelerations");
                        }

                        finishRequest();
                    }

                    @Override
                    public void onFailure(Call<GeneralMessageResponse> call, Throwable t) {
                        Log.d(TAG, "Error uploading linear accelerations");
                        finishRequest();
                    }
                });
            } else {
                finishRequest();
            }
        } else {
            finishRequest();
        }

        // The worker reports success on every path, whatever later happens to the request.
        return Result.success();
    }

    private void finishRequest() {
        Log.d(TAG, "----- Finishing Upload Linear Acceleration Data Service! -----");
    }

    /**
     * Returns the largest time in the list, or 0 if none is positive; e.g. times 100, 250 and 175
     * give 250.
     */
    private long getLastTimestampInList(List<LinearAccelerometer> linearAccelerationData) {
        long lastTimestamp = 0;

        for (LinearAccelerometer data : linearAccelerationData) {
            if (data.time > lastTimestamp) {
                lastTimestamp = data.time;
            }
        }

        return lastTimestamp;
    }
}
