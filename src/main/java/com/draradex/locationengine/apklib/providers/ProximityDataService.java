/*
 * Reports the proximity sensor's reading to the base ProximityDataService through setDistance
 * while started. The default proximity sensor is looked up once, in the constructor. doStart
 * registers a lazily created listener at SENSOR_DELAY_NORMAL and doStop unregisters it. onReset
 * detaches the listener and drops the sensor references.
 */
package com.draradex.locationengine.apklib.providers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.location.engine.ServiceProvider;

import java.util.Map;

public class ProximityDataService extends app.location.data.ProximityDataService<ServiceProvider> {

	SensorManager sensorManager;
	Sensor sensor;
	ProximityListener listener;

	public ProximityDataService(final Context context) {
		this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// May be null on a device without a proximity sensor, in which case doStart registers
		// nothing.
		this.sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	}

	static class ProximityListener implements SensorEventListener {
		ProximityDataService owner;

		ProximityListener(final ProximityDataService owner) {
			this.owner = owner;
		}

		@Override
		public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
		}

		@Override
		public void onSensorChanged(final SensorEvent event) {
			final app.location.data.ProximityDataService owner = this.owner;

			if (owner != null && event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
				// values[0] is the distance the proximity sensor reports, in centimetres.
				owner.setDistance(event.values[0]);
			}
		}
	}

	@Override
	protected void doStart(final Map<String, Object> sourceParams) {
		final SensorManager sensorManager = this.sensorManager;
		final Sensor sensor = this.sensor;

		if (sensorManager != null && sensor != null) {

			if (listener == null) {
				// The listener is reused across stop and start, so doStop followed by doStart
				// registers the same object again.
				listener = new ProximityListener(this);
			}

			sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected void doStop(final Map<String, Object> sourceParams) {
		final SensorManager sensorManager = this.sensorManager;
		final ProximityListener listener = this.listener;

		if (sensorManager != null && listener != null) {
			sensorManager.unregisterListener(listener);
		}
	}

	@Override
	protected void onReset() {

		ProximityListener listener = this.listener;

		if (listener != null) {
			// Nulling owner makes the listener ignore any event still queued for it.
			listener.owner = null;
			this.listener = null;
		}

		this.sensor = null;
		this.sensorManager = null;
	}
}
