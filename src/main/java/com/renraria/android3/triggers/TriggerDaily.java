/*
 * Works out when a trigger that repeats every few days, from its start date until its end date,
 * fires, reminds, expires and ends, and whether it is active now. Occurrences are found by
 * stepping a Calendar from the start in steps of frequency days (one day when frequency is 0).
 * nextFireDateWithOffsetAfterDate gives the next occurrence after a time, and lastFireDate gives
 * the latest one already passed. getNotifications turns these into notification entries, and
 * updateActiveState uses lastFireDate to swap the stored active entry to the newest occurrence.
 * lastOpened and lastSubmited move reminders and expiry on to the following cycle.
 */
package com.renraria.android3.triggers;

import android.content.Context;
import android.util.Log;

import com.renraria.android3.TriggerAdminService;
import com.renraria.android3.utilities.TriggerMemory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TriggerDaily extends Trigger implements Serializable {

    public List<String> fireTimes;

    // Public, as the other trigger fields: StudyMemory's Jackson storage skips non-public fields,
    // and a daily trigger read back from it repeated every day.
    public int frequency;

    @Override
    public List<TriggerAdminService.TriggerNotificationInfo> getNotifications(Context c) {
        List<TriggerAdminService.TriggerNotificationInfo> infos = new ArrayList<>();
        long now = System.currentTimeMillis();

        // Next occurrence strictly after now, or -1 if none falls before end; expiry, reminder and
        // reminders entries are seconds, so each is multiplied by 1000 before being added to these
        // millisecond times.
        long og_requestCode = nextFireDateWithOffsetAfterDate(0, now);
        long og_nextExpireDate;
        if(expiry > 0) {
            long expire_offset = expiry * 1000;
             og_nextExpireDate = nextFireDateWithOffsetAfterDate(expire_offset, now);
        } else {
             og_nextExpireDate = -1;
        }
        long requestCode = og_requestCode;

        long nextReminderDate;
        long nextExpireDate = og_nextExpireDate;
        long nextFireDate;

        // Latest occurrence already passed, or -1 when none exists or a response was submitted
        // after it.
        long lastFireDate = lastFireDate();
        Log.d("TRIGGER_DAILY", "Next Fire Date: " + new Date((og_requestCode)));


        // Only the last entry of reminders is used to find the next reminder instant; the rest are
        // handled later when entries are built.
        if (reminders != null && reminders.size() > 0) {
            long offset = reminders.get(reminders.size() - 1) * 1000;
            nextReminderDate = nextFireDateWithOffsetAfterDate(offset, now);
        } else if (reminder > 0) {
            long offset = reminder * 1000;
            nextReminderDate = nextFireDateWithOffsetAfterDate(offset, now);
        } else {
            nextReminderDate = -1;
        }

        if (nextReminderDate != -1) {
            // When the next reminder comes before the next fire, the reminder belongs to the
            // current cycle, so requestCode becomes the last fire date and reminder offsets are
            // measured from it.
            if (og_requestCode != -1 && og_requestCode < nextReminderDate) {
                nextFireDate = og_requestCode;
            } else {
                nextFireDate = og_requestCode;
                requestCode = lastFireDate;
            }

            // Opened inside the current cycle before its reminder: reminders are pushed to the
            // next cycle by searching for the offset occurrence after nextReminderDate.
            if (lastOpened != 0 && lastOpened > requestCode && lastOpened < nextReminderDate) {
                if (reminders != null && reminders.size() > 0) {
                    for (int i = 0; i < reminders.size(); i++) {
                        long offset = reminders.get(i) * 1000;

                        String debug = "2Fire OG NextReminderDate: " + nextReminderDate + " Next Reminder Date: " + new Date(nextReminderDate);
                        Log.d("TRIGGER_DAILY", debug);
                        // Example with daily frequency, start 09:00 and offset 3600 s: if
                        // nextReminderDate is today 10:00, this returns tomorrow 10:00.
                        nextReminderDate = nextFireDateWithOffsetAfterDate(offset, nextReminderDate);
                        debug = "2Fire Date for this Reminder: " + new Date((requestCode)) + " Next Reminder Date: " + new Date(nextReminderDate);
                        Log.d("TRIGGER_DAILY", debug);
                        if (nextReminderDate > now && nextReminderDate != -1) {
                            infos.add(infoForRemindersWithDate(nextReminderDate, i));
                        }
                    }
                } else {
                    long offset = reminder * 1000;
                    long theNextReminderDate = nextFireDateWithOffsetAfterDate(offset, nextReminderDate);
                    String debug = "2Fire Date for this Regular Reminder: " + new Date((requestCode)) + " Next Reminder Date: " + new Date(theNextReminderDate);
                    Log.d("TRIGGER_DAILY", debug);
                    if (theNextReminderDate != -1) {
                        infos.add(infoForTypeWithDate("remindTrigger", theNextReminderDate));
                    }
                }
            } else {

                if (reminders != null && reminders.size() > 0) {
                    for (int i = 0; i < reminders.size(); i++) {
                        long offset = reminders.get(i) * 1000;
                        // Reminder for the cycle that began at requestCode, taken as the first
                        // offset occurrence after it; past ones are dropped by the check below.
                        long aReminderDate = nextFireDateWithOffsetAfterDate(offset, requestCode);

                        if (aReminderDate > now) {
                            String debug = "Fire Date for this Reminder: " + new Date((requestCode)) + " Next Reminder Date: " + new Date (aReminderDate);
                            Log.d("TRIGGER_DAILY", debug);
                            infos.add(infoForRemindersWithDate(aReminderDate, i));
                        }
                    }
                } else {
                    String debug = "Fire Date for this Regular Reminder: " + new Date((requestCode)) + " Next Reminder Date: " + new Date(nextReminderDate);
                    Log.d("TRIGGER_DAILY", debug);
                    infos.add(infoForTypeWithDate("remindTrigger", nextReminderDate));

                }
            }
        } else {
            // means there's no reminders setup
            nextFireDate = requestCode;

        }

        // expiration
        if (nextExpireDate != -1) {
            // The expiry is tied to the upcoming fire if that comes first, otherwise to the
            // occurrence already passed.
            if (nextFireDate != -1 && nextFireDate < nextExpireDate) {
                requestCode = nextFireDate;
            } else {
                requestCode = lastFireDate;
            }
            // if there was a submission and if it's after fire date but before we expire, we schedule an expire for this trigger after it submits
            if (lastSubmited != 0 && lastSubmited > requestCode && lastSubmited < nextExpireDate) {
                long offset = expiry * 1000;
                long theNextExpireDate = nextFireDateWithOffsetAfterDate(offset, nextExpireDate);
                // trigger was submited
                if (theNextExpireDate != -1) {
                    infos.add(infoForTypeWithDate("expireTrigger", theNextExpireDate));
                }

            } else {
                infos.add(infoForTypeWithDate("expireTrigger", nextExpireDate));
            }
        }
        if (nextFireDate != -1) {
            infos.add(infoForTypeWithDate("fireTrigger", nextFireDate));
        }
        // end event
        long endTS = timestampFromDateString(end);

        // No end entry once end is in the past.
        if (endTS > now) {
            infos.add(infoForTypeWithDate("endTrigger", endTS));
        }
        return infos;
    } // end GetNotifications

    @Override
    public void updateActiveState(Context c) {
        // Order matters: ending first, then expiry of the stored entry, then replacement by a
        // newer occurrence, then activation.
        long now = System.currentTimeMillis();
        long endTS = timestampFromDateString(end);

        TriggerMemory memory = TriggerMemory.getInstance(c);
        ActiveTrigger activeTrigger = memory.getActiveTrigger(studyId, _id, false);
        boolean isActive = (activeTrigger != null);
        // lastFireDate is -1 after a submission, so a submitted occurrence is not activated again.
        long expiration = lastFireDate();

        if (endTS < now) {
            if (isActive) {
                logEvent(c, "trigger_end", endTS);
                deactivate(activeTrigger, memory);
                broadcastStateChange(c, "MW_notifyTriggerEnding");
            }
            return;
        }

        if (isActive && expiry > 0) {
            // Expiry is measured from when the stored entry fired, not from the newest occurrence.
            long expire = activeTrigger.firedTime + expiry * 1000;

            if (expire < now) {
                logEvent(c, "trigger_expire", expire);
                deactivate(activeTrigger, memory);
                isActive = false;
                broadcastStateChange(c, "MW_notifyTriggerExpiring");
            }
        }

        // A newer occurrence has passed since the stored entry fired, so the old one is dropped
        // and the newer one activated below.
        if (isActive && expiration > activeTrigger.firedTime) {
            // replace the trigger with the newly activated one
            deactivate(activeTrigger, memory);
            isActive = false;
        }

        if (!isActive && (expiration) > 0) {
            // Activates only while the occurrence is still inside its expiry window, or always
            // when expiry is 0.
            if ((expiry == 0 || (expiration + expiry * 1000) > now)) {
                activate(c, memory, expiration);
            }
        }
    }

    @Override
    public long getPassiveActivationTimestamp() {
        return lastFireDate();
    }

    @Override
    public long nextPassiveFireTime() {
        long now = System.currentTimeMillis();
        long startTS = timestampFromDateString(start);
        long endTS = timestampFromDateString(end);

        // Before start the first occurrence is the start itself; after end there is none.
        if (startTS > now)
            return startTS;
        if (endTS < now)
            return -1;

        return (nextFireDateWithOffsetAfterDate(0, now));
    }

    /*
     * whether this trigger should be reported as active on first app launch without the user submitting a response
     */
    @Override
    public boolean passivelyActiveNow() {
        long now = System.currentTimeMillis();
        long startTS = timestampFromDateString(start);
        long endTS = timestampFromDateString(end);

        // only within the start and end dates
        if (startTS <= now && endTS >= now) {
            long lastFireTS = lastFireDate();
            long expireTS = 0;

            // -1 covers no passed occurrence and a submission after the latest one.
            if (lastFireTS == -1)
                return false;

            if (expiry != 0) {
                expireTS = lastFireTS + (1000 * expiry);
                if (expireTS > now) {
                    return true;
                }
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Returns the first of start plus reminderOffset, plus k times repeatDays days, that is after
     * afterDate and before end, or -1. Example: start day 1 09:00, frequency 2, offset 3600000,
     * afterDate day 4 08:00 gives day 1 10:00, day 3 10:00, then day 5 10:00, returned if before
     * end.
     */
    private long nextFireDateWithOffsetAfterDate(long reminderOffset, long afterDate) {
        if (start == null || end == null)
            return -1;

        long restartDate = timestampFromDateString(start) + reminderOffset;

        Calendar nextDate = Calendar.getInstance();
        nextDate.setTimeInMillis(restartDate);
        int repeatDays = frequency != 0 ? frequency : 1; // make sure it doesn't repeat forever

        long endTimestamp = timestampFromDateString(end);

        // Calendar.add on DATE keeps the local clock time across daylight saving changes, unlike
        // adding fixed milliseconds.
        while (nextDate.getTimeInMillis() <= afterDate && nextDate.getTimeInMillis() < endTimestamp) {
            nextDate.add(Calendar.DATE, repeatDays);
        }


        // the stepped date may end up at or past the end timestamp
        // if that's the case I don't want to return a ending timestamp, but -1
        long theresult = nextDate.getTimeInMillis();
        long result = (theresult > afterDate && theresult < endTimestamp) ? theresult : -1;

        return result;
    }

    /**
     * Steps from start until reaching now or end, then steps back one period if it overshot now.
     * Example: start Monday 09:00, daily, now Wednesday 10:00: the loop stops Thursday 09:00, so
     * Wednesday 09:00 is taken.
     */
    private long lastFireDate() {
        long now = System.currentTimeMillis();

        if (start == null || end == null)
            return -1;

        long restartDate = timestampFromDateString(start);

        long endTimestamp = timestampFromDateString(end);

        Calendar nextDate = Calendar.getInstance();
        nextDate.setTimeInMillis(restartDate);

        int repeatDays = frequency != 0 ? frequency : 1; // make sure it doesn't repeat forever
        while (nextDate.getTimeInMillis() < now && nextDate.getTimeInMillis() < endTimestamp) {
            nextDate.add(Calendar.DATE, repeatDays);
        }
        // No step back when the loop stopped because of end or landed exactly on now; the bounds
        // check below then returns -1.
        if(nextDate.getTimeInMillis() > now) {
            nextDate.add(Calendar.DATE, -repeatDays);

            // no last fire date if a response was submitted after it
            if(lastSubmited > 0 && nextDate.getTimeInMillis() < lastSubmited) {
                return -1;
            }
        }

        long target = nextDate.getTimeInMillis();
        // make sure we didn't step out of bounds
        if (target >= restartDate && target < now && target < endTimestamp) {
            return target;
        }

        return -1;
    }
}
