/*
 * Stores accelerometer readings in the local database and feeds the upload path.
 * logAccelerometerStamp uses each active study's triggers to decide which study, trigger and
 * geofence sources a reading belongs to. A reading with at least one source is inserted by a
 * background task, which queues an upload job when the insert returns a multiple of 300 and a
 * network is available. A reading with no source is not stored, and a sensor-tracking check is
 * queued instead. Pending rows are read through getAccelerometerToUploadCount and
 * getAccelerometerDataToUpload, both keyed on the last-upload time kept in shared preferences,
 * which setLastUploaded stores and clearOutOldData uses to delete older rows.
 */
package com.renraria.android3.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.renraria.android3.db.Accelerometer;
import com.renraria.android3.db.AppDatabase;
import com.renraria.android3.service.UploadAccelerometerService;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.triggers.GeofenceMarker;
import com.renraria.android3.triggers.Trigger;
import com.renraria.android3.triggers.TriggerGeofence;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@SuppressWarnings("ALL")
/*
    This class creates an abstraction to permit the local storage of accelerometer data for
    subsequent upload to the server. It will ask for the supporting data needed for an associated
    trigger, and stores and uploads this data as seen fits. Particularly that it decides which
    triggers have data worth keeping for the user.
 */
public class AccelerometerMemory {

    private final static String TAG = AccelerometerMemory.class.getSimpleName();

    /**
     * Shared across the process; the first getInstance call creates it and later calls reuse it.
     */
    private static AccelerometerMemory singletonInstance;
    private static final String STAMPS_PREFERENCE_NAME = "accelerometer stamps preference";
    private static final String LAST_UPLOAD_KEY = "lastAccelerometerStampsUploadKey";
    /**
     * Passed to ensureInitialized for every accelerometer trigger before that trigger's active
     * state is read.
     */
    public static final String ACCELEROMETER_SURVEY_ID_KEY ="Accelerometer_Trigger_ID";

    /**
     * Holds only the last-upload time under LAST_UPLOAD_KEY; the constructor opens it with mode 0,
     * which is private mode.
     */
    private final SharedPreferences accelerometerStampPreference;
    private final AppDatabase mDb;

    /**
     * Replaced on every getInstance call, so the background tasks and WorkManager calls use the
     * most recently passed context, while the preferences and database were opened with the first
     * one.
     */
    private Context mContext;

    /**
     * Lazily creates the single instance; later calls keep the existing preferences and database
     * handles and only swap in the new context.
     */
    public static AccelerometerMemory getInstance(@NonNull Context context) {
        if (AccelerometerMemory.singletonInstance == null) {
            AccelerometerMemory.singletonInstance = new AccelerometerMemory(context);
        }
        AccelerometerMemory.singletonInstance.mContext = context;
        return AccelerometerMemory.singletonInstance;
    }

    private AccelerometerMemory(Context context) {
        accelerometerStampPreference = context.getSharedPreferences(STAMPS_PREFERENCE_NAME, 0);
        mDb = AppDatabase.getDatabase(context);
    }

    /**
     * Builds one Accelerometer row from the stamp and attaches a source for each passively active
     * trigger or geofence marker in the given studies. Studies without accelerometer settings are
     * skipped.
     */
    void logAccelerometerStamp(MotionStamp toLog, List<Study> activeStudies) {

        //Calculate the date for 'today' in the devices current time zone.
        Calendar calDate = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1; the result is day/month/year with no zero
        // padding, so the seventh day of the third month reads 7/3/ followed by the year.
        String date = calDate.get(Calendar.DAY_OF_MONTH) + "/" + (calDate.get(Calendar.MONTH) + 1) + "/" + calDate.get(Calendar.YEAR);

        Accelerometer accelerometer = new Accelerometer();
        accelerometer.date = date;
        accelerometer.time = toLog.time;
        accelerometer.timeZoneMinutes = toLog.timeZoneMinutes;
        accelerometer.x = toLog.x;
        accelerometer.y = toLog.y;
        accelerometer.z = toLog.z;

        List<SensorStampSource> sources = new ArrayList<>();
        for (Study study : activeStudies) {
            if (study.accelerometer == null) continue;
            for (Trigger trigger : study.accelerometer.triggers) {
                // Each trigger is initialised for its study on every reading, before
                // passivelyActiveNow is checked.
                trigger.ensureInitialized(mContext, study._id, ACCELEROMETER_SURVEY_ID_KEY, false);
                if(trigger.passivelyActiveNow()) {
                    // A geofence trigger yields one source for each marker where
                    // passivelyActiveNow(trigger.expiry) holds, carrying that marker's id and
                    // activation time; two active markers add two sources.
                    if(trigger instanceof TriggerGeofence) {
                        TriggerGeofence fence = (TriggerGeofence) trigger;
                        for(GeofenceMarker geofenceMarker : fence.geofence.coords) {
                            if(geofenceMarker.passivelyActiveNow(trigger.expiry)) {
                                SensorStampSource source = new SensorStampSource();
                                source.studyId = study._id;
                                source.triggerId = trigger._id;
                                source.geofenceId = geofenceMarker._id;
                                source.timestamp = geofenceMarker.getPassiveActivationTimestamp();
                                source.holdPosition = false;
                                sources.add(source);
                            }
                        }
                    }else {
                        SensorStampSource source = new SensorStampSource();
                        source.studyId = study._id;
                        source.triggerId = trigger._id;
                        source.timestamp = trigger.getPassiveActivationTimestamp();
                        source.holdPosition = false;
                        sources.add(source);
                    }
                }
            }
        }

        // BackgroundLogger writes the row off the calling thread and may also queue an upload.
        if(sources.size() > 0) {
            accelerometer.sources = sources;
            new BackgroundLogger(mContext).execute(accelerometer);
        }else {
            // Unique work named check_all_sensors_tracking with REPLACE, so a new check replaces a
            // pending one instead of queuing beside it.
            WorkManager workManager = WorkManager.getInstance(mContext);
            OneTimeWorkRequest upload = new OneTimeWorkRequest.Builder(SensorTrackingService.class)
                    .build();
            workManager.beginUniqueWork("check_all_sensors_tracking", ExistingWorkPolicy.REPLACE, upload).enqueue();
        }
    }

    /**
     * Deletes rows older than the stored last-upload time; when none is stored, getLastUploaded
     * returns -1 and the cleaner deletes every row.
     */
    public void clearOutOldData() {
        new BackgroundCleaner(mContext, getLastUploaded()).execute();
    }

    /**
     * A stored time above 0 counts only rows after it; the default -1 counts all rows.
     */
    public int getAccelerometerToUploadCount() {
        long lastTime = getLastUploaded();
        if (lastTime > 0) {
            return mDb.accelerometerModel().getAccelerometersAfterTimeCount(lastTime);
        } else {
            return mDb.accelerometerModel().findAllAccelerometersCount();
        }
    }

    /**
     * Returns a query limited to batchSize when totalCount exceeds it, otherwise every pending
     * row; batchSize 500 with totalCount 1200 uses the 500-row limit, while totalCount 300 returns
     * all rows.
     */
    public List<Accelerometer> getAccelerometerDataToUpload(int batchSize, int totalCount) {
        long lastTime = getLastUploaded();
        if (lastTime > 0) { // we have uploaded before
            if(totalCount > batchSize)
                return mDb.accelerometerModel().getAccelerometersAfterTimeWithLimit(batchSize, lastTime);
            else
                return mDb.accelerometerModel().getAccelerometersAfterTime(lastTime);
        } else { // we have never uploaded before
            if(totalCount > batchSize)
                return mDb.accelerometerModel().findAllAccelerometersWithLimit(batchSize);
            else
                return mDb.accelerometerModel().findAllAccelerometers();
        }
    }

    /**
     * Returns -1 when nothing has been stored; the callers treat any value not above 0 as no
     * previous upload.
     */
    long getLastUploaded() {
        return accelerometerStampPreference.getLong(LAST_UPLOAD_KEY, -1L);
    }

    /**
     * apply() makes the value visible to this preferences object at once and writes it to disk
     * asynchronously.
     */
    public void setLastUploaded(long last) {
        accelerometerStampPreference.edit().putLong(LAST_UPLOAD_KEY, last).apply();
    }

    /**
     * Uses the one-argument cleaner, so mLastUploaded stays 0 and every accelerometer row is
     * deleted.
     */
    public void wipeAllAccelerometersForLogout() {
        new BackgroundCleaner(mContext).execute();
    }

    @SuppressWarnings("UnusedDeclaration")
    private static class BackgroundLogger extends AsyncTask<Accelerometer, Void, Void> {
        private final WeakReference<Context> contextRef;
        private BackgroundLogger(Context context) {
            this.contextRef = new WeakReference<Context>(context);
        }
        @Override
        protected Void doInBackground(Accelerometer... accelerometers) {
            Context context = contextRef.get();
            // if context is already terminated then just return the method
            if (context == null) return null;

            Accelerometer accelerometer = accelerometers[0];
            AppDatabase db = AppDatabase.getDatabase(context);
            // The returned long drives the upload check below: with Wi-Fi or another network
            // available, 600 queues an upload because 600 % 300 is 0, while 601 queues nothing.
            long count = db.accelerometerModel().insertAccelerometer(accelerometer);
            Log.d(TAG, accelerometer.time + " Total Number of Accelerometers: " + count + " Network: " + (DeviceVariablesUtils.isWifiAvailable(context) || DeviceVariablesUtils.isNetworkAvailable(context))
                    + " accelerometer size: " + count % 300);
            if ((DeviceVariablesUtils.isWifiAvailable(context) || DeviceVariablesUtils.isNetworkAvailable(context)) && count % 300 == 0) {
                WorkManager workManager = WorkManager.getInstance(context);
                OneTimeWorkRequest upload = new OneTimeWorkRequest.Builder(UploadAccelerometerService.class)
                        .build();
                // REPLACE under the name upload_accelerometers swaps a pending request of that
                // name for this new one.
                workManager.beginUniqueWork("upload_accelerometers", ExistingWorkPolicy.REPLACE, upload).enqueue();
            }
            return null;
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    private static class BackgroundCleaner extends AsyncTask<Void, Void, Void> {
        private final WeakReference<Context> contextRef;
        private long mLastUploaded;
        private BackgroundCleaner(Context context) {
            this.contextRef = new WeakReference<Context>(context);
        }
        private BackgroundCleaner(Context context, long lastUploaded) {
            this.contextRef = new WeakReference<Context>(context);
            this.mLastUploaded = lastUploaded;
        }
        @Override
        protected Void doInBackground(Void... voids) {
            Context context = contextRef.get();

            if (context != null) {
                AppDatabase db = AppDatabase.getDatabase(context);
                // The one-argument constructor leaves mLastUploaded at 0, and clearOutOldData can
                // pass -1; both take the delete-all branch.
                if(mLastUploaded > 0) {
                    int count = db.accelerometerModel().deleteAccelerometerBeforeTime(mLastUploaded);
                    Log.d(TAG, "Deleting " + count + " Logs from before: " + mLastUploaded);
                }else {
                    int count = db.accelerometerModel().deleteAll();
                    Log.d(TAG, "Deleting All Logs " +count);
                }
            }
            return null;
        }
    }
}
