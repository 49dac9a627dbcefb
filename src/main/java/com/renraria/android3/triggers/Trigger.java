/*
 * Base type for the survey triggers a study defines, read from JSON by its "type" property through
 * either the Jackson annotations or the Gson adapter from getTypeAdapter, which register the same
 * six names. Server fields describe timing and notification text. The @JsonIgnore fields hold
 * device-local state that ensureInitialized fills once; they must be set before
 * infoForTypeWithDate or infoForRemindersWithDate copy request codes and ids into a
 * TriggerNotificationInfo. Subclasses implement the abstract scheduling methods and use the
 * helpers here to parse and format local date strings, record fired triggers in TriggerMemory with
 * survey details, log background events and broadcast state changes within the app.
 */
package com.renraria.android3.triggers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;
import com.renraria.android3.RenraRiaApplication;
import com.renraria.android3.TriggerAdminService;
import com.renraria.android3.db.ExpiredResponse;
import com.renraria.android3.db.PastResponse;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.service.objects.downstream.survey.Survey;
import com.renraria.android3.service.objects.downstream.survey.TimeUseSurvey;
import com.renraria.android3.service.objects.upstream.BackgroundEvent;
import com.renraria.android3.utilities.ActionTracker;
import com.renraria.android3.utilities.ParticipantActionTracker;
import com.renraria.android3.utilities.StudyMemory;
import com.renraria.android3.utilities.TriggerMemory;
import com.renraria.android3.utilities.UniqueIdGenerator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Jackson picks the subclass from the "type" value; these names must match those in getTypeAdapter
 * so that both parsers agree.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = TriggerDaily.class, name = "DAILY"),
        @JsonSubTypes.Type(value = TriggerOngoing.class, name = "ONGOING"),
        @JsonSubTypes.Type(value = TriggerOnce.class, name = "ONCE"),
        @JsonSubTypes.Type(value = TriggerGeofence.class, name = "GEOFENCE"),
        @JsonSubTypes.Type(value = TriggerRandom.class, name = "RANDOM"),
        @JsonSubTypes.Type(value = TriggerParticipantAction.class, name = "PARTICIPANT_ACTION")
})
public abstract class Trigger implements Serializable {

    public String _id;
    public String start;
    public String end;
    // Seconds; GeofenceMarker multiplies expiry and reminder by 1000 and treats values of 0 or
    // less as absent.
    public long expiry;
    public long reminder;
    public ExpirySettings expirySettings;
    public String name;
    public String notificationText;
    public String notificationTitle;
    public String reminderNotificationTitle;
    public String reminderNotificationText;
    public String promptId;
    public long updated;

    // Android-specific properties
    @JsonIgnore
    public int fireRequestCode;
    @JsonIgnore
    public int remindRequestCode;
    @JsonIgnore
    public int expireRequestCode;
    @JsonIgnore
    public int endRequestCode;
    @JsonIgnore
    public String studyId;
    @JsonIgnore
    public String surveyId;
    @JsonIgnore
    public boolean isTimeUse;
    @JsonIgnore
    public long lastOpened;
    @JsonIgnore
    public long lastSubmited; // Local timestamp of last submit.

    // Each entry gets its own request code at the same index of remindersRequestCodes.
    public List<Long> reminders;
    @JsonIgnore
    public ArrayList<Integer> remindersRequestCodes;
    public boolean silentNotification;


    // Assigns request codes and local ids only on the first call, with fireRequestCode 0 as the
    // not-yet-initialized mark, so later calls change nothing even when given other ids. Reminder
    // codes are drawn only when reminders is non-empty, one per entry in order; otherwise
    // remindersRequestCodes is left as it is.
    public void ensureInitialized(Context ctx, String studyId, String surveyId, boolean isTimeUse)
    {
        if (fireRequestCode == 0)
        {
            UniqueIdGenerator uid = UniqueIdGenerator.getInstance(ctx);
            fireRequestCode = uid.getIntId();
            remindRequestCode = uid.getIntId();
            if (reminders != null && reminders.size() > 0) {
                remindersRequestCodes = new ArrayList<>();
                for (int i = 0; i < reminders.size(); i++) {
                    Integer j = uid.getIntId();
                    remindersRequestCodes.add(j);
                }
            }
            expireRequestCode = uid.getIntId();
            endRequestCode = uid.getIntId();
            this.studyId = studyId;
            this.surveyId = surveyId;
            this.isTimeUse = isTimeUse;
        }
    }

    // Parses a local time string without a zone. A trailing ".000Z" is removed first, so the time
    // is read in the device's zone, not UTC; other fractions and zone suffixes are read as written.
    long timestampFromDateString(String dateString)
    {
        if(dateString != null && dateString.contains(".000Z")) {
            dateString = dateString.replace(".000Z", "");
        }
        // dateTimeParser accepts date-only as well as date-time text, and text without a zone is
        // read in the default zone.
        DateTimeFormatter formatter = ISODateTimeFormat.dateTimeParser().withLocale(Locale.getDefault());
        return formatter.parseDateTime(dateString).getMillis();
    }

    // Left-pads 0 to 9 with a zero: 7 gives 07 and 12 stays 12.
    private String checkDoubleDigits(int number) {
        return number < 10 ? "0" + number : String.valueOf(number);
    }

    // Formats in the default zone as year-month-dayThour:minute:second with no fraction or zone,
    // the form timestampFromDateString reads back, so a round trip drops milliseconds. The year is
    // not padded.
    String dateStringFromTimestamp(long timestamp)
    {
        DateTime dateTime = new DateTime(timestamp);
        StringBuilder ret = new StringBuilder();
        ret.append(dateTime.getYear())
                .append("-")
                .append(checkDoubleDigits(dateTime.getMonthOfYear()))
                .append("-")
                .append(checkDoubleDigits(dateTime.getDayOfMonth()))
                .append("T")
                .append(checkDoubleDigits(dateTime.getHourOfDay()))
                .append(":")
                .append(checkDoubleDigits(dateTime.getMinuteOfHour()))
                .append(":")
                .append(checkDoubleDigits(dateTime.getSecondOfMinute()));
        return ret.toString();
    }

    //  Helpers

    protected TriggerAdminService.TriggerNotificationInfo infoForTypeWithDate(String type, long date)
    {
        // The request code follows the type, and an unrecognised type leaves requestCode at 0;
        // callers may overwrite it afterwards, as GeofenceMarker does.
        TriggerAdminService.TriggerNotificationInfo info = new TriggerAdminService.TriggerNotificationInfo();
        info.fireTime = date;
        info.type = type;
        info.triggerId = _id;
        info.surveyId = surveyId;
        info.studyId = studyId;
        switch (type) {
            case "fireTrigger": {
                info.requestCode = fireRequestCode;
                break;
            }
            case "remindTrigger": {
                info.requestCode = remindRequestCode;
                break;
            }
            case "expireTrigger": {
                info.requestCode = expireRequestCode;
                break;
            }
            case "endTrigger": {
                info.requestCode = endRequestCode;
                break;
            }
        }

        return info;
    }

    // Expects hour:minute text. Hour and minute replace today's values, while seconds and
    // milliseconds keep the current ones. Text without a colon throws
    // ArrayIndexOutOfBoundsException, and non-numbers throw NumberFormatException.
    public Calendar getThisTimeToday(String thisTime) {
        Calendar rightNow = Calendar.getInstance();
        int fireHour = Integer.parseInt(thisTime.split(":")[0]);
        int fireMinute = Integer.parseInt(thisTime.split(":")[1]);
        rightNow.set(Calendar.HOUR_OF_DAY, fireHour);
        rightNow.set(Calendar.MINUTE, fireMinute);
        return rightNow;
    }

    // Uses the per-reminder code at position when one exists, else the shared remindRequestCode.
    // For example, with two stored codes, positions 0 and 1 get their own, while position 2 or -1
    // falls back.
    protected TriggerAdminService.TriggerNotificationInfo infoForRemindersWithDate(long date, int position)
    {
        int requestCode;
        TriggerAdminService.TriggerNotificationInfo info = new TriggerAdminService.TriggerNotificationInfo();
        info.fireTime = date;
        info.type = "remindTrigger";
        info.triggerId = _id;
        info.surveyId = surveyId;
        info.studyId = studyId;
        if (position == -1 || remindersRequestCodes == null || remindersRequestCodes.size() <= 0 || remindersRequestCodes.size() <= position){
            requestCode = remindRequestCode;
        } else {
            requestCode = remindersRequestCodes.get(position);
        }
        info.requestCode = requestCode;
        Log.d("TRIGGER_DAILY", "Fire Time: " + info.fireTime + " Type: " + info.type + " requestCode: " + info.requestCode + " Index: " + position);
        return info;
    }

    // Copies display details from the study's survey whose id equals surveyId, searching regular
    // blocks before time-use surveys and stopping at the first match. If the study is not found or
    // nothing matches, the active trigger is left untouched.
    protected void populateSurveyInfoOnActiveTrigger(ActiveTrigger activeTrigger, Context ctx)
    {
        Study study = StudyMemory.getInstance(ctx).getFullStudyById(this.studyId);
        if (study != null)
        {
            for (Survey survey : study.blocks)
            {
                if (survey._id.equals(surveyId))
                {
                    activeTrigger.surveyName = survey.name;
                    activeTrigger.surveyDescription = survey.surveyDescription;
                    activeTrigger.surveyNotificationTitle = survey.notificationTitle;
                    activeTrigger.surveyNotificationText = survey.notificationText;
                    activeTrigger.surveyUpdated = survey.updated;
                    return;
                }
            }
            for (TimeUseSurvey survey : study.timeUseSurveys)
            {
                if (survey._id.equals(surveyId))
                {
                    activeTrigger.surveyName = survey.name;
                    activeTrigger.surveyDescription = survey.surveyDescription;
                    activeTrigger.surveyNotificationTitle = survey.notificationTitle;
                    activeTrigger.surveyNotificationText = survey.notificationText;
                    activeTrigger.surveyUpdated = survey.updated;
                    return;
                }
            }
        }
    }

    // Intent actions used by broadcastStateChange, and the extras keys that carry the study and
    // trigger ids.
    static final String STATE_CHANGE_FIRING = "MW_notifyTriggerFiring";
    static final String STATE_CHANGE_EXPIRING = "MW_notifyTriggerExpiring";
    static final String STATE_CHANGE_ACTION = "MW_notifyTriggerAction";
    static final String TRIGGER_ID_KEY = "MW_TriggerIdKey";
    static final String STUDY_ID_KEY = "MW_StudyIdKey";

    void broadcastStateChange(Context ctx, String stateChange)
    {
        Intent intent = new Intent(Trigger.STATE_CHANGE_ACTION);
        // setAction replaces the action given to the constructor, so receivers see the firing or
        // expiring action.
        intent.setAction(stateChange);
        // Setting the package limits delivery to receivers in the app's own package.
        intent.setPackage(RenraRiaApplication.PACKAGE_NAME);
        intent.putExtra(Trigger.STUDY_ID_KEY, studyId);
        intent.putExtra(Trigger.TRIGGER_ID_KEY, _id);
        ctx.sendOrderedBroadcast(intent, null);
    }

    protected HashMap<String, List<PastResponse>> getPastResponsesFromIds(Context ctx, HashMap<String, List<String>> referenceIds)
    {
        return ParticipantActionTracker.getInstance(ctx).getPastResponsesFromIds(referenceIds);
    }

    protected List<PastResponse> getPastResponsesForThisTrigger(Context ctx, String subtriggerId)
    {
        return ParticipantActionTracker.getInstance(ctx).getPastResponsesForThisTrigger(subtriggerId);
    }

    protected List<ExpiredResponse> getExpiredResponsesForTriggerId(Context ctx, String subtriggerId)
    {
        return ParticipantActionTracker.getInstance(ctx).getExpiredResponsesForTriggerId(subtriggerId);
    }

    protected void logExpiredResponse(Context ctx, long expiryTimeMsec)
    {
        ParticipantActionTracker.getInstance(ctx).logExpiredResponse(expiryTimeMsec, studyId, surveyId, _id);
    }

    // Skips logging when surveyId is null or equals the passive trigger id, so only survey
    // triggers produce background events.
    protected void logEvent(Context ctx, String eventType, long activeTimeMsec)
    {
        if (surveyId != null && !surveyId.equals("Passive_Trigger_ID"))
        {
            BackgroundEvent event = new BackgroundEvent();
            event.action = eventType;
            event.forTime = activeTimeMsec;
            event.triggerId = _id;
            event.surveyId = surveyId;
            event.studyId = studyId;
            ActionTracker.getInstance(ctx).logEvent(event);
        }
    }

    // Logs the fire, builds the ActiveTrigger, fills in survey details, then stores it only when a
    // studyId exists, since memory is keyed by study. The broadcast is sent even when nothing was
    // stored.
    protected void activate(Context ctx, TriggerMemory triggerMemory, long activationTime)
    {
        logEvent(ctx, "trigger_fire", activationTime);
        ActiveTrigger activeTrigger = new ActiveTrigger(this, activationTime, ctx);
        populateSurveyInfoOnActiveTrigger(activeTrigger, ctx);
        if (studyId != null)
        {
            triggerMemory.addActiveTrigger(activeTrigger, studyId);
        }
        broadcastStateChange(ctx, STATE_CHANGE_FIRING);
    }

    // Without a studyId nothing is removed, matching activate, which stores nothing in that case.
    void deactivate(ActiveTrigger activeTrigger, TriggerMemory triggerMemory)
    {
        if (studyId != null)
        {
            triggerMemory.removeActiveTrigger(activeTrigger, studyId);
        }
    }

    // Case-insensitive, and unknown units are taken as seconds already: 3 hours gives 10800, 2
    // days gives 172800. units must be non-null.
    long valueUnitsToSeconds(int number, String units)
    {
        switch (units.toLowerCase())
        {
            case "minutes": return 60 * number;
            case "hours": return 3600 * number;
            case "days": return 86400 * number;
            default: {
                return number;
            }
        }
    }

    // Gson counterpart of the Jackson annotations above; the labels must stay identical to the
    // JsonSubTypes names.
    public static TypeAdapterFactory getTypeAdapter() {
        return RuntimeTypeAdapterFactory.of(Trigger.class, "type")
        .registerSubtype(TriggerOnce.class, "ONCE")
        .registerSubtype(TriggerOngoing.class, "ONGOING")
        .registerSubtype(TriggerDaily.class, "DAILY")
        .registerSubtype(TriggerRandom.class, "RANDOM")
        .registerSubtype(TriggerGeofence.class, "GEOFENCE")
        .registerSubtype(TriggerParticipantAction.class, "PARTICIPANT_ACTION");
    }

    // Abstractions

    // This method directly updates the active trigger state.
    @JsonIgnore
    public abstract void updateActiveState(Context ctx);
    @JsonIgnore
    public abstract boolean passivelyActiveNow();
    @JsonIgnore
    public abstract long nextPassiveFireTime();
    // @JsonIgnore keeps Jackson from writing this no-argument getter out as a property.
    @JsonIgnore
    public abstract long getPassiveActivationTimestamp();

    @JsonIgnore
    public abstract List<TriggerAdminService.TriggerNotificationInfo> getNotifications(Context ctx);
}
