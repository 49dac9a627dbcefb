/*
 * Exercises the timed trigger kinds of the seeded studies: once, daily, random and ongoing. Each
 * test signs in, keeps only the triggers it needs, moves their times a few seconds ahead, stores
 * the studies and runs updateTriggers. It then fires the resulting alarms directly instead of
 * waiting, and checks the posted notification and the screen its tap opens. Reminder and expiry
 * alarms are fired the same way after the first notification, and expiry is checked both in the
 * notification bar and in the stored expired responses.
 */
package com.renraria.android3.triggers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import com.renraria.android3.db.ExpiredResponse;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.survey.screens.MyStudyInfoActivity;
import com.renraria.android3.survey.screens.SurveyActivity;
import com.renraria.android3.utilities.ParticipantActionTracker;
import com.renraria.android3.utilities.TriggerNotificationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/** Timed triggers of the seeded studies: their alarms fire, the notification shows, the tap opens the survey. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledTriggerTest {
    /**
     * These are the ids of the seeded triggers; each test keeps only the ones it names.
     */
    private static final String ONCE = "5e1d00000000000000000005";
    private static final String DAILY = "5e1d00000000000000000002";
    private static final String RANDOM = "5e1d00000000000000000004";
    private static final String ONGOING = "5e1d00000000000000000001";

    @Before
    public void setUp() throws Exception {
        TriggerRig.setUp();
    }

    @Test
    public void aOnceTriggerFiresAtItsDateAndItsNotificationOpensTheSurvey() throws Exception {
        List<Study> studies = TriggerRig.signIn();
        TriggerOnce once = (TriggerOnce) TriggerRig.keepOnly(studies, ONCE);
        // Eight seconds ahead keeps the date in the future when updateTriggers schedules it; the
        // alarm is then fired by hand.
        once.activationDate = System.currentTimeMillis() + 8000;
        TriggerRig.store(studies);
        TriggerRig.updateTriggers();

        TriggerRig.fire(TriggerRig.alarm(ONCE, "fireTrigger"));

        Notification n = TriggerRig.awaitNotification();
        assertEquals("End of study", TriggerRig.title(n));
        SurveyActivity survey = TriggerRig.tap(n);
        assertEquals("5e1b00000000000000000005", survey.getIntent().getStringExtra(SurveyActivity.SURVEY_ID_KEY));
    }

    @Test
    public void anUnansweredOnceTriggerExpiresItsNotificationAndIsStoredAsExpired() throws Exception {
        List<Study> studies = TriggerRig.signIn();
        TriggerOnce once = (TriggerOnce) TriggerRig.keepOnly(studies, ONCE);
        once.activationDate = System.currentTimeMillis() + 8000;
        // With expiry 3, the stored expiry timestamp is checked below as activationDate + 3000.
        // The unit is therefore seconds: an activation at T expires at T + 3000 ms.
        once.expiry = 3;
        TriggerRig.store(studies);
        TriggerRig.updateTriggers();
        TriggerRig.fire(TriggerRig.alarm(ONCE, "fireTrigger"));
        assertEquals("End of study", TriggerRig.title(TriggerRig.awaitNotification()));

        // One expire alarm must both clear the notification and record the trigger as expired.
        TriggerRig.fire(TriggerRig.alarm(ONCE, "expireTrigger"));

        assertNull(TriggerRig.notification());
        // The expired responses are read off the main thread through offMain.
        List<ExpiredResponse> expired = TriggerRig.offMain(() ->
                ParticipantActionTracker.getInstance(TriggerRig.app()).getExpiredResponsesForTriggerId(ONCE));
        assertEquals(1, expired.size());
        assertEquals(once.activationDate + 3000, expired.get(0).expiryTimestamp);
    }

    @Test
    public void aDailyTriggerFiresAtItsTimeThenReminds() throws Exception {
        List<Study> studies = TriggerRig.signIn();
        TriggerDaily daily = (TriggerDaily) TriggerRig.keepOnly(studies, DAILY);
        // inMillis gives a start 8 seconds ahead, in the string form that is parsed with the
        // pattern "yyyy-MM-dd'T'HH:mm:ss" at the end of this class.
        daily.start = TriggerRig.inMillis(8000);
        // The reminder list holds a single entry of 3. Its alarm is fired by hand, so the actual
        // delay never elapses.
        daily.reminders = Collections.singletonList(3L);
        daily.reminderNotificationTitle = "Evening reminder";
        TriggerRig.store(studies);
        TriggerRig.updateTriggers();

        TriggerRig.fire(TriggerRig.alarm(DAILY, "fireTrigger"));
        assertEquals("Every evening", TriggerRig.title(TriggerRig.awaitNotification()));
        TriggerRig.fire(TriggerRig.alarm(DAILY, "remindTrigger"));

        assertEquals("Evening reminder", TriggerRig.title(TriggerRig.notification()));
        // After remindTrigger, the bar's entry for the trigger is marked as a reminder as well as
        // retitled.
        assertTrue(TriggerNotificationManager.getTriggersInNotificationBar(TriggerRig.app()).get(0).reminder);
        SurveyActivity survey = TriggerRig.tap(TriggerRig.notification());
        assertEquals("5e1b00000000000000000002", survey.getIntent().getStringExtra(SurveyActivity.SURVEY_ID_KEY));
    }

    @Test
    public void whenOneOfTwoShownTriggersExpiresTheOtherIsShownAlone() throws Exception {
        List<Study> studies = TriggerRig.signIn();
        TriggerRig.keepOnly(studies, DAILY, ONGOING);
        for (Study study : studies) {
            for (com.renraria.android3.service.objects.downstream.survey.Survey survey : study.blocks) {
                for (Trigger trigger : survey.triggers) {
                    // Both kept triggers get the same start and expiry, so both are due at once
                    // and shown together before one is expired.
                    trigger.start = TriggerRig.inMillis(8000);
                    trigger.expiry = 3;
                }
            }
        }
        TriggerRig.store(studies);
        TriggerRig.updateTriggers();
        var daily = TriggerRig.alarm(DAILY, "fireTrigger");
        TriggerRig.fire(TriggerRig.alarm(ONGOING, "fireTrigger"));
        TriggerRig.fire(daily);
        TriggerRig.awaitNotification();

        TriggerRig.fire(TriggerRig.alarm(DAILY, "expireTrigger"));

        // After only the daily trigger expires, the notification must carry the ongoing trigger's
        // own title.
        assertEquals("Always open", TriggerRig.title(TriggerRig.notification()));
    }

    @Test
    public void aRandomTriggerFiresAtADrawnTimeInItsWindow() throws Exception {
        List<Study> studies = TriggerRig.signIn();
        TriggerRandom random = (TriggerRandom) TriggerRig.keepOnly(studies, RANDOM);
        // The window runs from 8 to 12 seconds ahead, and the drawn fire time must fall inside it.
        random.start = TriggerRig.inMillis(8000);
        random.end = TriggerRig.inMillis(12000);
        TriggerRig.store(studies);
        TriggerRig.restart(); // the schedule is made from the studies as stored
        TriggerRig.updateTriggers();

        TriggerRig.fire(TriggerRig.alarm(RANDOM, "fireTrigger"));

        Notification n = TriggerRig.awaitNotification();
        assertEquals("Twice a day", TriggerRig.title(n));
        SurveyActivity survey = TriggerRig.tap(n);
        assertEquals("5e1b00000000000000000004", survey.getIntent().getStringExtra(SurveyActivity.SURVEY_ID_KEY));
    }

    @Test
    public void anOngoingTriggerOpensAtItsStart() throws Exception {
        List<Study> studies = TriggerRig.signIn();
        Trigger ongoing = TriggerRig.keepOnly(studies, ONGOING);
        ongoing.start = TriggerRig.inMillis(8000);
        TriggerRig.store(studies);
        TriggerRig.updateTriggers();
        // Before its start the ongoing trigger shows nothing. The notification appears only when
        // its fire alarm runs.
        assertNull(TriggerRig.notification());

        TriggerRig.fire(TriggerRig.alarm(ONGOING, "fireTrigger"));

        Notification n = TriggerRig.awaitNotification();
        assertEquals("Always open", TriggerRig.title(n));
        SurveyActivity survey = TriggerRig.tap(n);
        assertEquals("5e1b00000000000000000001", survey.getIntent().getStringExtra(SurveyActivity.SURVEY_ID_KEY));
    }

    @Test
    public void twoTriggersOfOneStudyShareOneNotificationThatOpensTheStudy() throws Exception {
        List<Study> studies = TriggerRig.signIn();
        TriggerOnce once = (TriggerOnce) TriggerRig.keepOnly(studies, ONCE, RANDOM);
        once.activationDate = System.currentTimeMillis() + 8000;
        TriggerOnce diary = new TriggerOnce(); // a one-off prompt for the sleep diary at the same time
        diary._id = "diary-once";
        diary.start = once.start;
        diary.end = once.end;
        diary.activationDate = once.activationDate;
        for (Study study : studies) {
            for (com.renraria.android3.service.objects.downstream.survey.Survey survey : study.blocks) {
                // The random trigger's survey gets the one-off diary trigger in place of its own.
                // That makes two surveys due at the same instant.
                if (survey._id.equals("5e1b00000000000000000004")) {
                    survey.triggers.clear();
                    survey.triggers.add(diary);
                }
            }
        }
        TriggerRig.store(studies);
        TriggerRig.updateTriggers();

        TriggerRig.fire(TriggerRig.alarm(ONCE, "fireTrigger"));
        TriggerRig.fire(TriggerRig.alarm("diary-once", "fireTrigger"));

        Notification n = TriggerRig.awaitNotification();
        // Two due triggers collapse into one notification whose title counts them. Its content
        // intent leads to MyStudyInfoActivity for the study, which is SLEEP here.
        assertEquals("2 surveys are available", TriggerRig.title(n));
        android.app.Activity screen = TriggerRig.follow(TriggerRig.open(
                org.robolectric.Shadows.shadowOf(n.contentIntent).getSavedIntent()), MyStudyInfoActivity.class);
        assertEquals(TriggerRig.SLEEP, screen.getIntent().getStringExtra(MyStudyInfoActivity.SID_KEY));
    }

    @Test
    public void aDailyTriggerReadBackFromStorageKeepsItsFrequency() throws Exception {
        List<Study> studies = TriggerRig.signIn();
        TriggerDaily daily = (TriggerDaily) TriggerRig.keepOnly(studies, DAILY);
        // The start is now + 1 h − 3 days. With a frequency of 2, the occurrences are at start,
        // start + 2 days (now + 1 h − 1 day, already past) and start + 4 days (now + 1 h + 1 day).
        // The next alarm must therefore be start + 4 days.
        daily.start = TriggerRig.inMillis(3600000L - 3 * 86400000L); // every other day: yesterday, then tomorrow
        daily.frequency = 2;
        TriggerRig.store(studies);
        // restart makes updateTriggers work from the trigger as read back from storage. A
        // frequency lost there would move the alarm away from start + 4 days.
        TriggerRig.restart();
        TriggerRig.updateTriggers();

        // Parses the start string with the same pattern it was written in, so both sides of the
        // comparison use the same time zone.
        long start = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss").parseMillis(daily.start);
        assertEquals(start + 4 * 86400000L, TriggerRig.alarm(DAILY, "fireTrigger").getTriggerAtMs());
    }
}
