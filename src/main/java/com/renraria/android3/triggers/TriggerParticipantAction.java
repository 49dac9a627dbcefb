/*
 * Turns a participant's past survey answers into concrete one-off triggers. getOnceTriggers
 * collects the answers whose study, survey or question ids the action and timing reference, drops
 * those older than the trigger's last update unless past answers may be used, keeps those the
 * action accepts, and caps them per limit options. It then numbers each kept answer from 1 and
 * builds an interval series, follow-up surveys after repeated non-response, or a single delayed,
 * specific-time or organic trigger for it, skipping instances already answered. ensureInitialized
 * and updateActiveState recompute that list on every call, and updateActiveState keeps one
 * ActiveTrigger in TriggerMemory while the list is non-empty.
 */
package com.renraria.android3.triggers;

import android.content.Context;
import android.util.Log;

import com.renraria.android3.TriggerAdminService;
import com.renraria.android3.db.ExpiredResponse;
import com.renraria.android3.db.PastResponse;
import com.renraria.android3.utilities.TriggerMemory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Never fires on its own schedule: every firing comes from the TriggerOnce objects generated from
 * answers, and the passive overrides at the end report nothing.
 */
public class TriggerParticipantAction extends Trigger implements Serializable {
    private static final String TAG = TriggerParticipantAction.class.getSimpleName();
    public LimitOptionSettings limitOptions;
    public Action action;
    public ParticipantActionTiming timing;

    /**
     * Largest activationDate seen among the generated once triggers during ensureInitialized;
     * starts at 0 and is only ever raised.
     */
    private long activationDate;

    @Override
    public List<TriggerAdminService.TriggerNotificationInfo> getNotifications(Context context) {
        // Always empty, because notifications for this trigger come from its generated once
        // triggers rather than from the trigger itself.
        List<TriggerAdminService.TriggerNotificationInfo> result = new ArrayList<TriggerAdminService.TriggerNotificationInfo>();
        return result;
    }

    /**
     * Recomputes the whole list from stored answers each time, so the result depends on the
     * current clock and database contents; nothing is cached between calls.
     */
    public List<TriggerOnce> getOnceTriggers(Context context) {
        long currentTimestamp = Calendar.getInstance().getTimeInMillis();
        HashMap<String, List<String>> referenceIds = getReferenceIdsForTrigger();
        // Expired records for this trigger are used only by the interval non-response check below.
        List<ExpiredResponse> allExpiredResponses = getExpiredResponsesForTriggerId(context, _id);
        // Answers already tagged with this trigger's id; used to skip trigger instances the
        // participant has already completed.
        List<PastResponse> triggerPastResponses = getPastResponsesForThisTrigger(context, _id);
        // Answers are fetched by every referenced id, including ids from an organic time question
        // or an interval stop condition, so those extra answers are also candidates for the action
        // check.
        HashMap<String,List<PastResponse>> pastResponses = getPastResponsesFromIds(context,referenceIds);
        List<PastResponse> allPastResponsesFromHash = getPastResponsesFromHash(pastResponses);
        List<TriggerOnce> allOnceTriggers = new ArrayList<TriggerOnce>();
        List<TriggerOnce> onceTriggersThatCanStillBeActive = new ArrayList<>();
        List<PastResponse> allPastResponsesFiltered = filterPastResponsesBasedOnUsePastResponses(allPastResponsesFromHash);
        List<PastResponse> triggerPastResponsesFiltered = new ArrayList<>();
        // The filter can hand back its input list unchanged when limitOptions is null, so results
        // are placed in fresh lists here.
        triggerPastResponsesFiltered.addAll(filterPastResponsesBasedOnUsePastResponses(triggerPastResponses));
        List<ExpiredResponse> allExpiredResponsesFiltered = new ArrayList<>();
        allExpiredResponsesFiltered.addAll(filterExpiredResponsesBasedOnUsePastResponses(allExpiredResponses));
        // Each of these early exits returns the empty list, which makes updateActiveState remove
        // any active trigger.
        if (allPastResponsesFiltered.size() == 0) return allOnceTriggers;

        // The action decides which fetched answers count as participant actions; only those
        // produce triggers.
        List<PastResponse> pastResponsesAll = action.findResponsesThatSatisfyActions(allPastResponsesFiltered);
        if (pastResponsesAll.size() == 0) return allOnceTriggers;
        List<PastResponse> pastResponsesAllFiltered = filterPastResponsesBasedOnLimitOptions(pastResponsesAll);
        if (pastResponsesAllFiltered.size() == 0) return allOnceTriggers;

        // The index is the 1-based position in the filtered list and becomes the triggerIndex
        // inside generated ids and the lookups for answered instances. For example, the third kept
        // answer yields ids ending in "3" or "3-0". A change in filtering or order shifts these
        // indexes, so earlier answers would no longer line up with the instances they completed.
        int index = 1;
        for (PastResponse pr : pastResponsesAllFiltered) {
            long timeStamp = pr.surveyAnswerTimestamp;
            if (timing.type.equals("interval")) {
                // Once non-response expiry is reached for an interval series, no further interval
                // instances are generated. Follow-up surveys anchored at the original answer's
                // time are produced instead, but only when activateSurveys is enabled and lists at
                // least one survey.
                if (checkExpiryDueToNonResponse(allExpiredResponsesFiltered, index)) {
                    if (expirySettings.activateSurveys != null && expirySettings.activateSurveys.enabled && expirySettings.activateSurveys.surveyIds.size() > 0) {
                        if (timeStamp > 0)
                            allOnceTriggers.addAll(generateOnExpirySurveys(timeStamp, triggerPastResponsesFiltered, index));
                    }
                } else {
                    allOnceTriggers.addAll(generateIntervalTriggers(timeStamp, allPastResponsesFiltered, triggerPastResponsesFiltered, index));
                }
            } else {
                // Non-interval timings produce one trigger per answer, skipped as soon as any
                // answer recorded for this trigger carries the same index.
                if (!checkTriggerExists(_id, index, triggerPastResponsesFiltered)) {
                    allOnceTriggers.addAll(generateNonIntervalTriggers(timeStamp, allPastResponsesFiltered, index));
                }
            }
            index++;
        }
        // Anything whose end has already passed is dropped. Open-ended triggers are given an end
        // five years after their start, so they normally stay in the list.
        for (TriggerOnce triggerOnce : allOnceTriggers) {
            long end = timestampFromDateString(triggerOnce.end);
            if (end > currentTimestamp)
                onceTriggersThatCanStillBeActive.add(triggerOnce);
        }
        return onceTriggersThatCanStillBeActive;
    }

    /**
     * Returns 0 for an empty list, and 0 also serves as "not yet set". With starts at 300 and 200,
     * the result is 200.
     */
    private long getEarliestFireTime(List<TriggerOnce> onceTriggersThatCanStillBeActive) {
        long result = 0;

        for (TriggerOnce triggerOnce: onceTriggersThatCanStillBeActive) {
            long start = timestampFromDateString(triggerOnce.start);

            if (result == 0 || start < result) result = start;
        }

        return result;
    }

    /**
     * Concatenates the study, survey and question groups in that fixed order, with no
     * de-duplication. An answer present in two groups therefore appears twice, and each copy
     * receives its own index later.
     */
    private List<PastResponse> getPastResponsesFromHash(HashMap<String, List<PastResponse>> pastResponses) {
        List<PastResponse> result = new ArrayList<>();
        List<PastResponse> pastResponsesStudyIds = pastResponses.get("studyIds");
        List<PastResponse> pastResponsesSurveyIds = pastResponses.get("surveyIds");
        List<PastResponse> pastResponsesQuestionIds = pastResponses.get("questionIds");

        if (pastResponsesStudyIds != null && pastResponsesStudyIds.size() > 0) {
            result.addAll(pastResponsesStudyIds);
        }
        if (pastResponsesSurveyIds != null && pastResponsesSurveyIds.size() > 0) {
            result.addAll(pastResponsesSurveyIds);
        }
        if (pastResponsesQuestionIds != null && pastResponsesQuestionIds.size() > 0) {
            result.addAll(pastResponsesQuestionIds);
        }

        return result;
    }

    /**
     * With the "total" filter, every expired record of the trigger counts, whatever its index. For
     * example, a count of 3 with three expired records returns true. "consecutive" looks only at
     * this index's records. Any other filter value returns false.
     */
    private boolean checkExpiryDueToNonResponse(List<ExpiredResponse> triggerExpiredObjs, int index) {
        if (timing.type.equals("interval")
                && expirySettings != null
                && expirySettings.expireIfNoResponse
                && expirySettings.noResponseOption != null) {
            if (expirySettings.noResponseOption.count > 0) {
                if (expirySettings.noResponseOption.countFilter.toLowerCase().equals("total")) {
                    return triggerExpiredObjs.size() >= expirySettings.noResponseOption.count;
                }
                if (expirySettings.noResponseOption.countFilter.toLowerCase().equals("consecutive")) {
                    List<ExpiredResponse> triggerExpiredObjsForThisIndex = new ArrayList<>();
                    // Sorting by instance index lets consecutive runs be found by comparing
                    // neighbours.
                    Comparator<ExpiredResponse> comparator = (ExpiredResponse r1, ExpiredResponse r2) -> Integer.compare(r1.triggerInstanceIndex, r2.triggerInstanceIndex);
                    for (ExpiredResponse expiredResponse : triggerExpiredObjs) {
                        if (expiredResponse.triggerIndex == index) triggerExpiredObjsForThisIndex.add(expiredResponse);
                    }
                    if (triggerExpiredObjsForThisIndex.size() > 0) {
                        Collections.sort(triggerExpiredObjsForThisIndex, comparator);
                        // Walks pairs from the highest instance index downwards, counting
                        // neighbours exactly one apart. For example, with instances 0, 2, 3, 4 and
                        // a count of 3, the pair (3,4) gives 2 and (2,3) gives 3, which is a
                        // match. Equal instance indexes leave the count unchanged, and the loop
                        // needs at least two records to run.
                        int j = triggerExpiredObjsForThisIndex.size()-2;
                        int count = 1;
                        boolean didFindMatch = false;

                        while (j >= 0) {
                            ExpiredResponse lastItem = triggerExpiredObjsForThisIndex.get(j + 1);
                            ExpiredResponse currentItem = triggerExpiredObjsForThisIndex.get(j);
                            int diff = Math.abs(lastItem.triggerInstanceIndex - currentItem.triggerInstanceIndex);
                            if (diff == 1)
                                count++;
                            else if (diff < 0 || diff > 1)
                                count = 1;
                            if (count >= expirySettings.noResponseOption.count) {
                                didFindMatch = true;
                            }
                            if (didFindMatch) break;
                            --j;
                        }
                        return didFindMatch;
                    }
                }
            }
        }

        return false;
    }

    /**
     * When usePastResponses is false, only answers given after this trigger's updated time count,
     * so editing the trigger ignores everything answered before the edit. Null limitOptions
     * returns the input list itself.
     */
    private List<PastResponse> filterPastResponsesBasedOnUsePastResponses(List<PastResponse> responses) {
        List<PastResponse> result = new ArrayList<>();
        if (limitOptions != null) {
            if (!limitOptions.usePastResponses) {
                for (PastResponse response: responses) {
                    if (response.surveyAnswerTimestamp > updated) {
                        Log.v(TAG,"TriggerId:" + _id + "Response added ");
                        result.add(response);
                    }
                }
            } else {
                result.addAll(responses);
            }

            return result;
        } else {
            return responses;
        }
    }

    /**
     * Same rule as for past answers, but it compares expiryTimestamp, so only expiries after the
     * last update count toward non-response.
     */
    private List<ExpiredResponse> filterExpiredResponsesBasedOnUsePastResponses(List<ExpiredResponse> responses) {
        List<ExpiredResponse> result = new ArrayList<>();
        if (limitOptions != null) {
            if (!limitOptions.usePastResponses) {
                for (ExpiredResponse response: responses) {
                    if (response.expiryTimestamp > updated) {
                        result.add(response);
                    }
                }
            } else {
                result.addAll(responses);
            }

            return result;
        } else {
            return responses;
        }
    }

    /**
     * "total" keeps the first count answers in list order; for example, a count of 2 with 5
     * answers keeps the first two. Every other filter value keeps the first count answers within
     * each time window. Null limitOptions, a count of zero or less, or a null filter returns the
     * input unchanged.
     */
    private List<PastResponse> filterPastResponsesBasedOnLimitOptions(List<PastResponse> pastResponses) {
        List<PastResponse> allFilteredResponses = new ArrayList<>();
        if (limitOptions != null && limitOptions.count > 0 && limitOptions.countFilter != null) {
            if (limitOptions.countFilter.toLowerCase().equals("total")) {
                if (pastResponses.size() > limitOptions.count) {
                    for (int i = 0; i < limitOptions.count; i++) {
                        if (pastResponses.get(i)!=null)
                            allFilteredResponses.add(pastResponses.get(i));
                    }
                } else {
                    allFilteredResponses.addAll(pastResponses);
                }
            } else {
                HashMap<Date, List<PastResponse>> pastResponsesDateGrouped = new LinkedHashMap<>();
                for (PastResponse response : pastResponses) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(response.surveyAnswerTimestamp);
                    // Seconds and milliseconds are cleared because the key should depend only on
                    // the window. The hour and minute are overwritten below, so all answers in one
                    // window map to an equal Date key.
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);

                    // For specificTime, a window runs up to the next occurrence of the configured
                    // time. With 09:00 configured, an answer at 15:30 (930 minutes, which exceeds
                    // 540) goes to the next day's 09:00 key, while one at 08:00 or exactly 09:00
                    // goes to the same day's key.
                    if (timing.type.equals("specificTime")) {
                        Calendar specificTimeCalendar = getThisTimeToday(timing.time);
                        int minutesReference = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
                        int minutesSpecific = specificTimeCalendar.get(Calendar.HOUR_OF_DAY) * 60 + specificTimeCalendar.get(Calendar.MINUTE);
                        calendar.set(Calendar.HOUR_OF_DAY, specificTimeCalendar.get(Calendar.HOUR_OF_DAY));
                        calendar.set(Calendar.MINUTE, specificTimeCalendar.get(Calendar.MINUTE));

                        if (minutesReference > minutesSpecific) {
                            // Calendar is lenient by default, so a day past the month's end rolls
                            // into the next month.
                            int tomorrowDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH) + 1;
                            calendar.set(Calendar.DAY_OF_MONTH, tomorrowDayOfMonth);
                        }
                    } else { //Organic and all other triggers are evaluated per day
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                    }

                    if (!pastResponsesDateGrouped.containsKey(calendar.getTime())) {
                        pastResponsesDateGrouped.put(calendar.getTime(), new ArrayList<PastResponse>());
                    }
                    pastResponsesDateGrouped.get(calendar.getTime()).add(response);
                }
                // Groups are iterated in the order their first response appeared, so filtered
                // responses keep a stable order across calls.
                for (Map.Entry<Date, List<PastResponse>> entry : pastResponsesDateGrouped.entrySet()) {
                    List<PastResponse> responses = entry.getValue();
                    if (responses != null && responses.size() > 0) {
                        // Within a window, the answers kept are the earliest in the incoming list
                        // order, not the latest.
                        if (responses.size() > limitOptions.count) {
                            for (int i = 0; i < limitOptions.count; i++) {
                                allFilteredResponses.add(responses.get(i));
                            }
                        } else {
                            allFilteredResponses.addAll(responses);
                        }
                    }
                }
            }
            return allFilteredResponses;
        } else {
            return pastResponses;
        }
    }

    /**
     * Builds the instances of an interval series for one answer. Delay, duration and period are
     * all converted to seconds.
     */
    private List<TriggerOnce> generateIntervalTriggers(long timeStamp, List<PastResponse> pastResponses, List<PastResponse> triggerPastResponses, int index) {
        List<TriggerOnce> onceTriggers = new ArrayList<TriggerOnce>();
        List<PastResponse> stopResponses = new ArrayList<>();

        long startTime = applyDelay(timeStamp, timing.interval.delay.value, timing.interval.delay.units);
        long timeFrameSeconds = valueUnitsToSeconds(timing.interval.duration.value, timing.interval.duration.units);
        int periodSeconds = (int)valueUnitsToSeconds(timing.interval.period.value, timing.interval.period.units);
        // Integer division drops partial periods. For example, a one-day duration with a six-hour
        // period gives 86400 / 21600 = 4 events.
        long numEvents = timeFrameSeconds / periodSeconds;
        // The stop-condition window spans from the delayed start to that start plus the duration.
        long endTime = applyDelay(startTime, timing.interval.duration.value, timing.interval.duration.units);

        if (timing.interval.stopCondition != null) {
            // Stop answers are searched across all fetched answers, not just those tied to this
            // trigger.
            stopResponses = timing.interval.stopCondition.findResponsesThatSatisfyActions(pastResponses);
        }

        boolean shouldStop = false;
        if (stopResponses.size() > 0) {
            for (PastResponse stopResponse : stopResponses) {
                // A stop answer strictly inside the window cancels the whole series for this
                // answer, including instances that would have come before it.
                if (stopResponse.surveyAnswerTimestamp > startTime && stopResponse.surveyAnswerTimestamp < endTime) {
                    shouldStop = true;
                    break;
                }
            }
        }

        if (!shouldStop) {
            for (int i = 0; i < numEvents; i++) {
                // The start is advanced before each instance is built, so the first instance
                // begins one period after the delayed start. With a 1h delay and a 6h period,
                // instances cover answer+7h to +13h, then +13h to +19h, and so on.
                startTime = applyDelay(startTime, periodSeconds, "seconds");
                endTime = applyDelay(startTime, periodSeconds, "seconds");
                // An instance is skipped once an answer exists with this index and instance
                // number. Its id suffix is "index-i", for example "3-0".
                if (!checkTriggerInstanceExists(_id, index, i, triggerPastResponses)) {
                    TriggerOnce triggerOnce = generateOnceTriggerFromAction(startTime, endTime, index + "-" + i);
                    onceTriggers.add(triggerOnce);
                }
            }
        }
        return onceTriggers;
    }

    /**
     * Creates one follow-up trigger per configured survey, numbered by its position in surveyIds.
     * Null entries are skipped but still use up their position. Each trigger starts at the
     * original answer's time.
     */
    private List<TriggerOnce> generateOnExpirySurveys(long timeStamp, List<PastResponse> triggerPastResponses, int index) {
        List<TriggerOnce> triggerOnces = new ArrayList<TriggerOnce>();
        for (int i = 0; i < expirySettings.activateSurveys.surveyIds.size(); i++) {
            if (expirySettings.activateSurveys.surveyIds.get(i) != null && expirySettings.activateSurveys.surveyIds.get(i).surveyId != null) {
                // An existing answer must match the survey as well as the index and position,
                // because each follow-up survey is tracked on its own.
                if (!checkExpiredTriggerInstanceExists(_id, index, i, expirySettings.activateSurveys.surveyIds.get(i).surveyId, triggerPastResponses)) {
                    TriggerOnce triggerOnce = generateOnceTriggerOnExpiryForSurveys(timeStamp, index + "-" + i, expirySettings.activateSurveys.surveyIds.get(i).surveyId);
                    triggerOnces.add(triggerOnce);
                }
            }
        }
        return triggerOnces;
    }

    /**
     * Computes a single start time. Any timing type not listed starts at the answer's time itself,
     * and a non-positive result produces no trigger.
     */
    private List<TriggerOnce> generateNonIntervalTriggers(long timeStamp, List<PastResponse> pastResponses, int index) {
        List<TriggerOnce> triggerOnceList = new ArrayList<TriggerOnce>();
        Calendar now = Calendar.getInstance();
        long scheduleTimeStamp = timeStamp;
        switch (timing.type) {
            // Example: an answer at 10:00 with an offset of 2 hours is scheduled at 12:00.
            case "delay":
                scheduleTimeStamp = applyDelay(timeStamp, timing.offsetValue, timing.offsetUnits);
                break;
            case "specificTime":
                // The offset is applied first, then the time moves to the next occurrence of the
                // configured time of day. For example, an offset time of 14:20 with 09:00
                // configured gives 09:00 the following day. Seconds and milliseconds of the offset
                // time are carried over.
                now.setTimeInMillis(applyDelay(timeStamp, timing.offsetValue, timing.offsetUnits));
                Calendar thisTimeToday = getThisTimeToday(timing.time);
                int minutesReference = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
                int minutesSpecific = thisTimeToday.get(Calendar.HOUR_OF_DAY) * 60 + thisTimeToday.get(Calendar.MINUTE);
                if (minutesReference > minutesSpecific) {
                    int tomorrowDayOfMonth = now.get(Calendar.DAY_OF_MONTH) + 1;
                    now.set(Calendar.DAY_OF_MONTH, tomorrowDayOfMonth);
                }
                now.set(Calendar.HOUR_OF_DAY, thisTimeToday.get(Calendar.HOUR_OF_DAY));
                now.set(Calendar.MINUTE, thisTimeToday.get(Calendar.MINUTE));
                scheduleTimeStamp = now.getTimeInMillis();
                break;
            case "organic":
                now.setTimeInMillis(applyDelay(timeStamp, timing.offsetValue, timing.offsetUnits));
                // The organic time of day comes from the most recent matching answer's string.
                // Without one, the lookup returns an empty PastResponse, the -1 below suppresses
                // the trigger, and the generated list for this answer stays empty.
                PastResponse organicSetResponse = findOrganicTimeSubmission(timing.organic, pastResponses);
                if (organicSetResponse.questionId == null || organicSetResponse.stringResponse == null) {
                    scheduleTimeStamp = -1;
                } else {
                    thisTimeToday = getThisTimeToday(organicSetResponse.stringResponse);
                    minutesReference = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
                    minutesSpecific = thisTimeToday.get(Calendar.HOUR_OF_DAY) * 60 + thisTimeToday.get(Calendar.MINUTE);

                    if (minutesReference > minutesSpecific) {
                        int tomorrowDayOfMonth = now.get(Calendar.DAY_OF_MONTH) + 1;
                        now.set(Calendar.DAY_OF_MONTH, tomorrowDayOfMonth);
                    }
                    now.set(Calendar.HOUR_OF_DAY, thisTimeToday.get(Calendar.HOUR_OF_DAY));
                    now.set(Calendar.MINUTE, thisTimeToday.get(Calendar.MINUTE));
                    scheduleTimeStamp = now.getTimeInMillis();
                }
                break;
        }

        if (scheduleTimeStamp > 0) {
            // An end of -1 makes the trigger open-ended, which the builder turns into five years
            // after the start.
            triggerOnceList.add(generateOnceTriggerFromAction(scheduleTimeStamp, -1, String.valueOf(index)));
        }

        return triggerOnceList;
    }

    /**
     * Copies this trigger's notification, reminder and expiry settings onto the once trigger. It
     * gives the result the id "<this id>&&<suffix>" and sets promptId to this trigger's id, so
     * answers can be traced back to the parent.
     */
    private TriggerOnce generateOnceTriggerFromAction(long startTimeStamp, long endTimeStamp, String id) {
        TriggerOnce result = new TriggerOnce();

        result.start = dateStringFromTimestamp(startTimeStamp);
        if (endTimeStamp < 0) {
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(startTimeStamp);

            int lastYear = now.get(Calendar.YEAR);
            // Adding five years to the year field gives open-ended triggers a finite end that
            // still passes the "end after now" check.
            now.set(Calendar.YEAR, lastYear + 5);
            result.end = dateStringFromTimestamp(now.getTimeInMillis());
        } else {
            result.end = dateStringFromTimestamp(endTimeStamp);
        }

        result._id = _id + "&&" + id;
        result.studyId = studyId;
        result.surveyId = surveyId;
        result.name = name;
        result.promptId = _id;
        result.reminder = reminder;
        result.reminders = reminders;
        result.expiry = expiry;
        result.expirySettings = expirySettings;
        result.notificationTitle = notificationTitle;
        result.notificationText = notificationText;
        result.reminderNotificationTitle = reminderNotificationTitle;
        result.reminderNotificationText = reminderNotificationText;
        result.silentNotification = silentNotification;
        result.isParticipantAction = true;
        result.updated = updated;

        return result;
    }

    /**
     * Unlike the action builder, this one uses the follow-up survey's id, sets expiry to 0 and
     * leaves expirySettings unset. Its end is always five years after the start.
     */
    private TriggerOnce generateOnceTriggerOnExpiryForSurveys(long startTimeStamp, String id, String surveyId) {
        TriggerOnce result = new TriggerOnce();

        result.start = dateStringFromTimestamp(startTimeStamp);

        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(startTimeStamp);

        int lastYear = now.get(Calendar.YEAR);
        now.set(Calendar.YEAR, lastYear + 5);
        result.end = dateStringFromTimestamp(now.getTimeInMillis());

        result._id = _id + "&&" + id;
        result.studyId = studyId;
        result.surveyId = surveyId;
        result.name = name;
        result.promptId = _id;
        result.reminder = reminder;
        result.reminders = reminders;
        result.expiry = 0;
        result.notificationTitle = notificationTitle;
        result.notificationText = notificationText;
        result.reminderNotificationTitle = reminderNotificationTitle;
        result.reminderNotificationText = reminderNotificationText;
        result.silentNotification = silentNotification;
        result.isParticipantAction = true;
        result.updated = updated;

        return result;
    }

    /**
     * Matches any instance with this index, which is why non-interval triggers fire at most once
     * per answer.
     */
    private boolean checkTriggerExists(String id, int index, List<PastResponse> pastResponses) {
        boolean result = false;

        for (PastResponse pastResponse : pastResponses) {
            if (pastResponse.triggerId.equals(id) && pastResponse.triggerIndex == index) {
                result = true;
                break;
            }
        }
        return result;
    }

    private boolean checkTriggerInstanceExists(String id, int triggerIndex, int triggerInstanceIndex, List<PastResponse> pastResponses) {
        boolean result = false;
        for (PastResponse pastResponse : pastResponses) {
            if (pastResponse.triggerId.equals(id) && pastResponse.triggerIndex == triggerIndex && pastResponse.triggerInstanceIndex == triggerInstanceIndex) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Also requires a matching surveyId, so answering one follow-up survey does not suppress the
     * others at the same index.
     */
    private boolean checkExpiredTriggerInstanceExists(String id, int triggerIndex, int triggerInstanceIndex, String surveyId, List<PastResponse> pastResponses) {
        boolean result = false;
        for (PastResponse pastResponse : pastResponses) {
            if (pastResponse.triggerId.equals(id)
                    && pastResponse.triggerIndex == triggerIndex
                    && pastResponse.surveyId.equals(surveyId)
                    && pastResponse.triggerInstanceIndex == triggerInstanceIndex) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the last match in list order, or a fresh empty PastResponse when nothing matches or
     * refType is none of study, survey or question.
     */
    private PastResponse findOrganicTimeSubmission(ParticipantActionTiming.OrganicTiming organic, List<PastResponse> pastResponses) {
        PastResponse result = new PastResponse();
        List<PastResponse> matching = new ArrayList<>();

        for (PastResponse pastResponse : pastResponses) {
            switch (organic.refType) {
                case "study":
                    if (pastResponse.studyId.equals(organic.refId)) {
                        matching.add(pastResponse);
                    }
                    break;
                case "survey":
                    if (pastResponse.surveyId.equals(organic.refId)) {
                        matching.add(pastResponse);
                    }
                    break;
                case "question":
                    if (pastResponse.questionId.equals(organic.refId)) {
                        matching.add(pastResponse);
                    }
                    break;
            }
        }

        if (matching.size() > 0) {
            result = matching.get(matching.size() - 1);
        }

        return result;
    }

    /**
     * Example: 2 "hours" becomes 2 * 60 * 60 = 7200 seconds and adds 7,200,000 ms. Units that
     * match no case leave the timestamp unchanged.
     */
    private long applyDelay(long timeStamp, int offsetValue, String offsetUnits) {
        // Larger units fall through to the smaller ones until the value is in seconds
        switch (offsetUnits) {
            case "days":
                offsetValue = offsetValue * 24;
            case "hours":
                offsetValue = offsetValue * 60;
            case "minutes":
                offsetValue = offsetValue * 60;
            case "seconds":
                timeStamp += offsetValue * 1000L;
                break;
        }
        return timeStamp;
    }

    /**
     * Seeds all three keys with empty lists before the action adds its ids. An organic question id
     * is added so the answer that holds the time of day is fetched. Stop-condition ids are added
     * so stop answers are among the fetched answers.
     */
    private HashMap<String, List<String>> getReferenceIdsForTrigger() {
        HashMap<String, List<String>> result = new HashMap<>();
        result.put("studyIds",new ArrayList<String>());
        result.put("surveyIds",new ArrayList<String>());
        result.put("questionIds",new ArrayList<String>());
        result = action.getReferenceIdsFromAction(result);

        if (timing.type.equals("organic")
                && timing.organic != null
                && timing.organic.refId != null
                && timing.organic.refType != null) {
            if (timing.organic.refType.equals("question")) {
                List<String> ids = result.get("questionIds");
                if (ids == null) ids = new ArrayList<String>();
                ids.add(timing.organic.refId);
                result.put("questionIds",ids);
            }
        }

        if (timing.type.equals("interval")
                && timing.interval != null) {
            if (timing.interval.stopCondition != null)
                result = timing.interval.stopCondition.getReferenceIdsFromAction(result);
        }
        return result;
    }

    /**
     * Rebuilds the reference map on each call and checks the study, survey and question lists in
     * turn, returning as soon as one contains the id.
     */
    public boolean isIdReferenced(String id) {
        HashMap<String, List<String>> userData = getReferenceIdsForTrigger();
        boolean result = false;

        List<String> list = userData.get("studyIds");
        if (list != null)
            result = list.contains(id);
        if (result) return true;
        list = userData.get("surveyIds");
        if (list != null)
            result = list.contains(id);
        if (result) return true;
        list = userData.get("questionIds");
        if (list != null)
            result = list.contains(id);
        return result;
    }

    /**
     * The parent is initialized first. Each generated once trigger is then initialized with the
     * same arguments, and the latest activation date among them is kept.
     */
    @Override
    public void ensureInitialized(Context context, String studyId, String surveyId, boolean isPostTimeUseEval) {
        super.ensureInitialized(context, studyId, surveyId, isPostTimeUseEval);

        List<TriggerOnce> onceTriggers = getOnceTriggers(context);
        if (onceTriggers.size() > 0) {
            for (TriggerOnce onceTrigger : onceTriggers) {
                if (onceTrigger != null) {
                    onceTrigger.ensureInitialized(context, studyId, surveyId, isPostTimeUseEval);
                    if (onceTrigger.activationDate > activationDate) {
                        activationDate = onceTrigger.activationDate;
                    }
                }
            }
        }
    }

    /**
     * An ActiveTrigger is created only when none exists, at the earliest start among the current
     * once triggers. An existing one is left as it is, even if the earliest start has since
     * changed. When no once triggers remain, the active entry is removed.
     */
    @Override
    public void updateActiveState(Context context) {
        List<TriggerOnce> onceTriggers = getOnceTriggers(context);
        TriggerMemory mem = TriggerMemory.getInstance(context);
        ActiveTrigger active = mem.getActiveTrigger(studyId, _id, false);

        if(onceTriggers.size() > 0){
            if (active == null) {
                long fireTime = getEarliestFireTime(onceTriggers);
                ActiveTrigger created = new ActiveTrigger(this, fireTime, context);
                created.silentNotification = silentNotification;
                // The active entry carries no single survey, since each generated once trigger has
                // its own survey id.
                created.surveyId = null;
                mem.addActiveTrigger(created, studyId);
            }
        } else {
            if (active != null) {
                mem.removeActiveTrigger(active, studyId);
            }
        }
    }

    /**
     * Passive scheduling is disabled for this type: never active, no next fire time (-1), and an
     * activation timestamp of 0.
     */
    @Override
    public boolean passivelyActiveNow() {
        return false;
    }

    @Override
    public long nextPassiveFireTime() {
        return -1;
    }

    @Override
    public long getPassiveActivationTimestamp() { return 0; }
}
