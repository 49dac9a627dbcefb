/*
 * Plays one video full screen in landscape and returns where playback stopped. The URI, start
 * position and any earlier media times arrive as intent extras, with the times as JSON that Gson
 * decodes into a list. The lifecycle methods share playbackPosition: it is saved when the player
 * pauses and reused when it starts again, and the API level decides where those points fall.
 * Finishing through the playback event or back puts "endTime" on the returned intent, while a
 * video error returns RESULT_CANCELED.
 */
package com.renraria.android3.survey.screens;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.google.android.exoplayer2.util.Util;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renraria.android3.R;
import com.renraria.android3.service.objects.upstream.Submission.Question.MediaTime;
import com.renraria.android3.views.ExoPlayerView;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ExoVideoPlayerActivity extends Activity {

    private ExoPlayerView exoPlayerView;
    /**
     * Position passed to start; seeded from "videoTime" and refreshed each time the player pauses.
     */
    private long playbackPosition = 0;
    /**
     * Stays null when the intent has no "mediaTimes" extra.
     */
    public ArrayList<MediaTime> mediaTimes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        Intent intent = getIntent();
        String videoURI = intent.getStringExtra("videoURI");
        playbackPosition = intent.getLongExtra("videoTime", 0);
        if(intent.hasExtra("mediaTimes")) {
            Type type = new TypeToken<ArrayList<MediaTime>>(){}.getType();
            mediaTimes = new Gson().fromJson(getIntent().getStringExtra("mediaTimes"), type);
        }

        exoPlayerView = findViewById(R.id.video);
        exoPlayerView.setVisibility(View.VISIBLE);
        exoPlayerView.setUri(videoURI);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        exoPlayerView.setFullScreenMode(true);
        exoPlayerView.start(playbackPosition);
        // The playback event returns the original intent with the stop position, plus the media
        // times (the given ones, then those of full-screen play) only when there is at least one.
        exoPlayerView.setEventListener((state) -> {
            Intent data = getIntent();
            data.putExtra("endTime", exoPlayerView.getTime());
            // Copies the list so that adding the player's times does not change the field.
            ArrayList<MediaTime> times = mediaTimes != null ? new ArrayList<>(mediaTimes) : new ArrayList<>();
            times.addAll(exoPlayerView.getMediaTimes());
            if(times.size() > 0) {
                data.putExtra("mediaTimes", new Gson().toJson(times));
            }
            setResult(RESULT_OK, data);
            exoPlayerView.kill();
            finish();
        });
        exoPlayerView.setVideoErrorListener(() -> {
            setResult(RESULT_CANCELED);
            exoPlayerView.kill();
            finish();
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // From API 24 (N) the player is started here and paused in onStop; before that, only
        // onResume starts it and onPause pauses it.
        if (Util.SDK_INT >= Build.VERSION_CODES.N) {
            exoPlayerView.start(playbackPosition);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every API level, so on N and above start is called in both onStart and onResume.
        exoPlayerView.start(playbackPosition);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Util.SDK_INT < Build.VERSION_CODES.N) {
            playbackPosition = exoPlayerView.getTime();
            exoPlayerView.pause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT >= Build.VERSION_CODES.N) {
            playbackPosition = exoPlayerView.getTime();
            exoPlayerView.pause();
        }
    }

    @Override
    public void onBackPressed() {
        // The final position is read before the player is stopped.
        Intent data = getIntent();
        data.putExtra("endTime", exoPlayerView.getTime());
        exoPlayerView.kill();
        setResult(RESULT_OK, data);
        // the result must be set before the activity finishes
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Before N the player is not killed here; the event, error and back paths kill it instead.
        if (Util.SDK_INT >= Build.VERSION_CODES.N) {
            exoPlayerView.kill();
        }
    }
}
