/*
 * Turns GPS fixes from the Android location service into LocationData events for the engine's
 * location stream. configure builds the location manager, the listener, a handler that registers
 * for updates, and takes the error sink from the provider. doStart resets the first-fix offset and
 * posts message 0, and doStop removes any queued request before removing updates.
 * isLocationAvailable reports whether the GPS provider is enabled. Exceptions and missing
 * fine-location permission are logged or passed to the error sink instead of being thrown.
 * releaseLocation clears every reference, including the listener's owner.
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
import app.location.data.LocationDataSource;
import app.location.event.ErrorData;
import app.location.event.LocationData;
import app.location.common.Logger2;

import java.util.Map;

public class GpsLocationDataService extends LocationDataSource<ServiceProvider>{

    Context context;
    LocationManager locationManager;
    /**
     * Built in configure; its owner is cleared on release so that later fixes are ignored.
     */
    GpsLocationListener listener;
    Handler handler;
    /**
     * Error source taken from the provider; permission failures and exceptions in every path are
     * dispatched here.
     */
    ErrorDataSource sink;

    // difference between system time and fix time, taken from the first fix after start
    long firstFixOffset;
    public GpsLocationDataService(Context context) {
        super();
        this.context = context;
    }

    @Override
    protected void configure(ServiceProvider provider) {
        Context context = this.context;
        if (context != null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            listener = new GpsLocationListener(this);
            // location updates are requested on the thread that created this handler
            handler = new Handler()
            {
                public void handleMessage(Message msg)
                {
                    Context context = GpsLocationDataService.this.context;
                    LocationManager locationManager = GpsLocationDataService.this.locationManager;
                    GpsLocationListener listener = GpsLocationDataService.this.listener;
                    ErrorDataSource sink = GpsLocationDataService.this.sink;

                    // Every reference must still be set; after releaseLocation the queued message
                    // is a no-op.
                    if ((context != null) && (locationManager != null) && (listener != null) && sink != null)
                        if (context.checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION,Process.myPid(),Process.myUid()) == PackageManager.PERMISSION_GRANTED)
                                    try {
                                        // Zero minimum time and distance request every fix; the
                                        // callbacks use the looper of this handler's thread.
                                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
                                    }
                                    catch (Exception ex) {
                                        Logger2.log("DefaultLocationDataService", ex);
                                        sink.dispatchError(new ErrorData(ex));
                                    }
                                else
                                    sink.dispatchError(new ErrorData("Permission not granted: " + android.Manifest.permission.ACCESS_FINE_LOCATION));
                }
            };
            // Set after the handler exists; the handler only reads it when a message runs.
            sink = provider.getErrorDataService();
        }
    }

    @Override
    protected void doStart(Map<String, Object> args) {
        Handler h = handler;
        if (h != null) {
            // Long.MIN_VALUE marks that no fix has arrived since this start.
            firstFixOffset = Long.MIN_VALUE;
            // Defers registration to the handler's thread; doStop can still cancel it while it is
            // queued.
            h.sendEmptyMessage(0);
        }
    }

    @Override
    protected void doStop(Map<String, Object> args) {
        Handler h = handler;
        // Removes a pending start so that updates are not registered after the removal below.
        if (h != null)
            h.removeMessages(0);
        Context context = this.context;
        LocationManager locationManager = this.locationManager;
        GpsLocationListener listener = this.listener;
        ErrorDataSource sink = this.sink;

        if ((context != null) && (locationManager != null) && (listener != null) && sink != null)
            if (context.checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION,Process.myPid(),Process.myUid()) == PackageManager.PERMISSION_GRANTED)
                    try {
                        locationManager.removeUpdates(listener);
                    }
                    catch (Exception ex) {
                        Logger2.log("DefaultLocationDataService", ex);
                        sink.dispatchError(new ErrorData(ex));
                    }
                else
                    sink.dispatchError(new ErrorData("Permission not granted: " + android.Manifest.permission.ACCESS_FINE_LOCATION));
    }

    @Override
    public boolean isLocationAvailable() {
        boolean available = false;

        Context context = this.context;
        ErrorDataSource sink = this.sink;
        LocationManager locationManager = this.locationManager;

        // Any permission result other than PERMISSION_DENIED allows the provider check; a denial
        // is reported to the sink and the method returns false.
        if ((context != null) && (sink != null) && (locationManager != null))
            if (context.checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION,Process.myPid(),Process.myUid()) != PackageManager.PERMISSION_DENIED)
                try {
                    // True only when the GPS provider is enabled; an exception is logged and
                    // reported and leaves the result false.
                    available = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                }
                catch (Exception ex) {
                    Logger2.log("DefaultLocationDataService", ex);
                    sink.dispatchError(new ErrorData(ex));
                }
            else
                sink.dispatchError(new ErrorData("Permission not granted: " + android.Manifest.permission.ACCESS_FINE_LOCATION));
        return available;
    }

    @Override
    protected void releaseLocation() {
        context = null;
        sink = null;
        Handler handler = this.handler;
        if (handler != null) {
            // A null token clears all pending messages and callbacks.
            handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }
        GpsLocationListener listener = this.listener;
        if (listener != null) {
            // Clearing the owner makes any fix still in flight fail the null check.
            listener.owner = null;
            this.listener = null;
        }
        locationManager = null;
    }

    static class GpsLocationListener implements LocationListener {
        GpsLocationDataService owner;

        GpsLocationListener(GpsLocationDataService owner) {
            this.owner = owner;
        }

        public void onLocationChanged(Location location) {
            GpsLocationDataService owner = this.owner;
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
                    // Age in milliseconds from the boot clock; e.g. a sample at 4,750,000,000 ns
                    // read at 5,000,000,000 ns gives 250.
                    e.setElapsedTime((SystemClock.elapsedRealtimeNanos() - sampleTime) / 1000000L);
                } else {
                    long timestamp = location.getTime();
                    // The first fix gives 0; with offset 2,000, a fix timed 9,000 read at 11,500
                    // gives 500, its age beyond the first fix's lag.
                    e.setElapsedTime(systemTime - (timestamp + owner.firstFixOffset));
                }
                e.getElapsedTime();
                e.getTimestampValue();
                e.getProviderName();
                e.getLatitude();
                e.getLongitude();
                e.getAccuracy();
                e.getSpeed();
                e.getBearing();
                e.getAltitude();
                e.getSampleTime();
                e.getElapsedTime();

                // The event carries the fix's timestamp, position, motion, accuracy and computed
                // age.
                owner.dispatchLocation(e);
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
