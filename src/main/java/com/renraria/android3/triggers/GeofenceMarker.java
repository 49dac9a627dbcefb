/*
 * Models one circular region of a geofence trigger and moves it through a small state machine.
 * getSystemGeofence turns the subtype and current progress (dateSatisfied, dwellSatisfied) into a
 * Play Services Geofence whose request id is _id. justSatisfied advances that progress when a
 * transition is reported. The remaining methods read dateSatisfied plus delay to schedule
 * notifications, to create or expire an ActiveTrigger in TriggerMemory, or to answer passive
 * queries. Because transitionType depends on that progress, a fence built after justSatisfied can
 * ask for a different transition than one built before it. The owning TriggerGeofence supplies
 * reminder, expiry, logging and broadcasting.
 */
package com.renraria.android3.triggers;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.renraria.android3.TriggerAdminService;
import com.renraria.android3.utilities.TriggerMemory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GeofenceMarker implements Serializable
{
    private static final String TAG = "GeofenceMarker";

    public static final float IOS_EAGERNESS_FACTOR = 40f;

    public static final int FIVE_SECONDS = 5 * 1000;
    public static final int FIFTEEN_SECONDS = 3 * FIVE_SECONDS;

    public String _id;
    public double lat;
    public double lon;
    /**
     * Radius in metres, passed straight to setCircularRegion.
     */
    public float radius;

    // Values: "enter", "exit", "dwell", "recalc", "exitPassive"
    public String subType;

    public String name;
    /**
     * Seconds; multiplied by 1000 to give the loitering delay of a DWELL fence.
     */
    public int dwellDuration;
    /**
     * Seconds added to the moment an exit marker is left, giving the future dateSatisfied set in
     * justSatisfied.
     */
    public long exitDuration;
    /**
     * Seconds between dateSatisfied and activation; every timing method below adds 1000 * delay.
     */
    public long delay;

    public String studyId;
    public String triggerId;
    public String surveyId;

    /**
     * Epoch milliseconds when the marker was satisfied, with 0 meaning not satisfied; for an exit
     * marker it can lie in the future, as set by justSatisfied.
     */
    public long dateSatisfied;
    /**
     * Used only by exit markers: true once a dwell transition has been seen inside the region.
     */
    public boolean dwellSatisfied;
    public Boolean isPassiveTrigger;

    /**
     * Written onto the notification infos from getNotifications in place of the parent trigger's
     * codes.
     */
    public int fireRequestCode;
    public int remindRequestCode;
    public int expireRequestCode;


    public long lastOpened;
    public long lastSubmited; // Local timestamp of last submit.

    /**
     * Compares only the configured fields (id, position, radius, subtype, dwell, exit and delay
     * durations). Progress such as dateSatisfied and dwellSatisfied, and the request codes, are
     * ignored, so a marker with progress still matches a freshly loaded copy of the same
     * definition. _id and subType of this object must be non-null, and coordinates are compared
     * with exact ==.
     */
    public boolean matches(GeofenceMarker other)
    {
        return _id.equals(other._id)
                && lat == other.lat
                && lon == other.lon
                && radius == other.radius
                && subType.equals(other.subType)
                && dwellDuration == other.dwellDuration
                && exitDuration == other.exitDuration
                && delay == other.delay;
    }

    // Maps the subtype and the current exit state to a single system transition type.
    public int transitionType()
    {
        int transitionType;
        switch (subType)
        {
            case "exit": {
                // An exit marker cycles DWELL, then EXIT, then ENTER. With dateSatisfied 0 and
                // dwellSatisfied false it waits for a dwell, after the dwell it waits for leaving,
                // and once leaving has set dateSatisfied it watches for re-entry, which
                // justSatisfied uses to reset.
                if (dateSatisfied != 0)
                {
                    transitionType = Geofence.GEOFENCE_TRANSITION_ENTER;
                }
                else
                {
                    transitionType = dwellSatisfied ? Geofence.GEOFENCE_TRANSITION_EXIT : Geofence.GEOFENCE_TRANSITION_DWELL;
                }
                break;
            }
            // These subtypes only watch for leaving, and justSatisfied leaves their state
            // unchanged.
            case "recalc":
            case "exitPassive": {
                transitionType = Geofence.GEOFENCE_TRANSITION_EXIT;
                break;
            }
            case "dwell": {
                transitionType = Geofence.GEOFENCE_TRANSITION_DWELL;
                break;
            }
            // Unknown subtypes fall back to ENTER; a null subType throws NullPointerException from
            // the switch.
            case "enter":
            default: {
                transitionType = Geofence.GEOFENCE_TRANSITION_ENTER;
                break;
            }
        }
        return transitionType;
    }

    public Geofence getSystemGeofence()
    {
        Geofence.Builder builder = new Geofence.Builder();
        int transitionType = transitionType();
        // The request id is _id so that a reported transition can be matched back to this marker;
        // the fence never expires on its own and its responsiveness is 5000 ms.
        builder.setCircularRegion(lat, lon, radius)
                .setRequestId(_id)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(transitionType)
                .setNotificationResponsiveness(FIVE_SECONDS);
        if (transitionType == Geofence.GEOFENCE_TRANSITION_DWELL)
        {
            // dwellDuration is in seconds and the builder takes milliseconds, so 120 becomes
            // 120000; the delay is set only for DWELL fences.
            builder.setLoiteringDelay(dwellDuration * 1000);
        }

        Geofence geofence = builder.build();
        Log.d(TAG, subType + " fence returning a " + readableTransitionType(transitionType) + " fence for monitoring");
        return geofence;
    }

    /**
     * Turns a transition constant into a label for log lines; any other value prints as UNKNOWN
     * with its number.
     */
    public static String readableTransitionType(int transitionType)
    {
        String readableTransitionType;
        switch (transitionType)
        {
            case Geofence.GEOFENCE_TRANSITION_ENTER: {
                readableTransitionType = "ENTER";
                break;
            }
            case Geofence.GEOFENCE_TRANSITION_DWELL: {
                readableTransitionType = "DWELL";
                break;
            }
            case Geofence.GEOFENCE_TRANSITION_EXIT: {
                readableTransitionType = "EXIT";
                break;
            }
            default: {
                readableTransitionType = "UNKNOWN (" + transitionType + ")";
                break;
            }
        }
        return readableTransitionType;
    }

    /**
     * Lists the still-future fire, remind and expire alarms, each counted from activation =
     * dateSatisfied + delay seconds. Reminder and expiry come from the parent in seconds and are
     * skipped when 0 or less. For example, dateSatisfied T, delay 60, reminder 300 and expiry 3600
     * give fire at T+60000, remind at T+360000 and expire at T+3660000 ms, and any time already
     * past is left out. The list is empty when the marker is not satisfied.
     */
    public List<TriggerAdminService.TriggerNotificationInfo> getNotifications(TriggerGeofence parent)
    {
        long time = System.currentTimeMillis();
        List<TriggerAdminService.TriggerNotificationInfo> notifications = new ArrayList<>();
        if (dateSatisfied != 0)
        {
            if (dateSatisfied + (1000 * delay) > time)
            {
                TriggerAdminService.TriggerNotificationInfo info = parent.infoForTypeWithDate("fireTrigger", dateSatisfied + (1000 * delay));
                info.geofenceId = _id;
                // Replaces the code that infoForTypeWithDate took from the parent, so the alarm
                // uses this marker's code rather than the trigger's.
                info.requestCode = fireRequestCode;
                notifications.add(info);
            }
            if (parent.reminder > 0 && dateSatisfied + (1000 * delay) + (1000 * parent.reminder) > time)
            {
                TriggerAdminService.TriggerNotificationInfo info = parent.infoForTypeWithDate("remindTrigger", dateSatisfied + (1000 * delay) + (1000 * parent.reminder));
                info.geofenceId = _id;
                info.requestCode = remindRequestCode;
                notifications.add(info);
            }
            if (parent.expiry > 0 && dateSatisfied + (1000 * delay) + (1000 * parent.expiry) > time)
            {
                TriggerAdminService.TriggerNotificationInfo info = parent.infoForTypeWithDate("expireTrigger", dateSatisfied + (1000 * delay) + (1000 * parent.expiry));
                info.geofenceId = _id;
                info.requestCode = expireRequestCode;
                notifications.add(info);
            }
        }
        return notifications;
    }

    /**
     * Builds an ActiveTrigger dated at activation (dateSatisfied + delay seconds) unless the
     * parent's expiry window after that moment has already run out. For example, activation at T
     * with expiry 600 is skipped once now passes T+600000. An expiry of 0 or less never counts as
     * expired.
     */
    private void activateIfNotExpired(TriggerGeofence parent, Context ctx, TriggerMemory triggerMemory)
    {
        long activationTimestamp = dateSatisfied + (1000 * delay);
        long now = System.currentTimeMillis();
        boolean hasExpired = parent.expiry > 0 && activationTimestamp + parent.expiry * 1000 < now;
        if (hasExpired)
        {
            return;
        }
        ActiveTrigger activeGeofence = new ActiveTrigger(parent, activationTimestamp, ctx);
        activeGeofence.geoCoordId = _id;
        // When the marker has a name, it replaces the {{geofenceMarkerName}} placeholder in each
        // notification text and title that is present; with no name the placeholders stay as they
        // are.
        if (name != null)
        {
            activeGeofence.name = name;
            if (activeGeofence.reminderNotificationText != null)
            {
                activeGeofence.reminderNotificationText = activeGeofence.reminderNotificationText.replace("{{geofenceMarkerName}}", name);
            }
            if (activeGeofence.reminderNotificationTitle != null)
            {
                activeGeofence.reminderNotificationTitle = activeGeofence.reminderNotificationTitle.replace("{{geofenceMarkerName}}", name);
            }
            if (activeGeofence.notificationText != null)
            {
                activeGeofence.notificationText = activeGeofence.notificationText.replace("{{geofenceMarkerName}}", name);
            }
            if (activeGeofence.notificationTitle != null)
            {
                activeGeofence.notificationTitle = activeGeofence.notificationTitle.replace("{{geofenceMarkerName}}", name);
            }
        }
        // Survey info is filled in before storing, so the saved ActiveTrigger carries it; the fire
        // event is logged with the activation time, not the current time.
        parent.populateSurveyInfoOnActiveTrigger(activeGeofence, ctx);
        triggerMemory.addActiveTrigger(activeGeofence, studyId);
        parent.logEventWithGeofence(ctx, "trigger_fire", activationTimestamp, _id);
        parent.broadcastStateChangeWithGeofence(ctx, Trigger.STATE_CHANGE_FIRING, _id);
    }

    /**
     * Moves the marker forward in TriggerMemory. An existing active trigger is removed once its
     * expiry has passed; otherwise, a satisfied marker whose delay has elapsed is activated.
     */
    public void updateActiveState(TriggerGeofence parent, Context ctx)
    {
        Log.d(TAG, "Updating active state of geofence marker");
        long time = System.currentTimeMillis();
        TriggerMemory triggerMemory = TriggerMemory.getInstance(ctx);
        ActiveTrigger activeTrigger = triggerMemory.getActiveGeoTrigger(studyId, parent._id, _id, false);
        // True whenever TriggerMemory already holds an active trigger for this marker, expired or
        // not; the expiry test follows inside.
        final boolean hasJustExpired = (activeTrigger != null);
        if (hasJustExpired)
        {
            // Expiry counts from the stored firedTime, not from dateSatisfied; an expiry of 0 or
            // less keeps the trigger active.
            boolean hasExpired = parent.expiry > 0 && activeTrigger.firedTime + (1000 *  parent.expiry) < time;
            if (hasExpired)
            {
                long expiryTimestamp = activeTrigger.firedTime + 1000 * parent.expiry;
                parent.logEventWithGeofence(ctx, "trigger_expire", expiryTimestamp, _id);
                triggerMemory.removeActiveGeoTrigger(activeTrigger, studyId);
                parent.broadcastStateChangeWithGeofence(ctx, Trigger.STATE_CHANGE_EXPIRING, _id);
            }
        }
        else if (dateSatisfied != 0 && dateSatisfied + (1000 * delay) < time)
        {
            // Activation happens only while lastSubmited is 0, so a marker with a recorded submit
            // is not activated again by this path.
            if (lastSubmited == 0)
            {
                Log.d(TAG, "Geofence Marker Activating with dateSatisfied = " + new Date(dateSatisfied).toString());
                activateIfNotExpired(parent, ctx, triggerMemory);
            }
        }
    }

    // Switch case for handling local state change when a geofence transition is detected.
    public void justSatisfied()
    {
        // Only dwell, enter and exit change state; recalc, exitPassive and any other subtype pass
        // through unchanged. A null subType throws NullPointerException.
        String subType = this.subType;
        switch (subType)
        {
            case "dwell":
            case "enter": {
                dateSatisfied = System.currentTimeMillis();
                break;
            }
            case "exit":
                long now = System.currentTimeMillis();
                // A dateSatisfied already in the past means the exit countdown has run out, so a
                // further transition is only logged.
                if (dateSatisfied != 0 && dateSatisfied < now)
                {
                    Log.d(TAG, "EDGECASE EDGECASE EDGECASE EDGECASE EDGECASE Weird event on exit geofence");
                }
                else if (dateSatisfied > System.currentTimeMillis())
                {
                    // A future dateSatisfied means the marker was counting down exitDuration and
                    // was re-entered (its fence was ENTER then), so progress resets and the next
                    // fence asks for DWELL again.
                    Log.d(TAG, "Exit hit ENTER     Date Satisfied = 0");
                    dateSatisfied = 0;
                    dwellSatisfied = false;
                }
                else if (dwellSatisfied)
                {
                    // Leaving after the dwell puts dateSatisfied in the future; for example,
                    // exitDuration 300 gives now + 300000 ms, and getNotifications and activation
                    // then add delay on top of that.
                    dateSatisfied = now + (1000 * exitDuration);
                    Log.d(TAG, "Exit hit EXIT    Date Satisfied = " + new Date(dateSatisfied).toString());
                }
                else
                {
                    Log.d(TAG, "Exit hit DWELL");
                    // The first transition seen by an exit marker is the dwell; recording it
                    // switches the next fence to EXIT.
                    dwellSatisfied = true;
                }
                break;
        }
    }

    /**
     * Returns a flag, not a time. It is true when the marker is not yet satisfied or its
     * dateSatisfied still lies ahead (an exit marker counting down), and false once dateSatisfied
     * has been reached.
     */
    public boolean nextPassiveFireTime()
    {
        boolean qualified = false;
        if (dateSatisfied != 0)
        {
            long now = System.currentTimeMillis();
            if (dateSatisfied > now)
            {
                qualified = true;
            }
        }
        else
        {
            qualified = true;
        }
        return qualified;
    }

    /**
     * True while the marker is past activation and still inside the passive window, all counted in
     * seconds, with 0 meaning no upper bound. For example, delay 60 and passiveExpiryDuration 600
     * make it true from dateSatisfied+60000 to dateSatisfied+660000 ms, both ends exclusive.
     */
    public boolean passivelyActiveNow(long passiveExpiryDuration)
    {
        long now = System.currentTimeMillis();
        return (dateSatisfied != 0)
                && (dateSatisfied + (1000 * delay) < now)
                && (passiveExpiryDuration == 0 || dateSatisfied + (1000 * delay) + (1000 * passiveExpiryDuration) > now);
    }
    /**
     * Activation time in epoch ms, or 0 when not satisfied; for an exit marker this can lie in the
     * future.
     */
    public long getPassiveActivationTimestamp()
    {
        long timestamp = 0;
        if (dateSatisfied != 0)
        {
            timestamp = dateSatisfied + (1000 * delay);
        }
        return timestamp;
    }
}
