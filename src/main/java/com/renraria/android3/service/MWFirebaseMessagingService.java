/*
 * Receives push messages and, for a logged-in user, turns the message's data payload into
 * background work. The "action" value selects which WorkManager job to enqueue: a single study
 * refresh, a new-study notification plus an available-studies refresh, a refresh of all studies,
 * or a location read. Each job is enqueued as a plain one-time request, so two messages in a row
 * queue two separate runs.
 */
package com.renraria.android3.service;

import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.renraria.android3.utilities.TriggerNotificationManager;
import com.renraria.android3.utilities.UserController;

import java.util.Map;

public class MWFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    private static final int FIRE_NOTIFICATION_ID = 3;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages for a logged-out user are dropped before the payload is read, so no work is
        // scheduled.
        if(!UserController.getInstance(this).isUserLoggedIn()) {
            return;
        }
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            Map<String, String> data = remoteMessage.getData();
            String action = data.get("action");

            // Payloads without an action are ignored, as are actions not listed in the switch,
            // which has no default branch.
            if (action == null) {
                return;
            }
            switch (action) {
                case "refreshStudy":
                    // The study id comes straight from the payload and is null if the key is
                    // absent; it is passed on as the studyIdKey input.
                    startRefreshStudyService(data.get("studyId"));
                    break;
                case "invitedToStudy":
                    // Shows the new-study notification first, then schedules the available-studies
                    // refresh.
                    TriggerNotificationManager.notifyNewStudy(this, data.get("studyName"));
                    startRefreshAvailableStudiesService();
                    break;
                case "refreshALLStudies":
                    startRefreshAllStudiesService();
                    break;
                case "getDeviceLocation":
                    getDeviceLocation();
                    break;
                case "newMessage":
                    // A chat message is handled by refreshing its study, with the same
                    // RefreshStudyService request and studyIdKey input as refreshStudy.
                    updateStudyChatBadge(data.get("studyId"));
                    break;
            }
        }
    }

    private void updateStudyChatBadge(String studyId) {
        // refresh the study with the given studyId
        Log.d(TAG, "Scheduling Refresh Study For StudyId: " + studyId);
        WorkManager workManager = WorkManager.getInstance(this);
        Data.Builder builder = new Data.Builder();
        builder.putString("studyIdKey", studyId);

        OneTimeWorkRequest refreshStudyRequest =
                new OneTimeWorkRequest.Builder(RefreshStudyService.class)
                        .setInputData(builder.build())
                        .build();


        // Not unique work, so several messages for the same study each enqueue their own refresh.
        workManager.enqueue(refreshStudyRequest);
    }

    private void startRefreshStudyService(String studyId) {
        // refresh the study with the given studyId
        Log.d(TAG, "Scheduling Refresh Study For StudyId: " + studyId);
        WorkManager workManager = WorkManager.getInstance(this);
        Data.Builder builder = new Data.Builder();
        builder.putString("studyIdKey", studyId);

        OneTimeWorkRequest refreshStudyRequest =
                new OneTimeWorkRequest.Builder(RefreshStudyService.class)
                        .setInputData(builder.build())
                        .build();


        workManager.enqueue(refreshStudyRequest);

    }

    private void startRefreshAvailableStudiesService() {
        Log.d(TAG, "Scheduling Refresh Available Studies");
        WorkManager workManager = WorkManager.getInstance(this);
        OneTimeWorkRequest refreshAvailableStudiesRequest =
                OneTimeWorkRequest.from(RefreshAvailableStudiesService.class);

        workManager.enqueue(refreshAvailableStudiesRequest);
    }

    private void startRefreshAllStudiesService() {
        Log.d(TAG, "Scheduling Refresh All Studies");
        WorkManager workManager = WorkManager.getInstance(this);
        OneTimeWorkRequest logDeviceLocationRequest =
                OneTimeWorkRequest.from(RefreshAllStudiesService.class);

        workManager.enqueue(logDeviceLocationRequest);

    }

    private void getDeviceLocation() {
        Log.d(TAG, "Getting Latest Location");
        WorkManager workManager = WorkManager.getInstance(this);
        OneTimeWorkRequest logDeviceLocationRequest =
                OneTimeWorkRequest.from(LogDeviceLocation.class);

        // The location is read and stored by LogDeviceLocation when WorkManager runs it, not
        // inside this message callback.
        workManager.enqueue(logDeviceLocationRequest);
    }

}
