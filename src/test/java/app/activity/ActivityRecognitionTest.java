/*
 * Each test starts the engine service on Robolectric's main looper and registers two clients
 * pointing at the app's receivers. It then moves time forward by feeding accelerometer samples and
 * passive fixes. Results are read back from the broadcasts Robolectric records and from the app
 * database. Time advances only through idle, so every helper that waits calls it. startService
 * builds the service and the app singletons that all helpers use, and tearDown clears every static
 * singleton so the next test builds them afresh.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import com.draradex.android.sdk.location.DraradexDetectedActivities;
import com.draradex.android.sdk.location.DraradexDetectedActivityEnum;
import com.draradex.locationengine.apklib.ClientDatabase;
import com.draradex.locationengine.apklib.LocationEngineBase;
import com.draradex.locationengine.apklib.LocationEngineService;
import com.draradex.locationengine.apklib.activity.ActivityServiceController;
import com.draradex.locationengine.apklib.model.Client;
import com.renraria.android3.db.ActivityTypes;
import com.renraria.android3.db.AppDatabase;
import com.renraria.android3.service.objects.downstream.study.SensorInfo;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.triggers.TriggerOngoing;
import com.renraria.android3.utilities.ActivityTypesMemory;
import com.renraria.android3.utilities.StudyMemory;
import com.renraria.android3.utilities.TriggerMemory;
import com.renraria.android3.utilities.UserController;
import com.renraria.android3.utilities.UserProfile;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystem;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

/**
 * Behind the licence check: the engine service started as Android starts it, a client registered
 * for activity changes and updates the way DraradexLocationProviderApi's requests do, and accelerometer
 * samples fed through the sensor shadow. The engine's packages are instrumented so that their
 * sample clock (System time) is Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = {"app.activity", "app.location.data", "app.location.detection", "app.motion",
        "com.draradex.locationengine.apklib.providers"})
public class ActivityRecognitionTest {

    // Each name serves twice: as the receiver class a client registers, and as the filter for
    // recorded broadcasts.
    static final String CHANGE_RECEIVER = "com.renraria.android3.utilities.DraradexActivityChangeBroadcastReceiver";
    static final String UPDATE_RECEIVER = "com.renraria.android3.utilities.DraradexActivityUpdateBroadcastReceiver";

    Application app;
    SensorManager sensorManager;
    Sensor accelerometer;
    ServiceController<LocationEngineService> controller;
    // A fixed seed makes the sensor noise repeat from run to run.
    final Random noise = new Random(7);
    // Room refuses the main thread
    final ExecutorService background = Executors.newSingleThreadExecutor();

    @Before
    public void startService() {
        // the engine's delayed pools run on alarms
        ShadowAlarmManager.setAutoSchedule(true);
        app = RuntimeEnvironment.getApplication();
        // a device with a battery and an accelerometer
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        // fine location lets the engine listen to the passive provider
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The shadow accelerometer must be added to the manager before the service starts, so the
        // engine finds it.
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        // the app side: a signed-in participant in a study that collects activity types now, and
        // WorkManager for the receivers' jobs (as the manifest's InitializationProvider starts it)
        UserProfile profile = new UserProfile();
        profile.accessToken = "token";
        UserController.getInstance(app).set(profile);
        // The study is added straight to the list StudyMemory holds.
        StudyMemory.getInstance(app).getMyFullStudies().add(studyCollectingActivityTypes());
        WorkManager.initialize(app, new Configuration.Builder().setDefaultProcessName(Application.getProcessName()).build());
        // Created and then started with flags 0 and start id 1, as the system would.
        controller = Robolectric.buildService(LocationEngineService.class, new Intent(app, LocationEngineService.class))
                .create()
                .startCommand(0, 1);
        // idle(0) runs whatever is already due on the main looper without moving the clock.
        idle(0);
    }

    @After
    public void tearDown() throws Exception {
        // The service is destroyed first, so the engine stops before its statics are cleared.
        controller.destroy();
        background.shutdownNow();
        // The database is closed before its INSTANCE is cleared, so the next test's getDatabase
        // opens a new one.
        AppDatabase.getDatabase(app).close();
        // the engine and the app keep their singletons in statics; each test starts afresh
        clearStatic(LocationEngineBase.class, "instance");
        clearStatic(ClientDatabase.class, "instance");
        for (Class<?> type : new Class<?>[] {UserController.class, StudyMemory.class, TriggerMemory.class, ActivityTypesMemory.class}) {
            clearStatic(type, "singletonInstance");
        }
        clearStatic(AppDatabase.class, "INSTANCE");
        // WorkManagerImpl keeps its instance in two statics. Both are cleared, because
        // WorkManager.initialize throws if an instance already exists.
        clearStatic(Class.forName("androidx.work.impl.WorkManagerImpl"), "sDelegatedInstance");
        clearStatic(Class.forName("androidx.work.impl.WorkManagerImpl"), "sDefaultInstance");
    }

    @Test
    public void stillThenShakingReachesTheClientsReceivers() throws Exception {
        register();

        // Eight seconds of still samples. The helper then waits for at least one change broadcast.
        feed(8, false);
        List<DraradexDetectedActivities> changes = received(CHANGE_RECEIVER, 1);
        assertEquals(1, changes.size());
        assertEquals(DraradexDetectedActivityEnum.STILL, changes.get(0).getMostProbableActivity().getDetectedActivity());
        assertTrue(changes.get(0).isStationary());

        // unknown while on foot lacks history, then on foot; updates come every round, changes
        // only when the top type changes
        feed(40, true);
        changes = received(CHANGE_RECEIVER);
        List<DraradexDetectedActivities> updates = received(UPDATE_RECEIVER);
        DraradexDetectedActivities last = changes.get(changes.size() - 1);
        assertEquals(DraradexDetectedActivityEnum.ON_FOOT, last.getMostProbableActivity().getDetectedActivity());
        assertFalse(last.isStationary());
        assertEquals(DraradexDetectedActivityEnum.ON_FOOT, updates.get(updates.size() - 1).getMostProbableActivity().getDetectedActivity());
        assertTrue(updates.size() > changes.size());

        // the app's receivers (reached from the manifest) store the stationary and the walking result
        assertTrue(stored(types -> types.stationary) && stored(types -> types.walking));

        // with both clients gone the accelerometer is let go
        ActivityServiceController module = controller.get().getModule(ActivityServiceController.class);
        // The test expects these calls, given clients equal in package and receiver to the
        // registered ones, to drop both registrations.
        module.subscribeActivityChange(client(CHANGE_RECEIVER));
        module.subscribeActivityUpdate(client(UPDATE_RECEIVER));
        idle(0);
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
    }

    @Test
    public void stationaryEndsWhenTheDeviceMoves() {
        register();

        // ten minutes still: the engine turns to stationary and stops classifying
        feed(11 * 60, false);
        // The update count after the turn to stationary is the baseline the later assertion
        // compares against.
        int updates = received(UPDATE_RECEIVER).size();
        assertEquals(1, received(CHANGE_RECEIVER).size());

        // a passive fix 100 m off the first one with a 200 m error radius is no movement
        fix(0, 20);
        feed(40, false);
        fix(100, 200);
        feed(40, false);
        // An unchanged update count shows that no classification round ran.
        assertEquals(updates, received(UPDATE_RECEIVER).size());

        // the significant-motion check sees the shaking, and classification resumes
        feed(90, true);
        List<DraradexDetectedActivities> changes = received(CHANGE_RECEIVER);
        assertEquals(DraradexDetectedActivityEnum.ON_FOOT, changes.get(changes.size() - 1).getMostProbableActivity().getDetectedActivity());
    }

    @Test
    public void farPassiveFixEndsStationary() {
        register();
        feed(11 * 60, false);
        int updates = received(UPDATE_RECEIVER).size();

        // Same reference fix as above. The second fix below is 2000 m off and 20 m accurate.
        fix(0, 20);
        feed(40, false);
        fix(2000, 20);
        feed(20, false);
        // New update broadcasts show that classification has resumed.
        assertTrue(received(UPDATE_RECEIVER).size() > updates);
    }

    /** Registers clients for activity changes and updates, as ActivityTypesTrackingService asks. */
    void register() {
        ActivityServiceController module = controller.get().getModule(ActivityServiceController.class);
        // 200 is the status the module's response reports for an accepted registration.
        assertEquals(200, module.registerActivityChange(client(CHANGE_RECEIVER)).getStatusCode());
        assertEquals(200, module.registerActivityUpdate(client(UPDATE_RECEIVER)).getStatusCode());
        idle(0);
    }

    /** A network fix the given metres north of a fixed point, seen by the passive provider. */
    void fix(double metresNorth, float accuracy) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        // Dividing by 111195.0 turns metres into degrees of latitude: 100 m is about 0.0009
        // degrees, 2000 m about 0.018.
        location.setLatitude(52.52 + metresNorth / 111195.0);
        location.setLongitude(13.405);
        location.setAccuracy(accuracy);
        // Wall time and elapsed-realtime both come from Robolectric's clocks, so the fix is as
        // current as the fed samples.
        location.setTime(ShadowSystem.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** A study whose activity-types sensor has an ongoing trigger from yesterday to tomorrow. */
    static Study studyCollectingActivityTypes() {
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
        TriggerOngoing trigger = new TriggerOngoing();
        trigger._id = "activity-types-trigger";
        trigger.start = LocalDateTime.now().minusDays(1).format(format);
        trigger.end = LocalDateTime.now().plusDays(1).format(format);
        Study study = new Study();
        study._id = "activity-types-study";
        study.activityTypes = new SensorInfo();
        study.activityTypes.triggers = new ArrayList<>(Collections.singletonList(trigger));
        return study;
    }

    /** Whether a stored activity-types row matches, waiting a while for the receivers' jobs. */
    boolean stored(Predicate<ActivityTypes> match) throws Exception {
        // Tries up to 100 times, 100 ms apart: about ten seconds of real time.
        for (int i = 0; i < 100; i++) {
            // Each query runs on the background executor, and get() waits for its rows.
            List<ActivityTypes> rows = background.submit(() -> ActivityTypesMemory.getInstance(app).getActivityTypeDataToUpload(1000, 0)).get();
            for (ActivityTypes row : rows) {
                if (match.test(row)) {
                    return true;
                }
            }
            // Lets queued main-looper work run before the next try.
            idle(0);
            Thread.sleep(100);
        }
        return false;
    }

    /** A client as DraradexLocationProviderApi's requests build it. */
    Client client(String receiver) {
        Client client = new Client();
        // A client is identified only by package name and receiver class.
        client.setPackageName(app.getPackageName());
        client.setReceiverClass(receiver);
        return client;
    }

    /** The activities of each broadcast sent to the receiver class, in order. */
    List<DraradexDetectedActivities> received(String receiver) {
        List<DraradexDetectedActivities> result = new ArrayList<>();
        // getBroadcastIntents returns every broadcast sent since the test began. Counts are
        // therefore cumulative, and the tests compare sizes before and after.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Broadcasts without an explicit component, such as the sticky battery intent, are
            // skipped.
            if (intent.getComponent() != null && receiver.equals(intent.getComponent().getClassName())) {
                result.add(DraradexDetectedActivities.fromIntent(intent));
            }
        }
        return result;
    }

    /** As above, once at least the given number came or a few seconds passed: rounds end on the engine's own threads. */
    List<DraradexDetectedActivities> received(String receiver, int atLeast) throws InterruptedException {
        // Waits up to 100 rounds of 50 ms, about five seconds of real time.
        for (int i = 0; i < 100 && received(receiver).size() < atLeast; i++) {
            idle(0);
            Thread.sleep(50);
        }
        return received(receiver);
    }

    /**
     * Feeds 25 Hz accelerometer samples for the given seconds, gravity alone or shaken along z,
     * while something listens to the accelerometer; otherwise the clock moves on a second.
     */
    void feed(int seconds, boolean shaking) {
        // The loop ends on the Robolectric clock, not on the number of samples sent.
        long end = SystemClock.elapsedRealtime() + seconds * 1000L;
        for (int i = 0; SystemClock.elapsedRealtime() < end; i++) {
            if (shadowOf(sensorManager).getListeners().isEmpty()) {
                // With no listener, the clock jumps a second, so auto-scheduled alarms can fire
                // and the engine can listen again.
                idle(1000);
                continue;
            }
            // i counts skipped steps too, and i / 25.0 gives a 2.5 Hz swing of amplitude 6 across
            // 25 steps a second. Each axis gets Gaussian noise with a spread of 0.02.
            double z = 9.81 + (shaking ? 6 * Math.sin(2 * Math.PI * 2.5 * i / 25.0) : 0);
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer)
                    .setValues(new float[] {(float) (noise.nextGaussian() * 0.02), (float) (noise.nextGaussian() * 0.02),
                            (float) (z + noise.nextGaussian() * 0.02)})
                    .setTimestamp(SystemClock.elapsedRealtimeNanos())
                    .build());
            // Moving 40 ms per sample gives the 25 Hz rate and runs any main-looper work that
            // falls due.
            idle(40);
        }
    }

    static void idle(long millis) {
        // Advances Robolectric's clock by the given time and runs the main-looper tasks that
        // become due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void clearStatic(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, so each name must
        // belong to the class passed in.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
