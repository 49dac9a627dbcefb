/*
 * Runs as a foreground service. On a "start" command with location permissions granted, it
 * subscribes to fused location updates and to Draradex in-vehicle updates, and on "stop" or
 * destruction it removes both. Fused fixes reach logLocation through the callback built in
 * onCreate. logLocation tags each fix with the passive-tracking triggers active right now across
 * the user's studies. A tagged stamp goes to PassiveLocationMemory; an untagged one is dropped and
 * a sensor-tracking check is queued instead. In-vehicle fixes are not handled here: they go to the
 * receiver class named in the request.
 */
package com.renraria.android3.utilities;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.renraria.android3.R;
import com.renraria.android3.main.screens.MainActivity;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.triggers.GeofenceMarker;
import com.renraria.android3.triggers.Trigger;
import com.renraria.android3.triggers.TriggerGeofence;
import com.draradex.android.sdk.location.DraradexLocationProviderApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Foreground service that, while started with "start", gets fused location updates (high accuracy,
 * about every 30 to 60 s) and Draradex in-vehicle updates, and turns each fix into a location
 * stamp; "stop" ends both and the service.
 */
public class DraradexInVehicleLocationUpdateRunnerService extends Service implements LocationListener {

    static final String TAG = DraradexInVehicleLocationUpdateRunnerService.class.getCanonicalName();

    private static final long FALLBACK_TIMER_LENGTH_MS = 1000 * 60 * 5;

    private FusedLocationProviderClient mFusedLocationProviderClient;
    private LocationCallback mLocationCallback;

    /**
     * Channel id shared by createNotificationChannel and the notification builder, so the
     * foreground notification always lands in this channel.
     */
    public static final String SENSOR_TRACKING_CHANNEL = "MW_Sensor_Channel";
    private static final int NOTIFICATION_ID = 66;

    private static final int REQUEST_CODE_TIMER = -382;


    @Override
    public void onCreate() {
        super.onCreate();

        // The service is promoted to foreground only on API 26 and up; on older releases it runs
        // as a plain started service with no notification.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, getNotification());
        }

        // Created once per service instance; onStartCommand checks it for null and ignores every
        // command while it is missing.
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(DraradexInVehicleLocationUpdateRunnerService.this);

        // The same callback instance is used both to request and to remove fused updates, so it
        // must stay one object for the service's life.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Log.d(TAG, "In Draradex Location Callback");
                if (locationResult == null) {
                    Log.d(TAG, "Location Result is null");
                    return;
                }
                // A result may hold several fixes; only the newest is logged, passed with
                // wifiVerified true, which becomes the stamp's discontinuous flag.
                Location location = locationResult.getLastLocation();
                if(location != null) {
                    logLocation(location, true);
                }
            }
        };
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public NotificationChannel createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager)  getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Looks up an existing channel first, so repeated calls reuse it instead of building a new
        // one each time.
        NotificationChannel mChannel = notificationManager.getNotificationChannel(SENSOR_TRACKING_CHANNEL);
        if(mChannel == null) {

            // Low importance posts the notification without sound, and the launcher badge is
            // turned off.
            mChannel = new NotificationChannel(SENSOR_TRACKING_CHANNEL, "RenraRia Sensors Notification", NotificationManager.IMPORTANCE_LOW);
            mChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        return mChannel;
    }

    private Notification getNotification() {
        Context context = getApplicationContext();
        Resources resources = context.getResources();

        Intent myIntent = new Intent(context, MainActivity.class);
        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required for
        // PendingIntents on Android 12 and later, and FLAG_UPDATE_CURRENT reuses any existing
        // PendingIntent with request code 2020.
        PendingIntent notificationIntent = PendingIntent.getActivity(context,2020,myIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(DraradexInVehicleLocationUpdateRunnerService.this, SENSOR_TRACKING_CHANNEL)
                .setTicker(resources.getString(R.string.sensor_foreground_tickerText))
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_notification_logo)
                .setContentTitle(resources.getString(R.string.sensor_foreground_contentTitle))
                .setContentText(resources.getString(R.string.sensor_foreground_contentText))
                .setContentIntent(notificationIntent);

        String channelId = "";

        // The builder already carries SENSOR_TRACKING_CHANNEL; on API 26+ the channel is created
        // here first so that id names a real channel, then set again from the channel object.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = createNotificationChannel();
            channelId = channel.getId();
            Log.d("DRARADEX", "Channel NotificationId: " + channelId);
            builder.setChannelId(channelId);
        }

        return builder.build();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stays null when the system restarts this sticky service with a null intent, so such a
        // restart matches neither branch and requests nothing.
        String action = null;

        if(mFusedLocationProviderClient != null) {
            if(intent != null) {
                action = intent.getAction();
            }
            if("start".equals(action)) {
                // Both fine and coarse permission must be granted; if either is missing, "start"
                // silently does nothing.
                if(ActivityCompat.checkSelfPermission(DraradexInVehicleLocationUpdateRunnerService.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(DraradexInVehicleLocationUpdateRunnerService.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // High accuracy, aiming for a fix every 60 s but accepting them as often as
                    // every 30 s.
                    LocationRequest mLocationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setFastestInterval(30000).setInterval(60000);
                    mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);

                    DraradexLocationProviderApi ipa = DraradexLocationProviderApi.getInstance(this);
                    // In-vehicle fixes are delivered to DraradexLocationUpdateBroadcastReceiver,
                    // not to this service, so they take that receiver's logging path.
                    ipa.requestInVehicleLocationUpdates(com.renraria.android3.utilities.DraradexLocationUpdateBroadcastReceiver.class);
                }
            } else if("stop".equals(action)) {
                if(mLocationCallback != null) {
                    mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
                }
                DraradexLocationProviderApi.getInstance(this).removeInVehicleLocationUpdates();
                // stopSelf leads to onDestroy, which removes both subscriptions a second time.
                DraradexInVehicleLocationUpdateRunnerService.this.stopSelf();
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed; that restart
        // passes a null intent, handled by the action check above.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Passive tracking counts as allowed exactly when a user is logged in.
     */
    private boolean passiveTrackingAllowed() {
        UserController controller = UserController.getInstance(getApplicationContext());

        return controller.isUserLoggedIn();
    }


    /**
     * Builds and stores a LocationStamp for one fix; with no logged-in user it returns at once,
     * storing nothing and queuing no work.
     */
    private void logLocation(Location location, boolean wifiVerified) {
        if (!this.passiveTrackingAllowed()) {
            return;
        }
        List<SensorStampSource> triggerActions = new ArrayList<>();


        Context context = getApplicationContext();
        StudyMemory sm = StudyMemory.getInstance(context);

        // Iterates over a copy, so a change to StudyMemory's list during the loop does not disturb
        // it.
        List<Study> studies = new ArrayList<>(sm.getMyFullStudies());
        for (Study study : studies) {
            if (study.passiveTracking != null) {
                for (Trigger trigger : study.passiveTracking.triggers) {

                    // Each trigger is initialized with its study's id and the passive-tracking key
                    // before its activity is checked.
                    trigger.ensureInitialized(context, study._id, "Passive_Trigger_ID", false);

                    if (trigger.passivelyActiveNow()) {


                        // A geofence trigger yields one source per marker still active within the
                        // trigger's expiry, with the marker's own activation time; any other
                        // active trigger yields one source. Example: a geofence trigger with three
                        // markers, two active, plus one active plain trigger gives three sources.
                        if (trigger instanceof TriggerGeofence) {
                            for (GeofenceMarker marker : ((TriggerGeofence) trigger).geofence.coords) {
                                //It might be true that the trigger has activated, but the marker has (mostly) passed...
                                if (marker.passivelyActiveNow(trigger.expiry)) {
                                    SensorStampSource source = new SensorStampSource();
                                    source.studyId = study._id;
                                    source.triggerId = trigger._id;
                                    source.geofenceId = marker._id;
                                    source.timestamp = marker.getPassiveActivationTimestamp();
                                    source.holdPosition = false;

                                    triggerActions.add(source);
                                }
                            }
                        } else {
                            SensorStampSource source = new SensorStampSource();
                            source.studyId = study._id;
                            source.triggerId = trigger._id;
                            source.timestamp = trigger.getPassiveActivationTimestamp();
                            source.holdPosition = false;

                            triggerActions.add(source);
                        }
                    }
                }
            }
        }

        LocationStamp stamp = new LocationStamp(location);
        stamp.altitude = location.getAltitude();
        stamp.bearing = location.getBearing();
        stamp.time = location.getTime();
        // Vertical and bearing accuracy exist only from API 26, so on older devices those stamp
        // fields keep their defaults.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stamp.verticalAccuracy = location.getVerticalAccuracyMeters();
            stamp.bearingAccuracy = location.getBearingAccuracyDegrees();
        }
        stamp.sources = triggerActions;
        // Copies the wifiVerified argument; both callers in this class pass true.
        stamp.discontinuous = wifiVerified;
        // How stale the fix is when logged: a fix timed 2,500 ms before now gives 2500; a fix time
        // ahead of the device clock gives a negative age.
        stamp.age = System.currentTimeMillis() - location.getTime();
        // Stamps with no active trigger are not stored. Instead a SensorTrackingService run is
        // queued as unique work "check_all_sensors_tracking"; REPLACE cancels any unfinished run
        // of that name and queues a fresh one.
        if (triggerActions.size() > 0) {
            PassiveLocationMemory pm = PassiveLocationMemory.getInstance(context);
            pm.logLocationStamp(stamp);
        }  else {
            WorkManager workManager = WorkManager.getInstance(context);
            OneTimeWorkRequest runSensorsOnceWorkRequest = new OneTimeWorkRequest.Builder(SensorTrackingService.class).build();
            workManager.beginUniqueWork("check_all_sensors_tracking", ExistingWorkPolicy.REPLACE, runSensorsOnceWorkRequest).enqueue();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // LocationListener fixes are logged exactly like fused ones, also with wifiVerified true.
        logLocation(location, true);
    }

    @Override
    public void onDestroy() {
        // Removing here as well as on "stop" ends the subscriptions even when the system destroys
        // the service without a stop command.
        if(mLocationCallback != null) {
            mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
        }
        DraradexLocationProviderApi.getInstance(this).removeInVehicleLocationUpdates();
        super.onDestroy();
    }
}
