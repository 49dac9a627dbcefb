/*
 * Sends a qualifying answer to the server through the REST service, then runs
 * ParticipantActionWorker. Once the pulled responses are stored, the short-sleep trigger's
 * follow-up alarm must exist. Firing that alarm must post the trigger's notification, and tapping
 * it must open the follow-up survey. The order matters: the modified trigger is stored before the
 * answer is sent, and the worker runs only after the send has completed.
 */
package com.renraria.android3.triggers;

import static org.junit.Assert.assertEquals;

import android.app.Notification;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.renraria.android3.RenraRiaRestServiceProvider;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;
import com.renraria.android3.service.objects.upstream.Submission.SurveyAnswer;
import com.renraria.android3.survey.screens.SurveyActivity;
import com.renraria.android3.utilities.ParticipantActionWorker;
import com.renraria.android3.utilities.UserController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/**
 * A participant-action trigger: an answer on the server that meets its action becomes a one-off
 * trigger after the pulled responses are stored.
 */
@RunWith(RobolectricTestRunner.class)
public class ParticipantActionTriggerTest {
    /**
     * This is the only trigger kept, so the follow-up alarm can come from no other trigger.
     */
    private static final String SHORT_SLEEP = "5e1d00000000000000000003";

    @Before
    public void setUp() throws Exception {
        TriggerRig.setUp();
    }

    @Test
    public void aPulledAnswerMeetingTheActionFiresTheFollowUpAfterItsDelay() throws Exception {
        List<Study> studies = TriggerRig.signIn();
        TriggerParticipantAction pa = (TriggerParticipantAction) TriggerRig.keepOnly(studies, SHORT_SLEEP);
        // An 8-second offset puts the follow-up alarm just ahead of now. The test fires it by
        // hand, so it never actually waits out the delay.
        pa.timing.offsetValue = 8;
        pa.timing.offsetUnits = "seconds";
        TriggerRig.store(studies);
        // The answer belongs to the wellbeing study. The question id set below is the one whose
        // number the action compares.
        SurveyAnswer answer = new SurveyAnswer(TriggerRig.WELLBEING, "5e1b00000000000000000001");
        // The answer is dated now, so its creation time matches the moment the worker pulls it.
        answer.timestamp.created = System.currentTimeMillis();
        QuestionAnswer hours = new QuestionAnswer();
        hours.id = "5e1c00000000000000000103";
        hours.numberResponse = 5.0; // under the trigger's 6 hours
        answer.questions = Collections.singletonList(hours);
        // execute() completes the call synchronously, so the answer is on the server before the
        // worker is queued.
        RenraRiaRestServiceProvider.getRestService()
                .sendAnswer(UserController.getInstance(TriggerRig.app()).getAccessToken(), TriggerRig.WELLBEING, answer).execute();

        // Queuing the worker by hand stands in for a scheduled run. settle then lets it finish and
        // arm the alarm.
        WorkManager.getInstance(TriggerRig.app()).enqueue(OneTimeWorkRequest.from(ParticipantActionWorker.class));
        TriggerRig.settle();
        // The follow-up's trigger id is the trigger id followed by "&&" and further text, so it is
        // matched by prefix instead of through alarm(id, action).
        TriggerRig.fire(TriggerRig.alarm(i -> "fireTrigger".equals(i.getAction())
                && i.getStringExtra("triggerIdKey").startsWith(SHORT_SLEEP + "&&"), "the follow-up"));

        Notification n = TriggerRig.awaitNotification();
        assertEquals("After short sleep", TriggerRig.title(n));
        SurveyActivity survey = TriggerRig.tap(n);
        assertEquals("5e1b00000000000000000003", survey.getIntent().getStringExtra(SurveyActivity.SURVEY_ID_KEY));
    }
}
