/*
 * Keeps linear acceleration readings in the local database only while some active study trigger
 * calls for them, and records on each row which triggers did. logLinearAccelerationStamp builds a
 * LinearAccelerometer row and gathers SensorStampSource entries from each study's linear
 * acceleration triggers. It then either inserts the row in the background or asks WorkManager to
 * re-check which sensors to track. A last-upload time in shared preferences marks the boundary:
 * rows after it are counted and fetched for upload, rows before it are deleted by clearOutOldData,
 * and setLastUploaded moves it.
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
import com.renraria.android3.db.LinearAccelerometer;
import com.renraria.android3.service.UploadLinearAccelerationService;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.triggers.GeofenceMarker;
import com.renraria.android3.triggers.Trigger;
import com.renraria.android3.triggers.TriggerGeofence;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LinearAccelerationMemory {
    private final AppDatabase mDb;
    private final SharedPreferences linearAccelerationStampPreference;
    /**
     * The single shared instance; the database handle and preferences come from the context used
     * on the first call.
     */
    private static LinearAccelerationMemory singletonInstance;
    private Context mContext;

    private static final String LAST_UPLOAD_KEY = "lastLinearAccelerationStampsUploadKey";
    private static final String STAMPS_PREFERENCE_NAME = "linearaccelerationstamps preference";
    public static final String LINEAR_ACCELERATION_SURVEY_ID_KEY = "Linear_Acceleration_Trigger_ID";

    private final static String TAG = "LinearAccelerationMemory";

    /**
     * Built on first use; every call then overwrites mContext, so later background tasks and work
     * requests use the newest caller's context.
     */
    public static LinearAccelerationMemory getInstance(Context ctx) {
        if (singletonInstance == null)
            singletonInstance = new LinearAccelerationMemory(ctx);
        singletonInstance.mContext = ctx;
        return singletonInstance;
    }

    private LinearAccelerationMemory(Context ctx) {
        linearAccelerationStampPreference = ctx.getSharedPreferences(LinearAccelerationMemory.STAMPS_PREFERENCE_NAME, Context.MODE_PRIVATE);
        mDb = AppDatabase.getDatabase(ctx);
    }

    void logLinearAccelerationStamp(MotionStamp linearAccelerationStamp, List<Study> activeStudies) {
        //Calendar is dealing with the person's time zone of the phone itself
        Calendar c = Calendar.getInstance();
        // One is added to the zero-based Calendar.MONTH; fields are day/month/year, unpadded.
        final String date = c.get(Calendar.DAY_OF_MONTH) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR);

        LinearAccelerometer toLog = new LinearAccelerometer();
        toLog.date = date;
        toLog.time = linearAccelerationStamp.time;
        toLog.timeZoneMinutes = linearAccelerationStamp.timeZoneMinutes;
        toLog.x = linearAccelerationStamp.x;
        toLog.y = linearAccelerationStamp.y;
        toLog.z = linearAccelerationStamp.z;

        // Verify that this is within the specified active range of times for that trigger
        List<SensorStampSource> sources = new ArrayList<>();
        // Sources list each study and trigger, and the geofence where relevant, whose passive
        // window is open now; one row carries all of them.
        for (Study study : activeStudies) {
            if (study.linearAcceleration != null) {
                for (Trigger t : study.linearAcceleration.triggers) {
                    // The trigger is set up with the study id and the linear acceleration key
                    // before its active state is checked.
                    t.ensureInitialized(mContext, study._id, LINEAR_ACCELERATION_SURVEY_ID_KEY, false);
                    if (t.passivelyActiveNow()) {
                        if (t instanceof TriggerGeofence) {
                            // Check active geofences one by one
                            for (GeofenceMarker geofence : ((TriggerGeofence)t).geofence.coords) {
                                // Each geofence marker active against the trigger's expiry adds
                                // its own source with its own activation time; a trigger with
                                // three markers, two active, adds two.
                                if (geofence.passivelyActiveNow(t.expiry)) {
                                    SensorStampSource newSource = new SensorStampSource();
                                    newSource.studyId = study._id;
                                    newSource.triggerId = t._id;
                                    newSource.geofenceId = geofence._id;
                                    newSource.timestamp = geofence.getPassiveActivationTimestamp();
                                    newSource.holdPosition = false;
                                    sources.add(newSource);
                                }
                            }
                        } else {
                            // Triggers that are not geofences add exactly one source, using the
                            // trigger's activation time and no geofence id.
                            SensorStampSource newSource = new SensorStampSource();
                            newSource.studyId = study._id;
                            newSource.triggerId = t._id;
                            newSource.timestamp = t.getPassiveActivationTimestamp();
                            newSource.holdPosition = false;
                            sources.add(newSource);
                        }
                    }
                }
            }
        }
        // For example, two studies each with one active timed trigger give two sources, and one
        // row holding both is inserted.
        if (sources.size() > 0) {
            toLog.sources = sources;
            new BackgroundLogger(mContext).execute(toLog);
        } else {
            // Nothing to log this stamp for, so re-check which sensors still need tracking
            WorkManager workManager = WorkManager.getInstance(mContext);

            // When no trigger wants the stamp it is discarded, and the shared unique name with
            // REPLACE collapses repeated checks into the most recent one.
            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(SensorTrackingService.class).build();
            workManager.beginUniqueWork("check_all_sensors_tracking", ExistingWorkPolicy.REPLACE, workRequest).enqueue();
        }
    }

    /**
     * With no upload mark (-1) or a mark of 0, every stored row is treated as pending.
     */
    public int getLinearAccelerationsToUploadCount() {
        long time = getLastUploaded();
        if (time > 0) {
            return mDb.linearAccelerometerModel().getLinearAccelerationAfterTimeCount(time);
        } else {
            return mDb.linearAccelerometerModel().findAllLinearAccelerationCount();
        }
    }

    /**
     * The limit applies only when the pending amount exceeds batchSize; batchSize 200 with 450
     * pending uses the limited query, while 150 pending fetches all rows in one query.
     */
    public List<LinearAccelerometer> getLinearAccelerationDataToUpload(int batchSize, int amountToUpload) {
        long time = getLastUploaded();
        if (time > 0) {
            if (amountToUpload > batchSize) {
                return mDb.linearAccelerometerModel().getLinearAccelerometersAfterTimeWithLimit(batchSize, time);
            } else {
                return mDb.linearAccelerometerModel().getLinearAccelerometersAfterTime(time);
            }
        } else {
            if (amountToUpload > batchSize) {
                return mDb.linearAccelerometerModel().findAllLinearAccelerometersWithLimit(batchSize);
            } else {
                return mDb.linearAccelerometerModel().findAllLinearAccelerometers();
            }
        }
    }


    /**
     * Removes, in the background, rows before the upload mark as read now; if none is stored, the
     * -1 default removes every row.
     */
    public void clearOutOldData() {
        new BackgroundCleaner(mContext, getLastUploaded()).execute();
    }


    /**
     * Inserts one row off the main thread and may queue an upload; the context is held weakly, and
     * if it is gone the row is not inserted.
     */
    private static class BackgroundLogger extends AsyncTask<LinearAccelerometer, Void, Void> {

        private final WeakReference<Context> contextRef;

        private BackgroundLogger(Context ctx) {
            contextRef = new WeakReference<>(ctx);
        }

        @Override
        protected Void doInBackground(LinearAccelerometer... stampGroups) {
            final Context mContext = contextRef.get();
            // Only the first argument is read; the caller always passes a single row.
            LinearAccelerometer stampGroup = stampGroups[0];

            if (mContext != null) {
                AppDatabase mDb = AppDatabase.getDatabase(mContext);
                // The insert's return value is treated as the running total that drives the upload
                // check.
                long total = mDb.linearAccelerometerModel().insertLinearAccelerometer(stampGroup);
                Log.d(TAG, stampGroup.time + " Total Number of Linear Accelerations: " + total + " Network: " + (DeviceVariablesUtils.isWifiAvailable(mContext) || DeviceVariablesUtils.isNetworkAvailable(mContext)) + " upload size: " + (total % 300));

                // Upload after every 300 stamps when a network is available
                if ((DeviceVariablesUtils.isWifiAvailable(mContext) || DeviceVariablesUtils.isNetworkAvailable(mContext)) && total % 300 == 0) {
                    // Runs when that value is divisible by 300 and some network is available, so
                    // 900 queues an upload and 901 does not; REPLACE keeps one pending request
                    // under the name.
                    WorkManager workManager = WorkManager.getInstance(mContext);
                    OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(UploadLinearAccelerationService.class).build();
                    workManager.beginUniqueWork("upload_linear_accelerations", ExistingWorkPolicy.REPLACE, workRequest).enqueue();
                }
            }
            return null;
        }
    }

    /**
     * Deletes stored linear acceleration rows in the background, partially or fully depending on
     * the cutoff.
     */
    private static class BackgroundCleaner extends AsyncTask<Void, Void, Void> {

        /**
         * Left at 0 by the one-argument constructor, which leads to a full delete.
         */
        private long mLastUploaded;
        private final WeakReference<Context> contextRef;

        private BackgroundCleaner(Context ctx) {
            contextRef = new WeakReference<>(ctx);
        }

        private BackgroundCleaner(Context ctx, long lastUploaded) {
            contextRef = new WeakReference<>(ctx);
            mLastUploaded = lastUploaded;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            final Context mContext = contextRef.get();
            if (mContext != null) {
                AppDatabase db = AppDatabase.getDatabase(mContext);
                // A positive cutoff deletes only older rows; 0 or -1 deletes all.
                if (mLastUploaded > 0) {
                    int delete = db.linearAccelerometerModel().deleteLinearAccelerometerBeforeTime(mLastUploaded);
                    Log.d(TAG, "Deleting " + delete + " Logs from before: " + mLastUploaded);
                } else {
                    int delete = db.linearAccelerometerModel().deleteAll();
                    Log.d(TAG, "Deleting All Logs " + delete);
                }
            }

            return null;
        }
    }

    /**
     * Yields -1 when no upload mark has been saved.
     */
    long getLastUploaded() {
        return linearAccelerationStampPreference.getLong(LinearAccelerationMemory.LAST_UPLOAD_KEY, -1);
    }
    /**
     * apply() makes the new mark visible to getLastUploaded at once and saves it to disk
     * asynchronously.
     */
    public void setLastUploaded(long lastUploaded) {
        linearAccelerationStampPreference.edit().putLong(LinearAccelerationMemory.LAST_UPLOAD_KEY, lastUploaded).apply();
    }
    /**
     * Uses the cleaner without a cutoff, deleting every linear acceleration row whether uploaded
     * or not.
     */
    public void wipeAllLinearAccelerationsForLogout() {
        new BackgroundCleaner(mContext).execute();
    }
}
