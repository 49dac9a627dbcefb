package com.renraria.android3.passive;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import androidx.work.WorkManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renraria.android3.AppStart;
import com.renraria.android3.RenraRiaRestService;
import com.renraria.android3.RenraRiaRestServiceProvider;
import com.renraria.android3.login.AppDriver;
import com.renraria.android3.service.objects.downstream.CreateAndLoginResponse;
import com.renraria.android3.service.objects.downstream.study.PassiveTrackingInfo;
import com.renraria.android3.service.objects.downstream.study.SensorInfo;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.service.objects.upstream.DeviceMetaInfo;
import com.renraria.android3.service.objects.upstream.LoginUser;
import com.renraria.android3.triggers.Trigger;
import com.renraria.android3.utilities.SensorTrackingForegroundService;
import com.renraria.android3.utilities.SensorUploadBroadcastReceiver;
import com.renraria.android3.utilities.StudyMemory;
import com.renraria.android3.utilities.UserController;
import com.renraria.android3.utilities.UserProfile;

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
 * Test helper for the passive data jobs: the seeded demo user signed in, its first study given an
 * ongoing trigger for every sensor, activity types and passive tracking (the seed has no such
 * study), stored as My Studies stores it; the work that follows; the rows the backend stand-in
 * received from this device.
 */
final class PassiveRig {
    static final String STUDY = "5e1a00000000000000000001";
    static final String SENSOR_TRIGGER = "5e1d0000000000000000aa01";
    private static final String ONGOING = "{\"triggers\":[{\"_id\":\"" + SENSOR_TRIGGER + "\",\"type\":\"ONGOING\","
            + "\"name\":\"Passive data\",\"start\":\"2026-01-01T00:00:00\",\"end\":\"2028-12-31T23:59:00\"}]";

    private PassiveRig() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void setUp() throws Exception {
        AppDriver.setUp();
        // WorkManager's scheduler runs work only in the app's default process; Robolectric names none.
        ShadowApplication.setProcessName(app().getApplicationInfo().processName);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Signs in as the demo user and stores its studies, the first one asking for all passive data. */
    static Study signInWithPassiveStudy() throws Exception {
        RenraRiaRestService api = RenraRiaRestServiceProvider.getRestService();
        LoginUser login = new LoginUser();
        login.email = "demo@example.org";
        login.password = "demo1234";
        CreateAndLoginResponse response = api.loginUser(login).execute().body();
        UserProfile profile = new UserProfile();
        profile.accessToken = response.token;
        profile.email = response.email;
        profile.firstName = response.firstName;
        profile.lastName = response.lastName;
        UserController users = UserController.getInstance(app());
        users.set(profile);
        // As the splash screen does, the device is registered; uploads carry its id.
        users.saveDeviceMetaInfo(api.registerDevice(response.token, new DeviceMetaInfo()).execute().body());
        List<Study> studies = api.getStudies(users.getDeviceId(), response.token, "Android", "4.10.3", "0").execute().body();
        Study study = null;
        for (Study s : studies) {
            if (STUDY.equals(s._id)) {
                study = s;
            }
        }
        Gson gson = new GsonBuilder().registerTypeAdapterFactory(Trigger.getTypeAdapter()).create();
        SensorInfo[] infos = new SensorInfo[8];
        for (int i = 0; i < infos.length; i++) {
            infos[i] = gson.fromJson(ONGOING + "}", SensorInfo.class);
        }
        study.accelerometer = infos[0];
        study.gyroscope = infos[1];
        study.gravity = infos[2];
        study.linearAcceleration = infos[3];
        study.magnetometer = infos[4];
        study.ambient = infos[5];
        study.pedometer = infos[6];
        study.activityTypes = infos[7];
        study.passiveTracking = gson.fromJson(ONGOING + ",\"frequency\":60000}", PassiveTrackingInfo.class);
        StudyMemory.getInstance(app()).updateLocalMyStudies(studies, app());
        return study;
    }

    /** Stores the study, changed, as the only one (as My Studies stores the served list). */
    static void store(Study study) {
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
        app().sendBroadcast(new Intent(SensorUploadBroadcastReceiver.BACKGROUND_SENSOR_UPLOAD_ACTION).setPackage(app().getPackageName()));
        settle();
    }

    /** The trigger of a stored row's first source. */
    static String triggerOf(JsonObject row) {
        return row.getAsJsonArray("sources").get(0).getAsJsonObject().get("triggerId").getAsString();
    }

    static <T> T offMainThread(Callable<T> work) throws Exception {
        return AppStart.offMain(work);
    }

    static ShadowSensorManager addSensors(int... types) {
        ShadowSensorManager sensors = shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE));
        for (int type : types) {
            sensors.addSensor(ShadowSensor.newInstance(type));
        }
        return sensors;
    }

    /** The foreground service the app started, created and started as Android would. */
    static SensorTrackingForegroundService startedTrackingService() {
        return Robolectric.buildService(SensorTrackingForegroundService.class, trackingStart()).create().startCommand(0, 1).get();
    }

    /** The latest start request of the sensor tracking service. */
    static Intent trackingStart() {
        Intent start = null;
        for (Intent intent : startedServices()) {
            if (intent.getComponent().getClassName().equals(SensorTrackingForegroundService.class.getName())) {
                start = intent;
            }
        }
        if (start == null) {
            throw new AssertionError("no sensor tracking service was started");
        }
        return start;
    }

    /** Readings of the sensor type, as the sensor would report them to its listeners. */
    static void feed(int type, int count) {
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
        await(() -> uploaded(kind).size() >= rows, rows + " " + kind + " rows at the backend");
    }

    /** The services the app started, in order (startService and startForegroundService). */
    static List<Intent> startedServices() {
        List<Intent> started = new ArrayList<>();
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
        File file = new File(dataDir(), "uploads/" + kind + ".jsonl");
        List<JsonObject> rows = new ArrayList<>();
        if (!file.exists()) {
            return rows;
        }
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
        Object backend = field(AppStart.class, null, "backend");
        Object store = field(backend.getClass(), backend, "store");
        return (File) field(store.getClass(), store, "dataDir");
    }

    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
