/*
 * Robolectric test of the time-use grid, whose four primary rows make up the day. answerSpan
 * selects a range of rows and taps it to start a sub-survey, answers that sub-survey, and hands
 * its result back to the grid. A submit while rows are still empty must be refused with a toast
 * and send nothing. Filling the rest of the day then lets the grid send both spans, each with its
 * answer.
 */
package com.renraria.android3.media;

import static com.renraria.android3.media.MediaRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renraria.android3.AppStart;
import com.renraria.android3.R;
import com.renraria.android3.login.AppDriver;
import com.renraria.android3.survey.screens.SurveyActivity;
import com.renraria.android3.survey.screens.TimeUseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TimeUseTest {

    @Test
    public void spansOfTheDayAreAnsweredInSubSurveysAndSentWhenTheDayIsFull() throws Exception {
        logInEnrolled();
        // The count before the test is the baseline, because the backend is shared by tests and
        // may already hold answers to this survey.
        int sentBefore = answersTo("5e1b00000000000000000010").size();
        TimeUseActivity grid = (TimeUseActivity) openFromStart("Yesterday's time use");
        ListView rows = grid.findViewById(R.id.time_use_list);
        assertEquals(4, rows.getCount());

        // Rows 0 and 1 with choice 0.
        answerSpan(grid, rows, 0, 1, 0);
        assertTrue(AppStart.texts(grid).toString(), AppStart.texts(grid).contains("Working"));

        // Rows 2 and 3 are still empty, so this submit must be refused and the stored count must
        // not change.
        tap(grid, R.id.time_use_submit);
        assertEquals("Please answer every hour of the day first.", AppDriver.lastToast());
        assertEquals(sentBefore, answersTo("5e1b00000000000000000010").size());

        // Rows 2 and 3 with choice 2 fill the rest of the day.
        answerSpan(grid, rows, 2, 3, 2);
        tap(grid, R.id.time_use_submit);
        waitFor(grid::isFinishing, "the time-use answers to be sent");

        JsonObject sent = lastAnswerTo("5e1b00000000000000000010");
        // Each row is one hour, so the first span covers two hours and the second ends two hours
        // after it.
        JsonArray spans = sent.getAsJsonObject("timeUse").getAsJsonArray("primary");
        assertEquals(2, spans.size());
        JsonObject first = spans.get(0).getAsJsonObject();
        assertEquals("2026-12-13T08:00:00", first.get("start").getAsString());
        assertEquals("2026-12-13T10:00:00", first.get("end").getAsString());
        JsonObject answer = first.getAsJsonArray("questions").get(0).getAsJsonObject();
        assertEquals("5e1c00000000000000001001", answer.get("id").getAsString());
        // The stored number is the index of the chosen item.
        assertEquals(0, answer.get("numberResponse").getAsInt());
        assertEquals("2026-12-13T12:00:00", spans.get(1).getAsJsonObject().get("end").getAsString());
    }

    /** Selects rows from..to of the primary column, taps the span and picks a choice in its survey. */
    private static void answerSpan(TimeUseActivity grid, ListView rows, int from, int to, int choice) {
        cell(rows, from).performClick();
        cell(rows, to).performClick();
        // The first two clicks mark the range, and the repeated click on its first row opens the
        // span's sub-survey; without it nothing is started for a result.
        cell(rows, from).performClick();
        ShadowActivity.IntentForResult started = startedForResult(grid);
        assertEquals("primary", started.intent.getStringExtra(SurveyActivity.TIME_USE_KEY));

        SurveyActivity survey = (SurveyActivity) start(started.intent);
        assertEquals("What were you doing?", question(survey));
        ListView choices = page(survey).getView().findViewById(R.id.question_listview);
        // Position choice + 1 skips the question header at child 0, so choice 2 taps position 3.
        choices.performItemClick(choices.getChildAt(choice + 1), choice + 1, choices.getItemIdAtPosition(choice + 1));
        tap(survey, R.id.answer_button);
        // Submits the sub-survey, which finishes with a result for the grid.
        tap(survey, R.id.single_button);
        assertTrue(survey.isFinishing());
        // Passes the finished sub-survey's result code and intent back to the grid, as the system
        // would.
        answer(grid, started, shadowOf(survey).getResultCode(), shadowOf(survey).getResultIntent());
    }

    private static View cell(ListView rows, int position) {
        rows.setSelection(position);
        run(100);
        // As in MediaRig, child index is position minus the first visible position; the lookup
        // returns the row's primary-column selector.
        return rows.getChildAt(position - rows.getFirstVisiblePosition()).findViewById(R.id.primary_selector);
    }
}
