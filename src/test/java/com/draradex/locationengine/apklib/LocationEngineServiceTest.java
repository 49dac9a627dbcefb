package com.draradex.locationengine.apklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.HandlerThread;
import android.os.Looper;

import com.draradex.android.sdk.location.DraradexActivityRecognitionReceiver;
import com.draradex.android.sdk.location.DraradexDetectedActivities;
import com.draradex.locationengine.apklib.activity.ActivityServiceController;
import com.draradex.locationengine.apklib.cache.GeomDatabase;
import com.draradex.locationengine.apklib.geofence.GeofenceDatabase;
import com.draradex.locationengine.apklib.model.Client;
import com.draradex.locationengine.apklib.providers.PowerStateDataService;
import com.draradex.locationengine.apklib.runner.HandlerRunner;

import app.location.data.ErrorDataSource;
import app.location.data.WakeLockDataService;
import app.location.engine.ServiceProvider;
import app.location.runner.ProviderRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Behind the licence check: the engine service started as Android starts it, and a client
 * registered with a module controller the way DraradexLocationProviderApi's request does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationEngineServiceTest {

    /** Stands for the host app's receiver named in the requests. */
    public static class ActivityReceiver extends DraradexActivityRecognitionReceiver {
        @Override
        protected void onDetectedActivities(Context context, DraradexDetectedActivities payload) {
        }
    }

    Application app;
    ServiceController<LocationEngineService> controller;
    LocationEngineService service;

    @Before
    public void startService() {
        app = RuntimeEnvironment.getApplication();
        // as on a device, the system holds the sticky battery state the engine reads when it starts
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        controller = Robolectric.buildService(LocationEngineService.class, new Intent(app, LocationEngineService.class))
                .create()
                .startCommand(0, 1);
        service = controller.get();
        idle(Duration.ZERO);
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        // the engine keeps its application and databases in statics; each test starts afresh
        LocationEngineBase.instance = null;
        ClientDatabase.instance = null;
        clearStatic(GeofenceDatabase.class, "instance");
        clearStatic(GeomDatabase.class, "instance");
    }

    @Test
    public void startedServiceRunsInTheForegroundWithTheEngineNotification() {
        assertEquals(1934339, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void registeredClientAttachesItsTaskAndStartsTheEngine() {
        ActivityServiceController module = service.getModule(ActivityServiceController.class);

        assertEquals(200, module.registerActivityUpdate(activityClient()).getStatusCode());
        idle(Duration.ZERO);

        assertTrue(module.getProvider().isActive());
        assertTrue(engineRunning());
        // the bridge took the service back to the foreground: the shutdown armed at start is cancelled
        idle(Duration.ofSeconds(5));
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void removedClientStopsTheEngineAndSchedulesShutdown() {
        ActivityServiceController module = service.getModule(ActivityServiceController.class);
        module.registerActivityUpdate(activityClient());
        idle(Duration.ZERO);

        assertEquals(200, module.subscribeActivityUpdate(activityClient()).getStatusCode());
        idle(Duration.ZERO);

        assertFalse(module.getProvider().isActive());
        assertFalse(engineRunning());
        assertFalse(shadowOf(service).isStoppedBySelf());
        idle(Duration.ofSeconds(1));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void restartedServiceRestoresItsClientsAndStartsTheEngine() {
        service.getModule(ActivityServiceController.class).registerActivityUpdate(activityClient());
        idle(Duration.ZERO);
        // the process goes away; Android restarts the sticky service in a new one
        controller.destroy();
        LocationEngineBase.instance = null;
        ClientDatabase.instance = null;
        startService();

        assertTrue(service.getModule(ActivityServiceController.class).getProvider().isActive());
        assertTrue(engineRunning());
    }

    @Test
    public void aWithdrawnTaskReleasesTheWakeLockOncePerQueuedCopyAndNotAfterItRan() {
        PowerStateDataService power = new PowerStateDataService(app);
        HandlerThread thread = new HandlerThread("runner");
        thread.start();
        ShadowLooper looper = shadowOf(thread.getLooper());
        looper.pause();
        HandlerRunner runner = new HandlerRunner(new ServiceProvider() {
            public ErrorDataSource getErrorDataService() { return null; }
            public WakeLockDataService getWakeLockDataService() { return power; }
            public ProviderRegistry getRunnerServiceRegistry() { return null; }
        }, app, thread.getLooper(), "runner");
        Object ran = runner.submit(() -> { });
        runner.submit(() -> { });

        looper.runOneTask();
        runner.release(ran);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        looper.runOneTask();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // the same task queued twice and withdrawn once gives back both holds
        Runnable twice = () -> { };
        Object token = runner.submit(twice);
        runner.submit(twice);
        runner.release(token);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** As DraradexLocationProviderApi.requestActivityUpdates builds its request. */
    Client activityClient() {
        Client client = new Client();
        client.setPackageName(app.getPackageName());
        client.setReceiverClass(ActivityReceiver.class.getName());
        return client;
    }

    /** A started engine listens for power connection changes through its battery service. */
    boolean engineRunning() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(Intent.ACTION_POWER_CONNECTED)) {
                return true;
            }
        }
        return false;
    }

    static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
