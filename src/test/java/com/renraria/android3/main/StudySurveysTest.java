/*
 * Checks three things on a joined study. The ongoing-survey count on its My Studies row must match
 * the number listed on the study's own page. Each listed survey must have produced exactly one
 * MW_notifyTriggerFiring broadcast. Tapping the first survey that is not time-use must open
 * SurveyActivity with that entry's survey and trigger ids.
 */
package com.renraria.android3.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.renraria.android3.R;
import com.renraria.android3.login.AppDriver;
import com.renraria.android3.main.screens.MainActivity;
import com.renraria.android3.survey.screens.MyStudyInfoActivity;
import com.renraria.android3.survey.screens.SurveyActivity;
import com.renraria.android3.triggers.ActiveTrigger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StudySurveysTest {
    private static final String STUDY = "5e1a00000000000000000001";

    @Before
    public void setUp() throws Exception {
        AppDriver.setUp();
    }

    @Test
    public void aJoinedStudyCountsItsSurveysAndOpensTheTappedOne() throws Exception {
        AppDriver.enrol(AppDriver.logInBefore(AppDriver.newEmail(), "Analytical1"), STUDY);
        MainActivity main = (MainActivity) AppDriver.launch();
        ListView studies = main.findViewById(android.R.id.list);
        // The zero form of the plural is built here so the wait can tell when the row shows
        // anything else.
        String none = main.getResources().getQuantityString(R.plurals.active_surveys, 0, 0);
        // Waiting until the row's text differs from the zero form means at least one survey has
        // been counted.
        AppDriver.waitForScreen(() -> studies.getChildCount() > 0 && !none.equals(count(studies)), "the study's ongoing surveys to be counted");
        String counted = count(studies);

        studies.getChildAt(0).performClick();
        MyStudyInfoActivity info = (MyStudyInfoActivity) AppDriver.nextScreen(main);
        ListView surveys = info.findViewById(R.id.active_surveys_list);
        int listed = surveys.getCount();
        // The row's text must equal the plural built from the page's own count; for example, three
        // listed surveys must give the quantity string for 3.
        assertEquals(main.getResources().getQuantityString(R.plurals.active_surveys, listed, listed), counted);
        // Each ongoing survey's firing is told once (one broadcast, so one "new survey" toast).
        assertEquals(listed, shadowOf(main.getApplication()).getBroadcastIntents().stream()
                .filter(sent -> "MW_notifyTriggerFiring".equals(sent.getAction())).count());

        // Skips time-use entries from the top; at least one listed survey must not be time-use, or
        // the loop runs past the end of the list.
        int row = 0;
        while (((ActiveTrigger) surveys.getItemAtPosition(row)).isTimeUse) {
            row++;
        }
        ActiveTrigger tapped = (ActiveTrigger) surveys.getItemAtPosition(row);
        // performItemClick goes through the list's item click listener, with the same index passed
        // as both position and id.
        surveys.performItemClick(surveys.getChildAt(row), row, row);
        Activity survey = AppDriver.nextScreen(info);
        assertEquals(SurveyActivity.class, survey.getClass());
        assertFalse(survey.isFinishing());
        // The intent must carry the tapped entry's own survey and trigger ids, not just those of
        // any survey.
        assertEquals(tapped.surveyId, survey.getIntent().getStringExtra(SurveyActivity.SURVEY_ID_KEY));
        assertEquals(tapped.triggerId, survey.getIntent().getStringExtra(SurveyActivity.TRIGGER_ID_KEY));
    }

    private static String count(ListView studies) {
        return ((TextView) studies.getChildAt(0).findViewById(R.id.study_active_surveys)).getText().toString();
    }
}
