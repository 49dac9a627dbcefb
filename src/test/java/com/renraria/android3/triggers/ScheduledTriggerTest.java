package com.renraria.android3.triggers;

import static org.junit.Assert.assertEquals;

import android.app.Notification;

import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.survey.screens.SurveyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Timed triggers of the seeded studies: their alarm fires, the notification shows, the tap opens the survey. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledTriggerTest {

    @Before
    public void setUp() throws Exception {
        TriggerRig.setUp();
    }

    @Test
    public void aOnceTriggerFiresAtItsDateAndItsNotificationOpensTheSurvey() throws Exception {
        List<Study> studies = TriggerRig.signIn();
        TriggerOnce once = (TriggerOnce) TriggerRig.keepOnly(studies, "5e1d00000000000000000005");
        once.activationDate = System.currentTimeMillis() + 8000;
        TriggerRig.store(studies);
        TriggerRig.updateTriggers();

        TriggerRig.fire(TriggerRig.alarm("5e1d00000000000000000005", "fireTrigger"));

        Notification n = TriggerRig.notification();
        assertEquals("End of study", TriggerRig.title(n));
        SurveyActivity survey = TriggerRig.tap(n);
        assertEquals("5e1b00000000000000000005", survey.getIntent().getStringExtra(SurveyActivity.SURVEY_ID_KEY));
    }
}
