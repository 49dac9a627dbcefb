/*
 * Schedules a study trigger that fires at random moments inside a daily clock window, on each day
 * from the start date to the end date. ensureInitialized builds the list of random date strings
 * once. updateRandomTimes drops times that have passed and adds more days, stopping once the list
 * reaches 150 entries. updateActiveState activates, expires or ends the trigger from the latest
 * pending time, and getNotifications turns the same list into fire, reminder, expiry and end
 * alarms up to midnight of the end date. The methods read randomTimes as oldest first, and they
 * compare it with the inherited lastOpened, lastSubmited, reminders and expiry values.
 */
package com.renraria.android3.triggers;

import android.content.Context;

import com.renraria.android3.TriggerAdminService;
import com.renraria.android3.utilities.TriggerMemory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;

public class TriggerRandom extends Trigger implements Serializable {

    // Public, as the other trigger fields: StudyMemory stores studies with Jackson, which skips
    // non-public fields, and a reloaded random trigger had no settings.
    public RandomSettings random;

    /**
     * Settings for each day: count is the number of random times in one window, and intervalsMin
     * is subtracted in milliseconds from each slot's length to narrow the random jitter.
     */
    public static class RandomSettings {
        public int count;
        public long intervalsMin;
    }

    /**
     * Scheduled fire times as date strings; it stays null until ensureInitialized or
     * updateRandomTimes creates it.
     */
    public List<String> randomTimes;


    /**
     * Length of the daily window in milliseconds; zero means it has not been computed yet.
     */
    private long startToEndInterval;


    /**
     * Builds alarms only up to midnightTonight, the last second of the end date; alerts later than
     * that are dropped.
     */
    public List<TriggerAdminService.TriggerNotificationInfo> getNotifications(Context context) {
        List<TriggerAdminService.TriggerNotificationInfo> infos = new ArrayList<>();
        long now = System.currentTimeMillis();
        long midnightTonight = getMidnightEndTime();
        String nextTrigger = nextRandomTimeAfterDate(now);
        if(nextTrigger != null) {
            infos.add(infoForTypeWithDate("fireTrigger", timestampFromDateString(nextTrigger)));
        }
        if(reminders != null && reminders.size() > 0) {
            for(int i=0; i<randomTimes.size(); i++) {
                long trigTime = timestampFromDateString(randomTimes.get(i));
                for(int j=0; j<reminders.size(); j++) {
                    // Reminder offsets are in seconds, so they are scaled to milliseconds before
                    // being added to the fire time.
                    long alertTime = trigTime + 1000 * reminders.get(j);
                    if(alertTime < now) continue;
                    // The user already opened the survey after this fire time and before the
                    // alert, so this reminder is not needed.
                    if(lastOpened != 0 && lastOpened > trigTime && lastOpened < alertTime) continue;
                    // An alert that falls after the next random time is skipped, because the next
                    // fire comes first.
                    if (i < randomTimes.size() - 1 && alertTime > timestampFromDateString(randomTimes.get(i + 1))) {
                        continue;
                    } else {
                        if(alertTime < midnightTonight) {
                            infos.add(infoForRemindersWithDate(alertTime, j));
                        }
                        // This break leaves only the loop over reminders, so each random time gets
                        // at most one reminder: the first offset that passes the checks above.
                        break;
                    }
                }
            }

        } else if(reminder > 0) {
            for(int i=0; i<randomTimes.size(); i++) {
                long trigTime = timestampFromDateString(randomTimes.get(i));
                long alertTime = trigTime + 1000 * reminder;
                if(alertTime < now) continue;
                if(lastOpened != 0 && lastOpened > trigTime && lastOpened < alertTime) continue;
                if (i < randomTimes.size() - 1 && alertTime > timestampFromDateString(randomTimes.get(i + 1))) {
                    continue;
                } else {
                    if(alertTime < midnightTonight) {
                        infos.add(infoForTypeWithDate("remindTrigger", alertTime));
                    }
                    // Here the break leaves the only loop, so a single reminder is scheduled for
                    // the first random time that qualifies, not one for every time.
                    break;
                }
            }
        }
        if(expiry > 0) {
            for(int i=0; i<randomTimes.size(); i++) {
                long trigTime = timestampFromDateString(randomTimes.get(i));
                long alertTime = trigTime + 1000 * expiry;
                if(alertTime < now) continue;
                // A submission made between the fire and the expiry means there is nothing left to
                // expire.
                if(lastSubmited != 0 && lastSubmited > trigTime && lastSubmited < alertTime) continue;
                if (i < randomTimes.size() - 1 && alertTime > timestampFromDateString(randomTimes.get(i + 1))) {
                    continue;
                } else {
                    if(alertTime < midnightTonight) {
                        infos.add(infoForTypeWithDate("expireTrigger", alertTime));
                    }
                    // As with the single reminder, only one expiry alarm is scheduled.
                    break;
                }

            }
        }
        if(midnightTonight > now) {
            infos.add(infoForTypeWithDate("endTrigger", midnightTonight));
        }
        return infos;
    }

    /**
     * Refreshes the schedule first, so the pending time below is read from a pruned and extended
     * list.
     */
    public void updateActiveState(Context context) {
        updateRandomTimes();
        long now = System.currentTimeMillis();
        long midnightEnd = getMidnightEndTime();
        TriggerMemory memory = TriggerMemory.getInstance(context);
        ActiveTrigger activeTrigger = memory.getActiveTrigger(studyId, _id, false);
        boolean isActivated = activeTrigger != null;

        // Once midnight of the end date has passed, an active trigger is ended and the method
        // returns without looking at any random times.
        if (midnightEnd < now) {
            if (isActivated) {
                logEvent(context, "trigger_end", midnightEnd);
                deactivate(activeTrigger, memory);
                broadcastStateChange(context, "MW_notifyTriggerEnding");
            }
            return;
        }
        // The pending time is the latest past time after the last submission; -1 means there is
        // none.
        String mostRecentTimeString = mostRecentRandomTime();
        long mostRecentTime = mostRecentTimeString == null ? -1 : timestampFromDateString(mostRecentTimeString);

        if(isActivated) {
            if(expiry > 0) {
                long expiration = activeTrigger.firedTime + (expiry * 1000);
                boolean shouldExpire = expiration < now;
                // A newer random time fired before the old one expired, so there is no expiry
                // notice; the code below swaps the activation to the newer time without a
                // broadcast.
                if(mostRecentTime != -1 && mostRecentTime > activeTrigger.firedTime && mostRecentTime < expiration) {
                    shouldExpire = false;
                }
                if(shouldExpire) {
                    logEvent(context, "trigger_expire", expiration);
                    deactivate(activeTrigger, memory);
                    broadcastStateChange(context, "MW_notifyTriggerExpiring");
                    isActivated = false;
                }
            }
            if(isActivated && (mostRecentTime == -1 || activeTrigger.firedTime < mostRecentTime)) {
                deactivate(activeTrigger, memory);
                isActivated = false;
            }
        }
        if(!isActivated && mostRecentTime != -1) {
            // Activates only while the pending time is inside its expiry window; an expiry of 0
            // never expires.
            if (expiry == 0 || ((expiry * 1000) + mostRecentTime) > now) {
                activate(context, memory, mostRecentTime);
            }
        }
    }

    public void ensureInitialized(Context context, String studyId, String surveyId, boolean isTimeUse) {
        super.ensureInitialized(context, studyId, surveyId, isTimeUse);
        // Times are generated only once. Later growth goes through updateRandomTimes, which needs
        // startToEndInterval, which is set here and recomputed there when it was not restored.
        if(randomTimes == null) {
            startToEndInterval = dailyWindowLength();

            setupRandomTimes();
        }
    }

    /**
     * Returns the end date at 23:59:59 local time; the milliseconds of the end timestamp are not
     * cleared.
     */
    long getMidnightEndTime() {
        long endTimestamp = timestampFromDateString(end);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(endTimestamp);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        return cal.getTimeInMillis();
    }

    private void setupRandomTimes() {
        randomTimes = new ArrayList<>();

        Calendar startDate = nextRelevantStartTime();
        long endTimestamp = timestampFromDateString(end);
        if(startDate != null) {
            // The 150 check runs before each day is added, so the last day can push the list past
            // 150.
            while (startDate.getTimeInMillis() < endTimestamp && randomTimes.size() < 150) {
                List<String> todayTimes = getTimesForDayWithStartTime(startDate);
                randomTimes.addAll(todayTimes);
                startDate.add(Calendar.DATE, 1);
            }
        }
    }

    /**
     * Returns the start date if it is still ahead. Within the date range it returns today's start
     * clock time while today's end clock time is still ahead, even if that start time has passed.
     * Otherwise it returns tomorrow's start time, or null once that is past the end.
     */
    private Calendar nextRelevantStartTime() {
        Calendar retVal = Calendar.getInstance();
        long now = System.currentTimeMillis();
        long startTimestamp = timestampFromDateString(start);
        long endTimestamp = timestampFromDateString(end);
        if (startTimestamp > now) {
            retVal.setTimeInMillis(startTimestamp);
            return retVal;
        } else if (endTimestamp > now) {
            Calendar todayStart = getThisTimeTodayFromDate(start);
            if(getThisTimeTodayFromDate(end).getTimeInMillis() > now) {
                retVal.setTimeInMillis(todayStart.getTimeInMillis());
                return retVal;
            } else {
                todayStart.add(Calendar.DATE, 1);
                if(todayStart.getTimeInMillis() < endTimestamp){
                    retVal.setTimeInMillis(todayStart.getTimeInMillis());
                    return retVal;
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Gives the day after dateString at the start's hour and minute, with seconds and milliseconds
     * set to zero. It returns the start itself while the start is still ahead, and null once the
     * end has passed or the result would reach the end.
     */
    private Calendar nextStartTimeAfterDate(String dateString) {
        long now = System.currentTimeMillis();
        long endTimestamp = timestampFromDateString(end);
        Calendar retVal = Calendar.getInstance();
        retVal.setTimeInMillis(timestampFromDateString(dateString));

        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(timestampFromDateString(start));
        if (retVal.getTimeInMillis() > endTimestamp || endTimestamp < now) {
            return null;
        } else if (startCal.getTimeInMillis() > now) {
            return startCal;
        } else {
            retVal.set(Calendar.HOUR_OF_DAY, startCal.get(Calendar.HOUR_OF_DAY));
            retVal.set(Calendar.MINUTE, startCal.get(Calendar.MINUTE));
            retVal.set(Calendar.SECOND, 0);
            retVal.set(Calendar.MILLISECOND, 0);
            retVal.add(Calendar.DATE, 1);
        }
        if(retVal.getTimeInMillis() >= endTimestamp){
            return null;
        } else {
            return retVal;
        }
    }

    /**
     * Moves the clock time of dateString onto today's date.
     */
    private Calendar getThisTimeTodayFromDate(String dateString) {
        Calendar retVal = Calendar.getInstance();
        Calendar hourMinCal = Calendar.getInstance();
        hourMinCal.setTimeInMillis(timestampFromDateString(dateString));

        int year = retVal.get(Calendar.YEAR);
        int month = retVal.get(Calendar.MONTH);
        int date = retVal.get(Calendar.DATE);
        hourMinCal.set(Calendar.YEAR, year);
        hourMinCal.set(Calendar.MONTH, month);
        hourMinCal.set(Calendar.DATE, date);
        return hourMinCal;
    }

    /**
     * Splits the window into count equal slots. One shared offset moves all slots together, and
     * each time gets its own jitter of up to unit minus intervalsMin. Example: an 8h window with
     * count 4 gives 2h slots; with intervalsMin 30 min the range is 90 min. An offset of 1h30 puts
     * i=3 at 7h30 to 9h, and a value of 8h30 wraps to 0h30. random.count must be nonzero, or the
     * division throws ArithmeticException.
     */
    private List<String> getTimesForDayWithStartTime(Calendar startDate) {
        List<String> timings = new ArrayList<>();
        long dayEnd = startDate.getTimeInMillis() + startToEndInterval;
        long dayStart = startDate.getTimeInMillis();
        long unit = startToEndInterval / random.count;
        long range = unit - random.intervalsMin;
        long offset = randomZeroTo(unit);
        for(int i=0; i<random.count; i++) {
            long nextTried = i*unit + dayStart + offset + randomZeroTo(range);
            if(nextTried > dayEnd) {
                // wraps past the end of the window back to its start
                timings.add(0, dateStringFromTimestamp(nextTried - startToEndInterval));
            } else {
                timings.add(dateStringFromTimestamp(nextTried));
            }
        }
        return timings;
    }

    /**
     * Uniform in [0, l) because nextFloat is in [0, 1); the float keeps 24 bits, so large spans
     * are sampled in coarse steps.
     */
    private long randomZeroTo(long l) {
        Random rand = new Random();
        return (long)(rand.nextFloat() * l);
    }

    private long dailyWindowLength() {
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();

        startDate.setTimeInMillis(timestampFromDateString(start));
        endDate.setTimeInMillis(timestampFromDateString(end));
        // Only the time of day from start is kept, so the result is the daily window length
        // between the start and end clock times. Example: start 09:00 and end 17:00 give 8h.
        startDate.set(Calendar.YEAR, endDate.get(Calendar.YEAR));
        startDate.set(Calendar.MONTH, endDate.get(Calendar.MONTH));
        startDate.set(Calendar.DATE, endDate.get(Calendar.DATE));
        return endDate.getTimeInMillis() - startDate.getTimeInMillis();
    }







    /**
     * Runs cleanOutOldTimes first, so the last entry reflects the pruned list.
     */
    void updateRandomTimes() {
        cleanOutOldTimes();
        // A zero here means the window length was never set in this instance, for example after
        // reloading, so it is computed again before any days are generated.
        if(startToEndInterval == 0) {
            startToEndInterval = dailyWindowLength();
        }
        long midnightEnd = timestampFromDateString(end);
        if(randomTimes == null) {
            randomTimes = new ArrayList<>();
        }
        // An empty list is never extended here; only a list with some times and fewer than 150
        // grows.
        if(randomTimes.size() < 150 && randomTimes.size() > 0) {
            String last = randomTimes.get(randomTimes.size()-1);
            // New days are added only when the last time lies more than one window before the end,
            // which leaves room for at least one more day.
            if(timestampFromDateString(last) < timestampFromDateString(end) - startToEndInterval) {
                Calendar startDate = nextStartTimeAfterDate(last);
                if(startDate == null) return;
                while(startDate.getTimeInMillis() < midnightEnd && randomTimes.size() < 150){
                    List<String> todayTimes = getTimesForDayWithStartTime(startDate);
                    randomTimes.addAll(todayTimes);
                    startDate.add(Calendar.DATE, 1);
                }
            }
        }
    }

    /**
     * Scans from the newest entry backwards and returns the first time that is already past and
     * later than the last submission; it returns null if there is none.
     */
    private String mostRecentRandomTime() {
        long now = System.currentTimeMillis();
        ListIterator<String> iterator = randomTimes.listIterator(randomTimes.size());
        while(iterator.hasPrevious()) {
            String previous = iterator.previous();
            long previousTimestamp = timestampFromDateString(previous);
            if(previousTimestamp < now && (lastSubmited == 0 || previousTimestamp > lastSubmited)) {
                return previous;
            }
        }
        return null;
    }

    private String nextRandomTimeAfterDate(long timestamp) {
        for(String time: randomTimes) {
            if(timestampFromDateString(time) > timestamp) {
                return time;
            }
        }
        return null;
    }

    void cleanOutOldTimes() {
        if(randomTimes != null && randomTimes.size() > 0) {
            String latest = mostRecentRandomTime();
            if(latest != null) {
                int index = randomTimes.indexOf(latest);
                // Keeps the pending time and everything after it; subList returns a view backed by
                // the old list. When no pending time exists, for example right after a submission,
                // nothing is trimmed.
                if(index > 0) {
                    randomTimes = randomTimes.subList(index, randomTimes.size());
                }
            }
        }
    }


    /**
     * Returns the start while it is still ahead, and -1 after midnight of the end date or when no
     * future random time remains.
     */
    public long nextPassiveFireTime() {
        long now = System.currentTimeMillis();
        long startTimestamp = timestampFromDateString(start);
        long endTimestamp = getMidnightEndTime();
        if(startTimestamp > now) {
            return startTimestamp;
        } else if(endTimestamp < now) {
            return -1;
        } else {
            for(String dateString: randomTimes) {
                long time = timestampFromDateString(dateString);
                if(time > now) return time;
            }
        }
        return -1;
    }

    /**
     * True when some random time has passed, has not been submitted, and is still inside its
     * expiry window; the schedule is refreshed first.
     */
    public boolean passivelyActiveNow() {
        long now = System.currentTimeMillis();
        long startTimestamp = timestampFromDateString(start);
        long endTimestamp = getMidnightEndTime();
        if(startTimestamp <= now && endTimestamp >= now) {
            updateRandomTimes();
            for(String dateString: randomTimes) {
                long time = timestampFromDateString(dateString);
                if(time < now && (lastSubmited == 0 || time > lastSubmited)
                        && (expiry == 0 || (time + (expiry * 1000) > now))) return true;
            }
        }
        return false;
    }

    /**
     * Passes on whatever timestampFromDateString returns for the pending time, including when
     * mostRecentRandomTime finds none.
     */
    public long getPassiveActivationTimestamp() {
        return timestampFromDateString(mostRecentRandomTime());
    }
}
