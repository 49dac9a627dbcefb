/*
 * Sends pending gyroscope readings held by GyroscopeMemory to the server, at most 900 per run. The
 * worker reads the pending count and a batch, and the upload happens only when that batch is
 * non-empty, the user is logged in and Wi-Fi or another network is reported available. After a
 * successful response the memory store is given the batch's newest timestamp and told to clear old
 * data. A one-time rerun under a unique name is queued when more than one batch was pending, so
 * the backlog shrinks one batch per run.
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
import com.renraria.android3.db.Gyroscope;
import com.renraria.android3.service.objects.downstream.GeneralMessageResponse;
import com.renraria.android3.utilities.DeviceVariablesUtils;
import com.renraria.android3.utilities.GyroscopeMemory;
import com.renraria.android3.utilities.UserController;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UploadGyroscopeService extends Worker {
    private static final String TAG = UploadGyroscopeService.class.getSimpleName();

    /**
     * Obtained on first use in doWork and shared with the success callback.
     */
    private GyroscopeMemory gyroscopeMemory;

    /**
     * Per-run cap on records fetched; counts above it cause another run to be queued after
     * success.
     */
    private final int limit = 900;

    public UploadGyroscopeService(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();

        Log.d(TAG, "----- Starting Upload Gyroscope Data Service! -----");

        if (gyroscopeMemory == null) {
            gyroscopeMemory = GyroscopeMemory.getInstance(context);
        }

        // The pending total, taken before the batch is fetched, decides later whether another run
        // is needed.
        int gyroscopesToUploadCount = gyroscopeMemory.getGyroscopesToUploadCount();
        final List<Gyroscope> gyroscopeDataToUpload = gyroscopeMemory.getGyroscopeDataToUpload(limit, gyroscopesToUploadCount);

        if (gyroscopeDataToUpload.size() > 0) {
            // Computed before the asynchronous call, so the callback sees this batch's maximum
            // time.
            final long lastTimestamp = getLastTimestampInList(gyroscopeDataToUpload);

            Log.d(TAG, "About to upload " + gyroscopeDataToUpload.size() + " gyroscopes");

            final UserController userController = UserController.getInstance(context);
            RenraRiaRestService restService = RenraRiaRestServiceProvider.getRestService();

            // If the user is logged out or offline, nothing is sent and no retry is queued from
            // this run.
            if (userController.isUserLoggedIn() && (DeviceVariablesUtils.isWifiAvailable(context) || DeviceVariablesUtils.isNetworkAvailable(context))) {
                // Retrofit's enqueue returns at once; the response is handled later in the
                // callback.
                restService.uploadGyroscopeData(userController.getAccessToken(),
                        userController.getDeviceId(), gyroscopeDataToUpload).enqueue(new Callback<GeneralMessageResponse>() {
                    @Override
                    public void onResponse(Call<GeneralMessageResponse> call, Response<GeneralMessageResponse> response) {
                        if (response.isSuccessful()) {
                            Log.d(TAG, "Successfully uploaded gyroscopes");
                            // Only a successful status stores the timestamp and clears old data;
                            // anything else leaves the store as it was.
                            gyroscopeMemory.setLastUploaded(lastTimestamp);
                            gyroscopeMemory.clearOutOldData();


                            // E.g. 901 pending is above the cap, so a follow-up run is queued; 900
                            // is not.
                            if (gyroscopesToUploadCount > limit) {
                                Log.d(TAG, "Queueing up another upload");
                                WorkManager workManager = WorkManager.getInstance(context);
                                OneTimeWorkRequest uploadWorkRequest =
                                        new OneTimeWorkRequest.Builder(UploadGyroscopeService.class)
                                                .build();
                                // REPLACE ensures that any older "upload_gyroscopes" work still
                                // pending or running is cancelled in favour of this new request.
                                workManager.beginUniqueWork("upload_gyroscopes", ExistingWorkPolicy.REPLACE, uploadWorkRequest).enqueue();
                            }
                        } else {
                            Log.d(TAG, "Error uploading gyroscopes");
                        }

                        finishRequest();
                    }

                    @Override
                    public void onFailure(Call<GeneralMessageResponse> call, Throwable t) {
                        Log.d(TAG, "Error uploading gyroscopes");
                        finishRequest();
                    }
                });
            } else {
                finishRequest();
            }
        } else {
            finishRequest();
        }

        // Always success, since the upload's outcome is only known later in the callback.
        return Result.success();
    }

    private void finishRequest() {
        Log.d(TAG, "----- Finishing Upload Gyroscope Data Service! -----");
    }

    /**
     * Finds the maximum time, beginning from 0; e.g. times 20, 7 and 14 give 20.
     */
    private long getLastTimestampInList(List<Gyroscope> gyroscopeData) {
        long lastTimestamp = 0;

        for (Gyroscope data : gyroscopeData) {
            if (data.time > lastTimestamp) {
                lastTimestamp = data.time;
            }
        }

        return lastTimestamp;
    }
}
