/*
 * Turns GPS fixes from the Android location service into LocationData ground-truth events.
 * configure builds the location manager, a listener and a handler, and takes the error sink from
 * the provider. doStart resets the first-fix offset and posts message 0; handling that message
 * checks fine-location permission and requests GPS updates, and doStop drops a pending request and
 * removes the updates. Failures and a missing permission are sent to the error sink rather than
 * thrown. releaseGroundTruth clears every reference, including the listener's owner, so later
 * callbacks are ignored.
 */
package com.draradex.locationengine.apklib.providers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

import app.location.engine.ServiceProvider;
import app.location.data.ErrorDataSource;
import app.location.data.GroundTruthDataSource;
import app.location.event.ErrorData;
import app.location.event.LocationData;
import app.location.common.Logger2;

import java.util.Map;

public class GpsGroundTruthDataService extends GroundTruthDataSource<ServiceProvider> {
    Context context;
    LocationManager locationManager;
    /**
     * Created in configure; release clears its owner so fixes arriving afterwards are dropped.
     */
    GpsGroundTruthListener listener;
    Handler handler;
    // difference between system time and fix time, taken from the first fix after start
    long firstFixOffset;
    /**
     * Taken from the provider in configure; the handler, doStop and the permission checks all need
     * it to be non-null.
     */
    ErrorDataSource sink;

    public GpsGroundTruthDataService(Context context) {
        super();
        this.context = context;
    }

    @Override
    protected void configure(ServiceProvider provider) {
        Context context = this.context;
        if (context != null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            listener = new GpsGroundTruthListener(this);
            // location updates are requested on the thread that created this handler
            handler = new Handler()
            {
                public void handleMessage(Message msg)
                {
                    Context context = GpsGroundTruthDataService.this.context;
                    LocationManager locationManager = GpsGroundTruthDataService.this.locationManager;
                    GpsGroundTruthListener listener = GpsGroundTruthDataService.this.listener;
                    ErrorDataSource sink = GpsGroundTruthDataService.this.sink;

                    // If release has cleared any of these references, the message does nothing.
                    if ((context != null) && (locationManager != null) && (listener != null) && sink != null)
                        if (context.checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION,Process.myPid(),Process.myUid()) == PackageManager.PERMISSION_GRANTED)
                            try {
                                // A minimum time and distance of zero ask for every fix; with no
                                // Looper argument, callbacks arrive on this handler's thread.
                                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
                            }
                            catch (Exception ex) {
                                Logger2.log("DefaultLocationGroundTruthDataService", ex);
                                sink.dispatchError(new ErrorData(ex));
                            }
                        else
                            sink.dispatchError(new ErrorData("Permission not granted: " + android.Manifest.permission.ACCESS_FINE_LOCATION));
                }
            };
            // Assigned after the handler is built; the handler reads it only when a message is
            // handled, by which time it is set.
            sink = provider.getErrorDataService();
        }
    }

    @Override
    protected void doStart(Map<String, Object> args) {
        Handler h = handler;
        if (h != null) {
            // Resets the sentinel so the first fix after each start records a new offset.
            firstFixOffset = Long.MIN_VALUE;
            // Registration runs on the handler's thread rather than on the caller's.
            h.sendEmptyMessage(0);
        }
    }

    @Override
    protected void doStop(Map<String, Object> args) {
        Handler h = handler;
        // Drops a start request that is still queued, so a quick start and stop does not register
        // after the removal below.
        if (h != null)
            h.removeMessages(0);
        Context context = this.context;
        LocationManager locationManager = this.locationManager;
        GpsGroundTruthListener listener = this.listener;
        ErrorDataSource sink = this.sink;

        if ((context != null) && (locationManager != null) && (listener != null) && sink != null)
            if (context.checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION,Process.myPid(),Process.myUid()) == PackageManager.PERMISSION_GRANTED)
                try {
                    locationManager.removeUpdates(listener);
                }
                catch (Exception ex) {
                    Logger2.log("DefaultLocationGroundTruthDataService", ex);
                    sink.dispatchError(new ErrorData(ex));
                }
            else
                sink.dispatchError(new ErrorData("Permission not granted: " + android.Manifest.permission.ACCESS_FINE_LOCATION));
    }

    @Override
    protected void releaseGroundTruth() {
        context = null;
        sink = null;
        Handler handler = this.handler;
        if (handler != null) {
            // A null token removes every pending message and callback.
            handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }
        GpsGroundTruthListener listener = this.listener;
        if (listener != null) {
            // Breaks the back-reference so a fix delivered after release fails the null check and
            // is skipped.
            listener.owner = null;
            this.listener = null;
        }
        locationManager = null;
    }

    static class GpsGroundTruthListener implements LocationListener {
        GpsGroundTruthDataService owner;

        GpsGroundTruthListener(GpsGroundTruthDataService owner) {
            this.owner = owner;
        }

        public void onLocationChanged(Location location) {
            GpsGroundTruthDataService owner = this.owner;
            if ((owner != null) && (location != null)) {
                long systemTime = System.currentTimeMillis();
                if (owner.firstFixOffset == Long.MIN_VALUE)
                    owner.firstFixOffset = systemTime - location.getTime();
                LocationData e = new LocationData();
                e.setTimestamp(location.getTime());
                e.setProvider(LocationData.providerFromName(location.getProvider()));
                e.setLatitude(location.getLatitude());
                e.setLongitude(location.getLongitude());
                e.setAltitude(location.getAltitude());
                e.setSpeed(location.getSpeed());
                e.setBearing(location.getBearing());
                e.setAccuracy(location.getAccuracy());
                if (Build.VERSION.SDK_INT >= 17) {
                    long sampleTime = location.getElapsedRealtimeNanos();
                    e.setSampleTime(sampleTime);
                    // Age of the fix in milliseconds on the boot clock; e.g. now 5,000,000,000 ns
                    // and sample 4,750,000,000 ns give 250.
                    e.setElapsedTime((SystemClock.elapsedRealtimeNanos() - sampleTime) / 1000000L);
                } else {
                    long timestamp = location.getTime();
                    // Age is measured against the first fix's lag: the first fix always gives 0,
                    // and with an offset of 2,000 a fix timed 9,000 received at 11,500 gives 500.
                    e.setElapsedTime(systemTime - (timestamp + owner.firstFixOffset));
                }
                e.getElapsedTime();

                owner.dispatchGroundTruth(e);
            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }
    }
}
