/*
 * Feeds accelerometer readings from the Android sensor service into a MotionSampler while the
 * sensor is started. startSensor registers the listener and, only if registration succeeds, stores
 * the sampler. The listener reads the service's current sampler on every event, so clearing that
 * field in stopSensor or releaseSensor stops delivery. releaseSensor also breaks the listener's
 * back-reference and drops the manager, after which start and availability checks return false.
 */
package com.draradex.locationengine.apklib.providers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.location.engine.ServiceProvider;
import app.location.data.AccelDataSource;
import app.location.data.MotionSampler;

import java.util.List;

public class AccelerometerDataService extends AccelDataSource<ServiceProvider> {
    /**
     * One listener serves the whole life of the service; releaseSensor clears its back-reference
     * and then this field.
     */
    AccelerometerListener listener = new AccelerometerListener(this);

    SensorManager sensorManager;
    /**
     * Null unless the sensor is registered; events that arrive while it is null are dropped.
     */
    MotionSampler consumer;

    public AccelerometerDataService(Context context) {
        sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    protected boolean startSensor(MotionSampler consumer) {
        boolean started = false;

        if (sensorManager != null & listener != null) {
            // SENSOR_DELAY_UI is the requested rate; registerListener returns false when
            // registration fails, and the sampler is then left unset.
            started = sensorManager.registerListener(listener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_UI);
            if (started)
                this.consumer = consumer;
        }
        return started;
    }

    @Override
    protected boolean isSensorAvailable() {
        boolean isAvailable = false;

        if (sensorManager != null) {
            List<Sensor> sl = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            // True only for a non-null list holding at least one accelerometer.
            isAvailable = (sl != null) && (sl.size() > 0);
        }
        return isAvailable;
    }


    @Override
    protected void releaseSensor() {
        if (listener != null) {
            listener.service = null;
            listener = null;
        }
        consumer = null;
        sensorManager = null;
    }

    @Override
    protected void stopSensor() {
        if ((sensorManager != null) && (listener != null)) {
            // The sampler is cleared before unregistering, so an event delivered during
            // unregistration reaches no consumer.
            consumer = null;
            sensorManager.unregisterListener(listener);
        }
    }

    static class AccelerometerListener implements SensorEventListener {
        AccelerometerDataService service;

        AccelerometerListener(AccelerometerDataService service) {
            super();
            this.service = service;
        }

        public void onAccuracyChanged(Sensor arg0, int arg1) {
        }

        public void onSensorChanged(SensorEvent event) {
            AccelerometerDataService s = service;
            if (s != null)
                try {
                    // Only accelerometer events are passed on; events of any other sensor type are
                    // ignored.
                    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                        MotionSampler consumer = s.consumer;
                        if (consumer != null)
                            consumer.addSample(event.timestamp, event.values);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ex.getMessage();
                }
        }
    };
}
