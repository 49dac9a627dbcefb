/*
 * Runs one survey session: it loads a normal or time-use survey from the cached study using ids in
 * the launching intent, picks and orders its questions, shows them one at a time as question
 * fragments, then a review screen and an optional end screen, and finally submits the answer or
 * returns it to the caller. All progress lives in one Survey.ActiveSurvey object, whose answer
 * maps, answer list, index history and timing maps are read and changed both by the navigation
 * methods and by the fragments through the interface methods near the end. The session survives an
 * exit by being stored on the matching ActiveTrigger in TriggerMemory, which findThisActiveTrigger
 * locates from the intent extras, so restoreOrCreateNew must run before any UI setup. Moving
 * forward goes from answer through addOrUpdateAnswer to getNextQuestion, which evaluates display
 * conditions, formulas and timers; moving back goes through goToPreviousQuestion, which evaluates
 * them again in reverse.
 */
package com.renraria.android3.survey.screens;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.renraria.android3.RenraRiaFragment;
import com.renraria.android3.RenraRiaFragmentActivity;
import com.renraria.android3.R;
import com.renraria.android3.TriggerAdminService;
import com.renraria.android3.adapters.ReviewAnswersAdapter;
import com.renraria.android3.service.objects.downstream.question.Question;
import com.renraria.android3.service.objects.downstream.question.display.conditions.DisplayCondition;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.service.objects.downstream.study.StudyTheme;
import com.renraria.android3.service.objects.downstream.survey.Survey;
import com.renraria.android3.service.objects.downstream.survey.TimeUseSurvey;
import com.renraria.android3.service.objects.upstream.BackgroundEvent;
import com.renraria.android3.service.objects.upstream.Submission.GeoInfo;
import com.renraria.android3.service.objects.upstream.Submission.Question.MediaTime;
import com.renraria.android3.service.objects.upstream.Submission.Question.StartEnd;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;
import com.renraria.android3.service.objects.upstream.Submission.SurveyAnswer;
import com.renraria.android3.service.objects.upstream.Submission.TriggeredInfo;
import com.renraria.android3.survey.screens.fragments.BaseQuestionFragment;
import com.renraria.android3.survey.screens.fragments.ConfirmUpdateDialogFragment;
import com.renraria.android3.survey.screens.fragments.EndScreenFragment;
import com.renraria.android3.survey.screens.fragments.ReviewAnswersFragment;
import com.renraria.android3.triggers.Action;
import com.renraria.android3.triggers.ActiveTrigger;
import com.renraria.android3.triggers.Trigger;
import com.renraria.android3.triggers.TriggerGeofence;
import com.renraria.android3.triggers.TriggerOngoing;
import com.renraria.android3.utilities.ActionTracker;
import com.renraria.android3.utilities.ResponseSubmitter;
import com.renraria.android3.utilities.StudyMemory;
import com.renraria.android3.utilities.TriggerMemory;
import com.renraria.android3.utilities.TriggerNotificationManager;
import com.renraria.android3.utilities.UserPINController;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the callback target for the question fragments, the review fragment and its adapter,
 * so those screens read and change survey progress only through the interface methods overridden
 * below.
 */
public class SurveyActivity extends RenraRiaFragmentActivity
        implements BaseQuestionFragment.SurveyInterface, ReviewAnswersFragment.SubmissionAgent, ReviewAnswersAdapter.SurveyInterface {

    public static final String STUDY_ID_KEY = "studyId";
    public static final String SURVEY_ID_KEY = "surveyId";
    /**
     * findThisActiveTrigger reads this extra with a default of 0 and only matches an ActiveTrigger
     * whose linkedAtTime equals it.
     */
    public static final String LINKED_TIME_KEY = "mw_firedTimeKey";
    public static final String TRIGGER_ID_KEY = "triggerId";
    /**
     * Used as the SharedPreferences file name in which setUpQuestions keeps, per survey, the
     * question groups not yet drawn.
     */
    public static final String QGROUP_INCLUSION = "qGroupInclusion";
    /**
     * When present, this extra narrows which ActiveTrigger matches and is recorded as the geofence
     * id in the submitted trigger info.
     */
    public static final String GEO_COORD_KEY = "geoCoorKey";
    public static final String ACTIVE_SURVEY_KEY = "renraria.activeSurveyKey";
    public static final String SURVEY_KEY = "surveyKey";
    public static final String TIME_USE_SURVEY_KEY = "timeUseSurveyKey";
    /**
     * Its presence marks a time-use sub-survey; the value "primary" selects the primary question
     * set and any other value selects the secondary one.
     */
    public static final String TIME_USE_KEY = "timeUseKey";
    /**
     * Carries an ActiveTrigger as JSON; restoreOrCreateNew consumes it on launch, and the STUDY
     * and SURVEY end-screen actions put an updated copy under the same key in their result intent.
     */
    public static final String ACTIVE_TRIGGER_KEY = "activetriggerKey";
    /**
     * Every screen fragment is added under this tag, so onBackPressed can fetch the current
     * question fragment from the fragment manager.
     */
    private static final String CURRENT_FRAG_TAG = "currentQFrag";
    private static final String TAG = "SurveyActivity";
    public static final String LAST_STUDY_ID_KEY = "lastStudyId";
    public static final String NEXT_STUDY_ID_KEY = "nextStudyId";
    public static final String LAST_SURVEY_ID_KEY = "lastSurveyId";
    public static final String NEXT_SURVEY_ID_KEY = "nextSurveyId";
    public static final int NORMAL_REQUEST_CODE = 0;
    /**
     * Result codes given to setResult when the end-screen button links on to another study or
     * another survey; ordinary exits finish with RESULT_OK.
     */
    public static final int GO_TO_STUDY_CODE = 1;
    public static final int GO_TO_SURVEY_CODE = 2;

    /**
     * The multi row holds answer, back and skip for question screens; the single row is shown for
     * the review and end screens, and the switch methods animate between them.
     */
    private View multiButtonPanel, singleButtonPanel;
    private Button answerButton, backButton, skipButton, singleButton;
    private FragmentManager fragmentManager;
    /**
     * Holds the whole session; closeSurvey stores this object on the ActiveTrigger so
     * restoreOrCreateNew can resume it later.
     */
    public Survey.ActiveSurvey activeSurvey;
    /**
     * Trigger definition looked up by id; it stays null when no trigger with that id is stored,
     * and submitSurvey uses its type to decide how the ActiveTrigger is cleaned up.
     */
    private Trigger firedFullTrigger;
    /**
     * Separate ActiveTrigger instance marked as linked; the STUDY and SURVEY end-screen actions
     * serialize it into their result, and currentTriggerName reads its name.
     */
    private ActiveTrigger activeTriggerCopy;
    /**
     * After a successful findSurvey exactly one of these two is set: thisSurvey for a normal
     * survey, thisTimeUseSurvey when TIME_USE_KEY is present.
     */
    private Survey thisSurvey;
    private TimeUseSurvey thisTimeUseSurvey;
    private BaseQuestionFragment currentQuestionFragment;
    private FusedLocationProviderClient mFusedLocationClient;
    private TriggerMemory triggerMemory;
    private Gson gson;

    private StudyMemory studyMemory;
    /**
     * Set once a saved ActiveSurvey is resumed; it stops initializeUI from advancing and
     * setupQuestionsAndAnswer from rebuilding the answer and the question list.
     */
    private boolean restoring = false;
    /**
     * Only assigned inside setUpQuestions when groups are drawn without inclusion, and only used
     * there.
     */
    private SharedPreferences qGroupSharedPrefs;

    /**
     * Builds the shared helpers and the layout, restores or creates the session, initializes the
     * survey kind and opens the right screen; every failure path closes the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One Gson instance with the custom type adapter factories of DisplayCondition, Trigger
        // and Action handles every JSON read and write here, so intent payloads and saved state
        // are parsed with the same adapters.
        gson = new GsonBuilder()
                .registerTypeAdapterFactory(DisplayCondition.getTypeAdapter())
                .registerTypeAdapterFactory(Trigger.getTypeAdapter())
                .registerTypeAdapterFactory(Action.getTypeAdapter())
                .create();

        fragmentManager = getSupportFragmentManager();
        studyMemory = StudyMemory.getInstance(this);
        triggerMemory = TriggerMemory.getInstance(this);
        setContentView(R.layout.survey_container);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // A false result means no survey could be found for the intent, and the activity closes
        // without building any UI.
        if (restoreOrCreateNew(savedInstanceState)) {
            // the time-use key tells whether this is a time-use sub-survey or a normal survey
            String isTimeUse = getIntent().getStringExtra(TIME_USE_KEY);

            // setup proper survey logic
            boolean surveyInitialized;
            // Time-use sub-surveys are set up without checking for an active trigger, though
            // onResume still closes the activity when none matches; a normal survey needs its
            // ActiveTrigger in TriggerMemory, otherwise surveyInitialized stays false.
            if (isTimeUse != null) {
                surveyInitialized = initializeTimeUseSubSurvey(isTimeUse);
            } else if (findThisActiveTrigger() != null) {
                Study thisFullStudy = studyMemory.getFullStudyById(getIntent().getStringExtra(STUDY_ID_KEY));
                surveyInitialized = initializeNormalSurvey(thisFullStudy);
            } else {
                surveyInitialized = false;
            }

            if (surveyInitialized) {
                // With video in the survey and Wi-Fi not connected, UI setup waits for the warning
                // dialog's start button; declining closes the survey.
                if (isTimeUse == null && hasNonWifiVideo()) { // normal survey with video while not on wifi
                    sendBandwidthWarning();
                } else {
                    initializeActionBar();
                    initializeUI();

                    // A resumed survey reopens on the screen it was left on; the review check
                    // comes first, so if both flags were set the review screen is shown.
                    if (activeSurvey.onReviewFrag) {
                        goToReviewScreen();
                    } else if (activeSurvey.onEndScreenFragment) {
                        goToEndScreen();
                    } else {
                        goToQuestionAtCurrentIndex(true);
                    }
                }
            } else {
                Log.d(TAG, "Invalid Survey. Closing 1");
                close();
            }
        } else {
            Log.d(TAG, "Invalid Survey. Closing 2");
            close();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(SURVEY_KEY, gson.toJson(thisSurvey));
        outState.putString(TIME_USE_SURVEY_KEY, gson.toJson(thisTimeUseSurvey));
        outState.putString(ACTIVE_TRIGGER_KEY, gson.toJson(activeTriggerCopy));
        outState.putString(ACTIVE_SURVEY_KEY, gson.toJson(activeSurvey));
        super.onSaveInstanceState(outState);
        outState.clear();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent matters because findThisActiveTrigger, onResume and
        // closeSurvey all read their ids from getIntent(), so later lookups use the newest extras.
        setIntent(intent);
    }

    /**
     * Finds the survey, registers any trigger passed in the intent, then either resumes the
     * ActiveSurvey saved on the matching ActiveTrigger or starts a fresh one. The
     * savedInstanceState argument is not read; resuming relies only on trigger memory.
     */
    private boolean restoreOrCreateNew(Bundle savedInstanceState) {
        boolean success = findSurvey();
        if (success) {
            // if a trigger was passed in, add it to the triggerMemory when it's not there yet
            if (getIntent().hasExtra(ACTIVE_TRIGGER_KEY)) {
                String activeTriggerJson = getIntent().getStringExtra(ACTIVE_TRIGGER_KEY);
                Type activeTriggerType = new TypeToken<ActiveTrigger>() {
                }.getType();
                ActiveTrigger passedInActiveTrigger = gson.fromJson(activeTriggerJson, activeTriggerType);

                // The parsed trigger is completed with the study and survey ids from the intent
                // and the update time, name, description and notification texts of whichever
                // survey kind findSurvey loaded.
                passedInActiveTrigger.studyId = getIntent().getStringExtra(STUDY_ID_KEY);
                passedInActiveTrigger.surveyId = getIntent().getStringExtra(SURVEY_ID_KEY);

                if (thisSurvey != null) {
                    passedInActiveTrigger.surveyUpdated = thisSurvey.updated;
                } else {
                    passedInActiveTrigger.surveyUpdated = thisTimeUseSurvey.updated;
                }

                if (thisSurvey != null) {
                    passedInActiveTrigger.surveyName = thisSurvey.name;
                } else {
                    passedInActiveTrigger.surveyName = thisTimeUseSurvey.name;
                }

                if (thisSurvey != null) {
                    passedInActiveTrigger.surveyDescription = thisSurvey.surveyDescription;
                } else {
                    passedInActiveTrigger.surveyDescription = thisTimeUseSurvey.surveyDescription;
                }

                if (thisSurvey != null) {
                    passedInActiveTrigger.surveyNotificationTitle = thisSurvey.notificationTitle;
                } else {
                    passedInActiveTrigger.surveyNotificationTitle = thisTimeUseSurvey.notificationTitle;
                }

                if (thisSurvey != null) {
                    passedInActiveTrigger.surveyNotificationText = thisSurvey.notificationText;
                } else {
                    passedInActiveTrigger.surveyNotificationText = thisTimeUseSurvey.notificationText;
                }

                // The trigger is added to memory only when triggerMemory reports it unique; either
                // way this activity keeps its own copy in activeTriggerCopy.
                if (triggerMemory.activeTriggerIsUnique(passedInActiveTrigger)) {
                    triggerMemory.addActiveTrigger(passedInActiveTrigger, passedInActiveTrigger.studyId);
                }
                this.activeTriggerCopy = new ActiveTrigger(passedInActiveTrigger);
                // Removing the extra keeps the same JSON from being parsed and added again if this
                // code runs on the same intent.
                getIntent().removeExtra(ACTIVE_TRIGGER_KEY);
            }

            ActiveTrigger thisActiveTrigger = findThisActiveTrigger();

            // A non-null activeNormalSurvey means closeSurvey stored progress on this trigger
            // earlier; that stored object becomes the live session.
            if (thisActiveTrigger != null && thisActiveTrigger.activeNormalSurvey != null) {
                restoring = true;
                activeSurvey = thisActiveTrigger.activeNormalSurvey;
                // The full trigger is looked up again by the id saved in the answer, because
                // setupQuestionsAndAnswer only looks it up for fresh sessions.
                firedFullTrigger = triggerMemory.getTriggerById(activeSurvey.studyAnswer.trigger.id);

                this.activeTriggerCopy = new ActiveTrigger(thisActiveTrigger);
                activeTriggerCopy.isLinkedActiveTrigger = true;
                Log.d(TAG, "+++ Restored from ActiveTrigger's ActiveSurvey");
            } else { // we're starting fresh!
                activeSurvey = new Survey.ActiveSurvey();

                Study study = studyMemory.getFullStudyById(getIntent().getStringExtra(STUDY_ID_KEY));
                // requirePIN is checked for null before it is unboxed, so a study without the
                // setting leaves the new session's requirePIN unchanged.
                if (study.settings != null && study.settings.requirePIN != null && study.settings.requirePIN) {
                    activeSurvey.requirePIN = true;
                }
                activeSurvey.theme = study.theme;

                Log.d(TAG, "+++ Restored NOTHING. Start Fresh");
            }
        }

        return success;
    }

    /**
     * Loads the survey named by SURVEY_ID_KEY from the cached full study, using the time-use list
     * when TIME_USE_KEY is present. A missing id returns false quietly; an id that no longer
     * resolves shows a toast, clears trigger notifications and finishes before returning false.
     */
    private boolean findSurvey() {
        String isTimeUseSurvey = getIntent().getStringExtra(TIME_USE_KEY);

        // Use TimeUseSurvey if that's the case or normal survey if not
        Study thisFullStudy = studyMemory.getFullStudyById(getIntent().getStringExtra(STUDY_ID_KEY));
        if (isTimeUseSurvey != null) {
            thisTimeUseSurvey = thisFullStudy.getTimeUseSurveyById(getIntent().getStringExtra(SURVEY_ID_KEY));
            if (thisTimeUseSurvey == null) { // survey has probably been re-deployed or deleted
                toaster.mwToast(R.string.survey_unavailable, 1, 3);
                TriggerNotificationManager.clearInNotificationBar(getApplicationContext());
                finish();
                return false;
            }
        } else {
            String surveyId = getIntent().getStringExtra(SURVEY_ID_KEY);
            if (surveyId == null) {
                return false;
            }
            thisSurvey = thisFullStudy.getSurveyById(surveyId);
            if (thisSurvey == null) { // survey has probably been re-deployed or deleted
                toaster.mwToast(R.string.survey_unavailable, 1, 3);
                TriggerNotificationManager.clearInNotificationBar(getApplicationContext());
                finish();
                return false;
            }
        }
        return true;
    }

    /**
     * Panels and buttons are bound before goToNextQuestion, because showing a question colours the
     * skip button and sets button text; a resumed session skips the advance and lets onCreate
     * choose the screen.
     */
    private void initializeUI() {
        assignPanels();
        assignButtons();
        if (!restoring) {
            goToNextQuestion();
        }
        createAndAttachListeners();
    }

    private void assignPanels() {
        multiButtonPanel = findViewById(R.id.multi_button_panel);
        singleButtonPanel = findViewById(R.id.single_button_panel);
    }

    /**
     * The buttons are enabled again in case an earlier lock left them off; a survey with
     * disableBackButton keeps Back disabled and dark gray from the start.
     */
    private void assignButtons() {
        answerButton = (Button) findViewById(R.id.answer_button);
        backButton = (Button) findViewById(R.id.back_button);
        skipButton = (Button) findViewById(R.id.skip_button);
        singleButton = (Button) findViewById(R.id.single_button);
        if (!answerButton.isEnabled()) answerButton.setEnabled(true);
        if (!backButton.isEnabled()) backButton.setEnabled(true);
        if (!skipButton.isEnabled()) skipButton.setEnabled(true);
        if (thisSurvey != null && thisSurvey.disableBackButton) {
            backButton.setTextColor(Color.DKGRAY);
            backButton.setEnabled(false);
        }
    }

    /**
     * Called while submitting, so answer, back and skip can't start more navigation during the
     * upload; the single button is left as it is.
     */
    private void disableButtons() {
        answerButton.setEnabled(false);
        backButton.setEnabled(false);
        skipButton.setEnabled(false);
    }

    private void createAndAttachListeners() {
        createAndAttachBackButtonListener();
        createAndAttachAnswerButtonListener();
        createAndAttachSkipButtonListener();
        createAndAttachSingleButtonListener();
    }

    /**
     * In editing mode, Back on the question the edit started from (the first id in
     * affectedQuestions) cancels the edit instead of moving back; outside editing, Back on the
     * first question only shows a toast. The current answer is read first so back can hand it to
     * goToPreviousQuestion for caching.
     */
    private void createAndAttachBackButtonListener() {
        backButton.setOnClickListener((View v) -> {
            hideKeyboard();
            QuestionAnswer answer = currentQuestionFragment.getCurrentAnswer(activeSurvey.inEditingMode, false);
            if (activeSurvey.inEditingMode && currentQuestionFragment.thisQuestion._id.equals(activeSurvey.affectedQuestions.get(0))) {
                cancelEditOnQuestion();
            } else {
                if (activeSurvey.onFirstQuestion) {
                    toaster.mwToast(R.string.back_pressed_on_first_question, 0, 4);
                } else {
                    back(answer);
                }
            }
        });
    }

    private void createAndAttachAnswerButtonListener() {
        answerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                QuestionAnswer answer;

                // Information screens take no input, so an answer is built here with
                // booleanResponse true plus any attachment path, original path and rotation angle
                // from the fragment's attachment handler.
                if (currentQuestionFragment.thisQuestion.type == Question.QuestionType.INFORMATION ||
                        currentQuestionFragment.thisQuestion.type == Question.QuestionType.INFORMATION2) {
                    answer = new QuestionAnswer();
                    if (currentQuestionFragment.attachmentHandler != null && currentQuestionFragment.attachmentHandler.hasAttachment()) {
                        answer.localAttachPath = currentQuestionFragment.attachmentHandler.getAttachment();
                        answer.originalPath = currentQuestionFragment.attachmentHandler.getOriginalFilePath();
                        answer.angle = currentQuestionFragment.attachmentHandler.getCurrentAngle();
                    }
                    answer.id = currentQuestionFragment.thisQuestion._id;
                    answer.booleanResponse = true; // technically, they answered it because they proceeded
                    answer.timestamp.updated = Calendar.getInstance().getTimeInMillis();
                } else {
                    answer = currentQuestionFragment.getCurrentAnswer(activeSurvey.inEditingMode, true);
                }

                // When the fragment returns null the click is ignored and the question stays on
                // screen.
                if (answer != null) {
                    Question question = activeSurvey.chosenQuestions.get(activeSurvey.currentQuestionIndex);
                    // Media playback times are gathered only for questions with a non-empty audio
                    // or video reference, and getMediaAttachmentTimesForQuestion appends them per
                    // question id.
                    if ((currentQuestionFragment.thisQuestion.audio != null && !currentQuestionFragment.thisQuestion.audio.equals("")) || (currentQuestionFragment.thisQuestion.video != null && !currentQuestionFragment.thisQuestion.video.equals(""))) {

                        getMediaAttachmentTimesForQuestion(currentQuestionFragment.thisQuestion._id, currentQuestionFragment.getAllQuestionMediaTimes());
                    }

                    // An empty response to a confirmSkip question waits for the dialog: only Yes
                    // records it and moves on, Cancel leaves the user on the question.
                    if (answer.emptyResponse != null && answer.emptyResponse && question.confirmSkip) {
                        final QuestionAnswer newAnswer = answer;
                        showConfirmEmptyResponseDialog(new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                newAnswer.isRealAnswer = true;
                                activeSurvey.realAnswerMap.put(newAnswer.id, new QuestionAnswer(newAnswer));
                                answer(newAnswer);
                            }
                        });

                    } else {
                        answer.isRealAnswer = true;
                        // The QuestionAnswer stored in realAnswerMap is what
                        // goToQuestionAtCurrentIndex hands back to the fragment as realAnswer and
                        // what getNextQuestion puts in cachedMap when a question's time has run
                        // out.
                        activeSurvey.realAnswerMap.put(answer.id, new QuestionAnswer(answer));
                        answer(answer); // real answer, but not empty
                    }
                }

            }
        });
    }

    private void createAndAttachSkipButtonListener() {
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Required questions only show a toast; confirmSkip questions open
                // ConfirmUpdateDialogFragment; any other question is skipped at once.
                if (currentQuestionFragment.thisQuestion.required) {
                    toaster.mwToast(R.string.skip_pressed_on_required_question, 0, 1);
                } else if (currentQuestionFragment.thisQuestion.confirmSkip) {
                    showSkipConfirmationDialog();
                } else {
                    skipQuestion();
                }
            }
        });

    }

    /**
     * Asks for the PIN with the exit-survey prompt; success leaves the session as it is.
     * onOptionsItemSelected ignores its argument and calls closeSurvey, so both failure branches
     * end in closeSurvey.
     */
    private void verifyPINDialog() {
        userPINController.setupOrVerifyPIN(this, RenraRiaService, toaster, loader, getString(R.string.pin_exit_survey), new UserPINController.PinInterface() {
            @Override
            public void success() {

            }

            @Override
            public void failure() {
                if (userPINController.popToMainActivity) {
                    closeSurvey();
                } else {
                    // just bump the person back out to the previous course
                    onOptionsItemSelected(null);
                }
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // Each resume checks trigger memory again: if no ActiveTrigger matches the intent, the
        // activity closes whatever the survey kind, and a session that requires a PIN asks for it
        // again.
        boolean activeTriggerLoaded = findThisActiveTrigger() != null;
        if (!activeTriggerLoaded) { // the trigger is no longer in memory
            Log.d(TAG, "Closed from on resume");
            close();
        } else {
            if (activeSurvey.requirePIN) {
                verifyPINDialog();
            }
        }
    }


    /**
     * Uses the framework fragment manager, not the support one held in fragmentManager; if the
     * state has already been saved, show throws and the dialog is simply not shown.
     */
    private void showSkipConfirmationDialog() {
        ConfirmUpdateDialogFragment dialog = new ConfirmUpdateDialogFragment();
        try {
            dialog.show(getFragmentManager(), "");
        } catch (IllegalStateException e) {
            // activity state already saved; skip showing the dialog
        }

    }

    /**
     * Cancel has no listener, so the pending answer is dropped and the question stays on screen.
     */
    protected void showConfirmEmptyResponseDialog(DialogInterface.OnClickListener yesCallabck) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.confirm_empty_title))
                .setMessage(getString(R.string.confirm_empty_text))
                .setPositiveButton(android.R.string.yes, yesCallabck)
                .setNegativeButton(R.string.cancel, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Takes the fragment's skip answer, marks it as a deliberate real answer, stores it in
     * realAnswerMap and then moves on through answer exactly like a typed answer.
     */
    public void skipQuestion() {
        hideKeyboard();
        QuestionAnswer answer = currentQuestionFragment.getSkipAnswer();
        answer.isRealAnswer = true; // user affirmatively decided to skip the question
        toaster.mwToast(R.string.question_skipped, 0, 1);
        activeSurvey.realAnswerMap.put(answer.id, new QuestionAnswer(answer));
        answer(answer);
    }

    private void createAndAttachSingleButtonListener() {
        singleButton.setOnClickListener(generateSingleButtonListener());
    }


    /**
     * The single button first acts as Submit on the review screen and later as the end-screen
     * action, and its listener is built only once, so each end-screen branch checks onReviewFrag
     * to tell the two uses apart. Without an end screen, and for time-use surveys, the button
     * always submits; an unknown action string returns null, leaving the button without a
     * listener.
     */
    private View.OnClickListener generateSingleButtonListener() {
        if (thisTimeUseSurvey != null || thisSurvey == null || (thisSurvey != null && thisSurvey.endScreen == null)) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    submitSurvey();
                }
            };
        } else {
            switch (thisSurvey.endScreen.button.action) {
                case "SELF":
                    return new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (activeSurvey.onReviewFrag) { // this happens when they click the single button before review
                                submitSurvey();
                            } else {
                                closeSurvey();
                            }
                        }
                    };
                case "STUDY":
                    return new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (activeSurvey.onReviewFrag) { // this happens when they click the single button before review
                                submitSurvey();
                            } else {
                                // The result carries the target study id and the serialized
                                // trigger copy, which gets a formatted linked-trigger message and
                                // the current time as linkedAtTime, the field
                                // findThisActiveTrigger compares with LINKED_TIME_KEY.
                                Intent i = new Intent();
                                i.putExtra(NEXT_STUDY_ID_KEY, thisSurvey.endScreen.button.link.studyId);
                                // The pattern gives 24-hour time followed by the abbreviated month
                                // and day, in the device locale.
                                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm, MMM dd", Locale.getDefault());
                                activeTriggerCopy.triggeredString = String.format(getString(R.string.linked_trigger_string), sdf.format(new Date()));
                                activeTriggerCopy.linkedAtTime = System.currentTimeMillis();
                                i.putExtra(ACTIVE_TRIGGER_KEY, gson.toJson(activeTriggerCopy));
                                closeSurveyWithResultCodeAndIntent(GO_TO_STUDY_CODE, i);
                            }
                        }
                    };
                case "SURVEY":
                    return new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (activeSurvey.onReviewFrag) { // this happens when they click the single button before review
                                submitSurvey();
                            } else {
                                // Beyond what the STUDY action sends, this result holds the next
                                // survey id, the ids of the study and survey just completed, and
                                // the original trigger id from this activity's intent.
                                Intent i = new Intent();
                                i.putExtra(NEXT_STUDY_ID_KEY, thisSurvey.endScreen.button.link.studyId);
                                i.putExtra(LAST_STUDY_ID_KEY, activeSurvey.studyAnswer.studyId);
                                i.putExtra(NEXT_SURVEY_ID_KEY, thisSurvey.endScreen.button.link.surveyId);
                                i.putExtra(LAST_SURVEY_ID_KEY, thisSurvey._id);
                                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm, MMM dd", Locale.getDefault());
                                activeTriggerCopy.triggeredString = String.format(getString(R.string.linked_trigger_string), sdf.format(new Date()));
                                activeTriggerCopy.linkedAtTime = System.currentTimeMillis();
                                i.putExtra(ACTIVE_TRIGGER_KEY, gson.toJson(activeTriggerCopy));
                                i.putExtra(TRIGGER_ID_KEY, getIntent().getStringExtra(TRIGGER_ID_KEY));
                                closeSurveyWithResultCodeAndIntent(GO_TO_SURVEY_CODE, i);
                            }
                        }
                    };
                case "WEBSITE":
                    return new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (activeSurvey.onReviewFrag) { // this happens when they click the single button before review
                                submitSurvey();
                            } else{
                                // Opens the configured URL with an ACTION_VIEW intent, then
                                // closeSurvey finishes directly, since the end screen is showing.
                                Intent i = new Intent(android.content.Intent.ACTION_VIEW,
                                        Uri.parse(thisSurvey.endScreen.button.url));
                                startActivity(i);
                                closeSurvey();
                            }
                        }
                    };
                default:
                    // no action
                    break;
            }
        }
        return null;
    }

    /**
     * True only when Wi-Fi is not connected and at least one question has a non-empty video
     * reference; it reads thisSurvey, so onCreate calls it only for normal surveys.
     */
    private boolean hasNonWifiVideo() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (!wifi.isConnected() && thisSurvey.questions != null) {
            for (Question q : thisSurvey.questions) {
                if (q.video != null && !q.video.equals("")) {
                    return true;
                }
            }
        }
        return false;
    }

    private void sendBandwidthWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.consent_video);

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                closeSurvey();
            }
        });
        // The dialog can't be dismissed without a choice, so the user either cancels, which closes
        // the survey, or starts it.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.start_survey), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Starting runs the same setup as onCreate but always opens the question at the
                // current index, even for a session resumed on its review or end screen.
                initializeActionBar();
                initializeUI();
                goToQuestionAtCurrentIndex(true);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * onFirstQuestion mirrors the disableBack argument, which goToQuestionAtCurrentIndex sets only
     * at index 0; review and end screens never count as first, and only question screens get their
     * button text refreshed.
     */
    private void updateUI() {
        if (activeSurvey.onEndScreenFragment || activeSurvey.onReviewFrag) {
            activeSurvey.onFirstQuestion = false;
        } else {
            activeSurvey.onFirstQuestion = currentQuestionFragment.getArguments().getBoolean("disableBack", false);
        }
        shieldButtons();
        if (!activeSurvey.onEndScreenFragment && !activeSurvey.onReviewFrag) {
            updateMultiButtonUI();
        }
    }

    /* Prevents the user from accidentally
    hitting buttons they don't want to if a screen transition slides
    a button in where their finger still is from clicking the previous
    button */
    private void shieldButtons() {
        final View buttonShield = findViewById(R.id.button_shield);
        buttonShield.setVisibility(View.VISIBLE);
        // The Timer fires on its own background thread, so hiding the shield is posted back with
        // runOnUiThread; after 500 ms the buttons under it take touches again. Each transition
        // creates a new Timer.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        buttonShield.setVisibility(View.GONE);
                    }
                });

            }
        }, 500);

    }


    /**
     * INFORMATION, INFORMATION2 and FORMULA questions take no input, so they get an Okay button
     * and no Skip; every other type gets Answer and a visible Skip.
     */
    private void updateMultiButtonUI() {
        Question.QuestionType type = currentQuestionFragment.thisQuestion.type;

        if (type == Question.QuestionType.INFORMATION
                || type == Question.QuestionType.INFORMATION2
                || type == Question.QuestionType.FORMULA) {
            configureUIForDisplayQuestion();
        } else {
            configureUIForInputQuestion();
        }
    }

    private void configureUIForDisplayQuestion() {
        // The answer button gets layout weight 3 here and weight 2 on input questions, where the
        // skip button is visible beside it.
        setLayoutWeightAndTextForButton(3f, getString(R.string.okay), answerButton);
        setBackButtonText();
        setBackButtonTextColor();
        findViewById(R.id.skip_button).setVisibility(View.GONE);
    }

    private void setBackButtonText() {
        // On the question the edit started from, Back reads Cancel, matching the back listener,
        // which cancels the edit there.
        if (activeSurvey.inEditingMode && activeSurvey.chosenQuestions.get(activeSurvey.currentQuestionIndex)._id.equals(activeSurvey.affectedQuestions.get(0))) {
            backButton.setText(R.string.cancel);
        } else {
            backButton.setText(R.string.back);
        }
    }

    private void setBackButtonTextColor() {
        // Gray marks Back as one that won't move: on the first question outside editing, or
        // whenever the survey disables Back.
        if ((activeSurvey.onFirstQuestion && !activeSurvey.inEditingMode) || (thisSurvey != null && thisSurvey.disableBackButton)) {
            backButton.setTextColor(Color.DKGRAY);
        } else {
            backButton.setTextColor(Color.WHITE);
        }
    }

    /**
     * Replaces the button's layout params with zero width, full height and the given weight, so
     * the row splits its width by weight.
     */
    private void setLayoutWeightAndTextForButton(float subtractedWeight, String okay, Button answerButton) {
        answerButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, subtractedWeight));
        answerButton.setText(okay);
    }

    private void configureUIForInputQuestion() {
        setLayoutWeightAndTextForButton(2f, getString(R.string.answer), answerButton);
        setBackButtonText();
        setBackButtonTextColor();
        findViewById(R.id.skip_button).setVisibility(View.VISIBLE);
    }


    /**
     * Builds the answer and the question list, then saves trigger memory so changes made on the
     * way, such as the chosen question group stored on the ActiveTrigger, are kept. The emptiness
     * check looks at the survey's full question list, not at the chosen subset.
     */
    private boolean initializeNormalSurvey(Study thisFullStudy) {
        setupQuestionsAndAnswer(thisFullStudy, restoring);
        if (thisSurvey.questions.isEmpty()) {
            toaster.mwToast(R.string.no_questions_in_survey, 1, 3);
            finish();
            return false;
        } else {
            triggerMemory.saveChanges(this);
            return true;
        }
    }

    private boolean initializeTimeUseSubSurvey(String primaryOrSecondary) {
        activeSurvey.chosenQuestions = new ArrayList<>();
        // Any value other than "primary" selects the secondary question set; an empty set shows a
        // toast and finishes.
        if (primaryOrSecondary.equals("primary")) {
            activeSurvey.chosenQuestions.addAll(thisTimeUseSurvey.primary.questions);
        } else {
            activeSurvey.chosenQuestions.addAll(thisTimeUseSurvey.secondary.questions);
        }
        if (activeSurvey.chosenQuestions.isEmpty()) {
            toaster.mwToast(R.string.no_questions_in_survey, 1, 3);
            finish();
            return false;
        }
        return true;
    }

    /**
     * getNextQuestion moves currentQuestionIndex itself; when it returns null nothing is left to
     * show and the review screen follows. The shown question is appended to activeQuestions, which
     * formula checks and timers consult.
     */
    private void goToNextQuestion() {
        Question nextQuestion = getNextQuestion();
        if (nextQuestion == null) {
            goToReviewScreen();
        } else {
            activeSurvey.activeQuestions.add(nextQuestion);
            goToQuestionAtCurrentIndex(true);
        }
    }

    /**
     * The flags are set before the transition because updateUI reads them, and the content is
     * filled afterwards because transitionToFragment executes the transaction at once, so the
     * end-screen views exist by then.
     */
    private void goToEndScreen() {
        activeSurvey.onEndScreenFragment = true;
        activeSurvey.onReviewFrag = false;
        EndScreenFragment endScreenFragment = new EndScreenFragment();
        switchToSingleButtonUI();
        transitionToFragment(endScreenFragment, true);
        fillEndScreenWithContent();
    }

    /**
     * Forward slides the new screen in from the right, backward from the left.
     * executePendingTransactions runs the replace immediately, so updateUI and
     * fillEndScreenWithContent see the new fragment and its views.
     */
    private void transitionToFragment(RenraRiaFragment fragment, boolean forward) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (forward) {
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        }

        try {
            ft.replace(R.id.question_container, fragment, CURRENT_FRAG_TAG).commit();
            fragmentManager.executePendingTransactions();
            updateUI();
        } catch (IllegalStateException ex) {
            // log the state to Crashlytics, then retry allowing state loss
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("Got into the weird state when trying to transition to fragment " + fragment.toString() + " StudyId = " + activeSurvey.studyAnswer.studyId + "  SurveyId = " + thisSurvey._id + "  email = " + userController.get().email);
            // currentQuestionIndex is checked against -1 before it is used to pick a question id
            // for the log.
            if (activeSurvey.currentQuestionIndex != -1) {
                if (fragment instanceof BaseQuestionFragment) {
                    // we caught the exception while going to a survey question, so
                    // log the question Id to facilitate finding a repro.
                    crashlytics.log("Going to question  QuestionId = " + activeSurvey.chosenQuestions.get(activeSurvey.currentQuestionIndex)._id);
                }
            }

            try {
                // The retry allows state loss; if it throws as well, the screen stays as it was.
                ft.replace(R.id.question_container, fragment, CURRENT_FRAG_TAG).commitAllowingStateLoss();
                fragmentManager.executePendingTransactions();
                updateUI();
            } catch (IllegalStateException ise) {
                // ignored
            }
        }
    }

    private void fillEndScreenWithContent() {
        TextView title = (TextView) findViewById(R.id.end_screen_title);
        // A null title view means the end-screen layout isn't on screen; then the state is logged,
        // an error toast is shown and the activity finishes instead of filling the views.
        if (title != null) {
            title.setText(thisSurvey.endScreen.title);
            TextView content = (TextView) findViewById(R.id.end_screen_content);
            content.setText(thisSurvey.endScreen.text);
            Button actionButton = (Button) findViewById(R.id.single_button);
            actionButton.setText(thisSurvey.endScreen.button.text);
        } else {
            // we're about to get a null reference exception.  See if we can log
            // info about what caused this
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("About to try to fill end screen with nulls " + " StudyId = " + activeSurvey.studyAnswer.studyId + "  SurveyId = " + thisSurvey._id + "  email = " + userController.get().email);
            toaster.mwToast("Error trying to display end screen", 0, 1);
            finish();
        }
    }

    private void goToReviewScreen() {
        activeSurvey.onReviewFrag = true;
        activeSurvey.inEditingMode = false;
        // Coming back from the end screen counts as a backward move, so the slide runs the other
        // way and the button rows, already in single mode, are left alone.
        boolean forward = !activeSurvey.onEndScreenFragment;
        activeSurvey.onEndScreenFragment = false;
        // Entering review ends any edit, so the affected question ids and the pre-edit backups are
        // cleared.
        if (activeSurvey.affectedQuestions != null)
            activeSurvey.affectedQuestions.clear();
        if (activeSurvey.answersBeforeEdit != null)
            activeSurvey.answersBeforeEdit.clear();
        // A survey with disableReview never shows this screen and submits straight away.
        if (thisSurvey != null && thisSurvey.disableReview) {
            Log.d(TAG, "Submitting Response");
            submitSurvey();
        } else {
            ReviewAnswersFragment reviewAnswersFragment = new ReviewAnswersFragment();
            updateActionBarTitle();
            transitionToFragment(reviewAnswersFragment, forward);
            if (forward) {
                switchToSingleButtonUI();
            }
        }
    }

    private void switchToSingleButtonUI() {
        multiButtonPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_left));
        singleButtonPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_right));
        multiButtonPanel.setVisibility(View.GONE);
        singleButtonPanel.setVisibility(View.VISIBLE);
    }

    private void goToQuestionAtCurrentIndex(boolean forward) {
        // An index of -1 (not started) or one past the end, such as 5 in a five-question list, is
        // reset to 0 before the question is read.
        if (activeSurvey.currentQuestionIndex == -1) {
            activeSurvey.currentQuestionIndex = 0;
        } else if (activeSurvey.currentQuestionIndex >= activeSurvey.chosenQuestions.size()) {
            activeSurvey.currentQuestionIndex = 0;
        }
        Question questionToDisplay = activeSurvey.chosenQuestions.get(activeSurvey.currentQuestionIndex);

        currentQuestionFragment = new BaseQuestionFragment();
        currentQuestionFragment.setSurveyInterface(this);
        Bundle args = new Bundle();
        // The fragment receives disableBack at index 0 and any cached or real answer stored for
        // the question, so a revisited question shows what was entered before.
        if (activeSurvey.currentQuestionIndex == 0) {
            args.putBoolean("disableBack", true); // can't go before beginning
        }
        if (activeSurvey.cachedMap.containsKey(questionToDisplay._id)) {
            args.putSerializable("cachedAnswer", activeSurvey.cachedMap.get(questionToDisplay._id));
        }
        if (activeSurvey.realAnswerMap.containsKey(questionToDisplay._id)) {
            args.putSerializable("realAnswer", activeSurvey.realAnswerMap.get(questionToDisplay._id));
        }
        currentQuestionFragment.setArguments(args);
        currentQuestionFragment.setQuestionAndTheme(questionToDisplay, activeSurvey.theme);

        // Leaving the review screen for a question brings back the answer, back and skip row.
        if (activeSurvey.onReviewFrag) {
            switchToMultiButtonUI();
            activeSurvey.onReviewFrag = false;
        }
        // Required questions show Skip in gray; its listener still runs and answers with a toast.
        if (questionToDisplay.required) {
            skipButton.setTextColor(Color.DKGRAY);
        } else {
            skipButton.setTextColor(Color.WHITE);
        }
        transitionToFragment(currentQuestionFragment, forward);
    }


    private void switchToMultiButtonUI() {
        multiButtonPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_left));
        singleButtonPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_right));
        multiButtonPanel.setVisibility(View.VISIBLE);
        singleButtonPanel.setVisibility(View.GONE);
    }

    /**
     * Uses the window token of the root content view, so the keyboard is hidden whichever field
     * has focus.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
    }

    /**
     * Counterpart of lockControlsForMinimumTime; onBackPressed also calls it before going back, so
     * a lock never outlives the question.
     */
    @Override
    public void enableInterface() {
        hideCountdown();
        unlockButtons();
    }

    private void hideCountdown() {
        findViewById(R.id.min_time_on_question).setVisibility(View.GONE);
    }

    /**
     * Skip is left alone for INFORMATION, INFORMATION2 and FORMULA questions, where it is hidden.
     */
    private void unlockButtons() {
        answerButton.setEnabled(true);
        backButton.setEnabled(true);
        if (thisSurvey != null && thisSurvey.disableBackButton) {
            backButton.setEnabled(false);
            backButton.setTextColor(Color.DKGRAY);
        }
        if (currentQuestionFragment.thisQuestion.type != Question.QuestionType.INFORMATION && currentQuestionFragment.thisQuestion.type != Question.QuestionType.INFORMATION2 && currentQuestionFragment.thisQuestion.type != Question.QuestionType.FORMULA) {
            skipButton.setEnabled(true);
        }
    }

    /**
     * Shows the countdown text supplied by the fragment and disables the buttons until
     * enableInterface is called.
     */
    @Override
    public void lockControlsForMinimumTime(String prettyTime) {
        showCountdown(prettyTime);
        lockButtons();
    }

    @Override
    public StudyTheme getStudyTheme() {
        return activeSurvey.theme;
    }

    /**
     * Unlike lockButtons, this and enableNext also change the answer button colour: dark gray
     * while disabled, white once enabled.
     */
    @Override
    public void disableNext() {
        answerButton.setEnabled(false);
        answerButton.setTextColor(Color.DKGRAY);

    }

    @Override
    public void enableNext() {
        answerButton.setEnabled(true);
        answerButton.setTextColor(Color.WHITE);
    }


    private void showCountdown(String prettyTime) {
        TextView countdown = (TextView) findViewById(R.id.min_time_on_question);
        countdown.setText(prettyTime);
        countdown.setVisibility(View.VISIBLE);
        countdown.setBackgroundResource(R.drawable.action_bg_tile);
    }

    private void lockButtons() {
        answerButton.setEnabled(false);
        backButton.setEnabled(false);
        if (currentQuestionFragment.thisQuestion.type != Question.QuestionType.INFORMATION && currentQuestionFragment.thisQuestion.type != Question.QuestionType.INFORMATION2 && currentQuestionFragment.thisQuestion.type != Question.QuestionType.FORMULA) {
            skipButton.setEnabled(false);
        }
    }

    /**
     * This method returns the next question that should be displayed to the user taking into account a handful of variables including
     * Question type, timed(yes/no), time remaining, formula(yes/no)
     *
     * @return Question which could/couldn't be null
     */
    private Question getNextQuestion() {
        // The first call starts at index 0 and returns that question without evaluating its
        // display condition, formula or timer.
        if (activeSurvey.currentQuestionIndex == -1) {
            activeSurvey.currentQuestionIndex = 0;
            activeSurvey.indexHistory.add(activeSurvey.currentQuestionIndex);
            return activeSurvey.chosenQuestions.get(activeSurvey.currentQuestionIndex);
        } else {
            List<Question> leftoverQuestions;
            // While editing, only affected questions after the current index are candidates, in
            // affectedQuestions order; an id not in chosenQuestions gives null, whose indexOf of
            // -1 drops it. Otherwise every question after the current one is a candidate.
            if (activeSurvey.inEditingMode) {
                leftoverQuestions = new ArrayList<>();
                for (String id : activeSurvey.affectedQuestions) {
                    if (activeSurvey.chosenQuestions.indexOf(getQuestionForId(id)) > activeSurvey.currentQuestionIndex)
                        leftoverQuestions.add(getQuestionForId(id));
                }

            } else {
                leftoverQuestions = activeSurvey.chosenQuestions.subList(activeSurvey.currentQuestionIndex + 1, activeSurvey.chosenQuestions.size());
            }

            // Each candidate gets three flags: hidden by its display condition over answersSoFar,
            // a FORMULA whose inputs are not yet valid, or time already expired. For example, with
            // q0 current, q1 hidden and q2 clear, q1 gets a condition-skipped answer in cachedMap
            // and q2 is returned, with indexHistory ending in 0, 2.
            for (Question q : leftoverQuestions) {
                QuestionAnswer answer = new QuestionAnswer();
                answer.conditionSkipped = q.displayCondition != null && !q.displayCondition.eval(activeSurvey.answersSoFar, activeSurvey.chosenQuestions);
                Log.d(TAG, q._id + " " + answer.conditionSkipped);
                answer.formulaIncomplete = q.type == Question.QuestionType.FORMULA && !q.formula.isValid(getQuestions(), getAnswers());
                answer.timeSkipped = !isTimeRemainingOnQuestion(q._id);

                // An answered FORMULA question whose value changed is not skipped and is shown
                // again, because valueChanged can only be true when its formula is complete.
                boolean editSkip = false;
                if (activeSurvey.inEditingMode) {
                    boolean wasAnswered = answerExists(q._id);
                    boolean valueChanged = !answer.conditionSkipped && !answer.formulaIncomplete && !answer.timeSkipped && activeSurvey.cachedMap.get(q._id) != (activeSurvey.answersBeforeEdit.get(q._id));
                    // in editing mode, skip questions that were already answered or whose value did not change
                    editSkip = wasAnswered || !valueChanged;

                    // drop the stale answer from answersSoFar when the question was answered
                    // but its value did not change
                    if (wasAnswered && !valueChanged) {
                        ListIterator<QuestionAnswer> itr = activeSurvey.answersSoFar.listIterator();
                        while (itr.hasNext()) {
                            if (itr.next().id.equals(q._id)) {
                                itr.remove();
                            }
                        }
                    } else if (wasAnswered && q.type == Question.QuestionType.FORMULA) {
                        // applicable only to the case of formula
                        editSkip = answer.formulaIncomplete;
                    }
                }

                if (answer.conditionSkipped || answer.formulaIncomplete || answer.timeSkipped || editSkip) {
                    // Questions passed over only for time or editing keep their cached answer and
                    // are not given a placeholder; condition-hidden and formula-incomplete ones
                    // fall through to the empty answer below.
                    if (!answer.conditionSkipped && !answer.formulaIncomplete) { // case for isTimeRemainingOnQuestion
                        if (answer.timeSkipped) {
                            // if the user supplied actual input, use the real answer for this question
                            if (activeSurvey.cachedMap.get(q._id).isRealAnswer) {
                                activeSurvey.cachedMap.put(q._id, activeSurvey.realAnswerMap.get(q._id));
                            }
                            // Outside editing, the expired question's cached answer goes into
                            // answersSoFar, so conditions on later questions still see it.
                            if (!activeSurvey.inEditingMode)
                                addOrUpdateAnswer(activeSurvey.cachedMap.get(q._id));
                        }
                        continue;
                    }
                } else {
                    // The chosen question becomes current and its index is pushed onto
                    // indexHistory, whose size onBackPressed uses to decide whether there is
                    // anything to go back to.
                    activeSurvey.currentQuestionIndex = activeSurvey.chosenQuestions.indexOf(q);
                    activeSurvey.indexHistory.add(activeSurvey.currentQuestionIndex);
                    return q;
                }

                // hidden by a condition or incomplete formula: store an empty answer for this question
                answer.id = q._id;
                // The placeholder carries the skip flags set above and sits in cachedMap, from
                // which submitSurvey builds the submitted list.
                activeSurvey.cachedMap.put(q._id, answer);
            }
        }
        // null tells goToNextQuestion to show the review screen.
        return null;
    }

    /**
     * For a fresh session it creates the SurveyAnswer and asks for the last known location; in
     * every case it fills the trigger info, links this activity to its ActiveTrigger and records
     * that the trigger was opened.
     */
    private void setupQuestionsAndAnswer(Study thisFullStudy, boolean wasRestored) {
        // create the answer container for a fresh survey
        if (!wasRestored) {
            activeSurvey.studyAnswer = new SurveyAnswer(thisFullStudy._id, thisSurvey._id);
            activeSurvey.studyAnswer.deviceId = userController.getDeviceId();
            activeSurvey.studyAnswer.studyUpdated = thisFullStudy.updated;
            // The location comes back asynchronously through a listener registered with this
            // activity; coordinates are stored longitude first, latitude second, and when no last
            // location exists loc stays unset.
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // Got last known location. In some rare situations this can be null.
                            if (location != null) {
                                GeoInfo geoInfo = new GeoInfo();
                                geoInfo.coordinates = new double[2];
                                geoInfo.coordinates[0] = location.getLongitude();
                                geoInfo.coordinates[1] = location.getLatitude();
                                activeSurvey.studyAnswer.loc = geoInfo;
                            }
                        }
                    });
        }

        // copy the trigger information into the current active survey information
        String orginalTriggerId = getIntent().getStringExtra(TRIGGER_ID_KEY);
        TriggeredInfo firedInfo = new TriggeredInfo();
        firedInfo.id = orginalTriggerId;
        if (getIntent().hasExtra(GEO_COORD_KEY)) {
            firedInfo.geofenceId = getIntent().getStringExtra(GEO_COORD_KEY);
        }
        if (!wasRestored) {
            firedFullTrigger = triggerMemory.getTriggerById(orginalTriggerId);
        }

        // the first step was to create the answer.  Now let's add the stuff
        // about which trigger was fired
        ActiveTrigger thisActiveTrigger = findThisActiveTrigger();
        boolean firedFromLinkedTrigger = thisActiveTrigger != null && thisActiveTrigger.isLinkedActiveTrigger;
        if (thisActiveTrigger != null) {
            // The answer's trigger timestamp is the time the ActiveTrigger fired; the copy is
            // marked linked before any end-screen link can forward it.
            firedInfo.timestamp = thisActiveTrigger.firedTime;
            this.activeTriggerCopy = new ActiveTrigger(thisActiveTrigger);
            activeTriggerCopy.isLinkedActiveTrigger = true;
            if (!wasRestored) {
                setUpQuestions(thisActiveTrigger.questionGroup);
            }

            // A group drawn for a fresh, non-linked trigger is stored on the ActiveTrigger so a
            // reopened session shows the same group; initializeNormalSurvey then saves trigger
            // memory.
            if (activeSurvey.chosenGroup != null && thisActiveTrigger.questionGroup == null && !firedFromLinkedTrigger) {
                thisActiveTrigger.questionGroup = activeSurvey.chosenGroup;
            }
        }

        // record when the fired trigger was opened
        if (firedFullTrigger != null) {
            // Geofence triggers keep their opened time per geofence location, other triggers keep
            // one lastOpened value.
            if (firedFullTrigger instanceof TriggerGeofence) {
                ((TriggerGeofence) firedFullTrigger).setLastOpenedOnLocation(firedInfo.geofenceId);
            } else {
                firedFullTrigger.lastOpened = System.currentTimeMillis();
            }

            // Operator precedence groups this as a non-empty reminders list or a reminder above 0;
            // in either case a one-time WorkManager job asks TriggerAdminService to update the
            // trigger schedule.
            if (firedFullTrigger.reminders != null && firedFullTrigger.reminders.size() > 0 || firedFullTrigger.reminder > 0) {
                // ask the TriggerAdminService to update the trigger schedule
                WorkManager workManager = WorkManager.getInstance(getApplicationContext());
                Data.Builder dataBuilder = new Data.Builder();
                dataBuilder.putString("action", "updateTriggerSchedule");
                Data updateTriggerData = dataBuilder.build();
                OneTimeWorkRequest updateTriggerSchedule = new OneTimeWorkRequest.Builder(TriggerAdminService.class)
                        .setInputData(updateTriggerData)
                        .build();
                workManager.enqueue(updateTriggerSchedule);

            }

            // cancel the trigger's notifications and carry its promptId over to the answer
            TriggerNotificationManager.cancelNotificationsWithId(getApplicationContext(), firedFullTrigger._id);
            if (firedFullTrigger.promptId != null && !firedFullTrigger.promptId.equals("")) {
                    activeSurvey.studyAnswer.promptId = firedFullTrigger.promptId;
            }
        }
        // The trigger info is attached on resumed sessions too, replacing the saved one, so its
        // geofence id comes from the current intent.
        activeSurvey.studyAnswer.trigger = firedInfo;
    }

    /**
     * Installs the custom action bar layout with an up arrow, then binds its back button, title
     * colour and background; it needs activeSurvey.theme to be set.
     */
    private void initializeActionBar() {
        View customView = getLayoutInflater().inflate(R.layout.action_bar, null);
        addCustomViewToActionBar(customView);
        initializeActionBarElements();
        updateActionBarTitle();
    }

    private void addCustomViewToActionBar(View customView) {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setCustomView(customView);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    private void initializeActionBarElements() {
        initializeActionBarImageButton();
        initializeActionBarTextView();
        initializeActionBarBackground();
    }

    /**
     * The custom back arrow goes through onOptionsItemSelected, which calls closeSurvey whatever
     * item is passed.
     */
    private void initializeActionBarImageButton() {
        ImageButton backButton = (ImageButton) findViewById(R.id.action_bar_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(null);
            }
        });
    }

    private void initializeActionBarTextView() {
        TextView titleTextView = (TextView) findViewById(R.id.action_bar_title);

        // An empty colour string keeps the layout's default; any other value goes to
        // Color.parseColor, which throws IllegalArgumentException for text it can't parse.
        if (!activeSurvey.theme.titleTextColor.equals("")) {
            titleTextView.setTextColor(Color.parseColor(activeSurvey.theme.titleTextColor));
        }
    }

    private void initializeActionBarBackground() {
        View background = findViewById(R.id.action_bar_background);
        // Same rule as the title colour: empty keeps the default background, anything else is
        // parsed as a colour.
        if (!activeSurvey.theme.themeColor.equals("")) {
            background.setBackground(new ColorDrawable(Color.parseColor(activeSurvey.theme.themeColor)));
        }
    }

    private void updateActionBarTitle() {
        TextView titleTextView = (TextView) findViewById(R.id.action_bar_title);

        // The review screen is titled with the summary string; every other screen shows the
        // survey's name.
        if (activeSurvey.onReviewFrag) {
            titleTextView.setText(R.string.summary);
        } else {
            if (thisSurvey != null) {
                titleTextView.setText(thisSurvey.name);
            } else {
                titleTextView.setText(thisTimeUseSurvey.name);
            }
        }
    }

    /**
     * Builds chosenQuestions. With group randomization one group is drawn and only questions
     * tagged with it are kept; a group passed in is reused. Without inclusion, groups are drawn
     * without replacement across sessions, the undrawn ones kept as JSON under the survey id plus
     * "_qGroups": with A, B and C, drawing B stores A and C, and once the last is drawn the full
     * list is stored again. Inclusion mode draws from all groups each time.
     */
    private void setUpQuestions(String prevChosenGroup) {
        List<Question> questions;

        if (thisSurvey.groupSettings.randomize) {
            thisSurvey.setNoGroupTags();
            boolean savedGroupSelection = prevChosenGroup != null;

            String groups_key = thisSurvey._id + "_qGroups";
            List<String> leftoverGroups = new ArrayList<>();
            // Get the groups saved in shared prefs for this survey
            if (!savedGroupSelection) {
                List<String> questionGroups = thisSurvey.getQuestionGroups();
                if (!thisSurvey.groupSettings.inclusion) {
                    qGroupSharedPrefs = getSharedPreferences(QGROUP_INCLUSION, MODE_PRIVATE);
                    String json = qGroupSharedPrefs.getString(groups_key, "");
                    if (json == null || json.equals("")) {
                        leftoverGroups = new ArrayList<>(questionGroups);
                    } else {
                        Type groupType = new TypeToken<List<String>>() {
                        }.getType();
                        leftoverGroups = gson.fromJson(json, groupType);
                    }
                } else {
                    leftoverGroups = new ArrayList<>(questionGroups);
                }
                // nextInt returns a position from 0 to size minus one.
                int randomPosition = new Random().nextInt(leftoverGroups.size());
                activeSurvey.chosenGroup = leftoverGroups.get(randomPosition);
            } else {
                activeSurvey.chosenGroup = prevChosenGroup;
            }

            if (!savedGroupSelection) {
                if (activeSurvey.chosenGroup != null && !thisSurvey.groupSettings.inclusion) {
                    leftoverGroups.remove(activeSurvey.chosenGroup);
                    Log.d(TAG, "[QGROUPS] Currently AVAILABLE GROUP: " + leftoverGroups + " Chosen: " + activeSurvey.chosenGroup);
                    if (leftoverGroups.size() == 0) {
                        leftoverGroups = new ArrayList<>(thisSurvey.getQuestionGroups());
                        Log.d(TAG, "[QGROUPS] Starting Over: " + leftoverGroups);
                    }

                    String json = gson.toJson(leftoverGroups);
                    qGroupSharedPrefs.edit().putString(groups_key, json).apply();
                }
            }
            questions = new ArrayList<>();
            for (Question q : thisSurvey.questions) {
                if (q.groups.contains(activeSurvey.chosenGroup))
                    questions.add(q);
            }
        } else {
            questions = new ArrayList<>(thisSurvey.questions);
        }

        // Shuffling happens after group filtering, so only the kept questions are reordered.
        if (thisSurvey.randomize) {
            Collections.shuffle(questions);
        }
        activeSurvey.chosenQuestions = new ArrayList<>();
        activeSurvey.chosenQuestions.addAll(questions);
    }

    /**
     * Used in editing mode to tell questions already in answersSoFar from ones that were hidden or
     * never reached.
     */
    private boolean answerExists(String qId) {
        for (QuestionAnswer a : activeSurvey.answersSoFar) {
            if (a.id.equals(qId))
                return true;
        }
        return false;
    }

    /**
     * The first answer with the same id is replaced in place, keeping the list order, and later
     * duplicates are removed; a new id is appended. For example, [A1, B, A2] updated with A3
     * becomes [A3, B], and an answer for C would be added at the end.
     */
    private void addOrUpdateAnswer(QuestionAnswer answer) {
        // uses iterator instead of enhanced for loop to prevent ConcurrentModifcationException
        ListIterator<QuestionAnswer> itr = activeSurvey.answersSoFar.listIterator();
        boolean isOnList = false;
        while (itr.hasNext()) {
            if (itr.next().id.equals(answer.id)) {
                itr.remove();
                if (!isOnList) {
                    itr.add(answer);
                    isOnList = true;
                }
            }
        }
        if (!isOnList) {
            activeSurvey.answersSoFar.add(answer);
        }
    }

    /**
     * Shows the current question again when its timer hasn't run out, otherwise looks for an
     * earlier one; false means neither was possible, which callers report with a time-out toast.
     */
    private boolean checkCurrentIndex(QuestionAnswer answerToCache) {
        Question currentQuestion = activeSurvey.chosenQuestions.get(activeSurvey.currentQuestionIndex);
        if (isTimeRemainingOnQuestion(currentQuestion._id)) {  // just show the last question again
            goToQuestionAtCurrentIndex(false);
            return true;
        } else { // go to an earlier question
            return goToPreviousQuestion(answerToCache);
        }

    }

    /**
     * First drops the current question's answer from answersSoFar, so conditions and formulas are
     * judged without it. Candidates are walked from nearest to farthest: those now hidden or with
     * incomplete formula inputs lose their answer, history entry and active entry and are passed
     * over; expired ones are passed over but kept; the first other one becomes current. Returns
     * false if none qualifies.
     */
    private boolean goToPreviousQuestion(QuestionAnswer answerToCache) {
        ListIterator<QuestionAnswer> itr = activeSurvey.answersSoFar.listIterator();
        while (itr.hasNext()) {
            if (itr.next().id.equals(activeSurvey.chosenQuestions.get(activeSurvey.currentQuestionIndex)._id)) {
                itr.remove();
            }
        }
        List<Question> prevQuestions;
        if (activeSurvey.inEditingMode) {
            prevQuestions = new ArrayList<>();
            for (String id : activeSurvey.affectedQuestions) {
                if (activeSurvey.chosenQuestions.indexOf(getQuestionForId(id)) < activeSurvey.currentQuestionIndex)
                    prevQuestions.add(getQuestionForId(id));
            }
        } else {
            // Outside editing, every earlier question is a candidate and the current one leaves
            // activeQuestions and indexHistory; Integer.valueOf makes remove delete that value
            // rather than the element at that position.
            prevQuestions = new ArrayList<>(activeSurvey.chosenQuestions.subList(0, activeSurvey.currentQuestionIndex));
            activeSurvey.activeQuestions.remove(activeSurvey.chosenQuestions.get(activeSurvey.currentQuestionIndex));
            activeSurvey.indexHistory.remove(Integer.valueOf(activeSurvey.currentQuestionIndex));
        }

        // walk backwards through questions
        Collections.reverse(prevQuestions); // reverse the previous questions list
        for (Question q : prevQuestions) {
            boolean conditionSkipped = q.displayCondition != null && !q.displayCondition.eval(activeSurvey.answersSoFar, activeSurvey.chosenQuestions);
            boolean formulaIncomplete = q.type == Question.QuestionType.FORMULA && !q.formula.isValid(getQuestions(), getAnswers());
            boolean timeSkipped = !isTimeRemainingOnQuestion(q._id);

            if (conditionSkipped || formulaIncomplete) {
                // remove the answer so we don't have it on the result set.
                itr = activeSurvey.answersSoFar.listIterator();
                while (itr.hasNext()) {
                    if (itr.next().id.equals(q._id)) {
                        itr.remove();
                    }
                }
                activeSurvey.indexHistory.remove(Integer.valueOf(activeSurvey.chosenQuestions.indexOf(q)));
                activeSurvey.activeQuestions.remove(q);
            } else if (!timeSkipped) {
                // answerToCache is stored only when a target question is found, so a failed back
                // keeps the previous cached answer.
                if (answerToCache != null)
                    activeSurvey.cachedMap.put(answerToCache.id, answerToCache);
                activeSurvey.currentQuestionIndex = activeSurvey.chosenQuestions.indexOf(q);
                goToQuestionAtCurrentIndex(false);
                return true;
            }
        }
        return false;
    }

    /**
     * On the review screen, going back reuses the cached answer of the question that was last
     * current and leaves editing mode. On a question, the fragment's cacheable answer is carried
     * back when indexHistory has more than one entry; with only one, Back closes the survey.
     */
    @Override
    public void onBackPressed() {
        if (activeSurvey.onEndScreenFragment) { // on the end screen, back exits the survey
            closeSurvey();
        } else if (activeSurvey.onReviewFrag) {
            Question currentQuestion = activeSurvey.chosenQuestions.get(activeSurvey.currentQuestionIndex);
            QuestionAnswer answer = activeSurvey.cachedMap.get(currentQuestion._id);
            activeSurvey.inEditingMode = false;
            if (checkCurrentIndex(answer)) {
                activeSurvey.onReviewFrag = false;
                updateActionBarTitle();
            } else {
                toaster.mwToast(R.string.time_out_no_back, 0, 4);
            }
        } else if (thisSurvey != null && thisSurvey.disableBackButton) {
            return;
        } else { // survey question
            // enableInterface lifts any minimum-time lock first, so the buttons work on the
            // question reached.
            enableInterface();
            if (activeSurvey.indexHistory.size() > 1) {
                BaseQuestionFragment baseQuestionFragment = (BaseQuestionFragment) fragmentManager.findFragmentByTag(CURRENT_FRAG_TAG);
                back(baseQuestionFragment.getCacheable());
            } else {
                onOptionsItemSelected(null);
            }
        }
    }

    //Overriding interface methods
    @Override
    public boolean back(QuestionAnswer currentAnswer) {
        // Always returns false; only the review-screen case reports a failed back with a toast,
        // while a failed back from a question leaves the screen unchanged.
        if (activeSurvey.onReviewFrag) {
            if (checkCurrentIndex(currentAnswer)) {
                activeSurvey.onReviewFrag = false;
            } else {
                toaster.mwToast(R.string.time_out_no_back, 0, 4);
            }
        } else {
            goToPreviousQuestion(currentAnswer);
        }
        return false;

    }

    /**
     * The answer enters answersSoFar before getNextQuestion runs, because the display conditions
     * of the next questions are evaluated against that list.
     */
    @Override
    public void answer(QuestionAnswer answer) {
        addOrUpdateAnswer(answer);
        activeSurvey.cachedMap.put(answer.id, answer);
        goToNextQuestion();
    }


    /**
     * Every opening of a question's attachment appends a StartEnd; closeAttachment fills in its
     * end later.
     */
    @Override
    public void openAttachment(String questionId, StartEnd startEnd) {
        if (!activeSurvey.attachmentTimingsMap.containsKey(questionId)) {
            activeSurvey.attachmentTimingsMap.put(questionId, new ArrayList<StartEnd>());
        }

        activeSurvey.attachmentTimingsMap.get(questionId).add(startEnd);
    }

    /**
     * Every entry still at end 0 gets the current time; finding more than one such entry is only
     * logged.
     */
    @Override
    public void closeAttachment(String id) {
        boolean alreadyClosed = false;
        for (StartEnd se : activeSurvey.attachmentTimingsMap.get(id)) {
            if (se.end == 0) {
                se.end = System.currentTimeMillis();
                if (!alreadyClosed) {
                    alreadyClosed = true;
                } else {
                    Log.d(TAG, "SOMETHING IS WRONG WITH TRACKING PDF OPEN/CLOSE TIMES: MULTIPLE SE WITH NO END");
                }
            }
        }
    }

    /**
     * Appends a question's media times to those already collected; the first time, the passed list
     * object itself becomes the map value, so later appends for that question go into it. A null
     * list changes nothing.
     */
    public void getMediaAttachmentTimesForQuestion(String qId, ArrayList<MediaTime> mediaArray) {

        if (activeSurvey.mediaTimingsMap.containsKey(qId)) {
            if (mediaArray != null) {
                List<MediaTime> mtList = activeSurvey.mediaTimingsMap.get(qId);
                mtList.addAll(mediaArray);
                Log.d("EXO", "Current Media Times: " + mtList.size());
                activeSurvey.mediaTimingsMap.put(qId, mtList);
            }

        } else {
            if (mediaArray != null) {
                Log.d("EXO", "Else Media Times: " + mediaArray.size());
                activeSurvey.mediaTimingsMap.put(qId, mediaArray);
            }
        }
    }


    /**
     * Falls back to "(...)" when there is no trigger copy or its name is null or empty.
     */
    @Override
    public String currentTriggerName() {
        if (activeTriggerCopy != null && activeTriggerCopy.name != null && activeTriggerCopy.name.length() > 0) {
            return activeTriggerCopy.name;
        }
        return "(...)";
    }

    @Override
    public QuestionAnswer getAnswerForId(String qId) {
        return activeSurvey.cachedMap.get(qId);
    }

    /**
     * Returns the live cachedMap itself, so changes made by callers affect navigation and
     * submission.
     */
    @Override
    public HashMap<String, QuestionAnswer> getAnswers() {
        return activeSurvey.cachedMap;
    }

    /**
     * Returns activeQuestions, the questions shown so far in this pass; the formula checks in
     * getNextQuestion and goToPreviousQuestion use the same list.
     */
    @Override
    public List<Question> getQuestions() {
        return activeSurvey.activeQuestions;
    }


    /**
     * Linear search of chosenQuestions; returns null for an id outside the chosen set, such as a
     * question of an undrawn group.
     */
    @Override
    public Question getQuestionForId(String questionId) {
        for (Question question : activeSurvey.chosenQuestions) {
            if (question._id.equals(questionId))
                return question;
        }
        return null;
    }

    /**
     * Answers the current question again with its pre-edit backup, which then moves on through
     * getNextQuestion like any new answer.
     */
    @Override
    public void cancelEditOnQuestion() {
        answer(activeSurvey.answersBeforeEdit.get(activeSurvey.chosenQuestions.get(activeSurvey.currentQuestionIndex)._id));
    }

    /**
     * Returns the stored end time; otherwise -1 for a question already in activeQuestions and 0
     * for any other id.
     */
    @Override
    public long getEndTime(String qId) {
        if (activeSurvey.endTimeMap.containsKey(qId)) {
            return activeSurvey.endTimeMap.get(qId);
        }
        Question questionForEndTime = null;
        for (Question question : activeSurvey.activeQuestions) {
            if (question._id.equals(qId)) {
                questionForEndTime = question;
            }
        }
        return questionForEndTime != null ? -1 : 0;
    }

    @Override
    public void setEndTime(String qId, long totalTime) {
        activeSurvey.endTimeMap.put(qId, totalTime);
    }

    /**
     * Returns the stored value; otherwise, for a question in activeQuestions, its timed.toNext
     * multiplied by 1000, so 10 becomes 10000, and 0 for any other id.
     */
    @Override
    public long getTimeToNextSpent(String qId) {
        if (activeSurvey.timeToNextMap.containsKey(qId)) {
            return activeSurvey.timeToNextMap.get(qId);
        }
        Question questionForUnit = null;
        for (Question question : activeSurvey.activeQuestions) {
            if (question._id.equals(qId)) {
                questionForUnit = question;
            }
        }
        return questionForUnit != null ? (questionForUnit.timed.toNext * 1000L) : 0;
    }

    @Override
    public void setTimeToNextSpent(String qId, long timeToNext) {
        activeSurvey.timeToNextMap.put(qId, timeToNext);
    }

    /**
     * Returns the stored flag; an id without one gives false whether or not its question is
     * active.
     */
    @Override
    public boolean getFlagValue(String qId) {
        if (activeSurvey.timeUpMap.containsKey(qId)) {
            return activeSurvey.timeUpMap.get(qId);
        }
        for (Question question : activeSurvey.activeQuestions) {
            if (question._id.equals(qId)) {
                return false;
            }
        }
        return false;
    }

    @Override
    public void setFlagValue(String qId, boolean flag) {
        activeSurvey.timeUpMap.put(qId, flag);
    }

    /**
     * True only for the most recently shown question while a question screen, not the review or
     * end screen, is displayed.
     */
    @Override
    public boolean isQIdActive(String qId) {
        return activeSurvey.activeQuestions.get(activeSurvey.activeQuestions.size() - 1)._id.equals(qId)
                && !activeSurvey.onReviewFrag && !activeSurvey.onEndScreenFragment;
    }

    /**
     * Time-use sub-surveys hand their answers back instead. A normal survey first settles its
     * ActiveTrigger by kind: linked ones are removed, ongoing ones keep the trigger but lose
     * stored progress and group, geofence ones go through removeActiveGeoTrigger, the rest are
     * removed. Then the answer is assembled, logged as an event, cached and uploaded, and the end
     * screen or close follows on completion.
     */
    @Override
    public void submitSurvey() {
        if (thisTimeUseSurvey != null) {
            returnResultToTimeUseSurvey();
        } else {
            disableButtons();
            loader.start(R.string.submitting);

            if (firedFullTrigger != null) {
                // We need to check to see if this was from a linked trigger
                ActiveTrigger thisActiveTrigger = findThisActiveTrigger();
                if (thisActiveTrigger != null && thisActiveTrigger.isLinkedActiveTrigger) {
                    triggerMemory.removeActiveTrigger(thisActiveTrigger, activeSurvey.studyAnswer.studyId);

                } else if (firedFullTrigger instanceof TriggerOngoing) {
                    if (thisActiveTrigger != null) {
                        thisActiveTrigger.questionGroup = null;
                        thisActiveTrigger.studyAnswerKey = null;
                        thisActiveTrigger.activeNormalSurvey = null;
                    }
                } else if (firedFullTrigger instanceof TriggerGeofence) {
                    triggerMemory.removeActiveGeoTrigger(thisActiveTrigger, activeSurvey.studyAnswer.studyId);
                } else {
                    triggerMemory.removeActiveTrigger(thisActiveTrigger, activeSurvey.studyAnswer.studyId);
                }

                // The submitted time is recorded per geofence location for geofence triggers and
                // as one value for the rest, then trigger memory is saved.
                if (firedFullTrigger instanceof TriggerGeofence) {
                    ((TriggerGeofence) firedFullTrigger).setLastSubmittedOnLocation(activeSurvey.studyAnswer.trigger.geofenceId);
                } else {
                    firedFullTrigger.lastSubmited = System.currentTimeMillis();
                }
                triggerMemory.saveChanges(this);
            } else {
                ActiveTrigger thisActiveTrigger = findThisActiveTrigger();
                triggerMemory.removeActiveTrigger(thisActiveTrigger, activeSurvey.studyAnswer.studyId);
            }

            // prepare everything
            List<QuestionAnswer> finalList = new ArrayList<>();
            // The list follows chosenQuestions order for as many positions as cachedMap has
            // entries; a position without a cached answer yields null, which the loop below passes
            // over.
            for (int i = 0; i < activeSurvey.cachedMap.size(); i++) {
                finalList.add(activeSurvey.cachedMap.get(activeSurvey.chosenQuestions.get(i)._id));
            }

            activeSurvey.studyAnswer.questions = finalList;

            // The survey's updated time becomes the latest of its own and every answer's: with 100
            // on the survey and answers at 150 and 120, it ends up 150.
            for (QuestionAnswer a : activeSurvey.studyAnswer.questions) {
                if (a != null) {
                    if (activeSurvey.studyAnswer != null && a.timestamp != null &&
                            activeSurvey.studyAnswer.timestamp != null) {
                        if (a.timestamp.updated > activeSurvey.studyAnswer.timestamp.updated) {
                            activeSurvey.studyAnswer.timestamp.updated = a.timestamp.updated;
                        }
                    }
                    if (activeSurvey.attachmentTimingsMap.containsKey(a.id)) {
                        a.attachmentTimes = activeSurvey.attachmentTimingsMap.get(a.id).toArray(new StartEnd[activeSurvey.attachmentTimingsMap.get(a.id).size()]);
                    }
                    Log.d("EXO", "Media Timings Contains QID: " + (activeSurvey.mediaTimingsMap.containsKey(a.id) ? "YES" : "NO"));
                    if (activeSurvey.mediaTimingsMap.containsKey(a.id)) {
                        a.mediaTimes = activeSurvey.mediaTimingsMap.get(a.id).toArray(new MediaTime[activeSurvey.mediaTimingsMap.get(a.id).size()]);
                        Log.d("EXO", "Media Timings Contains QID Size" + a.mediaTimes.length);
                    }
                }
            }

            // get ready to respond by writing the survey submit action to the ActionTracker
            ActionTracker tracker = ActionTracker.getInstance(this);
            BackgroundEvent event = new BackgroundEvent();
            event.action = "mobile_survey_submit";
            event.forTime = activeSurvey.studyAnswer.timestamp.created;
            event.studyId = activeSurvey.studyAnswer.studyId;
            event.surveyId = activeSurvey.studyAnswer.surveyId;
            event.triggerId = activeSurvey.studyAnswer.trigger.id;
            tracker.logEvent(event);

            // now write the answer
            studyMemory.cacheAnswer(activeSurvey.studyAnswer);

            // The answer is already in study memory when submitResponses is called; the callback
            // only decides whether the end screen is shown or the activity closes.
            ResponseSubmitter.getInstance(this).submitResponses(RenraRiaService, toaster, loader, new ResponseSubmitter.SubmissionInterface() {
                @Override
                public void completed() {
                    closeOrShowEndScreen();
                }
            });
        }
    }

    /**
     * Attaches attachment and media timings to each answer and returns answersSoFar as JSON under
     * "answers". Answers kept only in cachedMap, such as placeholders for condition-hidden
     * questions, are not in the result.
     */
    private void returnResultToTimeUseSurvey() {
        Intent i = new Intent();
        for (QuestionAnswer a : activeSurvey.answersSoFar) {
            if (activeSurvey.attachmentTimingsMap.containsKey(a.id)) {
                a.attachmentTimes = activeSurvey.attachmentTimingsMap.get(a.id).toArray(new StartEnd[activeSurvey.attachmentTimingsMap.get(a.id).size()]);
            }

            if (activeSurvey.mediaTimingsMap.containsKey(a.id)) {
                a.mediaTimes = activeSurvey.mediaTimingsMap.get(a.id).toArray(new MediaTime[activeSurvey.mediaTimingsMap.get(a.id).size()]);
            }
        }
        i.putExtra("answers", gson.toJson(activeSurvey.answersSoFar));
        setResult(RESULT_OK, i);
        SurveyActivity.this.finish();
    }

    /**
     * Re-enters the question flow at the chosen question: affected answers are backed up,
     * indexHistory is cut after that question's index, activeQuestions is reset to the chosen
     * questions up to it, and getNextQuestion then visits only affected questions. A question
     * whose time is up can't be edited. If the index is missing from indexHistory, indexOf gives
     * -1 and the history becomes empty.
     */
    @Override
    public void edit(QuestionAnswer answer) {
        if (!isTimeRemainingOnQuestion(answer.id)) {
            toaster.mwToast(R.string.time_up, 0, 4);
            return;
        }
        activeSurvey.inEditingMode = true;
        updateActionBarTitle();
        activeSurvey.answersBeforeEdit = new HashMap<>();

        Question questionToEdit = getQuestionForId(answer.id);
        activeSurvey.affectedQuestions = findQuestionsAffectedByChange(questionToEdit);

        // Back up the editable answers
        backupEditableAnswers();

        int chosenIndex = activeSurvey.chosenQuestions.indexOf(getQuestionForId(answer.id));
        activeSurvey.indexHistory = activeSurvey.indexHistory.subList(0, activeSurvey.indexHistory.indexOf(chosenIndex) + 1);

        activeSurvey.activeQuestions = new ArrayList<>();
        activeSurvey.activeQuestions.addAll(activeSurvey.chosenQuestions.subList(0, chosenIndex + 1));
        activeSurvey.currentQuestionIndex = chosenIndex;
        goToQuestionAtCurrentIndex(false);
    }

    /**
     * Starts with the edited question and makes one pass over chosenQuestions, adding each
     * question affected by any id already collected; since the list grows during the pass, chains
     * are followed forward, but a question placed before the one affecting it is not picked up.
     */
    private List<String> findQuestionsAffectedByChange(Question question) {
        List<String> affectedQuestions = new ArrayList<>();

        affectedQuestions.add(question._id);
        for (Question q : activeSurvey.chosenQuestions) {
            List<String> tempList = new ArrayList<>();
            for (String id : affectedQuestions) {
                if (q.isAffected(id, activeSurvey.chosenQuestions)) {
                    tempList.add(q._id);
                    break;
                }
            }
            affectedQuestions.addAll(tempList);
        }
        return affectedQuestions;
    }

    /**
     * Builds a new QuestionAnswer from each affected question's cached answer, which
     * getNextQuestion compares against and cancelEditOnQuestion restores.
     */
    private void backupEditableAnswers() {
        for (String id : activeSurvey.affectedQuestions) {
            activeSurvey.answersBeforeEdit.put(id, new QuestionAnswer(activeSurvey.cachedMap.get(id)));
        }
    }

    /**
     * Only normal surveys reach this point, since submitSurvey returns time-use results earlier,
     * so thisSurvey is set.
     */
    private void closeOrShowEndScreen() {
        if (thisSurvey.enableEndScreen) {
            goToEndScreen();
        } else {
            close();
        }
    }

    /**
     * Every menu item, and the null passed by the custom back arrow and the PIN failure path,
     * leads to closeSurvey.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        closeSurvey();
        return true;
    }

    /**
     * Looks up the intent's study in triggerMemory and returns the first ActiveTrigger whose
     * triggerId equals the intent's trigger id, whose geoCoordId equals the geofence extra when
     * one is given, and whose linkedAtTime equals LINKED_TIME_KEY (0 when absent). Returns null
     * when the study has no active triggers or none match.
     */
    private ActiveTrigger findThisActiveTrigger() {
        List<ActiveTrigger> allActive = triggerMemory.activeTriggerMap.get(getIntent().getStringExtra(STUDY_ID_KEY));
        String origTriggerId = getIntent().getStringExtra(TRIGGER_ID_KEY);
        String geoCoordId = getIntent().getStringExtra(GEO_COORD_KEY);
        long firedTime = getIntent().getLongExtra(LINKED_TIME_KEY, 0);
        if (allActive == null) {
            return null;
        }

        for (ActiveTrigger trigger : allActive) {
            if (trigger != null && trigger.triggerId != null && trigger.triggerId.equals(origTriggerId)) {
                if (geoCoordId == null || trigger.geoCoordId.equals(geoCoordId)) {
                    if (trigger.linkedAtTime == firedTime) {
                        return trigger; // linked triggers have a start time stamp
                    }
                }
            }
        }
        return null;
    }

    // the method to call when a user wants to exit
    private void closeSurvey() {

        // clear the shared prefs that might have had cached member choice order answers or file paths
        getSharedPreferences("choiceOrderPrefsKey", MODE_PRIVATE).edit().clear().apply();
        // close and closeSurveyWithResultCodeAndIntent clear the same two preference files, so
        // every exit path drops them.
        getSharedPreferences("filePath", MODE_PRIVATE).edit().clear().apply();


        // save the progress on the active trigger so the survey can be resumed;
        // without a trigger, ask before exiting
        boolean bumpThemOutFully = activeSurvey == null || activeSurvey.onEndScreenFragment;
        // A matching ActiveTrigger receives the live activeSurvey and the exit goes straight
        // through; on the end screen, or with activeSurvey null, nothing is stored and the exit is
        // direct as well. Only when no trigger matches must the user confirm.
        if (!bumpThemOutFully) {
            ActiveTrigger thisActiveTrigger = findThisActiveTrigger();
            if (thisActiveTrigger != null) {
                thisActiveTrigger.activeNormalSurvey = activeSurvey;
                bumpThemOutFully = true;
            }
        }

        if (bumpThemOutFully) {
            // saveChanges persists trigger memory, including the session just stored on it, before
            // the activity finishes.
            triggerMemory.saveChanges(this);
            setResult(RESULT_OK);
            SurveyActivity.this.finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.confirm_exit_survey));
            builder.setMessage(getString(R.string.confirm_exit_survey_message));
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel keeps the survey open and asks for the PIN again when one is required
                    // and not currently verified.
                    if (activeSurvey.requirePIN && !userPINController.currentlyVerified()) {
                        verifyPINDialog();
                    }
                }
            });
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // popToMainActivity is set on the shared PIN controller before finishing;
                    // verifyPINDialog reads this flag on failure.
                    userPINController.popToMainActivity = true;
                    setResult(RESULT_OK);
                    SurveyActivity.this.finish();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Same preference cleanup as close, but returns the given result code and intent; progress is
     * not stored on the trigger.
     */
    private void closeSurveyWithResultCodeAndIntent(int resultCode, Intent i) {
        // clear the shared prefs that might have had cached member choice order answers or file paths
        getSharedPreferences("choiceOrderPrefsKey", MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("filePath", MODE_PRIVATE).edit().clear().apply();
        setResult(resultCode, i);
        SurveyActivity.this.finish();
    }


    /**
     * Finishes without a result and without storing progress on the trigger, so a later resume
     * sees only what was saved earlier.
     */
    private void close() {
        // clear the shared prefs that might have had cached member choice order answers or file paths
        getSharedPreferences("choiceOrderPrefsKey", MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("filePath", MODE_PRIVATE).edit().clear().apply();
        SurveyActivity.this.finish();
    }

    /**
     * A question without an end time never runs out; otherwise time remains while the end time is
     * in the future, so an end time 2000 ms ahead gives true and one already past gives false.
     */
    @Override
    public boolean isTimeRemainingOnQuestion(String qId) {
        return !activeSurvey.endTimeMap.containsKey(qId) || activeSurvey.endTimeMap.get(qId) - System.currentTimeMillis() > 0;
    }


}
