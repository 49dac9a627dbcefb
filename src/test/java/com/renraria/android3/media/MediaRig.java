/*
 * Drives the app under Robolectric the way a participant would, then reads what the test backend
 * saved. logInEnrolled resets per-process state, logs in a new account and enrolls it in STUDY.
 * openFromStart then walks from the launch screen to a survey, using waitFor, run, nextScreen and
 * start so the main looper and background threads can progress between steps. The page, question,
 * view and tap helpers act on the current survey page. serverState and the answer lookups reread
 * the backend's data.json through reflection. Calls follow that order: log in, open, work the
 * pages, submit, then read.
 */
package com.renraria.android3.media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renraria.android3.AppStart;
import com.renraria.android3.R;
import com.renraria.android3.RenraRiaRestServiceProvider;
import com.renraria.android3.login.AppDriver;
import com.renraria.android3.main.screens.MainActivity;
import com.renraria.android3.service.objects.upstream.EnrollStudy;
import com.renraria.android3.survey.screens.SurveyActivity;
import com.renraria.android3.survey.screens.fragments.BaseQuestionFragment;

import com.renraria.android3.triggers.ActiveTrigger;
import com.renraria.android3.utilities.TriggerMemory;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper for the media and special questions: a new participant of the seed's first study,
 * logged in on this device, starts the app, opens the study from My Studies and a survey from the
 * study's list, as a user would; then works the survey's pages and reads what reached the backend.
 */
final class MediaRig {
    /**
     * Key under which hasActiveSurvey looks up triggers, and the study every test enrolls in.
     */
    static final String STUDY = "5e1a00000000000000000001";
    /**
     * Set by each logInEnrolled call, so it always holds the token of the latest account.
     */
    static String token;

    private MediaRig() {
    }

    /** Logs a fresh account in on this device, enrolled in the first study; returns its token. */
    static String logInEnrolled() throws Exception {
        // Runs before the resets and the login below so that they act on this test's application.
        AppDriver.setUp();
        // FileProvider keeps its roots from the first test's files folder; each test has its own
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // sCache is private and static, hence setAccessible and get(null); once the map is
        // emptied, the next lookup builds its roots from the current test's folders.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // WorkManager's scheduler runs work only in the app's default process; Robolectric names none.
        ShadowApplication.setProcessName(RuntimeEnvironment.getApplication().getApplicationInfo().processName);
        // A new address on every call gives each test an account with no earlier answers, even
        // though all tests share one backend.
        token = AppDriver.logInBefore(AppDriver.newEmail(), "Analytical1");
        EnrollStudy enroll = new EnrollStudy();
        enroll.confirm = true;
        // Runs synchronously through execute() and ignores the response, so a refused enrollment
        // only shows later as a timeout waiting for the study on My Studies.
        RenraRiaRestServiceProvider.getRestService().enrollStudy(token, "", "0", STUDY, enroll).execute();
        return token;
    }

    /** From the app's start: My Studies → the study → the survey with this title. */
    static Activity openFromStart(String surveyTitle) {
        MainActivity main = (MainActivity) AppDriver.launch();
        // Waits for the study list before checking triggers, since triggers are refreshed only
        // after the studies load.
        waitFor(() -> AppStart.texts(main).contains("Daily Wellbeing"), "the study on My Studies");
        // the study's triggers are brought up to date in the background after the studies load
        waitFor(() -> hasActiveSurvey(surveyTitle), "the survey's trigger to become active");
        // withText returns null until the row's TextView is attached to the window, so the search
        // is repeated inside waitFor.
        waitFor(() -> withText(main.getWindow().getDecorView(), "Daily Wellbeing") != null, "the study row");
        View study = withText(main.getWindow().getDecorView(), "Daily Wellbeing");
        // The TextView has no listener of its own, so this climbs to the row container that
        // handles the tap; if no ancestor has one, the cast fails once getParent reaches the
        // window's non-View root.
        while (!study.hasOnClickListeners()) {
            study = (View) study.getParent();
        }
        study.performClick();
        Activity info = nextScreen(main);
        ListView surveys = info.findViewById(R.id.active_surveys_list);
        // A one-element array lets the lambda store the position it found, because a lambda cannot
        // assign a local variable.
        int[] at = {-1};
        waitFor(() -> (at[0] = position(surveys, surveyTitle)) >= 0, "the survey " + surveyTitle + " in the study's list");
        // setSelection scrolls the row into the laid-out range and run(200) lets layout happen;
        // ListView keeps views only for visible rows, so position 7 with first visible 5 is child
        // 2.
        surveys.setSelection(at[0]);
        run(200);
        View row = surveys.getChildAt(at[0] - surveys.getFirstVisiblePosition());
        // Passing the row, position and id invokes the list's item click listener as a tap would.
        surveys.performItemClick(row, at[0], surveys.getItemIdAtPosition(at[0]));
        return nextScreen(info);
    }

    /**
     * Items are assumed to be ActiveTrigger; -1 when no name matches keeps the waitFor in
     * openFromStart polling.
     */
    private static int position(ListView list, String surveyTitle) {
        for (int i = 0; i < list.getCount(); i++) {
            if (surveyTitle.equals(((ActiveTrigger) list.getItemAtPosition(i)).surveyName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Idles the main looper until the condition holds, past one Robolectric quirk: a receiver has
     * a single pending result, so two trigger broadcasts reaching it before the looper runs end
     * with "Broadcast already finished" after the receiver has run for both.
     */
    static void waitFor(BooleanSupplier condition, String what) {
        // Twenty-second wall-clock deadline; the condition is checked after each 20 ms slice of
        // looper time, so it is tested at least once before timing out.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            run(20);
            if (condition.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Lets the main looper and the network threads run for about the given time (see waitFor). */
    static void run(long millis) {
        // Each slice asks for the time still left, never less than 1 ms: for millis 20 the first
        // slice is about 20, and later slices shrink until the deadline passes.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            AppStart.quietly(() -> AppStart.run(Math.max(1, end - System.currentTimeMillis())));
        }
    }

    /** Waits for the next screen of this app that {@code from} starts and opens it. */
    static Activity nextScreen(Activity from) {
        // getNextStartedActivity removes each intent it returns, so intents without a component or
        // outside the app's package are dropped and polling continues until one of the app's own
        // appears.
        Intent[] next = new Intent[1];
        waitFor(() -> {
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().startsWith("com.renraria.android3.")) {
                next[0] = intent;
            }
            return next[0] != null;
        }, "a screen to open from " + from.getClass().getSimpleName());
        return start(next[0]);
    }

    /** Starts an activity of this app; pending broadcasts are let through first (see waitFor). */
    static Activity start(Intent intent) {
        // The pause before starting lets queued broadcasts finish; the longer pause after gives
        // the new screen time to load and show its first content.
        run(500);
        Activity screen = AppDriver.start(intent);
        run(700);
        return screen;
    }

    private static boolean hasActiveSurvey(String surveyTitle) {
        // The loop walks a copy of the study's trigger list, not the live list that background
        // work keeps updating; null entries are skipped, and a study with no entry yields false.
        List<ActiveTrigger> active = TriggerMemory.getInstance(RuntimeEnvironment.getApplication()).activeTriggerMap.get(STUDY);
        if (active != null) {
            for (ActiveTrigger trigger : new ArrayList<>(active)) {
                if (trigger != null && surveyTitle.equals(trigger.surveyName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The short run lets pending fragment transactions commit first; the result is null when no
     * fragment carries the currentQFrag tag.
     */
    static BaseQuestionFragment page(SurveyActivity survey) {
        run(50);
        return (BaseQuestionFragment) survey.getSupportFragmentManager().findFragmentByTag("currentQFrag");
    }

    static String question(SurveyActivity survey) {
        // choice pages show the question in their list's header
        ListView list = page(survey).getView().findViewById(R.id.question_listview);
        // When the list is visible and populated, its first child is the header; otherwise the
        // question text is searched in the page's whole view; each page(survey) call runs the
        // looper again.
        View header = list.getVisibility() == View.VISIBLE && list.getChildCount() > 0 ? list.getChildAt(0) : page(survey).getView();
        return ((TextView) header.findViewById(R.id.question_text)).getText().toString();
    }

    /** A view of the page's answer input (the header above it reuses some ids). */
    static <T extends View> T view(SurveyActivity survey, int id) {
        // Limiting the search to question_subview_root skips the header's views; T is inferred
        // from the caller's variable, so a wrong type fails with ClassCastException there.
        return page(survey).getView().findViewById(R.id.question_subview_root).findViewById(id);
    }

    /** Taps a button of the survey screen and lets the page change. */
    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // 700 ms gives the page change, including any animation, time to finish before the next
        // lookup.
        run(700);
    }

    /** The intent the activity last started for a result (camera, picker, full-screen player). */
    static ShadowActivity.IntentForResult startedForResult(Activity activity) {
        run(100);
        // The shadow removes the intent it returns, so a second call for the same start fails
        // here.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null) {
            throw new AssertionError("nothing was started for a result");
        }
        return started;
    }

    /** Hands a result back to the activity that asked for it, as the system does. */
    static void answer(Activity activity, ShadowActivity.IntentForResult started, int resultCode, Intent data) {
        // receiveResult looks up the request code recorded for this intent and delivers the result
        // to onActivityResult.
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        run(300);
    }

    /** Reviews and submits the survey, then waits for the submission (uploads first) to end. */
    static void reviewAndSubmit(SurveyActivity survey) {
        tap(survey, R.id.single_button);
        // Either the screen finishing or the thank-you text counts as the end of the submission.
        waitFor(() -> survey.isFinishing() || AppStart.texts(survey).contains("Thank you!"), "the end of the submission");
    }

    /** The backend stand-in's stored data (its data.json). */
    static JsonObject serverState() throws Exception {
        // Walks AppStart.backend, then store, then dataDir by field name, so renaming any of them
        // fails here with NoSuchFieldException; the file is reread on every call and reflects
        // every write so far.
        Field backendField = AppStart.class.getDeclaredField("backend");
        backendField.setAccessible(true);
        Object backend = backendField.get(null);
        Field storeField = backend.getClass().getDeclaredField("store");
        storeField.setAccessible(true);
        Object store = storeField.get(backend);
        Field dirField = store.getClass().getDeclaredField("dataDir");
        dirField.setAccessible(true);
        File data = new File((File) dirField.get(store), "data.json");
        return new JsonParser().parse(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The answers to one survey that reached the backend. */
    static JsonArray answersTo(String surveyId) throws Exception {
        JsonArray out = new JsonArray();
        // Each stored entry wraps a survey answer under "answer"; matches are kept in stored
        // order, so the last one is the newest.
        for (JsonElement e : serverState().getAsJsonArray("answers")) {
            JsonObject answer = e.getAsJsonObject().getAsJsonObject("answer");
            if (surveyId.equals(answer.get("surveyId").getAsString())) {
                out.add(answer);
            }
        }
        return out;
    }

    /** The latest answer to one survey that reached the backend (the tests share one backend). */
    static JsonObject lastAnswerTo(String surveyId) throws Exception {
        JsonArray all = answersTo(surveyId);
        // With no matching answer this throws IndexOutOfBoundsException, because the index is -1.
        return all.get(all.size() - 1).getAsJsonObject();
    }

    /** The stored answer to one question of a submitted survey answer. */
    static JsonObject questionAnswer(JsonObject surveyAnswer, String questionId) {
        // Returns the first question entry whose id matches.
        for (JsonElement q : surveyAnswer.getAsJsonArray("questions")) {
            if (questionId.equals(q.getAsJsonObject().get("id").getAsString())) {
                return q.getAsJsonObject();
            }
        }
        throw new AssertionError("no answer to " + questionId + " in " + surveyAnswer);
    }

    /** The backend's record of the uploaded file that this URL serves. */
    static JsonObject storedFile(String url) throws Exception {
        for (JsonElement e : serverState().getAsJsonArray("files")) {
            // Matched by suffix: a URL ending in "/files/abc.jpg" matches the entry stored as
            // "abc.jpg", whatever host and port come before it.
            if (url.endsWith("/files/" + e.getAsJsonObject().get("stored").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError("no stored file for " + url);
    }

    /** The first text view showing this text. */
    static View withText(View view, String text) {
        // Pre-order depth-first search with exact text equality; null when nothing matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
