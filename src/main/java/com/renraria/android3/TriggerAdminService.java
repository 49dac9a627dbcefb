package com.renraria.android3;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.renraria.android3.service.UploadLogsService;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.service.objects.downstream.survey.Survey;
import com.renraria.android3.service.objects.downstream.survey.TimeUseSurvey;
import com.renraria.android3.service.objects.upstream.BackgroundEvent;
import com.renraria.android3.triggers.Trigger;
import com.renraria.android3.triggers.TriggerOnce;
import com.renraria.android3.triggers.TriggerParticipantAction;
import com.renraria.android3.utilities.ActionTracker;
import com.renraria.android3.utilities.ActivityTypesTrackingService;
import com.renraria.android3.utilities.GeofenceManager;
import com.renraria.android3.utilities.PassiveTrackingWorker;
import com.renraria.android3.utilities.SensorTrackingService;
import com.renraria.android3.utilities.StudyMemory;
import com.renraria.android3.utilities.TriggerMemory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The main entry point for triggering functionality. This service will calculate all necessary
 * notification schedules for every trigger, and set/cancel them accordingly.
 */
public class TriggerAdminService extends Worker {

    public static final String UPDATE_TRIGGERS = "updateTriggerSchedule";
    public static final String CLEAR_ALARMS = "MW_clearAllAlarms";

    /**
     * Upper bound on alarms set at once. Only the earliest this many notifications are scheduled
     * in each run.
     */
    public static final int MAX_NUM_ALARMS = 150;

    private static final String TAG = TriggerAdminService.class.getSimpleName();

    public static final String TRIGGERS_DID_UPDATE = "MWTriggersHaveUpdated";

    private HashMap<Integer, TriggerNotificationInfo> scheduledAlarms = null;
    private StudyMemory studyMemory;
    private TriggerMemory triggerMemory;
    
    public TriggerAdminService(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }
    
    @NonNull
    @Override
    public Result doWork() {
        Context ctxt = getApplicationContext();
        Log.d(TAG, "----- Starting Trigger Admin Service! -----");
        // Must run before the switch. Both actions read scheduledAlarms, which stays null until
        // this fills it.
        loadSetNotifications();
        studyMemory = StudyMemory.getInstance(ctxt);
        triggerMemory = TriggerMemory.getInstance(ctxt);
        // With no action nothing is updated or cleared, but logs are still uploaded.
        String action = getInputData().getString("action");
        if (action != null) {
            switch (action) {
                case UPDATE_TRIGGERS:
                    updateAllTriggers();
                    break;
                case CLEAR_ALARMS:
                    // The map keys are request codes, not types.
                    for (Integer type : scheduledAlarms.keySet()) {
                        cancelAlarm(scheduledAlarms.get(type));
                    }
                    clearSetNotifications(ctxt);
                    break;
                default:
                    break;
            }
        }
        // Log upload is queued after every run, whatever the action and even when it is absent.
        WorkManager.getInstance(ctxt).enqueue(OneTimeWorkRequest.from(UploadLogsService.class));
        return Result.success();
    }

    /**
     * Update all the triggers for the existing studies.
     */
    private void updateAllTriggers() {
        Context ctxt = getApplicationContext();
        List<Study> myFullStudies = studyMemory.getMyFullStudies();
        List<TriggerNotificationInfo> allNotifications = new ArrayList<>();

        HashMap<String, Trigger> allTriggers = new HashMap<>();
        WorkManager workManager = WorkManager.getInstance(ctxt);
        if (myFullStudies != null) {
            for (Study study : myFullStudies) {
                for (Survey survey : study.blocks) {
                    for (Trigger trigger : survey.triggers) {
                        // Resolves each trigger against TriggerMemory, so an unchanged cached
                        // trigger keeps its runtime state instead of being replaced by the copy
                        // from the study.
                        Trigger memoryTrigger = fromTriggerMemory(trigger, study._id, survey._id, false);
                        if (trigger instanceof TriggerParticipantAction) {
                            List<Trigger> onceTriggers = fromParticipantActionTriggerMemory(
                                    (TriggerParticipantAction) trigger,
                                    study._id,
                                    survey._id,
                                    false);
                            for (Trigger onceTrigger : onceTriggers) {
                                // The map is keyed by trigger _id, so a trigger reached twice
                                // collapses into one entry, and the last one put wins.
                                allTriggers.put(onceTrigger._id, onceTrigger);
                            }
                        }
                        allTriggers.put(memoryTrigger._id, memoryTrigger);
                    }
                }
                if (study.timeUseSurveys != null) {
                    for (TimeUseSurvey tuSurvey : study.timeUseSurveys) {
                        for (Trigger trigger : tuSurvey.triggers) {
                            Trigger memoryTrigger = fromTriggerMemory(trigger, study._id, tuSurvey._id, true);
                            if (trigger instanceof TriggerParticipantAction) {
                                List<Trigger> onceTriggers = fromParticipantActionTriggerMemory(
                                        (TriggerParticipantAction) trigger,
                                        study._id,
                                        tuSurvey._id,
                                        true);
                                for (Trigger onceTrigger : onceTriggers) {
                                    allTriggers.put(onceTrigger._id, onceTrigger);
                                }
                            }
                            allTriggers.put(memoryTrigger._id, memoryTrigger);
                        }
                    }
                }
            }
        }

        // The merged set goes to TriggerMemory before updateActiveState and getNotifications run
        // on it. The changes those calls make are persisted by saveChanges below.
        triggerMemory.updateAllTriggers(allTriggers, ctxt);

        for (String tid : allTriggers.keySet()) {
            Trigger trigger = allTriggers.get(tid);
            if (trigger != null) {
                trigger.updateActiveState(ctxt);
                allNotifications.addAll(trigger.getNotifications(ctxt));
            }
        }

        triggerMemory.saveChanges(ctxt);

        // Queued after saveChanges, so the geofence worker runs after the updated triggers are
        // stored.
        workManager.enqueue(
                new OneTimeWorkRequest.Builder(GeofenceManager.class).build()
        );

        // Compares by sign instead of returning (int) diff, because a long difference can overflow
        // an int. For example, a diff of 3,000,000,000 ms (about 35 days) would wrap to a negative
        // int and sort the later alarm first.
        Collections.sort(allNotifications, (info1, info2) -> {
            long diff = info1.fireTime - info2.fireTime;
            if (diff < 0)
                return -1;
            if (diff > 0)
                return 1;
            return 0;
        });
        // Keeps only the MAX_NUM_ALARMS earliest notifications, which is why the list is sorted
        // first. Later ones are dropped for this run and come back on a later run once earlier
        // ones have fired. The sublist is copied into a new ArrayList so that
        // updateNotificationSchedule can remove items from it.
        if (allNotifications.size() > MAX_NUM_ALARMS) {
            allNotifications = new ArrayList<>(allNotifications.subList(0, MAX_NUM_ALARMS));
        }

        updateNotificationSchedule(allNotifications);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PassiveTrackingWorker.class)
                .build();
        // REPLACE cancels any pending check of the same name, so repeated admin runs leave at most
        // one queued check per kind.
        WorkManager.getInstance(ctxt)
                .beginUniqueWork(
                        "check_location_tracking",
                        ExistingWorkPolicy.REPLACE,
                        request
                ).enqueue();
        request = new OneTimeWorkRequest.Builder(ActivityTypesTrackingService.class).build();
        WorkManager.getInstance(ctxt)
                .beginUniqueWork(
                        "check_activities_tracking",
                        ExistingWorkPolicy.REPLACE,
                        request
                ).enqueue();
        request = new OneTimeWorkRequest.Builder(SensorTrackingService.class).build();
        WorkManager.getInstance(ctxt)
                .beginUniqueWork(
                        "check_all_sensors_tracking",
                        ExistingWorkPolicy.REPLACE,
                        request
                ).enqueue();

        // Runs after scheduling so the prompted ordering reflects the updated triggers before
        // listeners are told.
        studyMemory.sortByRecentlyPrompted();
        broadcastChanges();
    }

    /**
     * Compare the given list of notifications to the list of currently set notifications. If they
     * match, then do nothing. If there is a difference, then cancel any existing ones and schedule
     * the new ones.
     *
     * @param newNotifications  The new list of notifications that should be set.
     */
    private void updateNotificationSchedule(@NonNull List<TriggerNotificationInfo> newNotifications) {
        List<TriggerNotificationInfo> toCancel = new ArrayList<>();
        Log.d(TAG, "Trigger Admin Starting Alarms Update");
        Log.d(TAG, "Currently Scheduled = " + scheduledAlarms.size());
        // What we keep from this list stays in the scheduledAlarms list
        for (Integer type : scheduledAlarms.keySet()) {
            TriggerNotificationInfo current = scheduledAlarms.get(type);
            // Matching is by field values, because entries in scheduledAlarms come from JSON and
            // are never the same objects as the fresh ones.
            TriggerNotificationInfo found = findNotifInList(current, newNotifications);
            if (found != null) {
                // We already scheduled it, so don't reschedule, just remove from our list to check
                newNotifications.remove(found);
            }
            else {
                // This is probably a notification that needs to be cancelled!
                toCancel.add(current);
            }
        }
        // Cancellations run before any new alarm is set. A new notification may reuse the request
        // code of one being cancelled. If it were set first, the cancel would remove its
        // PendingIntent and the map entry stored under that code.
        for (TriggerNotificationInfo info : toCancel) {
            Log.d(TAG, "--Alarm to " + info.type + " trigger " + info.triggerId + " at " +
                    new Date(info.fireTime).toString() + "  (" + info.requestCode + ")");
            logEvent(
                    "trigger_cancel_" + info.type.replace("Trigger", "") + "_notification",
                    info
            );
            cancelAlarm(info);
            // scheduledAlarms is keyed by requestCode (see the put below), so this removes the map
            // entry for the cancelled alarm.
            scheduledAlarms.remove(info.requestCode);
        }
        for (TriggerNotificationInfo info : newNotifications) {
            Log.d(TAG, "++Alarm to " + info.type + " trigger " + info.triggerId + " at " +
                    new Date(info.fireTime).toString() + "  (" + info.requestCode + ")");
            logEvent(
                    "trigger_schedule_" + info.type.replace("Trigger", "") + "_notification",
                    info
            );
            setAlarm(info);
            // Keyed by requestCode, so two notifications with the same request code keep only the
            // later one in the map.
            scheduledAlarms.put(info.requestCode, info);
        }
        ActionTracker.getInstance(getApplicationContext()).logDeviceSnapshot();
        // Persists the map only after all cancels and sets are done, so the next run compares
        // against what is actually scheduled.
        updateSetNotifications();
    }

    /**
     * Search the given list to see if we find a notification within it that matches the notif
     * given.
     *
     * @param notif The notification info we're looking to match.
     * @param list  The list of notifications. Please note - do NOT change this list to a hashset
     *              unless you change the equals method in TriggerNotificationInfo, because these
     *              are _not_ referencing the same TriggerNotificationInfo objects. The
     *              scheduledAlarms list is pulled out of a JSON String in a SharedPrefs store, so
     *              despite being "identical" it is not the same object. The compare between these
     *              should be identical.
     *
     * @return      If found, returns the item in the list that matches. Otherwise returns null.
     */
    private TriggerNotificationInfo findNotifInList(
            @NonNull TriggerNotificationInfo notif,
            @NonNull List<TriggerNotificationInfo> list) {
        for (TriggerNotificationInfo item : list) {
            // Every listed field must match. A notification whose fire time moved counts as
            // different, so the old one is cancelled and the new one set.
            if (item.requestCode == notif.requestCode &&
                    item.fireTime == notif.fireTime &&
                    item.type.equals(notif.type) &&
                    item.triggerId.equals(notif.triggerId) &&
                    item.surveyId.equals(notif.surveyId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Initializes every given once trigger with its survey context and returns them as a list.
     * A once trigger that names its own survey is initialized with that survey.
     *
     * @param onceTriggers   The list of onceTriggers to initialize.
     * @param studyId        The study context
     * @param surveyId       The survey context
     * @param isTimeUse      The time use context
     *
     * @return              A list of Triggers that have been freshly initialized from the
     *                      TriggerOnce objects.
     */
    private List<Trigger> getInitializedOnceTriggers(
            @NonNull List<TriggerOnce> onceTriggers,
            @Nullable String studyId,
            @NonNull String surveyId,
            boolean isTimeUse) {
        List<Trigger> triggers = new ArrayList<>();
        Context ctxt = getApplicationContext();
        // An empty or null list yields an empty list, never null.
        if (onceTriggers != null) {
            if (onceTriggers.size() > 0) {
                for (TriggerOnce trigger : onceTriggers) {
                    // A once trigger that names another survey keeps that survey as its context.
                    // One with no survey, or the same survey, takes the caller's survey.
                    if (trigger.surveyId == null || trigger.surveyId.equals(surveyId)) {
                        trigger.ensureInitialized(
                                ctxt,
                                studyId,
                                surveyId,
                                isTimeUse
                        );
                    }
                    else {
                        trigger.ensureInitialized(
                                ctxt,
                                studyId,
                                trigger.surveyId,
                                isTimeUse
                        );
                    }
                    triggers.add(trigger);
                }
            }
        }
        return triggers;
    }

    /**
     * Given a participant action trigger and some other context info, searches memory for
     * once triggers that are already configured. If found, it will return those ones instead of
     * re-configuring them. Returns a list because a participant action trigger can have multiple
     * once triggers.
     *
     * @param trigger   The participant action trigger to process
     * @param studyId   The study context
     * @param surveyId  The survey context
     * @param isTimeUse The time use context
     * @return          The list of complete, updated, contextual triggers based on what's in memory.
     */
    private List<Trigger> fromParticipantActionTriggerMemory(
            @NonNull TriggerParticipantAction trigger,
            @Nullable String studyId,
            @NonNull String surveyId,
            boolean isTimeUse) {
        Context ctxt = getApplicationContext();
        List<TriggerOnce> onceTriggers;
        // Fills missing study and survey ids from the surrounding context. This changes the passed
        // trigger object.
        if (trigger.studyId == null) {
            trigger.studyId = studyId;
        }
        if (trigger.surveyId == null) {
            trigger.surveyId = surveyId;
        }
        Trigger oldTrigger = triggerMemory.getTriggerById(trigger._id);
        if (oldTrigger != null) {
            // Only a strictly newer updated value replaces cached once triggers. Equal values keep
            // what memory holds.
            if (trigger.updated > oldTrigger.updated) {
                // The provided one is "new", don't trust cached ones
                onceTriggers = trigger.getOnceTriggers(ctxt);
                return getInitializedOnceTriggers(
                        onceTriggers,
                        studyId,
                        surveyId,
                        isTimeUse
                );
            }
            // this trigger we're looking at is bad or old because we know it exists and it's not
            // newer. So get our existing list of onceTriggers from memory if we can. If they were
            // in memory, we'll use them from memory, but if new ones were added that aren't in
            // memory, we'll initialize them
            onceTriggers = trigger.getOnceTriggers(ctxt);
            // Once triggers already in memory are reused as stored. Only ones not yet in memory
            // are initialized.
            return getParticipantActionOnceTriggersFromMemory(
                    onceTriggers,
                    studyId,
                    surveyId,
                    isTimeUse
            );
        }
        // The trigger given is not in memory. Trust the given one.
        onceTriggers = trigger.getOnceTriggers(ctxt);
        return getInitializedOnceTriggers(
                onceTriggers,
                studyId,
                surveyId,
                isTimeUse
        );
    }

    /**
     * Searches memory for relevant TriggerOnce objects created for a TriggerParticipantAction.
     * If the TriggerOnce is already in memory, it'll be used, but if it isn't, it will be
     * initialized with the contextual information provided.
     *
     * @param onceTriggers  The list of TriggerOnces created for a ParticipantActionTrigger
     * @param studyId       The study context
     * @param surveyId      The survey context
     * @param isTimeUse     The time use context
     *
     * @return              The list of properly initialized onceTriggers to use.
     */
    private List<Trigger> getParticipantActionOnceTriggersFromMemory(
            @NonNull List<TriggerOnce> onceTriggers,
            @Nullable String studyId,
            @NonNull String surveyId,
            boolean isTimeUse) {
        Context ctxt = getApplicationContext();
        List<Trigger> triggers = new ArrayList<>();
        Trigger existingTrigger;
        for (TriggerOnce onceTrigger : onceTriggers) {
            existingTrigger = triggerMemory.getTriggerById(onceTrigger._id);
            if (existingTrigger != null) {
                triggers.add(existingTrigger);
            }
            else {
                if (onceTrigger.surveyId == null ||
                        onceTrigger.surveyId.equals(surveyId)) {
                    onceTrigger.ensureInitialized(
                            ctxt,
                            studyId,
                            surveyId,
                            isTimeUse
                    );
                }
                else {
                    onceTrigger.ensureInitialized(
                            ctxt,
                            studyId,
                            onceTrigger.surveyId,
                            isTimeUse
                    );
                }
                triggers.add(onceTrigger);
            }
        }
        return triggers;
    }

    /**
     * Given a trigger and a piece of contextual information, we will check the triggerMemory
     * to see if the trigger already exists. If it exists and the given one is not newer, then
     * return what was cached, otherwise, use the given trigger and make sure it is properly
     * initialized.
     *
     *
     * @param trigger   The trigger we're looking at. Could be out of date (from cache) or new.
     * @param studyId   The study in which the trigger exists
     * @param surveyId  The survey in which the trigger exists
     * @param isTimeUse  Whether the survey the trigger is in is a time use survey or not
     * @return          The correctly instantiated and up to date version of the trigger provided
     */
    private Trigger fromTriggerMemory(
            @NonNull Trigger trigger,
            @NonNull String studyId,
            @NonNull String surveyId,
            boolean isTimeUse) {
        Context ctxt = getApplicationContext();
        Trigger oldTrigger = triggerMemory.getTriggerById(trigger._id);
        if (oldTrigger != null) {
            // The trigger provided exists already. Check to see if it has been updated since
            if (trigger.updated > oldTrigger.updated) {
                // The provided one is newer than the one we have in memory, don't trust the
                // cached one
                trigger.ensureInitialized(
                        ctxt,
                        studyId,
                        surveyId,
                        isTimeUse
                );
                return trigger;
            }
            return oldTrigger;
        }
        // Ok so the trigger is new, just use it and make sure it's set up properly!
        trigger.ensureInitialized(
                ctxt,
                studyId,
                surveyId,
                isTimeUse
        );
        return trigger;
    }

    /**
     * Removes all the scheduled notifications from the known list that are prior to this moment
     * in time. These notifications have come and gone (or should have).
     */
    private void removeScheduledNotificationsInThePast() {
        long currentTime = System.currentTimeMillis();
        List<Integer> removalList = new ArrayList<>();
        TriggerNotificationInfo current;
        // Keys to drop are collected first and removed afterwards, because removing while
        // iterating the key set would throw ConcurrentModificationException.
        for (Integer type : scheduledAlarms.keySet()) {
            current = scheduledAlarms.get(type);
            // Alarms already in the past are forgotten, so they are neither compared nor
            // cancelled, and a fresh notification with the same values would be scheduled again.
            if (current != null && current.fireTime < currentTime) {
                // In the past!
                removalList.add(type);
            }
        }
        for (Integer type : removalList) {
            scheduledAlarms.remove(type);
        }
    }

    private void setAlarm(TriggerNotificationInfo trigger) {
        Context ctxt = getApplicationContext();
        Intent intent = getTriggerIntentWithInfo(trigger);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int updateOrCreate;
        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with the same request code and
        // intent and replaces its extras with the new ones.
        updateOrCreate = PendingIntent.FLAG_UPDATE_CURRENT;
        final PendingIntent pIntent = PendingIntent.getBroadcast(
                ctxt,
                trigger.requestCode,
                intent,
                updateOrCreate | PendingIntent.FLAG_IMMUTABLE
        );

        setSystemAlarm(ctxt, trigger.fireTime, pIntent);
    }

    @NonNull
    private Intent getTriggerIntentWithInfo(TriggerNotificationInfo trigger) {
        Context ctxt = getApplicationContext();
        Intent intent = new Intent(ctxt, TriggerActionReceiver.class);
        intent.setAction(trigger.type);
        // These extra keys are what TriggerActionReceiver reads. Extras do not count toward
        // PendingIntent matching, but the action and request code do.
        intent.putExtra("triggerIdKey", trigger.triggerId);
        intent.putExtra("requestCode", trigger.requestCode);
        intent.putExtra("MW_StudyIdKey", trigger.studyId);
        return intent;
    }

    private void broadcastChanges() {
        Intent intent = new Intent(TRIGGERS_DID_UPDATE);
        intent.setAction(TRIGGERS_DID_UPDATE);
        intent.setPackage(RenraRiaApplication.PACKAGE_NAME);
        getApplicationContext().sendOrderedBroadcast(intent, null);

    }

    private void logEvent(@NonNull String action, @NonNull TriggerNotificationInfo info) {
        BackgroundEvent event = new BackgroundEvent();
        event.action = action;
        event.forTime = info.fireTime;
        event.studyId = info.studyId;
        event.surveyId = info.surveyId;
        event.triggerId = info.triggerId;
        ActionTracker.getInstance(getApplicationContext()).logEvent(event);

    }

    /**
     * Sets up a system alarm for AlarmManager to broadcast at the given pending intent.
     *
     * @param ctx           The context in which to set the alarm
     * @param milliseconds  The time that the alarm should fire at (if possible)
     * @param operation     The pending intent to broadcast at the appropriate time.
     */
    public static void setSystemAlarm(
            @NonNull Context ctx,
            long milliseconds,
            @NonNull PendingIntent operation) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            // setExactAndAllowWhileIdle (API 23+) lets the alarm fire during Doze. Older versions
            // only have setExact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.d(TAG, "Setting Exactly And Allow WHile Idle " + milliseconds);
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, milliseconds, operation);
            }
            else {
                Log.d(TAG, "Setting Exactly Only" + milliseconds);
                am.setExact(AlarmManager.RTC_WAKEUP, milliseconds, operation);
            }
        }
    }

    /**
     * If the alarm exists, it will cancel the alarm from the AlarmManager
     */
    private void cancelAlarm(TriggerNotificationInfo trigger) {
        Context ctxt = getApplicationContext();
        Intent intent = getTriggerIntentWithInfo(trigger);
        int updateOrCreate;
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing is created
        // just to be cancelled.
        updateOrCreate = PendingIntent.FLAG_NO_CREATE;
        final PendingIntent pIntent = PendingIntent.getBroadcast(
                ctxt,
                trigger.requestCode,
                intent,
                updateOrCreate | PendingIntent.FLAG_IMMUTABLE
        );
        if (pIntent != null) {
            AlarmManager am = (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                am.cancel(pIntent);
            }
            // Cancels the PendingIntent itself as well, so a later FLAG_NO_CREATE lookup no longer
            // finds it.
            pIntent.cancel();
        }
    }

    private void loadSetNotifications() {
        // Pull out our durable alarms list as an HashMap<Integer, TriggerNotificationInfo>
        SharedPreferences settings = getApplicationContext().getSharedPreferences(
                SET_NOTIFICATIONS_PREFS,
                Activity.MODE_PRIVATE
        );
        // Missing prefs mean nothing has been scheduled yet, and an empty map is used.
        String alarmsListString = settings.getString(SET_NOTIFICATIONS_KEY, null);
        if (alarmsListString != null) {
            Gson gson = new GsonBuilder().create();
            scheduledAlarms = gson.fromJson(
                    alarmsListString,
                    new TypeToken<HashMap<Integer, TriggerNotificationInfo>>() {
                    }.getType()
            );
            removeScheduledNotificationsInThePast();
        }
        else {
            scheduledAlarms = new HashMap<>();
        }
    }

    private void updateSetNotifications() {
        SharedPreferences settings = getApplicationContext().getSharedPreferences(
                SET_NOTIFICATIONS_PREFS,
                Activity.MODE_PRIVATE
        );
        Gson gson = new GsonBuilder().create();
        // Gson writes the Integer keys as JSON strings. The TypeToken in loadSetNotifications
        // reads them back as Integer.
        String updatedList = gson.toJson(scheduledAlarms);
        settings.edit().putString(SET_NOTIFICATIONS_KEY, updatedList).apply();
    }

    public static void clearSetNotifications(@NonNull Context ctxt) {
        // Remove our durable alarms list from the prefs store
        SharedPreferences settings = ctxt.getSharedPreferences(
                SET_NOTIFICATIONS_PREFS,
                Activity.MODE_PRIVATE
        );
        // Removes only the stored list. Alarms already set stay with AlarmManager unless they are
        // cancelled separately.
        settings.edit().remove(SET_NOTIFICATIONS_KEY).apply();
    }

    /**
     * Stored as JSON through Gson, so the field names are the persisted keys. Renaming a field
     * makes already stored entries load with that field empty.
     */
    public static class TriggerNotificationInfo implements Serializable {
        public String type;
        public String triggerId;
        public String studyId;
        public String surveyId;
        public String geofenceId;
        public int requestCode;
        public long fireTime;
    }

    /**
     * These names locate data already stored on the device. Changing them loses the list of set
     * alarms, and those alarms can then no longer be matched for cancelling.
     */
    public static final String SET_NOTIFICATIONS_PREFS = "MWallSetNotificationsPrefsKey";
    private static final String SET_NOTIFICATIONS_KEY = "MWallSetNotifsKey";

}
