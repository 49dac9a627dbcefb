/*
 * Drives the audio questions of a seeded survey, with Robolectric's media shadows in place of the
 * device's. The first test records two answers, one kept as a 3gp note and one as a raw WAV, marks
 * the files as holding sound and submits. It checks that the sent answers name those files and
 * that the server stored both as audio. The second loads a question's header audio, seeks, and
 * pauses the survey. AudioForegroundService must then start with the playback position and file,
 * show a notification, and be stopped when the survey resumes. The statically imported MediaRig
 * helpers do the logging in, tapping, waiting and reading.
 */
package com.renraria.android3.media;

import static com.renraria.android3.media.MediaRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.gson.JsonObject;
import com.renraria.android3.R;
import com.renraria.android3.service.AudioForegroundService;
import com.renraria.android3.survey.screens.SurveyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioQuestionTest {
    /**
     * Seeded survey id whose last submitted answer is read back after submitting.
     */
    static final String SURVEY = "5e1b00000000000000000008";

    @Test
    public void voiceNotesAreRecordedAs3gpOrRawWavAndUploadedBeforeTheAnswers() throws Exception {
        logInEnrolled();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // the device's player reads a recording as two seconds long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // the microphone hears silence at its real pace (16-bit mono at 44.1 kHz: 882 bytes in 10 ms)
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Each read sleeps 10 ms and returns at most 882 bytes, about 88,200 bytes a second,
            // so a two-second recording yields roughly 176,400 bytes.
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the reading thread can still see it was asked
                    // to stop.
                    Thread.currentThread().interrupt();
                }
                // Never reports more bytes than the caller asked for.
                return Math.min(sizeInBytes, 882);
            }
        });
        SurveyActivity survey = (SurveyActivity) openFromStart("Photo, video and voice");
        // Two taps of the answer button pass the pages before the voice note question.
        tap(survey, R.id.answer_button);
        tap(survey, R.id.answer_button);

        assertEquals("Describe your day in a voice note", question(survey));
        record(survey);
        tap(survey, R.id.answer_button);

        assertEquals("Record ten seconds of the sound around you", question(survey));
        record(survey);
        tap(survey, R.id.answer_button);

        // the device's metadata reader finds sound in the recordings
        for (File recording : survey.getExternalFilesDir(Environment.DIRECTORY_MUSIC).listFiles()) {
            ShadowMediaMetadataRetriever.addMetadata(recording.getPath(), MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        }
        reviewAndSubmit(survey);
        JsonObject sent = lastAnswerTo(SURVEY);
        String note = questionAnswer(sent, "5e1c00000000000000000803").get("stringResponse").getAsString();
        String raw = questionAnswer(sent, "5e1c00000000000000000804").get("stringResponse").getAsString();
        // The file name is the assertion message, so a failure shows what was sent.
        assertTrue(note, note.endsWith(".3gp"));
        assertTrue(raw, raw.endsWith(".wav"));
        assertEquals("audio", storedFile(note).get("kind").getAsString());
        JsonObject wav = storedFile(raw);
        assertEquals("audio", wav.get("kind").getAsString());
        // A canonical WAV header alone is 44 bytes, so the stored size must at least cover it.
        assertTrue(wav.get("size").getAsInt() >= 44); // at least its RIFF header
    }

    @Test
    public void aQuestionsAudioPlaysOnInTheForegroundServiceWhileTheSurveyIsPaused() throws Exception {
        logInEnrolled();
        SurveyActivity survey = (SurveyActivity) openFromStart("Photo, video and voice");
        View header = page(survey).getView().findViewById(R.id.header_video);
        assertEquals(View.VISIBLE, header.getVisibility());
        Player player = ((StyledPlayerView) header.findViewById(R.id.exo_video_player)).getPlayer();
        // the server's two-second file loads; the listener drags the time bar to 1.2 s
        waitFor(() -> player.getDuration() == 2000, "the question's audio");
        // 1200 ms is checked later as the audioTime extra handed to the service.
        player.seekTo(1200);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Empties the queues of started and stopped services first, so the next started service
        // read below is the one caused by the pause.
        while (app.getNextStartedService() != null || app.getNextStoppedService() != null) {
            // services of the app's start
        }

        // Pausing the activity is what hands playback over to the service.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(survey);
        Intent playing = app.getNextStartedService();
        assertEquals(AudioForegroundService.class.getName(), playing.getComponent().getClassName());
        assertEquals(1200, playing.getLongExtra("audioTime", -1));
        assertTrue(playing.getStringExtra("uri").endsWith("/files/breakfast-instructions.wav"));
        // The service is built from the captured intent and given a start command, because
        // Robolectric only records started services and does not run them.
        AudioForegroundService service = Robolectric.buildService(AudioForegroundService.class, playing).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).getLastForegroundNotification() != null, "the playback notification");

        // back to the survey, as Android resumes an activity (its fragments too)
        ReflectionHelpers.callInstanceMethod(Activity.class, survey, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back"));
        // Resuming must stop that same service, taking playback back into the survey.
        assertEquals(AudioForegroundService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }

    /** Taps record, lets two seconds pass and taps stop; the recording then shows in the player. */
    private static void record(SurveyActivity survey) {
        view(survey, R.id.q_record_audio_button).performClick();
        // The stop button showing proves recording has started before time is run forward.
        assertEquals(View.VISIBLE, view(survey, R.id.stop_record_button).getVisibility());
        run(2000);
        view(survey, R.id.stop_record_button).performClick();
        // A further 300 ms lets the stopped recording reach the player before the views are
        // checked.
        run(300);
        assertEquals(View.VISIBLE, view(survey, R.id.audio_playback).getVisibility());
        // Once a recording exists, the record button must be hidden.
        assertEquals(View.GONE, view(survey, R.id.q_record_audio_button).getVisibility());
    }
}
