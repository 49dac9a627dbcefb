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
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renraria.android3.R;
import com.renraria.android3.RenraRiaRestServiceProvider;
import com.renraria.android3.login.AppDriver;
import com.renraria.android3.service.objects.downstream.question.Question;
import com.renraria.android3.service.objects.downstream.question.QuestionTiming;
import com.renraria.android3.service.objects.downstream.survey.EndScreenButtonLink;
import com.renraria.android3.service.objects.downstream.survey.Survey;
import com.renraria.android3.service.objects.upstream.Submission.Question.StartEnd;
import com.renraria.android3.survey.screens.ImageViewerActivity;
import com.renraria.android3.survey.screens.SurveyActivity;
import com.renraria.android3.survey.screens.WebviewViewerActivity;
import com.renraria.android3.utilities.CustomToaster;
import com.renraria.android3.utilities.ResponseSubmitter;
import com.renraria.android3.utilities.StudyMemory;
import com.renraria.android3.utilities.UserController;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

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
    public void documentLinkOpensThePdfViewerWhichReportsAnUnreachableFile() {
        stored(ALL_TYPES_SURVEY).questions.get(1).pdf = "http://127.0.0.1:9/consent.pdf";
        SurveyActivity survey = open(ALL_TYPES_SURVEY, ALWAYS_OPEN_TRIGGER);
        tap(survey, R.id.answer_button);

        view(survey, R.id.question_webview_launch).performClick();
        Intent opened = shadowOf(survey).getNextStartedActivity();
        assertEquals(null, opened.getStringExtra("AttachmentType"));
        WebviewViewerActivity viewer = Robolectric.buildActivity(WebviewViewerActivity.class, opened).setup().get();
        assertEquals(View.GONE, viewer.findViewById(R.id.webview).getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.pdf_scroller).getVisibility());
        // nothing answers at that address: the viewer says so instead of showing pages
        for (int i = 0; i < 30 && viewer.findViewById(R.id.webview_error).getVisibility() != View.VISIBLE; i++) {
            run(100);
        }
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.webview_error).getVisibility());
    }

    @Test
    public void aPhotoAttachedToAQuestionIsTakenThroughTheAppsFileProvider() {
        AppDriver.addCamera(MediaStore.ACTION_IMAGE_CAPTURE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        stored(ALL_TYPES_SURVEY).questions.get(1).attachment = Question.AttachmentType.PICTURE;
        SurveyActivity survey = open(ALL_TYPES_SURVEY, ALWAYS_OPEN_TRIGGER);
        tap(survey, R.id.answer_button);

        view(survey, R.id.q_question_attach_btn).performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getChildAt(0), 0, 0);
        run(100);
        Intent capture = shadowOf(survey).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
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

    @Test
    public void timedPageWaitsForItsMinimumAndMovesOnWhenTimeIsUp() {
        QuestionTiming timing = new QuestionTiming();
        timing.toNext = 2;
        timing.toAnswer = 4;
        stored(ALL_TYPES_SURVEY).questions.get(1).timed = timing;
        SurveyActivity survey = open(ALL_TYPES_SURVEY, ALWAYS_OPEN_TRIGGER);
        tap(survey, R.id.answer_button);

        assertEquals("What did you do today?", question(survey));
        assertFalse(survey.findViewById(R.id.answer_button).isEnabled());
        assertTrue(((TextView) survey.findViewById(R.id.min_time_on_question)).getText().toString().startsWith("You can continue in"));
        assertTrue(((TextView) view(survey, R.id.max_time_on_question)).getText().toString().startsWith("Time remaining: "));
        run(2500);
        assertTrue(survey.findViewById(R.id.answer_button).isEnabled());
        run(4000);
        assertEquals("Time is up.", toast());
        assertEquals("How many hours did you sleep last night?", question(survey));
        assertTrue(survey.activeSurvey.cachedMap.get(TEXT_QUESTION).timeSkipped);
    }

    @Test
    public void earlierAnswersArePipedIntoLaterQuestions() {
        stored(ALL_TYPES_SURVEY).questions.get(4).question = "You slept *|5e1c00000000000000000103|* hours. Your email?";
        SurveyActivity survey = open(ALL_TYPES_SURVEY, ALWAYS_OPEN_TRIGGER);
        tap(survey, R.id.answer_button);
        tap(survey, R.id.answer_button);
        find(survey, EditText.class).setText("7");
        tap(survey, R.id.answer_button);

        // 7 hours: the short-sleep page is not shown
        assertEquals("You slept 7.00000 hours. Your email?", question(survey));
    }

    @Test
    public void oneRandomQuestionGroupIsAsked() {
        Survey stored = stored(ALL_TYPES_SURVEY);
        stored.questions = new ArrayList<>(stored.questions.subList(0, 2));
        stored.questions.get(0).groups = new ArrayList<>(List.of("morning"));
        stored.questions.get(1).groups = new ArrayList<>(List.of("evening"));
        stored.groupSettings.randomize = true;
        SurveyActivity survey = open(ALL_TYPES_SURVEY, ALWAYS_OPEN_TRIGGER);

        assertEquals(1, survey.activeSurvey.chosenQuestions.size());
        Question asked = survey.activeSurvey.chosenQuestions.get(0);
        assertEquals(List.of(survey.activeSurvey.chosenGroup), asked.groups);
        assertEquals(asked.question, question(survey));
    }

    @Test
    public void endScreenSurveyLinkHandsTheNextSurveyBack() {
        Survey stored = stored(ALL_TYPES_SURVEY);
        stored.questions = stored.questions.subList(0, 1);
        stored.endScreen.button.action = "SURVEY";
        stored.endScreen.button.link = new EndScreenButtonLink();
        stored.endScreen.button.link.studyId = STUDY;
        stored.endScreen.button.link.surveyId = "5e1b00000000000000000002";
        SurveyActivity survey = open(ALL_TYPES_SURVEY, ALWAYS_OPEN_TRIGGER);
        tap(survey, R.id.answer_button);
        tap(survey, R.id.single_button);
        for (int i = 0; i < 50 && !survey.activeSurvey.onEndScreenFragment; i++) {
            run(100);
        }

        tap(survey, R.id.single_button);
        assertTrue(survey.isFinishing());
        assertEquals(SurveyActivity.GO_TO_SURVEY_CODE, shadowOf(survey).getResultCode());
        Intent next = shadowOf(survey).getResultIntent();
        assertEquals("5e1b00000000000000000002", next.getStringExtra(SurveyActivity.NEXT_SURVEY_ID_KEY));
        assertEquals(ALL_TYPES_SURVEY, next.getStringExtra(SurveyActivity.LAST_SURVEY_ID_KEY));
        assertEquals(ALWAYS_OPEN_TRIGGER, next.getStringExtra(SurveyActivity.TRIGGER_ID_KEY));
    }

    @Test
    public void aStudyWithPinAsksForItBeforeTheSurvey() {
        StudyMemory.getInstance(RuntimeEnvironment.getApplication()).getFullStudyById(STUDY).settings.requirePIN = true;
        UserController.getInstance(RuntimeEnvironment.getApplication()).setPin("4321");
        SurveyActivity survey = open(ALL_TYPES_SURVEY, ALWAYS_OPEN_TRIGGER);

        AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(pin.isShowing());
        EditText entry = pin.findViewById(R.id.pinconfirm_pin);
        entry.setText("1111");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(pin.isShowing());
        assertEquals("", entry.getText().toString());
        entry.setText("4321");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(300);
        assertFalse(pin.isShowing());
        assertEquals("Welcome! This survey shows one question of each kind.", question(survey));
    }
}
