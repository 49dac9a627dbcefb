/*
 * Presents a survey question answered by recording a video: the record button opens the camera
 * with a time limit and a pre-created output file, the capture result shows that file in an inline
 * ExoPlayerView, and the remove button deletes it. The answer's localAttachPath ties these
 * together: capture sets it before the camera opens, the player and validate read it, and removal
 * or a blank response deletes the file and clears it. getView must run before any method that
 * touches the views, and the constructor registers both result launchers, which the Activity
 * Result API allows only before the fragment is started.
 */
package com.renraria.android3.survey.screens.questionviews;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.renraria.android3.RenraRiaFragment;
import com.renraria.android3.RenraRiaFragmentActivity;
import com.renraria.android3.R;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;
import com.renraria.android3.survey.screens.ExoVideoPlayerActivity;
import com.renraria.android3.views.ExoPlayerView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoQuestion extends BaseInputQuestion implements ExoPlayerView.StartFullScreen {

    //views
    private ImageButton recordBtn;
    private Button diagnosisButton;
    private ImageButton removeBtn;
    private ExoPlayerView videoPlayerView;
    /**
     * File created for the most recent capture request; the capture callback checks it when the
     * camera returns a Uri.
     */
    private File tempFile;
    /**
     * Recording limit in seconds sent as EXTRA_DURATION_LIMIT; getView replaces the default 30
     * only when the question's lengthLimit is positive.
     */
    private int maxTime = 30;
    /**
     * Accumulated debug trace written by debugLog; the diagnosis dialog shows it and can copy it
     * to the clipboard.
     */
    private String logText = "Start Video Question\n";

    /**
     * Fragment that owns both launchers; it also supplies the toaster for the clipboard
     * confirmation.
     */
    private final RenraRiaFragment fragProvider;

    private final ActivityResultLauncher<Intent> videoFullscreenResultLauncher;
    private final ActivityResultLauncher<Intent> videoCaptureResultLauncher;

    public VideoQuestion(Context context, RenraRiaFragment frag) {
        super(context);
        this.fragProvider = frag;

        // On RESULT_OK from the full-screen player, reloads the inline player paused at the start
        // and then resumes it from the returned endTime, or from 0 when none is sent; any other
        // result leaves the inline player untouched.
        videoFullscreenResultLauncher = frag.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if(result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();
                placeVideoFromFilePath();
                long seekToTime = 0;
                // The returned intent may have no extras at all, so the key is checked on the
                // intent itself rather than on its bundle.
                if (data != null && data.hasExtra("endTime")) {
                    seekToTime = data.getLongExtra("endTime", 0);
                }
                if (videoPlayerView.getVisibility() != View.VISIBLE) {
                    videoPlayerView.setVisibility(View.VISIBLE);
                }
                videoPlayerView.start(seekToTime);
            }
        });

        // Handles the camera result. On success the path set in startVideoCapture is kept, or
        // refreshed by findTheVideo when a Uri comes back, and the file is shown; on cancel or
        // failure removeVideo deletes the empty pre-created file and clears the path.
        videoCaptureResultLauncher = frag.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();
                debugLog("result = OK");
                if (data != null && data.getData() != null) {
                    debugLog("Data returned is not null");
                    Uri videoUri = data.getData();
                    debugLog("URI Returned from data is " + videoUri);
                    // The Uri is only logged: findTheVideo checks tempFile and, if it holds any
                    // bytes, sets the path to tempFile.getPath().
                    findTheVideo(videoUri);
                } else {
                    debugLog("Date returned is null, assuming file exists at requested location");
                }
                debugLog("Final local path for video file attached to question is now " + thisAnswer.localAttachPath);
                if (thisAnswer.localAttachPath != null && !thisAnswer.localAttachPath.equals("")) {
                    // A set path whose file is missing makes placeVideoFromFilePath toast
                    // video_not_found and show the record button again.
                    placeVideoFromFilePath();
                } else {
                    debugLog("Path is blank... cannot open the video file");
                    ((RenraRiaFragmentActivity) mContext).toaster.mwToast(R.string.camera_error, Toast.LENGTH_SHORT, 3);
                }
            } else {
                removeVideo();
            }
        });
    }

    /**
     * Appends a timestamped entry to logText and mirrors only the message to logcat under the
     * VIDEO tag. Example: the message Starting camera at 14:03:07.250 adds 14:03:07.250: then the
     * message on its own line, then a blank line. A single S prints milliseconds unpadded, so 7 ms
     * shows as .7.
     */
    private void debugLog(String message) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss'.'S");
        logText += dateFormat.format(new Date());
        logText += ": ";
        logText += "\n";
        logText += message;
        logText += "\n\n";
        Log.d("VIDEO", message);
    }


    @Override
    public View getView() {
        // Inflates a new layout on every call and rebinds the view fields to it, so later calls
        // such as pause act on the most recently returned view.
        View v = View.inflate(mContext, R.layout.question_video, null);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        v.setLayoutParams(lp);

        recordBtn = (ImageButton) v.findViewById(R.id.q_record_video_button);
        videoPlayerView = (ExoPlayerView) v.findViewById(R.id.video_playback);
        removeBtn = (ImageButton) v.findViewById(R.id.q_remove_video);
        diagnosisButton = (Button) v.findViewById(R.id.diagnosis_button);
        // Shown or hidden by showDebugInfo and hideDebugInfo; opens a dialog with the whole
        // logText, whose positive button copies it as plain text.
        diagnosisButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder b = new AlertDialog.Builder(mContext);
                b.setTitle("Debugging info");
                b.setMessage(logText);
                b.setPositiveButton("Copy to clipboard & close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ClipboardManager clipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText("Copied Logs", logText);
                        clipboardManager.setPrimaryClip(clipData);
                        fragProvider.toaster.mwToast("Text copied to clipboard", Toast.LENGTH_SHORT, 4);
                    }
                }).setNegativeButton("Close", null);
                b.show();
            }
        });

        // A zero or negative lengthLimit keeps the current maxTime, 30 seconds unless an earlier
        // call set it.
        if (thisQuestion.lengthLimit > 0) {
            maxTime = thisQuestion.lengthLimit;
        }

        // Restores the player state from an answer recorded before this view was built.
        placeVideoFromFilePath();

        // Routes the player's full-screen request to startFullScreenVideo.
        videoPlayerView.setEventListener(this);

        recordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startVideoCapture();
            }
        });
        removeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removal asks for confirmation first; the cancel button does nothing.
                AlertDialog.Builder b = new AlertDialog.Builder(mContext);
                b.setTitle(R.string.confirm_remove_video);
                b.setPositiveButton(mContext.getString(R.string.remove_video), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeVideo();
                    }
                });
                b.setNegativeButton(mContext.getString(R.string.cancel), null);
                b.show();
            }
        });

        return v;
    }

    //Implement the exoplayerview interface
    @Override
    public void startFullScreenVideo(long progressTime) {
        // Opens the full-screen player with the file path and current position; its result comes
        // back through videoFullscreenResultLauncher.
        Intent videoFullScreen = new Intent(mContext, ExoVideoPlayerActivity.class);
        videoFullScreen.putExtra("videoURI", thisAnswer.localAttachPath);
        videoFullScreen.putExtra("videoTime", progressTime);
        videoFullscreenResultLauncher.launch(videoFullScreen);
    }

    /**
     * Deletes the file at localAttachPath and ignores whether the delete succeeded; it does not
     * clear the path, so callers clear it afterwards.
     */
    private void deleteFile() {
        if (thisAnswer.localAttachPath != null && !thisAnswer.localAttachPath.equals("")) {
            File temp = new File(thisAnswer.localAttachPath);
            temp.delete();
        }
    }

    /**
     * Chooses between two UI states: player and remove button visible when the path names an
     * existing file, otherwise only the record button. A missing file also raises a toast, while
     * an empty or null path does not.
     */
    private void placeVideoFromFilePath() {
        if (thisAnswer.localAttachPath != null && !thisAnswer.localAttachPath.equals("")) {
            debugLog("Attempting to load the video file into the on screen video player");
            //there is an attachment, so find that file
            File f = new File(thisAnswer.localAttachPath);
            if (f.exists()) {
                debugLog("File exists: " + thisAnswer.localAttachPath);
                videoPlayerView.setVisibility(View.VISIBLE);
                videoPlayerView.setUri(thisAnswer.localAttachPath);
                // Loads the video at position 0 without playing it.
                videoPlayerView.startPaused(0);//startTime
                recordBtn.setVisibility(View.GONE);
                removeBtn.setVisibility(View.VISIBLE);
            } else {
                debugLog("File not found...");
                //it's referenced, but doesnt exist.... big mistake
                ((RenraRiaFragmentActivity) mContext).toaster.mwToast(R.string.video_not_found, Toast.LENGTH_SHORT, 3);
                videoPlayerView.setVisibility(View.GONE);
                removeBtn.setVisibility(View.GONE);
                recordBtn.setVisibility(View.VISIBLE);
            }
        } else {
            videoPlayerView.setVisibility(View.GONE);
            removeBtn.setVisibility(View.GONE);
            recordBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the camera intent, creates the output file, points EXTRA_OUTPUT at it through a
     * FileProvider content Uri and launches the camera. When no app can handle the intent or no
     * file is available, nothing launches and the case is only logged.
     */
    private void startVideoCapture() {
        debugLog("Start video capture button pressed");

        Intent videoRequest = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        videoRequest.putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxTime);
        // MediaStore documents 0 as low quality and 1 as high.
        videoRequest.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);

        // Test camera and output destination by ensuring it will resolve
        if (videoRequest.resolveActivity(mContext.getPackageManager()) != null) {

            // Create the destination file
            File destfile = null;
            try {
                destfile = createDestinationFile();
                tempFile = destfile;
                debugLog("Created tempfile at: " + destfile);
            } catch (IOException ex) {
                // Error occurred while creating the File
                debugLog("Execption Met: " + ex.getMessage());
                ex.printStackTrace();
            }

            // Continue only if the File was successfully created
            if (tempFile != null) {
                debugLog("Tempfile not null");
                // The authority must match a FileProvider declared in the manifest, and the file
                // must lie in one of its configured paths, or getUriForFile throws.
                Uri fileUri = FileProvider.getUriForFile(mContext, "com.renraria.android3.fileprovider", tempFile);
                videoRequest.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                //preemptively set current destination variable to abs path of this new file
                thisAnswer.localAttachPath = tempFile.getAbsolutePath();
                if (fileUri != null) {
                    debugLog("Final destination path = " + fileUri.getPath());
                    debugLog("Starting camera");
                    videoCaptureResultLauncher.launch(videoRequest);
                } else {
                    ((RenraRiaFragmentActivity) mContext).toaster.mwToast(R.string.camera_error, Toast.LENGTH_SHORT, 3);
                }
            } else {
                debugLog("Tempfile is null");
            }
        } else {
            debugLog("Unresolved activity");
        }
    }

    /**
     * Creates an empty .mp4 file in the app-specific Pictures directory; createTempFile inserts a
     * generated number after the timestamp-and-_MW prefix, so two captures in the same second
     * still get distinct names. If getExternalFilesDir returns null, createTempFile uses the
     * default temporary-file directory instead.
     */
    private File createDestinationFile() throws IOException {
        // Create a video file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = timeStamp + "_MW";
        File storageDir = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".mp4",         /* suffix */
                storageDir      /* directory */
        );

        return image;
    }

    private void findTheVideo(Uri data) {
        // A zero-length file is ignored, leaving the path set before launch in place.
        if (tempFile.exists() && tempFile.length() > 0) {
            Log.d("VIDEO", "Tempfile FOund and being set to: " + tempFile.getPath());
            Log.d("VIDEO", "Abs Path: " + tempFile.getAbsolutePath());
            thisAnswer.localAttachPath = tempFile.getPath();
        }
    }

    /**
     * Resets the UI to the record state and discards the answer. deleteFile must run before
     * localAttachPath is cleared because it reads that path.
     */
    private void removeVideo() {
        videoPlayerView.setVisibility(View.GONE);
        removeBtn.setVisibility(View.GONE);
        recordBtn.setVisibility(View.VISIBLE);
        deleteFile();
        thisAnswer.localAttachPath = "";
        thisAnswer.stringResponse = "";
    }

    /**
     * Pauses the inline player; getView must have bound it first.
     */
    public void pause() {
        videoPlayerView.pause();
    }

    public void kill() {
        videoPlayerView.kill(); //fully stops and kills the video player, not just pause
    }

    @Override
    public QuestionAnswer getResponse() {
        // Returns the live answer object with only the response type set; path and stringResponse
        // keep whatever capture or removal left.
        thisAnswer.responseType = "stringResponse";
        return thisAnswer;
    }

    @Override
    public QuestionAnswer getBlankResponse() {
        // Deletes any recorded file and clears the path and string response before returning the
        // same answer object.
        thisAnswer.responseType = "stringResponse";
        deleteFile();
        thisAnswer.stringResponse = "";
        thisAnswer.localAttachPath = "";
        return thisAnswer;
    }

    @Override
    public boolean validate() {
        // Three cases on whether a path is set: required and empty fails; optional and empty
        // passes with emptyResponse true; a set path passes and resets emptyResponse to null. The
        // file itself is not checked here.
        if (thisQuestion.required && (thisAnswer.localAttachPath == null || thisAnswer.localAttachPath.equals(""))) {
            return false;
        } else if (!thisQuestion.required && (thisAnswer.localAttachPath == null || thisAnswer.localAttachPath.equals(""))) {
            // the question isn't required and nothing is entered
            thisAnswer.emptyResponse = true;
            return true;
        } else {
            thisAnswer.emptyResponse = null;
            return true;
        }
    }

    @Override
    public String getErrorMessage() {
        // One message serves every failed validation, since the only failing case is a required
        // question with no video.
        return mContext.getResources().getString(R.string.answer_needed);
    }

    public void showDebugInfo() {
        // Like hideDebugInfo, this needs getView to have bound the button.
        diagnosisButton.setVisibility(View.VISIBLE);
    }

    public void hideDebugInfo() {
        diagnosisButton.setVisibility(View.GONE);
    }
}
