/*
 * Records an audio answer and stores the resulting file path in thisAnswer.localAttachPath. When
 * the question's audioSettings enable raw recording, RecordWavMaster does the recording and
 * returns the path when stopped. Otherwise a MediaRecorder writes to a new timestamped .3gp file.
 * A Handler ticks once a second to show the remaining time and stops the recording when it reaches
 * zero. showMediaPlayer then swaps the record controls for the playback view. pause, resume and
 * kill let the host match the recording state to its lifecycle, and validate treats a non-null
 * mediaRecorder as a recording still in progress.
 */
package com.renraria.android3.survey.screens.questionviews;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renraria.android3.RenraRiaFragmentActivity;
import com.renraria.android3.R;
import com.renraria.android3.service.RecordWavMaster;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;
import com.renraria.android3.views.AudioPlayerView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

public class AudioQuestion extends BaseInputQuestion implements AudioPlayerView.RemoveAudio {

    /**
     * Non-null only between pressing record and the recording ending, because showMediaPlayer and
     * prepare failures both release it and set it to null. validate and pause rely on this.
     */
    private MediaRecorder mediaRecorder;
    /**
     * Created only when raw recording is enabled at the time getView runs; otherwise it stays
     * null.
     */
    private RecordWavMaster mRawRecordMaster;
    private AudioPlayerView audioPlayerView;
    private ImageButton recordBtn;
    private ImageButton stopRecordBtn;
    private TextView countdown;
    private String error;
    /**
     * Recording limit in seconds. The default of 30 applies unless the question sets a positive
     * lengthLimit.
     */
    private int maxTime = 30;
    private int timeRemaining;
    /**
     * The builder is shared by getTimeString and wrapped by mFormatter. It is cleared before each
     * format.
     */
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;

    public AudioQuestion(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        // The layout is inflated without a parent, so its layout params are set here by hand.
        View audioLayout = View.inflate(mContext, R.layout.question_audio, null);
        audioLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        recordBtn = (ImageButton) audioLayout.findViewById(R.id.q_record_audio_button);
        stopRecordBtn = (ImageButton) audioLayout.findViewById(R.id.stop_record_button);
        audioPlayerView = (AudioPlayerView) audioLayout.findViewById(R.id.audio_playback);
        countdown = (TextView) audioLayout.findViewById(R.id.remaining_audio_time);

        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

        audioPlayerView.showRemoveButton();
        audioPlayerView.setEventListener(this);

        // Must run after the views are looked up, because it toggles their visibility.
        placeAudioFromFilePath();

        if (thisQuestion.lengthLimit > 0) {
            maxTime = thisQuestion.lengthLimit;
        }

        timeRemaining = maxTime;

        if (thisQuestion.audioSettings != null && thisQuestion.audioSettings.enableRaw) {
            mRawRecordMaster = new RecordWavMaster(mContext);
        }

        recordBtn.setOnClickListener(view -> {
            // Reset on every press, so a second recording gets the full limit again.
            timeRemaining = maxTime;
            if (thisQuestion.audioSettings != null && thisQuestion.audioSettings.enableRaw) {
                mRawRecordMaster.recordWavStart();
            } else {
                // Also points localAttachPath at the new output file before recording starts.
                resetMediaRecorder();
                try {
                    mediaRecorder.prepare();
                } catch (Exception e) {
                    // If prepare fails, the recorder is released and the method returns early, so
                    // the record button stays visible and no countdown starts.
                    e.printStackTrace();
                    killMediaRecorder();
                    return;
                }

                mediaRecorder.start();
            }
            recordBtn.setVisibility(View.GONE);
            stopRecordBtn.setVisibility(View.VISIBLE);
            countdown.setVisibility(View.VISIBLE);

            // post runs the first tick straight away, so the full time shows at once.
            mHandler.post(updateRecordingCountdown);
        });

        stopRecordBtn.setOnClickListener(view -> {
            // In raw mode the file path only becomes known when recording stops. In MediaRecorder
            // mode it was set when the recorder was reset.
            if (thisQuestion.audioSettings != null && thisQuestion.audioSettings.enableRaw && mRawRecordMaster != null){
                thisAnswer.localAttachPath = mRawRecordMaster.recordWavStop();
            }else{
                mediaRecorder.stop();
            }

            showMediaPlayer();

            audioPlayerView.startPaused(0);
        });

        return audioLayout;
    }

    /**
     * new Handler() binds to the Looper of the thread that constructs this object, so the
     * countdown ticks run on that thread.
     */
    private final Handler mHandler = new Handler();

    private final Runnable updateRecordingCountdown = new Runnable() {
        @Override
        public void run() {
            // With maxTime 30, the ticks show 00:30 down to 00:01. The tick after that finds 0 and
            // stops, about 30 seconds after recording started.
            if (timeRemaining <= 0) {
                countdown.setVisibility(View.GONE);
                stopRecordBtn.setVisibility(View.GONE);

                // mediaRecorder is null in raw mode, so only the compressed recorder is stopped
                // here.
                if (mediaRecorder != null) {
                    mediaRecorder.stop();
                }

                if (thisQuestion.audioSettings != null && thisQuestion.audioSettings.enableRaw && mRawRecordMaster != null){
                    thisAnswer.localAttachPath = mRawRecordMaster.recordWavStop();
                }

                showMediaPlayer();
            } else {
                // Seconds are converted to milliseconds for getTimeString. For example, 75 becomes
                // 75000 and displays as "01:15".
                countdown.setText(String.format(mContext.getString(R.string.time_remaining), getTimeString(timeRemaining * 1000)));
                timeRemaining--;

                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Example: 3725000 ms gives hours 1, minutes 2 and seconds 5, which formats as "1:02:05".
     * Without hours, 75000 ms gives "01:15".
     */
    private String getTimeString(int milliseconds) {
        int seconds = (milliseconds / 1000) % 60;
        int minutes = (milliseconds / (1000 * 60)) % 60;
        int hours = (milliseconds / (1000 * 60 * 60));

        // Formatter appends to the builder, so without clearing it each result would include every
        // earlier string.
        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    private void resetMediaRecorder() {
        // Releases any earlier recorder first, so only one MediaRecorder holds the microphone.
        killMediaRecorder();
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(0);

        File destinationFile = null;
        try {
            destinationFile = createDestinationFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // MediaRecorder needs the source and output format set before the output file and encoder.
        // If the file could not be created, neither is set and localAttachPath keeps its earlier
        // value.
        if (destinationFile != null) {
            thisAnswer.localAttachPath = destinationFile.getAbsolutePath();
            mediaRecorder.setOutputFile(thisAnswer.localAttachPath);

            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        }
    }

    private File createDestinationFile() throws IOException{
        // Timestamped audio file in the app's music directory
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = timeStamp + "_MW";
        File storageDir = (mContext).getExternalFilesDir(
                Environment.DIRECTORY_MUSIC);

        // createTempFile adds a unique part between the prefix and ".3gp", so two recordings made
        // in the same second get different names.
        return File.createTempFile(imageFileName, ".3gp", storageDir);
    }

    /**
     * Clears both the path and stringResponse. It is a no-op when there is no path.
     */
    private void deleteFile(){
        if (thisAnswer.localAttachPath == null || thisAnswer.localAttachPath.equals("")) {
            return;
        }
        File file = new File(thisAnswer.localAttachPath);
        file.delete();
        thisAnswer.localAttachPath = "";
        thisAnswer.stringResponse = "";
    }

    /**
     * Restores the UI from the stored path. With no path it shows the record button. With a path
     * to a missing file it shows a toast and the record button but leaves the path unchanged. With
     * an existing file it shows the player, paused.
     */
    private void placeAudioFromFilePath() {
        if (thisAnswer.localAttachPath == null || thisAnswer.localAttachPath.equals("")) {
            audioPlayerView.setVisibility(View.GONE);
            stopRecordBtn.setVisibility(View.GONE);
            recordBtn.setVisibility(View.VISIBLE);
            return;
        } 

        if(!new File(thisAnswer.localAttachPath).exists()){
            ((RenraRiaFragmentActivity)mContext).toaster.mwToast(R.string.audio_not_found, Toast.LENGTH_SHORT, 3);
            audioPlayerView.setVisibility(View.GONE);
            stopRecordBtn.setVisibility(View.GONE);
            recordBtn.setVisibility(View.VISIBLE);
            return;
        }

        recordBtn.setVisibility(View.GONE);
        showMediaPlayer();
        audioPlayerView.pause();
    }

    /**
     * Ends any recording first: it releases the recorder, stops the countdown ticks and hides the
     * stop button before loading the file into the player.
     */
    private void showMediaPlayer() {
        killMediaRecorder();
        mHandler.removeCallbacks(updateRecordingCountdown);
        countdown.setVisibility(View.GONE);
        stopRecordBtn.setVisibility(View.GONE);
        audioPlayerView.setVisibility(View.VISIBLE);

        audioPlayerView.setUriFromAudioRecording(thisAnswer.localAttachPath);
        audioPlayerView.startPaused(0);
        audioPlayerView.reset();
    }

    private void killMediaRecorder() {
        if (mediaRecorder != null) {
            // reset comes before release, and the field is set to null so later checks see that no
            // recording is running.
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }

        if (mRawRecordMaster != null){
            mRawRecordMaster.releaseRecord();
        }
    }

    /**
     * A MediaRecorder recording that is still running when pause is called is thrown away, and its
     * file is deleted. A raw recording is only released, and its path is not touched.
     */
    public void pause() {
        mHandler.removeCallbacks(updateRecordingCountdown);

        if (audioPlayerView.getVisibility() == View.VISIBLE) {
            audioPlayerView.pause();
        }

        if (stopRecordBtn.getVisibility() == View.VISIBLE){
            stopRecordBtn.setVisibility(View.GONE);
            countdown.setVisibility(View.GONE);
        }

        if (mediaRecorder != null) {
            killMediaRecorder();
            deleteFile();
        }

        if (mRawRecordMaster != null){
            mRawRecordMaster.releaseRecord();
        }
    }

    /**
     * Rebuilds the controls from whatever path survived pause.
     */
    public void resume() {
        placeAudioFromFilePath();
    }

    /**
     * A visible player means the file is a finished answer, so it is kept. Otherwise any file at
     * the path is deleted.
     */
    public void kill() {
        killMediaRecorder();
        if (audioPlayerView.getVisibility() == View.VISIBLE) {
            audioPlayerView.kill();
        } else {
            deleteFile();
        }
    }

    @Override
    public void removePlayer() {

        if(audioPlayerView != null && audioPlayerView.getVisibility() == View.VISIBLE) {
            audioPlayerView.kill();
            audioPlayerView.setVisibility(View.GONE);
        }

        if (mHandler != null) {
            mHandler.removeCallbacks(updateRecordingCountdown);
        }

        recordBtn.setVisibility(View.VISIBLE);
        deleteFile();
        killMediaRecorder();
    }

    @Override
    public QuestionAnswer getResponse() {
        thisAnswer.responseType = "stringResponse";
        return thisAnswer;
    }

    @Override
    public QuestionAnswer getBlankResponse() {
        // Deletes the recording as well, so a blank answer leaves no file behind.
        thisAnswer.responseType = "stringResponse";
        thisAnswer.stringResponse = "";
        deleteFile();
        return thisAnswer;
    }

    @Override
    public boolean validate() {
        // The required check runs first, so a required question with a recording still running
        // reports answer_needed rather than audio_stop_first.
        if(thisQuestion.required && (thisAnswer.localAttachPath == null || thisAnswer.localAttachPath.equals("") || mediaRecorder != null)){
            error = mContext.getResources().getString(R.string.answer_needed);
            return false;
        }

        if (mediaRecorder != null) {
            error = mContext.getResources().getString(R.string.audio_stop_first);
            return false;
        }

        // An optional question with no recording is marked empty. Otherwise emptyResponse is reset
        // to null, clearing any earlier empty marking.
        if (!thisQuestion.required && (thisAnswer.localAttachPath == null || thisAnswer.localAttachPath.equals(""))) {
            thisAnswer.emptyResponse = true;
            return true;
        }

        thisAnswer.emptyResponse = null;

        return true;
    }

    @Override
    public String getErrorMessage() {
        return error;
    }
}
