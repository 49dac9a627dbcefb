package com.renraria.android3.survey;

import static com.renraria.android3.survey.SurveyPages.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.renraria.android3.AppStart;
import com.renraria.android3.R;
import com.renraria.android3.RenraRiaRestServiceProvider;
import com.renraria.android3.db.PastResponse;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;
import com.renraria.android3.utilities.StudyMemory;
import com.renraria.android3.utilities.UserController;
import com.renraria.android3.survey.screens.SurveyActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Takes the seeded survey that holds one question of each kind as a user would, from the app's
 * start: each page first
 * with input it refuses, then with good input; then review, edit one answer, submit, end screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TakeSurveyTest {

    @Test
    public void answersEveryPageThenReviewsEditsAndSubmits() throws Exception {
        SurveyActivity survey = openFromAppStart("All question types");

        assertEquals("Welcome! This survey shows one question of each kind.", question(survey));
        tap(survey, R.id.answer_button);

        assertEquals("What did you do today?", question(survey));
        find(survey, EditText.class).setText("Walked");
        tap(survey, R.id.answer_button);

        assertEquals("How many hours did you sleep last night?", question(survey));
        tap(survey, R.id.skip_button);
        assertEquals("This question needs an answer.", toast());
        tap(survey, R.id.answer_button);
        assertEquals("Please answer this question.", toast());
        find(survey, EditText.class).setText("30");
        tap(survey, R.id.answer_button);
        assertEquals("The number must be at most 24.", toast());
        find(survey, EditText.class).setText("5");
        tap(survey, R.id.answer_button);

        // shown because fewer than 6 hours were slept
        assertEquals("Less than 6 hours of sleep: try to rest tonight.", question(survey));
        tap(survey, R.id.answer_button);

        assertEquals("Your contact email", question(survey));
        find(survey, EditText.class).setText("demo@");
        tap(survey, R.id.answer_button);
        assertEquals("Please enter a valid email address.", toast());
        find(survey, EditText.class).setText("demo@example.org");
        tap(survey, R.id.answer_button);

        assertEquals("Your phone number", question(survey));
        ((EditText) view(survey, R.id.phone_phone)).setText("555-12");
        tap(survey, R.id.answer_button);
        assertEquals("Please enter a valid phone number.", toast());
        ((EditText) view(survey, R.id.phone_phone)).setText("+15551234567");
        tap(survey, R.id.answer_button);

        assertEquals("How do you feel right now?", question(survey));
        tapRow(survey, 1);
        tap(survey, R.id.answer_button);

        assertEquals("Which of these did you do today?", question(survey));
        tap(survey, R.id.answer_button);
        assertEquals("Please choose at least 1.", toast());
        tapRow(survey, 0);
        tapRow(survey, 2);
        tap(survey, R.id.answer_button);

        assertEquals("Rank these by importance to you", question(survey));
        ((EditText) row(survey, 0).findViewById(R.id.ranking_choice_rank)).setText("1");
        tap(survey, R.id.answer_button);
        assertEquals("Please rank every choice.", toast());
        for (int i = 1; i < 4; i++) {
            ((EditText) row(survey, i).findViewById(R.id.ranking_choice_rank)).setText(String.valueOf(i + 1));
        }
        tap(survey, R.id.answer_button);

        assertEquals("How did you split your waking time?", question(survey));
        slide(row(survey, 0).findViewById(R.id.percent_fill_seek_bar), 50);
        tap(survey, R.id.answer_button);
        assertEquals("Please share out the full amount.", toast());
        slide(row(survey, 1).findViewById(R.id.percent_fill_seek_bar), 20);
        slide(row(survey, 2).findViewById(R.id.percent_fill_seek_bar), 30);
        tap(survey, R.id.answer_button);

        assertEquals("Where were you most of the day?", question(survey));
        find(survey, EditText.class).setText("Hom");
        tap(survey, R.id.answer_button);
        assertEquals("You must choose an answer from list.", toast());
        find(survey, EditText.class).setText("Home");
        tap(survey, R.id.answer_button);

        assertEquals("How stressed were you today?", question(survey));
        slide(view(survey, R.id.ss_seek_bar), 40);
        tap(survey, R.id.answer_button);

        assertEquals("When did you last see a doctor?", question(survey));
        ((EditText) view(survey, R.id.day)).setText("12");
        ((EditText) view(survey, R.id.year)).setText("2024");
        tap(survey, R.id.answer_button);
        assertEquals("Please choose a month.", toast());
        ((Spinner) view(survey, R.id.month_dropdown)).setSelection(3);
        tap(survey, R.id.answer_button);

        assertEquals("When did you wake up?", question(survey));
        TimePicker time = view(survey, R.id.timePicker1);
        time.setHour(22);
        tap(survey, R.id.answer_button);
        assertEquals("Time cannot be later than: 14:00", toast());
        time.setHour(7);
        time.setMinute(15);
        tap(survey, R.id.answer_button);

        assertEquals("When did you last exercise?", question(survey));
        ((Spinner) view(survey, R.id.month_dropdown)).setSelection(6);
        ((EditText) view(survey, R.id.day)).setText("31");
        ((EditText) view(survey, R.id.year)).setText("2026");
        ((EditText) view(survey, R.id.hour)).setText("24");
        ((EditText) view(survey, R.id.minute)).setText("30");
        tap(survey, R.id.answer_button);
        assertEquals("\"31\" is not a valid day.", toast());
        ((EditText) view(survey, R.id.day)).setText("30");
        tap(survey, R.id.answer_button);
        assertEquals("Please enter a valid time.", toast());
        ((EditText) view(survey, R.id.hour)).setText("18");
        tap(survey, R.id.answer_button);

        assertEquals("Minutes of sleep", question(survey));
        assertTrue(AppStart.texts(survey).contains("300.0"));
        tap(survey, R.id.answer_button);

        // what the pages made of the input
        Map<String, QuestionAnswer> answers = survey.activeSurvey.cachedMap;
        assertEquals(1.0, answers.get("5e1c00000000000000000107").numberResponse, 0);
        assertArrayEquals(new Integer[]{0, 2}, answers.get("5e1c00000000000000000108").numberGroupResponse);
        assertArrayEquals(new Integer[]{0, 1, 2, 3}, answers.get("5e1c00000000000000000109").numberGroupResponse);
        assertArrayEquals(new Integer[]{50, 20, 30}, answers.get("5e1c00000000000000000110").numberGroupResponse);
        assertEquals("2024-03-12", answers.get("5e1c00000000000000000113").stringResponse);
        assertEquals("07:15", answers.get("5e1c00000000000000000114").stringResponse);
        assertEquals("2026-06-30T18:30", answers.get("5e1c00000000000000000115").stringResponse);

        // review: every answer listed; edit one, which returns to the review
        assertTrue(AppStart.texts(survey).containsAll(List.of("Walked", "5.00000")));
        ListView reviewList = survey.findViewById(R.id.review_list);
        assertEquals(16, reviewList.getCount());
        tapReviewRow(survey, reviewList, "5e1c00000000000000000102");
        assertEquals("What did you do today?", question(survey));
        find(survey, EditText.class).setText("Walked and read");
        tap(survey, R.id.answer_button);
        assertTrue(AppStart.texts(survey).contains("Walked and read"));

        tap(survey, R.id.single_button);
        run(2000);
        assertEquals("Thank you!", ((TextView) survey.findViewById(R.id.end_screen_title)).getText().toString());
        assertEquals("Your answers were saved.", ((TextView) survey.findViewById(R.id.end_screen_content)).getText().toString());
        tap(survey, R.id.single_button);
        assertTrue(survey.isFinishing());

        // the stand-in holds the response and nothing waits in the app's cache
        assertTrue(StudyMemory.getInstance(survey).getCachedResponses().isEmpty());
        UserController users = UserController.getInstance(survey);
        List<PastResponse> stored = RenraRiaRestServiceProvider.getRestService().getParticipantActionResponses(
                users.getDeviceId(), users.getAccessToken(), "Android", "4.10.3", "0").execute().body();
        assertTrue(stored.stream().anyMatch(r -> ALL_TYPES_SURVEY.equals(r.surveyId)));
    }

    private static void tapReviewRow(SurveyActivity survey, ListView list, String questionId) {
        for (int i = 0; i < list.getCount(); i++) {
            if (questionId.equals(((QuestionAnswer) list.getItemAtPosition(i)).id)) {
                list.setSelection(i);
                run(100);
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                run(700);
                return;
            }
        }
    }
}
