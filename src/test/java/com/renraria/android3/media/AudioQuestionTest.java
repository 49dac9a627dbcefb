package com.renraria.android3.media;

import static com.renraria.android3.media.MediaRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.View;

import com.google.gson.JsonObject;
import com.renraria.android3.R;
import com.renraria.android3.survey.screens.SurveyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioQuestionTest {
    static final String SURVEY = "5e1b00000000000000000008";

    @Test
    public void voiceNotesAreRecordedAs3gpOrRawWavAndUploadedBeforeTheAnswers() throws Exception {
        logInEnrolled();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // the device's player reads a recording as two seconds long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // the microphone hears silence at its real pace (16-bit mono at 44.1 kHz: 882 bytes in 10 ms)
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return Math.min(sizeInBytes, 882);
            }
        });
        SurveyActivity survey = (SurveyActivity) openFromStart("Photo, video and voice");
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
        assertTrue(note, note.endsWith(".3gp"));
        assertTrue(raw, raw.endsWith(".wav"));
        assertEquals("audio", storedFile(note).get("kind").getAsString());
        JsonObject wav = storedFile(raw);
        assertEquals("audio", wav.get("kind").getAsString());
        assertTrue(wav.get("size").getAsInt() >= 44); // at least its RIFF header
    }

    /** Taps record, lets two seconds pass and taps stop; the recording then shows in the player. */
    private static void record(SurveyActivity survey) {
        view(survey, R.id.q_record_audio_button).performClick();
        assertEquals(View.VISIBLE, view(survey, R.id.stop_record_button).getVisibility());
        run(2000);
        view(survey, R.id.stop_record_button).performClick();
        run(300);
        assertEquals(View.VISIBLE, view(survey, R.id.audio_playback).getVisibility());
        assertEquals(View.GONE, view(survey, R.id.q_record_audio_button).getVisibility());
    }
}
