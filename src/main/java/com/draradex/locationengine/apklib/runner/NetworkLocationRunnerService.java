/*
 * Turns delayed requests into either network-provider location updates or exact alarms, both
 * delivered through one broadcast PendingIntent to the registered receiver. submitDelayed queues a
 * PendingRequest, which is also the returned token, then re-arms delivery for the soonest
 * remaining timeout. onReceive, under a wake lock named by the action, walks the queue and runs
 * each request whose time is mostly over, passing the fresh location when one arrived and differs
 * from the last, otherwise none. release marks a request done and stops updates once none are
 * live, and dispose must run stopUpdates before it clears the context and managers that method
 * reads.
 */
package com.draradex.locationengine.apklib.runner;

import app.location.common.Logger2;
import app.location.data.ErrorDataSource;
import app.location.data.WakeLockDataService;
import app.location.engine.ServiceProvider;
import app.location.event.ErrorData;
import app.location.event.LocationData;
import app.location.runner.NetworkRunnable;
import app.location.runner.NetworkThreadPoolBase;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import com.draradex.locationengine.apklib.util.EngineUtils;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NetworkLocationRunnerService extends NetworkThreadPoolBase {
    @Override
    public void dispose() {
        action = null;
        if (receiver != null) {
            if (context != null) {
                context.unregisterReceiver(receiver);
            }
            // Detaching the receiver makes a broadcast already in delivery find no service and do
            // nothing.
            receiver.service = null;
            receiver = null;
        }
        lastLocation = null;
        if (pendingIntent != null) {
            stopUpdates(pendingIntent);
            pendingIntent = null;
        }
        if (pendingRequests != null) {
            pendingRequests.clear();
            pendingRequests = null;
        }
        tracker = null;
        context = null;
        alarmManager = null;
        errorDataSource = null;
        locationManager = null;
    }

    @Override
    public Object submitDelayed(final NetworkRunnable runnable, final long timeoutMillis) {
        Object token = null;
        // After dispose either is null, so no request is queued and null is returned.
        if (pendingRequests != null && pendingIntent != null) {
            PendingRequest pendingRequest = new PendingRequest();
            pendingRequest.timestamp = System.currentTimeMillis();
            pendingRequest.callback = runnable;
            pendingRequest.timeout = timeoutMillis;
            pendingRequests.add(pendingRequest);
            long nextTimeout = timeoutMillis;
            // nextTimeout is the least time left over live requests, timeout minus age, with the
            // new request counting its full timeout. Example: a 90000 ms request queued 30000 ms
            // ago leaves 60000, so adding a 120000 ms request gives 60000.
            for (final PendingRequest request : pendingRequests) {
                if (request.state != 1) {
                    nextTimeout = Math.min(nextTimeout, request.timeout - (pendingRequest.timestamp - request.timestamp));
                }
            }
            // Clearing both the location request and the alarm first leaves only the one armed
            // below.
            stopUpdates(pendingIntent);
            // Reads as: API below 21, or not (over a minute and updates granted). So network
            // updates are used only on 21+, for more than 60000 ms, and when requestNetworkUpdates
            // succeeds; otherwise an alarm is set. With nextTimeout 60000 from the example above,
            // the alarm path is taken.
            if (Build.VERSION.SDK_INT < 21 || (nextTimeout > 1000 * 60 && requestNetworkUpdates(nextTimeout)) == false) {
                scheduleAlarm(nextTimeout);
            }
            // The request object itself is the token that release compares by identity.
            token = pendingRequest;
        }
        return token;
    }

    @Override
    public void release(final Object token) {
        Queue<PendingRequest> localPendingRequests = pendingRequests;
        PendingIntent localPendingIntent = pendingIntent;
        // After dispose the queue is null and release does nothing.
        if (localPendingRequests != null) {
            boolean hasLive = false;
            synchronized (localPendingRequests) {
                for (final Iterator<PendingRequest> iterator = localPendingRequests.iterator(); iterator.hasNext();) {
                    PendingRequest currentRequest = iterator.next();
                    // Identity match: only the exact object returned by submitDelayed is marked,
                    // and every done request, this one or earlier ones, is then dropped from the
                    // queue.
                    if (currentRequest == token) {
                        currentRequest.state = 1;
                    }
                    if (currentRequest.state != 1) {
                        hasLive = true;
                    } else {
                        iterator.remove();
                    }
                }
            }
            // With no live request left, the shared PendingIntent is cleared of both location
            // updates and alarms.
            if (!hasLive) {
                stopUpdates(localPendingIntent);
            }
        }
    }

    /**
     * Arms an exact alarm on API 19 and up and a plain set below it, both timed against
     * elapsedRealtime; this does nothing after dispose.
     */
    void scheduleAlarm(final long timeoutMillis) {
        AlarmManager localAlarmManager = alarmManager;
        PendingIntent localPendingIntent = pendingIntent;
        if (localAlarmManager != null && localPendingIntent != null) {

            if (Build.VERSION.SDK_INT >= 19) {
                // on API 21+ the alarm is capped at 15 seconds
                if (Build.VERSION.SDK_INT >= 21 && timeoutMillis > 1000 * 15) {
                    // Example: a 40000 ms request on API 21 fires at 15000, is rescheduled for the
                    // 25000 left, fires capped again at about 30000, and then runs since that
                    // reaches its 75% mark.
                    localAlarmManager.setExact(2, 1000 * 15 + SystemClock.elapsedRealtime(), localPendingIntent);
                }
                else {
                    localAlarmManager.setExact(2, timeoutMillis + SystemClock.elapsedRealtime(), localPendingIntent);
                }
            }
            else {
                localAlarmManager.set(2, timeoutMillis + SystemClock.elapsedRealtime(), localPendingIntent);
            }
        }
    }

    /**
     * Removes network updates and cancels the alarm for the given PendingIntent; failures and a
     * missing coarse location permission are reported to the ErrorDataSource instead of thrown.
     */
    void stopUpdates(final PendingIntent pendingIntent) {
        Context localContext = context;
        LocationManager localLocationManager = locationManager;
        ErrorDataSource localErrorDataSource = errorDataSource;
        AlarmManager localAlarmManager = alarmManager;
        if (localContext != null && localLocationManager != null && localErrorDataSource != null && localAlarmManager != null) {
            // removeUpdates is only attempted when coarse location permission is granted to this
            // process.
            if (localContext.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
                try {
                    localLocationManager.removeUpdates(pendingIntent);
                }
                catch (Exception e) {
                    Logger2.log("DefaultNetworkLocationRunnerService", e);
                    ErrorData errorData = new ErrorData(e);
                    localErrorDataSource.dispatchError(errorData);
                }
            }
            else {
                ErrorData errorData = new ErrorData("Permission not granted: " + Manifest.permission.ACCESS_COARSE_LOCATION);
                localErrorDataSource.dispatchError(errorData);
            }
            // The alarm is cancelled whatever the permission outcome, since AlarmManager needs no
            // location permission.
            localAlarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Returns true only when permission is granted, the network provider is enabled and the
     * request goes through; a disabled provider returns false without an error, and the caller
     * then falls back to an alarm.
     */
    boolean requestNetworkUpdates(long timeoutMillis) {
        Context localContext = context;
        LocationManager localLocationManager = locationManager;
        PendingIntent localPendingIntent = pendingIntent;
        ErrorDataSource localErrorDataSource = errorDataSource;

        if (localContext != null && localLocationManager != null && localPendingIntent != null && localErrorDataSource != null) {
            if (localContext.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
                try {
                    if (localLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        // timeoutMillis is the minimum time between updates and the minimum
                        // distance is 0, so only time gates delivery.
                        localLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, timeoutMillis, 0f, localPendingIntent);
                        return true;
                    }
                }
                catch (Exception e) {
                    Logger2.log("DefaultNetworkLocationRunnerService", e);
                    ErrorData errorData = new ErrorData(e);
                    localErrorDataSource.dispatchError(errorData);
                }
            }
            else {
                ErrorData errorData = new ErrorData("Permission not granted: " + Manifest.permission.ACCESS_COARSE_LOCATION);
                localErrorDataSource.dispatchError(errorData);
            }
        }
        return false;
    }

    public NetworkLocationRunnerService(ServiceProvider serviceProvider, Context context, final String action) {
        this.context = context;
        this.action = action;
        receiver = new NetworkLocationReceiver(this);
        // On API 33 and up the receiver is registered as not exported, so only this app's
        // broadcasts reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            context.registerReceiver(receiver, new IntentFilter(action));
        }
        // The PendingIntent targets this package with the same action, so both location updates
        // and alarms land in the receiver above; the action's hash code is the request code.
        pendingIntent = PendingIntent.getBroadcast(context, action.hashCode(), new Intent(action).setPackage(context.getPackageName()), EngineUtils.withPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT, true));
        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        errorDataSource = serviceProvider.getErrorDataService();
        tracker = serviceProvider.getWakeLockDataService();
    }

    /**
     * One delayed request: timestamp is the wall-clock submit time, timeout its budget in ms, and
     * state 1 marks it done while 0 means live.
     */
    static class PendingRequest {
        NetworkRunnable callback;
        long timestamp;
        long timeout;
        int state;
    }

    static class NetworkLocationReceiver extends BroadcastReceiver {
        NetworkLocationReceiver(final NetworkLocationRunnerService service) {
            this.service = service;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String receivedAction = intent.getAction();
            final NetworkLocationRunnerService localService = service;
            final WakeLockDataService localTracker = localService != null ? localService.tracker : null;
            final String localAction = localService != null ? localService.action : null;
            final Queue<PendingRequest> localPendingRequests = localService != null ? localService.pendingRequests : null;
            final PendingIntent localPendingIntent = localService != null ? localService.pendingIntent : null;
            // Does nothing after dispose, when the service link or any field it needs is null.
            if (localService != null && localTracker != null && localAction != null && localPendingRequests != null && localPendingIntent != null) {
                // The wake lock named by the action is held while callbacks run and is released in
                // finally even if one throws.
                localTracker.acquire(localAction);

                try {
                    // Locked on the queue like release, so a request cannot be marked done partway
                    // through this walk.
                    synchronized (localPendingRequests) {
                        for (final Iterator<PendingRequest> iterator = localPendingRequests.iterator(); iterator.hasNext();) {
                            final PendingRequest currentRequest = iterator.next();
                            // Requests marked done by release are dropped here without running.
                            if (currentRequest.state == 1) {
                                iterator.remove();
                                continue;
                            }
                            final long timePassed = System.currentTimeMillis() - currentRequest.timestamp;
                            // A request counts as due once three quarters of its timeout have
                            // passed: for 60000 ms, after 45000 ms.
                            final long minInterval = (long)(currentRequest.timeout - .25 * currentRequest.timeout);
                            final long timeout = currentRequest.timeout;

                            // A provider enabled or disabled broadcast: a due request runs without
                            // a location.
                            if (intent.hasExtra(LocationManager.KEY_PROVIDER_ENABLED)) {
                                final boolean enabled = intent.getBooleanExtra(LocationManager.KEY_PROVIDER_ENABLED, false);
                                if (timePassed >= minInterval) {
                                    iterator.remove();
                                    localService.stopUpdates(localPendingIntent);
                                    currentRequest.callback.run();
                                }
                                else if (enabled == false) {
                                    iterator.remove();
                                    localService.stopUpdates(localPendingIntent);
                                    final long remainingTime = currentRequest.timeout - timePassed;
                                    localService.scheduleAlarm(remainingTime);
                                }
                            }
                            else if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) {
                                if (timePassed >= minInterval) {
                                    iterator.remove();
                                    localService.stopUpdates(localPendingIntent);
                                    final Location androidLocation = (Location)intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
                                    final LocationData location = EngineUtils.fromLocation("DefaultNetworkLocationRunnerService", androidLocation);
                                    if (location != null && (localService.lastLocation == null || EngineUtils.isLatLngChanged(location, localService.lastLocation))) {
                                        localService.lastLocation = location;
                                        currentRequest.callback.runWith(location);
                                    }
                                    else {
                                        currentRequest.callback.run();
                                    }
                                }
                                else {
                                    // An early fix re-arms for the time left. Example: timeout
                                    // 300000 with 120000 passed leaves 180000, which is over a
                                    // minute, so network updates are requested again; a failure
                                    // falls back to an alarm.
                                    final long remainingTime = currentRequest.timeout - timePassed;
                                    boolean result = false;
                                    if (remainingTime > 60 * 1000) {

                                        // re-request network updates when more than a minute remains
                                        result = localService.requestNetworkUpdates(remainingTime);
                                    }
                                    if (result == false) {
                                        localService.stopUpdates(localPendingIntent);
                                        localService.scheduleAlarm(remainingTime);
                                    }
                                }
                            }
                            else {
                                // No location extras, as with the alarm: a due request runs
                                // without a location, otherwise the alarm is set for the time
                                // left.
                                if (timePassed >= minInterval) {
                                    iterator.remove();
                                    localService.stopUpdates(localPendingIntent);
                                    currentRequest.callback.run();
                                }
                                else {
                                    final long remainingTime = currentRequest.timeout - timePassed;
                                    localService.scheduleAlarm(remainingTime);
                                }
                            }
                        }
                    }
                }
                finally {
                    localTracker.release(localAction);
                }
            }
        }

        NetworkLocationRunnerService service;
    }

    /**
     * A ConcurrentLinkedQueue, so submitDelayed can add without locking while the receiver and
     * release iterate under the queue's lock.
     */
    Queue<PendingRequest> pendingRequests = new ConcurrentLinkedQueue<PendingRequest>();
    /**
     * The last location handed to a callback; a new fix with unchanged coordinates is not passed
     * on.
     */
    LocationData lastLocation;
    Context context;
    /**
     * The broadcast action, also used as the wake lock name in onReceive.
     */
    String action;
    PendingIntent pendingIntent;
    AlarmManager alarmManager;
    NetworkLocationReceiver receiver;
    ErrorDataSource errorDataSource;
    LocationManager locationManager;
    WakeLockDataService tracker;
}
