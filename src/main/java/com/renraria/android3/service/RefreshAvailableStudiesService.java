/*
 * Fetches the studies open to the participant, using only the access token, and stores them
 * through StudyMemory. The request is asynchronous and doWork returns success at once. A failed
 * request is therefore only logged and never retried.
 */
package com.renraria.android3.service;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.renraria.android3.RenraRiaRestServiceProvider;
import com.renraria.android3.service.objects.downstream.AvailableStudy;
import com.renraria.android3.utilities.StudyMemory;
import com.renraria.android3.utilities.UserController;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Worker that refreshes the locally stored list of available studies, as the Available Studies
 * screen does, e.g. after an invitation to a new study arrives.
 */
public class RefreshAvailableStudiesService extends Worker {
    private static final String TAG = RefreshAvailableStudiesService.class.getSimpleName();

    public RefreshAvailableStudiesService(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        final Context context = getApplicationContext();
        UserController userController = UserController.getInstance(context);

        Log.d(TAG, "Starting Refresh Available Studies");
        RenraRiaRestServiceProvider.getRestService().getStudiesAvailable(userController.getAccessToken())
                .enqueue(new Callback<List<AvailableStudy>>() {
                    @Override
                    public void onResponse(Call<List<AvailableStudy>> call, Response<List<AvailableStudy>> response) {
                        if (response.isSuccessful()) {
                            // Only a successful response touches the stored list. An error
                            // response or a network failure leaves the local list as it was.
                            StudyMemory.getInstance(context).updateLocalAvailStudies(response.body());
                        } else {
                            Log.d(TAG, "Error refreshing available studies: " + response.code());
                        }
                    }

                    @Override
                    public void onFailure(Call<List<AvailableStudy>> call, Throwable t) {
                        Log.e(TAG, "Error", t);
                    }
                });

        // Returned before the response arrives, so the worker's result says nothing about whether
        // the refresh worked.
        return Result.success();
    }
}
