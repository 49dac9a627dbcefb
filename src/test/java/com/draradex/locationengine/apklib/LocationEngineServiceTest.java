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
import android.location.Location;
import android.os.BatteryManager;
import android.os.Looper;

import com.draradex.android.sdk.location.DraradexActivityRecognitionReceiver;
import com.draradex.android.sdk.location.DraradexDetectedActivities;
import com.draradex.android.sdk.location.DraradexDetectedActivity;
import com.draradex.android.sdk.location.DraradexDetectedActivityEnum;
import com.draradex.android.sdk.location.DraradexInVehicleLocation;
import com.draradex.locationengine.apklib.activity.ActivityServiceController;
import com.draradex.locationengine.apklib.cache.GeomDatabase;
import com.draradex.locationengine.apklib.cache.InVehicleLocationServiceController;
import com.draradex.locationengine.apklib.geofence.GeofenceDatabase;
import com.draradex.locationengine.apklib.geofence.GeofenceServiceController;
import com.draradex.locationengine.apklib.model.Client;

import app.activity.ActivityType;
import app.activity.model.ActivityData;
import app.activity.model.ActivityDataArray;
import app.geofence.model.Geofence2;
import app.geofence.model.GeofenceBatch;
import app.geofence.model.GeofenceEvent;
import app.location.event.LocationData2;
import app.matching.model.TrackLocation;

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

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

/**
 * Behind the licence check: the engine service started as Android starts it, and a client
 * registered with a module controller the way DraradexLocationProviderApi's request does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationEngineServiceTest {

    /** Stands for the host app's receiver named in the requests. */
    public static class ActivityReceiver extends DraradexActivityRecognitionReceiver {
        static DraradexDetectedActivities received;

        @Override
        protected void onDetectedActivities(Context context, DraradexDetectedActivities payload) {
            received = payload;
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
    public void startedServiceBuildsTheEngine() {
        assertNotNull(LocationEngineBase.instance);
        assertNotNull(service.engine);
        assertNotNull(service.getModule(ActivityServiceController.class));
        assertNotNull(service.getModule(GeofenceServiceController.class));
        assertNotNull(service.getModule(InVehicleLocationServiceController.class));
        // in the foreground with the engine's notification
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
    public void activityUpdateReachesTheReceiver() {
        ActivityServiceController module = service.getModule(ActivityServiceController.class);
        module.registerActivityUpdate(activityClient());
        idle(Duration.ZERO);

        TreeSet<ActivityData> set = new TreeSet<ActivityData>();
        set.add(activity(ActivityType.STILL, 0.2));
        set.add(activity(ActivityType.WALKING, 0.7));
        set.add(activity(ActivityType.HOLDING, 0.1));
        ActivityDataArray classification = new ActivityDataArray();
        classification.setActivityDataSet(set);
        classification.setStationary(true);
        module.onActivityData(classification);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        new ActivityReceiver().onReceive(app, sent.get(sent.size() - 1));
        DraradexDetectedActivity top = ActivityReceiver.received.getMostProbableActivity();
        assertEquals(DraradexDetectedActivityEnum.WALKING, top.getDetectedActivity());
        assertEquals(0.7, top.getConfidence(), 1e-9);
        assertEquals(1234L, top.getTimestamp());
        assertTrue(ActivityReceiver.received.isStationary());
    }

    static ActivityData activity(ActivityType type, double confidence) {
        ActivityData data = new ActivityData();
        data.setActivityType(type);
        data.setConfidence(confidence);
        data.setTimestamp(1234L);
        return data;
    }

    @Test
    public void inVehicleTrackReachesTheReceiverPointByPoint() {
        InVehicleLocationServiceController module = service.getModule(InVehicleLocationServiceController.class);
        // as DraradexLocationProviderApi.requestInVehicleLocationUpdates builds its request
        Client client = activityClient();
        client.putTag("inVehicleLocationMaxLatency", "0");
        assertEquals(200, module.register(client).getStatusCode());
        idle(Duration.ZERO);

        TrackLocation track = new TrackLocation(new LocationData2(2000L, 3, 47.61, -122.31, 8.0, 12.5, 90.0, 30.0));
        track.setChildren(Collections.singletonList(new TrackLocation(new LocationData2(1000L, 3, 47.6, -122.3, 5.0, 11.0, 45.0, 120.0))));
        module.onLocation(module, track);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        DraradexInVehicleLocation received = DraradexInVehicleLocation.fromIntent(sent.get(sent.size() - 1));
        Location point = received.getPoints().get(0);
        assertEquals(47.6, point.getLatitude(), 1e-9);
        assertEquals(5.0, point.getAccuracy(), 1e-6);
        assertEquals(1000L, point.getTime());
        assertEquals(120.0, point.getAltitude(), 1e-9);
        assertEquals(11.0, point.getSpeed(), 1e-6);
    }

    @Test
    public void geofenceBreachReachesTheReceiver() {
        GeofenceServiceController module = service.getModule(GeofenceServiceController.class);
        // as DraradexLocationProviderApi.addGeofence builds its request
        Client client = activityClient();
        client.putTag("geofenceId", "home");
        client.putTag("geofenceLatitude", "47.6");
        client.putTag("geofenceLongitude", "-122.3");
        client.putTag("geofenceRadius", "100");
        client.putTag("geofenceEvent", "1");
        assertEquals(200, module.addGeofence(client).getStatusCode());
        idle(Duration.ZERO);
        assertTrue(module.getProvider().isActive());

        Geofence2 fence = GeofenceDatabase.getInstance(app).getAllGeofences().peek();
        LocationData2 fix = new LocationData2(5000L, 3, 47.6001, -122.3001, 10.0, 0.0, 0.0, 0.0);
        GeofenceBatch batch = new GeofenceBatch(fix);
        batch.setBreaches(new LinkedList<GeofenceEvent>(Collections.singletonList(new GeofenceEvent(fence, fix, 1.0, 1.0))));
        module.onLocation(module, batch);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Location location = sent.get(sent.size() - 1).getParcelableExtra("location");
        assertEquals("1", location.getExtras().getString("numGeofences"));
        assertEquals("[\"home\"|\"47.6\"|\"-122.3\"|\"100\"|\"1\"|\"" + app.getPackageName() + "\"|\"5000\"|\"1\"]",
                location.getExtras().getString("g_0"));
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
