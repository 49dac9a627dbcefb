/*
 * Stores gyroscope readings in the local database only while an active study trigger wants them,
 * and tags each row with the triggers that allowed it. logGyroscopeStamp builds a Gyroscope row
 * and collects SensorStampSource entries from each study's gyroscope triggers. It then either
 * queues the row for insertion or asks WorkManager to re-check sensor tracking. A last-upload
 * timestamp in shared preferences splits rows into uploaded and pending: the count and fetch
 * methods read rows after it, clearOutOldData deletes rows before it, and setLastUploaded moves
 * it.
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
import com.renraria.android3.db.Gyroscope;
import com.renraria.android3.service.UploadGyroscopeService;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.triggers.GeofenceMarker;
import com.renraria.android3.triggers.Trigger;
import com.renraria.android3.triggers.TriggerGeofence;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class GyroscopeMemory {
    private final AppDatabase mDb;
    private final SharedPreferences gyroscopeStampPreference;
    /**
     * The single shared instance; its database handle and preferences come from the context given
     * on the first call.
     */
    private static GyroscopeMemory singletonInstance;
    private Context mContext;

    private static final String LAST_UPLOAD_KEY = "lastGyroscopeStampsUploadKey";
    private static final String STAMPS_PREFERENCE_NAME = "gyroscope stamps preference";
    public static final String GYROSCOPE_SURVEY_ID_KEY = "Gyroscope_Trigger_ID";

    private final static String TAG = "GyroscopeMemory";

    /**
     * Creates the instance on first use, then replaces mContext with the caller's context on every
     * call, so tasks and work requests started later use the latest context.
     */
    public static GyroscopeMemory getInstance(Context ctx) {
        if (singletonInstance == null)
            singletonInstance = new GyroscopeMemory(ctx);
        singletonInstance.mContext = ctx;
        return singletonInstance;
    }

    private GyroscopeMemory(Context ctx) {
        gyroscopeStampPreference = ctx.getSharedPreferences(GyroscopeMemory.STAMPS_PREFERENCE_NAME, Context.MODE_PRIVATE);
        mDb = AppDatabase.getDatabase(ctx);
    }

    void logGyroscopeStamp(MotionStamp gyroStamp, List<Study> activeStudies) {
        //Calendar is dealing with the person's time zone of the phone itself
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so 1 is added to give 1 to 12; the parts are
        // day/month/year with no zero padding.
        final String date = c.get(Calendar.DAY_OF_MONTH) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR);

        Gyroscope toLog = new Gyroscope();
        toLog.date = date;
        toLog.time = gyroStamp.time;
        toLog.timeZoneMinutes = gyroStamp.timeZoneMinutes;
        toLog.x = gyroStamp.x;
        toLog.y = gyroStamp.y;
        toLog.z = gyroStamp.z;

        // Verify that this is within the specified active range of times for that trigger
        List<SensorStampSource> sources = new ArrayList<>();
        // Each source names one study and trigger (plus a geofence for geofence triggers) whose
        // passive window is open now; the stamp is stored once and carries all of them.
        for (Study study : activeStudies) {
            if (study.gyroscope != null) {
                for (Trigger t : study.gyroscope.triggers) {
                    // The trigger is initialized with the study id and the gyroscope key before
                    // passivelyActiveNow is asked.
                    t.ensureInitialized(mContext, study._id, GYROSCOPE_SURVEY_ID_KEY, false);
                    if (t.passivelyActiveNow()) {
                        if (t instanceof TriggerGeofence) {
                            // Check active geofences one by one
                            for (GeofenceMarker geofence : ((TriggerGeofence)t).geofence.coords) {
                                // A geofence trigger gives one source per marker active against
                                // the trigger's expiry, each with that marker's activation time;
                                // two markers with one active give one source.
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
                            // Any other trigger gives a single source with its own activation time
                            // and no geofence id.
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
        // Example: one study with an active timed trigger and another with one active geofence
        // marker give two sources, and the row is inserted once with both.
        if (sources.size() > 0) {
            toLog.sources = sources;
            new BackgroundLogger(mContext).execute(toLog);
        } else {
            // Nothing to log this stamp for, so re-check which sensors still need tracking
            WorkManager workManager = WorkManager.getInstance(mContext);

            // With no sources the stamp is not stored; REPLACE under a fixed unique name means a
            // burst of such stamps leaves only the latest tracking check queued.
            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(SensorTrackingService.class).build();
            workManager.beginUniqueWork("check_all_sensors_tracking", ExistingWorkPolicy.REPLACE, workRequest).enqueue();
        }
    }

    /**
     * Rows before the current upload mark are removed off the main thread; with the default mark
     * of -1, every row is removed.
     */
    public void clearOutOldData() {
        new BackgroundCleaner(mContext, getLastUploaded()).execute();
    }

    /**
     * A mark of 0 or the default -1 means nothing has been uploaded, so every stored row counts as
     * pending.
     */
    public int getGyroscopesToUploadCount() {
        long time = getLastUploaded();
        if (time > 0) {
            return mDb.gyroscopeModel().getGyroscopeAfterTimeCount(time);
        } else {
            return mDb.gyroscopeModel().findAllGyroscopeCount();
        }
    }

    /**
     * batchSize caps the fetch only when more rows are pending than one batch holds; batchSize 500
     * with 1200 pending uses the limited query, while 300 pending uses the unlimited one.
     */
    public List<Gyroscope> getGyroscopeDataToUpload(int batchSize, int amountToUpload) {
        long time = getLastUploaded();
        if (time > 0) {
            if (amountToUpload > batchSize) {
                return mDb.gyroscopeModel().getGyroscopesAfterTimeWithLimit(batchSize, time);
            } else {
                return mDb.gyroscopeModel().getGyroscopesAfterTime(time);
            }
        } else {
            if (amountToUpload > batchSize) {
                return mDb.gyroscopeModel().findAllGyroscopesWithLimit(batchSize);
            } else {
                return mDb.gyroscopeModel().findAllGyroscopes();
            }
        }
    }


    /**
     * Inserts one row off the main thread and may start an upload; it holds the context weakly and
     * does nothing if that context has been collected.
     */
    private static class BackgroundLogger extends AsyncTask<Gyroscope, Void, Void> {

        private final WeakReference<Context> contextRef;

        private BackgroundLogger(Context ctx) {
            contextRef = new WeakReference<>(ctx);
        }

        @Override
        protected Void doInBackground(Gyroscope... stampGroups) {
            final Context mContext = contextRef.get();
            // Only the first argument is read; logGyroscopeStamp passes exactly one row.
            Gyroscope stampGroup = stampGroups[0];

            if (mContext != null) {
                AppDatabase mDb = AppDatabase.getDatabase(mContext);
                // The long returned by the insert is used as the running total for the upload
                // check below.
                long total = mDb.gyroscopeModel().insertGyroscope(stampGroup);
                Log.d(TAG, stampGroup.time + " Total Number of Gyroscopes: " + total + " Network: " + (DeviceVariablesUtils.isWifiAvailable(mContext) || DeviceVariablesUtils.isNetworkAvailable(mContext)) + " upload size: " + (total % 300));

                // Upload after every 300 gyroscopes when a network is available
                if ((DeviceVariablesUtils.isWifiAvailable(mContext) || DeviceVariablesUtils.isNetworkAvailable(mContext)) && total % 300 == 0) {
                    // Reached when that value is a multiple of 300 and Wi-Fi or another network is
                    // up; 600 qualifies and 601 does not. REPLACE keeps at most one queued upload.
                    WorkManager workManager = WorkManager.getInstance(mContext);
                    OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(UploadGyroscopeService.class).build();
                    workManager.beginUniqueWork("upload_gyroscopes", ExistingWorkPolicy.REPLACE, workRequest).enqueue();
                }
            }
            return null;
        }
    }

    /**
     * Deletes stored gyroscope rows off the main thread; the cutoff chooses between a partial and
     * a full wipe.
     */
    private static class BackgroundCleaner extends AsyncTask<Void, Void, Void> {

        /**
         * Stays 0 when the one-argument constructor is used, which sends the task into the
         * delete-all branch.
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
                // Any cutoff of 0 or below, including the -1 default, removes every row.
                if (mLastUploaded > 0) {
                    int delete = db.gyroscopeModel().deleteGyroscopeBeforeTime(mLastUploaded);
                    Log.d(TAG, "Deleting " + delete + " Logs from before: " + mLastUploaded);
                } else {
                    int delete = db.gyroscopeModel().deleteAll();
                    Log.d(TAG, "Deleting All Logs " + delete);
                }
            }

            return null;
        }
    }

    /**
     * Returns -1 when no upload mark has been stored.
     */
    long getLastUploaded() {
        return gyroscopeStampPreference.getLong(GyroscopeMemory.LAST_UPLOAD_KEY, -1);
    }
    /**
     * apply() updates the in-memory value at once and writes to disk asynchronously, so a
     * following getLastUploaded already sees the new mark.
     */
    public void setLastUploaded(long lastUploaded) {
        gyroscopeStampPreference.edit().putLong(GyroscopeMemory.LAST_UPLOAD_KEY, lastUploaded).apply();
    }

    /**
     * Uses the cleaner without a cutoff, so every gyroscope row is deleted whatever has been
     * uploaded.
     */
    public void wipeAllGyroscopesForLogout() {
        new BackgroundCleaner(mContext).execute();
    }
}
