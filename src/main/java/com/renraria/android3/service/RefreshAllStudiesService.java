/*
 * Refreshes the enrolled studies in the background. doWork sends an asynchronous request carrying
 * the device id, access token, platform, a fixed app version string and the current UTC offset,
 * and then returns straight away. When the response succeeds, the callback stores the studies and
 * queues ParticipantActionWorker. On an error response or a network failure it falls back to
 * updateTriggers. RefreshStudyService also uses updateTriggers.
 */
package com.renraria.android3.service;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.renraria.android3.RenraRiaRestService;
import com.renraria.android3.RenraRiaRestServiceProvider;
import com.renraria.android3.TriggerAdminService;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.utilities.ParticipantActionWorker;
import com.renraria.android3.utilities.StudyMemory;
import com.renraria.android3.utilities.UserController;

import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Worker that refreshes the enrolled studies from the server in the background, as the My Studies
 * screen does. On success the participant actions are pulled next; on any failure the trigger
 * schedule is rebuilt from the local data.
 */
public class RefreshAllStudiesService extends Worker {
    private static final String TAG = RefreshAllStudiesService.class.getSimpleName();

    public RefreshAllStudiesService(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        final Context context = getApplicationContext();
        final UserController userController = UserController.getInstance(context);
        RenraRiaRestService restService = RenraRiaRestServiceProvider.getRestService();

        Log.d(TAG, "Starting Refresh Enrolled Studies");
        // Offset from UTC in minutes for this moment, daylight saving included. For example, UTC+2
        // gives 7200000 ms / 1000 / 60 = 120, and UTC-5 gives -300.
        String currentTime = String.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 / 60);
        restService.getStudies(
                userController.getDeviceId(),
                userController.getAccessToken(),
                "Android",
                "4.10.3",
                currentTime)
                .enqueue(new Callback<List<Study>>() {
                    @Override
                    public void onResponse(Call<List<Study>> call, Response<List<Study>> response) {
                        if (response.isSuccessful()) {
                            // The success branch does not rebuild the trigger schedule here;
                            // ParticipantActionWorker is queued after the studies are stored.
                            StudyMemory.getInstance(context).updateLocalMyStudies(response.body(), context);
                            OneTimeWorkRequest participantWorker =
                                    new OneTimeWorkRequest.Builder(ParticipantActionWorker.class)
                                            .build();
                            WorkManager.getInstance(context)
                                    .enqueue(participantWorker);
                        } else {
                            updateTriggers(context);
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Study>> call, Throwable t) {
                        Log.e(TAG, "Error", t);
                        updateTriggers(context);
                    }
                });

        // Returned before the callback runs, so WorkManager always records success and never
        // retries, whatever the request outcome.
        return Result.success();
    }

    /** Rebuilds the trigger schedule (one pending update at most). */
    static void updateTriggers(Context context) {
        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString("action", "updateTriggerSchedule");
        OneTimeWorkRequest work =
                new OneTimeWorkRequest.Builder(TriggerAdminService.class)
                        .setInputData(dataBuilder.build())
                        .build();
        // REPLACE under the unique name "update_triggers" cancels a queued update that has not
        // finished and keeps this one. Several failures in a row therefore lead to a single
        // rebuild.
        WorkManager.getInstance(context).beginUniqueWork("update_triggers", ExistingWorkPolicy.REPLACE, work).enqueue();
    }
}
