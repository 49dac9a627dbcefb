/*
 * Shows one survey question as a fragment. It restores the question and theme from its arguments,
 * then builds a header with the piped question text and at most one of a picture, video, audio,
 * PDF or web link. It then creates one input view chosen by question type, placed inside either a
 * list view or a scroll view. Answers are read back through getCurrentAnswer, getSkipAnswer and
 * getCacheable, while navigation, answer storage and per-question timing state sit behind
 * SurveyInterface. Timed questions run two one-second timers: one counts down to an answer
 * deadline that submits an answer by itself, the other keeps the controls locked for a minimum
 * time. onPause saves their state and cancels them, onResume rebuilds them, and inline audio moves
 * to a foreground service while the fragment is paused.
 */
package com.renraria.android3.survey.screens.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renraria.android3.RenraRiaFragment;
import com.renraria.android3.R;
import com.renraria.android3.service.AudioForegroundService;
import com.renraria.android3.service.objects.downstream.question.Question;
import com.renraria.android3.service.objects.downstream.study.StudyTheme;
import com.renraria.android3.service.objects.upstream.Submission.Question.MediaTime;
import com.renraria.android3.service.objects.upstream.Submission.Question.StartEnd;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;
import com.renraria.android3.survey.screens.ExoVideoPlayerActivity;
import com.renraria.android3.survey.screens.ImageViewerActivity;
import com.renraria.android3.survey.screens.SurveyActivity;
import com.renraria.android3.survey.screens.WebviewViewerActivity;
import com.renraria.android3.survey.screens.questionviews.AudioQuestion;
import com.renraria.android3.survey.screens.questionviews.BaseInputQuestion;
import com.renraria.android3.survey.screens.questionviews.BaseQuestion;
import com.renraria.android3.survey.screens.questionviews.ChartQuestion;
import com.renraria.android3.survey.screens.questionviews.CheckboxesQuestion;
import com.renraria.android3.survey.screens.questionviews.DateQuestion;
import com.renraria.android3.survey.screens.questionviews.DateTimeQuestion;
import com.renraria.android3.survey.screens.questionviews.DropdownQuestion;
import com.renraria.android3.survey.screens.questionviews.EmailQuestion;
import com.renraria.android3.survey.screens.questionviews.FormulaQuestion;
import com.renraria.android3.survey.screens.questionviews.GeoLocationQuestion;
import com.renraria.android3.survey.screens.questionviews.ImageSliderQuestion;
import com.renraria.android3.survey.screens.questionviews.NumericQuestion;
import com.renraria.android3.survey.screens.questionviews.PercentFillQuestion;
import com.renraria.android3.survey.screens.questionviews.PercentQuestion;
import com.renraria.android3.survey.screens.questionviews.PhoneQuestion;
import com.renraria.android3.survey.screens.questionviews.PictureQuestion;
import com.renraria.android3.survey.screens.questionviews.RangeQuestion;
import com.renraria.android3.survey.screens.questionviews.RankingQuestion;
import com.renraria.android3.survey.screens.questionviews.SingleChoiceQuestion;
import com.renraria.android3.survey.screens.questionviews.SlidingScaleQuestion;
import com.renraria.android3.survey.screens.questionviews.TextQuestion;
import com.renraria.android3.survey.screens.questionviews.TimeQuestion;
import com.renraria.android3.survey.screens.questionviews.VideoQuestion;
import com.renraria.android3.utilities.AttachmentHandler;
import com.renraria.android3.views.ExoPlayerView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements AttachmentHandler.FragActForResult so that an AttachmentHandler built in the header
 * can be handed this fragment, which getQuestionFragment returns.
 */
public class BaseQuestionFragment extends RenraRiaFragment implements AttachmentHandler.FragActForResult{

    public static final String FIRST_Q = "disableBack";
    /**
     * Argument keys under which setQuestionAndTheme stores the question and theme; onCreateView
     * reads them back when the fields are null, as after the fragment is recreated.
     */
    private static final String Q_KEY = "thisQuestionKey";
    private static final String THEME_KEY = "thisTheme";
    /**
     * Argument keys for a cached answer and for the real answer. When the cached answer has
     * isRealAnswer set and the answer time runs out, the real answer is submitted instead of the
     * input's timeout answer.
     */
    public static final String CACHED_A_KEY = "cachedAnswer";
    public static final String REAL_A_KEY = "realAnswer";
    public static final String TIMING_KEY = "REMAINING_TIME";
    /**
     * Passed as the request code of the RECORD_AUDIO permission request made for audio questions.
     */
    private static final int VIDEO_QUESTION = 10;

    /**
     * Question being shown. It can be set before the view exists; otherwise it is restored from
     * the arguments. Its choice texts are rewritten in place when answers are piped into them.
     */
    public Question thisQuestion;
    protected StudyTheme theme;
    /**
     * Receives answers and holds the timing state per question id; when it was not set explicitly,
     * onCreateView casts the host activity to it.
     */
    private SurveyInterface surveyInterface;

    private TextView errorText;
    private ImageView qImage;

    /**
     * Type-specific input view built by createInputControls. It is null for types the switch has
     * no case for, which includes both information types.
     */
    private BaseQuestion questionInput;
    /**
     * Created in the header only when the question has an attachment; the answer getters read its
     * path, original path and angle.
     */
    public AttachmentHandler attachmentHandler;
    /**
     * Playback intervals from the inline player and from the full-screen video player; they are
     * sent to the full-screen player as JSON and merged by getAllQuestionMediaTimes.
     */
    public ArrayList<MediaTime> mediaTimes ;
    /**
     * Set only for INFORMATION2 questions, by createAndAttachScrollListener, and read by its
     * listeners.
     */
    ScrollView scrollView;

    private ProgressBar loader;

    /**
     * Label that shows the whole seconds left to answer; it stays hidden until the first UI tick
     * of the answer countdown.
     */
    private TextView maxTime;
    private Timer maxTimeTimer;
    private Timer nextTimeTimer;
    /**
     * Answer deadline in epoch milliseconds, read from SurveyInterface per question id;
     * onCreateView treats -1 from getEndTime as not yet set.
     */
    private long endTime;
    /**
     * Position given to the inline video player's start. It is saved in onPause and replaced by
     * the full-screen player's result.
     */
    private long videoTime;
    /**
     * Milliseconds left to answer, recomputed from endTime on resume and on every countdown tick.
     */
    private long remainingAnswerTime;
    /**
     * Milliseconds of minimum viewing time still to wait before the controls unlock. Each UI tick
     * subtracts 1000, and the value is saved through setTimeToNextSpent.
     */
    private long remainingNextTime;
    /**
     * Set once the answer deadline has passed and saved through setFlagValue.
     */
    private boolean timeIsUp = false;
    /**
     * Inline audio position saved in onPause; it is handed to the foreground service and used to
     * restart the inline player on resume.
     */
    private long audioTime;

    /**
     * Counts taps on the instructions text for the video debug toggle; onResume resets it.
     */
    private int debugTapCount = 0;
    private ExoPlayerView exoPlayerView;

    /**
     * Matches a piping token: the literal *| followed by exactly 24 characters and then |*. The 24
     * characters are the id of the question whose answer is piped in.
     */
    private static final String QUESTION_ID_REGEX = "[*][|](.{24})[|][*]";
    private static final int REQ_IMAGE_FULLSCREEN = 3;
    private static final int REQ_IMAGE_CAPTURE = 4;
    private static final int REQ_IMAGE_SELECT = 5;
    public static final int REQ_VIDEO_CAPTURE = 6;
    private static final int VIDEO_RESPONSE_FULLSCREEN = 11;
    public static final int REQ_VIEW_PDF = 7;
    public static final int REQ_VIEW_WEB = 8;
    /**
     * Both launchers are registered in onCreate because the Activity Result API requires
     * registration before the fragment is started.
     */
    private ActivityResultLauncher<Intent> videoPlayerResultLauncher;
    private ActivityResultLauncher<Intent> webPdfResultLauncher;

    /**
     * Registers the result launchers for the full screen video player and the web/PDF viewer.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate only registers the two result launchers; the question, theme and views are set
        // up later in onCreateView.
        super.onCreate(savedInstanceState);

        // The full-screen player reports the position it stopped at as endTime. That value becomes
        // videoTime, so onResume restarts the inline video there. Its media times come back as
        // JSON and replace the current list.
        videoPlayerResultLauncher = this.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {

                    if (result.getResultCode() == Activity.RESULT_OK){
                        Intent intent = result.getData();
                        if (intent != null){
                            if (intent.hasExtra("endTime"))
                                videoTime = intent.getLongExtra("endTime", 0);
                            if (intent.hasExtra("mediaTimes")) {
                                // A TypeToken is needed because Gson cannot recover the MediaTime
                                // element type of a generic ArrayList from the raw class alone.
                                Type listType = new TypeToken<ArrayList<MediaTime>>(){}.getType();
                                mediaTimes = new Gson().fromJson(intent.getStringExtra("mediaTimes"), listType);
                            }
                        }
                    }
                }
        );

        // Closing the PDF or web viewer with RESULT_OK records the end of the attachment view
        // begun by openAttachment; any other result code leaves it open.
        webPdfResultLauncher = this.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                   result -> {
                       if (result.getResultCode() == Activity.RESULT_OK){
                           surveyInterface.closeAttachment(thisQuestion._id);
                       } 
                }
        );
    }

    /**
     * Lets the host inject the interface; it must be set before onCreateView or the host activity
     * must implement it.
     */
    public void setSurveyInterface(SurveyInterface surveyInterface) {
        this.surveyInterface = surveyInterface;
    }

    /**
     * Sets the question and theme of this fragment and stores them in its arguments.
     * @param question The question to be displayed by the question fragment
     * @param studyTheme Theme information for the study in progress.
     */
    public void setQuestionAndTheme(Question question, StudyTheme studyTheme) {
        this.thisQuestion = question;
        this.theme = studyTheme;

        // getArguments() must already return a bundle here. The question and theme are copied into
        // it so onCreateView can restore them after the fragment is recreated.
        Bundle args = this.getArguments();
        args.putSerializable(Q_KEY, thisQuestion);
        args.putSerializable(THEME_KEY, theme);
        this.setArguments(args);
    }

    /**
     * Inflates the base question layout and sets it up as a list view for choice questions or
     * as a scroll view for all other question types.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching to the container, as onCreateView requires; the fragment
        // manager adds the returned view.
        View view = inflater.inflate(R.layout.question_base, container, false);

        // The countdown label stays hidden until timeToAnswer has a value to show.
        maxTime = view.findViewById(R.id.max_time_on_question);
        maxTime.setVisibility(View.GONE);

        // The fields are null when the fragment was recreated by the system instead of set through
        // setQuestionAndTheme, so they are read back from the arguments.
        if (theme == null) {
            theme = (StudyTheme) getArguments().getSerializable(THEME_KEY);
        }

        if (thisQuestion == null) {
            thisQuestion = (Question) getArguments().getSerializable(Q_KEY);
            // Without a question nothing can be shown, so the host activity is finished and no
            // view is returned.
            if (thisQuestion == null) {
                getActivity().finish();
                return null;
            }
        }

        if (theme != null) {
            // bgcolor must be a string Color.parseColor accepts, such as #RRGGBB; that method
            // throws IllegalArgumentException for anything else.
            if (theme.bgcolor != null && !theme.bgcolor.equals("")) {
                View backView = view.findViewById(R.id.q_background);
                backView.setBackgroundColor(Color.parseColor(theme.bgcolor));
            }
        }

        // choice style questions use the list view, all others the scroll view
        if (thisQuestion.type == Question.QuestionType.SINGLE_CHOICE
                || thisQuestion.type == Question.QuestionType.MULTIPLE_CHOICE
                || thisQuestion.type == Question.QuestionType.PERCENT_FILL
                || thisQuestion.type == Question.QuestionType.RANKING) {
            // These four types build their choice rows into the list view, so the header and
            // footer become list header and footer views and scroll with the rows.
            initializeUIListView(view);
        } else {
            initializeUIScrollView(view);
        }

        // fall back to the hosting activity when no interface was set
        if (surveyInterface == null) {
            surveyInterface = (SurveyInterface)getActivity();
        }

        // A deadline is stored only the first time a question with a positive toAnswer is shown.
        // toAnswer is in seconds, so 30 stores now plus 30,000 ms. Later visits keep the stored
        // deadline, so leaving and coming back does not restart the clock.
        if ((thisQuestion.timed != null) && (thisQuestion.timed.toAnswer  > 0) && (surveyInterface.getEndTime(thisQuestion._id) == -1) ) {
            surveyInterface.setEndTime(thisQuestion._id, (System.currentTimeMillis() + (thisQuestion.timed.toAnswer * 1000)));
        }

        // Read after the possible set above, so a newly timed question already gets its deadline
        // here.
        endTime = surveyInterface.getEndTime(thisQuestion._id);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each cast relies on createInputControls having built the matching input subclass for
        // that type.
        if (thisQuestion.type == Question.QuestionType.GEOLOCATION) {
            ((GeoLocationQuestion)questionInput).cleanUp();
        }
        // Stops the foreground service that onPause may have started, so background audio ends
        // with the view, and releases the inline player.
        if (thisQuestion.audio != null && !thisQuestion.audio.equals("")) {
            stopForegroundAudio();
            if (exoPlayerView != null){
                exoPlayerView.kill();
            }
        }

        if (thisQuestion.video != null && !thisQuestion.video.equals("")){
            if (exoPlayerView != null){
                exoPlayerView.kill();
            }
        }

        // Audio and video answer inputs release their own recorders or players.
        if(thisQuestion.type == Question.QuestionType.AUDIO) {((AudioQuestion)questionInput).kill();}

        if(thisQuestion.type == Question.QuestionType.VIDEO) {((VideoQuestion)questionInput).kill();}
    }

    /**
     * If the lifecycle of fragment is in state of paused, handle some cleanup for some views and
     * timers needed for timing the question page.
     */
    @Override
    public void onPause() {
        // onPause saves timing and playback state first and cancels the timers only at the end.
        super.onPause();
        if (attachmentHandler != null) {
            attachmentHandler.onPause();
        }

        // The bitmap is dropped while paused; onResume reloads it through
        // fetchAndSetupQuestionImage(null).
        if (qImage != null) {
            if (qImage.getVisibility() == View.VISIBLE) {
                qImage.setImageBitmap(null);
            }
        }

        // Only a question whose answer timer is running saves its time-up flag.
        if (maxTimeTimer != null) {
            surveyInterface.setFlagValue(thisQuestion._id, timeIsUp);
        }

        // Saves the unfinished minimum-time countdown so onResume continues from it and not from
        // the full duration.
        if (nextTimeTimer != null) {
            surveyInterface.setTimeToNextSpent(thisQuestion._id, remainingNextTime);
        }


        if (exoPlayerView != null){ /* We need to do null check here, in case these actions are taken and video question is not exists */
            // Only a visible inline player holds a position worth saving.
            if (exoPlayerView.getVisibility() == View.VISIBLE) {
                if (thisQuestion.audio != null && !thisQuestion.audio.equals("")) {
                    // Audio keeps playing in the foreground service from the current position
                    // while the fragment is paused; onResume restarts the inline player from
                    // audioTime and stops the service.
                    audioTime = exoPlayerView.getTime();
                    initiateForegroundAudio(thisQuestion.audio, audioTime);
                } else if (thisQuestion.video != null && !thisQuestion.video.equals("")) {
                    // The saved video position is used by fetchAndPlayQuestionVideo(null) on
                    // resume.
                    videoTime = exoPlayerView.getTime();
                }

                exoPlayerView.pause();
            }
        }

        if (thisQuestion.type == Question.QuestionType.AUDIO) {((AudioQuestion)questionInput).pause();}

        if(thisQuestion.type == Question.QuestionType.VIDEO) {((VideoQuestion)questionInput).pause();}

        // Timers are cancelled last so the saves above still see non-null timers and the current
        // countdown values.
        clearAllTimers();
    }

    /**
     * If the lifecycle of fragment is in state of resumed, handle media data related to picture and audio,
     * and handle actions for timing the question page.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts the debug tap count again and hides any debug info left showing on a
        // video input.
        debugTapCount = 0;
        if (questionInput != null && questionInput instanceof VideoQuestion) {
            ((VideoQuestion) questionInput).hideDebugInfo();
        }
        // The cast assumes the host is a SurveyActivity; a pending mandatory update shows the
        // update screen.
        SurveyActivity mySurveyActivity = (SurveyActivity)getActivity();
        if ((mySurveyActivity != null) && (mySurveyActivity.needsUpdate())) {
            mySurveyActivity.showMandatoryUpdateScreen();
        }
        if (thisQuestion.attachment != null) {
                // attachmentHandler exists whenever the question has an attachment, because
                // getAndInitializeHeaderView creates it in exactly that case.
                attachmentHandler.onResume();
        }


        // Same priority as the header: picture, then video, then audio. Passing null reuses the
        // views found when the header was built.
        if (thisQuestion.picture != null && !thisQuestion.picture.equals("")) {
            fetchAndSetupQuestionImage(null);
        } else if (thisQuestion.video != null && !thisQuestion.video.equals("")) {
            fetchAndPlayQuestionVideo(null);
        } else  if (thisQuestion.audio != null && !thisQuestion.audio.equals("")) {
            // The inline audio restarts from the position saved in onPause, and the service that
            // carried it in the background is stopped.
            fetchAndPlayQuestionAudio(null);
            stopForegroundAudio();
        }

        if (thisQuestion.type == Question.QuestionType.AUDIO) {((AudioQuestion)questionInput).resume();}

        if (thisQuestion.timed != null) {
            // Adds 500 ms before the display divides by 1000, so the label rounds to the nearest
            // second: 29,600 ms left becomes 30,100 and shows 30. For the same reason, the
            // deadline counts as passed only once it is more than 500 ms behind.
            remainingAnswerTime = Math.round((endTime - System.currentTimeMillis() + 500) * 1000) / 1000;
            remainingNextTime = surveyInterface.getTimeToNextSpent(thisQuestion._id);

            // If the deadline is still ahead, the per-second countdown restarts. Otherwise, for a
            // question with an answer limit, time ran out while away, so the interface is unlocked
            // and an answer is submitted at once.
            if (remainingAnswerTime > 0) {
                timeToAnswer();
            } else if (thisQuestion.timed.toAnswer != 0) {
                timeIsUp = true;
                minTimeOverUIChanges();
                // A cached answer flagged isRealAnswer means the user had answered, so the stored
                // real answer is submitted; in every other case the input's timeout answer is
                // submitted.
                if (getArguments() != null && getArguments().getSerializable(CACHED_A_KEY) != null) {
                    QuestionAnswer cachedAnswer = (QuestionAnswer) getArguments().getSerializable(CACHED_A_KEY);
                    if (cachedAnswer != null && cachedAnswer.isRealAnswer) {
                        QuestionAnswer answer = (QuestionAnswer) getArguments().getSerializable(REAL_A_KEY);
                        surveyInterface.answer(answer);
                    } else {
                        surveyInterface.answer(questionInput.getTimeOutAnswer());
                    }
                } else {
                    surveyInterface.answer(questionInput.getTimeOutAnswer());
                }
            }

            // Same handling for the minimum time: the countdown continues if time is left, and
            // otherwise the controls are unlocked.
            if (remainingNextTime > 0) {
                timeToNext();
            } else if (thisQuestion.timed.toNext != 0) {
                minTimeOverUIChanges();
            }
        }
    }

    /**
     * cancel stops further ticks, purge removes cancelled tasks from the queue, and nulling marks
     * each timer as stopped for the null checks in onPause.
     */
    private void clearAllTimers() {
        if (maxTimeTimer != null) {
            maxTimeTimer.cancel();
            maxTimeTimer.purge();
            maxTimeTimer = null;
        }

        if (nextTimeTimer != null) {
            nextTimeTimer.cancel();
            nextTimeTimer.purge();
            nextTimeTimer = null;
        }
    }

    /**
     * The task runs on the Timer's background thread and posts all UI work. Only the UI runnable
     * recomputes remainingAnswerTime, so the expiry branch runs on the tick after the value
     * reaches zero, up to a second late.
     */
    private void timeToAnswer() {
        maxTimeTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Expiry: the task cancels itself so no further tick queues, then the time-up
                // handling runs on the UI thread.
                if (remainingAnswerTime <= 0) {
                    timeIsUp = true;
                    this.cancel();
                    runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            // Skipped when the fragment UI is no longer active, so no toast or
                            // answer is produced for a detached view.
                            if (isFragmentUIActive()) {
                                toaster.mwToast(R.string.time_up, Toast.LENGTH_SHORT, 4);
                                surveyInterface.setFlagValue(thisQuestion._id, timeIsUp);
                                // The Timer itself is cancelled and nulled here, not only the
                                // task, so onPause and clearAllTimers see it as stopped.
                                maxTimeTimer.cancel();
                                maxTimeTimer.purge();
                                maxTimeTimer = null;
                                // Same choice as on resume: the real answer when the cached one is
                                // flagged isRealAnswer, otherwise the input's timeout answer.
                                if (getArguments() != null && getArguments().getSerializable(CACHED_A_KEY) != null) {
                                    QuestionAnswer cachedAnswer = (QuestionAnswer) getArguments().getSerializable(CACHED_A_KEY);
                                    if (cachedAnswer != null && cachedAnswer.isRealAnswer) {
                                        QuestionAnswer answer = (QuestionAnswer) getArguments().getSerializable(REAL_A_KEY);
                                        surveyInterface.answer(answer);
                                    } else {
                                        surveyInterface.answer(questionInput.getTimeOutAnswer());
                                    }
                                } else {
                                    surveyInterface.answer(questionInput.getTimeOutAnswer());
                                }
                            }

                        }
                    });
                } else {
                    runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only questions with a positive answer limit show a countdown; the
                            // label stays hidden for the others.
                            if (isFragmentUIActive() && thisQuestion.timed.toAnswer > 0) {
                                remainingAnswerTime = Math.round((endTime - System.currentTimeMillis() + 500) * 1000 ) / 1000;
                                if (remainingAnswerTime <= 0) {
                                    // Reaching zero here only sets the flag; the expiry branch
                                    // acts on the next tick.
                                    timeIsUp = true;
                                } else {
                                    // remainingAnswerTime is in milliseconds, and the label shows
                                    // whole seconds.
                                    maxTime.setText(String.format(getString(R.string.time_remaining), remainingAnswerTime / 1000));
                                    maxTime.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                }
            }
        };
        // schedule the task to run starting now and then every 1 second...
        maxTimeTimer.scheduleAtFixedRate(task, 0l, 1000);
    }

    /**
     * Checks if the Activity is attached to the Fragment and then runs the Runnable on the UIThread.
     * @param runner The Runnable to run on the UIThread
     */
    private void runOnUIThread(Runnable runner) {
        // A detached fragment has no activity, so the runnable is dropped instead of run.
        if (getActivity() != null) {
            getActivity().runOnUiThread(runner);
        }
    }

    /**
     * Passes the source and the resume position as extras. ContextCompat.startForegroundService
     * uses startForegroundService on Android 8 and later, where the started service must then call
     * startForeground promptly.
     */
    private void initiateForegroundAudio(String uri, long progress){
        Intent intent = new Intent(getActivity(), AudioForegroundService.class);
        intent.putExtra("uri",uri);
        intent.putExtra("audioTime",progress);
        ContextCompat.startForegroundService(getActivity(), intent);
    }

    /**
     * Stopping by class matches the service started above; getActivity() must be non-null when
     * this runs.
     */
    private void stopForegroundAudio(){
        Intent intent = new Intent(getActivity(), AudioForegroundService.class);
        getActivity().stopService(intent);
    }

    /**
     * Each tick shows the whole seconds left through lockControlsForMinimumTime and then takes
     * 1000 ms off. Starting from 3000, the ticks at 0, 1 and 2 s show 3, 2 and 1, and the tick at
     * 3 s finds 0 and unlocks the interface.
     */
    private void timeToNext() {
        nextTimeTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The task cancels itself before posting the unlock, so no further tick is queued
                // while the UI thread finishes.
                if (remainingNextTime <= 0) {
                    this.cancel();
                    runOnUIThread(() -> {
                        if (isFragmentUIActive()) {
                            minTimeOverUIChanges();
                            // Saves the exhausted value so a later resume skips the countdown and
                            // only unlocks.
                            surveyInterface.setTimeToNextSpent(thisQuestion._id, remainingNextTime);
                            nextTimeTimer.cancel();
                            nextTimeTimer.purge();
                            nextTimeTimer = null;
                        }
                    });
                } else {
                    runOnUIThread(() -> {
                        if (isFragmentUIActive()) {
                            String message = String.format(getString(R.string.time_until_next), remainingNextTime / 1000);
                            surveyInterface.lockControlsForMinimumTime(message);
                            // The decrement happens on the UI thread and only while the UI is
                            // active, so time spent detached is not counted down.
                            remainingNextTime -= 1000;
                        }
                    });
                }
            }
        };
        // schedule the task to run starting now and then every 1 second...
        nextTimeTimer.scheduleAtFixedRate(task, 0l, 1000);
    }

    /**
     * Used both when the minimum time is over and when the answer time has run out; both only
     * re-enable the interface.
     */
    private void minTimeOverUIChanges() {
        surveyInterface.enableInterface();
    }

    /**
     * Sets up the question fragment assuming it will be the base layout with a scroll view.
     * @param view The root view created by inflating question_base.xml in onCreateView()
     */
    private void initializeUIScrollView(View view) {
        // Dropdown questions pan the window for the soft keyboard, and all others resize it.
        if (thisQuestion.type == Question.QuestionType.DROPDOWN) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        } else {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        View header = view.findViewById(R.id.header_view_root);

        // The header is built before the input view. On first creation questionInput is therefore
        // still unset, and attachment data comes from the cached answer.
        getAndInitializeHeaderView(header);

        createInputControls(thisQuestion.type, null);

        // Types without an input view add nothing to the answer area.
        if (questionInput != null) {
            RelativeLayout subviewRoot = (RelativeLayout)view.findViewById(R.id.question_subview_root);
            subviewRoot.addView(questionInput.getView());
        }

        // The formula is evaluated only when it is valid against the current questions and
        // answers; otherwise the result it already holds is shown.
        if (thisQuestion.type == Question.QuestionType.FORMULA) {
            FormulaQuestion fQuestion = (FormulaQuestion)questionInput;

            if (thisQuestion.formula.isValid(surveyInterface.getQuestions(), surveyInterface.getAnswers())) {
                thisQuestion.formula.evaluate(surveyInterface.getQuestions(), surveyInterface.getAnswers());
            }

            fQuestion.setText("" + thisQuestion.formula.result);
        } else if (thisQuestion.type == Question.QuestionType.INFORMATION || thisQuestion.type == Question.QuestionType.INFORMATION2) {
            // hide the Question UI for an information only question
            View qUI = view.findViewById(R.id.q_answer_container);
            qUI.setVisibility(View.GONE);
        }

        // INFORMATION2 needs the user to reach the bottom of long content before Next is allowed.
        if (thisQuestion.type == Question.QuestionType.INFORMATION2) {
            // set up scrolling listener to know if they've scrolled to the bottom of the view
            createAndAttachScrollListener(view);
        }
    }

    /**
     * Runs its check once, after the first layout. When the content in child 0 is taller than the
     * scroll view, Next stays disabled until the user scrolls to the bottom. Example: a viewport
     * of 800 px and content of 1200 px give -400, so Next is disabled, then enabled again once
     * scrollY reaches 400.
     */
    private void createAndAttachScrollListener(View view) {
        scrollView = (ScrollView) view.findViewById(R.id.q_scroller);

        if (scrollView != null) {
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // A negative difference means the content overflows; content that fits
                            // leaves Next as it is.
                            if ((scrollView.getMeasuredHeight() - scrollView.getChildAt(0).getHeight()) < 0) {
                                surveyInterface.disableNext();
                                scrollView.getViewTreeObserver().addOnScrollChangedListener(
                                        new ViewTreeObserver.OnScrollChangedListener() {
                                            @Override
                                            public void onScrollChanged() {
                                                int scrollY = scrollView.getScrollY();
                                                int maxScroll = scrollView.getChildAt(0).getHeight() - scrollView.getHeight();

                                                // maxScroll > 0 ignores content that no longer
                                                // overflows. The listener is removed after enabling,
                                                // so it acts only once.
                                                if (maxScroll > 0 && scrollY >= maxScroll) {
                                                    surveyInterface.enableNext();
                                                    scrollView.getViewTreeObserver().removeOnScrollChangedListener(this);
                                                }

                                            }
                                        }
                                );
                            }
                            // Removed after the first call so the height check is not repeated on
                            // every later layout pass.
                            scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
            );
        }
    }

    /**
     * Sets up the question fragment assuming it will be the base layout with a list view.
     * @param view The root view created by inflating question_base.xml in onCreateView()
     */
    private void initializeUIListView(View view) {
        // Ranking pans the window for the keyboard, and the other list types resize it.
        if (thisQuestion.type == Question.QuestionType.RANKING) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        } else {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        ListView listView = view.findViewById(R.id.question_listview);

        // List-based questions do not use the scroll view, so it is hidden.
        View scrollView = view.findViewById(R.id.q_scroller);
        scrollView.setVisibility(View.GONE);

        View viewFooter = View.inflate(getActivity(), R.layout.question_footer, null);


        // A fresh header is inflated by passing null. The header and footer are added before the
        // input view receives the list.
        listView.addHeaderView(getAndInitializeHeaderView(null));
        listView.addFooterView(viewFooter);
        listView.setVisibility(View.VISIBLE);

        createInputControls(thisQuestion.type, listView);
    }

    /**
     * A helper method to fetch and display the Question image. It also sets up the onClickListener
     * to take you to an ImageViewerActivity that shows the image full screen.
     * @param view The view to find this information in. If a <code>null</code> value is given, it
     *             will use the current values of the <code>qImage</code>, <code>loader</code>, and
     *             <code>errorText</code> Views.
     */
    private void fetchAndSetupQuestionImage(View view) {
        // The first call passes the header and stores the views in fields. Later null calls reuse
        // them, so the header must have been built first.
        if (view != null) {
            qImage = view.findViewById(R.id.question_q_image);
            loader = view.findViewById(R.id.question_extra_loader);
            errorText = view.findViewById(R.id.question_extra_error);
        }
        
        // The image is resized to fit within the screen width and the maximum survey image height,
        // and centerInside keeps its aspect ratio.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        int maxHeight = getResources().getDimensionPixelSize(R.dimen.max_survey_image_height);

        // The loader shows until Picasso reports success or failure.
        loader.setVisibility(View.VISIBLE);

        Callback callback = new Callback() {
            @Override
            public void onSuccess() {
                qImage.setVisibility(View.VISIBLE);
                loader.setVisibility(View.GONE);
                errorText.setVisibility(View.GONE);
            }

            @Override
            public void onError(Exception e) {
                // On failure, for example offline, a broken-image placeholder and message are
                // shown, and the image can still be tapped.
                loader.setVisibility(View.GONE);
                errorText.setText(R.string.no_picture_offline);
                errorText.setVisibility(View.VISIBLE);
                qImage.setImageResource(R.drawable.broken_image);
                qImage.setVisibility(View.VISIBLE);
            }
        };

        Picasso.get()
                .load(thisQuestion.picture)
                .centerInside()
                .resize(screenWidth, maxHeight)
                .into(qImage, callback);

        // A tap opens the full-screen viewer with the same URL.
        qImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
                intent.putExtra("imageURL", thisQuestion.picture);
                getActivity().startActivity(intent);
            }
        });
    }

    /**
     * With a view, the player is found, shown and given the URI once; with null, the existing
     * player is only restarted from videoTime. The event listener opens the full-screen player at
     * the reported time with the media times collected so far, and the result returns through
     * videoPlayerResultLauncher.
     */
    private void fetchAndPlayQuestionVideo(View view) {
        if (view != null){
            exoPlayerView = view.findViewById(R.id.header_video);
            exoPlayerView.setVisibility(View.VISIBLE);
            exoPlayerView.setUri(thisQuestion.video);
        }
        exoPlayerView.start(videoTime);

        exoPlayerView.setEventListener(time -> {
            Intent intent = new Intent(getActivity(), ExoVideoPlayerActivity.class);
            intent.putExtra("videoURI", thisQuestion.video);
            intent.putExtra("videoTime", time);
            mediaTimes = exoPlayerView.getMediaTimes();
            // Media times are added only when there are some, so the full-screen player gets no
            // extra for an empty or null list.
            if (mediaTimes != null && mediaTimes.size() > 0)
                intent.putExtra("mediaTimes", new Gson().toJson(mediaTimes));
            videoPlayerResultLauncher.launch(intent);
        });
    }

    /**
     * Same pattern as video without the full-screen hand-off: the view is set up on the first
     * call, and null calls restart from audioTime.
     */
    private void fetchAndPlayQuestionAudio(View view){
        if (view != null){
            exoPlayerView = view.findViewById(R.id.header_video);
            exoPlayerView.setVisibility(View.VISIBLE);
            exoPlayerView.setUri(thisQuestion.audio);
        }
        exoPlayerView.start(audioTime);
    }

    /**
     * Stops the inline player and appends its media times to those already held, creating the list
     * when needed. It returns null when there is no list from either player. Repeated calls append
     * whatever the player reports each time.
     */
    public ArrayList<MediaTime> getAllQuestionMediaTimes (){
        if (exoPlayerView != null) {
            exoPlayerView.kill();
            ArrayList<MediaTime> newMediaTimes = exoPlayerView.getMediaTimes();
            if (newMediaTimes != null && newMediaTimes.size() > 0) {
                if (mediaTimes == null){
                    mediaTimes = new ArrayList<>(newMediaTimes);
                } else {
                    mediaTimes.addAll(newMediaTimes);
                }
            }
        }

        return mediaTimes;
    }

    /**
     * Retrieves the data that the user provided to answer this question.
     * @param fromEditScreen Passed on to the back answer when no validation is done.
     * @param withValidation If set to true, the input is validated and a validation error is
     *                       toasted; otherwise the back answer is returned without validation.
     * @return A QuestionAnswer object or <code>null</code>.
     */
    public QuestionAnswer getCurrentAnswer(boolean fromEditScreen, boolean withValidation) {
        QuestionAnswer answer = null;

        // we need to differentiate here on back button vs. validation
        String path = null;
        String originalPath = null;
        // Attachment values are gathered only when an attachment is present; otherwise null paths,
        // angle 0 and false are passed on.
        boolean hasAttachment = false;
        int angle = 0;
        if (attachmentHandler != null) {
            if (attachmentHandler.hasAttachment()) {
                path = attachmentHandler.getAttachment();
                originalPath = attachmentHandler.getOriginalFilePath();
                angle = attachmentHandler.getCurrentAngle();
                hasAttachment = true;
            }
        }

        if (withValidation) {
            // With validation, an invalid input gives a toast with the input's error message and a
            // null answer.
            if (questionInput != null && questionInput.validate()) {
                answer = questionInput.getAnswer(path,originalPath, angle, hasAttachment);
            } else {
                String errorMessage = ((BaseInputQuestion)questionInput).getErrorMessage();
                toaster.mwToast(errorMessage, Toast.LENGTH_SHORT, 3);
            }
        } else {
            // no validation, ignores invalid inputs
            if (questionInput != null) {
                // Without validation, getBackAnswer returns whatever is entered, and
                // fromEditScreen is passed on to it.
                answer = questionInput.getBackAnswer(path, originalPath, angle, fromEditScreen, hasAttachment);
            }
        }

        return answer;
    }

    /**
     * Assumes the input view is a BaseInputQuestion; the skip answer comes entirely from it.
     */
    public QuestionAnswer getSkipAnswer() {
        BaseInputQuestion question = (BaseInputQuestion) questionInput;
        return question.getSkipAnswer();
    }

    // builds an answer from the current input so it can be cached
    public QuestionAnswer getCacheable() {
        // Without an input view there is nothing to cache, so null is returned.
        QuestionAnswer answer = null;
        String path = null;
        String originalPath = null;
        boolean hasAttachment = false;
        int angle = 0;

        if (questionInput != null) {
            if (attachmentHandler != null) {
                // With an attachment handler, its values are used even when hasAttachment is
                // false.
                hasAttachment = attachmentHandler.hasAttachment();
                path = attachmentHandler.getAttachment();
                originalPath = attachmentHandler.getOriginalFilePath();
                angle = attachmentHandler.getCurrentAngle();
                answer = questionInput.getAnswer(path, originalPath, angle, hasAttachment);
            } else if (thisQuestion.type == Question.QuestionType.INFORMATION
                        || thisQuestion.type == Question.QuestionType.INFORMATION2
                        || thisQuestion.type == Question.QuestionType.CHART
                        || thisQuestion.type == Question.QuestionType.FORMULA) {
                // Chart and formula questions, and any information question that reaches this
                // branch, are recorded as seen: a new answer with this question's id,
                // booleanResponse true and the current time as its update time.
                answer = new QuestionAnswer();
                answer.id = thisQuestion._id;
                answer.booleanResponse = true;
                answer.timestamp.updated = Calendar.getInstance().getTimeInMillis();
            } else {
                // Other inputs are read with empty paths, because they carry no attachment.
                answer = questionInput.getAnswer("", "", angle, hasAttachment);
            }
        }

        return answer;
    }

    /**
     * Handles the setup of the VIEW for the input control. This does not handle the setup of any
     * LISTENER for the input control.
     * @param type The type of question we're working with.
     * @param listView The View if it's a ListView, otherwise null.
     */
    private void createInputControls(Question.QuestionType type, ListView listView) {
        // Choice types build their rows into the given list view; every other type draws its own
        // view, which the caller adds to the scroll layout.
        switch (type) {
            case TEXT:
                questionInput = new TextQuestion(getActivity());
                break;
            case SLIDING_SCALE:
                questionInput = new SlidingScaleQuestion(getActivity());
                break;
            case RANGE_SCALE:
                questionInput = new RangeQuestion(getActivity());
                break;
            case IMAGE_SLIDER:
                questionInput = new ImageSliderQuestion(getActivity());
                break;
            case PERCENT:
                questionInput = new PercentQuestion(getActivity());
                break;
            case GEOLOCATION:
                questionInput = new GeoLocationQuestion(getActivity(), getChildFragmentManager());
                break;
            case DATE:
                questionInput = new DateQuestion(getActivity());
                break;
            case TIME:
                questionInput = new TimeQuestion(getActivity());
                break;
            case DATETIME:
                questionInput = new DateTimeQuestion(getActivity());
                break;
            case RANKING:
                questionInput = new RankingQuestion(getActivity(), listView);
                break;
            case PERCENT_FILL:
                questionInput = new PercentFillQuestion(getActivity(), listView);
                break;
            case MULTIPLE_CHOICE:
                questionInput = new CheckboxesQuestion(getActivity(), listView);
                break;
            case SINGLE_CHOICE:
                questionInput = new SingleChoiceQuestion(getActivity(), listView);
                break;
            case PHONE_NUMBER:
                questionInput = new PhoneQuestion(getActivity());
                break;
            case NUMERIC:
                questionInput = new NumericQuestion(getActivity());
                break;
            case EMAIL:
                questionInput = new EmailQuestion(getActivity());
                break;
            case FORMULA:
                questionInput = new FormulaQuestion(getActivity());
                break;
            case DROPDOWN:
                questionInput = new DropdownQuestion(getActivity());
                break;
            case PICTURE:
                questionInput = new PictureQuestion(getActivity(), this);
                break;
            case VIDEO:
                questionInput = new VideoQuestion(getActivity(), this);
                break;
            case AUDIO:
                // The permission is requested asynchronously, and the audio input is built
                // immediately whatever the user decides.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(
                            getActivity(),
                            new String[] { Manifest.permission.RECORD_AUDIO }, VIDEO_QUESTION
                    );
                }
                questionInput = new AudioQuestion(getActivity());
                break;
            case CHART:
                questionInput = new ChartQuestion(getActivity());
                break;
            default:
                // Unlisted types, including both information types, get no input view.
                questionInput = null;
                break;
        }

        // The cached answer, if any, is handed over so the input shows what was entered before;
        // without arguments the input starts empty.
        if (questionInput != null) {
            if (getArguments() != null) {
                QuestionAnswer cachedAnswer = (QuestionAnswer) getArguments().getSerializable(CACHED_A_KEY);
                questionInput.setQuestionAndAnswer(thisQuestion, cachedAnswer);
            } else {
                questionInput.setQuestionAndAnswer(thisQuestion,null);
            }
        }
    }

    /**
     * Sets the question instructions according to the translations and the information in the given
     * question and information in it's choices if they have any.
     * @param questionInstructions The TextView to change the text of.
     */
    private void setQuestionInstructions(TextView questionInstructions) {
        // Picks a default instruction per type, lets a custom instruction replace it, and shows
        // the result. It also wires the debug tap toggle.
        String instructionText = null;
        int min;
        int max;

        switch (thisQuestion.type) {
            case GEOLOCATION:
                instructionText = getString(R.string.instructions_geolocation);
                break;
            case TEXT:
                instructionText = getString(R.string.instructions_text);
                break;
            case NUMERIC:
                instructionText = getString(R.string.instructions_number);
                break;
            case EMAIL:
                instructionText = getString(R.string.instructions_email);
                break;
            case PHONE_NUMBER:
                instructionText = getString(R.string.instructions_phone);
                break;
            case SINGLE_CHOICE:
                instructionText = getString(R.string.instructions_single_choice);
                break;
            case MULTIPLE_CHOICE:
                // Limits apply only when they are enabled and at least one bound is set. A missing
                // min counts as 0, and a missing max counts as the number of choices. Example: min
                // 2, no max and 5 choices give the 2 to 5 text, while min 3 and max 3 give the
                // exact text.
                if (thisQuestion.choiceLimitsEnabled && (thisQuestion.minChoices != null || thisQuestion.maxChoices != null)) {
                    min = (thisQuestion.minChoices == null) ? 0 : thisQuestion.minChoices;

                    max = (thisQuestion.maxChoices == null) ? thisQuestion.choiceObjects.size() : thisQuestion.maxChoices;

                    if (min == max) {
                        instructionText = getString(R.string.instructions_multiple_choice_exact, min);
                    } else {
                        instructionText = getString(R.string.instructions_multiple_choice_min_max, min, max);
                    }
                } else {
                    instructionText = getString(R.string.instructions_multiple_choice);
                }

                break;
            case SLIDING_SCALE:
            case RANGE_SCALE:
            case IMAGE_SLIDER:
                instructionText = getString(R.string.instructions_sliding_scale);
                break;
            case DATE:
                instructionText = getString(R.string.instructions_date);
                break;
            case TIME:
                instructionText = getString(R.string.instructions_time);
                break;
            case DATETIME:
                instructionText = getString(R.string.instructions_datetime);
                break;
            case PERCENT:
                instructionText = getString(R.string.instructions_percent);
                break;
            case PICTURE:
                instructionText = getString(R.string.instructions_picture);
                break;
            case VIDEO:
                instructionText = getString(R.string.instructions_video);
                break;
            case AUDIO:
                instructionText = getString(R.string.instructions_audio);
                break;
            case RANKING:
                // The ranking text includes the number of choices to rank.
                instructionText = getString(R.string.instructions_ranking, thisQuestion.choiceObjects.size());
                break;
        }

        // A non-empty custom instruction replaces any default text.
        if (thisQuestion.instruction != null && thisQuestion.instruction.length() > 0) {
            instructionText = thisQuestion.instruction;
        }

        // With no text, the view's visibility is left as the layout sets it.
        if (instructionText != null) {
            questionInstructions.setVisibility(View.VISIBLE);
            questionInstructions.setText(instructionText);
        }

        // The seventh tap on the instructions of a video question turns on its debug info and
        // resets the count; onResume hides it again.
        questionInstructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                debugTapCount = debugTapCount + 1;
                if (debugTapCount > 6 && questionInput != null && questionInput instanceof VideoQuestion) {
                    debugTapCount = 0;
                    toaster.mwToast("Debug Mode Enabled", Toast.LENGTH_SHORT, 4);
                    ((VideoQuestion) questionInput).showDebugInfo();
                }
            }
        });
    }

    /**
     * Sets up the header view of the Question Layout by populating the fields with relevant
     * information for the <code>thisQuestion</code> object.
     * @param headerView Set to null if you want it to inflate it's own new header layout.
     * @return Returns a headerView that has been initialized for the question.
     */
    private View getAndInitializeHeaderView(View headerView) {
        // Used by both layouts. The scroll layout passes its existing header, and the list layout
        // passes null to get a freshly inflated one.
        String path;
        String originalPath = null;
        int angle;

        if (headerView == null) {
            headerView = View.inflate(getActivity(), R.layout.question_header, null);
        }

        // Only one media kind is shown, in the order picture, video, audio, PDF, then web link.
        if (thisQuestion.picture != null && !thisQuestion.picture.equals("")) {
            fetchAndSetupQuestionImage(headerView);
        } else if (thisQuestion.video != null && !thisQuestion.video.equals("")) {
            fetchAndPlayQuestionVideo(headerView);
        } else if (thisQuestion.audio != null && !thisQuestion.audio.equals("")) {
            fetchAndPlayQuestionAudio(headerView);
        } else if (thisQuestion.pdf != null && !thisQuestion.pdf.equals("")) {
            setupOpenDocument(headerView);
        } else if (thisQuestion.web != null && !thisQuestion.web.equals("")) {
            setupOpenWebURL(headerView);
        }
        TextView qText = headerView.findViewById(R.id.question_text);

        if (theme != null) {
            if (theme.textColor != null && !theme.textColor.equals("")) {
                qText.setTextColor(Color.parseColor(theme.textColor));
            }
        }

        // Styled HTML text is used instead of the plain text when it is present.
        String textToSet = thisQuestion.question;
        if (thisQuestion.styledQuestion != null && thisQuestion.styledQuestion.length() > 0) {
            textToSet = thisQuestion.styledQuestion;
        }

        // Answers are piped in before HTML parsing, and LinkMovementMethod makes links in the text
        // tappable.
        qText.setText(Html.fromHtml(pipeAnswersIntoQuestionText(textToSet)));
        qText.setMovementMethod(LinkMovementMethod.getInstance());
        qText.setLinksClickable(true);



        // INFORMATION2 text is aligned to the start, suiting long content.
        if (thisQuestion.type == Question.QuestionType.INFORMATION2) {
            qText.setGravity(Gravity.START);
        }

        if (thisQuestion.attachment != null) {

            // Before the input view exists, the path, original path and angle come from the cached
            // answer in the arguments, or null and 0 without one. Afterwards they come from the
            // input view.
            if (questionInput == null) {
                QuestionAnswer cachedAnswer = (QuestionAnswer) getArguments().getSerializable(CACHED_A_KEY);
                path = (cachedAnswer == null) ? null : cachedAnswer.localAttachPath;
                originalPath = (cachedAnswer == null) ? null : cachedAnswer.originalPath;
                angle = (cachedAnswer == null) ? 0 : cachedAnswer.angle;
            } else {
                path = questionInput.getAttachmentPath();
                originalPath = questionInput.getOriginalPath();
                angle = questionInput.getAngle();
            }

            View attachmentView = headerView.findViewById(R.id.q_attachment_container);
            // The handler gets the attachment container, this fragment as its FragActForResult,
            // and the question id.
            attachmentHandler = new AttachmentHandler(
                    getActivity(),
                    attachmentView,
                    thisQuestion.attachment,
                    this,
                    path,
                    originalPath,
                    angle,
                    thisQuestion._id
            );
        }

        // do pipes on answers
        if (thisQuestion.choiceObjects != null && thisQuestion.choiceObjects.size() > 0) {
            // Choice texts are piped in place on the question's own choice objects. Because this
            // runs before createInputControls, the input views see the piped text.
            for (int i = 0; i < thisQuestion.choiceObjects.size(); i++) {
                Question.ChoiceObject choice = thisQuestion.choiceObjects.get(i);
                choice.text = pipeAnswersIntoQuestionText(choice.text);



                if (choice.styledText != null && choice.styledText.length() > 0) {
                    choice.styledText = pipeAnswersIntoQuestionText(choice.styledText);
                }

                thisQuestion.choiceObjects.set(i, choice);
            }
        }

        TextView questionInstructions = (TextView)headerView.findViewById(R.id.question_hint);
        // Instructions are set last, after the media and attachment setup.
        setQuestionInstructions(questionInstructions);

        return headerView;
    }

    /**
     * Each pass replaces the trigger-name placeholders, finds the first piping token, and replaces
     * every copy of it with the readable answer, or with (...) when that question has no answer.
     * The loop ends when no token is left. Example: 'You chose *|id|*' with a stored answer of
     * Blue becomes 'You chose Blue'.
     */
    private String pipeAnswersIntoQuestionText(String spannedText) {
        Question q;
        QuestionAnswer backAnswer;
        String questionId;
        String textToUse = spannedText;
        String triggerName = surveyInterface.currentTriggerName();

        do {
            textToUse = textToUse
                    .replace("{{geofenceMarkerName}}", triggerName)
                    .replace("{{triggerName}}",triggerName)
            ;

            // See if there's another matching question id
            questionId = findQuestionIdInQuestionText(textToUse);

            if (questionId !=  null) {
                //Then we should have a piped answer for this:
                q = surveyInterface.getQuestionForId(questionId);
                backAnswer = surveyInterface.getAnswerForId(questionId);

                if (backAnswer != null) {
                    // Formats the stored answer for the matched question, using (...) as the
                    // placeholder, the short month names and the application context.
                    String answerToUse = backAnswer.getReadableAnswerAsString(
                            q,
                            "(...)",
                            getActivity().getResources().getStringArray(R.array.short_months),
                            getActivity().getApplicationContext()
                    );
                    textToUse = textToUse.replace("*|" + questionId + "|*", answerToUse);
                } else {
                    // replace the ID with (...) if there's no input because they skipped this one.
                    textToUse = textToUse.replace("*|" + questionId + "|*", "(...)");
                }
            }

        } while(questionId != null);

        // undefined has 9 characters, so the 24-character pattern never matches it, and it is
        // replaced separately.
        textToUse = textToUse.replace("*|undefined|*", "(...)");
        return textToUse;
    }

    /**
     * Returns the 24 characters of the first token found by cutting the two-character markers off
     * the 28-character match, or null when there is none.
     */
    private String findQuestionIdInQuestionText(String textToPipeFrom) {
        Pattern p = Pattern.compile(QUESTION_ID_REGEX);
        Matcher m = p.matcher(textToPipeFrom);
        String nextId = null;

        if (m.find()) {
            String replacementString = m.group();
            nextId = replacementString.substring(2, 26);
        }
        return nextId;
    }

    /**
     * Shows the launch button, which opens the PDF URL in the web view activity with the theme bar
     * colours when they are set. openAttachment records the start before launching, and
     * webPdfResultLauncher records the end on RESULT_OK.
     */
    private void setupOpenDocument(View headerView) {

        // show the button
        Button button = (Button)headerView.findViewById(R.id.question_webview_launch);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent webviewIntent = new Intent(getActivity(), WebviewViewerActivity.class);
                webviewIntent.putExtra("KeyForUrl", thisQuestion.pdf);

                StudyTheme  thisTheme = surveyInterface.getStudyTheme();
                if (thisTheme != null) {
                    if (thisTheme.themeColor != null && !thisTheme.themeColor.equals("")) {
                        webviewIntent.putExtra("KeyForBarColor", thisTheme.themeColor);
                    }

                    if (thisTheme.titleTextColor != null && !thisTheme.titleTextColor.equals("")) {
                        webviewIntent.putExtra("KeyForTextBarColor", thisTheme.titleTextColor);
                    }
                }
                // A new StartEnd is passed for each opening, so each viewing is tracked
                // separately.
                surveyInterface.openAttachment(thisQuestion._id, new StartEnd());
                webPdfResultLauncher.launch(webviewIntent);

            }
        });
    }

    /**
     * Works like the PDF button but marks the intent with AttachmentType WEB and labels the button
     * with attachmentText, or a default label when that is empty.
     */
    private void setupOpenWebURL(View headerView) {

        // show the button
        Button button = (Button)headerView.findViewById(R.id.question_webview_launch);
        if (thisQuestion.attachmentText != null && thisQuestion.attachmentText.length()>0) {
            button.setText(thisQuestion.attachmentText);
        } else {
            button.setText("Open Web Link");
        }
        button.setVisibility(View.VISIBLE);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent webviewIntent = new Intent(getActivity(), WebviewViewerActivity.class);
                webviewIntent.putExtra("AttachmentType", "WEB");
                webviewIntent.putExtra("KeyForUrl", thisQuestion.web);

                StudyTheme  thisTheme = surveyInterface.getStudyTheme();
                if (thisTheme != null) {
                    if (thisTheme.themeColor != null && !thisTheme.themeColor.equals("")) {
                        webviewIntent.putExtra("KeyForBarColor", thisTheme.themeColor);
                    }

                    if (thisTheme.titleTextColor != null && !thisTheme.titleTextColor.equals("")) {
                        webviewIntent.putExtra("KeyForTextBarColor", thisTheme.titleTextColor);
                    }
                }

                surveyInterface.openAttachment(thisQuestion._id, new StartEnd());
               webPdfResultLauncher.launch(webviewIntent);
            }
        });
    }

    /**
     * Returns this fragment itself for the interface method.
     */
    @Override
    public Fragment getQuestionFragment() {
        return this;
    }

    /**
     * Contract the host provides: navigation controls, answer submission and lookup, the study
     * theme and question list, and storage per question id for the answer deadline, time-up flag
     * and remaining minimum time, so that timing lasts across the fragment being recreated.
     */
    public interface SurveyInterface {
        void enableNext();
        void disableNext();
        void cancelEditOnQuestion();
        void answer(QuestionAnswer qa);
        boolean back(QuestionAnswer qa);
        String currentTriggerName();
        boolean isQIdActive(String qid);
        HashMap<String, QuestionAnswer> getAnswers();
        StudyTheme getStudyTheme();
        List<Question> getQuestions();
        void lockControlsForMinimumTime(String timeMessage);
        /**
         * As used in onCreateView, -1 means no deadline has been stored yet for that id.
         */
        long getEndTime(String questionId);
        void setEndTime(String questionId,long time);
        boolean getFlagValue(String questionId);
        void setFlagValue(String questionId, boolean value);
        long getTimeToNextSpent(String questionId);
        /**
         * Receives the milliseconds of minimum time still left, which getTimeToNextSpent returns
         * on the next resume.
         */
        void setTimeToNextSpent(String questionId,long subDuration);
        void enableInterface();
        Question getQuestionForId(String questionId);
        QuestionAnswer getAnswerForId(String questionId);
        /**
         * openAttachment is called before a PDF or web viewer opens, and closeAttachment when that
         * viewer returns RESULT_OK.
         */
        void openAttachment(String questionId, StartEnd startEnd);
        void closeAttachment(String questionId);
    }
}
