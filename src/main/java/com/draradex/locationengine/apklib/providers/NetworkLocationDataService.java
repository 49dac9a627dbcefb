/*
 * Turns network-provider fixes from the Android location service into LocationData events.
 * configure builds the location manager, the listener and a handler, and takes the error sink from
 * the provider. doStart posts message 0; handling it checks coarse-location permission and
 * requests network updates, and doStop drops a pending request and removes the updates.
 * isLocationAvailable reports whether the network provider is enabled. Conversion of each fix is
 * delegated to EngineUtils.fromLocation, and only a non-null result is dispatched; releaseLocation
 * clears every reference so later callbacks are ignored.
 */
package com.draradex.locationengine.apklib.providers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;

import app.location.engine.ServiceProvider;
import app.location.data.ErrorDataSource;
import app.location.data.NetworkLocationDataSource;
import app.location.event.ErrorData;
import app.location.event.LocationData;
import app.location.common.Logger2;

import com.draradex.locationengine.apklib.util.EngineUtils;

import java.util.Map;

public class NetworkLocationDataService extends NetworkLocationDataSource<ServiceProvider> {
    Context context;
    LocationManager locationManager;
    /**
     * Created in configure; releaseLocation clears its owner.
     */
    NetworkLocationListener listener;
    Handler handler;
    /**
     * Taken from the provider; every permission failure and caught exception is reported here.
     */
    ErrorDataSource sink;

    public NetworkLocationDataService(Context context) {
        super();
        this.context = context;
    }

    @Override
    protected void configure(ServiceProvider provider) {
        Context context = this.context;
        if (context != null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            listener = new NetworkLocationListener(this);
            // Built on the thread that calls configure; requestLocationUpdates below has no Looper
            // argument, so location callbacks arrive on this thread.
            handler = new Handler() {
                public void handleMessage(android.os.Message msg) {
                    Context context = NetworkLocationDataService.this.context;
                    LocationManager locationManager = NetworkLocationDataService.this.locationManager;
                    NetworkLocationListener listener = NetworkLocationDataService.this.listener;
                    ErrorDataSource sink = NetworkLocationDataService.this.sink;

                    // After releaseLocation some of these are null and the message does nothing.
                    if ((context != null) && (locationManager != null) && (listener != null) && (sink != null))
                        if (context.checkPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED)
                            try {
                                // Zero minimum time and distance request every network fix.
                                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
                            } catch (Exception ex) {
                                Logger2.log("DefaultNetworkLocationDataService", ex);
                                sink.dispatchError(new ErrorData(ex));
                            }
                        else
                            sink.dispatchError(new ErrorData("Permission not granted: " + android.Manifest.permission.ACCESS_COARSE_LOCATION));
                }
            };
            // Read by the handler only when a message is handled, after this assignment.
            sink = provider.getErrorDataService();
        }
    }

    @Override
    protected void doStart(Map<String, Object> args) {
        Handler h = handler;
        // Registration is deferred to the handler's thread; doStop can cancel it while it is still
        // queued.
        if (h != null)
            h.sendEmptyMessage(0);
    }

    @Override
    protected void doStop(Map<String, Object> args) {
        Handler h = handler;
        // Removes a queued start so updates are not registered after they are removed below.
        if (h != null)
            h.removeMessages(0);
        Context context = this.context;
        LocationManager locationManager = this.locationManager;
        NetworkLocationListener listener = this.listener;
        ErrorDataSource sink = this.sink;

        if ((context != null) && (locationManager != null) && (listener != null) && (sink != null))
            if (context.checkPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED)
                try {
                    locationManager.removeUpdates(listener);
                } catch (Exception ex) {
                    Logger2.log("DefaultNetworkLocationDataService", ex);
                    sink.dispatchError(new ErrorData(ex));
                }
            else
                sink.dispatchError(new ErrorData("Permission not granted: " + android.Manifest.permission.ACCESS_COARSE_LOCATION));
    }

    @Override
    public boolean isLocationAvailable() {
        boolean available = false;
        Context context = this.context;
        ErrorDataSource sink = this.sink;
        LocationManager locationManager = this.locationManager;

        // Any permission result other than PERMISSION_DENIED allows the check; a denial is
        // reported and the method returns false.
        if ((context != null) && (sink != null) && (locationManager != null))
            if (context.checkPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_DENIED)
                try {
                    // True only when the network provider is enabled; an exception is logged and
                    // reported and leaves the result false.
                    available = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                } catch (Exception ex) {
                    Logger2.log("DefaultNetworkLocationDataService", ex);
                    sink.dispatchError(new ErrorData(ex));
                }
            else
                sink.dispatchError(new ErrorData("Permission not granted: " + android.Manifest.permission.ACCESS_COARSE_LOCATION));
        return available;
    }

    @Override
    protected void releaseLocation() {
        context = null;
        sink = null;
        Handler handler = this.handler;
        if (handler != null) {
            // A null token removes every pending message and callback.
            handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }
        NetworkLocationListener listener = this.listener;
        if (listener != null) {
            // With the owner cleared, a fix delivered after release fails the null check.
            listener.owner = null;
            this.listener = null;
        }
        locationManager = null;
    }

    static class NetworkLocationListener implements LocationListener {
        NetworkLocationDataService owner;

        NetworkLocationListener(NetworkLocationDataService owner) {
            this.owner = owner;
        }

        public void onLocationChanged(Location location) {
            // Held as the base source type, through which dispatchLocation is reached.
            NetworkLocationDataSource s = owner;
            if (s != null) {
                // The helper takes a tag and the platform location and builds the event; unlike
                // the GPS services, no first-fix offset is kept here.
                LocationData e = EngineUtils.fromLocation("DefaultNetworkLocationDataService", location);
                // A null result from the conversion is dropped without dispatching.
                if (e != null) {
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
                    s.dispatchLocation(e);
                }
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
