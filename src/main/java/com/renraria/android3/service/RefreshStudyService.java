/*
 * Fetches one study by id and passes it to store. store saves it, copies survey texts onto the
 * matching active triggers, and then asks RefreshAllStudiesService.updateTriggers for a schedule
 * rebuild. doWork fails at once when the input has no id. Otherwise it returns success before the
 * request finishes. store is public and static, so a study fetched elsewhere can go through the
 * same steps.
 */
package com.renraria.android3.service;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.renraria.android3.RenraRiaRestServiceProvider;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.service.objects.downstream.survey.Survey;
import com.renraria.android3.service.objects.downstream.survey.TimeUseSurvey;
import com.renraria.android3.triggers.ActiveTrigger;
import com.renraria.android3.utilities.StudyMemory;
import com.renraria.android3.utilities.TriggerMemory;
import com.renraria.android3.utilities.UserController;

import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Worker that fetches one full study (input "studyIdKey") and stores it, as the splash screen
 * does for a study link: the active triggers of the study get the new survey names, then the
 * trigger schedule is rebuilt.
 */
public class RefreshStudyService extends Worker {
    private static final String TAG = RefreshStudyService.class.getSimpleName();

    public RefreshStudyService(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        final Context ctx = getApplicationContext();
        String studyId = getInputData().getString("studyIdKey");
        if (studyId == null) {
            // The only failure result, and WorkManager does not retry a failed worker.
            return Result.failure();
        }
        UserController userController = UserController.getInstance(ctx);

        Log.d(TAG, "Starting Refresh Study: " + studyId);
        // Minutes offset from UTC, computed the same way as in RefreshAllStudiesService, e.g. 120
        // for UTC+2.
        String timeZoneOffsetStringToTransmit = String.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 / 60);
        RenraRiaRestServiceProvider.getRestService().getStudy(userController.getAccessToken(), studyId,
                "Android", "4.10.3", timeZoneOffsetStringToTransmit)
                .enqueue(new Callback<Study>() {
                    @Override
                    public void onResponse(Call<Study> call, Response<Study> response) {
                        if (response.isSuccessful()) {
                            // Only this branch saves or touches triggers. An error response or a
                            // network failure leaves the stored study and the schedule unchanged.
                            store(ctx, response.body());
                        } else {
                            Log.d(TAG, "Error refreshing study: " + response.code());
                        }
                    }

                    @Override
                    public void onFailure(Call<Study> call, Throwable t) {
                        Log.e(TAG, "Error", t);
                    }
                });

        return Result.success();
    }

    /**
     * Stores a fetched full study, gives the study's active triggers its survey names, then
     * rebuilds the trigger schedule (also what the splash screen does for a study link).
     */
    public static void store(Context ctx, Study fullStudy) {
        StudyMemory.getInstance(ctx).saveFullStudy(fullStudy, ctx);

        // fill in survey details on the active triggers
        List<ActiveTrigger> triggerList = TriggerMemory.getInstance(ctx).activeTriggerMap.get(fullStudy._id);
        if (triggerList != null) {
            for (ActiveTrigger trigger : triggerList) {
                // Triggers without a surveyId are left as they are.
                if (trigger != null && trigger.surveyId != null) {
                    for (Survey survey : fullStudy.blocks) {
                        // Matching is by id. If several surveys share an id, the last one wins,
                        // and time-use surveys are checked after blocks, so a time-use match
                        // overrides a block match.
                        if (trigger.surveyId.equals(survey._id)) {
                            trigger.surveyName = survey.name;
                            trigger.surveyDescription = survey.surveyDescription;
                            trigger.surveyNotificationTitle = survey.notificationTitle;
                            trigger.surveyNotificationText = survey.notificationText;
                        }
                    }
                    if (fullStudy.timeUseSurveys != null) {
                        for (TimeUseSurvey survey : fullStudy.timeUseSurveys) {
                            if (trigger.surveyId.equals(survey._id)) {
                                trigger.surveyName = survey.name;
                                trigger.surveyDescription = survey.surveyDescription;
                                trigger.surveyNotificationTitle = survey.notificationTitle;
                                trigger.surveyNotificationText = survey.notificationText;
                            }
                        }
                    }
                }
            }
        }

        // Runs last, after saving and updating the triggers, and runs even when the study has no
        // active triggers.
        RefreshAllStudiesService.updateTriggers(ctx);
    }
}
