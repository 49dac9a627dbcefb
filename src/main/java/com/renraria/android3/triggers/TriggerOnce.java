/*
 * Handles a trigger that fires once at activationDate, with optional reminders, expiry after a set
 * time or at a clock time, and an optional end date. ensureInitialized fills in activationDate
 * from start when it is 0, and getNotifications and updateActiveState then work from that date. A
 * missing end is treated as Long.MAX_VALUE, so no end check ever passes. lastOpened and
 * lastSubmited hold back reminders, expiry and end entries once the participant responds.
 */
package com.renraria.android3.triggers;

import android.content.Context;
import android.util.Log;

import com.renraria.android3.TriggerAdminService;
import com.renraria.android3.utilities.TriggerMemory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TriggerOnce extends Trigger implements Serializable {
    public long activationDate;
    /**
     * When true, a start date in the past is not replaced by now during initialisation.
     */
    public boolean isParticipantAction = false;

    @Override
    public List<TriggerAdminService.TriggerNotificationInfo> getNotifications(Context c) {
        List<TriggerAdminService.TriggerNotificationInfo> infos = new ArrayList<>();
        long now = System.currentTimeMillis();
        long endTS = end != null ? timestampFromDateString(end) : Long.MAX_VALUE;

        // fire event
        long aDate = this.activationDate;
        if (aDate > now) {
            infos.add(infoForTypeWithDate("fireTrigger", aDate));
        }

        // reminder events
        if (reminders != null && reminders.size() > 0) {
            for (int i = 0; i < reminders.size(); i++) {
                long fTime = reminders.get(i);
                long requestCode = this.activationDate + (fTime * 1000);
                // Reminders are kept only while the trigger has never been opened or submitted,
                // and only if they fall after now and before end.
                if (requestCode > now && requestCode < endTS && (lastOpened == 0 && lastSubmited==0)) {
                    infos.add(infoForRemindersWithDate(requestCode, i));
                }
            }
        } else if (this.reminder != 0) {
            long requestCode = this.activationDate + (this.reminder * 1000);
            if (requestCode > now && requestCode < endTS && (lastOpened == 0 && lastSubmited==0)) {
                infos.add(infoForTypeWithDate("remindTrigger", requestCode));
            }
        }

        // expire event
        if (this.expiry != 0) {
            long requestCode = this.activationDate + (this.expiry * 1000);
            // Expiry entries are dropped once a response is submitted.
            if (requestCode > now && requestCode < endTS && (lastSubmited==0)) {
                infos.add(infoForTypeWithDate("expireTrigger", requestCode));
            }
        }
        if (expirySettings != null && expirySettings.expireByTime) {
            // Only the hour and minute of this Calendar are used; other fields of the result,
            // seconds included, come from activationDate.
            Calendar activation = getThisTimeToday(expirySettings.expiryTime);
            Calendar today = Calendar.getInstance();
            today.setTimeInMillis(this.activationDate);
            int totaltime = today.get(Calendar.HOUR_OF_DAY) * 60 + today.get(Calendar.MINUTE);
            // Example: activation at 18:30 (1110 min) and expiry time 17:00 (1020 min) gives
            // expiry on the next day at 17:00; with activation at 16:00 it expires the same day.
            if (totaltime > activation.get(Calendar.HOUR_OF_DAY) * 60 + activation.get(Calendar.MINUTE)) {
                today.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH) + 1); // expiry time already passed on the activation day, so it expires the next day
            }
            today.set(Calendar.HOUR_OF_DAY, activation.get(Calendar.HOUR_OF_DAY));
            today.set(Calendar.MINUTE, activation.get(Calendar.MINUTE));
            long requestCode = today.getTimeInMillis();
            if (requestCode > now && requestCode < endTS && (lastSubmited==0)) {
                infos.add(infoForTypeWithDate("expireTrigger", requestCode));
            }
        }

        // An end entry is made only for a real end date and only while nothing has been submitted.
        if (endTS > now && endTS != Long.MAX_VALUE) {
            if (lastSubmited==0) {
                infos.add(infoForTypeWithDate("endTrigger", endTS));
            }
        }

        return infos;
    }

    @Override
    public void updateActiveState(Context c) {
        long now = System.currentTimeMillis();
        TriggerMemory memory = TriggerMemory.getInstance(c);
        ActiveTrigger activeTrigger = memory.getActiveTrigger(studyId, _id, false);
        boolean isActive = (activeTrigger != null);
        long endTS = end != null ? timestampFromDateString(end) : Long.MAX_VALUE;

        // The branches are exclusive, so a single call either ends, activates or expires the
        // trigger, never more than one.
        if (endTS < now) {
            if (isActive) {
                logExpiredResponse(c, endTS);
                logEvent(c, "trigger_end", endTS);
                deactivate(activeTrigger, memory);
                broadcastStateChange(c, "MW_notifyTriggerEnding");
            }
        } else if (!isActive && activationDate <= now && lastSubmited==0) {
            if (expiry > 0) {
                // Example: activationDate 10:00 with expiry 3600 is activated only until 11:00.
                if (activationDate + expiry * 1000 > now) {
                    activate(c, memory, activationDate);
                }
            } else {
                activate(c, memory, activationDate);
            }
        } else if (isActive && expiry > 0) {
            long expire = activationDate + expiry * 1000;
            Log.v("TriggerOnce", _id + " Expiry: " + expire + " Now: " + now + " Difference: " + (now - expire));

            if (expire < now) {
                logExpiredResponse(c, expire);
                logEvent(c, "trigger_expire", expire);
                deactivate(activeTrigger, memory);
                broadcastStateChange(c, "MW_notifyTriggerExpiring");
            }
        }
    }



    /*
     * the activation date if it is still ahead, otherwise -1
     */
    @Override
    public long nextPassiveFireTime() {
        long now = System.currentTimeMillis();
        if (activationDate > now)
            return activationDate;
        return -1;
    }

    /*
     * whether this trigger should be reported as active on first app launch without the user submitting a response
     */
    @Override
    public boolean passivelyActiveNow() {
        long now = System.currentTimeMillis();
        long startTS = timestampFromDateString(start);
        long endTS = end != null ? timestampFromDateString(end) : Long.MAX_VALUE;

        // Measures the expiry window from start, not from activationDate; with no expiry it is
        // active from start until end.
        if (startTS <= now) {
            if (expiry > 0) {
                if (startTS + expiry * 1000 > now) {
                    return true;
                }
            } else if (endTS > now) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void ensureInitialized(Context c, String studyId, String surveyId, boolean isTimeUse) {
        super.ensureInitialized(c, studyId, surveyId, isTimeUse);

        // Example: start yesterday and not a participant action gives activationDate now; a
        // participant action, or a start in the future, keeps the start date.
        if (activationDate == 0) {
            // if no activation date, we check do one based on start Date
            long now = System.currentTimeMillis();
            long startTS = timestampFromDateString(start);
            // we can't activate in the past if it's participant action
            // but if it's app activation, and it starts in the past, we activate now
            if (now > startTS && !isParticipantAction) {
                activationDate = now;
            } else {
                activationDate = startTS;
            }

        }
    }

    @Override
    public long getPassiveActivationTimestamp() {
        return activationDate;
    }

}
