/*
 * When ActionTracker reports logged events and a network is available, this worker sends those
 * events to the server through the Retrofit upload call. It clears the tracker's logs only after a
 * successful response. Unlike the sensor upload workers, it does not check whether the user is
 * logged in and does not split the events into batches. It sends them with whatever access token
 * and device id UserController holds.
 */
package com.renraria.android3.service;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.renraria.android3.RenraRiaRestService;
import com.renraria.android3.RenraRiaRestServiceProvider;
import com.renraria.android3.service.objects.downstream.GeneralMessageResponse;
import com.renraria.android3.utilities.ActionTracker;
import com.renraria.android3.utilities.DeviceVariablesUtils;
import com.renraria.android3.utilities.UserController;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UploadLogsService extends Worker {
    private static final String TAG = UploadGyroscopeService.class.getSimpleName();

    public UploadLogsService(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();

        Log.d(TAG, "----- Starting Upload Logs Service! -----");

        final ActionTracker tracker = ActionTracker.getInstance(context);

        // The && evaluates the tracker check first, so the network is not queried when there is
        // nothing to send.
        if (tracker.hasLogsToUpload() && (DeviceVariablesUtils.isWifiAvailable(context) || DeviceVariablesUtils.isNetworkAvailable(context))) {
            final UserController userController = UserController.getInstance(context);
            RenraRiaRestService restService = RenraRiaRestServiceProvider.getRestService();

            // An empty device id does not stop the upload; it only adds a Crashlytics log entry
            // before sending.
            if (userController.getDeviceId().equals("")) {
                FirebaseCrashlytics.getInstance().log("Submitting logs with no device id!");
            }

            // The request runs asynchronously, and the callbacks fire after doWork has returned.
            restService.uploadLogs(userController.getAccessToken(),
                    userController.getDeviceId(), tracker.getLoggedEvents()).enqueue(new Callback<GeneralMessageResponse>() {
                @Override
                public void onResponse(Call<GeneralMessageResponse> call, Response<GeneralMessageResponse> response) {
                    if (response.isSuccessful()) {
                        // clearLogs is reached only on a successful status; an error status or a
                        // network failure just ends the run.
                        tracker.clearLogs();
                        finishRequest();
                    } else {
                        finishRequest();
                    }
                }

                @Override
                public void onFailure(Call<GeneralMessageResponse> call, Throwable t) {
                    finishRequest();
                }
            });

        } else {
            finishRequest();
        }

        // Success is returned whether or not anything was sent and however the request turns out.
        return Result.success();
    }

    private void finishRequest() {
        Log.d(TAG, "----- Finishing Upload Logs Service! -----");
    }
}
