/*
 * Reads a batch of pending activity-type records from ActivityTypesMemory and sends them to the
 * server through the Retrofit upload call. When the server accepts them, the batch's newest
 * timestamp is passed to the memory store, which is then asked to clear old data. The upload is
 * tried only when the user is logged in and Wi-Fi or another network is reported available;
 * otherwise the run just logs and ends. If more records were pending than one batch holds, a
 * successful upload queues another one-time run of this worker under a unique work name, so a
 * large backlog drains batch by batch.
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
import com.renraria.android3.db.ActivityTypes;
import com.renraria.android3.service.objects.downstream.GeneralMessageResponse;
import com.renraria.android3.utilities.ActivityTypesMemory;
import com.renraria.android3.utilities.DeviceVariablesUtils;
import com.renraria.android3.utilities.UserController;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UploadActivityTypesService extends Worker {
    private static final String TAG = UploadActivityTypesService.class.getSimpleName();

    /**
     * Filled on first use in doWork and then used both for the batch query and inside the success
     * callback.
     */
    private ActivityTypesMemory activityTypesMemory;

    /**
     * Batch size: at most this many records are requested per run, and a pending count above it
     * triggers a follow-up run.
     */
    private final int limit = 900;

    public UploadActivityTypesService(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();

        Log.d(TAG, "----- Starting Upload Activity Types Data Service! -----");

        if (activityTypesMemory == null) {
            activityTypesMemory = ActivityTypesMemory.getInstance(context);
        }

        // The total is read before the batch so the callback can tell whether anything lies beyond
        // this batch; e.g. 2000 pending with a limit of 900 sends one batch and, after success,
        // queues another run.
        int activityTypesToUploadCount = activityTypesMemory.getActivityTypesToUploadCount();
        final List<ActivityTypes> activityTypesDataToUpload = activityTypesMemory.getActivityTypeDataToUpload(limit, activityTypesToUploadCount);

        // An empty batch means nothing to send, so getLastTimestampInList is never called with an
        // empty list here.
        if (activityTypesDataToUpload.size() > 0) {
            // Computed before the asynchronous call so the callback stores the newest time of
            // exactly this batch.
            final long lastTimestamp = getLastTimestampInList(activityTypesDataToUpload);

            Log.d(TAG, "About to upload " + activityTypesDataToUpload.size() + " activity types");

            final UserController userController = UserController.getInstance(context);
            RenraRiaRestService restService = RenraRiaRestServiceProvider.getRestService();

            // Login and network are checked only after the batch is read; if either check fails,
            // nothing is sent and this run schedules no retry.
            if (userController.isUserLoggedIn() && (DeviceVariablesUtils.isWifiAvailable(context) || DeviceVariablesUtils.isNetworkAvailable(context))) {
                // enqueue runs the request asynchronously, so the callback fires after doWork has
                // already returned.
                restService.uploadActivityTypesData(userController.getAccessToken(),
                        userController.getDeviceId(), activityTypesDataToUpload).enqueue(new Callback<GeneralMessageResponse>() {
                    @Override
                    public void onResponse(Call<GeneralMessageResponse> call, Response<GeneralMessageResponse> response) {
                        if (response.isSuccessful()) {
                            Log.d(TAG, "Successfully uploaded linear accelerations");
                            // setLastUploaded and then clearOutOldData run only on a successful
                            // HTTP status; on an error status or a network failure neither is
                            // called.
                            activityTypesMemory.setLastUploaded(lastTimestamp);
                            activityTypesMemory.clearOutOldData();

                            // The comparison is strict: with exactly 900 pending, one batch covers
                            // them all and no follow-up is queued.
                            if (activityTypesToUploadCount > limit) {
                                Log.d(TAG, "Queueing up another upload");
                                WorkManager workManager = WorkManager.getInstance(context);
                                OneTimeWorkRequest uploadWorkRequest =
                                        new OneTimeWorkRequest.Builder(UploadActivityTypesService.class)
                                                .build();
                                // REPLACE cancels any pending or running work under
                                // "upload_activity_types" and enqueues this request instead, so
                                // only one follow-up of this chain waits at a time.
                                workManager.beginUniqueWork("upload_activity_types", ExistingWorkPolicy.REPLACE, uploadWorkRequest).enqueue();
                            }
                        } else {
                            Log.d(TAG, "Error uploading activity types");
                        }

                        finishRequest();
                    }

                    @Override
                    public void onFailure(Call<GeneralMessageResponse> call, Throwable t) {
                        Log.d(TAG, "Error uploading activity types");
                        finishRequest();
                    }
                });
            } else {
                finishRequest();
            }
        } else {
            finishRequest();
        }

        // Success is returned on every path, whether or not the upload was attempted and however
        // it ends.
        return Result.success();
    }

    private void finishRequest() {
        Log.d(TAG, "----- Finishing Upload Activity Types Data Service! -----");
    }

    /**
     * Returns the largest time in the list, starting from 0, so a list of only non-positive times
     * gives 0; e.g. times 5, 12 and 9 give 12.
     */
    private long getLastTimestampInList(List<ActivityTypes> activityTypesData) {
        long lastTimestamp = 0;

        for (ActivityTypes data : activityTypesData) {
            if (data.time > lastTimestamp) {
                lastTimestamp = data.time;
            }
        }

        return lastTimestamp;
    }
}
