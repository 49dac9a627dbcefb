package com.renraria.android3.survey;

import static com.renraria.android3.survey.SurveyPages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.renraria.android3.R;
import com.renraria.android3.RenraRiaRestServiceProvider;
import com.renraria.android3.service.objects.downstream.survey.Survey;
import com.renraria.android3.service.objects.upstream.Submission.Question.StartEnd;
import com.renraria.android3.survey.screens.ImageViewerActivity;
import com.renraria.android3.survey.screens.SurveyActivity;
import com.renraria.android3.survey.screens.WebviewViewerActivity;
import com.renraria.android3.utilities.CustomToaster;
import com.renraria.android3.utilities.ResponseSubmitter;
import com.renraria.android3.utilities.StudyMemory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The survey screen's other jobs: skip with confirmation, header attachments, a failed send. */
@RunWith(RobolectricTestRunner.class)
public class SurveyJobsTest {

    private static final String TEXT_QUESTION = "5e1c00000000000000000102";

    @Before
    public void signIn() throws Exception {
        signInAndLoadStudies();
    }

    @Test
    public void skipAsksFirstAndBackReturnsToTheQuestion() {
        stored(ALL_TYPES_SURVEY).questions.get(1).confirmSkip = true;
        SurveyActivity survey = open(ALL_TYPES_SURVEY, ALWAYS_OPEN_TRIGGER);
        tap(survey, R.id.answer_button);
        assertEquals("What did you do today?", question(survey));

        tap(survey, R.id.skip_button);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run(700);
        assertEquals("What did you do today?", question(survey));

        tap(survey, R.id.skip_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(700);
        assertEquals("Question skipped.", toast());
        assertEquals("How many hours did you sleep last night?", question(survey));
        assertTrue(survey.activeSurvey.cachedMap.get(TEXT_QUESTION).skipped);

        tap(survey, R.id.back_button);
        assertEquals("What did you do today?", question(survey));
    }

    @Test
    public void webLinkOpensTheViewerAndTheVisitIsTimed() {
        stored(ALL_TYPES_SURVEY).questions.get(1).web = "http://127.0.0.1:9/about";
        stored(ALL_TYPES_SURVEY).questions.get(1).attachmentText = "Read more";
        SurveyActivity survey = open(ALL_TYPES_SURVEY, ALWAYS_OPEN_TRIGGER);
        tap(survey, R.id.answer_button);

        view(survey, R.id.question_webview_launch).performClick();
        Intent opened = shadowOf(survey).getNextStartedActivity();
        assertEquals(WebviewViewerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("WEB", opened.getStringExtra("AttachmentType"));
        assertEquals("#2E6DA4", opened.getStringExtra("KeyForBarColor"));

        WebviewViewerActivity viewer = Robolectric.buildActivity(WebviewViewerActivity.class, opened).setup().get();
        viewer.findViewById(R.id.webview_close).performClick();
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());

        StartEnd visit = survey.activeSurvey.attachmentTimingsMap.get(TEXT_QUESTION).get(0);
        assertEquals(0, visit.end);
        shadowOf(survey).receiveResult(opened, Activity.RESULT_OK, null);
        assertTrue(visit.end >= visit.start);
    }

    @Test
    public void questionPictureOpensFullScreenAndClosesOnTap() {
        stored(ALL_TYPES_SURVEY).questions.get(0).picture = "http://127.0.0.1:9/welcome.png";
        SurveyActivity survey = open(ALL_TYPES_SURVEY, ALWAYS_OPEN_TRIGGER);

        view(survey, R.id.question_q_image).performClick();
        Intent opened = shadowOf(survey).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/welcome.png", opened.getStringExtra("imageURL"));

        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, opened).setup().get();
        viewer.findViewById(R.id.image_viewer_image).performClick();
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
    }

    @Test
    public void answersTheServerRefusesStayCachedAndAreSentLater() {
        Survey stored = stored(ALL_TYPES_SURVEY);
        stored.questions = stored.questions.subList(0, 2);
        SurveyActivity survey = open(ALL_TYPES_SURVEY, ALWAYS_OPEN_TRIGGER);
        tap(survey, R.id.answer_button);
        find(survey, EditText.class).setText("Walked");
        tap(survey, R.id.answer_button);

        // the stand-in refuses an answer to a survey its study does not hold
        survey.activeSurvey.studyAnswer.surveyId = "5e1b0000000000000000ffff";
        tap(survey, R.id.single_button);
        for (int i = 0; i < 50 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            run(100);
        }
        // asked whether to keep the unsent answers: yes
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(700);
        assertTrue(survey.activeSurvey.onEndScreenFragment);
        StudyMemory memory = StudyMemory.getInstance(survey);
        assertEquals(1, memory.getCachedResponses().size());

        memory.getCachedResponses().get(0).surveyId = ALL_TYPES_SURVEY;
        boolean[] done = new boolean[1];
        ResponseSubmitter.getInstance(survey).submitResponses(RenraRiaRestServiceProvider.getRestService(), CustomToaster.getInstance(survey), null, () -> done[0] = true);
        for (int i = 0; i < 50 && !done[0]; i++) {
            run(100);
        }
        assertTrue(done[0]);
        assertTrue(memory.getCachedResponses().isEmpty());
    }
}
