/*
 * Uploads pending ambient readings from AmbientMemory in batches of at most 900 through the
 * Retrofit upload call. It first reads the total pending count and a batch, and gives up quietly
 * when the batch is empty, the user is not logged in, or no network is reported. On a successful
 * response it hands the batch's newest timestamp to the memory store, asks it to clear old data
 * and, if the earlier count exceeded the batch size, queues a fresh one-time run of itself under a
 * unique name.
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
import com.renraria.android3.db.Ambient;
import com.renraria.android3.service.objects.downstream.GeneralMessageResponse;
import com.renraria.android3.utilities.AmbientMemory;
import com.renraria.android3.utilities.DeviceVariablesUtils;
import com.renraria.android3.utilities.UserController;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UploadAmbientService extends Worker {
    private static final String TAG = UploadAmbientService.class.getSimpleName();

    /**
     * Set lazily in doWork; both the query and the success callback use this one instance.
     */
    private AmbientMemory ambientMemory;

    /**
     * Upper bound on records requested per run; a pending count above it is what triggers a
     * follow-up run.
     */
    private final int limit = 900;

    public UploadAmbientService(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();

        Log.d(TAG, "----- Starting Upload Ambient Data Service! -----");

        if (ambientMemory == null) {
            ambientMemory = AmbientMemory.getInstance(context);
        }

        // Counted before fetching so the callback can decide on a follow-up; e.g. 1500 pending
        // sends 900 now and queues another run once this one succeeds.
        int ambientsToUploadCount = ambientMemory.getAmbientsToUploadCount();
        final List<Ambient> ambientDataToUpload = ambientMemory.getAmbientDataToUpload(limit, ambientsToUploadCount);

        if (ambientDataToUpload.size() > 0) {
            // Taken from the batch itself before the request starts, so the value stored later
            // matches what was actually sent.
            final long lastTimestamp = getLastTimestampInList(ambientDataToUpload);

            Log.d(TAG, "About to upload " + ambientDataToUpload.size() + " ambients");

            final UserController userController = UserController.getInstance(context);
            RenraRiaRestService restService = RenraRiaRestServiceProvider.getRestService();

            // Both conditions must hold; a logged-out user or no network ends the run without
            // sending and without rescheduling.
            if (userController.isUserLoggedIn() && (DeviceVariablesUtils.isWifiAvailable(context) || DeviceVariablesUtils.isNetworkAvailable(context))) {
                restService.uploadAmbientData(userController.getAccessToken(),
                        userController.getDeviceId(), ambientDataToUpload).enqueue(new Callback<GeneralMessageResponse>() {
                    @Override
                    public void onResponse(Call<GeneralMessageResponse> call, Response<GeneralMessageResponse> response) {
                        if (response.isSuccessful()) {
                            Log.d(TAG, "Successfully uploaded ambients");
                            // The stored timestamp and the cleanup happen only after a successful
                            // HTTP status; errors and failures leave both untouched.
                            ambientMemory.setLastUploaded(lastTimestamp);
                            ambientMemory.clearOutOldData();

                            // Only a count strictly above 900 queues more work; exactly 900 fits
                            // in the single batch.
                            if (ambientsToUploadCount > limit) {
                                Log.d(TAG, "Queueing up another upload");
                                WorkManager workManager = WorkManager.getInstance(context);
                                OneTimeWorkRequest uploadWorkRequest =
                                        new OneTimeWorkRequest.Builder(UploadAmbientService.class)
                                                .build();
                                // The unique name with REPLACE means a newer follow-up request
                                // takes the place of any earlier one still pending or running
                                // under "upload_ambients".
                                workManager.beginUniqueWork("upload_ambients", ExistingWorkPolicy.REPLACE, uploadWorkRequest).enqueue();
                            }
                        } else {
                            Log.d(TAG, "Error uploading ambients");
                        }

                        finishRequest();
                    }

                    @Override
                    public void onFailure(Call<GeneralMessageResponse> call, Throwable t) {
                        Log.d(TAG, "Error uploading ambients");
                        finishRequest();
                    }
                });
            } else {
                finishRequest();
            }
        } else {
            finishRequest();
        }

        // The result is success regardless of the upload's outcome, since the request completes
        // asynchronously.
        return Result.success();
    }

    private void finishRequest() {
        Log.d(TAG, "----- Finishing Upload Ambient Data Service! -----");
    }

    /**
     * Scans for the maximum time, starting at 0; e.g. times 30, 10 and 45 give 45.
     */
    private long getLastTimestampInList(List<Ambient> ambientData) {
        long lastTimestamp = 0;

        for (Ambient data : ambientData) {
            if (data.time > lastTimestamp) {
                lastTimestamp = data.time;
            }
        }

        return lastTimestamp;
    }
}
