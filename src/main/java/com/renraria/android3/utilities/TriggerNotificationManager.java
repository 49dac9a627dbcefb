/*
 * Keeps a single trigger notification in the status bar in step with a list of shown triggers,
 * stored as JSON in shared preferences. onReceive takes fire, remind, expire, end and dismiss
 * broadcasts that carry study, trigger and geofence ids. It edits the stored list and redraws
 * through buildAndFireNotification. That method groups the list by study, picks texts, a tap
 * target and whether to sound, then hands off to fireNotification, which posts under one fixed id.
 * The static helpers drop entries by id or by trigger and redraw the same way, and notifyNewStudy
 * posts a separate new-study notice under its own id.
 */
package com.renraria.android3.utilities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renraria.android3.R;
import com.renraria.android3.main.screens.MainActivity;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.service.objects.downstream.survey.Survey;
import com.renraria.android3.service.objects.downstream.survey.TimeUseSurvey;
import com.renraria.android3.triggers.ActiveTrigger;
import com.renraria.android3.triggers.Trigger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class TriggerNotificationManager extends BroadcastReceiver {

    /**
     * Intent extra keys read in onReceive; when the geofence extra is null, it matches entries
     * with any geofence.
     */
    public static final String TRIGGER_ID_KEY = "MW_TriggerIdKey";
    public static final String STUDY_ID_KEY = "MW_StudyIdKey";
    public static final String GEOFENCE_ID_KEY = "MW_GeofenceIdKey";
    public static final String NOTIFY_TRIGGER_INTENT_KEY = "MW_notifyTriggerAction";
    /**
     * Action strings that onReceive switches on; any other action leaves the list as loaded before
     * it is saved back.
     */
    public static final String NOTIFY_TRIGGER_FIRE = "MW_notifyTriggerFiring";
    public static final String NOTIFY_TRIGGER_REMIND = "MW_notifyTriggerReminding";
    public static final String NOTIFY_TRIGGER_EXPIRE = "MW_notifyTriggerExpiring";
    public static final String NOTIFY_TRIGGER_END = "MW_notifyTriggerEnding";

    private static final String TAG = TriggerNotificationManager.class.getSimpleName();
    /**
     * All trigger notifications are posted under this id, so each post replaces the previous one
     * instead of stacking; notifyNewStudy posts under id 0.
     */
    private static final int FIRE_NOTIFICATION_ID = 1;
    private static final int PI_REQUEST_CODE = 4;
    /**
     * Action of the delete-intent broadcast; when it arrives, onReceive empties the stored list.
     */
    private static final String DISMISS_KEY = "notificationDismissed";
    /**
     * Shared preferences file and key holding the JSON array of shown triggers; an empty string
     * means none.
     */
    public static final String ACTIVE_TRIGS = "triggered";
    public static final String ACTIVE_TRIGS_KEY = "availRememberedStudies";
    public static final String NOTIFICATION_CHANNEL_ID = "MW_TRIGGERS_2";
    public static final String OLD_NOTIFICATION_CHANNEL_ID = "MW_TRIGGERS";

    /**
     * Runs on every broadcast. Below API 26 channels don't exist and nothing happens. If the old
     * channel id is present it is deleted, so only the current channel remains.
     */
    private void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            NotificationChannel mChannel = null;
            String description = "Channel to receive RenraRia Trigger Notifications";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Trigger Notifications Channel", importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.MAGENTA);
            mChannel.enableVibration(true);
            mChannel.setShowBadge(true);
            mChannel.canBypassDnd();
            mChannel.shouldVibrate();

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                if (notificationManager.getNotificationChannel(OLD_NOTIFICATION_CHANNEL_ID) != null) {
                    notificationManager.deleteNotificationChannel(OLD_NOTIFICATION_CHANNEL_ID);
                }
                notificationManager.createNotificationChannel(mChannel);
            }

        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d(TAG, " -------- Trigger Notification Manager Receiving " + intent.getAction());
        createNotificationChannel(context);

        Gson gson = new Gson();
        List<ActiveTrigger> triggersInNotificationBar = getTriggersInNotificationBar(context);

        TriggerMemory triggerMemory = TriggerMemory.getInstance(context);
        StudyMemory studyMemory = StudyMemory.getInstance(context);
        String incomingStudyId = intent.getStringExtra(STUDY_ID_KEY);
        String incomingTriggerId = intent.getStringExtra(TRIGGER_ID_KEY);
        String incomingGeofenceId = intent.getStringExtra(GEOFENCE_ID_KEY);
        Trigger incomingTrigger = triggerMemory.getTriggerById(incomingTriggerId);
        Study s = studyMemory.getFullStudyById(incomingStudyId);

        SharedPreferences sp = context.getSharedPreferences(ACTIVE_TRIGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        // The dismiss broadcast carries no extras. If its ids still resolved, no case below would
        // match and the emptied list would be saved as "[]".
        if (intent.getAction().equals(DISMISS_KEY)) {
            triggersInNotificationBar.clear();
            e.putString(ACTIVE_TRIGS_KEY, "").apply();
        }

        if (s != null && incomingTrigger != null) {
            String action = intent.getAction();
            List<ActiveTrigger> ats;
            ActiveTrigger at = null;
            switch (action) {
                case NOTIFY_TRIGGER_FIRE:
                    // Picks the study's active entry for this trigger. With no break the last
                    // match wins, and a null incoming geofence id matches any entry.
                    ats = triggerMemory.activeTriggerMap.get(incomingStudyId);
                    for (ActiveTrigger a : ats) {
                        if (a != null
                                && a.triggerId.equals(incomingTriggerId)
                                && (incomingGeofenceId == null || incomingGeofenceId.equals(a.geoCoordId))) {
                            at = a;
                        }
                    }

                    // Appends without looking for an existing entry for the trigger.
                    // buildAndFireNotification counts distinct trigger ids, so a repeat does not
                    // raise the shown count.
                    if (at != null) {

                        triggersInNotificationBar.add(at);
                        buildAndFireNotification(context, triggersInNotificationBar, true);
                    }
                    break;
                case NOTIFY_TRIGGER_REMIND:
                    ats = triggerMemory.activeTriggerMap.get(incomingStudyId);
                    if (ats != null) {
                        for (ActiveTrigger a : ats) {
                            if (a != null && a.triggerId != null && a.triggerId.equals(incomingTriggerId)
                                    && (incomingGeofenceId == null || incomingGeofenceId.equals(a.geoCoordId))) {
                                at = a;
                            }
                        }
                    }

                    // Marks entries already shown for this trigger as reminders, so the redraw
                    // picks reminder texts. The active entry is added only when none was shown.
                    boolean alreadyInBar = false;
                    for (ActiveTrigger a : triggersInNotificationBar) {
                        if (a.triggerId.equals(incomingTriggerId)
                                && (incomingGeofenceId == null || incomingGeofenceId.equals(a.geoCoordId))) {
                            a.reminder = true;
                            alreadyInBar = true;
                        }
                    }
                    // Redraws with sound requested. The single-trigger reminder path passes this
                    // flag on unchanged.
                    if (at != null) {
                        at.reminder = true;
                        if (!alreadyInBar) {
                            triggersInNotificationBar.add(at);
                        }
                        buildAndFireNotification(context, triggersInNotificationBar, true);
                    } else {
                        Log.d(TAG, "Active Trigger is Null");
                    }

                    break;
                case NOTIFY_TRIGGER_EXPIRE:
                    // Removes entries matching both trigger and geofence, or every entry of the
                    // trigger when no geofence id came in. It then redraws silently, and an
                    // emptied list cancels everything.
                    ListIterator<ActiveTrigger> expireTriggersItr = triggersInNotificationBar.listIterator();
                    while (expireTriggersItr.hasNext()) {
                        ActiveTrigger existingTrigger = expireTriggersItr.next();
                        if (existingTrigger.triggerId.equals(incomingTriggerId)
                                && (incomingGeofenceId == null || incomingGeofenceId.equals(existingTrigger.geoCoordId))) {
                            expireTriggersItr.remove();
                        }
                    }
                    buildAndFireNotification(context, triggersInNotificationBar, false);
                    break;
                case NOTIFY_TRIGGER_END:
                    // Ending drops every entry of the trigger, whatever its geofence.
                    ListIterator<ActiveTrigger> litr = triggersInNotificationBar.listIterator();
                    while (litr.hasNext()) {
                        ActiveTrigger n = litr.next();
                        if (n.triggerId.equals(incomingTriggerId)) {
                            litr.remove();
                        }
                    }
                    buildAndFireNotification(context, triggersInNotificationBar, false);
                    break;
            }

            // Removed entries leave storage here, and reminder flags set above are kept in the
            // saved JSON.
            String json = gson.toJson(triggersInNotificationBar);
            e.putString(ACTIVE_TRIGS_KEY, json).apply();
        } else if (incomingTrigger == null) {
            Log.d(TAG, "FULL TRIGGER IS NULL");
        } else {
            Log.d(TAG, "FULL STUDY IS NULL");
        }
    }

    /**
     * Large icon for trigger notifications. If decoding yields null, fireNotification falls back
     * to an accent colour.
     */
    private static Bitmap defaultLargeIcon(Context ctx) {
        return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.notification_large);
    }

    /* List of triggers to alert for (surveys and TUSes) */
    private static void buildAndFireNotification(final Context context, List<ActiveTrigger> availableTriggers, boolean fireSound) {
        // An empty list cancels every notification of the app, including the new-study one, and
        // clears storage.
        if (availableTriggers.size() == 0) {
            // We don't want any notifications, make sure and clear out everything
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancelAll();
            }
            clearInNotificationBar(context);
            return;
        }

        StudyMemory studyMemory = StudyMemory.getInstance(context);
        List<Study> availStudies = studyMemory.getMyFullStudies();

        Map<String, Study> mapOfSIdsToStudies = new HashMap<>();
        Map<String, Study> mapOfTUIdsToStudies = new HashMap<>();
        // Lookup maps from each study's block ids and time-use-survey ids to the study; a
        // trigger's surveyId may match either map.
        for (Study study : availStudies) {
            for (Survey block : study.blocks) {
                mapOfSIdsToStudies.put(block._id, study);
            }
            if (study.timeUseSurveys != null) {
                for (TimeUseSurvey tus : study.timeUseSurveys) {
                    mapOfTUIdsToStudies.put(tus._id, study);
                }
            }
        }

        Set<String> studyIds = new HashSet<>();
        Set<String> triggerIds = new HashSet<>();
        boolean fireAnySound = false;
        // Only non-silent triggers enter triggerIds, so its size is the number of distinct audible
        // triggers, and fireAnySound is set when there is at least one. A trigger whose surveyId
        // belongs to none of the user's studies adds no study id. If no trigger adds one, no
        // branch below matches and nothing is posted.
        for (ActiveTrigger trigger : availableTriggers) {
            if (mapOfSIdsToStudies.containsKey(trigger.surveyId)) {
                studyIds.add(mapOfSIdsToStudies.get(trigger.surveyId)._id);
            }
            if (mapOfTUIdsToStudies.containsKey(trigger.surveyId)) {
                studyIds.add(mapOfTUIdsToStudies.get(trigger.surveyId)._id);
            }
            if (!triggerIds.contains(trigger.triggerId) && !trigger.silentNotification) {
                triggerIds.add(trigger.triggerId);
                fireAnySound = true;
            }
        }

        // Titles formatted with the count of audible triggers and with the count of studies; each
        // is used only in its own branch.
        String singleNumberTitle = String.format(context.getString(R.string.single_study_surveys_available), triggerIds.size());
        String multiNumberTitle = String.format(context.getString(R.string.mult_studies_surveys_available), studyIds.size());
        StringBuilder subText = new StringBuilder();
        // Joins study names with "; ", for example "Sleep; Diet", in HashSet iteration order.
        for (String id : studyIds) {
            Study s = studyMemory.getFullStudyById(id);
            if (subText.toString().equals("")) {
                subText = new StringBuilder(s.information.name);
            } else {
                subText.append("; ").append(s.information.name);
            }
        }

        // Base tap intent. NEW_TASK and CLEAR_TASK start MainActivity in a fresh task, and each
        // branch adds its own extras.
        Intent launchGoToSubtasksIntent = new Intent(context, MainActivity.class);
        launchGoToSubtasksIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        launchGoToSubtasksIntent.setAction("launchSubtasksKey");
        launchGoToSubtasksIntent.putExtra("fromnotification", true);

        // At most one audible trigger in one study shows a single trigger's own texts and links
        // straight to it.
        if (triggerIds.size() <= 1 && studyIds.size() == 1) {
            String[] studyIdArray = studyIds.toArray(new String[1]);
            Study s = studyMemory.getFullStudyById(studyIdArray[0]);
            // Prefer the first trigger that is not silent
            ActiveTrigger triggerToPop = availableTriggers.get(0);
            for (ActiveTrigger t : availableTriggers) {
                if (!t.silentNotification) {
                    triggerToPop = t;
                    break;
                }
            }

            // The study lookup may return null, in which case no studyId extra is set.
            if (s != null && s._id != null) {
                launchGoToSubtasksIntent.putExtra("studyId", s._id);
            }

            launchGoToSubtasksIntent.putExtra("surveyId", triggerToPop.surveyId);
            launchGoToSubtasksIntent.putExtra("triggerId", triggerToPop.triggerId);
            // This extra is 2 here and 1 in the several-triggers branch; the several-studies
            // branch sets none.
            launchGoToSubtasksIntent.putExtra("whatDoIDo?", 2);
            if (triggerToPop.geoCoordId != null) {
                launchGoToSubtasksIntent.putExtra("geoCoorKey", triggerToPop.geoCoordId);
            }

            // All three branches use request code -123 with FLAG_UPDATE_CURRENT, so they share one
            // PendingIntent. Its extras are replaced on each redraw, because extras don't count
            // when PendingIntents are matched.
            PendingIntent goToSubtasksIntent
                    = PendingIntent.getActivity(context, 0 - 123, launchGoToSubtasksIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // Title and text fall back in this order: the trigger's own, its survey's, the study
            // settings, then a string resource. An empty string counts as unset.
            if (!triggerToPop.reminder) {
                String notificationTitle;
                if (triggerToPop.notificationTitle != null && !triggerToPop.notificationTitle.equals("")) {
                    notificationTitle = triggerToPop.notificationTitle;
                } else if (triggerToPop.surveyNotificationTitle != null && !triggerToPop.surveyNotificationTitle.equals("")) {
                    notificationTitle = triggerToPop.surveyNotificationTitle;
                } else if (s != null && s.settings != null && s.settings.notificationTitle != null && !s.settings.notificationTitle.equals("")) {
                    notificationTitle = s.settings.notificationTitle;
                } else if (s != null) {
                    notificationTitle = String.format(context.getString(R.string.notification_default_subtitle), s.information.name);
                } else {
                    notificationTitle = String.format(context.getString(R.string.notification_default_subtitle), "you");
                }

                String notificationSubTitle;
                if (triggerToPop.notificationText != null && !triggerToPop.notificationText.equals("")) {
                    notificationSubTitle = triggerToPop.notificationText;
                } else if (triggerToPop.surveyNotificationText != null && !triggerToPop.surveyNotificationText.equals("")) {
                    notificationSubTitle = triggerToPop.surveyNotificationText;
                } else if (s != null && s.settings != null && s.settings.notificationText != null && !s.settings.notificationText.equals("")) {
                    notificationSubTitle = s.settings.notificationText;
                } else {
                    notificationSubTitle = context.getString(R.string.notification_default_title);
                }

                // Sounds only when the popped trigger isn't silent and the caller asked for sound.
                fireNotification(
                        context,
                        notificationTitle,
                        notificationSubTitle,
                        goToSubtasksIntent,
                        defaultLargeIcon(context),
                        studyIds.size(),
                        (!triggerToPop.silentNotification && fireSound));
            } else {
                // Reminders try the reminder texts first, then the same chain as a first firing.
                String notificationTitle;
                if (triggerToPop.reminderNotificationTitle != null && !triggerToPop.reminderNotificationTitle.equals("")) {
                    notificationTitle = triggerToPop.reminderNotificationTitle;
                } else if (triggerToPop.notificationTitle != null && !triggerToPop.notificationTitle.equals("")) {
                    notificationTitle = triggerToPop.notificationTitle;
                } else if (triggerToPop.surveyNotificationTitle != null && !triggerToPop.surveyNotificationTitle.equals("")) {
                    notificationTitle = triggerToPop.surveyNotificationTitle;
                } else if (s != null && s.settings != null && s.settings.notificationTitle != null && !s.settings.notificationTitle.equals("")) {
                    notificationTitle = s.settings.notificationTitle;
                } else {
                    notificationTitle = context.getString(R.string.reminder_title);
                }

                String notificationSubTitle;
                if (triggerToPop.reminderNotificationText != null && !triggerToPop.reminderNotificationText.equals("")) {
                    notificationSubTitle = triggerToPop.reminderNotificationText;
                } else if (triggerToPop.notificationText != null && !triggerToPop.notificationText.equals("")) {
                    notificationSubTitle = triggerToPop.notificationText;
                } else if (triggerToPop.surveyNotificationText != null && !triggerToPop.surveyNotificationText.equals("")) {
                    notificationSubTitle = triggerToPop.surveyNotificationText;
                } else if (s != null && s.settings != null && s.settings.notificationText != null && !s.settings.notificationText.equals("")) {
                    notificationSubTitle = s.settings.notificationText;
                } else {
                    notificationSubTitle = String.format(context.getString(R.string.reminder_subtitle), s.information.name);
                }

                // The caller's flag is passed unchanged here, without the silent check used for a
                // first firing.
                fireNotification(
                        context,
                        notificationTitle,
                        notificationSubTitle,
                        goToSubtasksIntent,
                        defaultLargeIcon(context),
                        studyIds.size(),
                        fireSound
                );
            }

        } else if (triggerIds.size() > 1 && studyIds.size() == 1) {
            // Several audible triggers in one study: the title carries their count, the text is
            // the study name, and the badge number is the trigger count.
            String[] studyIdArray = studyIds.toArray(new String[1]);
            Study s = studyMemory.getFullStudyById(studyIdArray[0]);

            launchGoToSubtasksIntent.putExtra("studyId", s._id);
            launchGoToSubtasksIntent.putExtra("whatDoIDo?", 1);
            PendingIntent sameMultStudiesIntent
                    = PendingIntent.getActivity(context, 0 - 123, launchGoToSubtasksIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            fireNotification(context, singleNumberTitle, s.information.name, sameMultStudiesIntent, defaultLargeIcon(context), triggerIds.size(),
                    (fireAnySound && fireSound));
        } else if (studyIds.size() > 1) {
            // Several studies: the tap carries only the base extras, and the text lists the study
            // names.
            PendingIntent multStudiesMultSurveysIntent
                    = PendingIntent.getActivity(context, 0 - 123, launchGoToSubtasksIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            fireNotification(context, multiNumberTitle, subText.toString(), multStudiesMultSurveysIntent, defaultLargeIcon(context), studyIds.size(),
                    (fireAnySound && fireSound));
        }
    }

    /**
     * Posts under FIRE_NOTIFICATION_ID with maximum priority, public lock-screen visibility and
     * the alarm category. number sets the badge count only when it is above 1.
     */
    private static void fireNotification(Context ctx, String title, String subTitle, PendingIntent intent, Bitmap largeIcon, int number, boolean fireSound) {
        Log.d(TAG, "-> Got as far as firing a notification Fire Sound: " + fireSound);
        // When the user is logged out, nothing is posted at all. Redraws that pass false update
        // the existing notification without sound.
        if (UserController.getInstance(ctx).isUserLoggedIn()) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification_logo)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setCategory(Notification.CATEGORY_ALARM)
                    .setContentTitle(title)
                    .setContentText(subTitle)
                    .setSilent(!fireSound)
                    .setContentIntent(intent);

            if (number > 1) {
                builder.setNumber(number);
            }

            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            } else {
                builder.setColor(ctx.getResources().getColor(R.color.renraria_purple));
            }

            // The default sound is added only when sound is wanted; on API 26 and above the
            // channel settings govern sound.
            Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (defaultSound != null && fireSound) {
                builder.setSound(defaultSound);
            }

            // Every post reuses one broadcast for the delete intent. Swiping the notification away
            // sends DISMISS_KEY, which empties the stored list. The package makes it reach the
            // manifest receiver (implicit broadcasts don't, from API 26).
            PendingIntent dismissPending = PendingIntent.getBroadcast(
                    ctx,
                    PI_REQUEST_CODE,
                    new Intent(DISMISS_KEY).setPackage(ctx.getPackageName()),
                    PendingIntent.FLAG_IMMUTABLE);

            builder.setDeleteIntent(dismissPending);
            Notification notification = builder.build();
            // Auto-cancel removes the notification when it is tapped.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(FIRE_NOTIFICATION_ID, notification);
            }
        }
    }

    /**
     * Removes every stored entry whose geofence id or trigger id equals id, saves the rest, and
     * reposts silently if any remain. All notifications are cancelled first, including the
     * new-study one. An empty result therefore leaves the bar clear and stores "[]".
     */
    public static void cancelNotificationsWithId(Context context, String id) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }

        List<ActiveTrigger> shownTriggers = TriggerNotificationManager.getTriggersInNotificationBar(context);

        Gson gson = new Gson();
        SharedPreferences sp = context.getSharedPreferences(ACTIVE_TRIGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();

        ListIterator<ActiveTrigger> litr = shownTriggers.listIterator();
        while (litr.hasNext()) {
            ActiveTrigger n = litr.next();
            if (id.equals(n.geoCoordId) || id.equals(n.triggerId)) {
                litr.remove();
            }
        }

        String json = gson.toJson(shownTriggers);
        e.putString(ACTIVE_TRIGS_KEY, json).apply();

        if (shownTriggers.size() > 0) {
            buildAndFireNotification(context, shownTriggers, false);
        }
    }

    /**
     * An empty string is what getTriggersFromJSON reads as no entries.
     */
    public static void clearInNotificationBar(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(ACTIVE_TRIGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putString(ACTIVE_TRIGS_KEY, "").apply();
    }

    /**
     * Returns a fresh list parsed from storage on each call. Callers edit it and must save it back
     * to keep their changes.
     */
    public static List<ActiveTrigger> getTriggersInNotificationBar(Context ctx) {
        String json = getTriggersInNotificationBarJSON(ctx);
        return getTriggersFromJSON(json);
    }

    /**
     * Gson builds an ArrayList for a List type, so the result supports the add and remove calls
     * made on it.
     */
    private static List<ActiveTrigger> getTriggersFromJSON(String json) {
        Gson gson = new Gson();
        if (!json.isEmpty()) {
            return gson.fromJson(json, new TypeToken<List<ActiveTrigger>>() {
            }.getType());
        }
        return new ArrayList<>();
    }

    private static String getTriggersInNotificationBarJSON(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(ACTIVE_TRIGS, Context.MODE_PRIVATE);
        return sp.getString(ACTIVE_TRIGS_KEY, "");
    }

    /**
     * Posts a new-study notice under id 0, so it does not replace the trigger notification.
     * Tapping it opens MainActivity with goToAvailableStudies set.
     */
    public static void notifyNewStudy(Context context, String studyName) {
        fireNotification(context, buildNotificationForNewStudy(context, studyName));
    }

    private static Notification buildNotificationForNewStudy(Context context, String studyName) {
        return getNotificationBuilder(context, getPendingIntentForIntent(context, getIntentForNewStudy(context)), studyName).build();
    }

    private static Intent getIntentForNewStudy(Context context) {
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.putExtra("goToAvailableStudies", true);

        return notificationIntent;
    }

    private static PendingIntent getPendingIntentForIntent(Context context, Intent intent) {
        return getTaskStackBuilder(context, intent).getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Places MainActivity's declared parent activities beneath the intent, so Back from it leads
     * through them.
     */
    private static TaskStackBuilder getTaskStackBuilder(Context context, Intent intent) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);

        return stackBuilder;
    }

    private static NotificationCompat.Builder getNotificationBuilder(Context context, PendingIntent pendingIntent, String studyName) {
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.study_available_title))
                .setContentText(String.format(context.getString(R.string.study_available_details), studyName))
                .setSmallIcon(R.drawable.ic_notification_logo)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX);
    }

    /**
     * Unlike the trigger overload, this posts whatever the login state.
     */
    private static void fireNotification(Context context, Notification notification) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(0, notification);
        }
    }

    /**
     * Matches on trigger id only, ignoring geofence, and drops every stored entry whose trigger is
     * in atsToRemove. An empty result cancels only the trigger notification and clears storage.
     * When entries remain, the stored value is left unchanged and only the notification is
     * redrawn.
     */
    public static void removeNotificationsForActiveTrigger(final List<ActiveTrigger> atsToRemove, Context ctx) {
        List<ActiveTrigger> atInNotificationBar = TriggerNotificationManager.getTriggersInNotificationBar(ctx);
        for (Iterator<ActiveTrigger> iter = atInNotificationBar.listIterator(); iter.hasNext(); ) {
            ActiveTrigger a = iter.next();
            for (ActiveTrigger at : atsToRemove) {
                if (a.triggerId.equals(at.triggerId)) {
                    iter.remove();
                    break;
                }
            }
        }

        if (atInNotificationBar.size() == 0) {
            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(FIRE_NOTIFICATION_ID);
            }

            TriggerNotificationManager.clearInNotificationBar(ctx);
        } else {
            buildAndFireNotification(ctx, atInNotificationBar, false);
        }
    }
}
