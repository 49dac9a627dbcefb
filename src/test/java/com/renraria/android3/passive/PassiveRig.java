/*
 * Shared steps for the passive-data tests, used in a fixed order: setUp prepares the app,
 * startEnrolled starts it for a participant already in the study, and only then do sensors,
 * broadcasts and uploads run. Every wait goes through await, which idles the main looper until a
 * condition holds and then settles the remaining work. Results are read from the in-process
 * backend's JSON-lines files, found by reflection through AppStart and filtered to this device's
 * id. Started services come from Robolectric's queue, which each read empties.
 */
package com.renraria.android3.passive;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renraria.android3.AppStart;
import com.renraria.android3.login.AppDriver;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.utilities.SensorTrackingForegroundService;
import com.renraria.android3.utilities.SensorUploadBroadcastReceiver;
import com.renraria.android3.utilities.StudyMemory;
import com.renraria.android3.utilities.UserController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test helper for the passive data jobs: a participant enrolled in the seed's passive study
 * (Everyday Movement, whose triggers ask for every sensor, activity types and passive location)
 * starts the app from its launcher, which fetches, stores and schedules the study; the work that
 * follows; the rows the backend stand-in received from this device.
 */
final class PassiveRig {
    static final String STUDY = "5e1a00000000000000000004";

    private PassiveRig() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * AppDriver.setUp runs first; the grants cover fine, coarse and background location, activity
     * recognition and notifications, so the app's checks for them pass.
     */
    static void setUp() throws Exception {
        AppDriver.setUp();
        // WorkManager's scheduler runs work only in the app's default process; Robolectric names none.
        ShadowApplication.setProcessName(app().getApplicationInfo().processName);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** The seed's trigger for the n-th passive kind: 1-7 the sensors as uploaded, 8 activity types, 9 location. */
    static String trigger(int n) {
        // Plain concatenation, so n must be one digit: trigger(9) ends in 709, while 10 would give
        // a 25-character id.
        return "5e1d0000000000000000070" + n;
    }

    /**
     * A participant who logged in and joined the passive study in an earlier session starts the
     * app; returns once My Studies has stored the study it fetched.
     */
    static void startEnrolled() throws Exception {
        // Enrolment happens before launch, so the study arrives through the fetch at start and not
        // through a step in the running app.
        AppDriver.enrol(AppDriver.logInBefore(AppDriver.newEmail(), "Analytical1"), STUDY);
        AppDriver.launch();
        // Exactly one stored study is awaited; any other count keeps waiting until the timeout.
        await(() -> StudyMemory.getInstance(app()).getMyFullStudies().size() == 1, "the study stored");
    }

    /** Stores the study, changed, as the only one (as My Studies stores the served list). */
    static void store(Study study) {
        // The single-element list replaces what was stored, so callers pass the whole changed
        // study.
        StudyMemory.getInstance(app()).updateLocalMyStudies(java.util.Collections.singletonList(study), app());
    }

    static void updateTriggers() {
        AppStart.updateTriggers();
    }

    static void settle() {
        AppStart.settle();
    }

    static void idle(long sleepMillis) {
        AppStart.idle(sleepMillis);
    }

    /** Sends the daily sensor-upload broadcast as its alarm does, and lets the uploads run. */
    static void dailyUpload() {
        // The package is set so the broadcast reaches the receiver declared in the manifest;
        // settle then lets the uploads it starts finish.
        app().sendBroadcast(new Intent(SensorUploadBroadcastReceiver.BACKGROUND_SENSOR_UPLOAD_ACTION).setPackage(app().getPackageName()));
        settle();
    }

    /** The trigger of a stored row's first source. */
    static String triggerOf(JsonObject row) {
        // Only the first source is read; a row without sources fails here with an exception.
        return row.getAsJsonArray("sources").get(0).getAsJsonObject().get("triggerId").getAsString();
    }

    static <T> T offMainThread(Callable<T> work) throws Exception {
        return AppStart.offMain(work);
    }

    static ShadowSensorManager addSensors(int... types) {
        // Sensors must be added before the tracking service starts, since getDefaultSensor finds
        // only types added here; the returned shadow serves hasListener checks.
        ShadowSensorManager sensors = shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE));
        for (int type : types) {
            sensors.addSensor(ShadowSensor.newInstance(type));
        }
        return sensors;
    }

    /** The foreground service the app started, created and started as Android would. */
    static SensorTrackingForegroundService startedTrackingService() throws Exception {
        // create then startCommand with flags 0 and startId 1 follows the system's order, and the
        // service gets the intent the app actually sent.
        return Robolectric.buildService(SensorTrackingForegroundService.class, trackingStart()).create().startCommand(0, 1).get();
    }

    /** The latest start request of the sensor tracking service, once the app has sent one. */
    static Intent trackingStart() throws Exception {
        // A one-element array holds the match because the lambda cannot assign a local; the last
        // match wins, so the latest start is returned. Since startedServices drains the queue, a
        // second call waits for a start made after the first.
        Intent[] start = {null};
        await(() -> {
            for (Intent intent : startedServices()) {
                if (intent.getComponent().getClassName().equals(SensorTrackingForegroundService.class.getName())) {
                    start[0] = intent;
                }
            }
            return start[0] != null;
        }, "the sensor tracking service started");
        return start[0];
    }

    /** Readings of the sensor type, as the sensor would report them to its listeners. */
    static void feed(int type, int count) {
        // Reading i carries values {i, 2, 3} and timestamp i * 1,000,000 ns, so reading 2 is {2,
        // 2, 3} at 2 ms; it reaches whichever listeners are registered for that sensor.
        Sensor sensor = ((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(type);
        ShadowSensorManager sensors = shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE));
        for (int i = 0; i < count; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                    .setValues(new float[]{i, 2f, 3f}).setTimestamp(i * 1000000L).build());
        }
    }

    /**
     * Idles the main looper until the condition holds (background writes and uploads run on their
     * own threads), then lets the work that followed finish.
     */
    static void await(Callable<Boolean> condition, String what) throws Exception {
        // A wall-clock deadline of 60 s; with 100 ms idles that is at most about 600 rounds before
        // the assertion error.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle(100);
        }
        settle();
    }

    static void awaitUploaded(String kind, int rows) throws Exception {
        // At least, not exactly, that many rows; callers assert the exact count afterwards.
        await(() -> uploaded(kind).size() >= rows, rows + " " + kind + " rows at the backend");
    }

    /** The services the app started, in order (startService and startForegroundService). */
    static List<Intent> startedServices() {
        List<Intent> started = new ArrayList<>();
        // getNextStartedService removes what it returns, so this empties the record and later
        // calls see only newer starts.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            started.add(i);
        }
        return started;
    }

    /** The rows the backend stand-in stored for this device under the upload path, e.g. "gyroscope". */
    static List<JsonObject> uploaded(String kind) throws Exception {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject line : uploadedLines(kind)) {
            rows.add(line.getAsJsonObject("row"));
        }
        return rows;
    }

    /** The same with the stand-in's record of each row (row, received, userId, deviceId). */
    static List<JsonObject> uploadedLines(String kind) throws Exception {
        // One file per upload path, one JSON object per line; with no file yet the result is
        // empty, not an error.
        File file = new File(dataDir(), "uploads/" + kind + ".jsonl");
        List<JsonObject> rows = new ArrayList<>();
        if (!file.exists()) {
            return rows;
        }
        // Lines with another deviceId in the same folder are skipped.
        String device = UserController.getInstance(app()).getDeviceId();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            JsonObject o = new JsonParser().parse(line).getAsJsonObject();
            if (device.equals(o.get("deviceId").getAsString())) {
                rows.add(o);
            }
        }
        return rows;
    }

    /** The in-process stand-in's data folder (AppStart keeps the server; its Store the folder). */
    private static File dataDir() throws Exception {
        // Static field, so the owner is null; renaming backend, store or dataDir breaks this with
        // NoSuchFieldException.
        Object backend = field(AppStart.class, null, "backend");
        Object store = field(backend.getClass(), backend, "store");
        return (File) field(store.getClass(), store, "dataDir");
    }

    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on that exact class, not inherited ones;
        // setAccessible opens private ones.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
