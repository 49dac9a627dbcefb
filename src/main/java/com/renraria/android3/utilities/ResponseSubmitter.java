package com.renraria.android3.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.renraria.android3.RenraRiaApplication;
import com.renraria.android3.RenraRiaRestService;
import com.renraria.android3.R;
import com.renraria.android3.TriggerAdminService;
import com.renraria.android3.db.AppDatabase;
import com.renraria.android3.db.PastResponse;
import com.renraria.android3.service.RefreshAllStudiesService;
import com.renraria.android3.service.UploadSensorsDataWorker;
import com.renraria.android3.service.VideoCompressionService;
import com.renraria.android3.service.objects.downstream.response.FileUploadResponse;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.service.objects.downstream.survey.Survey;
import com.renraria.android3.service.objects.downstream.survey.TimeUseSurvey;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;
import com.renraria.android3.service.objects.upstream.Submission.SurveyAnswer;
import com.renraria.android3.triggers.Trigger;
import com.renraria.android3.triggers.TriggerParticipantAction;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles the long-running submission of cached survey responses, including their media attachments.
 * Answers are sorted by the heaviest media they contain (none, image, audio, video); the media of each
 * category is uploaded before the answers of that category are sent.
 */
public class ResponseSubmitter {

    public interface SubmissionInterface{
        void completed();
    }

    private final StudyMemory studyMemory;

    private int currentResponse;
    private int totalResponses;
    private int currentMediaUpload;
    private int totalMediaToUpload;

    private List<SurveyAnswer> noMediaResponses;
    private List<SurveyAnswer> imageResponses;
    private List<SurveyAnswer> audioResponses;
    private List<SurveyAnswer> videoResponses;

    private static ResponseSubmitter singletonInstance;
    private final TriggerMemory triggerMemory;
    private List<QIdPath> localImagesToUpload;
    private List<QIdPath> localAudioToUpload;
    private List<QIdPath> localVideosToUpload;
    
    private List<SurveyAnswer> failedResponses;

    private Context mContext;
    private RenraRiaRestService RenraRiaService;
    private SubmissionInterface submissionInterface;
    private CustomToaster toaster;
    private LoadingOverlay loader;

    private ArrayList<String> videosToCompress;

    private boolean currentlySubmitting = false;
    private boolean dataWarned = false;

    /**
     * Records where one attachment lives and which answer and question index its uploaded URL
     * belongs to. responseMediaLevel selects the answer list to search.
     */
    private static class QIdPath{
        String qId;
        String studyId;
        String surveyId;
        String localPath;
        String responseMediaLevel;
        long answerCreated;
        int questionAnswerIndex;
    }

    //METHODS

    /**
     * Get ResponseSubmitter singleton instance
     * @param context    context to use this in
     * @return           ResponseSubmitter singleton
     */
    public static ResponseSubmitter getInstance(Context context){
        // The context is replaced on every call because doneSubmitting clears it. Callers must go
        // through getInstance before each submission.
        if(singletonInstance == null){
            singletonInstance = new ResponseSubmitter(context);
        }
        singletonInstance.mContext = context;

        return singletonInstance;
    }

    /**
     * Constructor, initializes the study and trigger memories
     * @param ctx
     */
    public ResponseSubmitter(Context ctx){

        this.studyMemory = StudyMemory.getInstance(ctx);
        this.triggerMemory = TriggerMemory.getInstance(ctx);

    }

    /**
     * Clears default state, sets up resources, creates associated array lists for each data type
     */
    private void resetState(){
        localImagesToUpload = new ArrayList<>();
        localAudioToUpload = new ArrayList<>();
        localVideosToUpload = new ArrayList<>();
        dataWarned = false;
        noMediaResponses = new ArrayList<>();
        imageResponses = new ArrayList<>();
        audioResponses = new ArrayList<>();
        videoResponses = new ArrayList<>();
        failedResponses = new ArrayList<>();
        videosToCompress = new ArrayList<>();
        currentResponse = 0;
        currentMediaUpload = 0;
    }

    /**
     * Begins submission cascade chain:
     *    -resetsState
     *    -collect responses
     *    -run through submitting media sequentially
     * If a submission is already running, toasts a notice and rejects this one
     *
     * @param mwService             reference to client
     * @param customToaster         reference customToaster
     * @param lo                    reference to LoadingOverlay
     * @param submissionInterface   interface for processing anything after completion of submission
     *
     */
    public void submitResponses(RenraRiaRestService mwService, CustomToaster customToaster, LoadingOverlay lo, SubmissionInterface submissionInterface){

        // A second request while a run is active is turned away, and its callback is completed at
        // once so the caller is not left waiting.
        if (!currentlySubmitting) {
            resetState();
            currentlySubmitting = true;
            this.loader = lo;

            RenraRiaService = mwService;
            this.submissionInterface = submissionInterface;
            toaster = customToaster;

            // This runs before collectAttachmentsForUpload because the media lists are built from
            // the sorted answer lists.
            totalResponses = prioritizeSubmissions();

            if (loader != null) loader.start(R.string.submitting);

            // A video compression still in progress blocks the whole submission, so that uploads
            // do not read half-written compressed files.
            if (!isMyServiceRunning()) {
                collectAttachmentsForUpload();
                nextSubmitStep();
            } else {
                customToaster.mwToast(R.string.currently_compressing, Toast.LENGTH_SHORT, 4);
                doneSubmitting();
            }
        } else {
            customToaster.mwToast(R.string.already_submitting, Toast.LENGTH_SHORT, 4);
            submissionInterface.completed();
        }
    }

    /**
     * Resets state, interface, and variables - called at end of cascade chain
     */
    private void doneSubmitting(){
        // This ends every path of the chain. It hides the loader, clears the running flag,
        // notifies the caller, and queues the sensor upload and study refresh. Any use of mContext
        // after this point needs getInstance first.
        if (loader != null) loader.end();

        currentlySubmitting = false;

        submissionInterface.completed();

        WorkManager workManager = WorkManager.getInstance(mContext);
        OneTimeWorkRequest sendSensorDataRequest = new OneTimeWorkRequest.Builder(UploadSensorsDataWorker.class)
                .build();
        workManager.enqueue(sendSensorDataRequest);

        workManager.enqueue(OneTimeWorkRequest.from(RefreshAllStudiesService.class));

        mContext = null;
    }

    /**
     * Sorts answers into appropriate lists based on the type of media they contain
     * @return total number of responses pulled from storage (returned to update variable)
     */
    private int prioritizeSubmissions(){

        List<SurveyAnswer> storedAnswers = studyMemory.getCachedResponses();

        //sort submissions per media upload level
        for(SurveyAnswer cached: storedAnswers){
            switch (getAnswerMediaLevel(cached)){
                case 0:
                    noMediaResponses.add(cached);
                    break;
                case 1:
                    imageResponses.add(cached);
                    break;
                case 2:
                    audioResponses.add(cached);
                    break;
                case 3:
                    videoResponses.add(cached);
                    break;
            }
        }

        return storedAnswers.size();
    }
    
    /**
     * Check answer files to sort into appropriate list
     * @param answer the response that we're checking against
     * @return 0 for no files, 1 for images, 2 for audio, 3 for videos
     */
    private int getAnswerMediaLevel(SurveyAnswer answer){
        int mediaLevel = 0;

        //check each for potential file upload
        if(answer.questions != null) {
            for (QuestionAnswer question : answer.questions) {

                // A non-empty stringResponse means the attachment was already uploaded in an
                // earlier run, so that question no longer counts as media.
                if (question != null && question.localAttachPath != null && !question.localAttachPath.equals("") &&
                    (question.stringResponse == null || question.stringResponse.equals(""))) {
                    // Video is the highest level, so the loop stops at the first video. The checks
                    // against lower levels keep a later audio or image from lowering a level that
                    // was already raised.
                    if (isPathVideo(VideoCompressionService.getVideoFromSharedPreference(mContext, question.localAttachPath)) || isPathVideo(question.localAttachPath)) {
                        mediaLevel = 3;
                        break;
                    } else if (mediaLevel < 2 && isPathAudio(question.localAttachPath)) {
                        mediaLevel = 2;
                    } else if (mediaLevel < 1 && isPathImage(question.localAttachPath)) {
                        mediaLevel = 1;
                    }
                }
            }
        }

        return mediaLevel;
    }

    /**
     * Populates each media upload list with the appropriate local paths, totals for UI fraction updates
     */
    private void collectAttachmentsForUpload(){
        for(SurveyAnswer answer : noMediaResponses){
            pullLocalPathsFromStudy(answer, "none");
        }
        for(SurveyAnswer answer : imageResponses){
            pullLocalPathsFromStudy(answer, "image");
        }
        for(SurveyAnswer answer : audioResponses){
            pullLocalPathsFromStudy(answer, "audio");
        }
        for(SurveyAnswer answer : videoResponses){
            pullLocalPathsFromStudy(answer, "video");
        }

        // Counted once per run, so the "x of y" progress total does not shrink as items are
        // removed.
        totalMediaToUpload = localImagesToUpload.size() + localAudioToUpload.size() + localVideosToUpload.size();

    }

    private void compressVideos() {

        WorkManager workManager = WorkManager.getInstance(mContext);
        Data.Builder builder = new Data.Builder();
        builder.putStringArray("videoList", videosToCompress.toArray(new String[0]));
        OneTimeWorkRequest compressionWork = new OneTimeWorkRequest.Builder(VideoCompressionService.class)
                .setInputData(builder.build())
                .build();
        // REPLACE means a newer list of videos replaces any queued compression job with the same
        // unique name.
        workManager.beginUniqueWork("video_compression_service", ExistingWorkPolicy.REPLACE, compressionWork).enqueue();

        toaster.mwToast(R.string.compress_video, Toast.LENGTH_LONG, 4);
        doneSubmitting();
    }

    private void showCellDataBandwidthWarning(){

        final AlertDialog.Builder warnBuilder = new AlertDialog.Builder(mContext);
        warnBuilder.setMessage(R.string.upload_warning);
        warnBuilder.setPositiveButton(mContext.getString(R.string.submit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                nextSubmitStep();
            }
        });
        warnBuilder.setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                toaster.mwToast(R.string.upload_later, Toast.LENGTH_LONG, 4);
                doneSubmitting();
            }
        });

        warnBuilder.show();
    }

    /**
     * Adds the local paths of each associated question attachment in the supplied study to the appropriate type list
     *
     * @param answer the study whose questions we pull from
     * @param responseMediaLevel the media category of the study we were sorted as working on, in order to assign proper lists
     */
    private void pullLocalPathsFromStudy(SurveyAnswer answer, String responseMediaLevel){


        if(answer.questions != null) {
            //check each question for a possible file upload
            for (int i = 0; i < answer.questions.size(); i++) {
                QuestionAnswer question = answer.questions.get(i);
                // Check to see if we need to upload, need a local path and the string result to be null
                if (question != null && question.localAttachPath != null && !question.localAttachPath.equals("") &&
                    (question.stringResponse == null || question.stringResponse.equals(""))) {
                    // Example: localPath needs to be accessible from upload response data
                    QIdPath imagePath = new QIdPath();
                    //set relevant details
                    imagePath.qId = question.id;
                    imagePath.studyId = answer.studyId;
                    imagePath.surveyId = answer.surveyId;
                    imagePath.localPath = question.localAttachPath;
                    imagePath.responseMediaLevel = responseMediaLevel;
                    imagePath.answerCreated = answer.timestamp.created;
                    //store index so the uploaded url can be written back to the right question
                    imagePath.questionAnswerIndex = i;

                    String outputFile = VideoCompressionService.getVideoFromSharedPreference(mContext, question.localAttachPath);
                    Log.d("VideoCompression", "Video File: " + question.localAttachPath);
                    Log.d("VideoCompression", "Path Is Video: " + isPathVideo(question.localAttachPath));
                    Log.d("VideoCompression", "Compressed Path Is Video: " + isPathVideo(outputFile));

                    // The compressed output path is tried first because it can be a video even
                    // when the original path is not recognised as one.
                    if (isPathVideo(outputFile) || isPathVideo(question.localAttachPath)) {
                        localVideosToUpload.add(imagePath);
                        File file = new File(question.localAttachPath);
                        Log.d("VideoCompression", "Compressed: " + outputFile.length() + " File Exists: " + file.exists());
                        //Check for compressed file
                        if (outputFile.length() == 0 && file.exists()) {
                           //Calculate the bit rate of the video
                            long fileSizeKiloBytes = file.length() / 1024;
                            long fileSizeKiloBits = fileSizeKiloBytes * 8;

                            MediaPlayer mp = MediaPlayer.create(mContext, Uri.parse(question.localAttachPath));
                            if (mp != null) {
                                // Getting the duration in whole seconds means clips shorter than
                                // one second come out as 0. Those clips are skipped and never
                                // queued for compression.
                                long duration = mp.getDuration() / 1000; // divide by 1000 to get duration in seconds
                                mp.release();
                                if (duration > 0) {
                                    // This is the average rate in kilobits per second. For
                                    // example, a 10240 KB file is 81920 kbit, and over 40 s that
                                    // gives 2048.
                                    long bitrate = fileSizeKiloBits / duration;

                                    // The compressed-check key is the path without its extension,
                                    // so "/a/clip.mp4" is checked as "/a/clip".
                                    if (!VideoCompressionService.isVideoCompressed(question.localAttachPath.substring(0, question.localAttachPath.lastIndexOf('.')))) {
                                        videosToCompress.add(question.localAttachPath);
                                    } else {
                                        Log.d("VideoCompression", "Video is compressed");
                                    }
                                } else {
                                    Log.e("VideoCompression", "Duration is 0");
                                }
                            } else {
                                Log.d("VideoCompression", "Media Player Failed");
                            }
                        }
                    } else if (isPathAudio(question.localAttachPath)) {
                        localAudioToUpload.add(imagePath);
                    } else if (isPathImage(question.localAttachPath)) {
                        localImagesToUpload.add(imagePath);
                    }
                }
            }
        }
    }

    /**
     * Checks response media level and selects the matching response list
     * @param imagePath reference containing response media level indicator
     */
    private List<SurveyAnswer> getAppropriateAnswerList(QIdPath imagePath){

        // An unknown level gives back an empty list, so no answer matches.
        List<SurveyAnswer> appropriateList = new ArrayList<>();

        switch (imagePath.responseMediaLevel){
            case "none":
                appropriateList = noMediaResponses;
                break;
            case "image":
                appropriateList = imageResponses;
                break;
            case "audio":
                appropriateList = audioResponses;
                break;
            case "video":
                appropriateList = videoResponses;
                break;
        }

        return appropriateList;
    }

    /**
     * Uses the current QIdPath to find the correct question attachment in the questionAnswers list in the correct Study in the correct response list and sets the questionAnswer stringResponse to the newly inserted url
     * @param imagePath reference containing response media level indicator
     * @param urlPath new location of uploaded file attachment
     */
    private void addURLtoResponse(QIdPath imagePath, String urlPath){

        List<SurveyAnswer> appropriateList = getAppropriateAnswerList(imagePath);

        for (SurveyAnswer answer : appropriateList) {

            if (answer.studyId.equals(imagePath.studyId) && answer.surveyId.equals(imagePath.surveyId) && answer.timestamp.created == imagePath.answerCreated) {
                answer.questions.get(imagePath.questionAnswerIndex).stringResponse = urlPath;
            }
        }
    }

    /**
     * Uploads the first image in the image path list and updates the progress message
     * On success removes it from the list and continues with nextSubmitStep()
     */
    private void uploadNextPhoto(){
        // The counter advances before the request is sent, so the progress fraction counts
        // attempts rather than successes.
        final QIdPath imagePath = localImagesToUpload.get(0);
        currentMediaUpload++;

        if (loader != null) loader.setMessage(String.format(mContext.getString(R.string.submitting_media), currentMediaUpload, totalMediaToUpload));

        File f = new File(imagePath.localPath);
        if(f.exists()) {

            final long kbImageSize = f.length()/1024;

            if (isPathImage(imagePath.localPath)) {
                String extension = getLastToken(imagePath.localPath, "\\.");

                if (extension != null) {
                    extension = extension.toLowerCase();
                    // Builds the MIME type from the extension. The jpg extension is mapped so the
                    // type becomes "image/jpeg".
                    if (extension.equals("jpg")) {
                        extension = "jpeg";
                    }
                    RequestBody requestFile = RequestBody.create(f, MediaType.parse("image/" + extension));

                    // MultipartBody.Part is used to send also the actual file name
                    MultipartBody.Part body = MultipartBody.Part.createFormData("file", f.getName(), requestFile);

                    String[] imagePathSplit = imagePath.localPath.split("/");
                    String uploadFileName = imagePathSplit[imagePathSplit.length - 1];

                    // add another part within the multipart request
                    RequestBody fileName = RequestBody.create(uploadFileName, MultipartBody.FORM);
                    Call<FileUploadResponse> pictureUpload = RenraRiaService.uploadPicture(body, fileName);
                    pictureUpload.enqueue(new Callback<FileUploadResponse>() {
                        @Override
                        public void onResponse(Call<FileUploadResponse> call, Response<FileUploadResponse> response) {
                            if (response.isSuccessful()) {
                                FileUploadResponse file = response.body();

                                //remove finished file from pending uploads
                                localImagesToUpload.remove(0);

                                //appends new url to stored questionAnswer
                                addURLtoResponse(imagePath, file.url);

                                //request again until all uploads completed
                                nextSubmitStep();

                            } else {
                                handleMediaUploadRetrofitError(imagePath, "POST(/studies/picture) ( "+ kbImageSize + " KB)");
                            }
                        }

                        @Override
                        public void onFailure(Call<FileUploadResponse> call, Throwable t) {
                            toaster.mwToast(R.string.submit_fail_network, Toast.LENGTH_LONG, 4);
                            doneSubmitting();
                        }
                    });
                } else {
                    nextSubmitStep();
                }

            }
        }else{
            //if it doesn't exist, discard and try next
            localImagesToUpload.remove(0);
            nextSubmitStep();
        }
    }

    /**
     * Uploads the first audio file in the audio path list and updates the progress message
     * On success removes it from the list and continues with nextSubmitStep()
     */
    private void uploadNextAudio(){
        final QIdPath audioPath = localAudioToUpload.get(0);
        currentMediaUpload++;

        if (loader != null) loader.setMessage(String.format(mContext.getString(R.string.submitting_media), currentMediaUpload, totalMediaToUpload));

        File f = new File(audioPath.localPath);
        if(f.exists()) {

            final long kbAudioSize = f.length()/1024;

            if (isPathAudio(audioPath.localPath)) {
                String extension = getLastToken(audioPath.localPath, "\\.");

                if (extension != null) {
                    if (extension != null){
                        extension = extension.toLowerCase();
                    }
                    RequestBody requestFile = RequestBody.create(f, MediaType.parse("audio/" + extension));

                    // MultipartBody.Part is used to send also the actual file name
                    MultipartBody.Part body = MultipartBody.Part.createFormData("file", f.getName(), requestFile);

                    String[] audioPathSplit = audioPath.localPath.split("/");
                    String uploadFileName = audioPathSplit[audioPathSplit.length - 1];

                    // add another part within the multipart request
                    RequestBody fileName = RequestBody.create(uploadFileName, MultipartBody.FORM);
                    Call<FileUploadResponse> audioUpload = RenraRiaService.uploadAudio(body, fileName);
                    audioUpload.enqueue(new Callback<FileUploadResponse>() {
                        @Override
                        public void onResponse(Call<FileUploadResponse> call, Response<FileUploadResponse> response) {
                            if (response.isSuccessful()) {
                                FileUploadResponse file = response.body();

                                //remove finished file from pending uploads
                                localAudioToUpload.remove(0);

                                //appends new url to stored questionAnswer
                                addURLtoResponse(audioPath, file.url);

                                //request again until all uploads completed
                                nextSubmitStep();

                            } else {
                                handleMediaUploadRetrofitError(audioPath, "POST(/upload/av) (with audio " + kbAudioSize + " KB)");
                            }
                        }

                        @Override
                        public void onFailure(Call<FileUploadResponse> call, Throwable t) {
                            toaster.mwToast(R.string.submit_fail_network, Toast.LENGTH_LONG, 4);
                            doneSubmitting();
                        }
                    });
                } else {
                    nextSubmitStep();
                }

            }
        }else{
            //if it doesn't exist, discard and try next
            localAudioToUpload.remove(0);
            nextSubmitStep();
        }
    }


    /**
     * Uploads the compressed version of the first video in the video path list and updates the progress message
     * On success deletes the local video files, removes it from the list and continues with nextSubmitStep()
     */
    private void uploadNextVideo(){
        final QIdPath videoPath = localVideosToUpload.get(0);
        currentMediaUpload++;

        Log.d("VideoCompression", "Uplaoding Video");

        if (loader != null) loader.setMessage(String.format(mContext.getString(R.string.submitting_media), currentMediaUpload, totalMediaToUpload));
        String compressedPath = VideoCompressionService.getVideoFromSharedPreference(mContext, videoPath.localPath);
        // The compressed copy is uploaded. A video that was never compressed (such as one shorter
        // than a second) is uploaded as it was recorded.
        String uploadPath = compressedPath.length() == 0 && new File(videoPath.localPath).exists() ? videoPath.localPath : compressedPath;
        if(uploadPath.length() > 0) {
            File f = new File(uploadPath);
            if(f.exists()) {

                final long kbVideoSize = f.length() / 1024;

                if (isPathVideo(uploadPath)) {
                    String extension = getLastToken(uploadPath, "\\.");

                    if (extension != null) {

                        if (extension != null) {
                            extension = extension.toLowerCase();
                        }
                        RequestBody requestFile = RequestBody.create(f, MediaType.parse("video/" + extension));

                        // MultipartBody.Part is used to send also the actual file name
                        MultipartBody.Part body = MultipartBody.Part.createFormData("file", f.getName(), requestFile);

                        String[] videoPathSplit = uploadPath.split("/");
                        String uploadFileName = videoPathSplit[videoPathSplit.length - 1];

                        // add another part within the multipart request
                        RequestBody fileName = RequestBody.create(uploadFileName, MultipartBody.FORM);
                        Call<FileUploadResponse> videoUpload = RenraRiaService.uploadVideo(body, fileName);
                        videoUpload.enqueue(new Callback<FileUploadResponse>() {
                            @Override
                            public void onResponse(Call<FileUploadResponse> call, Response<FileUploadResponse> response) {
                                if (response.isSuccessful()) {
                                    FileUploadResponse file = response.body();
                                    // After success, both the compressed file and the
                                    // "<name>original.mp4" copy next to the source are deleted.
                                    // Then the URL is recorded and the item is dequeued.
                                    String original = videoPath.localPath.substring(0, videoPath.localPath.lastIndexOf('.')) + "original.mp4";
                                    File uploadedVideo = new File(uploadPath);
                                    uploadedVideo.delete();
                                    File originalFile = new File(original);
                                    originalFile.delete();
                                    addURLtoResponse(videoPath, file.url);
                                    //remove finished file from pending uploads
                                    localVideosToUpload.remove(0);

                                    //request again until all uploads completed
                                    nextSubmitStep();

                                } else {
                                    handleMediaUploadRetrofitError(videoPath, "POST(/upload/av) (with video " + kbVideoSize + " KB)");
                                }
                            }

                            @Override
                            public void onFailure(Call<FileUploadResponse> call, Throwable t) {
                                toaster.mwToast(R.string.submit_fail_network, Toast.LENGTH_LONG, 4);
                                doneSubmitting();
                            }
                        });
                    } else {
                        Log.d("VideoCompression", "No Extension");
                        nextSubmitStep();
                    }
                } else {
                    Log.d("VideoCompression", "Path is not a video");
                    handleMediaUploadRetrofitError(videoPath, "Compressed file is not a video");
                }
            }else{
                //if it doesn't exist, discard and try next
                Log.d("VideoCompression", "File Doesnt Exist");
                localVideosToUpload.remove(0);
                nextSubmitStep();
            }
        }else{
            //if it doesn't exist, discard and try next
            Log.d("VideoCompression", "No compressed File");
            localVideosToUpload.remove(0);
            nextSubmitStep();
        }
    }


    /**
     * Stores a PastResponse when the answer's study, survey or a question is referenced by a
     * participant-action trigger, or when the answer's own trigger is one. Only questions from
     * block triggers fill in the question fields, and the last matching question wins.
     */
    private void checkAndStoreParticipantActionResponses(SurveyAnswer currentSurveyAnswer) {

        List<Study> studyMemoryMyFullStudies = studyMemory.getMyFullStudies();
        PastResponse pastResponse = sanitizeTriggerId(currentSurveyAnswer);
        // search for trigger, check if it is ParticipantAction
        boolean isReferenced = false;

        for(Study study : studyMemoryMyFullStudies) {

            for(Survey block : study.blocks) {

                for(Trigger trigger : block.triggers) {
                    Trigger triggerFromMemory = triggerMemory.getTriggerById(trigger._id);
                    if(triggerFromMemory instanceof TriggerParticipantAction) {

                        if(!isReferenced) {
                            isReferenced = ((TriggerParticipantAction) triggerFromMemory).isIdReferenced(currentSurveyAnswer.studyId);
                        }

                        if(!isReferenced) {
                            isReferenced = ((TriggerParticipantAction) triggerFromMemory).isIdReferenced(currentSurveyAnswer.surveyId);
                        }

                        for(QuestionAnswer qA :  currentSurveyAnswer.questions) {

                            if(((TriggerParticipantAction) triggerFromMemory).isIdReferenced(qA.id)) {
                                pastResponse.questionId = qA.id;
                                pastResponse.stringResponse = qA.stringResponse;
                                pastResponse.numberResponse = qA.numberResponse;
                                pastResponse.numberGroupResponse = qA.numberGroupResponse;
                                pastResponse.questionAnswerTimestamp = qA.timestamp.updated;
                                // the trigger actions read all three skip flags
                                pastResponse.skipped = qA.skipped;
                                pastResponse.timeSkipped = Boolean.TRUE.equals(qA.timeSkipped);
                                pastResponse.conditionSkipped = Boolean.TRUE.equals(qA.conditionSkipped);
                                isReferenced = true;
                            }
                        }
                    } // end if instance of participantTrigger Action
                } // end for loop trigger of survey ( study personal)
            } //end for block loop

            if(study.timeUseSurveys != null) {
                for(TimeUseSurvey timeUseSurvey : study.timeUseSurveys) {
                    for(Trigger timeUseTrigger : timeUseSurvey.triggers){

                        Trigger timeUseFromMemory = triggerMemory.getTriggerById(timeUseTrigger._id);
                        if(timeUseFromMemory instanceof TriggerParticipantAction) {
                            if(!isReferenced) {
                                isReferenced = ((TriggerParticipantAction) timeUseFromMemory).isIdReferenced(currentSurveyAnswer.studyId);
                            }
                            if(!isReferenced) {
                                isReferenced = ((TriggerParticipantAction) timeUseFromMemory).isIdReferenced(currentSurveyAnswer.surveyId);
                            }
                        }

                    } // end timeUseTrigger
                }
            }
        } //end for all studies

        // With no reference found, the answer is still logged when the trigger that fired it is
        // itself a participant action.
        if(!isReferenced) {
            Trigger trigger = triggerMemory.getTriggerById(pastResponse.triggerId);
            if (trigger instanceof TriggerParticipantAction) {
                new BackgroundPastResponseLogger(mContext).execute(pastResponse);
            }
        } else {
            new BackgroundPastResponseLogger(mContext).execute(pastResponse);
        }

    }

    /**
     * Copies the answer's study, trigger, survey, time zone and timestamps into a fresh
     * PastResponse that the trigger search then fills in.
     */
    private PastResponse sanitizeTriggerId(SurveyAnswer currentSurveyAnswer) {

        PastResponse pastResponse = new PastResponse(currentSurveyAnswer.studyId, currentSurveyAnswer.trigger.id);
        pastResponse.surveyId = currentSurveyAnswer.surveyId;
        pastResponse.timeZoneMinutes = currentSurveyAnswer.timeZoneMinutes;
        pastResponse.surveyAnswerTimestamp = currentSurveyAnswer.timestamp.created;
        pastResponse.fireTimestamp = currentSurveyAnswer.trigger.timestamp;
        return pastResponse;
    }

    /**
     * Uploads the first answer of the given list and updates the progress message
     * On success removes it from the cache and continues with nextSubmitStep()
     * @param answerList the module-variable list containing responses
     */
    private void uploadNextAnswer(final List<SurveyAnswer> answerList){

        currentResponse++;

        if (loader != null) loader.setMessage(String.format(mContext.getString(R.string.uploading_responses), currentResponse, totalResponses));

        final SurveyAnswer currentSurveyAnswer = answerList.get(0);
        checkAndStoreParticipantActionResponses(currentSurveyAnswer);
        UserController userController = UserController.getInstance(mContext);

        Call<Void> answerService = RenraRiaService.sendAnswer(userController.getAccessToken(),currentSurveyAnswer.studyId, currentSurveyAnswer);

        answerService.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    //remove form memory if successfully uploaded
                    studyMemory.removeSingleCachedAnswer(answerList.remove(0));

                    //request the remaining submissions
                    nextSubmitStep();
                } else {
                    //not successfully uploaded, handle error
                    handleRetrofitFail(response.code(), answerList.remove(0));
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                toaster.mwToast(R.string.submit_fail_network, Toast.LENGTH_LONG, 4);
                doneSubmitting();
            }
        });

    }

    /**
     * Runs the next step of the chain: plain answers, then images and image answers, then audio and audio answers,
     * then video compression, video uploads and video answers, until all lists are empty
     */
    private void nextSubmitStep(){

        // Each step handles one item and its callback calls back in here, so the run is a chain of
        // single requests. The order matters: a level's media is uploaded before that level's
        // answers, so each answer already carries its uploaded URLs in stringResponse when it is
        // sent.
        Log.d("VideoCompression", "Videos To Upload: " + localVideosToUpload.size());
        Log.d("VideoCompression", "Videos To Compress: " + videosToCompress.size());


        if (noMediaResponses.size() > 0) {
            uploadNextAnswer(noMediaResponses);
        } else if (localImagesToUpload.size() > 0) {
            uploadNextPhoto();
        } else if (imageResponses.size() > 0) {
            uploadNextAnswer(imageResponses);
        } else if (localAudioToUpload.size() > 0) {
            uploadNextAudio();
        } else if (audioResponses.size() > 0) {
            uploadNextAnswer(audioResponses);
        } else if (videosToCompress.size() > 0) {
            compressVideos();
        } else if (localVideosToUpload.size() > 0) {
            // dataWarned is set before the dialog is shown, so the cellular warning appears at
            // most once per run. After the user accepts it, the remaining videos upload without
            // asking again.
            if (dataWarned) {
                uploadNextVideo();
            } else {
                final ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                dataWarned = true;
                if (!mWifi.isConnected()) {
                    showCellDataBandwidthWarning();
                } else {
                    uploadNextVideo();
                }
            }
        } else if (videoResponses.size() > 0) {
            uploadNextAnswer(videoResponses);
        } else {
            //this block runs once all lists are empty
            handleNoMoreAnswersToUpload();
        }
    }

    /**
     * Determines if all submissions were successful and displays toast / prompts user for confirmation if there were failed responses that they aren't deleting
     */
    private void handleNoMoreAnswersToUpload(){
        //success! notify user
        if(failedResponses.size() == 0) {
            toaster.mwToast(R.string.submit_success, Toast.LENGTH_SHORT, 2);
            doneSubmitting();
        }else{
            //alerts the user that there were problems uploading specific responses- gives opportunity to remove them or not
            AlertDialog.Builder failBuilder = new AlertDialog.Builder(mContext);
            failBuilder.setTitle(mContext.getString(R.string.partial_submit_fail_title));
            // The message reports the total count pulled from storage next to the number that
            // failed.
            failBuilder.setMessage(mContext.getString(R.string.partial_submit_fail_message, totalResponses, failedResponses.size()));
            failBuilder.setPositiveButton(Html.fromHtml("<b>" + mContext.getString(R.string.yes) + "</b>"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doneSubmitting();
                }
            });
            failBuilder.setNegativeButton(mContext.getString(R.string.remove_cached), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    AlertDialog.Builder confirmDeleteBuilder = new AlertDialog.Builder(mContext);

                    confirmDeleteBuilder.setTitle(mContext.getString(R.string.confirm_delete_responses, failedResponses.size()));
                    confirmDeleteBuilder.setPositiveButton(mContext.getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // This clears the whole cache. Answers sent successfully were already
                            // removed one by one, so what remains are the failed ones and any not
                            // reached in this run.
                            studyMemory.clearCachedResponses();

                            toaster.mwToast(mContext.getString(R.string.removing_cached, failedResponses.size()), Toast.LENGTH_SHORT, 4);

                            doneSubmitting();

                        }
                    });
                    confirmDeleteBuilder.setNegativeButton(mContext.getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doneSubmitting();
                        }
                    });

                    confirmDeleteBuilder.create().show();
                }
            });

            failBuilder.create().show();
        }
    }

    /**
     * Called when uploading a media file fails, adds the owning answer to the failedResponses and drops its remaining media uploads
     * @param imagePathFailed the QIdPath state variable for the current request, a pointer to the response that should be skipped (using current response media level)
     * @param retrofitErrorDetails more detailed error string regarding the failure
     */
    private void handleMediaUploadRetrofitError(final QIdPath imagePathFailed, final String retrofitErrorDetails){

        List<SurveyAnswer> appropriateList = getAppropriateAnswerList(imagePathFailed);
        long timestamp = imagePathFailed.answerCreated;

        //add the failed answer to the list of failed responses
        for(Iterator<SurveyAnswer> it = appropriateList.iterator(); it.hasNext();){
            SurveyAnswer answer = it.next();
            if(answer.timestamp.created == timestamp) {
                failedResponses.add(answer);
                it.remove();
            }
        }

        for(Iterator<QIdPath> it = localVideosToUpload.iterator(); it.hasNext();){
            QIdPath media = it.next();
            if(media.answerCreated == timestamp) {
                it.remove();
            }
        }

        for(Iterator<QIdPath> it = localAudioToUpload.iterator(); it.hasNext();){
            QIdPath media = it.next();
            if(media.answerCreated == timestamp) {
                it.remove();
            }
        }

        for(Iterator<QIdPath> it = localImagesToUpload.iterator(); it.hasNext();){
            QIdPath media = it.next();
            if(media.answerCreated == timestamp) {
                it.remove();
            }
        }

        nextSubmitStep();

    }

    /**
     * Handles a failed answer upload, either removes the answer from cache and moves on, or stashes it in the failedResponses list to notify the user at the end
     * @param statusCode the status code we got in response to the request
     * @param answer the SurveyAnswer object that we were attempting to send
     */
    private void handleRetrofitFail(int statusCode, SurveyAnswer answer){
        // A 401 drops the answer from the cache instead of keeping it as failed. It is then never
        // retried.
        if(statusCode == 401) {
            //remove from local memory and report as successful since we can't do anything about this error anyway
            studyMemory.removeSingleCachedAnswer(answer);

            nextSubmitStep();
        }else {
            failedResponses.add(answer);
            nextSubmitStep();
        }
    }

    /**
     * Determines if a file is an image based on its path
     * @return true is image, false if anything else, even audio or video
     */
    private boolean isPathImage(String path){

        boolean isImage = false;

        final String extension = getLastToken(path, "\\.");
        if(extension != null) {
            // Only lower- or upper-case forms are accepted. Mixed case such as "Jpg" is not
            // treated as an image.
            if (extension.equals("jpg") || extension.equals("JPG") || extension.equals("jpeg") || extension.equals("JPEG") || extension.equals("png") || extension.equals("PNG") || extension.equals("gif") || extension.equals("GIF")) {
                isImage = true;
            }
        }

        return isImage;
    }

    /**
     * Determines if a file is audio based on its path
     * @return true is audio, false if anything else, even image or video
     */
    private boolean isPathAudio(String path){

        boolean isAudio = false;

        String extension = getLastToken(path, "\\.");
        if(extension != null) {
            // Files with these extensions count as audio only when they carry no video track. Any
            // read error leaves the result false.
            if (extension.equals("3gp") || extension.equals("3GP") || extension.equals("wav") || extension.equals("WAV")) {
                //files with these extensions only count as audio when they carry no video track
                try {
                    MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                    metaRetriever.setDataSource(path);
                    if (metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) == null){
                        isAudio = true;
                    }
                } catch (Exception e) {
                }
            }
        }

        return isAudio;
    }

    /**
     * Determines if a file is a video based on its path
     * @return true is video, false if anything else, even image or audio
     */
    private boolean isPathVideo(String path){

        boolean isVideo = false;

        String extension = getLastToken(path, "\\.");

        // An empty path is rejected before the metadata lookup. Any other path is probed by
        // reading its contents rather than by trusting its extension.
        if(path.length() == 0){
            return false;
        }

        if(extension != null) {
            try {
                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                Log.d("VideoCompression", "Path: " + path);
                metaRetriever.setDataSource(path);
                String hasVideo = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
                if(hasVideo != null){
                    metaRetriever.close();
                    isVideo = true;
                }
            } catch (Exception e) {
                Log.e("VideoCompression", "Error", e);
            }
        }

        return isVideo;
    }

    private boolean isMyServiceRunning() {
        RenraRiaApplication application = (RenraRiaApplication) mContext.getApplicationContext();
        return application.getCompressionStatus();
    }

    /**
     * Holds the context weakly. If the context is gone by the time the task runs, neither the
     * insert nor the schedule update happens.
     */
    private static class BackgroundPastResponseLogger extends AsyncTask<PastResponse, Void, Void> {

        private final WeakReference<Context> contextRef;

        private BackgroundPastResponseLogger(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(PastResponse... pastResponses) {
            Context context = contextRef.get();
            if(context != null) {
                AppDatabase.getDatabase(context).pastResponsesModel().insertPastResponse(pastResponses[0]);

                // Schedule a trigger schedule update
                WorkManager workManager = WorkManager.getInstance(context);
                Data.Builder builder = new Data.Builder();
                builder.putString("action", "updateTriggerSchedule");
                OneTimeWorkRequest updateTriggerRequest = new OneTimeWorkRequest.Builder(TriggerAdminService.class)
                        .setInputData(builder.build())
                        .build();
                // REPLACE keeps only the newest trigger-schedule update queued when several
                // answers are logged close together.
                workManager.beginUniqueWork("update_triggers", ExistingWorkPolicy.REPLACE, updateTriggerRequest).enqueue();
            }
            return null;
        }
    }

    /**
     * Returns the text after the last separator. For example, "/a/b.jpg" gives "jpg", and a path
     * with no dot gives back the whole path. It returns null only when splitting leaves no pieces.
     */
    private static String getLastToken(String value, String separator) {
        String extension = null;
        String[] pieces = value.split(separator);

        if(pieces.length > 0) {
            extension = pieces[pieces.length - 1];
        }

        return extension;
    }
}
