/*
 * Listens to the platform passive location provider and turns each fix into a LocationData with a
 * timestamp and a sample age, then hands it to dispatchLocation. configure must run first: it
 * obtains the LocationManager, the listener and a Handler, and stores the error source. doStart
 * posts message 0 to that Handler, which checks ACCESS_FINE_LOCATION, requests passive updates and
 * reports failures through the error source. doStop drops a still-pending message and removes the
 * updates. releaseLocation clears every reference and detaches the listener from its owner.
 */
package com.draradex.locationengine.apklib.providers;

import android.Manifest;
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
import app.location.data.PassiveLocationDataSource;
import app.location.event.ErrorData;
import app.location.event.LocationData;
import app.location.common.Logger2;

import java.util.Map;

public class PassiveLocationDataService extends PassiveLocationDataSource<ServiceProvider> {

	Context context;
	ErrorDataSource callback;
	Handler handler;
	LocationManager locationManager;
	PassiveLocationListener locationListener;
	/**
	 * Difference in ms between the wall clock and the first GPS fix's own time since the latest
	 * doStart. Long.MIN_VALUE means no GPS fix has been seen yet.
	 */
	long gpsTimeOffset;

	public PassiveLocationDataService(final Context context) {
		this.context = context;
	}

	static class PassiveLocationListener implements LocationListener {
		PassiveLocationDataService owner;

		PassiveLocationListener(final PassiveLocationDataService owner) {
			this.owner = owner;
		}

		@Override
		public void onLocationChanged(final Location location) {

			final PassiveLocationDataService owner = this.owner;

			if (owner != null && location != null) {

				//================================
				// check timestamps
				//================================

				final long systemTime = System.currentTimeMillis();
				final boolean isGpsLocation = LocationManager.GPS_PROVIDER.equals(location.getProvider());

				// Only the first GPS fix after doStart sets the offset. For example, a wall clock
				// of 1,000,500 and a fix time of 1,000,000 give an offset of 500, which later
				// fixes reuse.
				if (isGpsLocation && owner.gpsTimeOffset == Long.MIN_VALUE) {
					owner.gpsTimeOffset = systemTime - location.getTime();
				}

				//================================
				// create location
				//================================

				final LocationData locationData = new LocationData();

				//================================
				// format and dispatch
				//================================

				long timestamp;

				// GPS fix times are kept as reported. Other providers are clamped to the wall
				// clock, so a fix stamped ahead of it gets the current time instead.
				if (isGpsLocation) {
					timestamp =  location.getTime();
				}
				else {
					// can be from the future
					timestamp =  Math.min(systemTime, location.getTime());
				}

				locationData.setTimestamp(timestamp);
				locationData.setProvider(LocationData.providerFromName(location.getProvider()));
				locationData.setLatitude(location.getLatitude());
				locationData.setLongitude(location.getLongitude());
				locationData.setAltitude(location.getAltitude());
				locationData.setSpeed(location.getSpeed());
				locationData.setBearing(location.getBearing());
				locationData.setAccuracy(location.getAccuracy());

				long sampleAge;

				if (isGpsLocation) {
					// From API 17 the age comes from the elapsed-realtime clock in nanoseconds,
					// divided by 1,000,000 to get milliseconds. For example, now at 5,000,000,000
					// ns and a fix at 4,750,000,000 ns give 250 ms.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						long elapsedRealtimeNanos = location.getElapsedRealtimeNanos();
						long currentElapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
						sampleAge = (currentElapsedRealtimeNanos - elapsedRealtimeNanos) / 1000000;
						locationData.setSampleTime(elapsedRealtimeNanos);
						locationData.setElapsedTime(sampleAge);
					}
					else {
						// offset taken from the first GPS fix
						long adjustedTime = location.getTime() + owner.gpsTimeOffset;
						// Shifting the fix time by the offset maps it onto the wall clock, so the
						// first GPS fix gets age 0. With an offset of 500, a fix at 1,010,000 read
						// at 1,011,200 becomes 1,010,500 and is 700 ms old.
						sampleAge = systemTime - adjustedTime;
						locationData.setElapsedTime(sampleAge);
					}
				}
				else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						long currentElapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
						// The fix's elapsed time is clamped to now, so a non-GPS sample age is
						// never negative, and the clamped value is what gets stored as the sample
						// time.
						long adjustedLocationElapsedRealtimeNanos = Math.min(currentElapsedRealtimeNanos, location.getElapsedRealtimeNanos());
						locationData.setSampleTime(adjustedLocationElapsedRealtimeNanos);
						sampleAge = (currentElapsedRealtimeNanos - adjustedLocationElapsedRealtimeNanos) / 1000000;
					}
					else {
						// Before API 17 the age is measured against the already clamped timestamp,
						// so it is at least 0.
						sampleAge = systemTime - locationData.getTimestampValue();
					}

					locationData.setElapsedTime(sampleAge);
				}

				// fields are read back here; the results are not used
				locationData.getElapsedTime();
				locationData.getTimestampValue();
				locationData.getProviderName();
				locationData.getLatitude();
				locationData.getLongitude();
				locationData.getAccuracy();
				locationData.getSpeed();
				locationData.getBearing();
				locationData.getAltitude();
				locationData.getSampleTime();
				locationData.getElapsedTime();

				// Reached only while the listener is still attached to its owner and the Location
				// is non-null.
				owner.dispatchLocation(locationData);
			}
		}

		@Override
		public void onProviderDisabled(final String provider) {
		}

		@Override
		public void onProviderEnabled(final String provider) {
		}

		@Override
		public void onStatusChanged(final String provider, final int status, final Bundle extras) {
		}
	}

	@Override
	protected void configure(final ServiceProvider serviceProvider) {
		final Context context = this.context;

		if (context != null) {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			locationListener = new PassiveLocationListener(this);

			// A Handler built with no Looper argument binds to the looper of the thread that calls
			// configure, and message 0 is handled there. It reads the service fields at handling
			// time, which is why callback can be assigned after the Handler is built.
			handler = new Handler() {
				@Override
				public void handleMessage(final Message msg) {

					final Context context = PassiveLocationDataService.this.context;
					final LocationManager locationManager = PassiveLocationDataService.this.locationManager;
					final PassiveLocationListener locationListener = PassiveLocationDataService.this.locationListener;
					final ErrorDataSource callback = PassiveLocationDataService.this.callback;

					// If any of these is null, for example after releaseLocation, the message does
					// nothing.
					if (context != null && locationManager != null && locationListener != null && callback != null) {

						if (context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {

							try {
								// A minimum time of 0 and a minimum distance of 0 accept every fix
								// the passive provider passes on from other requesters.
								locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0.0f, locationListener);
							}
							catch (Exception e) {
								Logger2.logException("DefaultPassiveLocationDataService", e);
								callback.dispatchError(new ErrorData(e));
							}
						}
						else {
							callback.dispatchError(new ErrorData("Permission not granted: " + Manifest.permission.ACCESS_FINE_LOCATION));
						}
					}
				}
			};

			this.callback = serviceProvider.getErrorDataService();
		}
	}

	@Override
	protected void doStart(final Map<String, Object> sourceParams) {

		final Handler handler = this.handler;

		if (handler != null) {
			// Reset on each start, so the first GPS fix of this run sets a fresh offset.
			this.gpsTimeOffset = Long.MIN_VALUE;
			handler.sendEmptyMessage(0);
		}
	}

	@Override
	protected void doStop(final Map<String, Object> sourceParams) {

		final Handler handler = this.handler;

		if (handler != null) {
			// Removing a still-pending message 0 keeps a start that has not been handled yet from
			// registering after this stop.
			handler.removeMessages(0);
		}

		final Context context = this.context;
		final LocationManager locationManager = this.locationManager;
		final PassiveLocationListener locationListener = this.locationListener;
		final ErrorDataSource callback = this.callback;

		if (context != null && locationManager != null && locationListener != null && callback != null) {

			// Removal is attempted only while the permission is granted; otherwise an error is
			// dispatched instead.
			if (context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {

				try {
					locationManager.removeUpdates(locationListener);
				}
				catch (Exception e) {
					Logger2.logException("DefaultPassiveLocationDataService", e);
					callback.dispatchError(new ErrorData(e));
				}
			}
			else {
				callback.dispatchError(new ErrorData("Permission not granted: " + Manifest.permission.ACCESS_FINE_LOCATION));
			}
		}
	}

	@Override
	protected void releaseLocation() {
		this.context = null;
		this.callback = null;

		Handler handler = this.handler;

		if (handler != null) {
			// Passing null removes every pending message and callback on this Handler.
			handler.removeCallbacksAndMessages(null);
			this.handler = null;
		}

		PassiveLocationListener locationListener = this.locationListener;

		if (locationListener != null) {
			// Detaching owner makes onLocationChanged ignore any fix delivered after release.
			locationListener.owner = null;
			this.locationListener = null;
		}

		this.locationManager = null;
	}
}
