/*
 * Runs as a WorkManager job that turns passive location tracking on or off for the logged-in
 * user's studies. doWork finds the shortest positive passive-tracking frequency among studies with
 * a trigger active now. It then calls initiateForegroundPassiveTracking, which either starts fused
 * location requests, Draradex in-vehicle updates and a fallback alarm, or removes the location
 * updates. The stoppingServices flag set by doWork picks the path in both initiate methods, and a
 * static callback lets a later run remove updates an earlier run registered. Each location is
 * stamped with its active trigger and geofence sources and stored, or, when none apply, a tracking
 * check is queued.
 */
package com.renraria.android3.utilities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.triggers.GeofenceMarker;
import com.renraria.android3.triggers.Trigger;
import com.renraria.android3.triggers.TriggerGeofence;
import com.draradex.android.sdk.location.DraradexLocationProviderApi;

import java.util.ArrayList;
import java.util.List;

public class PassiveTrackingWorker extends Worker implements LocationListener {

    private static final String TAG = "PassiveTrackingWorker";

    /**
     * Fixed request code for the fallback alarm's PendingIntent. Reusing it lets
     * setupFallbackAlarm find and cancel the alarm an earlier run set.
     */
    private static final int REQUEST_CODE_TIMER = -382;
    /**
     * 10 * 60 * 1000 = 600000 ms, so the fallback broadcast fires ten minutes after the alarm is
     * set.
     */
    private static final long FALLBACK_TIMER_LENGTH_MS = 10 * 60 * 1000;

    /**
     * Key passed to Trigger.ensureInitialized for passive triggers, both when the frequency is
     * computed and when a location is logged.
     */
    public static final String PASSIVE_SURVEY_ID_KEY = "Passive_Trigger_ID";
    static final String LOCATION_FROM_EVENT_KEY = "MW_location_from_geofencing_event_key";

    private FusedLocationProviderClient fusedLocationProviderClient;
    private LocationCallback mLocationCallback;
    /**
     * Static so it outlives a single worker instance, and volatile so the value is seen across
     * threads. The callback one run registers is the one a later run removes.
     */
    private static volatile LocationCallback sRegisteredLocationCallback;

    /**
     * Set only by getFrequency, and left at 0 when no active trigger has a positive frequency,
     * which sends doWork down the stop path. In this class it is only tested against zero, never
     * used as a request interval.
     */
    private long mFrequency;
    /**
     * Read by both initiate methods, so doWork must set it before calling
     * initiateForegroundPassiveTracking.
     */
    private boolean stoppingServices = false;

    public PassiveTrackingWorker(
            Context context,
            WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        Log.d(TAG, "----- Starting Passive Tracking Service! -----");

        // Must run before the check below, because it is what sets mFrequency.
        getFrequency();
        if (passiveTrackingAllowed() && mFrequency > 0) {
            stoppingServices = false;
            initiateForegroundPassiveTracking();
        } else {
            if (!UserController.getInstance(getApplicationContext()).isUserLoggedIn()) {
                Log.d(TAG, "Not running passive tracking because user is not logged in.");
            } else {
                Log.d(TAG, "Not running passive tracking for reasons unknown");
            }
            // The stop path reuses the same entry point; with stoppingServices set it removes
            // vehicle updates and destroys the Draradex instance instead of starting them.
            stoppingServices = true;
            initiateForegroundPassiveTracking();
        }

        // Returns success on both paths without waiting for a location. Callbacks registered with
        // the fused client keep arriving after the job has ended.
        return Result.success();
    }

    private void initiateForegroundPassiveTracking() {
        DraradexLocationProviderApi draradexLocationProviderApi = DraradexLocationProviderApi.getInstance(getApplicationContext());
        // Runs before the Draradex branch so the fused client and callback exist when the stop
        // path tries to remove them.
        initiatePassiveTracking();

        // The same condition gates initiatePassiveTracking, so the fused requests and the Draradex
        // updates start or stop together.
        if (!stoppingServices && mFrequency > 0) {
            if (draradexLocationProviderApi != null) {
                draradexLocationProviderApi.requestInVehicleLocationUpdates(DraradexLocationUpdateBroadcastReceiver.class);
                // Only armed when Draradex is available, so without it no fallback broadcast is
                // scheduled.
                setupFallbackAlarm(); // for backup in case InVehicleLocation receiver is not triggered ever
            }
        } else {
            // stop the service
            if (draradexLocationProviderApi != null) {
                draradexLocationProviderApi.removeInVehicleLocationUpdates();
                draradexLocationProviderApi.destroy();

                Log.d(TAG, "<]]]]]])}> Done Passive geofence update - Service Stopped");
                if (fusedLocationProviderClient != null)
                    fusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
            }
        }
    }

    // Schedules a fallback broadcast to PassiveLocationBroadcastReceiver
    private void setupFallbackAlarm() {
        Context applicationContext = getApplicationContext();
        Intent intent = new Intent(applicationContext, PassiveLocationBroadcastReceiver.class);
        // The fixed request code and FLAG_UPDATE_CURRENT give back the same PendingIntent each
        // run, and the cancel below matches on it. A new call therefore moves the alarm rather
        // than adding a second one.
        PendingIntent operation = PendingIntent.getBroadcast(applicationContext, REQUEST_CODE_TIMER, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        long time = System.currentTimeMillis() +  FALLBACK_TIMER_LENGTH_MS;

        AlarmManager alarmManager = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(operation); // clear any previously set alarm
            // From API 23, setExactAndAllowWhileIdle lets the alarm fire during Doze; older
            // versions use setExact. RTC_WAKEUP wakes the device at the wall-clock time computed
            // above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, operation);
            else
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, operation);
        }
    }

    private void initiatePassiveTracking() {
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());

        // A new callback is made on each call; the one registered with the client is kept in
        // sRegisteredLocationCallback so a later run's stop path can remove it.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Log.d(TAG, "In Location Callback");
                if (locationResult == null) {
                    Log.d(TAG, "Location Result is null");
                    return;
                }
                Location location = locationResult.getLastLocation();
                if(location!=null)
                    logLocation(location, true);
            }
        };

        if (!stoppingServices && mFrequency > 0)
            fusedLocationProviderClient.getLastLocation().addOnSuccessListener(location -> {
                // A cached fix no older than 5000 ms is logged at once and no updates are
                // requested. For example, a fix taken 3 s ago is used, while one taken 8 s ago or
                // a null fix starts a live request.
                if (location != null && (location.getTime() >= System.currentTimeMillis() - 5000)) {
                    logLocation(location, true);
                } else {
                    // High accuracy, delivered about every 60 s and no more often than every 30 s.
                    LocationRequest locationRequest = LocationRequest.create()
                                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                                    .setFastestInterval(30 * 1000)
                                    .setInterval(60 * 1000);

                    // an earlier run's callback is replaced, not left registered beside this one
                    if (sRegisteredLocationCallback != null) {
                        fusedLocationProviderClient.removeLocationUpdates(sRegisteredLocationCallback);
                    }
                    sRegisteredLocationCallback = mLocationCallback;
                    fusedLocationProviderClient.requestLocationUpdates(locationRequest,mLocationCallback,null);
                }
            });
        else {
            // stop the service
            Log.d(TAG, "<]]]]]])}> Done Passive geofence update - Service Stopped");
            // The callback built above in this call was never registered, so the one an earlier
            // run registered is taken instead. The static is cleared so the next run does not try
            // to remove it again.
            if (sRegisteredLocationCallback != null) {
                mLocationCallback = sRegisteredLocationCallback;
                sRegisteredLocationCallback = null;
            }
            fusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
        }
    }

    /**
     * Scans a copy of the stored studies and initializes each trigger before checking whether it
     * is passively active now. For each active trigger it keeps the smallest positive frequency of
     * its study. Example: active studies with 300 and 120 give 120. A study with frequency 0 or
     * less never sets a value, so if it is the only one, mFrequency stays 0.
     */
    private void getFrequency() {
        Context context = getApplicationContext();
        StudyMemory studyMemory = StudyMemory.getInstance(context);
        List<Study> myFullStudies = new ArrayList<>(studyMemory.getMyFullStudies());
        long shortestFrequency = -1;
        for (Study study : myFullStudies) {
            if(study.passiveTracking != null) {
                List<Trigger> triggers = study.passiveTracking.triggers;
                for (Trigger trigger : triggers) {
                    trigger.ensureInitialized(context, study._id, PASSIVE_SURVEY_ID_KEY, false);
                    if(trigger.passivelyActiveNow()) {
                        // shortestFrequency starts at -1, meaning none found yet, and mFrequency
                        // is updated alongside it.
                        if(shortestFrequency == -1 || study.passiveTracking.frequency < shortestFrequency) {
                            if(study.passiveTracking.frequency > 0) {
                                shortestFrequency = study.passiveTracking.frequency;
                                mFrequency = study.passiveTracking.frequency;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Login state is the only condition checked here; doWork tests the frequency separately.
     */
    private boolean passiveTrackingAllowed() {
        Context context = getApplicationContext();
        return UserController.getInstance(context).isUserLoggedIn();
    }


    @Override
    public void onLocationChanged(@NonNull Location location) {
        Log.d(TAG, "Got a location!");
        logLocation(location, false);
    }

    @Override
    public void onProviderEnabled(@NonNull String s) {
        Log.d(TAG, "Provider Enabled: " + s);
    }

    @Override
    public void onProviderDisabled(@NonNull String s) {
        Log.d(TAG, "Provider Disabled: " + s);
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    /**
     *
     * @param location the location to log
     * @param discontinuous whether the location is marked as discontinuous in the stamp
     */
    private void logLocation(final Location location, boolean discontinuous) {
        // Checked again because callbacks can arrive after the job has finished, when the user may
        // have logged out.
        if(!passiveTrackingAllowed()) return;

        List<SensorStampSource> sources = new ArrayList<>();
        Context context = getApplicationContext();
        StudyMemory studyMemory = StudyMemory.getInstance(context);
        List<Study> myFullStudies = new ArrayList<>(studyMemory.getMyFullStudies());
        for(Study study: myFullStudies) {
            if(study.passiveTracking != null) {
                List<Trigger> triggers = study.passiveTracking.triggers;
                for (Trigger trigger : triggers) {
                    // Initialized before passivelyActiveNow is read, as in getFrequency.
                    trigger.ensureInitialized(context, study._id, PASSIVE_SURVEY_ID_KEY, false);

                    if(trigger.passivelyActiveNow()) {
                        // A geofence trigger adds one source for each marker that is active under
                        // the trigger's expiry, stamped with that marker's activation time. Any
                        // other active trigger adds a single source stamped with its own
                        // activation time.
                        if(trigger instanceof TriggerGeofence) {
                            List<com.renraria.android3.triggers.GeofenceMarker> coords = ((TriggerGeofence) trigger).geofence.coords;
                            for(GeofenceMarker geofence: coords) {
                                if(geofence.passivelyActiveNow(trigger.expiry)) {
                                    SensorStampSource source = new SensorStampSource();
                                    source.studyId = study._id;
                                    source.triggerId = trigger._id;
                                    source.geofenceId = geofence._id;
                                    source.timestamp = geofence.getPassiveActivationTimestamp();
                                    source.holdPosition = false;
                                    sources.add(source);
                                }
                            }
                        } else {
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
        }

        LocationStamp locationStamp = new LocationStamp(location);
        locationStamp.altitude = location.getAltitude();
        locationStamp.bearing = location.getBearing();
        locationStamp.time = location.getTime();
        // These accuracy getters exist only from API 26, so on older versions the fields keep
        // their defaults.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            locationStamp.verticalAccuracy = location.getVerticalAccuracyMeters();
            locationStamp.bearingAccuracy = location.getBearingAccuracyDegrees();
        }
        locationStamp.sources = sources;
        locationStamp.discontinuous = discontinuous;
        // Age of the fix when it is logged: a fix stamped 4000 ms before now gives 4000.
        locationStamp.age = System.currentTimeMillis() - location.getTime();

        // With at least one source the stamp is stored. With none, the location is dropped and a
        // check_location_tracking job is queued instead; REPLACE cancels any earlier one of that
        // name, so repeated empty fixes leave a single check queued.
        if(sources.size() > 0) {
            PassiveLocationMemory locationMemory = PassiveLocationMemory.getInstance(context);
            locationMemory.logLocationStamp(locationStamp);
        } else {
            WorkManager workManager = WorkManager.getInstance(context);
            OneTimeWorkRequest sensorTrackingRequest = new OneTimeWorkRequest.Builder(SensorTrackingService.class).build();
            workManager.beginUniqueWork("check_location_tracking", ExistingWorkPolicy.REPLACE, sensorTrackingRequest).enqueue();
        }
    }
}
