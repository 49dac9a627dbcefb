/*
 * Wraps an Android MediaPlayer in an inflated audio layout with a play/pause button, a seek bar
 * scaled to 0–1000, elapsed and total time labels, a loader and an error state. The constructors
 * inflate the views, wire the controls and register the player's prepared, error and completion
 * listeners; setUri or setUriFromAudioRecording then set the source and prepare it. Once prepared,
 * a Handler-driven task refreshes the bar and elapsed time every second, while the mDragging flag,
 * shared with the seek bar listener, holds those refreshes off during a drag. start, pause and
 * getTime use the player without a null check, so they must not run between kill() and the next
 * source setter.
 */
package com.renraria.android3.views;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renraria.android3.R;

import java.io.File;
import java.util.Formatter;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class AudioPlayerView extends FrameLayout {

    /**
     * Created in the constructor and by either source setter when kill() has nulled it.
     */
    private MediaPlayer mediaPlayer;

    private final Context mContext;

    private RemoveAudio mRemoveAudioListener;

    private SeekBar mProgress;
    private TextView mEndTime, mCurrentTime;
    /**
     * Posts and removes updateTimeTask on the thread that built the view; the same instance must
     * be used for both so removal finds the pending task.
     */
    private final Handler mHandler = new Handler();
    /**
     * Buffer behind mFormatter; getTimeString empties it before each format so results don't pile
     * up.
     */
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;
    /**
     * Duration in milliseconds, re-read from the player on each buffering update, tick, seek and
     * display refresh.
     */
    private int endTime;
    private ImageButton mPauseButton;
    private ImageButton mRemoveButton;
    private LinearLayout preventFlash;
    /**
     * True while the user holds the seek bar thumb; refreshes then skip their work so they don't
     * move the thumb under the finger.
     */
    private boolean mDragging;
    private TextView errorText;
    private ImageView brokenAudio;
    private ProgressBar loader;
    private FrameLayout audioFrame;
    /**
     * False when the URI contains files/Music; such sources hide the loader as soon as they are
     * prepared instead of waiting for the first buffering update.
     */
    private boolean fromWeb;
    /**
     * When true, the prepared callback leaves playback stopped; set by startPaused and cleared by
     * start.
     */
    private boolean startPaused;

    public AudioPlayerView(Context context) {
        super(context);
        mContext = context;
        this.initAudioView();
    }

    public AudioPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        this.initAudioView();
    }

    public AudioPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        this.initAudioView();
    }

    /**
     * Parses the string as a URI, so it may be a content, file or network address. setDataSource
     * needs an idle or freshly created player; any exception from it or from prepare lands in the
     * catch below.
     */
    public void setUri (String uri) {
        if (this.mediaPlayer == null) {
            this.mediaPlayer = new MediaPlayer();
        }
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        this.mediaPlayer.setAudioAttributes(audioAttributes);
        fromWeb = !uri.contains("files/Music");
        try {
            this.mediaPlayer.setDataSource(mContext, Uri.parse(uri));

            // Synchronous prepare blocks the calling thread until the source is ready; a failure
            // is logged and switches the view to its error state.
            this.mediaPlayer.prepare();
        } catch (Exception e) {
            // On failure the loader and player frame are hidden and the error text and
            // broken-audio image shown; the player is kept, so kill() can still release it.
            e.printStackTrace();
            loader.setVisibility(View.GONE);
            audioFrame.setVisibility(View.GONE);
            errorText.setVisibility(View.VISIBLE);
            brokenAudio.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Same flow as setUri, but the string is treated as a filesystem path and wrapped into a file
     * URI instead of being parsed.
     */
    public void setUriFromAudioRecording (String uri) {
        if (this.mediaPlayer == null) {
            this.mediaPlayer = new MediaPlayer();
        }
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        this.mediaPlayer.setAudioAttributes(audioAttributes);
        Uri contentUri = Uri.fromFile(new File (uri));
        fromWeb = !uri.contains("files/Music");
        try {
            this.mediaPlayer.setDataSource(mContext, contentUri);

            this.mediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            loader.setVisibility(View.GONE);
            audioFrame.setVisibility(View.GONE);
            errorText.setVisibility(View.VISIBLE);
            brokenAudio.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Order matters: the layout must be inflated before any findViewById, and initMediaControl
     * must run before the listeners below use mProgress and mPauseButton. The loader stays visible
     * until the source is prepared or buffered.
     */
    private void initAudioView() {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.audio_layout, this, true);
        loader = findViewById(R.id.question_video_loader);
        loader.setVisibility(View.VISIBLE);
        preventFlash = findViewById(R.id.prevent_flash);
        LinearLayout mediaBar = findViewById(R.id.media_bar);
        mediaBar.setVisibility(View.VISIBLE);
        audioFrame = findViewById(R.id.audio_frame);
        errorText = findViewById(R.id.audio_error);
        brokenAudio = findViewById(R.id.broken_audio);
        this.initMediaControl();
        if (this.mediaPlayer == null) {
            this.mediaPlayer = new MediaPlayer();
        }
        // The buffering listener is attached only once the player is prepared, so for web sources
        // it is the first buffering report that hides the loader.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                        loader.setVisibility(View.GONE);
                        preventFlash.setVisibility(View.GONE);
                        // Reads through the outer field because the callback parameter shadows it.
                        endTime = AudioPlayerView.this.mediaPlayer.getDuration();
                        // seek bar max is 1000, buffering is reported in percent
                        mProgress.setSecondaryProgress(percent * 10);
                    }
                });
                if (!fromWeb) {
                    loader.setVisibility(View.GONE);
                    preventFlash.setVisibility(View.GONE);
                }
                // Playback begins here unless startPaused was requested; the ticker, button icon
                // and full display are refreshed either way.
                if (startPaused == false) {
                    AudioPlayerView.this.mediaPlayer.start();
                }
                updateProgressBar();
                updatePausePlay();
                show();
            }
        });

        // Returning true marks the error handled, so MediaPlayer does not also call the completion
        // listener.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                errorText.setVisibility(View.VISIBLE);
                audioFrame.setVisibility(View.GONE);
                errorText.setVisibility(View.VISIBLE);
                brokenAudio.setVisibility(View.VISIBLE);
                return true;
            }
        });
        // Only the icon changes at the end; the ticker keeps reposting and the bar stays where it
        // last was.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mPauseButton.setImageResource(R.drawable.ic_media_play);
            }
        });
    }

    /**
     * Looks up the controls inside the inflated layout; with a maximum of 1000 each seek bar step
     * is a tenth of a percent of the track.
     */
    private void initMediaControl() {
        mProgress = findViewById(R.id.mediacontroller_progress);
        if (mProgress != null) {
            mProgress.setIndeterminate(false);
            mProgress.setMax(1000);
            mProgress.setOnSeekBarChangeListener(mSeekListener);
        }
        mPauseButton = findViewById(R.id.pause);
        if (mPauseButton != null) {
            mPauseButton.requestFocus();
            mPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pauseOrResume();
                }
            });
        }
        // The fullscreen control is never shown, and the remove button stays hidden until
        // showRemoveButton is called.
        ImageButton fullscreen = findViewById(R.id.fullscreen);
        fullscreen.setVisibility(GONE);
        mRemoveButton = findViewById(R.id.q_remove_audio_button);
        mRemoveButton.setVisibility(GONE);
        if (mRemoveButton != null) {
            mRemoveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removal is left to the registered listener; without one the click does
                    // nothing.
                    if (mRemoveAudioListener != null) mRemoveAudioListener.removePlayer();
                }
            });
        }
        mEndTime = findViewById(R.id.time);
        mCurrentTime = findViewById(R.id.time_current);
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
    }

    /**
     * Seeks to currentTime in milliseconds, then plays; clearing startPaused makes a later
     * prepared callback start playback too.
     */
    public void start(int currentTime) {
        startPaused = false;
        mediaPlayer.seekTo(currentTime);
        mediaPlayer.start();
    }

    /**
     * Stops the ticker along with playback so the bar freezes at the paused position.
     */
    public void pause() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        mHandler.removeCallbacks(updateTimeTask);
        updatePausePlay();
    }

    /**
     * Only sets the flag read by the prepared callback, so it takes effect only if called before
     * preparation finishes.
     */
    public void startPaused(int currentTime) {
        startPaused = true;
    }

    /**
     * Refreshes the icon, total time, bar and elapsed time from the player without changing
     * playback, and does nothing while dragging. Example: 45,000 ms into a 180,000 ms track gives
     * progress 250 and labels 00:45 and 03:00.
     */
    public void reset() {
        this.updatePausePlay();
        if (!mDragging) {
            if (mediaPlayer != null) {
                int position = mediaPlayer.getCurrentPosition();
                endTime = mediaPlayer.getDuration();
                if (mEndTime != null) mEndTime.setText(getTimeString(endTime));
                if (mProgress != null) {
                    if (endTime > 0) {
                        // Multiplies as long because position times 1000 overflows int past about
                        // 35.8 minutes.
                        mProgress.setProgress((int) (position * 1000L / endTime));
                    }
                }
                if (mCurrentTime != null) mCurrentTime.setText(getTimeString(position));
            }
        }
    }

    /**
     * Stop and release free the native player; nulling it makes the ticker and null-checked
     * methods treat it as gone, and removing the callback ends the one-second chain.
     */
    public void kill() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            this.mediaPlayer = null;
        }
        if (mHandler != null) mHandler.removeCallbacks(updateTimeTask);
    }

    public int getTime() {
        return mediaPlayer.getCurrentPosition();
    }

    public void showRemoveButton() {
        if (mRemoveButton != null) mRemoveButton.setVisibility(VISIBLE);
    }

    /**
     * Removing first keeps at most one tick chain pending however often this is called; the first
     * tick runs one second later.
     */
    private void updateProgressBar() {
        mHandler.removeCallbacks(updateTimeTask);
        mHandler.postDelayed(updateTimeTask,1000);
    }

    /**
     * Full refresh including the total time label, used after preparation and after a drag ends.
     */
    private void show() {
        setProgress();
        if (mPauseButton != null) {
            mPauseButton.requestFocus();
        }
        updatePausePlay();
    }

    /**
     * Each tick updates the bar and elapsed label, then reposts itself one second later; the chain
     * ends when a tick finds a drag in progress or no player, since it then does not repost.
     */
    private final Runnable updateTimeTask = new Runnable() {
        @Override
        public void run() {
            if (!mDragging && mediaPlayer != null) {
                int position = mediaPlayer.getCurrentPosition();
                endTime = mediaPlayer.getDuration();
                if (mProgress != null && endTime > 0) {
                    long pos = 1000L * position / endTime;
                    mProgress.setProgress((int) pos);
                }
                if (mCurrentTime != null) {
                    mCurrentTime.setText(getTimeString(position));
                }
                mHandler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Same mapping as the ticker, plus the total time label; returns unchanged while dragging or
     * after kill().
     */
    private void setProgress() {
        if (mediaPlayer == null || mDragging) {
            return;
        }
        int position = mediaPlayer.getCurrentPosition();
        endTime = mediaPlayer.getDuration();
        if (mProgress != null && endTime > 0) {
            long pos = 1000L * position / +endTime;
            mProgress.setProgress((int) pos);
        }
        if (mEndTime != null) mEndTime.setText(getTimeString(endTime));
        if (mCurrentTime != null) mCurrentTime.setText(getTimeString(position));
    }

    /**
     * Splits milliseconds into parts and shows hours only when nonzero: 65,000 ms gives 01:05,
     * while 3,725,000 ms is 3725 s, giving 1:02:05.
     */
    private String getTimeString(int timeMs) {
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // Formatter appends to this shared builder, so it is emptied before each use.
        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * Toggles playback from the button; the ticker is stopped on pause and restarted on resume.
     */
    private void pauseOrResume() {
        if (mediaPlayer == null) {
            return;
        }

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            mHandler.removeCallbacks(updateTimeTask);
        } else {
            mediaPlayer.start();
            updateProgressBar();
        }
        updatePausePlay();
    }

    /**
     * The icon shows the available action: pause while playing, play otherwise.
     */
    private void updatePausePlay() {
        if (mPauseButton == null || mediaPlayer == null) return;

        if (mediaPlayer.isPlaying()) {
            mPauseButton.setImageResource(R.drawable.ic_media_pause);
        } else {
            mPauseButton.setImageResource(R.drawable.ic_media_play);
        }
    }


    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {

        // Stops ticks so they don't fight the user for the thumb.
        public void onStartTrackingTouch(SeekBar bar) {
            mDragging = true;
            mHandler.removeCallbacks(updateTimeTask);
        }

        // Only user moves seek; setProgress calls from the ticker arrive with fromuser false and
        // return here. Example: progress 250 on a 180,000 ms track seeks to 45,000 ms and shows
        // 00:45.
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (!fromuser || mediaPlayer == null) {
                return;
            }
            endTime = mediaPlayer.getDuration();
            // Long arithmetic keeps duration times progress from overflowing int.
            long newposition = ((long) endTime * progress) / 1000L;
            mediaPlayer.seekTo((int) newposition);
            if (mCurrentTime != null) mCurrentTime.setText(getTimeString((int) newposition));
        }

        // Restarts the ticker and redraws everything from the player's actual position.
        public void onStopTrackingTouch(SeekBar bar) {
            mDragging = false;
            mHandler.removeCallbacks(updateTimeTask);
            updateProgressBar();
            updatePausePlay();
            show();
        }
    };

    public void setEventListener (RemoveAudio removeAudioListener) {
        this.mRemoveAudioListener = removeAudioListener;
    }

    /**
     * Implemented by the host to drop this player when the remove button is clicked.
     */
    public interface RemoveAudio {
        void removePlayer();
    }
}
