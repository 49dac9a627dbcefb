/*
 * Combines two platform sensors: an accelerometer stream fed into a MotionSampler, and the
 * one-shot significant-motion trigger sensor. onSampleReady registers AccelerometerListener and
 * stores the sampler, and unregisterSensor removes both. onWakeUp arms the trigger and sets
 * requestState to 1. Each firing calls notifyStopListeners and re-arms while the state is still 1.
 * handleWakeUpStop sets the state to 0 and cancels, and onRelease clears requestState and detaches
 * both listeners.
 */
package com.draradex.locationengine.apklib.providers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;

import app.location.engine.ServiceProvider;
import app.location.data.MotionSampler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SignificantMotionDataService extends app.location.data.SignificantMotionDataService<ServiceProvider> {

	SensorManager sensorManager;
	Sensor sensor;
	SignificantMotionTrigger triggerListener;
	MotionSampler callback;
	AccelerometerListener accelerometerListener;
	/**
	 * 1 while wake-up triggers should keep being re-armed, 0 once stopped. onRelease sets it to
	 * null, which makes onTrigger, onWakeUp and handleWakeUpStop skip their work.
	 */
	AtomicInteger requestState = new AtomicInteger(0);

	public SignificantMotionDataService(final Context context) {
		this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		this.sensor = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
		this.accelerometerListener = new AccelerometerListener(this);
	}

	static class AccelerometerListener implements SensorEventListener {

		SignificantMotionDataService owner;

		AccelerometerListener(final SignificantMotionDataService owner) {
			this.owner = owner;
		}

		@Override
		public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
		}

		@Override
		public void onSensorChanged(final SensorEvent event) {

			final SignificantMotionDataService owner = this.owner;
			// The sampler is read through the owner once; a null owner or a null sampler means the
			// event is dropped.
			final MotionSampler callback = owner != null ? owner.callback : null;

			try {
				if (owner != null && callback != null) {
					if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
						callback.addSample(event.timestamp, event.values);
					}
				}
			}
			catch (final Exception e) {

				// Exceptions from the sampler are printed and swallowed, so they do not propagate
				// into sensor event delivery.
				e.printStackTrace();

				final String message = e.getMessage();
			}
		}
	}

	@Override
	protected boolean isSensorSupported() {
		final SensorManager sensorManager = this.sensorManager;

		if (sensorManager == null) {
			return false;
		}

		final List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		// Only the accelerometer, which onSampleReady registers, is checked here; the
		// significant-motion sensor is checked by isWakeUpSupported.
		return sensors != null && sensors.size() > 0;
	}

	@Override
	protected boolean onSampleReady(final MotionSampler callback) {

		final SensorManager sensorManager = this.sensorManager;
		final AccelerometerListener sensorEventListener = this.accelerometerListener;

		if (sensorManager != null & sensorEventListener != null) {
			// Registered at SENSOR_DELAY_NORMAL. The sampler is stored only on success, so a false
			// result leaves the earlier one in place.
			boolean result = sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

			if (result == true) {
				this.callback = callback;
			}

			return result;
		}

		return false;
	}

	@Override
	protected boolean isWakeUpSupported() {
		// Trigger sensors need API 18, and the default significant-motion sensor found in the
		// constructor must exist.
		return this.sensorManager != null && android.os.Build.VERSION.SDK_INT >= 18 && this.sensor != null;
	}

	@Override
	protected void unregisterSensor() {
		final SensorManager sensorManager = this.sensorManager;
		final AccelerometerListener sensorEventListener = this.accelerometerListener;

		if (sensorManager != null & sensorEventListener != null) {
			sensorManager.unregisterListener(sensorEventListener);
			// The sampler is cleared only when the unregister call actually ran.
			this.callback = null;
		}
	}

	static class SignificantMotionTrigger extends TriggerEventListener {

		SignificantMotionDataService owner;

		SignificantMotionTrigger(final SignificantMotionDataService owner) {
			this.owner = owner;
		}

		@Override
		public void onTrigger(final TriggerEvent event) {
			SignificantMotionDataService owner = this.owner;

			AtomicInteger requestState = owner != null ? owner.requestState : null;
			SensorManager sensorManager = owner != null ? owner.sensorManager : null;
			SignificantMotionTrigger listener = owner != null ? owner.triggerListener : null;
			Sensor sensor = owner != null ? owner.sensor : null;

			// trigger events are one-shot, so the sensor is requested again
			if (owner != null && requestState != null && sensorManager != null && listener != null && sensor != null && event.values[0] == 1) {

				// The significant-motion sensor reports 1 when it fires. Any other value skips
				// both the stop notification and re-arming.
				owner.notifyStopListeners();

				// only keep requesting if we're still supposed to be getting updates
				if (requestState.get() == 1) {
					// Re-arming depends on requestState, so a trigger that arrives after
					// handleWakeUpStop has set 0 does not restart the sensor.
					sensorManager.requestTriggerSensor(listener, sensor);
				}
			}
		}
	}

	@Override
	protected void onWakeUp(final Map<String, Object> sourceParams) {

		final AtomicInteger requestState = this.requestState;
		final SensorManager sensorManager = this.sensorManager;
		final Sensor sensor = this.sensor;
		
		if (requestState != null && sensorManager != null && sensor != null) {

			// keep requesting sensor updates
			requestState.set(1);

			if (this.triggerListener == null) {
				// Created once and reused, so handleWakeUpStop cancels the same listener object
				// that was requested.
				this.triggerListener = new SignificantMotionTrigger(this);
			}

			sensorManager.requestTriggerSensor(this.triggerListener, sensor);
		}
	}

	@Override
	protected void handleWakeUpStop(final Map<String, Object> sourceParams) {

		final AtomicInteger requestState = this.requestState;
		final SensorManager sensorManager = this.sensorManager;
		final SignificantMotionTrigger listener = this.triggerListener;
		final Sensor sensor = this.sensor;

		if (requestState != null && sensorManager != null && listener != null && sensor != null) {

			// stop requesting sensor updates
			requestState.set(0);

			// The state is cleared before cancelling, so a trigger already in flight sees 0 and
			// does not re-arm.
			sensorManager.cancelTriggerSensor(listener, sensor);
		}
	}

	@Override
	protected void onRelease() {

		// Nulling requestState first makes onWakeUp, handleWakeUpStop and any later trigger skip
		// their work.
		this.requestState = null;

		AccelerometerListener accelerometerListener = this.accelerometerListener;

		if (accelerometerListener != null) {
			accelerometerListener.owner = null;
			this.accelerometerListener = null;
		}

		SignificantMotionTrigger triggerListener = this.triggerListener;

		if (triggerListener != null) {
			triggerListener.owner = null;
			this.triggerListener = null;
		}

		this.sensor = null;
		this.callback = null;
		this.sensorManager = null;
	}
}
