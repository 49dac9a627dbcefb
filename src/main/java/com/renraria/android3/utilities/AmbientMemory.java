/*
 * Keeps ambient temperature and light readings in the local database and hands them out in batches
 * for upload. logAmbientStamp turns a stamp into a row tagged with each study trigger that is
 * passively active now, then writes it on a background task. After the write it enqueues
 * UploadAmbientService when a network is up and the insert's return value is a multiple of 300.
 * With no active trigger it stores nothing and enqueues the general SensorTrackingService check
 * instead. The upload side counts and fetches rows newer than a mark in shared preferences, and
 * setLastUploaded advances it.
 */
package com.renraria.android3.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.renraria.android3.db.Ambient;
import com.renraria.android3.db.AppDatabase;
import com.renraria.android3.service.UploadAmbientService;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.triggers.GeofenceMarker;
import com.renraria.android3.triggers.Trigger;
import com.renraria.android3.triggers.TriggerGeofence;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AmbientMemory {
    private static final String TAG = AmbientMemory.class.getSimpleName();
    public static final String AMBIENT_SURVEY_ID_KEY = "Ambient_Trigger_ID";

    /**
     * Created once on the first getInstance call and reused for the life of the process.
     */
    private static AmbientMemory singletonInstance;
    private final SharedPreferences ambientStampPreference;

    private static final String STAMPS_PREFERENCE_NAME = "ambientstamps preference";
    private static final String LAST_UPLOAD_KEY = "lastAmbientStampsUploadKey";

    /**
     * Reassigned on every getInstance call; the latest caller's context drives trigger setup,
     * background tasks and WorkManager.
     */
    private Context mContext;
    private final AppDatabase mDb;

    public static AmbientMemory getInstance(Context context) {
        if (AmbientMemory.singletonInstance == null) {
            AmbientMemory.singletonInstance = new AmbientMemory(context);
        }
        singletonInstance.mContext = context;

        return AmbientMemory.singletonInstance;
    }

    private AmbientMemory(Context context) {
        ambientStampPreference = context.getSharedPreferences(STAMPS_PREFERENCE_NAME, Context.MODE_PRIVATE);
        mDb = AppDatabase.getDatabase(context);

    }

    /**
     * Copies the stamp's values into an Ambient row, then either writes it or queues a sensor
     * tracking check; the stamp's age, discontinuous and sources fields are not copied.
     */
    void logAmbientStamp(final AmbientStamp stamp, List<Study> myStudies) {
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so one is added: the ninth day of July becomes "9/7/" plus
        // the year.
        String day = now.get(Calendar.DAY_OF_MONTH) + "/" + (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.YEAR);
        Ambient ambient = new Ambient();
        ambient.date = day;
        ambient.time = stamp.time;
        ambient.timeZoneMinutes = stamp.timeZoneMinutes;
        ambient.temperature = stamp.temperature;
        ambient.light = stamp.light;
        ambient.accuracy = stamp.accuracy;

        List<SensorStampSource> sources = new ArrayList<>();
        for (Study study : myStudies) {
            if (study.ambient == null) {
                continue;
            }
            // Every trigger is initialized with the study id and AMBIENT_SURVEY_ID_KEY before its
            // passive state is checked.
            for (Trigger trigger : study.ambient.triggers) {
                trigger.ensureInitialized(mContext, study._id, AMBIENT_SURVEY_ID_KEY, false);
                if (!trigger.passivelyActiveNow()) {
                    continue;
                }

                // A geofence trigger adds a source for each of its markers that is active within
                // the trigger's expiry, so one trigger can add several sources or none.
                if (trigger instanceof TriggerGeofence) {
                    TriggerGeofence geofenceTrigger = (TriggerGeofence) trigger;
                    for (GeofenceMarker coord : geofenceTrigger.geofence.coords) {
                        if (coord.passivelyActiveNow(geofenceTrigger.expiry)) {
                            SensorStampSource newSource = new SensorStampSource();
                            newSource.studyId = study._id;
                            newSource.triggerId = trigger._id;
                            newSource.geofenceId = coord._id;
                            newSource.timestamp = coord.getPassiveActivationTimestamp();
                            newSource.holdPosition = false;
                            sources.add(newSource);
                        }
                    }
                } else {
                    // A non-geofence trigger that is active adds a single source without a
                    // geofence id.
                    SensorStampSource newSource = new SensorStampSource();
                    newSource.studyId = study._id;
                    newSource.triggerId = trigger._id;
                    newSource.timestamp = trigger.getPassiveActivationTimestamp();
                    newSource.holdPosition = false;
                    sources.add(newSource);
                }
            }
        }
        // The row is stored only when at least one source was found; sources are never attached as
        // an empty list.
        if (sources.size() > 0) {
            ambient.sources = sources;
            new BackgroundLogger(mContext).execute(ambient);
        } else {
            // With no active source the reading is dropped and a check of all sensors is queued;
            // REPLACE cancels a pending check of the same name first.
            WorkManager workManager = WorkManager.getInstance(mContext);
            OneTimeWorkRequest checkAllSensorsTracking = new OneTimeWorkRequest.Builder(SensorTrackingService.class)
                    .build();
            workManager.beginUniqueWork("check_all_sensors_tracking", ExistingWorkPolicy.REPLACE, checkAllSensorsTracking)
                    .enqueue();
        }
    }

    /**
     * A mark above 0 counts rows after it; -1 or 0 counts everything stored.
     */
    public int getAmbientsToUploadCount() {
        long lastUploaded = getLastUploaded();
        if (lastUploaded > 0) {
            return mDb.ambientModel().getAmbientsAfterTimeCount(lastUploaded);
        } else {
            return mDb.ambientModel().findAllAmbientsCount();
        }
    }

    /**
     * Returns at most batchSize rows only when amountOfEntries is larger: with batchSize 300 and
     * 900 entries, 300 rows come back; with 150 entries, all matching rows.
     */
    public List<Ambient> getAmbientDataToUpload(int batchSize, int amountOfEntries) {
        long lastUploaded = getLastUploaded();

        if (lastUploaded > 0) {
            if (amountOfEntries > batchSize) {
                return mDb.ambientModel().getAmbientsAfterTimeWithLimit(batchSize, lastUploaded);
            } else {
                return mDb.ambientModel().getAmbientsAfterTime(lastUploaded);
            }
        } else {
            if (amountOfEntries > batchSize) {
                return mDb.ambientModel().findAllAmbientsWithLimit(batchSize);
            } else {
                return mDb.ambientModel().findAllAmbients();
            }
        }
    }

    /**
     * Deletes rows before the stored mark; when no mark was ever stored (-1) the cleaner deletes
     * every row.
     */
    public void clearOutOldData() {
        new BackgroundCleaner(mContext, getLastUploaded()).execute();
    }

    /**
     * Returns -1 when no upload has been recorded.
     */
    long getLastUploaded() {
        return ambientStampPreference.getLong(LAST_UPLOAD_KEY, -1);
    }

    public void setLastUploaded(long time) {
        // This is the last time in milliseconds that the records that we had uploaded had a time stamp for!
        // That way, when we find out what records haven't been uploaded off of our device, we can request them based on that time stamp of the previous one!
        ambientStampPreference.edit().putLong(LAST_UPLOAD_KEY, time).apply();
    }

    /**
     * The cleaner gets no mark, so it stays 0 and every ambient row is deleted.
     */
    public void wipeAllAmbientsForLogout() {
        new BackgroundCleaner(mContext).execute();
    }

    /**
     * Deletes on a background thread; the mark chooses between deleting rows before it and
     * deleting all rows.
     */
    private static class BackgroundCleaner extends AsyncTask<Void, Void, Void> {
        private long mLastUploaded;
        /**
         * Weak so the task does not keep the context alive; a collected context means nothing is
         * deleted.
         */
        private final WeakReference<Context> contextRef;

        private BackgroundCleaner(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        private BackgroundCleaner(Context context, long lastUploaded) {
            this.contextRef = new WeakReference<>(context);
            this.mLastUploaded = lastUploaded;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Context context = contextRef.get();

            if (context != null) {

                AppDatabase db = AppDatabase.getDatabase(context);

                if (mLastUploaded > 0) {
                    int deleted = db.ambientModel().deleteAmbientBeforeTime(mLastUploaded);
                    Log.d(TAG, "Deleting " + deleted + " Logs from before: " + mLastUploaded);
                } else {
                    int deleted = db.ambientModel().deleteAll();
                    Log.d(TAG, "Deleting All Logs " + deleted);
                }
            }

            return null;
        }
    }

    /**
     * Writes one ambient row in the background and may queue an upload afterwards.
     */
    private static class BackgroundLogger extends AsyncTask<Ambient, Void, Void> {
        private final WeakReference<Context> contextRef;

        private BackgroundLogger(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(Ambient... ambients) {

            Context context = contextRef.get();

            // Only the first row passed to execute is used.
            Ambient ambientToInsert = ambients[0];

            // If the context is gone, the row is never inserted.
            if (context != null) {

                AppDatabase db = AppDatabase.getDatabase(context);

                // Insert the Ambient Stamps, if it succeeded then that will return back a line index greater than 0!
                long numStamps = db.ambientModel().insertAmbient(ambientToInsert);

                Log.d(TAG, ambientToInsert.time + " Total Number of Ambients: " + numStamps + " Network: " + (DeviceVariablesUtils.isWifiAvailable(context) || DeviceVariablesUtils.isNetworkAvailable(context)) + " upload size: " + (numStamps % 300L));

                // Upload is queued only with a network and a return value divisible by 300: 900
                // gives 0 and queues it, 901 does not.
                if ((DeviceVariablesUtils.isWifiAvailable(context) || DeviceVariablesUtils.isNetworkAvailable(context)) &&
                        numStamps % 300L == 0) {
                    // Kick off a UploadAmbientService via WorkManager
                    WorkManager workManager = WorkManager.getInstance(context);

                    OneTimeWorkRequest uploadAmbientsJob = new OneTimeWorkRequest.Builder(UploadAmbientService.class)
                            .build();

                    workManager.beginUniqueWork("upload_ambients", ExistingWorkPolicy.REPLACE, uploadAmbientsJob)
                            .enqueue();
                }

            }

            return null;
        }
    }
}
