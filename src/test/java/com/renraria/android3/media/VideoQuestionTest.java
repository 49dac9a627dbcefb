/*
 * Follows a recorded video through a survey: capture into a provided file, inline playback, the
 * full-screen player and back, submission, then background compression and an upload that waits
 * for the user's go-ahead before the answers reach the server. Robolectric's media shadows are
 * primed first: the player gets a duration, and the metadata retriever gets a has-video flag for
 * both the recording and its compressed copy. The upload is triggered by a fresh launch after the
 * survey, so the answer count is taken before that launch and polled afterwards.
 */
package com.renraria.android3.media;

import static com.renraria.android3.media.MediaRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.google.gson.JsonObject;
import com.renraria.android3.R;
import com.renraria.android3.login.AppDriver;
import com.renraria.android3.survey.screens.ExoVideoPlayerActivity;
import com.renraria.android3.survey.screens.SurveyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VideoQuestionTest {
    /**
     * Survey id that the answers are looked up under on the server.
     */
    static final String SURVEY = "5e1b00000000000000000008";

    @Test
    public void aRecordedVideoPlaysFullScreenIsCompressedAndUploadedBeforeTheAnswers() throws Exception {
        logInEnrolled();
        AppDriver.addCamera(MediaStore.ACTION_VIDEO_CAPTURE);
        // the device's player reads a recording as five seconds long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));

        SurveyActivity survey = (SurveyActivity) openFromStart("Photo, video and voice");
        // The video question is the second page, one tap after the picture question.
        tap(survey, R.id.answer_button);
        assertEquals("Record a short video of your surroundings", question(survey));
        view(survey, R.id.q_record_video_button).performClick();

        // the camera records into the file it was given
        ShadowActivity.IntentForResult capture = startedForResult(survey);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File video = new File(survey.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        // 64 KiB of zeros is written as the recording; the same 65536 bytes are later expected in
        // the stored file.
        Files.write(video.toPath(), new byte[64 * 1024]);
        // the device's metadata reader sees a video in it, and in its compressed copy
        String name = output.getLastPathSegment().replace(".mp4", "");
        // For a capture file named X.mp4, the compressed copy is expected at
        // Pictures/Xcompress.mp4 under the app's internal files directory, and both paths get
        // their metadata before the result is delivered.
        File compressed = new File(survey.getFilesDir(), Environment.DIRECTORY_PICTURES + "/" + name + "compress.mp4");
        for (File f : new File[]{video, compressed}) {
            ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        }
        answer(survey, capture, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, view(survey, R.id.video_playback).getVisibility());
        assertEquals(View.GONE, view(survey, R.id.q_record_video_button).getVisibility());

        // full screen and back: the player reports where it stopped
        view(survey, R.id.video_playback).findViewById(R.id.exo_fullscreen_icon).performClick();
        ShadowActivity.IntentForResult fullScreen = startedForResult(survey);
        // start runs the intent's activity, which must be ExoVideoPlayerActivity; pressing back
        // finishes it with RESULT_OK and an endTime extra, and that result is fed back to the
        // survey.
        Activity player = start(fullScreen.intent);
        assertTrue(player instanceof ExoVideoPlayerActivity);
        player.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        assertTrue(shadowOf(player).getResultIntent().hasExtra("endTime"));
        answer(survey, fullScreen, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());

        // Three further pages are skipped unanswered before the review.
        tap(survey, R.id.answer_button);
        tap(survey, R.id.answer_button);
        tap(survey, R.id.answer_button);
        reviewAndSubmit(survey);
        // the video is compressed in the background first; the next start of the app sends it
        waitFor(() -> new File(video.getPath().replace(".mp4", "original.mp4")).exists(), "the video's compression");
        // Counted before the relaunch, so the wait below can see a new answer arrive.
        int before = answersTo(SURVEY).size();
        // Each call removes one queued intent, so the loop empties the queue before the launch.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // screens opened before are not part of this start
        }
        AppDriver.launch();
        // off Wi-Fi, the upload of a video waits for the user's go-ahead
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), "the mobile data warning");
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(survey.getString(R.string.upload_warning), shadowOf(warning).getMessage().toString());
        // Accepting the warning lets the upload go ahead; the answer count is then polled, and any
        // failure while reading it becomes an assertion error.
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> {
            try {
                return answersTo(SURVEY).size() > before;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, "the answers to be sent");

        String url = questionAnswer(lastAnswerTo(SURVEY), "5e1c00000000000000000802").get("stringResponse").getAsString();
        assertEquals("video", storedFile(url).get("kind").getAsString());
        // The stored video has the 65536 bytes written as the recording.
        assertEquals(64 * 1024, storedFile(url).get("size").getAsInt());
    }
}
