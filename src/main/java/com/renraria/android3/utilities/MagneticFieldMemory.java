/*
 * Stores magnetometer readings in AppDatabase, tagged with the study triggers that are passively
 * active, and keeps the bookkeeping for uploading them in batches. logMagnetometerStamp builds a
 * Magnetometer record. It hands the record to BackgroundLogger, or, when no trigger is active,
 * enqueues SensorTrackingService work. On the upload side, getLastUploaded reads a timestamp from
 * shared preferences. The count and fetch methods select rows after that timestamp, or all rows
 * when it is unset; setLastUploaded advances it and clearOutOldData deletes rows before it. The
 * single instance keeps whichever Context was passed most recently, and the background tasks hold
 * it weakly.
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
import com.renraria.android3.db.Magnetometer;
import com.renraria.android3.service.UploadMagneticFieldService;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.triggers.GeofenceMarker;
import com.renraria.android3.triggers.Trigger;
import com.renraria.android3.triggers.TriggerGeofence;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * MagneticFieldMemory stores magnetometer stamps in a database asynchronously,
 * then prunes old entries and packages them up for upload.
 */
public class MagneticFieldMemory {

    /**
     * Key handed to each trigger's ensureInitialized for magnetometer triggers.
     */
    public static final String MAGNETOMETER_SURVEY_ID_KEY = "Magnetometer_Trigger_ID";

    private static final String STAMPS_PREFERENCE_NAME = "magnetometer stamps preference";
    private static final String LAST_UPLOAD_KEY = "lastMagnetometerStampsUploadKey";

    private final AppDatabase mDb;
    private Context mContext;

    private static final String TAG = MagneticFieldMemory.class.getSimpleName();

    private static MagneticFieldMemory singletonInstance;

    /**
     * The instance is created on the first call, where its preferences and database are bound.
     * Each later call only replaces mContext, so tasks and WorkManager use the latest caller's
     * context.
     */
    public static MagneticFieldMemory getInstance(Context ctx) {
        if(singletonInstance == null) {
            singletonInstance = new MagneticFieldMemory(ctx);
        }

        singletonInstance.mContext = ctx;
        return singletonInstance;
    }

    private final SharedPreferences magnetometerStampPreference;

    private MagneticFieldMemory(Context ctx) {
        magnetometerStampPreference = ctx.getSharedPreferences(STAMPS_PREFERENCE_NAME, Context.MODE_PRIVATE);
        mDb = AppDatabase.getDatabase(ctx);
    }

    /**
     * Store a new magnetometer stamp for the currently active triggers.
     */
    void logMagnetometerStamp(MotionStamp stamp, List<Study> studies) {
        Calendar calendar = Calendar.getInstance();
        int today = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);
        // Day and month are concatenated without zero padding, and the month is shifted from
        // Calendar's zero-based index. Day 5 with month index 2 becomes "5/3/" followed by the
        // year.
        String date = today + "/" + month + "/" + year;

        Magnetometer magnetometer = new Magnetometer();
        magnetometer.date = date;
        magnetometer.time = stamp.time;
        magnetometer.timeZoneMinutes = stamp.timeZoneMinutes;
        magnetometer.x = stamp.x;
        magnetometer.y = stamp.y;
        magnetometer.z = stamp.z;

        List<SensorStampSource> sources = new ArrayList<>();

        // Check and see which (if any) studies/triggers are actively enabled
        for(Study study : studies){
            if(study.magnetometer != null){
                for(Trigger mTrigger : study.magnetometer.triggers){
                    // Each trigger is initialized before passivelyActiveNow is asked, so the
                    // activity check sees prepared state.
                    mTrigger.ensureInitialized(mContext, study._id, MAGNETOMETER_SURVEY_ID_KEY, false);

                    if(mTrigger.passivelyActiveNow()){
                        // Check what Source we have to remember for this sensor
                        if(mTrigger instanceof TriggerGeofence){

                            // A geofence trigger contributes one source per coordinate that is
                            // active under the trigger's expiry. An active geofence trigger whose
                            // coordinates are all inactive adds nothing.
                            for(GeofenceMarker mCoord: ((TriggerGeofence) mTrigger).geofence.coords){
                                if(mCoord.passivelyActiveNow(mTrigger.expiry)){
                                    SensorStampSource thisSource = new SensorStampSource();
                                    thisSource.studyId = study._id;
                                    thisSource.triggerId = mTrigger._id;

                                    thisSource.geofenceId = mCoord._id;
                                    thisSource.timestamp = mCoord.getPassiveActivationTimestamp();

                                    thisSource.holdPosition = false;
                                    sources.add(thisSource);
                                }
                            }

                        } else {
                            // Add a NON-geofence trigger source to the sources list
                            SensorStampSource thisSource = new SensorStampSource();
                            thisSource.studyId = study._id;
                            thisSource.triggerId = mTrigger._id;
                            thisSource.timestamp = mTrigger.getPassiveActivationTimestamp();

                            thisSource.holdPosition = false;
                            sources.add(thisSource);

                        }
                    }

                }
            }
        }



        // The record is stored only when at least one source exists. Otherwise it is dropped, and
        // the sensor tracking check is enqueued under a unique name with REPLACE, so a pending
        // check is swapped for this one.
        if(sources.size()>0) {
            magnetometer.sources = sources;
            new BackgroundLogger(mContext).execute(magnetometer);
        } else {
            // Disable persistent tracking if no triggers active for magnetometer!
            WorkManager magnetometerWorkManager = WorkManager.getInstance(mContext);

            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SensorTrackingService.class).build();
            magnetometerWorkManager.beginUniqueWork("check_all_sensors_tracking", ExistingWorkPolicy.REPLACE,
                    request).enqueue();
        }
    }

    /**
     * Holds the context weakly; if it has been collected, the insert is skipped and the reading is
     * lost.
     */
    private static class BackgroundLogger extends AsyncTask<Magnetometer, Void, Void> {
        private final WeakReference<Context> contextRef;

        private BackgroundLogger(Context ctx) {
            contextRef = new WeakReference<>(ctx);
        }

        @Override
        protected Void doInBackground(Magnetometer... mag) {
            Context ctx = contextRef.get();
            Magnetometer newMag = mag[0];

            if(ctx != null) {
                AppDatabase db = AppDatabase.getDatabase(ctx);

                // The value returned by the insert is treated as the running total in the log and
                // the upload check below.
                long total = db.magnetometerModel().insertMagnetometer(newMag);

                Log.d(TAG, newMag.time + " " +
                        "Total Number of Magnetometers: " + total + " Network: " + (DeviceVariablesUtils.isWifiAvailable(ctx) || DeviceVariablesUtils.isNetworkAvailable(ctx))
                        + " upload size: " + total%300L);

                // An upload starts only when a network is available and the total is an exact
                // multiple of 300. For example, 600 starts one and 601 does not. If the network is
                // down at that multiple, the next chance comes 300 inserts later.
                if(
                  (DeviceVariablesUtils.isWifiAvailable(ctx) || DeviceVariablesUtils.isNetworkAvailable(ctx)) &&
                        total%300L == 0) {
                    //Actively kick off upload!

                    WorkManager uploadMagnetic = WorkManager.getInstance(ctx);
                    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UploadMagneticFieldService.class).build();
                    uploadMagnetic.beginUniqueWork("upload_magnetic_fields",
                            ExistingWorkPolicy.REPLACE, request).enqueue();
                }
            }

            return null;
        }
    }

    /**
     * When no upload was ever recorded, getLastUploaded gives -1, and BackgroundCleaner then
     * deletes every row rather than only old ones.
     */
    public void clearOutOldData() {
        long lastUploaded = getLastUploaded();
        new BackgroundCleaner(mContext, lastUploaded).execute();
    }

    private static class BackgroundCleaner extends AsyncTask<Void, Void, Void> {
        private long mLastUploaded;
        private final WeakReference<Context> contextRef;

        /**
         * Leaves mLastUploaded at 0, so doInBackground always takes the delete-all branch;
         * wipeAllMagnetometersForLogout relies on this.
         */
        private BackgroundCleaner(Context ctx) {
            contextRef = new WeakReference<>(ctx);
        }

        private BackgroundCleaner(Context ctx, long lastUploaded) {
            contextRef = new WeakReference<>(ctx);
            mLastUploaded = lastUploaded;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Context ctx = contextRef.get();
            if(ctx != null) {
                AppDatabase db = AppDatabase.getDatabase(ctx);

                // A positive timestamp deletes only rows before the last upload, keeping those not
                // yet sent.
                if(mLastUploaded > 0) {
                    int itemsDeleted = db.magnetometerModel().deleteMagnetometerBeforeTime(mLastUploaded);
                    Log.d(TAG, "Deleting " + itemsDeleted + " Logs from before: " + mLastUploaded);
                } else  {
                    int itemsDeleted = db.magnetometerModel().deleteAll();
                    Log.d(TAG, "Deleting All Logs " + itemsDeleted);
                }
            }
            return null;
        }
    }

    /**
     * Queries the database on the caller's thread, unlike the logging and cleaning paths.
     */
    public int getMagnetometersToUploadCount() {
        long lastUploaded = getLastUploaded();

        if(lastUploaded > 0) {
            return mDb.magnetometerModel().getMagnetometerAfterTimeCount(lastUploaded);
        } else  {
            return mDb.magnetometerModel().findAllMagnetometerCount();
        }
    }

    /**
     * The limit applies only when magnetometerTotal exceeds bulkSize. With bulkSize 300, a total
     * of 450 returns the first 300 rows, while a total of 200 returns all of them.
     */
    public List<Magnetometer> getMagneticFieldDataToUpload(int bulkSize, int magnetometerTotal) {
        long lastUploaded = getLastUploaded();

        if(lastUploaded > 0) {
            if(magnetometerTotal > bulkSize) {
                return mDb.magnetometerModel().getMagnetometersAfterTimeWithLimit(bulkSize, lastUploaded);
            } else {
                return mDb.magnetometerModel().getMagnetometersAfterTime(lastUploaded);
            }
        } else {
            if(magnetometerTotal > bulkSize) {
                return mDb.magnetometerModel().findAllMagnetometersWithLimit(bulkSize);
            } else {
                return mDb.magnetometerModel().findAllMagnetometers();
            }
        }
    }

    long getLastUploaded() {
        // -1 marks "never uploaded" and sends every query to its unfiltered variant.
        return magnetometerStampPreference.getLong(LAST_UPLOAD_KEY, -1);
    }

    public void setLastUploaded(long lastUploaded) {
        // apply writes the preference asynchronously; the in-memory value is visible to
        // getLastUploaded right away.
        magnetometerStampPreference.edit().putLong(LAST_UPLOAD_KEY, lastUploaded).apply();
    }

    public void wipeAllMagnetometersForLogout() {
        new BackgroundCleaner(mContext).execute();
    }
}
