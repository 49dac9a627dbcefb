/*
 * logLocationStamp copies a stamp into a LocationPoint dated with today's local date and inserts
 * it on an AsyncTask. Any insert whose returned number is a multiple of 300 while a network is up
 * queues the upload worker. The upload side reads the pending count and batch with
 * getLocationPointsToUploadCount and getLocationDataToUpload, both keyed on the last-uploaded
 * timestamp, then records progress with setLastUploaded. clearOutOldData then deletes the rows
 * before that mark, so it has to come after setLastUploaded: before any upload has been recorded
 * it empties the table. One instance is shared through getInstance.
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
import com.renraria.android3.db.LocationPoint;
import com.renraria.android3.service.UploadPassiveLocationsService;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;

/**
 * Keeps passive location stamps in the database as LocationPoint rows, and tracks how far uploads
 * have got using a timestamp in shared preferences. The callers decide the stamp's sources.
 */
public class PassiveLocationMemory {
    private final AppDatabase mDb;
    private final SharedPreferences locationStampPreference;
    private static PassiveLocationMemory singletonInstance;
    /**
     * Replaced on every getInstance call. The background tasks hold it only weakly.
     */
    private Context mContext;

    private static final String LAST_UPLOAD_KEY = "lastLocationStampsUploadKey";
    private static final String STAMPS_PREFERENCE_NAME = "location stamps preference";

    private final static String TAG = "PassiveLocationMemory";

    /**
     * The first caller's context builds the preferences and database handles; every later call
     * only swaps the context used for background tasks and WorkManager.
     */
    public static PassiveLocationMemory getInstance(Context ctx) {
        if (singletonInstance == null)
            singletonInstance = new PassiveLocationMemory(ctx);
        singletonInstance.mContext = ctx;
        return singletonInstance;
    }

    private PassiveLocationMemory(Context ctx) {
        // The timestamp lives in a private preferences file of its own, separate from the
        // database.
        locationStampPreference = ctx.getSharedPreferences(PassiveLocationMemory.STAMPS_PREFERENCE_NAME, Context.MODE_PRIVATE);
        mDb = AppDatabase.getDatabase(ctx);
    }

    public void logLocationStamp(LocationStamp stamp) {
        //Calendar is dealing with the person's time zone of the phone itself
        Calendar c = Calendar.getInstance();
        // Day/month/year with no leading zeros. Calendar counts months from 0, so January's 0
        // becomes 1.
        final String date = c.get(Calendar.DAY_OF_MONTH) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR);

        LocationPoint toLog = new LocationPoint();
        toLog.date = date;
        toLog.time = stamp.time;
        toLog.utcTime = stamp.utcTime;
        toLog.lat = stamp.lat;
        toLog.lon = stamp.lon;
        toLog.timeZoneMinutes = stamp.timeZoneMinutes;
        toLog.accuracy = stamp.accuracy;
        toLog.speed = stamp.speed;
        toLog.speedAccuracy = stamp.speedAccuracy;
        toLog.altitude = stamp.altitude;
        toLog.verticalAccuracy = stamp.verticalAccuracy;
        toLog.bearing = stamp.bearing;
        toLog.bearingAccuracy = stamp.bearingAccuracy;
        toLog.age = stamp.age;
        toLog.networkType = stamp.networkType;
        toLog.isWifiEnabled = stamp.isWifiEnabled;
        toLog.isDataEnabled = stamp.isDataEnabled;
        toLog.isLocationServicesEnabled = stamp.isLocationServicesEnabled;
        toLog.hasFinePermissions = stamp.hasFinePermissions;
        toLog.hasCoarsePermissions = stamp.hasCoarsePermissions;
        toLog.isOnPowerSaveMode = stamp.isOnPowerSaveMode;
        toLog.discontinuous = stamp.discontinuous;
        toLog.sources = stamp.sources;

        // The insert runs on an AsyncTask, so this returns before the row exists.
        new BackgroundLogger(mContext).execute(toLog);
    }

    /**
     * When nothing has been uploaded yet (the stored value is -1), this deletes every row, not
     * just older ones.
     */
    public void clearOutOldData() {
        // The mark is read now, on the caller's thread, and handed to the task.
        new BackgroundCleaner(mContext, getLastUploaded()).execute();
    }

    /**
     * A non-positive stored timestamp counts as "never uploaded", so every row is counted.
     */
    public int getLocationPointsToUploadCount() {
        long time = getLastUploaded();
        if (time > 0) {
            return mDb.locationTrackingModel().getLocationsAfterTimeCount(time);
        } else {
            return mDb.locationTrackingModel().findAllLocationsCount();
        }
    }

    /**
     * Caps the rows fetched at batchSize only when more than a batch is pending; otherwise it
     * fetches everything after the last upload.
     */
    public List<LocationPoint> getLocationDataToUpload(int batchSize, int amountToUpload) {
        long time = getLastUploaded();
        if (time > 0) {
            // With batchSize 300, an amountToUpload of 750 fetches 300 rows, while 200 fetches
            // every row after the mark with no limit.
            if (amountToUpload > batchSize) {
                return mDb.locationTrackingModel().getLocationPointsAfterTimeWithLimit(batchSize, time);
            } else {
                return mDb.locationTrackingModel().getLocationPointsAfterTime(time);
            }
        } else {
            if (amountToUpload > batchSize) {
                return mDb.locationTrackingModel().findAllLocationPointsWithLimit(batchSize);
            } else {
                return mDb.locationTrackingModel().findAllLocationPoints();
            }
        }
    }

    /**
     * Static with a weak context so a queued task does not keep a context alive. If that context
     * is gone by the time it runs, the point is not stored.
     */
    private static class BackgroundLogger extends AsyncTask<LocationPoint, Void, Void> {

        private final WeakReference<Context> contextRef;

        private BackgroundLogger(Context ctx) {
            contextRef = new WeakReference<>(ctx);
        }

        @Override
        protected Void doInBackground(LocationPoint... locationPoints) {
            final Context mContext = contextRef.get();
            // Only the first argument is used; logLocationStamp always passes one point.
            LocationPoint locationPoint = locationPoints[0];

            if (mContext != null) {
                AppDatabase mDb = AppDatabase.getDatabase(mContext);
                long total = mDb.locationTrackingModel().insertLocationPoint(locationPoint);
                Log.d(TAG, locationPoint.time + " Total Number of Locations: " + total + " Network: " + (DeviceVariablesUtils.isWifiAvailable(mContext) || DeviceVariablesUtils.isNetworkAvailable(mContext)) + " upload size: " + (total % 300));

                // Upload after every 300 locations when a network is available
                if ((DeviceVariablesUtils.isWifiAvailable(mContext) || DeviceVariablesUtils.isNetworkAvailable(mContext)) && total % 300 == 0) {
                    WorkManager workManager = WorkManager.getInstance(mContext);
                    OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(UploadPassiveLocationsService.class).build();
                    // REPLACE under one unique name cancels any upload still pending and queues
                    // this one, so at most one is waiting.
                    workManager.beginUniqueWork("upload_passive_locations", ExistingWorkPolicy.REPLACE, workRequest).enqueue();
                }
            }
            return null;
        }
    }

    /**
     * The mark is fixed when the task is built, so a setLastUploaded made afterwards does not
     * change what this run deletes.
     */
    private static class BackgroundCleaner extends AsyncTask<Void, Void, Void> {

        private final long mLastUploaded;
        private final WeakReference<Context> contextRef;

        /**
         * A lastUploaded of zero or below makes the cleaner delete every row.
         */
        private BackgroundCleaner(Context ctx, long lastUploaded) {
            contextRef = new WeakReference<>(ctx);
            mLastUploaded = lastUploaded;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            final Context mContext = contextRef.get();
            if (mContext != null) {
                AppDatabase db = AppDatabase.getDatabase(mContext);
                if (mLastUploaded > 0) {
                    int delete = db.locationTrackingModel().deleteLocationPointBeforeTime(mLastUploaded);
                    Log.d(TAG, "Deleting " + delete + " Locations from before: " + mLastUploaded);
                } else {
                    int delete = db.locationTrackingModel().deleteAll();
                    Log.d(TAG, "Deleting All Locations " + delete);
                }
            }

            return null;
        }
    }

    /**
     * Returns -1 when no upload has been recorded; callers treat any value of zero or less as
     * "upload everything".
     */
    long getLastUploaded() {
        return locationStampPreference.getLong(PassiveLocationMemory.LAST_UPLOAD_KEY, -1);
    }

    public void setLastUploaded(long lastUploaded) {
        // apply writes to disk in the background, but the in-memory value changes at once, so a
        // following getLastUploaded or clearOutOldData already sees it.
        locationStampPreference.edit().putLong(PassiveLocationMemory.LAST_UPLOAD_KEY, lastUploaded).apply();
    }
}
