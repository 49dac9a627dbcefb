/*
 * Moves pending gravity readings from GravityMemory to the server in batches capped at 900 records
 * per run. A batch is read first, then the upload is sent only if the user is logged in and a
 * network is available. A successful response stores the batch's newest timestamp in the memory
 * store, clears old data there and, when the pending count had exceeded the cap, enqueues a new
 * run of this worker under a unique work name. Error responses and network failures only log.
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
import com.renraria.android3.db.Gravity;
import com.renraria.android3.service.objects.downstream.GeneralMessageResponse;
import com.renraria.android3.utilities.DeviceVariablesUtils;
import com.renraria.android3.utilities.GravityMemory;
import com.renraria.android3.utilities.UserController;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UploadGravityService extends Worker {
    private static final String TAG = UploadGravityService.class.getSimpleName();

    /**
     * Created from the application context on first use in doWork and shared with the success
     * callback.
     */
    private GravityMemory gravityMemory;

    /**
     * Maximum batch size and also the threshold for queuing a follow-up upload.
     */
    private final int limit = 900;

    public UploadGravityService(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();

        Log.d(TAG, "----- Starting Upload Gravity Data Service! -----");

        if (gravityMemory == null) {
            gravityMemory = GravityMemory.getInstance(context);
        }

        // Read before the batch so the follow-up decision in the callback is based on the count at
        // the start of this run.
        int gravityToUploadsCount = gravityMemory.getGravitysToUploadCount();
        final List<Gravity> gravityDataToUpload = gravityMemory.getGravityDataToUpload(limit, gravityToUploadsCount);

        // Logged before the size check, so a run with nothing pending still logs a count of 0.
        Log.d(TAG, "About to upload " + gravityDataToUpload.size() + " gravitys");

        if (gravityDataToUpload.size() > 0) {
            // Fixed before the call starts so the callback records the newest time in this very
            // batch.
            final long lastTimestamp = getLastTimestampInList(gravityDataToUpload);

            final UserController userController = UserController.getInstance(context);
            RenraRiaRestService restService = RenraRiaRestServiceProvider.getRestService();

            // Without a logged-in user or any network, the run ends here and the data waits for a
            // later run.
            if (userController.isUserLoggedIn() && (DeviceVariablesUtils.isWifiAvailable(context) || DeviceVariablesUtils.isNetworkAvailable(context))) {
                restService.uploadGravityData(userController.getAccessToken(),
                        userController.getDeviceId(), gravityDataToUpload).enqueue(new Callback<GeneralMessageResponse>() {
                    @Override
                    public void onResponse(Call<GeneralMessageResponse> call, Response<GeneralMessageResponse> response) {
                        if (response.isSuccessful()) {
                            Log.d(TAG, "Successfully uploaded gravitys");
                            // Done only after a successful status: the batch's newest timestamp is
                            // stored first, then old data is cleared.
                            gravityMemory.setLastUploaded(lastTimestamp);
                            gravityMemory.clearOutOldData();


                            // E.g. 1000 pending is above 900, so after this batch another run is
                            // queued; 900 or fewer needs no follow-up.
                            if (gravityToUploadsCount > limit) {
                                Log.d(TAG, "Queueing up another upload");
                                WorkManager workManager = WorkManager.getInstance(context);
                                OneTimeWorkRequest uploadWorkRequest =
                                        new OneTimeWorkRequest.Builder(UploadGravityService.class)
                                                .build();
                                // ExistingWorkPolicy.REPLACE swaps out any earlier
                                // "upload_gravities" work still pending or running, keeping a
                                // single follow-up in the chain.
                                workManager.beginUniqueWork("upload_gravities", ExistingWorkPolicy.REPLACE, uploadWorkRequest).enqueue();
                            }
                        } else {
                            Log.d(TAG, "Error uploading gravity");
                        }

                        finishRequest();
                    }

                    @Override
                    public void onFailure(Call<GeneralMessageResponse> call, Throwable t) {
                        Log.d(TAG, "Error uploading gravity");
                        finishRequest();
                    }
                });
            } else {
                finishRequest();
            }
        } else {
            finishRequest();
        }

        // Success is reported on every path, independent of the network call's outcome.
        return Result.success();
    }

    private void finishRequest() {
        Log.d(TAG, "----- Finishing Upload Gravity Data Service! -----");
    }

    /**
     * Keeps the largest time seen, starting from 0; e.g. times 3, 8 and 8 give 8, since duplicates
     * do not change the maximum.
     */
    private long getLastTimestampInList(List<Gravity> gravityData) {
        long lastTimestamp = 0;

        for (Gravity data : gravityData) {
            if (data.time > lastTimestamp) {
                lastTimestamp = data.time;
            }
        }

        return lastTimestamp;
    }
}
