/*
 * Stores gravity readings in the app database, tagging each with the study triggers and geofences
 * that are passively active when it is taken, and tracks which stored readings have been uploaded.
 * logGravityStamp builds a Gravity row from a MotionStamp and collects its sources; the row is
 * inserted on a background task only when at least one source exists, otherwise a sensor-tracking
 * check is enqueued instead. After each insert, an upload job is enqueued when the value returned
 * by the insert is a multiple of 300 and a network is present. The last-upload timestamp kept in
 * shared preferences decides which rows are counted, fetched for upload and deleted by cleanup;
 * while it is unset, every stored row counts and cleanup deletes everything.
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
import com.renraria.android3.db.Gravity;
import com.renraria.android3.service.UploadGravityService;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.triggers.GeofenceMarker;
import com.renraria.android3.triggers.Trigger;
import com.renraria.android3.triggers.TriggerGeofence;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class GravityMemory {

    public static final String GRAVITY_SURVEY_ID_KEY = "Gravity_Trigger_ID";

    ///////////////////////////////////////////////////////////
    // STAMPS PREFERENCE
    //////////////////////////////////////////////////////////
    private static final String STAMPS_PREFERENCE_NAME = "gravity stamps preference";
    private static final String LAST_UPLOAD_KEY = "lastGravityStampsUploadKey";

    private static GravityMemory singletonInstance;
    private final SharedPreferences gravityStampPreference;

    private final AppDatabase mDb;
    private static final String TAG = GravityMemory.class.getSimpleName();

    private Context mContext;

    /**
     * The first call's context builds the preferences and database handle; every later call
     * replaces mContext with the context passed in, which logGravityStamp and the background tasks
     * then use.
     */
    public static GravityMemory getInstance(Context context) {
        if (singletonInstance == null) singletonInstance = new GravityMemory(context);
        singletonInstance.mContext = context;
        return singletonInstance;
    }

    private GravityMemory(Context context) {
        gravityStampPreference = context.getSharedPreferences(STAMPS_PREFERENCE_NAME, Context.MODE_PRIVATE);
        mDb = AppDatabase.getDatabase(context);
    }

    //////////////////////////////////////////////////////////
    // ++++++++++++++WRITE THE GRAVITY DATA
    /////////////////////////////////////////////////////////////


    void logGravityStamp(MotionStamp stamp, List<Study> myAllIncludedStudies) {
        final Calendar mCalendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1; fields are not zero-padded, so day 5 with
        // month index 2 gives "5/3/" followed by the year.
        final String formattedDate = mCalendar.get(Calendar.DATE) + "/" + (mCalendar.get(Calendar.MONTH) + 1) + "/" + mCalendar.get(Calendar.YEAR);

        Gravity log = new Gravity();
        log.date = formattedDate;
        log.time = stamp.time;
        log.timeZoneMinutes = stamp.timeZoneMinutes;
        log.x = stamp.x;
        log.y = stamp.y;
        log.z = stamp.z;

        List<SensorStampSource> allSensorStampSourcesFromTriggers = new ArrayList<>();


        // ITERATE ACROSS ALL STUDY, SURVEY AND TRIGGERS IN THE STUDY, LOOKING FOR GRAVITY TRIGGERS
        for (Study study : myAllIncludedStudies) {
            if (study.gravity != null) {
                for (Trigger trigger : study.gravity.triggers) {

                    // MAKE SURE THE TRIGGER IS SET UP BEFORE CHECKING IT
                    trigger.ensureInitialized(mContext, study._id, GRAVITY_SURVEY_ID_KEY, false);
                    // FIND A TRIGGER THAT IS GOOD TO GO RIGT NOW
                    if (trigger.passivelyActiveNow()) {
                        // ITS A GEOFENCE TRIGGER,  ADD INFO ABOUT EACH ACTIVE GEOFENCE
                        if (trigger instanceof TriggerGeofence) {
                            // A geofence trigger adds one source per coordinate that is passively
                            // active before the trigger's expiry; if none of its fences qualify,
                            // the trigger adds nothing even though it is active.
                            TriggerGeofence geoTrigger = (TriggerGeofence) trigger;
                            List<GeofenceMarker> allGeofences = geoTrigger.geofence.coords;
                            for (GeofenceMarker geofence : allGeofences) {
                                // find all geofences for that trigger that are good to go right now
                                if (geofence.passivelyActiveNow(trigger.expiry) == true) {
                                    SensorStampSource activeTriggerInfo = new SensorStampSource();
                                    activeTriggerInfo.studyId = study._id;
                                    activeTriggerInfo.triggerId = trigger._id;
                                    activeTriggerInfo.geofenceId = geofence._id;
                                    activeTriggerInfo.timestamp = geofence.getPassiveActivationTimestamp();
                                    activeTriggerInfo.holdPosition = false;
                                    allSensorStampSourcesFromTriggers.add(activeTriggerInfo);
                                }
                            }
                        } else {
                            // Any other trigger type adds exactly one source, with no geofenceId
                            // set.
                            SensorStampSource activeTriggerInfo = new SensorStampSource();
                            activeTriggerInfo.studyId = study._id;
                            activeTriggerInfo.triggerId = trigger._id;
                            activeTriggerInfo.timestamp = trigger.getPassiveActivationTimestamp();
                            activeTriggerInfo.holdPosition = false;
                            allSensorStampSourcesFromTriggers.add(activeTriggerInfo);
                        }
                    }
                }
            }
        }

        // A reading with no active sources is discarded rather than stored.
        if (allSensorStampSourcesFromTriggers.size() > 0) {
            log.sources = allSensorStampSourcesFromTriggers;
            new BackgroundLogger(mContext).execute(log);
        } else {
            // No active gravity triggers: rerun the sensor tracking check
            final WorkManager workManager = WorkManager.getInstance(mContext);
            OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(SensorTrackingService.class).build();
            // REPLACE means a pending check under the same unique name is swapped for this one, so
            // repeated unmatched readings leave at most one queued check.
            workManager.beginUniqueWork("check_all_sensors_tracking", ExistingWorkPolicy.REPLACE, work).enqueue();
        }

    }


    ///////////////////////////////////////////////////////////////////////////////////
    //// NUMBER OF STORED GRAVITY'S TO UPLOAD
    ///////////////////////////////////////////////////////////////////////////////////
    public int getGravitysToUploadCount() {
        // The stored default is -1, so a value of 0 or below means nothing has been uploaded yet
        // and every stored row is counted.
        long lastUploadDate = getLastUploaded();
        if (lastUploadDate > 0) {
            return mDb.gravityModel().getGravityAfterTimeCount(lastUploadDate);
        }
        return mDb.gravityModel().findAllGravityCount();
    }


    public List<Gravity> getGravityDataToUpload(int maxCountToRetrieve, int totalNumberToUpload) {
        long lastUploadDate = getLastUploaded();
        if (lastUploadDate > 0) {
            // The limit is applied only when the caller's total exceeds the batch size; for
            // example a total of 1000 with a batch size of 300 uses the limited query and returns
            // at most 300 rows.
            if (totalNumberToUpload > maxCountToRetrieve) {
                return mDb.gravityModel().getGravitysAfterTimeWithLimit(maxCountToRetrieve, lastUploadDate);
            } else {
                return mDb.gravityModel().getGravitysAfterTime(lastUploadDate);
            }
        } else {
            if (totalNumberToUpload > maxCountToRetrieve) {
                return mDb.gravityModel().findAllGravitysWithLimit(maxCountToRetrieve);
            } else {
                return mDb.gravityModel().findAllGravitys();
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////
    //  ++++++++++++++++++++++++++  KEEP UP WITH TIMESTAMP TO KNOW HOW MUCH DATA<><><>
    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    ///////////////////////////////////////////////////////////////////////////////////
    long getLastUploaded() {
        // Returns -1 when no upload time has ever been recorded.
        return gravityStampPreference.getLong(LAST_UPLOAD_KEY, -1);
    }

    public void setLastUploaded(long lastUploadDate) {
        Log.d(TAG, "Last Uploaded: " + lastUploadDate);
        // apply() commits the new value asynchronously, so a read made right after this call sees
        // it in memory but it may not yet be on disk.
        gravityStampPreference.edit().putLong(LAST_UPLOAD_KEY, lastUploadDate).apply();
    }

    ///////////////////////////////////////////////////////////////////////////////////
    //  ++++++++++++++++++++++++++  CLEAN UP AFTER UPLOAD SUCCESS <><><>
    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    ///////////////////////////////////////////////////////////////////////////////////
    public void clearOutOldData() {
        // Rows older than the recorded upload time are deleted; if no upload time is recorded, the
        // cleaner deletes every row.
        new BackgroundCleaner(mContext, getLastUploaded()).execute();
    }


    // CALL THIS WHEN YOU LOGOUT
    // WIPES ALL STORED GRAVITY DATA
    public void wipeAllGravitysForLogout() {
        // This constructor leaves mLastUploaded at 0, which sends doInBackground down the
        // delete-all branch.
        new BackgroundCleaner(mContext).execute();
    }

    private static class BackgroundCleaner extends AsyncTask<Void, Void, Void> {
        /**
         * Held weakly so a queued task does not keep the context alive; if the context is gone
         * when the task runs, nothing is deleted.
         */
        private final WeakReference<Context> contextRef;
        private long mLastUploaded;

        private BackgroundCleaner(Context context) {
            contextRef = new WeakReference<>(context);
        }

        private BackgroundCleaner(Context context, long lastUploaded) {
            contextRef = new WeakReference<>(context);
            mLastUploaded = lastUploaded;
        }

        @Override
        protected Void doInBackground(Void... nothing) {
            Context context = contextRef.get();
            if (context != null) {
                AppDatabase db = AppDatabase.getDatabase(context);
                // The same positive-timestamp test as getLastUploaded callers, so a -1 or 0 value
                // wipes the whole table instead of deleting by time.
                if (mLastUploaded > 0) {
                    int numberOfDeletedItems = db.gravityModel().deleteGravityBeforeTime(mLastUploaded);
                    Log.d(TAG, "Deleting " + numberOfDeletedItems + " Logs from before: " + mLastUploaded);
                } else {
                    int numberOfDeletedItems = db.gravityModel().deleteAll();
                    Log.d(TAG, "Deleting All Logs " + numberOfDeletedItems);
                }

            }

            return null;
        }
    }

    ///////////////
    // +++++++
    // ++++++   LOGGING
    // +++++++
    ///////////////
    private static class BackgroundLogger extends AsyncTask<Gravity, Void, Void> {
        private final WeakReference<Context> contextRef;

        private BackgroundLogger(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(Gravity... params) {
            Context context = contextRef.get();
            // Only the first row passed to execute is used; callers pass a single Gravity.
            Gravity log = params[0];
            if (context != null) {
                AppDatabase db = AppDatabase.getDatabase(context);
                long totalLength = db.gravityModel().insertGravity(log);
                // Either Wi-Fi or any network counts as a connection for starting an upload.
                boolean hasConnection = DeviceVariablesUtils.isWifiAvailable(context) || DeviceVariablesUtils.isNetworkAvailable(context);

                Log.d(TAG, log.time + " Total Number of Gravitys: " + totalLength + " Network: " + hasConnection + " upload size: " + (totalLength % 300));

                // START AN UPLOAD EVERY 300 LOGS WHEN A CONNECTION IS AVAILABLE
                if ((hasConnection) && ((totalLength % 300) == 0)) {
                    final WorkManager workManager = WorkManager.getInstance(context);
                    OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(UploadGravityService.class).build();
                    // REPLACE keeps a single pending upload under this unique name.
                    workManager.beginUniqueWork("upload_gravities", ExistingWorkPolicy.REPLACE, work).enqueue();
                }

            }
            return null;

        }
    }


}
