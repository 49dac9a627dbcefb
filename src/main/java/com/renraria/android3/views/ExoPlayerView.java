/*
 * Hosts an ExoPlayer inside a StyledPlayerView from an inflated layout and shows an error text in
 * place of the video frame when playback fails. Callers set a URI, then call start or startPaused
 * to seek and prepare; pause, getTime and kill act on the same player, which is null after kill().
 * Each change in whether the player is playing is appended to mediaTimes as a PLAY or PAUSE entry
 * with the position. Fullscreen requests and errors go to optional listeners.
 */
package com.renraria.android3.views;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.renraria.android3.R;
import com.renraria.android3.service.objects.upstream.Submission.Question.MediaTime;

import java.util.ArrayList;

public class ExoPlayerView extends FrameLayout {

    private ExoPlayer player;

    private Context mContext;

    /**
     * Public and returned as is by getMediaTimes, so callers share the same list.
     */
    public ArrayList<MediaTime> mediaTimes;

    private FrameLayout videoFrame;

    /**
     * Playback state saved by kill(); start() applies playWhenReady and currentWindow, which stay
     * false and 0 until kill() runs.
     */
    private boolean playWhenReady = false;
    private int currentWindow = 0;
    private long playbackPosition = 0;
    private TextView errorText;

    ImageView fullscreenButton;
    private StartFullScreen mStartListener;
    private VideoError mVideoErrorListener;

    /**
     * Builds no layout or player: mContext, player and mediaTimes stay null, so the null-guarded
     * methods do nothing and getMediaTimes returns null.
     */
    public ExoPlayerView(Context context) {
        super(context);
    }

    public ExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        this.initVideoView();
    }

    public ExoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        this.initVideoView();
    }

    private void initVideoView() {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.exo_video_layout, this, true);

        videoFrame = findViewById(R.id.video_frame);
        errorText = findViewById(R.id.video_error);
        StyledPlayerView exoVideoView = findViewById(R.id.exo_video_player);
        exoVideoView.setVisibility(View.VISIBLE);

        // One player per view, held until kill() releases it.
        player = new ExoPlayer.Builder(mContext).build();
        exoVideoView.setPlayer(player);
        mediaTimes = new ArrayList<>();
        fullscreenButton = exoVideoView.findViewById(R.id.exo_fullscreen_icon);
        if (fullscreenButton != null) {
            // Pauses before reporting the position so the handed-over time matches where inline
            // playback stopped.
            fullscreenButton.setOnClickListener(view -> {
                if (this.player == null) return;
                this.player.pause();
                if (mStartListener != null) mStartListener.startFullScreenVideo(player.getCurrentPosition());
            });
        }

        // Hides the video frame, shows the error text, then notifies the listener if one is set.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                videoFrame.setVisibility(View.GONE);
                errorText.setVisibility(View.VISIBLE);
                if (mVideoErrorListener != null) mVideoErrorListener.onVideoError();
            }
        });

        // Example: playing from 0, pausing at 12,400 ms and resuming records PLAY 0, PAUSE 12400,
        // PLAY 12400.
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                Log.d("EXO", "Playing Changed: " + isPlaying + " at " + player.getCurrentPosition());
                MediaTime time = new MediaTime();
                time.state = isPlaying ? "PLAY" : "PAUSE";
                time.mediaTimestamp = player.getCurrentPosition();
                ExoPlayerView.this.mediaTimes.add(time);
            }
        });

    }

    public void setFullScreenMode (boolean fullScreenMode) {
        if (this.fullscreenButton != null) {
            if (fullScreenMode) this.fullscreenButton.setImageResource(R.drawable.ic_media_fullscreen_shrink);
            else this.fullscreenButton.setImageResource(R.drawable.ic_media_fullscreen_stretch);
        }
    }

    /**
     * Seeks to currentTime milliseconds in the stored window and prepares; playback begins only if
     * the stored playWhenReady is true, and on a fresh view it is false.
     */
    public void start (final long currentTime) {
        this.playbackPosition = currentTime;
        if (this.player != null) {
            this.player.setPlayWhenReady(playWhenReady);
            this.player.seekTo(currentWindow, playbackPosition);
            this.player.prepare();
        }
    }

    public void startPaused (final long currentTime) {
        this.playbackPosition = currentTime;
        if (this.player != null) {
            this.player.setPlayWhenReady(false);
            this.player.seekTo(currentWindow, playbackPosition);
            this.player.prepare();
        }
    }

    /**
     * Replaces the media item; nothing loads until start or startPaused calls prepare.
     */
    public void setUri (String uri) {
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(uri));
        if (player != null) {
            player.setMediaItem(mediaItem);
        }
    }

    public void pause () {
        if (this.player != null) {
            this.player.pause();
        }
    }

    public long getTime () {
        if (this.player != null) {
            return this.player.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Saves play flag, position and window before release; afterwards getTime returns 0 and the
     * other null-guarded calls do nothing.
     */
    public void kill () {
        if (this.player != null) {
            this.playWhenReady = this.player.getPlayWhenReady();
            this.playbackPosition = this.player.getCurrentPosition();
            this.currentWindow = this.player.getCurrentWindowIndex();
            this.player.stop();
            this.player.release();
            this.player = null;
        }
    }
    public ArrayList<MediaTime> getMediaTimes() {
        return mediaTimes;
    }

    public void setEventListener (StartFullScreen startListener) {
        this.mStartListener = startListener;
    }

    public void setVideoErrorListener (VideoError vErrorListener) {
        this.mVideoErrorListener = vErrorListener;
    }

    public interface StartFullScreen {
        void startFullScreenVideo (long currentPosition);
    }

    public interface VideoError {
        void onVideoError ();
    }

}
