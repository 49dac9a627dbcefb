/*
 * Keeps step-counter records in the app database, each tagged with the pedometer triggers active
 * when it is logged, and keeps the last upload time in private shared preferences.
 * logPedometerStamp inserts tagged rows on an AsyncTask and queues an upload when the insert
 * result reaches a multiple of 300. Untagged rows are not stored, and a sensor-tracking check is
 * queued instead. The count and batch methods select rows after the stored last-upload time, and
 * clearOutOldData deletes rows before it.
 */
package com.renraria.android3.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.renraria.android3.db.AppDatabase;
import com.renraria.android3.db.StepCounter;
import com.renraria.android3.service.UploadPedometerService;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.triggers.GeofenceMarker;
import com.renraria.android3.triggers.Trigger;
import com.renraria.android3.triggers.TriggerGeofence;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class PedometerMemory
{
    private static final String STAMPS_PREFERENCE_NAME = "pedometer stamps preference";

    private static final String LAST_UPLOAD_KEY = "lastPedometerStampsUploadKey";
    private static final String IS_SCHEDULED_UNREGISTER = "isScheduledUnregister";
    private static final String IS_REGISTERED_PEDO_LISTENER = "isRegisteredToPedometerListener";


    /**
     * Database and preferences come from the first context passed in, while mContext is
     * overwritten on every getInstance call.
     */
    private static PedometerMemory singletonInstance = null;
    private static final String TAG = PedometerMemory.class.getSimpleName();

    private final AppDatabase mDb;
    public static final String PEDOMETER_SURVEY_ID_KEY = "Pedometer_Trigger_ID";

    /**
     * Used for trigger setup, WorkManager and the background tasks; it is whatever context the
     * latest getInstance call supplied.
     */
    private Context mContext;
    private final SharedPreferences pedometerStampPreference;

    public static PedometerMemory getInstance(Context context)
    {
        if (singletonInstance == null) {
            singletonInstance = new PedometerMemory(context);
        }
        singletonInstance.mContext = context;
        return singletonInstance;
    }

    private PedometerMemory(Context context) {
        mDb = AppDatabase.getDatabase(context);
        pedometerStampPreference = context.getSharedPreferences(STAMPS_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    void logPedometerStamp(long stepTime, int stepType, String deviceId, List<Study> studies) {
        Calendar calendar = Calendar.getInstance();
        // Taken from the current clock, not from stepTime, as day/month/year without zero padding;
        // Calendar months are zero-based, hence the +1.
        String stepDate = calendar.get(Calendar.DAY_OF_MONTH) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR);

        StepCounter stampToLog = new StepCounter();
        stampToLog.stepDate = stepDate;
        stampToLog.stepTime = stepTime;
        stampToLog.sessionId = deviceId;
        stampToLog.stepType = stepType;
        // stepTime is stored in both fields; time is also the value BackgroundLogger writes to the
        // log.
        stampToLog.time = stepTime;
        // Offset of the default zone at this moment, daylight saving included, converted from ms
        // to minutes: 19,800,000 ms gives 330, and zones west of UTC give negative values.
        stampToLog.timeZoneMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 / 60;

        List<SensorStampSource> triggerActions = new ArrayList<>();

        // The matching mirrors passive location tagging but uses pedometer triggers and the
        // pedometer key: one source per active marker of a geofence trigger, one per other active
        // trigger.
        for (Study study : studies) {
            if (study.pedometer != null) {
                for (Trigger trigger : study.pedometer.triggers) {

                    trigger.ensureInitialized(mContext, study._id, PEDOMETER_SURVEY_ID_KEY, false);

                    if (trigger.passivelyActiveNow()) {

                        if (trigger instanceof TriggerGeofence) {
                            for (GeofenceMarker marker : ((TriggerGeofence) trigger).geofence.coords) {
                                //It might be true that the trigger has activated, but the marker has (mostly) passed...
                                if (marker.passivelyActiveNow(trigger.expiry)) {
                                    SensorStampSource source = new SensorStampSource();
                                    source.studyId = study._id;
                                    source.triggerId = trigger._id;
                                    source.geofenceId = marker._id;
                                    source.timestamp = marker.getPassiveActivationTimestamp();
                                    source.holdPosition = false;

                                    triggerActions.add(source);
                                }
                            }
                        } else {
                            SensorStampSource source = new SensorStampSource();
                            source.studyId = study._id;
                            source.triggerId = trigger._id;
                            source.timestamp = trigger.getPassiveActivationTimestamp();
                            source.holdPosition = false;

                            triggerActions.add(source);
                        }
                    }
                }
            }
        }

        // sources is set and the row inserted only when at least one trigger matched. Otherwise
        // the step is dropped and unique work "check_all_sensors_tracking" with REPLACE queues a
        // SensorTrackingService run, cancelling any unfinished one of that name.
        if (triggerActions.size() > 0) {
            stampToLog.sources = triggerActions;
            new BackgroundLogger(this.mContext).execute(stampToLog);
        }  else {
            WorkManager workManager = WorkManager.getInstance(mContext);
            OneTimeWorkRequest runSensorsOnceWorkRequest = new OneTimeWorkRequest.Builder(SensorTrackingService.class).build();
            workManager.beginUniqueWork("check_all_sensors_tracking", ExistingWorkPolicy.REPLACE, runSensorsOnceWorkRequest).enqueue();
        }

    }

    /**
     * A stored time of zero or less, including the -1 default, counts every row; otherwise the DAO
     * counts rows after that time.
     */
    public int getStepCountersToUploadCount() {
        final long lastUploadTime = getLastUploaded();
        if (lastUploadTime > 0) {
            return mDb.stepCounterModel().getStepsAfterTimeCount(lastUploadTime);
        } else {
            return mDb.stepCounterModel().findAllStepsCount();
        }
    }


    /**
     * When numberToUpload exceeds MAX_PEDO_STAMPS_TO_UPLOAD, at most that many rows are returned;
     * otherwise all matching rows are. For example, a cap of 300 with 450 pending uses the limited
     * query, and 120 pending uses the unlimited one.
     */
    public List<StepCounter> getPedometerDataToUpload(final int MAX_PEDO_STAMPS_TO_UPLOAD, int numberToUpload) {
        final long lastUpload = getLastUploaded();

        if (lastUpload > 0) {
            if (numberToUpload > MAX_PEDO_STAMPS_TO_UPLOAD) {
                return mDb.stepCounterModel().getStepsAfterTimeWithLimit(MAX_PEDO_STAMPS_TO_UPLOAD, lastUpload);
            } else {
                return mDb.stepCounterModel().getStepsAfterTime(lastUpload);
            }

        } else {
            if (numberToUpload > MAX_PEDO_STAMPS_TO_UPLOAD) {
                return mDb.stepCounterModel().findAllStepsWithLimit(MAX_PEDO_STAMPS_TO_UPLOAD);
            } else {
                return mDb.stepCounterModel().findAllSteps();
            }
        }
    }

    long getLastUploaded() {
        // -1 means no upload time has been saved.
        return pedometerStampPreference.getLong(LAST_UPLOAD_KEY, -1);
    }

    public void setLastUploaded(long lastUpload) {
        SharedPreferences.Editor editor = pedometerStampPreference.edit();
        editor.putLong(LAST_UPLOAD_KEY, lastUpload);
        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        editor.apply();
    }

    public void wipeAllPedometersForLogout() {
        // The one-argument cleaner keeps mLastUploaded at 0, which selects its delete-all branch.
        new BackgroundCleaner(this.mContext).execute();
    }

    public void clearOutOldData() {
        // When no upload has been recorded, getLastUploaded gives -1, which also takes the
        // delete-all branch, so this call then removes every row.
        new BackgroundCleaner(this.mContext, getLastUploaded()).execute();
    }

    private static class BackgroundLogger extends AsyncTask<StepCounter, Void, Void> {
        /**
         * A weak reference, so a pending task does not keep the context alive; if it has been
         * collected, the insert is skipped.
         */
        private final WeakReference<Context> contextRef;

        private BackgroundLogger(Context context) {
            contextRef =  new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(StepCounter... stepCounters) {
            Context context = contextRef.get();
            // Only the first argument is used; logPedometerStamp passes exactly one stamp.
            StepCounter stampToLog = stepCounters[0];
            if(context != null) {
                long numLogs = AppDatabase.getDatabase(context).stepCounterModel().insertStep(stampToLog);
                Log.d(TAG, "" + stampToLog.time + " Total Number of Step Counts: " + numLogs + " Network: " + (DeviceVariablesUtils.isWifiAvailable(context) || DeviceVariablesUtils.isNetworkAvailable(context)) + " upload size: " + numLogs % 300);

                //So long as wifi or a network is available, we can upload every 300 pedometer stamps.
                if((DeviceVariablesUtils.isWifiAvailable(context) || DeviceVariablesUtils.isNetworkAvailable(context)) && numLogs % 300 == 0) {
                    // The insert result is taken as the running count: 600 queues an upload and
                    // 601 does not; unique work "upload_pedometers" with REPLACE keeps a single
                    // queued upload.
                    WorkManager workManager = WorkManager.getInstance(context);
                    OneTimeWorkRequest uploadPedometerWorkRequest = new OneTimeWorkRequest.Builder(UploadPedometerService.class).build();
                    workManager.beginUniqueWork("upload_pedometers", ExistingWorkPolicy.REPLACE, uploadPedometerWorkRequest).enqueue();
                }
            }
            return null;
        }
    }

    private static class BackgroundCleaner extends AsyncTask<Void, Void, Void> {
        /**
         * Stays 0 with the one-argument constructor; a positive value limits deletion to rows
         * before that time.
         */
        private long mLastUploaded;
        private final WeakReference<Context> contextRef;

        private BackgroundCleaner(Context context) {
            contextRef =  new WeakReference<>(context);
        }

        private BackgroundCleaner(Context context, long lastUploaded) {
            contextRef =  new WeakReference<>(context);
            mLastUploaded = lastUploaded;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Context context = contextRef.get();
            if(context != null) {
                AppDatabase db = AppDatabase.getDatabase(context);
                // Any value of zero or less deletes every step row.
                if(mLastUploaded > 0) {
                    int deletedLogs = db.stepCounterModel().deleteStepsBeforeTime(mLastUploaded);
                    Log.d(TAG, "Deleting " + deletedLogs + " Logs from before: " + mLastUploaded);
                } else {
                    int deletedLogs = db.stepCounterModel().deleteAll();
                    Log.d(TAG, "Deleting All Logs " + deletedLogs);
                }
            }
            return null;
        }
    }

}
