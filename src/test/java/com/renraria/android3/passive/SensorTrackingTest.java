/*
 * Robolectric tests of the sensor tracking foreground service, each driven through PassiveRig.
 * Every test registers fake sensors for the eight types and enrolls. It then starts the service
 * and either feeds readings or calls the service's lifecycle methods directly. The upload test
 * reads rows back from each kind's path and checks their count and trigger. The other tests cover
 * a restart with a null intent, the foreground state around a bind and unbind, and the service
 * stopping and unregistering once every sensor trigger has ended.
 */
package com.renraria.android3.passive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.google.gson.JsonObject;
import com.renraria.android3.service.objects.downstream.study.SensorInfo;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.utilities.SensorTrackingForegroundService;
import com.renraria.android3.utilities.StudyMemory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Motion, ambient and step sensors: from the app's start to the rows the backend received. */
@RunWith(RobolectricTestRunner.class)
public class SensorTrackingTest {
    /**
     * Step detector readings are checked under "pedometer". Light and ambient temperature are both
     * checked under the single "ambient" kind below.
     */
    private static final int[] TYPES = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY,
            Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_LIGHT,
            Sensor.TYPE_AMBIENT_TEMPERATURE, Sensor.TYPE_STEP_DETECTOR};

    /**
     * Shadow of the system sensor manager returned by PassiveRig.addSensors; the tests use it to
     * check listener registration and to push events to listeners.
     */
    private ShadowSensorManager sensors;

    @Before
    public void setUp() throws Exception {
        PassiveRig.setUp();
        sensors = PassiveRig.addSensors(TYPES);
    }

    @Test
    public void everyThreeHundredReadingsOfASensorAreUploadedToItsPath() throws Exception {
        PassiveRig.startEnrolled();
        SensorTrackingForegroundService service = PassiveRig.startedTrackingService();

        // The service must hold a listener on the default sensor of every type before any reading
        // is fed.
        for (int type : TYPES) {
            assertTrue("listening to " + type, sensors.hasListener(service,
                    ((SensorManager) PassiveRig.app().getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(type)));
        }
        PassiveRig.feed(Sensor.TYPE_ACCELEROMETER, 300);
        PassiveRig.feed(Sensor.TYPE_GYROSCOPE, 300);
        PassiveRig.feed(Sensor.TYPE_GRAVITY, 300);
        PassiveRig.feed(Sensor.TYPE_LINEAR_ACCELERATION, 300);
        PassiveRig.feed(Sensor.TYPE_MAGNETIC_FIELD, 300);
        // Light and ambient temperature get 150 readings each. The test then awaits 300 rows under
        // "ambient", so the two sensors together make one batch of 150 + 150 = 300.
        PassiveRig.feed(Sensor.TYPE_LIGHT, 150);
        PassiveRig.feed(Sensor.TYPE_AMBIENT_TEMPERATURE, 150);
        PassiveRig.feed(Sensor.TYPE_STEP_DETECTOR, 300);
        assertFalse("the service stopped itself", shadowOf(service).isStoppedBySelf());
        String[] kinds = {"accelerometer", "gyroscope", "gravity", "linearacceleration", "magnometer", "ambient", "pedometer"};
        // kinds has seven entries against eight sensor types because the two ambient sensors share
        // one kind.
        for (int i = 0; i < kinds.length; i++) {
            PassiveRig.awaitUploaded(kinds[i], 300);
            List<JsonObject> rows = PassiveRig.uploaded(kinds[i]);
            assertEquals(kinds[i], 300, rows.size());
            // Index i is paired with trigger i + 1, so accelerometer is checked against trigger 1
            // and pedometer against trigger 7. Only the first uploaded row's trigger is compared.
            assertEquals(kinds[i], PassiveRig.trigger(i + 1), PassiveRig.triggerOf(rows.get(0)));
        }
    }

    @Test
    public void aRestartWithoutItsIntentKeepsTrackingAndEachReadingKeepsItsOwnValues() throws Exception {
        PassiveRig.startEnrolled();
        SensorTrackingForegroundService service = PassiveRig.startedTrackingService();
        // the system recreates the sticky service after killing it, with no intent
        service.onStartCommand(null, 0, 2);
        assertFalse("the service stopped itself", shadowOf(service).isStoppedBySelf());
        Sensor accelerometer = ((SensorManager) PassiveRig.app().getSystemService(Context.SENSOR_SERVICE))
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        assertTrue(sensors.hasListener(service, accelerometer));

        // the framework hands every reading over in one event object, rewritten each time, and
        // the writes run later in the background
        List<Runnable> writes = new ArrayList<>();
        // AsyncTask work is collected into the list instead of running, so all 300 events are
        // delivered through the same reused event object before any write reads it.
        ShadowPausedAsyncTask.overrideExecutor(writes::add);
        SensorEvent event = SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0f, 2f, 3f}).build();
        for (int i = 0; i < 300; i++) {
            // Only x changes per reading, from 0 to 299; y and z stay 2 and 3.
            event.values[0] = i;
            sensors.sendSensorEventToListeners(event);
        }
        // Restores the default executor so later AsyncTask work isn't appended to the list.
        ShadowPausedAsyncTask.reset();
        // The collected writes run on a separate thread, joined before the rows are read.
        Thread background = new Thread(() -> writes.forEach(Runnable::run));
        background.start();
        background.join();
        PassiveRig.awaitUploaded("accelerometer", 300);
        Set<Double> xs = new HashSet<>();
        for (JsonObject row : PassiveRig.uploaded("accelerometer")) {
            xs.add(row.get("x").getAsDouble());
        }
        // 300 distinct x values show each reading's values were taken when the event arrived. If a
        // delayed write read the shared event, every row would carry 299.
        assertEquals(300, xs.size());
    }

    @Test
    public void aClientThatBindsAndLeavesWhileTrackingPutsTheServiceBackInTheForeground() throws Exception {
        PassiveRig.startEnrolled();
        SensorTrackingForegroundService service = PassiveRig.startedTrackingService();
        Intent bind = new Intent(PassiveRig.app(), SensorTrackingForegroundService.class);
        // Binding a client takes the service out of the foreground; unbinding while tracking must
        // put it back.
        service.onBind(bind);
        assertTrue(shadowOf(service).isForegroundStopped());
        service.onUnbind(bind);
        assertFalse("the tracking was left in the background", shadowOf(service).isForegroundStopped());
    }

    @Test
    public void whenTheSensorTriggersHaveEndedTheTrackingStops() throws Exception {
        PassiveRig.startEnrolled();
        SensorTrackingForegroundService service = PassiveRig.startedTrackingService();
        // First of the stored full studies; its seven sensor configurations are edited below.
        Study study = StudyMemory.getInstance(PassiveRig.app()).getMyFullStudies().get(0);

        for (SensorInfo sensor : new SensorInfo[]{study.accelerometer, study.gyroscope, study.gravity,
                study.linearAcceleration, study.magnetometer, study.ambient, study.pedometer}) {
            // Moves the first trigger of each sensor to end at a fixed moment that the test counts
            // on being already over.
            sensor.triggers.get(0).end = "2026-01-02T00:00:00";
        }
        PassiveRig.store(study);
        // The edited study is stored and triggers recomputed before the service is started again,
        // so the new start sees only ended sensor triggers.
        PassiveRig.updateTriggers();
        service.onStartCommand(PassiveRig.trackingStart(), 0, 2);

        // Asserts that the service stopped itself, whatever the message text says.
        assertTrue("the service goes on", shadowOf(service).isStoppedBySelf());
        SensorManager manager = (SensorManager) PassiveRig.app().getSystemService(Context.SENSOR_SERVICE);
        // After stopping, no listener may remain on any of the eight sensors.
        for (int type : TYPES) {
            assertFalse("still listening to " + type, sensors.hasListener(service, manager.getDefaultSensor(type)));
        }
    }
}
