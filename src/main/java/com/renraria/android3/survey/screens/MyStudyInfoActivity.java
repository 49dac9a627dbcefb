/*
 * Shows a joined study's details and the active triggers of its surveys, and starts the survey
 * behind a chosen trigger: the time-use grid or SurveyActivity, always for a result under
 * SURVEY_REQUEST_CODE. The study is looked up once in onCreate. The trigger list is refreshed from
 * TriggerMemory on every resume and whenever the trigger-update broadcast arrives while the page
 * is in front. Leaving the study calls the server first; only on success does it delete the local
 * study and its trigger data and queue a trigger update.
 */
package com.renraria.android3.survey.screens;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renraria.android3.R;
import com.renraria.android3.RenraRiaFragmentActivity;
import com.renraria.android3.TriggerAdminService;
import com.renraria.android3.adapters.ActiveSurveysListAdapter;
import com.renraria.android3.service.objects.downstream.question.display.conditions.DisplayCondition;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.service.objects.upstream.StudyListObject;
import com.renraria.android3.triggers.Action;
import com.renraria.android3.triggers.ActiveTrigger;
import com.renraria.android3.triggers.Trigger;
import com.renraria.android3.utilities.ConsentDialog;
import com.renraria.android3.utilities.StudyMemory;
import com.renraria.android3.utilities.TriggerMemory;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One joined study and its active surveys. A tapped survey (or one named by the "nextSurveyId"
 * extra) opens in SurveyActivity; a survey that ends by linking to another study or survey hands
 * its result (1 or 2, with the link's extras) back to the caller. The study can also be left here
 * and its verification mail sent again.
 */
public class MyStudyInfoActivity extends RenraRiaFragmentActivity {

    /**
     * Intent extra holding the study id; onCreate finishes at once if no joined study matches it.
     */
    public static final String SID_KEY = "passedStudyID";
    /**
     * Separates this page's survey results from any other result in onActivityResult.
     */
    private static final int SURVEY_REQUEST_CODE = 10;

    private String studyId;
    private StudyListObject thisStudy;
    private StudyMemory studyMemory;
    private TriggerMemory triggerMemory;
    private ActiveSurveysListAdapter surveysAdapter;
    private View noSurveysView;
    /**
     * Reads back the ActiveTrigger JSON passed in from a survey's end screen.
     */
    private Gson gson;
    // While the page is in front, a trigger update (such as the one queued on joining) refreshes it.
    private final BroadcastReceiver triggersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showActiveSurveys();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_study_info);

        // The same three adapter factories are registered in TimeUseActivity, so both screens read
        // stored JSON alike.
        gson = new GsonBuilder()
                .registerTypeAdapterFactory(DisplayCondition.getTypeAdapter())
                .registerTypeAdapterFactory(Trigger.getTypeAdapter())
                .registerTypeAdapterFactory(Action.getTypeAdapter())
                .create();
        studyMemory = StudyMemory.getInstance(this);
        triggerMemory = TriggerMemory.getInstance(this);

        studyId = getIntent().getStringExtra(SID_KEY);
        thisStudy = studyMemory.getMyStudyById(studyId);
        // Without the joined study there is nothing to show; returning here keeps setupUI from
        // reading a null study.
        if (thisStudy == null) {
            toaster.mwToast(R.string.study_unavailable, Toast.LENGTH_SHORT, 3);
            finish();
            return;
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(thisStudy.title);
        }
        setupUI();

        // Checking savedInstanceState keeps a recreated page, such as one rebuilt after rotation,
        // from opening the linked survey a second time.
        if (savedInstanceState == null && getIntent().hasExtra(SurveyActivity.NEXT_SURVEY_ID_KEY)) {
            openNextSurvey();
        }
    }

    private void setupUI() {
        ((TextView) findViewById(R.id.study_title)).setText(thisStudy.title);
        ((TextView) findViewById(R.id.study_researcher)).setText(thisStudy.researcher);
        ((TextView) findViewById(R.id.study_description)).setText(thisStudy.description);
        ImageView imageView = findViewById(R.id.study_image);
        int size = getResources().getDimensionPixelSize(R.dimen.study_thumbnail);
        if (thisStudy.imageUrl == null || thisStudy.imageUrl.equals("")) {
            Picasso.get().load(R.drawable.study_icon_placeholder).centerInside().resize(size, size).into(imageView);
        } else {
            Picasso.get().load(thisStudy.imageUrl).placeholder(R.drawable.study_icon_placeholder)
                    .centerInside().resize(size, size).into(imageView);
        }

        // A study whose participant has not confirmed the study's mail offers to send it again.
        Study fullStudy = studyMemory.getFullStudyById(studyId);
        View verifyViews = findViewById(R.id.verify_email_views);
        // The verification row shows only when the full study is stored and not yet verified; a
        // study with no full copy hides the row.
        verifyViews.setVisibility(fullStudy != null && !fullStudy.verified ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_resend_verification).setOnClickListener(v -> sendVerificationEmail());

        View consentButton = findViewById(R.id.btn_view_consent);
        if (thisStudy.consentForm != null) {
            consentButton.setOnClickListener(v -> new ConsentDialog(thisStudy.consentForm, this, false, () -> { }).show());
        } else {
            consentButton.setVisibility(View.GONE);
        }
        findViewById(R.id.btn_leave_study).setOnClickListener(v -> confirmLeaveStudy());

        noSurveysView = findViewById(R.id.no_active_surveys);
        ListView surveysList = findViewById(R.id.active_surveys_list);
        // The adapter starts with this study's current active triggers, and showActiveSurveys
        // replaces them later.
        surveysAdapter = new ActiveSurveysListAdapter(this, studyId, triggerMemory.activeTriggerMap.get(studyId));
        surveysList.setAdapter(surveysAdapter);
        surveysList.setOnItemClickListener((parent, view, position, id) -> {
            // The trigger is marked viewed and saved before the survey opens, so the flag persists
            // even if the survey is abandoned.
            ActiveTrigger trigger = surveysAdapter.getItem(position);
            trigger.viewed = true;
            triggerMemory.saveChanges(this);
            // The trigger's own survey id is used and no JSON is passed, so SurveyActivity finds
            // the trigger again by id.
            startSurvey(trigger.surveyId, trigger, null);
        });
        handleEmpty();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so the receiver is live only while the page
        // is in front.
        registerReceiver(triggersReceiver, new IntentFilter(TriggerAdminService.TRIGGERS_DID_UPDATE));
        // Also refreshes the list on return from a survey, so a trigger removed meanwhile drops
        // off the list.
        showActiveSurveys();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(triggersReceiver);
    }

    private void showActiveSurveys() {
        // The adapter is null until setupUI has run.
        if (surveysAdapter != null) {
            surveysAdapter.setActiveTriggerSurveys(triggerMemory.activeTriggerMap.get(studyId));
            handleEmpty();
        }
    }

    private void handleEmpty() {
        // The empty view shows exactly when the adapter has no rows and is hidden otherwise.
        noSurveysView.setVisibility(surveysAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * A survey named by the caller: linked from another survey's end screen (its trigger comes as
     * JSON) or from a notification (its trigger is one of this study's active triggers).
     */
    private void openNextSurvey() {
        String nextSurveyId = getIntent().getStringExtra(SurveyActivity.NEXT_SURVEY_ID_KEY);
        String activeTriggerJson = getIntent().getStringExtra(SurveyActivity.ACTIVE_TRIGGER_KEY);
        // A trigger passed as JSON is used as it is and its JSON is passed on, without a lookup in
        // TriggerMemory.
        if (activeTriggerJson != null) {
            startSurvey(nextSurveyId, gson.fromJson(activeTriggerJson, ActiveTrigger.class), activeTriggerJson);
            return;
        }
        String triggerId = getIntent().getStringExtra(SurveyActivity.TRIGGER_ID_KEY);
        // A notification's trigger id is looked up among this study's active triggers; with no id,
        // no lookup is made.
        ActiveTrigger trigger = triggerId == null ? null : triggerMemory.getActiveTrigger(studyId, triggerId, false);
        if (trigger != null) {
            startSurvey(nextSurveyId, trigger, null);
        } else {
            // With no matching trigger, SurveyActivity gets only the study, survey and trigger ids
            // (the trigger id may be null), with no linked time or geofence point.
            Intent intent = new Intent(this, SurveyActivity.class);
            intent.putExtra(SurveyActivity.STUDY_ID_KEY, studyId);
            intent.putExtra(SurveyActivity.SURVEY_ID_KEY, nextSurveyId);
            intent.putExtra(SurveyActivity.TRIGGER_ID_KEY, triggerId);
            startActivityForResult(intent, SURVEY_REQUEST_CODE);
        }
    }

    /**
     * SurveyActivity finds its active trigger by trigger id, geofence point and linked time, so
     * all three come from the trigger being opened.
     */
    private void startSurvey(String surveyId, ActiveTrigger trigger, String activeTriggerJson) {
        // Time-use triggers open their grid, which runs SurveyActivity for each answered span.
        Intent intent = new Intent(this, trigger.isTimeUse ? TimeUseActivity.class : SurveyActivity.class);
        intent.putExtra(SurveyActivity.STUDY_ID_KEY, studyId);
        intent.putExtra(SurveyActivity.SURVEY_ID_KEY, surveyId);
        intent.putExtra(SurveyActivity.TRIGGER_ID_KEY, trigger.triggerId);
        intent.putExtra(SurveyActivity.LINKED_TIME_KEY, trigger.linkedAtTime);
        // A trigger without a geofence point leaves the extra out rather than passing null.
        if (trigger.geoCoordId != null) {
            intent.putExtra(SurveyActivity.GEO_COORD_KEY, trigger.geoCoordId);
        }
        // Only a trigger that arrived as JSON is forwarded as JSON; stored triggers are found
        // again by id.
        if (activeTriggerJson != null) {
            intent.putExtra(SurveyActivity.ACTIVE_TRIGGER_KEY, activeTriggerJson);
        }
        startActivityForResult(intent, SURVEY_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != SURVEY_REQUEST_CODE) {
            return;
        }
        // A survey ending in a link to another study or survey is followed by the caller
        // (MyStudiesFragment).
        if (resultCode == SurveyActivity.GO_TO_STUDY_CODE || resultCode == SurveyActivity.GO_TO_SURVEY_CODE) {
            // The survey's result code and its data, which hold the link's extras, are passed up
            // unchanged, and this page closes.
            setResult(resultCode, data);
            finish();
        } else if (userPINController.popToMainActivity) {
            // The survey was left over its PIN: go back to the main screen.
            userPINController.popToMainActivity = false;
            finish();
        }
    }

    private String timeZoneOffset() {
        // Current offset from UTC in whole minutes, daylight saving included: UTC+2 gives 7200000
        // ms, so "120"; UTC−5:30 gives "-330".
        return String.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 / 60);
    }

    private void sendVerificationEmail() {
        // The loader is ended in both callbacks, so it never stays up after the call completes.
        loader.start();
        RenraRiaService.sendStudyVerificationEmail(userController.getAccessToken(), studyId).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                loader.end();
                if (response.isSuccessful()) {
                    toaster.mwToast(R.string.verification_email_sent, Toast.LENGTH_SHORT, 2);
                } else {
                    // A reply that is not successful shows its HTTP status code.
                    toaster.mwToast(getString(R.string.server_error_code, response.code()), Toast.LENGTH_SHORT, 3);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                loader.end();
                toaster.mwToast(getString(R.string.error_network_connection), Toast.LENGTH_SHORT, 3);
            }
        });
    }

    private void confirmLeaveStudy() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.confirm_leave_study)
                .setMessage(R.string.confirm_leave_study_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.leave_study, (dialog, which) -> leaveStudy())
                .show();
    }

    private void leaveStudy() {
        loader.start(R.string.leaving_study);
        // The request body is an empty object; the access token, device id, time-zone offset and
        // study id go as the call's other arguments.
        RenraRiaService.unenrollStudy(userController.getAccessToken(), userController.getDeviceId(), timeZoneOffset(),
                new Object(), studyId).enqueue(new Callback<List<String>>() {
            @Override
            public void onResponse(Call<List<String>> call, Response<List<String>> response) {
                loader.end();
                // On a server error nothing is removed locally, so the study stays joined on the
                // device.
                if (!response.isSuccessful()) {
                    toaster.mwToast(getString(R.string.server_error_code, response.code()), Toast.LENGTH_SHORT, 3);
                    return;
                }
                // Local cleanup runs only after the server has accepted the request: the study is
                // deleted, then its trigger data, then the trigger memory is saved.
                studyMemory.deleteMyStudy(thisStudy);
                triggerMemory.removeAllDataForStudy(studyId);
                triggerMemory.saveChanges(MyStudyInfoActivity.this);

                Data.Builder dataBuilder = new Data.Builder();
                dataBuilder.putString("action", TriggerAdminService.UPDATE_TRIGGERS);
                OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(TriggerAdminService.class)
                        .setInputData(dataBuilder.build())
                        .build();
                // Unique work named "update_triggers" with REPLACE: a pending update of that name
                // is replaced by this one, so the update that runs sees the study already gone.
                WorkManager.getInstance(getApplicationContext()).beginUniqueWork("update_triggers", ExistingWorkPolicy.REPLACE, work).enqueue();

                toaster.mwToast(String.format(getString(R.string.left_study), thisStudy.title), Toast.LENGTH_SHORT, 2);
                // RESULT_OK tells the caller that the study was left.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFailure(Call<List<String>> call, Throwable t) {
                loader.end();
                toaster.mwToast(getString(R.string.error_network_connection), Toast.LENGTH_SHORT, 3);
            }
        });
    }

    /**
     * The home/up arrow is the only menu item: it goes back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }
}
