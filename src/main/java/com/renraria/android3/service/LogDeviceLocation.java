/*
 * Runs as a WorkManager job that reads the device's last known location. If the logged-in user has
 * studies whose passive tracking triggers are active now, it stores that location as a stamp
 * listing each active source. doWork only starts the location request and reports success; the
 * stamp is built later in the success callback by logLocation. When no trigger is active, the job
 * instead replaces any pending unique check_location_tracking work with a new
 * PassiveTrackingWorker run.
 */
package com.renraria.android3.service;

import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.triggers.GeofenceMarker;
import com.renraria.android3.triggers.Trigger;
import com.renraria.android3.triggers.TriggerGeofence;
import com.renraria.android3.utilities.LocationStamp;
import com.renraria.android3.utilities.PassiveLocationMemory;
import com.renraria.android3.utilities.PassiveTrackingWorker;
import com.renraria.android3.utilities.SensorStampSource;
import com.renraria.android3.utilities.StudyMemory;
import com.renraria.android3.utilities.UserController;

import java.util.ArrayList;
import java.util.List;

public class LogDeviceLocation extends Worker {
    private final static String TAG = "LogDeviceLocation";

    /**
     * Created fresh on each doWork call from the application context.
     */
    private FusedLocationProviderClient mFusedLocationClient;

    public LogDeviceLocation(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    // need to make sure to exit this thing fairly quickly
    @NonNull
    @Override
    public Result doWork() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());


        // Only the success path is handled; a failed lookup logs nothing and schedules nothing.
        mFusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                logLocation(location);
            }
        });

        // Returned as soon as the request is registered, before logLocation runs, so the job's
        // result does not reflect whether a location was stored.
        return Result.success();
    }

    // make one central method for checking whether it is OK to do anonymous tracking
    private boolean passiveTrackingAllowed() {
        UserController userController = UserController.getInstance(getApplicationContext());
        // Passive tracking is gated only on a logged-in user; a logged-out user gets neither a
        // stamp nor a rescheduled check.
        return userController.isUserLoggedIn();
    }

    private void logLocation(Location l) {
        if(!passiveTrackingAllowed()) {
            return;
        }
        List<SensorStampSource> sensorStampSources = new ArrayList<>();
        Context ctx = getApplicationContext();
        StudyMemory studyMemory = StudyMemory.getInstance(ctx);

        // Iterates over a copy of the stored studies list.
        List<Study> studiesList = new ArrayList<>(studyMemory.getMyFullStudies());
        for(Study study: studiesList) {
            if(study.passiveTracking != null) {
                for(Trigger trigger: study.passiveTracking.triggers) {
                    // Each trigger is initialized before its active state is read, with a fixed
                    // passive trigger id string and false as the last argument.
                    trigger.ensureInitialized(ctx, study._id, "Passive_Trigger_ID", false);
                    if (trigger.passivelyActiveNow()) {
                        if (trigger instanceof TriggerGeofence) {
                            TriggerGeofence triggerGeofence = (TriggerGeofence)trigger;
                            // A geofence trigger adds one source per active marker, carrying that
                            // marker's id and activation time. For example, three markers with two
                            // active give two sources. Any other trigger adds one source with no
                            // geofence id.
                            for(GeofenceMarker marker: triggerGeofence.geofence.coords) {
                                if(marker.passivelyActiveNow(triggerGeofence.expiry)) {
                                    SensorStampSource source = new SensorStampSource();
                                    source.studyId = study._id;
                                    source.triggerId = trigger._id;
                                    source.geofenceId = marker._id;
                                    source.timestamp = marker.getPassiveActivationTimestamp();
                                    source.holdPosition = false;
                                    sensorStampSources.add(source);
                                }

                            }
                        } else {
                            SensorStampSource source = new SensorStampSource();
                            source.studyId = study._id;
                            source.triggerId = trigger._id;
                            source.timestamp = trigger.getPassiveActivationTimestamp();
                            source.holdPosition = false;
                            sensorStampSources.add(source);
                        }
                    }
                }
            }
        }

        // Sources are collected before the null-location check, so with active triggers but no
        // known location this run stores nothing and schedules no follow-up worker.
        if(sensorStampSources.size() > 0) {
            // no last known location is available
            if (l == null) {
                return;
            }
            LocationStamp stamp = new LocationStamp(l);
            stamp.time = l.getTime();
            stamp.sources = sensorStampSources;
            stamp.discontinuous = true;
            // Age is how old the fix is at logging time: a fix taken at 10,000 ms and logged at
            // 25,000 ms gets age 15,000.
            stamp.age = System.currentTimeMillis() - l.getTime();

            PassiveLocationMemory.getInstance(ctx).logLocationStamp(stamp);
        } else {

            WorkManager workManager = WorkManager.getInstance(ctx);
            OneTimeWorkRequest passiveTrackingRequest = new OneTimeWorkRequest.Builder(PassiveTrackingWorker.class)
                    .build();

            // REPLACE cancels any queued or running work with the same unique name, so repeated
            // runs with no active triggers leave one pending check rather than a backlog.
            workManager
                    .beginUniqueWork("check_location_tracking", ExistingWorkPolicy.REPLACE, passiveTrackingRequest)
                    .enqueue();

        }

    }

}
