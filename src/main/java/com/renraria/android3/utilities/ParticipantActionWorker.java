/*
 * Runs as a WorkManager job that fetches the participant's past responses from the server, stores
 * the new ones locally, and then schedules a trigger-schedule update. The request is enqueued
 * asynchronously, so doWork returns before any response arrives and its callbacks run later. Every
 * outcome (a body, an unsuccessful status or a network failure) enqueues TriggerAdminService with
 * action "updateTriggerSchedule" under the unique name "update_triggers" with REPLACE, so only the
 * latest request stays pending. BackgroundPastResponseLogger skips responses whose answer
 * timestamp is already stored.
 */
package com.renraria.android3.utilities;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.renraria.android3.RenraRiaRestService;
import com.renraria.android3.RenraRiaRestServiceProvider;
import com.renraria.android3.TriggerAdminService;
import com.renraria.android3.db.AppDatabase;
import com.renraria.android3.db.PastResponse;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ParticipantActionWorker extends Worker {
    private static final String TAG = ParticipantActionWorker.class.getSimpleName();

    private ParticipantActionTracker participantActionTracker;

    public ParticipantActionWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        final Context context = getApplicationContext();

        if(participantActionTracker == null) {
            participantActionTracker = ParticipantActionTracker.getInstance(context);
        }
        final RenraRiaRestService restService = RenraRiaRestServiceProvider.getRestService();

        final UserController userController = UserController.getInstance(context);

        Log.d(TAG, "Starting Querying Participant Action Responses");
        // Local UTC offset in minutes as text; for example, UTC-5 gives "-300".
        String offsetMinutesString = String.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 / 60);
        // Sends the device id and access token from UserController, together with the platform
        // name and app version strings.
        restService.getParticipantActionResponses(
                userController.getDeviceId(),
                userController.getAccessToken(),
                "Android",
                "4.10.3",
                offsetMinutesString)
                .enqueue(new Callback<List<PastResponse>>() {
                    @Override
                    public void onResponse(Call<List<PastResponse>> call, Response<List<PastResponse>> response) {
                        if(response.isSuccessful()) {
                            List<PastResponse> myResponses = response.body();

                            if(myResponses != null) {
                                for (PastResponse pastResponse : myResponses) {
                                    // One background task per response; duplicates are filtered
                                    // inside each task, not here.
                                    new BackgroundPastResponseLogger(context).execute(pastResponse);
                                }
                            }

                            // The trigger schedule update is enqueued even when the body is null.
                            Data.Builder data = new Data.Builder();
                            data.putString("action", "updateTriggerSchedule");

                            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(TriggerAdminService.class)
                                    .setInputData(data.build())
                                    .build();

                            WorkManager.getInstance(context)
                                    .beginUniqueWork("update_triggers",
                                            ExistingWorkPolicy.REPLACE, request).enqueue();
                        } else {
                            Data.Builder data = new Data.Builder();
                            data.putString("action", "updateTriggerSchedule");

                            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(TriggerAdminService.class)
                                    .setInputData(data.build())
                                    .build();

                            // getApplicationContext() returns the same context captured as context
                            // above.
                            WorkManager.getInstance(getApplicationContext())
                                    .beginUniqueWork("update_triggers",
                                            ExistingWorkPolicy.REPLACE, request).enqueue();

                        }
                    }

                    @Override
                    public void onFailure(Call<List<PastResponse>> call, Throwable t) {

                        Data.Builder data = new Data.Builder();
                        data.putString("action", "updateTriggerSchedule");

                        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(TriggerAdminService.class)
                                .setInputData(data.build())
                                .build();

                        WorkManager.getInstance(context)
                                .beginUniqueWork("update_triggers",
                                        ExistingWorkPolicy.REPLACE, request).enqueue();
                    }
                });

        // Success is reported before the request completes, so WorkManager never retries this job,
        // even if the fetch later fails.
        return ListenableWorker.Result.success();
    }

    private static class BackgroundPastResponseLogger  extends AsyncTask<PastResponse, Void, Void> {

        private final WeakReference<Context> contextRef;
        private BackgroundPastResponseLogger(Context ctx) {
            contextRef = new WeakReference<>(ctx);
        }

        @Override
        protected Void doInBackground(PastResponse... pastResponses) {
            Context ctx = contextRef.get();

            if(ctx != null) {
                AppDatabase db = AppDatabase.getDatabase(ctx);

                PastResponse rep = pastResponses[0];

                // Any stored response with the same answer timestamp blocks the insert, even one
                // for a different survey.
                List<PastResponse> allResponsesForSurveyTimestamp = db.pastResponsesModel().getPastResponsesForTimestamp(rep.surveyAnswerTimestamp);

                // Only insert responses whose timestamp has not been seen yet
                if(allResponsesForSurveyTimestamp.size() == 0) {
                    Log.d(TAG, "No Response Found. Inserting a new one");
                    db.pastResponsesModel().insertPastResponse(rep);
                }
            }
            return null;
        }

    }

    /**
     * Deletes every stored past response, with no filter.
     */
    private static class BackgroundPastResponseCleaner extends AsyncTask<Void, Void, Void> {
        private final WeakReference<Context> contextRef;
        private BackgroundPastResponseCleaner(Context ctx){
            contextRef = new WeakReference<>(ctx);
        }
        @Override
        protected Void doInBackground(Void... voids) {
            Context ctx = contextRef.get();

            if(ctx != null) {
                AppDatabase db = AppDatabase.getDatabase(ctx);
                db.pastResponsesModel().deleteAll();
            }
            return null;
        }
    }

}
