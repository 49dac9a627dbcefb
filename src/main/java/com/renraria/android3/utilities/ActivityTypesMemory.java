/*
 * Keeps activity-type readings in the local database and hands them out in batches for upload.
 * logActivityTypeStamp turns a stamp into a row tagged with each study trigger that is passively
 * active now, and writes it on a background task. After the write it enqueues the upload worker
 * when a network is up and the insert's return value is a multiple of 300. With no active trigger
 * it stores nothing and enqueues ActivityTypesTrackingService instead. The upload side reads a
 * count, then a batch, of rows newer than the mark kept in shared preferences, and setLastUploaded
 * moves that mark forward.
 */
package com.renraria.android3.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.renraria.android3.db.ActivityTypes;
import com.renraria.android3.db.AppDatabase;
import com.renraria.android3.service.UploadActivityTypesService;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.triggers.GeofenceMarker;
import com.renraria.android3.triggers.Trigger;
import com.renraria.android3.triggers.TriggerGeofence;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ActivityTypesMemory {
    private static final String TAG = ActivityTypesMemory.class.getSimpleName();
    public static final String ACTIVITY_TYPE_SURVEY_ID_KEY = "ActivityTypes_Trigger_ID";

    /**
     * One instance per process, created on the first getInstance call and kept for the rest of the
     * process.
     */
    private static ActivityTypesMemory singletonInstance;
    private final SharedPreferences activityTypeStampPreference;

    private static final String STAMPS_PREFERENCE_NAME = "activitytypestamps preference";
    // This is to track the last record uploaded. Given this value, we can ask Room for all the values greater than this; if there are none, it'll return nothing. =]
    private static final String LAST_UPLOAD_KEY = "lastActivityTypeStampsUploadKey";

    /**
     * Replaced on every getInstance call, so trigger setup, the background tasks and WorkManager
     * all use the context of the most recent caller.
     */
    private Context mContext;
    private final AppDatabase mDb;

    /**
     * The first call fixes the preferences file and database from its context; later calls keep
     * them and only swap mContext.
     */
    public static ActivityTypesMemory getInstance(Context context) {
        if (ActivityTypesMemory.singletonInstance == null) {
            ActivityTypesMemory.singletonInstance = new ActivityTypesMemory(context);
        }
        singletonInstance.mContext = context;

        return ActivityTypesMemory.singletonInstance;
    }

    private ActivityTypesMemory(Context context) {
        activityTypeStampPreference = context.getSharedPreferences(STAMPS_PREFERENCE_NAME, Context.MODE_PRIVATE);
        mDb = AppDatabase.getDatabase(context);
    }

    /**
     * Builds one ActivityTypes row from the stamp and the studies' triggers, then either stores it
     * or asks the tracking worker to re-check; it does no database work on the calling thread.
     */
    void logActivityTypeStamp(final ActivityTypeStamp stamp, List<Study> myStudies) {
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from zero, hence the +1: the fifth day of March gives "5/3/"
        // followed by the year.
        String day = now.get(Calendar.DAY_OF_MONTH) + "/" + (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.YEAR);
        ActivityTypes activityTypes = new ActivityTypes();
        activityTypes.date = day;
        activityTypes.time = stamp.time;
        activityTypes.accuracy = stamp.accuracy;
        activityTypes.timeZoneMinutes = stamp.timeZoneMinutes;
        activityTypes.walking = stamp.walking;
        activityTypes.automotive = stamp.automotive;
        activityTypes.cycling = stamp.cycling;
        activityTypes.running = stamp.running;
        activityTypes.stationary = stamp.stationary;
        activityTypes.unknown = stamp.unknown;

        // Collects one source per reason this reading is being recorded; the stamp's own sources
        // field is not read here.
        List<SensorStampSource> sources = new ArrayList<>();
        for (Study study : myStudies) {
            if (study.activityTypes == null) {
                continue;
            }
            // Each trigger is initialized with the study id and this key before its passive state
            // is read, and inactive triggers add nothing.
            for (Trigger trigger : study.activityTypes.triggers) {
                trigger.ensureInitialized(mContext, study._id, ACTIVITY_TYPE_SURVEY_ID_KEY, false);
                if (!trigger.passivelyActiveNow()) {
                    continue;
                }

                // A geofence trigger adds one source per marker active within the trigger's
                // expiry, with the marker's id and activation time; three active markers give
                // three sources, none active gives none.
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
                    // Any other active trigger adds exactly one source with no geofence id and the
                    // trigger's own activation time.
                    SensorStampSource newSource = new SensorStampSource();
                    newSource.studyId = study._id;
                    newSource.triggerId = trigger._id;
                    newSource.timestamp = trigger.getPassiveActivationTimestamp();
                    newSource.holdPosition = false;
                    sources.add(newSource);
                }
            }
        }
        // Sources are attached, and the row written, only when at least one trigger or marker is
        // active.
        if (sources.size() > 0) {
            activityTypes.sources = sources;
            new BackgroundLogger(mContext).execute(activityTypes);
        } else {
            // Nothing is active, so instead of storing the reading a tracking check is queued;
            // REPLACE swaps out a pending check of the same name, so repeated readings do not pile
            // up checks.
            WorkManager workManager = WorkManager.getInstance(mContext);
            OneTimeWorkRequest checkActivityTypes = new OneTimeWorkRequest.Builder(ActivityTypesTrackingService.class)
                    .build();
            workManager.beginUniqueWork("check_activities_tracking", ExistingWorkPolicy.REPLACE, checkActivityTypes)
                    .enqueue();
        }
    }

    /**
     * A mark of -1 (never set) or 0 counts every stored row; a positive mark counts only rows
     * after that time.
     */
    public int getActivityTypesToUploadCount() {
        long lastUploaded = getLastUploaded();
        if (lastUploaded > 0) {
            return mDb.activityTypesModel().getActivityTypesAfterTimeCount(lastUploaded);
        } else {
            return mDb.activityTypesModel().findAllActivityTypesCount();
        }
    }

    /**
     * Uses a limited query only when amountOfEntries exceeds batchSize: with batchSize 300, 750
     * entries return 300 rows, while 200 entries return all rows after the mark.
     */
    public List<ActivityTypes> getActivityTypeDataToUpload(int batchSize, int amountOfEntries) {
        long lastUploaded = getLastUploaded();
        if (lastUploaded > 0) {
            if (amountOfEntries > batchSize) {
                return mDb.activityTypesModel().getActivityTypesAfterTimeWithLimit(batchSize, lastUploaded);
            } else {
                return mDb.activityTypesModel().getActivityTypesAfterTime(lastUploaded);
            }
        } else {
            if (amountOfEntries > batchSize) {
                return mDb.activityTypesModel().findAllActivityTypesWithLimit(batchSize);
            } else {
                return mDb.activityTypesModel().findAllActivityTypes();
            }
        }
    }

    /**
     * Returns -1 when no upload has been recorded; callers treat any value not above 0 as nothing
     * uploaded yet.
     */
    long getLastUploaded() {
        return activityTypeStampPreference.getLong(LAST_UPLOAD_KEY, -1);
    }

    /**
     * apply() updates the in-memory value at once and writes to disk later, so the next query
     * already sees the new mark.
     */
    public void setLastUploaded(long time) {
        // This is the last time in milliseconds that the records that we had uploaded had a time stamp for!
        // That way, when we find out what records haven't been uploaded off of our device, we can request them based on that time stamp of the previous one!
        activityTypeStampPreference.edit().putLong(LAST_UPLOAD_KEY, time).apply();
    }

    /**
     * No mark is passed, so the cleaner's mark stays 0 and every row is deleted.
     */
    public void wipeAllActivityTypesForLogout() {
        new BackgroundCleaner(mContext).execute();
    }

    /**
     * Deletes rows before the stored mark; if the mark was never set it is -1, and this also
     * deletes every row.
     */
    public void clearOutOldData() {
        new BackgroundCleaner(mContext, getLastUploaded()).execute();
    }

    /**
     * Runs the delete off the main thread; a mark above 0 deletes older rows, any other value
     * deletes all.
     */
    private static class BackgroundCleaner extends AsyncTask<Void, Void, Void> {
        private long mLastUploaded;
        /**
         * Held weakly so a pending task does not keep the context alive; if it has been collected,
         * nothing is deleted.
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
                    int deleted = db.activityTypesModel().deleteActivityTypesBeforeTime(mLastUploaded);
                    Log.d(TAG, "Deleting " + deleted + " Logs from before: " + mLastUploaded);
                } else {
                    int deleted = db.activityTypesModel().deleteAll();
                    Log.d(TAG, "Deleting All Logs " + deleted);
                }
            }

            return null;
        }
    }

    /**
     * Inserts one row off the main thread and may start an upload right after.
     */
    private static class BackgroundLogger extends AsyncTask<ActivityTypes, Void, Void> {
        private final WeakReference<Context> contextRef;

        private BackgroundLogger(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(ActivityTypes... activityTypes) {

            Context context = contextRef.get();

            // Only the first argument is used; execute is always called with a single row here.
            ActivityTypes activityTypesToInsert = activityTypes[0];

            // If the context was collected before the task ran, the row is never written.
            if (context != null) {

                AppDatabase db = AppDatabase.getDatabase(context);

                // Insert the Activity Types Stamps, if it succeeded then that will return back a line index greater than 0!
                long numStamps = db.activityTypesModel().insertActivityTypes(activityTypesToInsert);

                Log.d(TAG, activityTypesToInsert.time + " Total Number of ActivityTypes: " + numStamps + " Network: " + (DeviceVariablesUtils.isWifiAvailable(context) || DeviceVariablesUtils.isNetworkAvailable(context)) + " upload size: " + (numStamps % 300L));

                // Upload starts only with a network and a return value divisible by 300: 600 gives
                // remainder 0 and enqueues UploadActivityTypesService, 601 does not; REPLACE
                // replaces a pending upload of the same name.
                if ((DeviceVariablesUtils.isWifiAvailable(context) || DeviceVariablesUtils.isNetworkAvailable(context)) &&
                        numStamps % 300L == 0) {
                    // Kick off a UploadActivityTypesService via WorkManager
                    WorkManager workManager = WorkManager.getInstance(context);

                    OneTimeWorkRequest uploadActivityTypesJob = new OneTimeWorkRequest.Builder(UploadActivityTypesService.class)
                            .build();

                    workManager.beginUniqueWork("upload_activity_types", ExistingWorkPolicy.REPLACE, uploadActivityTypesJob)
                            .enqueue();
                }
            }

            return null;
        }
    }
}
