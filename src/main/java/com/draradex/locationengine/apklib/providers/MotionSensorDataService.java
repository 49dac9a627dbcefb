/*
 * Feeds accelerometer, gravity and gyroscope events from the platform SensorManager into up to
 * three MotionSampler sinks, one for each sensor type. A single MotionSensorListener is registered
 * for every sensor and routes each event, by its sensor type, to the matching sampler field on its
 * owner. The handle methods register a sensor and store its sampler only when registration
 * succeeds. The stop methods clear a sampler and drop the shared registration once all three are
 * cleared. onRelease unregisters the listener and cuts its back-reference, so late events are
 * ignored.
 */
package com.draradex.locationengine.apklib.providers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.location.engine.ServiceProvider;
import app.location.data.MotionSampler;
import app.location.data.SensorDataService;

import java.util.List;

public class MotionSensorDataService extends SensorDataService<ServiceProvider> {

	SensorManager sensorManager;
	/**
	 * A null sampler field means no sink for that sensor type, and onSensorChanged drops events of
	 * that type. This matters because a sensor can stay registered until updateRegistration
	 * unregisters everything at once.
	 */
	MotionSampler accelListener;
	MotionSampler gravityListener;
	MotionSampler gyroListener;
	MotionSensorListener sensorEventListener;

	public MotionSensorDataService(final Context context) {
		this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		this.sensorEventListener = new MotionSensorListener(this);
	}

	/**
	 * The listener is a static nested class that keeps its owner in a plain field rather than as
	 * an inner-class reference, so onRelease can cut the link by nulling owner.
	 */
	static class MotionSensorListener implements SensorEventListener {

		MotionSensorDataService owner;

		MotionSensorListener(final MotionSensorDataService owner) {
			this.owner = owner;
		}

		@Override
		public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
		}

		@Override
		public void onSensorChanged(final SensorEvent event) {

			// Copied to a local so the null check and every later use in this call see the same
			// reference.
			final MotionSensorDataService owner = this.owner;

			if (owner != null) {

				// Exceptions thrown by a sampler are printed and swallowed here, so they never
				// propagate back into the sensor event delivery.
				try {
					switch (event.sensor.getType()) {

						case Sensor.TYPE_ACCELEROMETER:
							if (owner.accelListener != null) {
								owner.accelListener.addSample(event.timestamp, event.values);
							}
							break;

						case Sensor.TYPE_GRAVITY:
							if (owner.gravityListener != null) {
								owner.gravityListener.addSample(event.timestamp, event.values);
							}
							break;

						case Sensor.TYPE_GYROSCOPE:
							if (owner.gyroListener != null) {
								owner.gyroListener.addSample(event.timestamp, event.values);
							}
							break;
					}
				}
				catch (final Exception e) {
					e.printStackTrace();

					final String message = e.getMessage();
				}
			}
		}
	}

	@Override
	protected void onRelease() {
		final MotionSensorListener sensorEventListener = this.sensorEventListener;

		if (sensorEventListener != null) {
			final SensorManager sensorManager = this.sensorManager;

			if (sensorManager != null) {
				sensorManager.unregisterListener(sensorEventListener);
			}

			// Nulling owner after unregistering means any event already queued for this listener
			// finds owner null and is ignored.
			sensorEventListener.owner = null;
			this.sensorEventListener = null;
		}

		this.accelListener = null;
		this.gravityListener = null;
		this.gyroListener = null;
		this.sensorManager = null;
	}

	@Override
	protected boolean isFirstSensorSupported() {
		final SensorManager sensorManager = this.sensorManager;

		if (sensorManager == null) {
			return false;
		}

		// A type counts as supported when at least one sensor of it is listed, while
		// handleFirstSensor separately registers the default sensor of that type.
		final List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		return sensors != null && sensors.size() > 0;
	}

	@Override
	protected boolean isSecondSensorSupported() {
		final SensorManager sensorManager = this.sensorManager;

		if (sensorManager == null) {
			return false;
		}

		final List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_GRAVITY);
		return sensors != null && sensors.size() > 0;
	}

	@Override
	protected boolean isThirdSensorSupported() {
		final SensorManager sensorManager = this.sensorManager;

		if (sensorManager == null) {
			return false;
		}

		final List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_GYROSCOPE);
		return sensors != null && sensors.size() > 0;
	}

	@Override
	protected boolean handleFirstSensor(final MotionSampler accelListener) {
		final SensorManager sensorManager = this.sensorManager;
		final MotionSensorListener sensorEventListener = this.sensorEventListener;

		if (sensorManager != null & sensorEventListener != null) {
			// The accelerometer and the gyroscope use SENSOR_DELAY_UI. The sampler is stored only
			// on success, so a false result leaves any earlier sampler in place.
			final boolean result = sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);

			if (result == true) {
				this.accelListener = accelListener;
			}

			return result;
		}

		return false;
	}

	@Override
	protected boolean handleSecondSensor(final MotionSampler gravityListener) {
		final SensorManager sensorManager = this.sensorManager;
		final MotionSensorListener sensorEventListener = this.sensorEventListener;

		if (sensorManager != null & sensorEventListener != null) {
			// Gravity is registered at the slower SENSOR_DELAY_NORMAL rate.
			final boolean result = sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_NORMAL);

			if (result == true) {
				this.gravityListener = gravityListener;
			}

			return result;
		}

		return false;
	}

	@Override
	protected boolean handleThirdSensor(final MotionSampler gyroListener) {
		final SensorManager sensorManager = this.sensorManager;
		final MotionSensorListener sensorEventListener = this.sensorEventListener;

		if (sensorManager != null & sensorEventListener != null) {
			final boolean result = sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_UI);

			if (result == true) {
				this.gyroListener = gyroListener;
			}

			return result;
		}

		return false;
	}

	@Override
	protected void stopFirst() {
		// Clearing the field stops events reaching this sampler at once, even while the
		// accelerometer stays registered because another sampler still uses the shared listener.
		accelListener = null;
		updateRegistration();
	}

	@Override
	protected void stopSecond() {
		gravityListener = null;
		updateRegistration();
	}

	@Override
	protected void stopThird() {
		gyroListener = null;
		updateRegistration();
	}

	@Override
	protected void stopFourth() {
		// No sampler field belongs to a fourth sensor, so this only rechecks whether the shared
		// listener can be unregistered.
		updateRegistration();
	}

	// unregisters only once no sampler is attached
	void updateRegistration() {
		final SensorManager sensorManager = this.sensorManager;
		final MotionSensorListener sensorEventListener = this.sensorEventListener;

		if (sensorManager != null & sensorEventListener != null && this.accelListener == null && this.gravityListener == null && this.gyroListener == null) {
			// unregisterListener given only a listener removes it from every sensor it was
			// registered for, which is why this waits for all three samplers to be null. For
			// example, after stopFirst with the gyroscope still active, nothing is unregistered,
			// and accelerometer events keep arriving but are dropped.
			sensorManager.unregisterListener(sensorEventListener);
		}
	}
}
