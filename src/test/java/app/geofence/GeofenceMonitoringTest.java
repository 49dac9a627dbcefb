package app.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.draradex.locationengine.apklib.ClientDatabase;
import com.draradex.locationengine.apklib.LocationEngineBase;
import com.draradex.locationengine.apklib.LocationEngineService;
import com.draradex.locationengine.apklib.cache.GeomDatabase;
import com.draradex.locationengine.apklib.geofence.GeofenceDatabase;
import com.draradex.locationengine.apklib.geofence.GeofenceServiceController;
import com.draradex.locationengine.apklib.geofence.data.GeofenceManager2;
import com.draradex.locationengine.apklib.geofence.data.LocationEngineGeofenceEventReceiver;
import com.draradex.locationengine.apklib.geofence.data.TransitionManager;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.DetectedActivity;
import com.draradex.locationengine.apklib.model.Client;
import com.draradex.locationengine.apklib.model.Response2;
import com.draradex.android.sdk.location.DraradexGeofenceEventEnum;
import com.draradex.android.sdk.location.DraradexGeofenceEventsReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystem;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Behind the licence check: geofences added to the started engine service the way
 * DraradexLocationProviderApi's requests do, and location fixes fed through Android's location
 * manager to the providers the engine asks. The engine's packages are instrumented so that its
 * wall clock (System.currentTimeMillis) moves with the simulated one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = {"app.", "geofence.", "com.draradex."})
public class GeofenceMonitoringTest {

    /** Stands for the host app's geofence receiver named in addGeofence. */
    public static class FenceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** A host receiver that takes the geofence events of one update together. */
    public static class BatchReceiver extends DraradexGeofenceEventsReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    static final double HOME_LAT = 40.0150, HOME_LON = -105.2705;
    static final double WORK_LAT = 40.0250, WORK_LON = -105.2705;

    Application app;
    ServiceController<LocationEngineService> controller;
    GeofenceServiceController geofences;
    LocationManager locationManager;

    @Before
    public void startService() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        // the engine's delayed pools run on alarms; let them fire as the clock moves
        ShadowAlarmManager.setAutoSchedule(true);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        controller = Robolectric.buildService(LocationEngineService.class, new Intent(app, LocationEngineService.class))
                .create()
                .startCommand(0, 1);
        geofences = controller.get().getModule(GeofenceServiceController.class);
        idle(Duration.ZERO);
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        ShadowAlarmManager.setAutoSchedule(false);
        clearStatic(LocationEngineBase.class, "instance");
        clearStatic(ClientDatabase.class, "instance");
        clearStatic(GeofenceDatabase.class, "instance");
        clearStatic(GeomDatabase.class, "instance");
    }

    @Test
    public void fixesInAndOutOfAFenceSendIngressThenEgressToTheReceiver() {
        assertEquals(200, geofences.addGeofence(fence("home", HOME_LAT, HOME_LON, FenceReceiver.class)).getStatusCode());
        assertEquals(200, geofences.addGeofence(fence("work", WORK_LAT, WORK_LON, FenceReceiver.class)).getStatusCode());
        idle(Duration.ZERO);

        // about 550 m south of home, 1.7 km from work
        moveTo(HOME_LAT - 0.005, HOME_LON);
        assertEquals(List.of(), fenceEvents(FenceReceiver.class));
        moveTo(HOME_LAT, HOME_LON);
        assertEquals(List.of("home|1"), fenceEvents(FenceReceiver.class));
        moveTo(HOME_LAT - 0.005, HOME_LON);
        assertEquals(List.of("home|1", "home|2"), fenceEvents(FenceReceiver.class));
    }

    @Test
    public void anIngressOnlyFenceReportsEnteringButNotLeaving() {
        Client ingressOnly = fence("home", HOME_LAT, HOME_LON, FenceReceiver.class);
        ingressOnly.putTag("geofenceEvent", String.valueOf(DraradexGeofenceEventEnum.INGRESS.getEvent()));
        geofences.addGeofence(ingressOnly);
        idle(Duration.ZERO);

        moveTo(HOME_LAT - 0.005, HOME_LON);
        moveTo(HOME_LAT, HOME_LON);
        moveTo(HOME_LAT - 0.005, HOME_LON);

        assertEquals(List.of("home|1"), fenceEvents(FenceReceiver.class));
    }

    @Test
    public void aFixAnotherAppGetsWhileTheEngineWaitsGivesIngressAtOnce() {
        geofences.addGeofence(fence("home", HOME_LAT, HOME_LON, FenceReceiver.class));
        idle(Duration.ZERO);
        moveTo(HOME_LAT - 0.005, HOME_LON);

        // the engine asks for no fix now; a GPS fix of another app reaches it through the
        // passive provider
        shadowOf(locationManager).simulateLocation(LocationManager.PASSIVE_PROVIDER, fix(LocationManager.GPS_PROVIDER, HOME_LAT, HOME_LON));
        idle(Duration.ofSeconds(1));

        assertEquals(List.of("home|1"), fenceEvents(FenceReceiver.class));
    }

    @Test
    public void aPlayServicesTransitionPassedOnByTheBridgeIsEvaluatedAtOnce() {
        geofences.addGeofence(fence("home", HOME_LAT, HOME_LON, FenceReceiver.class));
        idle(Duration.ZERO);
        moveTo(HOME_LAT - 0.005, HOME_LON);
        // Robolectric's Play services answer "missing", so the hub runs without the bridge; here
        // it is set up over the Play services stand-in, its events going to the engine's service
        GeofenceHub hub = (GeofenceHub) geofences.getOwner();
        GeofenceManager2 bridge = new GeofenceManager2(app);
        bridge.attachService(hub);
        bridge.addListener(hub.getLocationEngineGeofenceService());
        bridge.start(null);

        // the stand-in sees the device enter home and sends the fence's PendingIntent; the engine
        // hears the same fix, and the fence is reported once
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, HOME_LAT, HOME_LON));
        idle(Duration.ofSeconds(1));

        assertEquals(1, intentsTo(LocationEngineGeofenceEventReceiver.class).size());
        assertEquals(List.of("home|1"), fenceEvents(FenceReceiver.class));
    }

    @Test
    public void fencesPlayServicesRefusesAreReportedInTheLog() {
        geofences.addGeofence(fence("home", HOME_LAT, HOME_LON, FenceReceiver.class));
        idle(Duration.ZERO);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GeofenceHub hub = (GeofenceHub) geofences.getOwner();
        GeofenceManager2 bridge = new GeofenceManager2(app);
        bridge.attachService(hub);
        bridge.start(null);
        idle(Duration.ofSeconds(1));

        assertTrue(ShadowLog.getLogsForTag("GeofenceManager2").stream().anyMatch(log -> log.type == Log.ERROR));
    }

    @Test
    public void anActivityTransitionFromPlayServicesWakesTheEngineForAFix() {
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        geofences.addGeofence(fence("home", HOME_LAT, HOME_LON, FenceReceiver.class));
        idle(Duration.ZERO);
        moveTo(HOME_LAT - 0.005, HOME_LON);
        // as with the geofence bridge, the transition bridge set up over the stand-in
        GeofenceHub hub = (GeofenceHub) geofences.getOwner();
        TransitionManager transitions = new TransitionManager(app);
        transitions.addListener(hub.getLocationEngineGeofenceService());
        idle(Duration.ofSeconds(1));

        // the engine would next ask for a fix after 35 s; getting into a vehicle wakes it now
        ActivityRecognition.getClient(app).reportActivity(DetectedActivity.IN_VEHICLE);

        assertTrue(secondsUntilTheEngineAsks(30) <= 1);
    }

    @Test
    public void onceTheServiceAcquiresTheLockAWifiScanOfTheDeviceReachesItUntilItStops() {
        geofences.addGeofence(fence("home", HOME_LAT, HOME_LON, FenceReceiver.class));
        idle(Duration.ZERO);
        // the engine takes its fixes, schedules its next update and releases the lock
        moveTo(HOME_LAT - 0.005, HOME_LON);
        LocationEngineGeofenceService service = ((GeofenceHub) geofences.getOwner()).getLocationEngineGeofenceService();
        service.acquireLock();

        ScanResult accessPoint = new ScanResult();
        accessPoint.SSID = "home";
        accessPoint.BSSID = "00:11:22:33:44:55";
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(List.of(accessPoint));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle(Duration.ZERO);

        assertEquals("00:11:22:33:44:55", service.pendingLocations.peek().getSecond());

        service.stop(null);
        idle(Duration.ZERO);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle(Duration.ZERO);
        assertTrue(service.pendingLocations.isEmpty());
    }

    @Test
    public void monitoringGeofenceAnswersForAKnownAndAnUnknownId() {
        geofences.addGeofence(fence("home", HOME_LAT, HOME_LON, FenceReceiver.class));
        idle(Duration.ZERO);

        Response2 known = geofences.hasGeofence(request("home"));
        Response2 unknown = geofences.hasGeofence(request("nowhere"));

        assertEquals(200, known.getStatusCode());
        assertEquals(Boolean.TRUE, known.getExtras());
        assertEquals(200, unknown.getStatusCode());
        assertEquals(Boolean.FALSE, unknown.getExtras());
    }

    @Test
    public void aRemovedFenceIsNoLongerDelivered() {
        geofences.addGeofence(fence("home", HOME_LAT, HOME_LON, FenceReceiver.class));
        geofences.addGeofence(fence("work", WORK_LAT, WORK_LON, FenceReceiver.class));
        idle(Duration.ZERO);
        moveTo(HOME_LAT - 0.005, HOME_LON);

        assertEquals(200, geofences.removeGeofence(request("home")).getStatusCode());
        idle(Duration.ZERO);
        moveTo(HOME_LAT, HOME_LON);
        moveTo(WORK_LAT, WORK_LON);

        assertEquals(Boolean.FALSE, geofences.hasGeofence(request("home")).getExtras());
        assertEquals(List.of("work|1"), fenceEvents(FenceReceiver.class));
    }

    @Test
    public void addingAKnownIdAgainMovesTheFence() {
        geofences.addGeofence(fence("home", HOME_LAT, HOME_LON, FenceReceiver.class));
        idle(Duration.ZERO);
        moveTo(HOME_LAT - 0.005, HOME_LON);

        // the same id again, at work
        geofences.addGeofence(fence("home", WORK_LAT, WORK_LON, FenceReceiver.class));
        idle(Duration.ZERO);
        moveTo(HOME_LAT, HOME_LON);
        assertEquals(List.of(), fenceEvents(FenceReceiver.class));
        moveTo(WORK_LAT, WORK_LON);

        assertEquals(List.of("home|1"), fenceEvents(FenceReceiver.class));
    }

    @Test
    public void aBatchReceiverGetsTheFencesOfOneFixInOneIntent() {
        // two fences 80 m apart, both holding the spot between them
        geofences.addGeofence(fence("home", HOME_LAT, HOME_LON, BatchReceiver.class));
        geofences.addGeofence(fence("garden", HOME_LAT + 0.00072, HOME_LON, BatchReceiver.class));
        idle(Duration.ZERO);
        moveTo(HOME_LAT - 0.005, HOME_LON);

        moveTo(HOME_LAT + 0.00036, HOME_LON);

        List<Intent> intents = intentsTo(BatchReceiver.class);
        assertEquals(1, intents.size());
        Bundle extras = ((Location) intents.get(0).getParcelableExtra("location")).getExtras();
        assertEquals("ingress", extras.getString("context"));
        assertEquals("2", extras.getString("numGeofences"));
        List<String> ids = List.of(fields(extras.getString("g_0"))[0], fields(extras.getString("g_1"))[0]);
        assertTrue(ids.containsAll(List.of("home", "garden")));
    }

    @Test
    public void farFromEveryFenceTheEngineOrbitsUntilAFenceComesNear() {
        geofences.addGeofence(fence("home", HOME_LAT, HOME_LON, FenceReceiver.class));
        geofences.addGeofence(fence("work", WORK_LAT, WORK_LON, FenceReceiver.class));
        idle(Duration.ZERO);

        // 5 km north of home, 3.9 km from work: no fence near
        moveTo(HOME_LAT + 0.045, HOME_LON);

        // Monitoring would ask again within 35 s (15 s interval, 20 s motion check); the orbit
        // polls once work could be 1609 m away at 34.7 m/s, 61 s on.
        int seconds = secondsUntilTheEngineAsks(180);
        assertTrue(String.valueOf(seconds), seconds >= 45 && seconds < 65);
        assertEquals(List.of(), fenceEvents(FenceReceiver.class));

        moveTo(HOME_LAT, HOME_LON);
        assertEquals(List.of("home|1"), fenceEvents(FenceReceiver.class));
    }

    /** As DraradexLocationProviderApi.addGeofence builds its request (INGRESS_EGRESS). */
    Client fence(String id, double latitude, double longitude, Class<?> receiver) {
        Client client = request(id);
        client.setReceiverClass(receiver.getName());
        client.putTag("geofenceLatitude", String.valueOf(latitude));
        client.putTag("geofenceLongitude", String.valueOf(longitude));
        client.putTag("geofenceRadius", String.valueOf(100));
        client.putTag("geofenceEvent", String.valueOf(0));
        return client;
    }

    Client request(String id) {
        Client client = new Client();
        client.setPackageName(app.getPackageName());
        client.putTag("geofenceId", id);
        return client;
    }

    /**
     * Stays at the place, giving the engine fixes there on the provider it asks (GPS or network),
     * until it has taken them and asks no more; while it does not ask, other apps' fixes reach it
     * through the passive provider.
     */
    void moveTo(double latitude, double longitude) {
        boolean asked = false;
        for (int second = 0; second < 300; second++) {
            String provider = requestedProvider();
            if (provider == null && asked) {
                return;
            }
            asked |= provider != null;
            if (provider != null) {
                shadowOf(locationManager).simulateLocation(fix(provider, latitude, longitude));
            } else if (second % 5 == 0) {
                shadowOf(locationManager).simulateLocation(LocationManager.PASSIVE_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, latitude, longitude));
            }
            idle(Duration.ofSeconds(1));
        }
    }

    /** Seconds (at most max) until the engine next asks a provider for fixes. */
    int secondsUntilTheEngineAsks(int max) {
        int second = 0;
        while (second < max && requestedProvider() == null) {
            idle(Duration.ofSeconds(1));
            second++;
        }
        return second;
    }

    String requestedProvider() {
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!shadowOf(locationManager).getLocationRequests(provider).isEmpty()) {
                return provider;
            }
        }
        return null;
    }

    static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(20);
        // Boulder lies at 1600 m
        location.setAltitude(1600);
        location.setTime(ShadowSystem.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** "id|type" of each geofence event the receiver got, in order. */
    List<String> fenceEvents(Class<?> receiver) {
        List<String> events = new ArrayList<>();
        for (Intent intent : intentsTo(receiver)) {
            Bundle extras = ((Location) intent.getParcelableExtra("location")).getExtras();
            String[] fields = fields(extras.getString("g_0"));
            events.add(fields[0] + "|" + fields[7]);
        }
        return events;
    }

    List<Intent> intentsTo(Class<?> receiver) {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getComponent() != null && receiver.getName().equals(intent.getComponent().getClassName())) {
                intents.add(intent);
            }
        }
        return intents;
    }

    /** ["id"|"lat"|"lon"|"radius"|"event"|"pkg"|"time"|"type"] */
    static String[] fields(String geofence) {
        return geofence.substring(2, geofence.length() - 2).split("\"\\|\"");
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
