/*
 * Builds one time-use answer over several visits. The user selects a span in one column of the
 * grid, SurveyActivity answers that column's questions, and the returned answers become a column
 * answer with clock start and end times. After each change the whole SurveyAnswer is written to
 * shared preferences as JSON, and onCreate reads it back. Submitting removes that saved copy,
 * releases or resets the trigger, caches the answer and hands it to ResponseSubmitter.
 */
package com.renraria.android3.survey.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.renraria.android3.R;
import com.renraria.android3.RenraRiaFragmentActivity;
import com.renraria.android3.adapters.TimeUseAdapter;
import com.renraria.android3.service.objects.downstream.question.display.conditions.DisplayCondition;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.service.objects.downstream.survey.TimeUseSurvey;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;
import com.renraria.android3.service.objects.upstream.Submission.SurveyAnswer;
import com.renraria.android3.service.objects.upstream.Submission.TimeUseAnswer;
import com.renraria.android3.service.objects.upstream.Submission.TimeUseColumnAnswer;
import com.renraria.android3.service.objects.upstream.Submission.TriggeredInfo;
import com.renraria.android3.triggers.Action;
import com.renraria.android3.triggers.ActiveTrigger;
import com.renraria.android3.triggers.Trigger;
import com.renraria.android3.triggers.TriggerOngoing;
import com.renraria.android3.utilities.ResponseSubmitter;
import com.renraria.android3.utilities.StudyMemory;
import com.renraria.android3.utilities.TriggerMemory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The time-use grid of one time-use survey: a row per interval of the day. A selected span of a
 * column is answered in SurveyActivity (the column's questions, "timeUseKey" primary/secondary),
 * whose answers come back as JSON in "answers" and are kept on the span. The answer is kept
 * under the active trigger's studyAnswerKey until it is sent, once every row of the grid is
 * answered. Started by MyStudyInfoActivity with SurveyActivity's study, survey, trigger and
 * linked-time extras.
 */
public class TimeUseActivity extends RenraRiaFragmentActivity implements TimeUseAdapter.ActivityInterface {

    /**
     * Shared preferences file holding answers in progress, one JSON string per studyAnswerKey.
     */
    private static final String ANSWERS_PREFS = "timeUseAnswers";
    private static final int SUB_SURVEY_REQUEST_CODE = 11;
    /**
     * Formats span times as local clock time, with no zone or offset.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    private TimeUseSurvey timeUseSurvey;
    private SurveyAnswer surveyAnswer;
    private ActiveTrigger activeTrigger;
    private TimeUseAdapter adapter;
    private TriggerMemory triggerMemory;
    /**
     * The span being answered: set in startSurvey and cleared once its answers come back. Null
     * means no sub-survey is pending.
     */
    private List<TimeUseAdapter.ColumnPosition> selected;
    private Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gson = new GsonBuilder()
                .registerTypeAdapterFactory(DisplayCondition.getTypeAdapter())
                .registerTypeAdapterFactory(Trigger.getTypeAdapter())
                .registerTypeAdapterFactory(Action.getTypeAdapter())
                .create();
        triggerMemory = TriggerMemory.getInstance(this);
        String studyId = getIntent().getStringExtra(SurveyActivity.STUDY_ID_KEY);
        Study study = StudyMemory.getInstance(this).getFullStudyById(studyId);
        timeUseSurvey = study == null ? null : study.getTimeUseSurveyById(getIntent().getStringExtra(SurveyActivity.SURVEY_ID_KEY));
        activeTrigger = triggerMemory.getActiveTrigger(studyId, getIntent().getStringExtra(SurveyActivity.TRIGGER_ID_KEY), true);
        // Both the survey and its active trigger are needed: the trigger supplies the day and the
        // key for the saved answer.
        if (timeUseSurvey == null || activeTrigger == null) {
            toaster.mwToast(R.string.survey_unavailable, Toast.LENGTH_SHORT, 3);
            finish();
            return;
        }
        setContentView(R.layout.time_use_survey);
        ((TextView) findViewById(R.id.time_use_title)).setText(timeUseSurvey.name);
        ((TextView) findViewById(R.id.time_use_description)).setText(timeUseSurvey.surveyDescription);

        // A trigger that has a key but no stored entry also starts a fresh answer.
        String saved = activeTrigger.studyAnswerKey == null ? null
                : getSharedPreferences(ANSWERS_PREFS, Context.MODE_PRIVATE).getString(activeTrigger.studyAnswerKey, null);
        if (saved != null) {
            surveyAnswer = gson.fromJson(saved, SurveyAnswer.class);
        } else {
            // A fresh answer records the device, the study's updated value and the trigger that
            // fired. The survey's secondaryEnabled setting is passed to its time-use part.
            surveyAnswer = new SurveyAnswer(studyId, timeUseSurvey._id);
            surveyAnswer.deviceId = userController.getDeviceId();
            surveyAnswer.studyUpdated = study.updated;
            surveyAnswer.trigger = new TriggeredInfo();
            surveyAnswer.trigger.id = activeTrigger.triggerId;
            surveyAnswer.trigger.timestamp = activeTrigger.firedTime;
            surveyAnswer.timeUse = new TimeUseAnswer(timeUseSurvey.settings.secondaryEnabled);
        }

        adapter = new TimeUseAdapter(this, timeUseSurvey, surveyAnswer, this, activeTrigger.firedTime);
        ((ListView) findViewById(R.id.time_use_list)).setAdapter(adapter);
        findViewById(R.id.time_use_submit).setOnClickListener(v -> submit());
    }

    /** Answers the selected span (its ends, in one column) with that column's questions. */
    @Override
    public void startSurvey(List<TimeUseAdapter.ColumnPosition> selected) {
        // Copied so that later changes to the adapter's selection list do not alter the span that
        // is waiting for answers.
        this.selected = new ArrayList<>(selected);
        Intent intent = new Intent(this, SurveyActivity.class);
        intent.putExtra(SurveyActivity.STUDY_ID_KEY, surveyAnswer.studyId);
        intent.putExtra(SurveyActivity.SURVEY_ID_KEY, timeUseSurvey._id);
        // The column's enum name tells SurveyActivity which column's questions to ask.
        intent.putExtra(SurveyActivity.TIME_USE_KEY, selected.get(0).column.name());
        startActivityForResult(intent, SUB_SURVEY_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled sub-survey, missing data or no pending span leaves the answer unchanged.
        if (requestCode != SUB_SURVEY_REQUEST_CODE || resultCode != RESULT_OK || data == null || selected == null) {
            return;
        }
        // The start is the first entry's interval start, and the end is the start of the interval
        // after the last entry. With start "08:00", a 30-minute interval and entries at positions
        // 2 to 4, the span runs from 09:00 to 10:30, the start of position 5.
        TimeUseColumnAnswer columnAnswer = new TimeUseColumnAnswer(
                intervalTime(selected.get(0).position), intervalTime(selected.get(selected.size() - 1).position + 1), selected);
        columnAnswer.questions = gson.fromJson(data.getStringExtra("answers"), new TypeToken<List<QuestionAnswer>>() {
        }.getType());
        // The first entry's column decides which list receives the answer.
        if (selected.get(0).column == TimeUseAdapter.Column.primary) {
            surveyAnswer.timeUse.primary.add(columnAnswer);
        } else {
            surveyAnswer.timeUse.secondary.add(columnAnswer);
        }
        // The selection is cleared and the row states rebuilt before the redraw, then the answer
        // is saved so it survives leaving the page.
        selected = null;
        adapter.clearSelection();
        adapter.updateStateMap();
        adapter.notifyDataSetChanged();
        saveUpdatedAnswer();
    }

    /** The clock time at which the interval at this position starts. */
    private String intervalTime(int position) {
        Calendar time = Calendar.getInstance();
        // The day comes from startTimeDate when it parses as yyyy-MM-dd, otherwise from the
        // trigger's fired time; the clock part is overwritten below.
        time.setTimeInMillis(activeTrigger.firedTime);
        try {
            if (timeUseSurvey.settings.timeUse.startTimeDate != null) {
                time.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(timeUseSurvey.settings.timeUse.startTimeDate));
            }
        } catch (java.text.ParseException e) {
            // keep the day the trigger fired
        }
        // startTime is "HH:mm": "08:00" with an interval of 15 puts position 3 at 08:45.
        String[] startTime = timeUseSurvey.settings.timeUse.startTime.split(":");
        time.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startTime[0]));
        time.set(Calendar.MINUTE, Integer.parseInt(startTime[1]));
        time.set(Calendar.SECOND, 0);
        // Adding minutes rolls past midnight: "23:00" with an interval of 60 puts position 2 at
        // 01:00 on the next day.
        time.add(Calendar.MINUTE, position * timeUseSurvey.settings.timeUse.interval);
        return TIME_FORMAT.format(time.getTime());
    }

    /** Keeps the answer so far under the active trigger, so the grid reopens as it was left. */
    @Override
    public void saveUpdatedAnswer() {
        if (activeTrigger.studyAnswerKey == null) {
            // The key is built once from the study id, trigger id and fired time, as in
            // "s1_t9_1234". It is saved with the trigger so later visits find the same entry.
            activeTrigger.studyAnswerKey = activeTrigger.studyId + "_" + activeTrigger.triggerId + "_" + activeTrigger.firedTime;
            triggerMemory.saveChanges(this);
        }
        getSharedPreferences(ANSWERS_PREFS, Context.MODE_PRIVATE).edit()
                .putString(activeTrigger.studyAnswerKey, gson.toJson(surveyAnswer)).apply();
    }

    /** Sends the answer once every row is answered, releasing the trigger as SurveyActivity does. */
    private void submit() {
        // Secondary rows are checked only when the survey enables the secondary column.
        if (!adapter.allPrimaryAnswered() || (timeUseSurvey.settings.secondaryEnabled && !adapter.allSecondaryAnswered())) {
            toaster.mwToast(R.string.time_use_unanswered, Toast.LENGTH_SHORT, 3);
            return;
        }
        // The answers live in the time-use columns, so the top-level question list is sent empty.
        surveyAnswer.questions = new ArrayList<>();
        if (activeTrigger.studyAnswerKey != null) {
            // The saved progress is removed before sending; from here on, the StudyMemory cache
            // keeps the answer instead of the preferences.
            getSharedPreferences(ANSWERS_PREFS, Context.MODE_PRIVATE).edit().remove(activeTrigger.studyAnswerKey).apply();
        }
        Trigger trigger = triggerMemory.getTriggerById(activeTrigger.triggerId);
        // An ongoing trigger stays active with its key reset, so its next grid starts a new
        // answer; any other trigger is removed.
        if (trigger instanceof TriggerOngoing) {
            activeTrigger.studyAnswerKey = null;
        } else {
            triggerMemory.removeActiveTrigger(activeTrigger, surveyAnswer.studyId);
        }
        if (trigger != null) {
            trigger.lastSubmited = System.currentTimeMillis();
        }
        triggerMemory.saveChanges(this);

        StudyMemory.getInstance(this).cacheAnswer(surveyAnswer);
        loader.start(R.string.submitting);
        // The callback closes the grid with RESULT_OK; the loader and toaster are handed to the
        // submitter for it to use.
        ResponseSubmitter.getInstance(this).submitResponses(RenraRiaService, toaster, loader, () -> {
            setResult(RESULT_OK);
            finish();
        });
    }

    @Override
    public void onBackPressed() {
        // Back first clears a pending selection and closes the page only when nothing was
        // selected. A page that finished in onCreate has no adapter and closes normally.
        if (adapter == null || !adapter.clearIfSelected()) {
            super.onBackPressed();
        }
    }
}
