/*
 * Worker that decides whether activity recognition should run and switches it on or off to match.
 * doWork asks checkActivityTypes, which needs a logged-in user and at least one study trigger that
 * is passively active now. When both hold, it registers broadcast receivers for activity changes
 * and updates with the location provider API and arms a one-minute exact alarm aimed at
 * ActivityTypesBroadcastReceiver. Otherwise it removes those registrations. The worker reports
 * success either way.
 */
package com.renraria.android3.utilities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.triggers.Trigger;
import com.draradex.android.sdk.location.DraradexLocationProviderApi;

import java.util.ArrayList;
import java.util.List;

public class ActivityTypesTrackingService extends Worker {

    private static final String TAG = "ActivityRecognitionClient";
    private final static String ACTIVITY_TYPES_SURVEY_ID_KEY = "ActivityTypes_Trigger_ID";
    /**
     * Static, so it is shared by every worker instance; shouldTrackActivityTypes overwrites it
     * with a study's frequency in milliseconds.
     */
    private static long activityTypesFrequency = 1000; //default to 1 second
    /**
     * Carries the decision from doWork into startActivityTypesTracking, so it must be set before
     * that call.
     */
    private boolean stoppingServices = false;
    private static final long FALLBACK_TIMER_LENGTH_MS = 60000L; // make a timer for 1 minute delays, in case the service is stopped!
    // a request code used to reference our fallback timer
    private static final int REQUEST_CODE_TIMER = -387;

    public ActivityTypesTrackingService(
            @NonNull Context context,
            @NonNull WorkerParameters params
    ) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "----- Starting Activity Types Tracking Service! -----");
        // The alarm is armed only when tracking stays on; stopping leaves any earlier alarm as it
        // was.
        if (checkActivityTypes()) {
            stoppingServices = false;
            startActivityTypesTracking();
            setupFallbackAlarm();
        } else { // no longer tracking service, shut off the services!
            stoppingServices = true;
            startActivityTypesTracking();
        }

        return Result.success();
    }

    /**
     * With stoppingServices false it requests both change and update broadcasts; with it true it
     * removes both.
     */
    private void startActivityTypesTracking() {
        DraradexLocationProviderApi draradexLocationProviderApi = DraradexLocationProviderApi.getInstance(getApplicationContext());

        if (!stoppingServices) {
            draradexLocationProviderApi.requestActivityChanges(DraradexActivityChangeBroadcastReceiver.class);
            draradexLocationProviderApi.requestActivityUpdates(DraradexActivityUpdateBroadcastReceiver.class);
        } else if (draradexLocationProviderApi != null) {
            draradexLocationProviderApi.removeActivityChanges();
            draradexLocationProviderApi.removeActivityUpdates();
        }
    }

    /**
     * Schedules a single alarm, not a repeating one, so it is re-armed on each successful run.
     * Cancelling first guarantees only one is pending.
     */
    private void setupFallbackAlarm() {
        Context context = getApplicationContext();

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                REQUEST_CODE_TIMER,
                new Intent(context, ActivityTypesBroadcastReceiver.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The alarm time is wall-clock now plus 60000 ms, used with RTC_WAKEUP so the device wakes
        // for it.
        long intervalInFuture = System.currentTimeMillis() + ActivityTypesTrackingService.FALLBACK_TIMER_LENGTH_MS;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
            // From API 23 the allow-while-idle variant lets the alarm fire during Doze; older
            // versions use plain setExact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, intervalInFuture, pendingIntent);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, intervalInFuture, pendingIntent);
            }
        }
    }

    private boolean activityTypesTrackingAllowed() {
        UserController accountController = UserController.getInstance(this.getApplicationContext());
        // Only allow tracking activity types if the user is logged in
        return accountController.isUserLoggedIn();
    }

    /**
     * When tracking is refused, the log line names the first failing check in order: login, then
     * active triggers, which are evaluated a second time here.
     */
    private boolean checkActivityTypes() {
        if (activityTypesTrackingAllowed() && shouldTrackActivityTypes()) {
            return true; // Keep logging only if we are told to!
        } else {
            if (!UserController.getInstance(this.getApplicationContext()).isUserLoggedIn()) {
                Log.d(TAG, "Not running Activity Types because user is not logged in.");
            } else if (!shouldTrackActivityTypes()) {
                Log.d(TAG, "Not running Activity Types because there are no more times to track for.");
            } else {
                Log.d(TAG, "Not running Activity Types for reasons unknown");
            }
            return false;
        }
    }

    /**
     * Returns true if any trigger in any study with activity types is passively active now.
     */
    private Boolean shouldTrackActivityTypes() {
        Boolean shouldTrackActivityTypes = false;
        StudyMemory studyMemory = StudyMemory.getInstance(this.getApplicationContext());

        // Iterates a copy, so changes to the stored study list during the loop do not affect it.
        List<Study> myStudies = new ArrayList<>(studyMemory.getMyFullStudies()); // work on a copy of the studies list
        for (Study study : myStudies) {

            if (study.activityTypes == null) {
                continue;
            }

            // A positive frequency is cast to int and multiplied by 1000, so 5 gives 5000; with
            // several studies the last positive one wins.
            if (study.activityTypes.frequency > 0) {
                activityTypesFrequency = (int) study.activityTypes.frequency * 1000;
            }

            // The loop does not stop at the first active trigger, so every trigger gets
            // ensureInitialized.
            for (Trigger trigger : study.activityTypes.triggers) {
                trigger.ensureInitialized(this.getApplicationContext(), study._id, ACTIVITY_TYPES_SURVEY_ID_KEY, false);
                if (!trigger.passivelyActiveNow()) {
                    continue;
                }

                shouldTrackActivityTypes = true;
            }
        }
        return shouldTrackActivityTypes;
    }
}
