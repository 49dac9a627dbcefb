package com.renraria.android3.survey;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.renraria.android3.AppStart;
import com.renraria.android3.R;
import com.renraria.android3.RenraRiaRestService;
import com.renraria.android3.RenraRiaRestServiceProvider;
import com.renraria.android3.TriggerAdminService;
import com.renraria.android3.login.AppDriver;
import com.renraria.android3.service.objects.downstream.CreateAndLoginResponse;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.service.objects.downstream.survey.Survey;
import com.renraria.android3.service.objects.upstream.LoginUser;
import com.renraria.android3.survey.screens.SurveyActivity;
import com.renraria.android3.survey.screens.fragments.BaseQuestionFragment;
import com.renraria.android3.utilities.StudyMemory;
import com.renraria.android3.utilities.UserController;
import com.renraria.android3.utilities.UserProfile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Test helper: signs the seeded user in and loads the studies through the app's own classes (as
 * LoginFragment and MyStudiesFragment do), then opens a survey as MyStudyInfoActivity does and
 * reads and works its pages.
 */
final class SurveyPages {
    static final String STUDY = "5e1a00000000000000000001";
    static final String ALL_TYPES_SURVEY = "5e1b00000000000000000001";
    static final String ALWAYS_OPEN_TRIGGER = "5e1d00000000000000000001";

    private SurveyPages() {
    }

    /** Signs in as the seeded demo user, stores the studies and builds the active triggers. */
    static void signInAndLoadStudies() throws Exception {
        AppDriver.setUp();
        Application app = RuntimeEnvironment.getApplication();
        RenraRiaRestService api = RenraRiaRestServiceProvider.getRestService();
        LoginUser login = new LoginUser();
        login.email = "demo@example.org";
        login.password = "demo1234";
        CreateAndLoginResponse response = api.loginUser(login).execute().body();
        UserProfile profile = new UserProfile();
        profile.accessToken = response.token;
        profile.email = response.email;
        profile.firstName = response.firstName;
        profile.lastName = response.lastName;
        UserController users = UserController.getInstance(app);
        users.set(profile);
        List<Study> studies = api.getStudies(users.getDeviceId(), users.getAccessToken(), "Android", "4.10.3", "0").execute().body();
        StudyMemory.getInstance(app).updateLocalMyStudies(studies, app);
        AppStart.runWorkInThisProcess();
        OneTimeWorkRequest update = new OneTimeWorkRequest.Builder(TriggerAdminService.class)
                .setInputData(new Data.Builder().putString("action", TriggerAdminService.UPDATE_TRIGGERS).build())
                .build();
        WorkManager.getInstance(app).enqueue(update);
        for (int i = 0; i < 100 && !finished(update); i++) {
            run(100);
        }
        run(300);
    }

    /**
     * AppStart.run, past one Robolectric quirk: a receiver has a single pending result, so two
     * broadcasts reaching it before the main looper runs (two trigger firings) end with "Broadcast
     * already finished" after the receiver has run for both.
     */
    static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            quietly(() -> AppStart.run(end - System.currentTimeMillis()));
        }
    }

    static void quietly(Runnable step) {
        AppStart.quietly(step);
    }

    private static boolean finished(OneTimeWorkRequest work) {
        try {
            WorkInfo info = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfoById(work.getId()).get();
            return info != null && info.getState().isFinished();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * From the app's start as a user: a new account that joined the study, the launcher, My
     * Studies, the study's page, then a tap on the survey's row.
     */
    static SurveyActivity openFromAppStart(String surveyTitle) throws Exception {
        AppDriver.setUp();
        AppDriver.enrol(AppDriver.logInBefore(AppDriver.newEmail(), "Analytical1"), STUDY);
        Activity main = AppDriver.launch();
        ListView studies = main.findViewById(android.R.id.list);
        AppDriver.waitForScreen(() -> studies.getChildCount() > 0 && ((TextView) studies.getChildAt(0).findViewById(R.id.study_active_surveys))
                .getText().toString().matches("[1-9][0-9]* surveys? to take"), "the joined study's surveys to be counted");
        studies.getChildAt(0).performClick();
        Activity info = nextScreen(main);
        ListView surveys = info.findViewById(R.id.active_surveys_list);
        // the study's surveys are listed once its triggers are active
        for (int round = 0; round < 100; round++) {
            for (int i = 0; i < surveys.getChildCount(); i++) {
                if (surveyTitle.equals(((TextView) surveys.getChildAt(i).findViewById(R.id.survey_title)).getText().toString())) {
                    surveys.performItemClick(surveys.getChildAt(i), i, i);
                    return (SurveyActivity) nextScreen(info);
                }
            }
            run(100);
        }
        throw new AssertionError("no survey " + surveyTitle + " on the study's page: " + AppStart.texts(info));
    }

    /** Waits for the app screen the activity starts next and starts it. */
    static Activity nextScreen(Activity from) {
        for (int i = 0; i < 100; i++) {
            Intent next = shadowOf(from.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().startsWith("com.renraria.android3.")) {
                return start(next);
            }
            run(100);
        }
        throw new AssertionError("no screen opened from " + from);
    }

    /** Opens the screen as AppStart does, then lets it settle. */
    static Activity start(Intent intent) {
        Activity activity = AppStart.open(intent);
        run(700);
        return activity;
    }

    /** The seeded survey as the app stores it, for a test to set up one of its questions. */
    static Survey stored(String surveyId) {
        return StudyMemory.getInstance(RuntimeEnvironment.getApplication()).getFullStudyById(STUDY).getSurveyById(surveyId);
    }

    /** Starts SurveyActivity with the extras MyStudyInfoActivity gives it. */
    static SurveyActivity open(String surveyId, String triggerId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SurveyActivity.class);
        intent.putExtra(SurveyActivity.STUDY_ID_KEY, STUDY);
        intent.putExtra(SurveyActivity.SURVEY_ID_KEY, surveyId);
        intent.putExtra(SurveyActivity.TRIGGER_ID_KEY, triggerId);
        intent.putExtra(SurveyActivity.LINKED_TIME_KEY, 0L);
        return (SurveyActivity) start(intent);
    }

    static BaseQuestionFragment page(SurveyActivity activity) {
        return (BaseQuestionFragment) activity.getSupportFragmentManager().findFragmentByTag("currentQFrag");
    }

    /** The question text; choice pages show it in their list's header, the others above the input. */
    static String question(SurveyActivity activity) {
        ListView list = page(activity).getView().findViewById(R.id.question_listview);
        View header = list.getVisibility() == View.VISIBLE && list.getChildCount() > 0 ? list.getChildAt(0) : page(activity).getView();
        return ((TextView) header.findViewById(R.id.question_text)).getText().toString();
    }

    static <T extends View> T find(SurveyActivity activity, Class<T> type) {
        return first(page(activity).getView(), type);
    }

    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The page's choice list (choices start at position 1, after the question header). */
    static ListView list(SurveyActivity activity) {
        return page(activity).getView().findViewById(R.id.question_listview);
    }

    /** The row view of the choice at this display index, scrolled into view. */
    static View row(SurveyActivity activity, int choice) {
        ListView list = list(activity);
        list.setSelection(choice + 1);
        run(100);
        return list.getChildAt(choice + 1 - list.getFirstVisiblePosition());
    }

    /** Taps the row of the choice at this display index. */
    static void tapRow(SurveyActivity activity, int choice) {
        ListView list = list(activity);
        View row = row(activity, choice);
        list.performItemClick(row, choice + 1, list.getItemIdAtPosition(choice + 1));
        run(100);
    }

    /** Drags a slider to a value as a finger would: touch, move, lift. */
    static void slide(SeekBar bar, int value) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(value);
        listener.onProgressChanged(bar, value, true);
        listener.onStopTrackingTouch(bar);
    }

    static <T extends View> T view(SurveyActivity activity, int id) {
        return page(activity).getView().findViewById(id);
    }

    /** Taps a button of the survey screen and lets the page change and the button shield pass. */
    static void tap(SurveyActivity activity, int buttonId) {
        ShadowToast.reset();
        activity.findViewById(buttonId).performClick();
        run(700);
    }

    /** The text of the last toast, or null. */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
    }
}
