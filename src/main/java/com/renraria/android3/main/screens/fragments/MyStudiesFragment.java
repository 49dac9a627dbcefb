/*
 * Shows the participant's enrolled studies in a list, keeps that list in step with the local
 * StudyMemory store and the server, and sends taps, notification launches and returned activity
 * results on to study, survey or enrollment screens. onCreate builds the adapter from stored
 * studies and creates a trigger receiver. onCreateView attaches the list and starts a server
 * refresh. onResume registers the receiver (onPause unregisters it), handles a pending
 * notification intent and, after the first resume, rebuilds the list and refreshes again. A
 * refresh stores the returned studies, enqueues background workers and reads version headers; on
 * any failure it reschedules triggers instead. Prompts for exact alarms, location, microphone and
 * camera depend on flags of the enrolled studies.
 */
package com.renraria.android3.main.screens.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.renraria.android3.RenraRiaListFragment;
import com.renraria.android3.R;
import com.renraria.android3.TriggerAdminService;
import com.renraria.android3.adapters.MyStudiesListAdapter;
import com.renraria.android3.main.screens.MainActivity;
import com.renraria.android3.service.UploadSensorsDataWorker;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.service.objects.upstream.StudyListObject;
import com.renraria.android3.survey.screens.AvailStudyInfoActivity;
import com.renraria.android3.survey.screens.MyStudyInfoActivity;
import com.renraria.android3.utilities.ParticipantActionWorker;
import com.renraria.android3.utilities.RefreshStatus;
import com.renraria.android3.utilities.StudyMemory;
import com.renraria.android3.utilities.TriggerMemory;

import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyStudiesFragment extends RenraRiaListFragment implements MyStudiesListAdapter.StudyClickListener {

    /**
     * Makes the location explanation dialog appear at most once per fragment instance; nothing
     * sets it back to false.
     */
    private boolean dialogShown = false;
    /**
     * Makes the exact-alarm settings screen open at most once per fragment instance, even though
     * checkPermissions runs on many resumes.
     */
    private boolean alarmSettingsShown = false;

    /**
     * Request codes for startActivityForResult. Result code 3 in onActivityResult uses them to
     * choose between reopening a study and reopening a survey. NO_REQUEST_CODE, used for plain
     * list taps, matches neither branch there.
     */
    private class ActivityRequest {
        static final int NO_REQUEST_CODE = 0;
        static final int STUDY_LAUNCH_REQUEST_CODE = 1;
        static final int SURVEY_LAUNCH_REQUEST_CODE = 2;
    }

    private static final String TAG = MyStudiesFragment.class.getSimpleName();
    /**
     * 18 hours in milliseconds: 1000 * 60 * 60 * 18 = 64,800,000. This is how long a newly seen
     * app version must wait before the update dialog is shown.
     */
    private static final long EIGHTEEN_HOURS = 1000l * 60 * 60 * 18;

    /**
     * Reloaded from StudyMemory on every rebuild. Each new adapter is handed the same list object
     * that is held here.
     */
    private List<StudyListObject> myStudies;
    private MyStudiesListAdapter studiesAdapter;
    private TriggerMemory triggerMemory;
    private StudyMemory studyMemory;
    private BroadcastReceiver triggeredReceiver;

    private View notEnrolledView;
    private ListView myStudiesList;
    private Button locationServicesBanner;
    private Button newStudyNotification;
    private Context mContext;
    /**
     * Set in onCreate so the first onResume skips the reload. onCreateView has already attached
     * the adapter and started a refresh by then.
     */
    private boolean initial = false;
    private static final int MY_PERMISSIONS_REQUEST_VIDEO = 97;
    private static final int MY_PERMISSIONS_REQUEST_AUDIO = 98;
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;

    @Override
    public void onCreate(Bundle saveInstanceState){
        super.onCreate(saveInstanceState);
        // Kept so the network callbacks can reach the activity and cast it to MainActivity after
        // the request returns.
        mContext = getActivity();
        studyMemory = StudyMemory.getInstance(getActivity());
        triggerMemory = TriggerMemory.getInstance(getActivity());
        myStudies = studyMemory.getMyStudies();

        // Built before any view exists. onCreateView attaches it to the ListView.
        studiesAdapter = new MyStudiesListAdapter(getActivity(), myStudies, triggerMemory.activeTriggerMap,this);
        initial = true;
        // Runs before the view is inflated. This is possible because the permission checks only
        // request permissions or open screens and touch no views.
        checkPermissions();


        // Created once here. It is registered and unregistered in onResume and onPause, so it only
        // reacts while the fragment is in the foreground.
        triggeredReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "My Studies Frag receiving " + intent.getAction());
                switch(intent.getAction()) {
                    // A trigger update only refreshes the new-study banner here. The list rebuild
                    // after the switch covers the rest.
                    case "MWTriggersHaveUpdated":
                        notifyIfUnviewedStudiesAreAvailable();
                        break;
                    case "MW_notifyTriggerReminding":
                    case "MW_notifyTriggerFiring":
                        // An unknown study id gives a null lookup, so no toast is shown. An
                        // ordered broadcast is still consumed in that case.
                        String studyId = intent.getStringExtra("MW_StudyIdKey");
                        StudyListObject studyListObject = studyMemory.getMyStudyById(studyId);
                        if (studyListObject != null) {
                            int resId = R.string.new_survey;
                            // A firing trigger uses the new-survey text and a reminder uses the
                            // reminder text. Both are formatted with the study title.
                            if (!intent.getAction().equals("MW_notifyTriggerFiring")) {
                                resId = R.string.reminder_toast;
                            }
                            String messageBody = String.format(getString(resId),studyListObject.title);
                            toaster.mwToast(messageBody,
                                    Toast.LENGTH_SHORT, 4);
                        }
                        // abortBroadcast is only allowed on ordered broadcasts. Aborting here, at
                        // filter priority 2, keeps lower-priority receivers of the same broadcast
                        // from getting it.
                        if (isOrderedBroadcast()) {
                            abortBroadcast();
                        }
                        break;
                }
                // Rebuilds the list for each of the three registered actions, whichever branch
                // ran.
                updateListView();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
        View view = inflater.inflate(R.layout.main_my_studies, container, false);

        notEnrolledView = view.findViewById(R.id.not_enrolled_views);

        // find listView and set member variable
        myStudiesList = view.findViewById(android.R.id.list);

        // Attaches the adapter that onCreate built from the stored studies.
        myStudiesList.setAdapter(studiesAdapter);

        locationServicesBanner = view.findViewById(R.id.survey_location_service_button);
        // Opens the system location settings so the user can turn location services on.
        locationServicesBanner.setOnClickListener((v) -> {
                startActivity(new Intent (Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            });

        // Sends MainActivity to navigation index 2, the same target the new-study banner uses.
        Button availStudyBtn = view.findViewById(R.id.btn_available_studies);
        availStudyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).selectItem(2);
            }
        });

        // ListView empty state
        handleEmpty();
        Log.d(TAG, "On Create View");
        // Passes true so a failed first load shows a toast. Later refreshes from onResume pass
        // false and fail silently.
        refreshMyStudies(true);

        // Must be assigned before notifyIfUnviewedStudiesAreAvailable runs below, because that
        // method sets this button's visibility.
        newStudyNotification = view.findViewById(R.id.new_study_notification);
        newStudyNotification.setOnClickListener((v) -> {
                ((MainActivity)getActivity()).selectItem(2);
            });

        notifyIfUnviewedStudiesAreAvailable();
        return view;
    }

    /**
     * Also called from the receiver on trigger updates, so the banner follows StudyMemory's viewed
     * flags while the screen is up.
     */
    private void notifyIfUnviewedStudiesAreAvailable() {
        if (hasUnviewedAvailableStudies()) {
            newStudyNotification.setVisibility(View.VISIBLE);
        } else {
            newStudyNotification.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true at the first available study whose viewed flag is false. An empty available
     * list gives false.
     */
    private boolean hasUnviewedAvailableStudies() {
        List<StudyListObject> availStudies = studyMemory.getAvailStudies();
        for (StudyListObject studyListObject : availStudies) {
            if (studyListObject.viewed == false) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPause(){
        super.onPause();
        Activity activity = getActivity();
        // Mirrors the registration in onResume. Without it the receiver would stay registered to a
        // paused activity.
        activity.unregisterReceiver(triggeredReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();

        // A notification can launch the activity with action launchSubtasksKey.
        // takeActionFromNotification clears that action, so the intent is handled only once even
        // if the fragment resumes again.
        Intent intent = activity.getIntent();
        String action = intent.getAction();
        if (action != null && action.equals("launchSubtasksKey")) {
            takeActionFromNotification(intent);
        }

        //ONLY RESPOND TO TRIGGERS WHEN ACTIVITY IS FOREGROUND
        IntentFilter filter = new IntentFilter("MWTriggersHaveUpdated");
        filter.addAction("MW_notifyTriggerReminding");
        filter.addAction("MW_notifyTriggerFiring");
        // Priority decides where this receiver sits among receivers of the same ordered broadcast,
        // and so whether abortBroadcast can stop the others.
        filter.setPriority(2);
        activity.registerReceiver(triggeredReceiver, filter);

        // Every resume after the first rebuilds the adapter from StudyMemory, redoes the empty
        // state and refreshes from the server without error toasts.
        if (initial){
            initial = false;
        }else{
            myStudies = studyMemory.getMyStudies();
            studiesAdapter = new MyStudiesListAdapter(getActivity(), myStudies, triggerMemory.activeTriggerMap, this);
            myStudiesList.setAdapter(studiesAdapter);
            studiesAdapter.notifyDataSetChanged();
            // ListView empty state
            handleEmpty();
            Log.d(TAG, "On Resume");
            refreshMyStudies(false);
        }
        // Permission and location checks run only when at least one study is enrolled. myStudies
        // must be non-null here, since size() is called directly.
        if (this.myStudies.size() > 0 ){
            if (studiesRequiresLocationServices()) {
                locationServicesBanner.setVisibility(View.VISIBLE);
                checkLocationPermission();
            } else {
                locationServicesBanner.setVisibility(View.GONE);
            }
            checkPermissions();
        }
    }

    /**
     * The exact-alarm check runs every time. The microphone and camera requests run only when some
     * enrolled study sets needsAudio or needsVideo.
     */
    private void checkPermissions() {
        checkExactAlarmPermission();
        if (studiesRequiresAudio()) {
            checkAudioPermission();
        }
        if (studiesRequiresVideo()) {
            checkVideoPermission();
        }
    }

    /**
     * True as soon as any enrolled study needs audio. An empty list gives false. The video and
     * location checks below follow the same pattern.
     */
    private boolean studiesRequiresAudio() {
        boolean requiresAudio = false;
        for (StudyListObject studyListObject : myStudies) {
            if (studyListObject.needsAudio) {
                requiresAudio = true;
                break;
            }
        }
        return requiresAudio;
    }

    private boolean studiesRequiresVideo() {
        boolean requiresVideo = false;
        for (StudyListObject studyListObject : myStudies) {
            Log.d("VIDEO", "Needs Vide0" + studyListObject.needsVideo);
            if (studyListObject.needsVideo) {
                requiresVideo = true;
                break;
            }
        }
        return requiresVideo;
    }

    private boolean studiesRequiresLocationServices() {
        boolean requiresLoc = false;
        for (StudyListObject studyListObject : myStudies) {
            if (studyListObject.needsLocation) {
                requiresLoc = true;
                break;
            }
        }
        return requiresLoc;
    }

    /**
     * Shows the banner only when both the network and GPS location providers are disabled.
     */
    private void checkLocationServices() {
        final LocationManager manager = (LocationManager) getActivity().getSystemService( Context.LOCATION_SERVICE );
        boolean gps_enabled = manager.isProviderEnabled( LocationManager.GPS_PROVIDER );
        if (!manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) & !gps_enabled){
            locationServicesBanner.setVisibility(View.VISIBLE);
        } else {
            locationServicesBanner.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the explanation dialog only when fine, coarse and background location are all
     * ungranted and the dialog has not been shown before. Tapping OK leads to
     * requestLocationPermissions.
     */
    private void checkLocationPermission() {
        Log.d(TAG, "Check Location Permission");
        if (dialogShown == false &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
            if (dialogShown) {
                return;
            } else {
                // Set before the dialog is built, so repeated calls from onResume and handleEmpty
                // don't stack dialogs.
                dialogShown = true;
            }
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle(R.string.location_required_title)
                    .setMessage(R.string.location_required_message)
                    .setPositiveButton(R.string.okay, (this_dialog, whichButton) -> requestLocationPermissions())
                    .create().show();
        }
    }

    private void requestLocationPermissions() {
        // Background location became a separate runtime permission on Android Q, so it is
        // requested only on Q or later. Older versions get fine and coarse only.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                    MY_PERMISSIONS_REQUEST_LOCATION);
        } else {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    MY_PERMISSIONS_REQUEST_LOCATION);

        }
    }

    private void checkExactAlarmPermission() {
        Log.d("ALARM", "Checking Alarm");
        // canScheduleExactAlarms and the exact-alarm settings action exist from Android S. Below S
        // this check does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            Log.d("ALARM", "Checking Alarm: " + alarmManager.canScheduleExactAlarms());
            if (!alarmManager.canScheduleExactAlarms()) {
                if (alarmSettingsShown) {
                    return;
                }
                alarmSettingsShown = true;
                Log.d("ALARM", "Asking permissions: ");
                // Opens the exact-alarm settings page for this app's package, not a runtime
                // permission dialog. The result isn't read back here, and a later resume checks
                // again.
                startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + mContext.getPackageName())));
            } else {
                Log.d("ALARM", "Already Granted Alarm");
            }
        }
    }

    /**
     * Requests the microphone directly, with no explanation dialog, and only when it is not yet
     * granted.
     */
    private void checkAudioPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    MY_PERMISSIONS_REQUEST_AUDIO);
        }
    }

    /**
     * Same pattern as the audio check, for the camera, with its own request code.
     */
    private void checkVideoPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CAMERA},
                    MY_PERMISSIONS_REQUEST_VIDEO);
        }
    }

    /**
     * A null or empty study list shows the not-enrolled view and hides the list. Otherwise the
     * list is shown and the location banner and prompt follow the studies' needsLocation flags.
     */
    private void handleEmpty(){
        if (this.myStudies == null || this.myStudies.size() == 0){
            notEnrolledView.setVisibility(View.VISIBLE);
            myStudiesList.setVisibility(View.GONE);
        }else{
            notEnrolledView.setVisibility(View.GONE);
            myStudiesList.setVisibility(View.VISIBLE);
            if (studiesRequiresLocationServices()) {
                locationServicesBanner.setVisibility(View.VISIBLE);
                Log.d(TAG, "Not Empty + Check Location Perms");
                checkLocationPermission();
            } else {
                locationServicesBanner.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Replaces the adapter with one built from fresh StudyMemory data. It keeps the scroll
     * position, because setAdapter resets it.
     */
    private void updateListView(){
        studiesAdapter = null;
        myStudies = studyMemory.getMyStudies();
        studiesAdapter = new MyStudiesListAdapter(getActivity(), myStudies, triggerMemory.activeTriggerMap, this);

        // save index and top position
        int index = myStudiesList.getFirstVisiblePosition();
        View v = myStudiesList.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        myStudiesList.setAdapter(studiesAdapter);
        studiesAdapter.notifyDataSetChanged();
        myStudiesList.setSelectionFromTop(index, top);
        handleEmpty();
    }

    /**
     * Marks the refresh as started on the activity, requests the study list asynchronously, and
     * applies the result in the callback, which may run after the fragment has left the screen.
     */
    public void refreshMyStudies(final boolean shouldToast) {
        // getActivity() may be null once the fragment is detached. A null cast stays null, and
        // refreshStart is then skipped.
        final RefreshStatus refreshStatus = (MainActivity) getActivity();
        if (refreshStatus != null) {
            refreshStatus.refreshStart();
        }

        TimeZone tz = TimeZone.getDefault();
        // UTC offset in minutes, including daylight saving at the current instant. For example,
        // UTC+5:30 is 19,800,000 ms / 1000 / 60 = 330, and UTC-5 gives -300.
        String currentTime = String.valueOf(tz.getOffset(System.currentTimeMillis())/1000/60);
        //GO TO SERVER
        Log.d(TAG, "Starting Refresh Enrolled Studies");

        // Sends the device id, access token, platform name, app version string and time-zone
        // offset with the request.
        Call<List<Study>> call = RenraRiaService.getStudies(
                userController.getDeviceId(),
                userController.getAccessToken(),
                "Android",
                "4.10.3",
                currentTime);

        call.enqueue(new Callback<List<Study>>() {
            @Override
            public void onResponse(Call<List<Study>> call, Response<List<Study>> response) {
                if (response.isSuccessful()) {
                    List<Study> studies = response.body();
                    // A non-empty latest_known header starts the delayed new-version notice.
                    if (response.headers().get("latest_known") != null && !response.headers().get("latest_known").isEmpty()) {
                        notifyIfNewVersionAvailable(response.headers().get("latest_known"));
                    }
                    //must_update in headers means user cannot proceed without updating their app.
                    boolean mustUpdate = false;
                    // Any non-empty must_update value locks the app behind the mandatory update
                    // screen and stores the needsUpdate flag.
                    if (response.headers().get("must_update") != null && !response.headers().get("must_update").isEmpty()) {
                        mustUpdate = true;
                        lockRenraRiaForUpdate();
                    }

                    MainActivity activity = (MainActivity) mContext;

                    // If the activity still reports a pending update but this response does not
                    // require one, the stored flag is cleared.
                    if (activity.needsUpdate()) {
                        if (!mustUpdate){
                            setNeedsUpdateSharedPreference(false);
                        }
                    }
                    // Stores the server list locally and uses the returned list for the UI. This
                    // happens before ParticipantActionWorker is enqueued.
                    myStudies = studyMemory.updateLocalMyStudies(studies, mContext);
                    OneTimeWorkRequest participantWorker =
                            new OneTimeWorkRequest.Builder(ParticipantActionWorker.class)
                                    .build();
                    WorkManager.getInstance(mContext)
                            .enqueue(participantWorker);

                    //Update UI only if on screen
                    if (isFragmentUIActive()) {
                        //Stop refresh
                        if (refreshStatus != null){
                            Log.d(TAG,"My Studies Finished Refreshing");
                            refreshStatus.refreshEnd(true);
                        }
                        updateListView();
                    }
                    // Syncs responses after every successful refresh, whether or not the list was
                    // redrawn.
                    activity.syncResponses(true);

                    OneTimeWorkRequest sensorDataWork =
                            new OneTimeWorkRequest.Builder(UploadSensorsDataWorker.class)
                                    .build();
                    WorkManager.getInstance(mContext)
                            .enqueue(sensorDataWork);


                } else { //!response.isSuccessful
                    // Any non-2xx status reschedules triggers from local data. Unique work named
                    // update_triggers with REPLACE cancels a pending run of the same name, so
                    // repeated failures leave only one queued.
                    int statusCode = response.code();
                    WorkManager workManager = WorkManager.getInstance(mContext);
                    Data.Builder dataBuilder = new Data.Builder();
                    dataBuilder.putString("action", "updateTriggerSchedule");
                    OneTimeWorkRequest work =
                            new OneTimeWorkRequest.Builder(TriggerAdminService.class)
                                    .setInputData(dataBuilder.build())
                                    .build();
                    workManager.beginUniqueWork("update_triggers", ExistingWorkPolicy.REPLACE, work).enqueue();
                    if (isFragmentUIActive()) {
                        if (shouldToast) {
                            // The error toast shows the numeric status code and appears only when
                            // the caller asked for toasts.
                            String messageBody = getString(R.string.server_error_code, statusCode);
                            toaster.mwToast(messageBody, Toast.LENGTH_SHORT, 3);
                        }
                        refreshStatus.refreshEnd(false);
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Study>> call, Throwable t) {
                // Network or parsing failures take the same trigger rescheduling path as an
                // unsuccessful status, with a network-error toast instead.
                Log.e("STUDIES","Error",t);
                WorkManager workManager = WorkManager.getInstance(mContext);
                Data.Builder dataBuilder = new Data.Builder();
                dataBuilder.putString("action", "updateTriggerSchedule");
                OneTimeWorkRequest work =
                        new OneTimeWorkRequest.Builder(TriggerAdminService.class)
                                .setInputData(dataBuilder.build())
                                .build();
                workManager.beginUniqueWork("update_triggers", ExistingWorkPolicy.REPLACE, work).enqueue();
                if (isFragmentUIActive()) {
                    if (shouldToast) {
                        toaster.mwToast( getString(R.string.error_network_connection), Toast.LENGTH_SHORT, 3);
                    }
                    refreshStatus.refreshEnd(false);
                }
            }
        });
    }

    /**
     * Delays the update dialog by two steps. The first sighting of a new version is stored with a
     * timestamp, and a later response more than 18 hours after it shows the dialog. For example, a
     * version seen at hour 0 does nothing at hour 11 and launches the dialog at hour 19, then is
     * recorded as notified.
     */
    private void notifyIfNewVersionAvailable(String latestVersion) {
        // Returns at once when the server's version equals the installed versionName.
        if (latestVersion == null || latestVersion.equals(getCurrentVersion())) {
            return;
        }
        MainActivity activity = (MainActivity) mContext;
        boolean changedSharedPreferencesNeeded = false;

        // A version that was already notified, or is already pending, keeps its original timestamp
        // instead of restarting the wait.
        if (!(latestVersion.equals(activity.latestVersionNotified)) && !latestVersion.equals(activity.nextVersionToNotify)) {
            changedSharedPreferencesNeeded = true;
            activity.nextVersionToNotify = latestVersion;
            activity.nextVersionNoticed = System.currentTimeMillis();
        }

        // Clearing nextVersionToNotify means the dialog fires once per pending version.
        if (!activity.nextVersionToNotify.equals("") && activity.nextVersionNoticed < System.currentTimeMillis() - EIGHTEEN_HOURS) {
            changedSharedPreferencesNeeded = true;
            activity.latestVersionNotified = activity.nextVersionToNotify;
            activity.nextVersionToNotify = "";

            launchUpdateDialog();

        }

        // Writes to storage only when a field actually changed.
        if (changedSharedPreferencesNeeded) {
            activity.putLatestVersionNotifiedInSharedPreferences();
        }
    }

    /**
     * Returns the installed versionName, or null if the package lookup throws. A null result never
     * equals a non-null server version, so the notice goes ahead.
     */
    private String getCurrentVersion() {
        String version = null;
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {}
        return version;
    }

    /**
     * Shown only while the fragment UI is active. If the state is already saved, the dialog is
     * dropped, but the version is still recorded as notified.
     */
    private void launchUpdateDialog() {
        UpdateDialogFragment updateFrag = new UpdateDialogFragment();
        if (isFragmentUIActive() && getActivity() != null) {
            try {
                updateFrag.show(getFragmentManager(), "");
            } catch (IllegalStateException e) {
                // state already saved; skip the dialog
            }
        }
    }


    /**
     * Stores the flag before showing the mandatory update screen, so it is in storage by the time
     * that screen appears.
     */
    private void lockRenraRiaForUpdate() {
        setNeedsUpdateSharedPreference(true);
        MainActivity activity = (MainActivity) mContext;
        activity.showMandatoryUpdateScreen();
    }

    /**
     * Uses a preferences file and key that are both named needsUpdate. apply() writes
     * asynchronously.
     */
    private void setNeedsUpdateSharedPreference(boolean needsUpdate) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("needsUpdate", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("needsUpdate", needsUpdate).apply();
    }

    /**
     * Called by the adapter on a row tap. The study opens with NO_REQUEST_CODE.
     */
    @Override
    public void onStudyClicked(String studyId) {
        openStudy(studyId, ActivityRequest.NO_REQUEST_CODE);
    }

    private void openStudy(String studyId, int requestCode) {
        Intent intent = getStudyIntent(studyId);
        startActivityForResult(intent, requestCode);
    }

    /**
     * MyStudyInfoActivity receives the study id under passedStudyID. Other callers add survey and
     * trigger extras to this intent.
     */
    private Intent getStudyIntent(String studyId) {
        Intent intent = new Intent(getActivity(), MyStudyInfoActivity.class);
        intent.putExtra("passedStudyID", studyId);
        return intent;
    }

    /**
     * The whatDoIDo? extra selects the action. A value of 1 opens the study. A value of 2 opens it
     * with the next survey and trigger ids. A missing extra reads as -1 and opens nothing. In
     * every case the action is cleared and the intent is put back, so the next onResume does not
     * repeat it.
     */
    private void takeActionFromNotification(Intent intent) {
        int actionKey = intent.getIntExtra("whatDoIDo?", -1);
        switch(actionKey) {
            case 1:
                String studyId = intent.getStringExtra("studyId");
                openStudy(studyId, ActivityRequest.STUDY_LAUNCH_REQUEST_CODE);
                break;
            case 2:
                String nextStudyId = intent.getStringExtra("studyId");
                Intent studyIntent = getStudyIntent(nextStudyId);
                studyIntent.putExtra("nextSurveyId", intent.getStringExtra("surveyId"));
                studyIntent.putExtra("triggerId", intent.getStringExtra("triggerId"));
                startActivityForResult(studyIntent, ActivityRequest.SURVEY_LAUNCH_REQUEST_CODE);
                break;
        }
        intent.setAction("");
        getActivity().setIntent(intent);
    }

    /**
     * A null result intent is ignored. Result 1 opens the next study and result 2 opens the next
     * survey; for either, a study that is not enrolled leads to the enrollment screen instead.
     * Result 3 retries by the original request code.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data == null) {
            return;
        }

        String nextStudyId = data.getStringExtra("nextStudyId");
        String nextSurveyId = data.getStringExtra("nextSurveyId");
        String lastStudyId = data.getStringExtra("lastStudyId");
        String lastSurveyId = data.getStringExtra("lastSurveyId");
        String activeTriggerJson = data.getStringExtra("activetriggerKey");

        switch (resultCode) {
            case 1:
                if (isEnrolledInStudy(nextStudyId)) {
                    openStudy(nextStudyId, ActivityRequest.STUDY_LAUNCH_REQUEST_CODE);
                } else {
                    promptStudyEnrollment(nextStudyId, lastStudyId, nextSurveyId, lastSurveyId, null, ActivityRequest.STUDY_LAUNCH_REQUEST_CODE);
                }
                break;
            case 2:
                if (isEnrolledInStudy(nextStudyId)) {
                    openSurvey(nextStudyId, lastStudyId, nextSurveyId, lastSurveyId, activeTriggerJson);
                } else {
                    promptStudyEnrollment(nextStudyId, lastStudyId, nextSurveyId, lastSurveyId, activeTriggerJson, ActivityRequest.SURVEY_LAUNCH_REQUEST_CODE);
                }
                break;
            case 3:
                if (requestCode == ActivityRequest.STUDY_LAUNCH_REQUEST_CODE) {
                    openStudy(nextStudyId, ActivityRequest.STUDY_LAUNCH_REQUEST_CODE);
                } else if (requestCode == ActivityRequest.SURVEY_LAUNCH_REQUEST_CODE) {
                    openSurvey(nextStudyId, lastStudyId, nextSurveyId, lastSurveyId, activeTriggerJson);
                }
                break;
        }
    }

    /**
     * Opens the available-study screen with every id. The request code is passed on, so result
     * code 3 after enrollment reopens either the study or the survey.
     */
    private void promptStudyEnrollment(String nextStudyId, String lastStudyId, String nextSurveyId, String lastSurveyId, String activeTriggerJson, int requestCode) {
        Intent intent = new Intent(getActivity(), AvailStudyInfoActivity.class);
        intent.putExtra("nextStudyId", nextStudyId);
        intent.putExtra("nextSurveyId", nextSurveyId);
        intent.putExtra("lastStudyId", lastStudyId);
        intent.putExtra("lastSurveyId" , lastSurveyId);
        intent.putExtra("activetriggerKey", activeTriggerJson);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Linear search of the current list. A null studyId never matches, so it leads to the
     * enrollment prompt.
     */
    private boolean isEnrolledInStudy(String studyId) {
        for (StudyListObject myStudy : myStudies) {
            if (myStudy.studyId.equals(studyId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The triggerId parameter receives the active-trigger JSON and stores it under
     * activetriggerKey, the same key onActivityResult reads back.
     */
    private void openSurvey(String nextStudyId, String lastStudyId, String nextSurveyId, String lastSurveyId, String triggerId) {
        Intent studyIntent = getStudyIntent(nextStudyId);
        studyIntent.putExtra("nextSurveyId", nextSurveyId);
        studyIntent.putExtra("lastSurveyId", lastSurveyId);
        studyIntent.putExtra("lastStudyId", lastStudyId);
        studyIntent.putExtra("activetriggerKey", triggerId);

        startActivityForResult(studyIntent, ActivityRequest.SURVEY_LAUNCH_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
