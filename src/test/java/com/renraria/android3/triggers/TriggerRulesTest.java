/*
 * Robolectric tests of trigger scheduling. Most tests build one trigger type, initialize it for
 * the wellbeing study's "survey", and check either its getNotifications list or its entry in
 * TriggerMemory. Participant-action tests insert PastResponse rows into the app database off the
 * main thread and check the once-triggers the action derives from them. Further tests check that
 * an array answer survives storage, that a zero decider value completes, and that a full sign-in
 * with 200 once triggers leaves 150 fire alarms. Times are compared in milliseconds, while expiry
 * and reminder values are in seconds.
 */
package com.renraria.android3.triggers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.GsonBuilder;
import com.renraria.android3.TriggerAdminService.TriggerNotificationInfo;
import com.renraria.android3.db.AppDatabase;
import com.renraria.android3.db.PastResponse;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.utilities.TriggerMemory;

import org.joda.time.format.DateTimeFormat;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The scheduling rules of the trigger types, called as TriggerAdminService calls them. */
@RunWith(RobolectricTestRunner.class)
public class TriggerRulesTest {
    /**
     * One minute in milliseconds; HOUR and DAY build on it.
     */
    private static final long MIN = 60000;
    private static final long HOUR = 60 * MIN;
    private static final long DAY = 24 * HOUR;

    @Before
    public void setUp() throws Exception {
        TriggerRig.setUp();
    }

    /**
     * Parses a time string in the same local pattern the trigger fields use, giving epoch
     * milliseconds to compare with fire times.
     */
    private static long ts(String date) {
        return DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss").parseMillis(date);
    }

    /**
     * Returns the fire time of the first notification of that type, or -1 when the list has none,
     * which tests use to assert absence.
     */
    private static long timeOf(List<TriggerNotificationInfo> infos, String type) {
        for (TriggerNotificationInfo info : infos) {
            if (info.type.equals(type)) {
                return info.fireTime;
            }
        }
        return -1;
    }

    /**
     * Gives the trigger its id and initializes it for the wellbeing study's "survey" with the last
     * flag false, matching the getActiveTrigger lookups below.
     */
    private static <T extends Trigger> T init(T trigger, String id) {
        trigger._id = id;
        trigger.ensureInitialized(TriggerRig.app(), TriggerRig.WELLBEING, "survey", false);
        return trigger;
    }

    @Test
    public void aDailyTriggerRepeatsAtItsStartTimeEveryFrequencyDaysWithItsReminderAndExpiry() {
        TriggerDaily daily = new TriggerDaily();
        // With start = now + 1 h − 3 days and frequency 2, occurrences fall at start, start + 2
        // days (now + 1 h − 1 day) and start + 4 days (now + 1 h + 1 day), so the next fire is
        // start + 4 days.
        daily.start = TriggerRig.inMillis(HOUR - 3 * DAY); // an occurrence one day ago, the next tomorrow
        daily.end = TriggerRig.inMillis(30 * DAY);
        daily.frequency = 2;
        daily.expiry = 7200;
        daily.reminders = Collections.singletonList(1800L);
        List<TriggerNotificationInfo> infos = init(daily, "daily").getNotifications(TriggerRig.app());

        long next = ts(daily.start) + 4 * DAY;
        assertEquals(next, timeOf(infos, "fireTrigger"));
        // The 1800 s reminder is 30 minutes after the fire, and the 7200 s expiry is 2 hours after
        // it.
        assertEquals(next + 30 * MIN, timeOf(infos, "remindTrigger"));
        assertEquals(next + 2 * HOUR, timeOf(infos, "expireTrigger"));
        assertEquals(ts(daily.end), timeOf(infos, "endTrigger"));
    }

    @Test
    public void aDailyOccurrenceIsActiveOnlyUntilItsExpiry() {
        TriggerDaily recent = new TriggerDaily();
        // Today's occurrence of this trigger was 30 minutes ago, within its 2-hour expiry. The
        // "old" trigger's occurrence was 3 hours ago, past expiry, so only "recent" should be
        // active.
        recent.start = TriggerRig.inMillis(-30 * MIN - 5 * DAY);
        recent.end = TriggerRig.inMillis(30 * DAY);
        recent.expiry = 7200;
        init(recent, "recent").updateActiveState(TriggerRig.app());
        TriggerDaily old = new TriggerDaily();
        old.start = TriggerRig.inMillis(-3 * HOUR - 5 * DAY);
        old.end = recent.end;
        old.expiry = 7200;
        init(old, "old").updateActiveState(TriggerRig.app());

        TriggerMemory memory = TriggerMemory.getInstance(TriggerRig.app());
        // The active entry's fired time is today's occurrence, start + 5 days.
        assertEquals(ts(recent.start) + 5 * DAY, memory.getActiveTrigger(TriggerRig.WELLBEING, "recent", false).firedTime);
        assertNull(memory.getActiveTrigger(TriggerRig.WELLBEING, "old", false));
    }

    @Test
    public void aRandomTriggerDrawsCountTimesADayInsideItsWindowSpacedByTheMinimumInterval() {
        TriggerRandom random = new TriggerRandom();
        // Takes the date part of tomorrow. The window runs 09:00 to 09:10 each day from tomorrow
        // through the date four days ahead, giving four days.
        String day = TriggerRig.inMillis(DAY).substring(0, 10);
        random.start = day + "T09:00:00";
        random.end = TriggerRig.inMillis(4 * DAY).substring(0, 10) + "T09:10:00";
        random.random = new TriggerRandom.RandomSettings();
        random.random.count = 3;
        // A 150000 ms gap is 2.5 minutes, so three draws need at least 5 of the window's 10
        // minutes.
        random.random.intervalsMin = 150000; // read in the unit of the times, milliseconds
        init(random, "random").updateActiveState(TriggerRig.app());

        // 3 draws on each of the 4 days give 12 times, read as consecutive groups of three per
        // day.
        assertEquals(4 * 3, random.randomTimes.size());
        for (int d = 0; d < 4; d++) {
            long windowStart = ts(random.start) + d * DAY;
            List<Long> times = new ArrayList<>();
            for (String t : random.randomTimes.subList(3 * d, 3 * d + 3)) {
                times.add(ts(t));
            }
            Collections.sort(times);
            assertTrue(times + " start before the window", times.get(0) >= windowStart);
            assertTrue(times + " end after the window", times.get(2) <= windowStart + 10 * MIN);
            for (int i = 1; i < 3; i++) {
                // One second of slack allows for the times being stored at whole-second
                // resolution.
                assertTrue(times + " too close", times.get(i) - times.get(i - 1) >= 150000 - 1000);
            }
        }
        // The first drawn time is expected as the next fire notification.
        assertEquals(ts(random.randomTimes.get(0)), timeOf(random.getNotifications(TriggerRig.app()), "fireTrigger"));
    }

    @Test
    public void aOnceTriggerIsActiveForItsExpiryAfterActivation() {
        long now = System.currentTimeMillis();
        TriggerOnce fresh = new TriggerOnce();
        // Activated 10 minutes ago with a 3600 s expiry, so it stays active until activation + 1
        // h. The "stale" trigger, activated 2 hours ago, is already expired.
        fresh.activationDate = now - 10 * MIN;
        fresh.expiry = 3600;
        fresh.start = TriggerRig.inMillis(-10 * MIN);
        init(fresh, "fresh").updateActiveState(TriggerRig.app());
        TriggerOnce stale = new TriggerOnce();
        stale.activationDate = now - 2 * HOUR;
        stale.expiry = 3600;
        stale.start = TriggerRig.inMillis(-2 * HOUR);
        init(stale, "stale").updateActiveState(TriggerRig.app());

        TriggerMemory memory = TriggerMemory.getInstance(TriggerRig.app());
        assertNotNull(memory.getActiveTrigger(TriggerRig.WELLBEING, "fresh", false));
        assertNull(memory.getActiveTrigger(TriggerRig.WELLBEING, "stale", false));
        assertEquals(fresh.activationDate + HOUR, timeOf(fresh.getNotifications(TriggerRig.app()), "expireTrigger"));
        // Activation has already passed, so the fresh trigger yields an expire notification but no
        // fire; the stale one yields no notifications at all.
        assertEquals(-1, timeOf(fresh.getNotifications(TriggerRig.app()), "fireTrigger"));
        assertTrue(stale.getNotifications(TriggerRig.app()).isEmpty());
    }

    /** A wellbeing survey's answer to the question, sent at the time and not skipped. */
    private static PastResponse answered(String questionId, long answeredAt) {
        // All three skip flags are false so the answer counts as given.
        PastResponse r = new PastResponse();
        r.studyId = TriggerRig.WELLBEING;
        r.surveyId = "survey";
        r.questionId = questionId;
        r.skipped = r.timeSkipped = r.conditionSkipped = false;
        r.surveyAnswerTimestamp = answeredAt;
        return r;
    }

    /** A participant-action trigger as the server sends it, initialized off the main thread. */
    private static TriggerParticipantAction participantAction(String json, String id) throws Exception {
        // The cast relies on the registered factories mapping the "PARTICIPANT_ACTION" type to
        // this subclass and the nested "action" object to an Action.
        TriggerParticipantAction trigger = (TriggerParticipantAction) new GsonBuilder()
                .registerTypeAdapterFactory(Trigger.getTypeAdapter())
                .registerTypeAdapterFactory(Action.getTypeAdapter())
                .create().fromJson(json, Trigger.class);
        TriggerRig.offMain(() -> init(trigger, id));
        return trigger;
    }

    @Test
    public void storedAnswersKeepEachChoiceInItsPlace() throws Exception {
        List<PastResponse> read = TriggerRig.offMain(() -> {
            // Question ids come from array length: q-fill3 holds a null in the middle, and q-fill0
            // is an empty array, which must come back empty.
            for (Integer[] values : new Integer[][]{{50, null, 30}, {}}) {
                PastResponse r = new PastResponse();
                r.questionId = "q-fill" + values.length;
                r.numberGroupResponse = values;
                AppDatabase.getDatabase(TriggerRig.app()).pastResponsesModel().insertPastResponse(r);
            }
            return AppDatabase.getDatabase(TriggerRig.app()).pastResponsesModel().getPastResponsesForQuestions(Arrays.asList("q-fill3", "q-fill0"));
        });

        assertEquals(2, read.size());
        for (PastResponse r : read) {
            assertArrayEquals(r.questionId.equals("q-fill3") ? new Integer[]{50, null, 30} : new Integer[0], r.numberGroupResponse);
        }
    }

    @Test
    public void aParticipantActionTriggerFollowsAtMostItsLimitOfMatchingAnswers() throws Exception {
        String json = "{\"type\":\"PARTICIPANT_ACTION\",\"_id\":\"pa\",\"start\":\"2026-01-01T00:00:00\",\"end\":\"2030-12-31T23:59:00\","
                + "\"action\":{\"type\":\"LT\",\"refType\":\"question\",\"refId\":\"q-sleep\",\"value\":6,\"decider\":\"all\",\"deciderValue\":0},"
                + "\"timing\":{\"type\":\"delay\",\"offsetValue\":1,\"offsetUnits\":\"hours\"},"
                + "\"limitOptions\":{\"usePastResponses\":true,\"count\":2,\"countFilter\":\"total\"}}";
        TriggerParticipantAction pa = participantAction(json, "pa");
        // Truncated to whole seconds so answer times survive the round trip through
        // second-resolution start strings.
        long now = System.currentTimeMillis() / 1000 * 1000;
        TriggerRig.offMain(() -> {
            for (double hours : new double[]{5, 4, 8, 3}) { // three short nights, one long
                // The cast binds to hours before the multiply, so each value is used as minutes
                // ago: 5 → now − 5 min. With LT 6, the answers 5, 4 and 3 match and 8 does not.
                PastResponse r = answered("q-sleep", now - (long) hours * MIN);
                r.numberResponse = hours;
                AppDatabase.getDatabase(TriggerRig.app()).pastResponsesModel().insertPastResponse(r);
            }
            return null;
        });

        List<TriggerOnce> follow = TriggerRig.offMain(() -> pa.getOnceTriggers(TriggerRig.app()));

        // Three answers match but the limit count is 2, so only two once-triggers follow.
        assertEquals(2, follow.size());
        for (TriggerOnce once : follow) {
            assertTrue(once._id, once._id.startsWith("pa&&"));
            // Each follow-up starts one hour after its answer because of the delay timing, so
            // subtracting an hour recovers the answer time.
            long answered = ts(once.start) - HOUR;
            assertTrue(Arrays.asList(now - 5 * MIN, now - 4 * MIN, now - 3 * MIN).contains(answered));
        }
    }

    @Test
    public void aRegexActionFollowsTheTextAnswersItsPatternMatches() throws Exception {
        String json = "{\"type\":\"PARTICIPANT_ACTION\",\"_id\":\"rx\",\"start\":\"2026-01-01T00:00:00\",\"end\":\"2030-12-31T23:59:00\","
                + "\"action\":{\"type\":\"REGEX\",\"refId\":\"q-word\",\"regexValidation\":{\"pattern\":\"ye+s\"},\"decider\":\"all\",\"deciderValue\":0},"
                + "\"timing\":{\"type\":\"delay\",\"offsetValue\":1,\"offsetUnits\":\"hours\"},"
                + "\"limitOptions\":{\"usePastResponses\":true,\"count\":5,\"countFilter\":\"total\"}}";
        TriggerParticipantAction rx = participantAction(json, "rx");
        long now = System.currentTimeMillis() / 1000 * 1000;
        TriggerRig.offMain(() -> {
            String[] words = {"yes", "no", "yeees"};
            for (int i = 0; i < words.length; i++) {
                // Answers are 1, 2 and 3 minutes old; "ye+s" matches "yes" and "yeees" but not
                // "no", and the limit of 5 admits both.
                PastResponse r = answered("q-word", now - (i + 1) * MIN);
                r.stringResponse = words[i];
                AppDatabase.getDatabase(TriggerRig.app()).pastResponsesModel().insertPastResponse(r);
            }
            return null;
        });

        List<TriggerOnce> follow = TriggerRig.offMain(() -> rx.getOnceTriggers(TriggerRig.app()));

        assertEquals(2, follow.size());
        for (TriggerOnce once : follow) {
            assertTrue(Arrays.asList(now - MIN, now - 3 * MIN).contains(ts(once.start) - HOUR));
        }
    }

    /**
     * The timeout turns a hang into a failure.
     */
    @Test(timeout = 10000)
    public void aDeciderValueOfZeroGivesAResultInsteadOfHangingOrThrowing() {
        List<PastResponse> answers = new ArrayList<>();
        for (int index : new int[]{1, 2}) {
            PastResponse r = new PastResponse();
            r.triggerIndex = index;
            answers.add(r);
        }
        com.google.gson.Gson gson = new GsonBuilder().registerTypeAdapterFactory(Action.getTypeAdapter()).create();
        Action repeat = gson.fromJson("{\"type\":\"LT\",\"decider\":\"repeat\",\"deciderValue\":0}", Action.class);
        Action instance = gson.fromJson("{\"type\":\"LT\",\"decider\":\"instance\",\"deciderValue\":0}", Action.class);

        // With value 0, "repeat" returns both answers unchanged and "instance" returns none.
        assertEquals(answers, repeat.findResponsesThatMeetDecider(answers));
        assertTrue(instance.findResponsesThatMeetDecider(answers).isEmpty());
    }

    @Test
    public void theScheduleKeepsOnlyTheEarliest150Alarms() throws Exception {
        List<Study> studies = TriggerRig.signIn();
        // Keeps only the trigger with that id; the loop then finds the survey trigger list that
        // contains it.
        Trigger template = TriggerRig.keepOnly(studies, "5e1d00000000000000000005");
        List<Trigger> many = null;
        for (Study s : studies) {
            for (com.renraria.android3.service.objects.downstream.survey.Survey survey : s.blocks) {
                if (survey.triggers.contains(template)) {
                    many = survey.triggers;
                }
            }
        }
        many.clear();
        long now = System.currentTimeMillis();
        // 200 once triggers activate one minute apart, at now + 1 min through now + 200 min, and
        // share the template's start and end.
        for (int i = 1; i <= 200; i++) {
            TriggerOnce once = new TriggerOnce();
            once._id = "once-" + i;
            once.start = template.start;
            once.end = template.end;
            once.activationDate = now + i * MIN;
            many.add(once);
        }
        TriggerRig.store(studies);
        TriggerRig.updateTriggers();

        List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : TriggerRig.alarms()) {
            Intent intent = org.robolectric.Shadows.shadowOf(a.operation).getSavedIntent();
            // Only alarms carrying a trigger id are counted; each of them must be a fire alarm.
            if (intent.getStringExtra("triggerIdKey") != null) {
                assertEquals("fireTrigger", intent.getAction());
                times.add(a.getTriggerAtMs());
            }
        }
        Collections.sort(times);
        assertEquals(150, times.size());
        // The kept alarms are the earliest 150, so the latest is now + 150 min.
        assertEquals(now + 150 * MIN, (long) times.get(149));
    }
}
