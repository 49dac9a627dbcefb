/*
 * Runs the location engine service under Robolectric against a local HTTP tile server that serves
 * the road geometry of a JSON file, with a client registered for in-vehicle points. Each fix is a
 * GPS Location stamped from the test's own time counter and fed through the shadow
 * LocationManager; the engine matches it against the downloaded tiles on worker threads and
 * broadcasts points to the client's receiver, which receivedPoints reads back from the recorded
 * broadcasts. Because that work runs off the main looper, the helpers poll with await, sleeping
 * and idling in turn. startEngine and stopEngine can be paired within a test to restart the
 * service, and two @After methods tear down the engine, the tile server and the host app's
 * database and memories.
 */
package app.location.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import app.geo.GeoUtils;
import app.geo.TileCoord;

import com.draradex.android.sdk.location.DraradexInVehicleLocation;
import com.draradex.locationengine.apklib.ClientDatabase;
import com.draradex.locationengine.apklib.LocationEngineBase;
import com.draradex.locationengine.apklib.LocationEngineService;
import com.draradex.locationengine.apklib.cache.GeomDatabase;
import com.draradex.locationengine.apklib.cache.InVehicleLocationServiceController;
import com.draradex.locationengine.apklib.geofence.GeofenceDatabase;
import com.draradex.locationengine.apklib.model.Client;
import com.renraria.android3.db.AppDatabase;
import com.renraria.android3.db.LocationPoint;
import com.renraria.android3.service.objects.downstream.study.PassiveTrackingInfo;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.triggers.TriggerOngoing;
import com.renraria.android3.utilities.DraradexLocationUpdateBroadcastReceiver;
import com.renraria.android3.utilities.PassiveLocationMemory;
import com.renraria.android3.utilities.StudyMemory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.tiles.TileServer;

/**
 * Behind the licence check: a client registered for in-vehicle updates the way the API's
 * requestInVehicleLocationUpdates does, fed GPS fixes along the stand-in's roads (stubs/tiles/roads.json).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InVehicleLocationTest {

    /** Stands for the host app's in-vehicle receiver named in the request. */
    public static class VehicleReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** The east-west street of roads.json. */
    static final double ROAD_LAT = 52.5160;

    /** The receiver class the client names. */
    Class<? extends BroadcastReceiver> receiver = VehicleReceiver.class;
    /**
     * requests() counts the fetches it has answered, which the cache tests compare.
     */
    TileServer tiles;
    Application app;
    ServiceController<LocationEngineService> controller;
    /**
     * Time of the last fix: taken from the clock in setUp, moved 1000 ms by every fix() and
     * further by tests that need a gap.
     */
    long time;

    @Before
    public void setUp() throws Exception {
        tiles = TileServer.start(0, new File("stubs/tiles/roads.json"));
        // The engine's tile base URL comes from this system property, set before startEngine.
        System.setProperty("draradex.tiles", tiles.baseUrl());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        time = System.currentTimeMillis();
        startEngine();
    }

    @After
    public void tearDown() throws Exception {
        stopEngine();
        // Cleared so the property does not carry to later tests in the same JVM.
        System.clearProperty("draradex.tiles");
        tiles.stop();
    }

    @Test
    public void driveAlongTheRoadGivesMatchedPointsOnItAtTheReceiver() {
        register();
        awaitRoads();
        // Points from awaitRoads are already recorded; only later ones are checked.
        int before = receivedPoints().size();
        // fixes 8 m north of the street, driving east across the node at 13.4100
        drive(13.4070, 13.4130);

        List<DraradexInVehicleLocation> points = receivedPoints();
        points = points.subList(before, points.size());
        // Just west of the first driven fix, so the first point must lie east of it.
        double lastLon = 13.4065;
        int matchedFixes = 0;
        for (DraradexInVehicleLocation p : points) {
            // Every point sits on the street's latitude.
            assertEquals(ROAD_LAT, p.getLatitude(), 1e-6);
            // onward along the street, never held back at the node
            assertTrue(p.getLongitude() > lastLon && p.getLongitude() < 13.4140);
            lastLon = p.getLongitude();
            // a matched fix keeps its altitude; its accuracy is its distance from the fix (7.8 m)
            if (p.getAltitude() == 40) {
                assertEquals(7.8, p.getAccuracy(), 0.1);
                matchedFixes++;
            }
        }
        // Steps of 0.0002° of longitude are about 13.5 m at this latitude, one per 13.5 m/s
        // second, so about 30 fixes are fed and most must come back matched.
        assertTrue(matchedFixes > 20);
    }

    @Test
    public void withLatencySparseFixesGetTheJunctionsBetweenThem() {
        // A maximum latency of 20, against 0 by default, lets the engine hold points back and fill
        // in between fixes.
        register("20");
        // awaitTiles rather than awaitRoads, so no matched point is produced before the sparse
        // fixes.
        awaitTiles();
        // fixes 11 s apart; the street's nodes 103 (13.4140) and 104 (13.4180) lie between two of them
        for (double lon : new double[] {13.4130, 13.4145, 13.4160, 13.4175, 13.4190, 13.4205, 13.4215}) {
            // With fix()'s own 1000 ms, fixes lie 11 s apart; 0.0015° of longitude is about 100 m.
            time += 10000;
            fixAndAwaitMatching(ROAD_LAT + 0.00007, lon, 6f);
        }

        List<Double> lons = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        for (DraradexInVehicleLocation p : receivedPoints()) {
            assertEquals(ROAD_LAT, p.getLatitude(), 1e-3);
            // Rounding to four decimals lets node longitudes such as 13.4140 be found with
            // indexOf.
            lons.add(Math.round(p.getLongitude() * 1e4) / 1e4);
            times.add(p.getTime());
        }
        // the last fix is still held back
        assertEquals(13.4205, lons.get(lons.size() - 1), 1e-9);
        for (double[] fixes : new double[][] {{13.4130, 13.4140, 13.4145}, {13.4175, 13.4180, 13.4190}}) {
            // For each node the points must run fix, node, fix in that order, with the node's time
            // strictly between its neighbours'.
            int junction = lons.indexOf(fixes[1]);
            assertTrue(lons.toString(), junction > 0);
            assertEquals(fixes[0], lons.get(junction - 1), 1e-9);
            assertEquals(fixes[2], lons.get(junction + 1), 1e-9);
            assertTrue(times.get(junction - 1) < times.get(junction) && times.get(junction) < times.get(junction + 1));
        }
    }

    @Test
    public void standingTenMinutesEndsTheTrackingSession() {
        register();
        awaitRoads();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Registration and the first fixes leave a GPS request open.
        assertFalse(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        // parked: the next fix at the same place ten minutes later
        time += 600000;
        // Same spot as awaitRoads' fix, so the device has stood still for ten minutes.
        pointFor(ROAD_LAT + 0.00007, 13.4065, 6f);
        // Passes when the GPS request is withdrawn within 5000 ms.
        assertTrue(await(() -> shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty(), 5000));
    }

    @Test
    public void removedClientGetsNoMorePointsAndGpsStops() {
        register();
        awaitRoads();
        Client client = new Client();
        client.setPackageName(app.getPackageName());
        // Unregisters by package alone, without a receiver class.
        assertEquals(200, controller.get().getModule(InVehicleLocationServiceController.class).unregister(client).getStatusCode());
        // A condition that never holds makes await a plain wait of 500 ms.
        await(() -> false, 500);

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        int before = receivedPoints().size();
        fix(ROAD_LAT + 0.00007, 13.4120, 6f);
        await(() -> false, 500);
        // A fix after removal must bring no point.
        assertEquals(before, receivedPoints().size());
    }

    @Test
    public void appReceiverStoresThePointsAsPassiveLocations() throws Exception {
        ExecutorService background = Executors.newSingleThreadExecutor();
        // AsyncTasks now run on this one thread; the later read is submitted to the same thread,
        // so it runs after any store already queued.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // a joined study whose passive-tracking trigger is on now
        TriggerOngoing trigger = new TriggerOngoing();
        // The trigger window spans the present, so the study counts as tracking now.
        trigger._id = "trigger1";
        trigger.start = "2000-01-01T00:00:00";
        trigger.end = "2100-01-01T00:00:00";
        Study study = new Study();
        study._id = "study1";
        study.passiveTracking = new PassiveTrackingInfo();
        study.passiveTracking.triggers = Collections.singletonList(trigger);
        StudyMemory.getInstance(app).getMyFullStudies().add(study);

        // register and receivedPoints both read receiver, so switching it before register makes
        // both use the app's receiver.
        receiver = DraradexLocationUpdateBroadcastReceiver.class;
        register();
        awaitRoads();
        // the engine's broadcasts reach the manifest's receiver, which stores each point
        idle();
        PassiveLocationMemory memory = PassiveLocationMemory.getInstance(app);
        List<LocationPoint> stored = background.submit(() -> memory.getLocationDataToUpload(100, 10)).get();
        background.shutdownNow();
        // Every point broadcast is stored, one for one.
        assertEquals(receivedPoints().size(), stored.size());
        LocationPoint last = stored.get(stored.size() - 1);
        assertEquals(ROAD_LAT, last.lat, 1e-6);
        // The last point is the one from awaitRoads' fix at 13.4065.
        assertEquals(13.4065, last.lon, 1e-4);
        assertEquals("study1", last.sources.get(0).studyId);
    }

    @Test
    public void tilesComeFromTheStandInOnceThenFromTheCache() throws Exception {
        register();
        awaitRoads();
        // the box's tile and its eight neighbours all lie in one archive, fetched once
        assertEquals(1, tiles.requests());

        // Restarting nulls the engine's statics, so only the archive on disk can let the next fix
        // match without a second fetch.
        stopEngine();
        startEngine();
        DraradexInVehicleLocation p = pointFor(ROAD_LAT + 0.00007, 13.4120, 6f);
        assertEquals(ROAD_LAT, p.getLatitude(), 1e-6);
        assertEquals(1, tiles.requests());
    }

    @Test
    public void fixWorseThanHundredMetresGivesNoPoint() {
        register();
        awaitRoads();
        int before = receivedPoints().size();
        // 150 m accuracy brings no point.
        fixAndAwaitMatching(ROAD_LAT + 0.00007, 13.4080, 150f);
        assertEquals(before, receivedPoints().size());

        DraradexInVehicleLocation p = pointFor(ROAD_LAT + 0.00007, 13.4082, 6f);
        // The next good fix gives a point at its own longitude.
        assertEquals(13.4082, p.getLongitude(), 1e-6);
    }

    @Test
    public void offRoadFixesPassUnmatchedAfterTwoMisses() {
        register();
        awaitRoads();
        int before = receivedPoints().size();
        // 300 m north of the street, beyond the 100 m search radius
        fixAndAwaitMatching(ROAD_LAT + 0.0027, 13.4080, 6f);
        assertEquals(before, receivedPoints().size());

        // 0.0027° is about 300 m; the second miss is sent on unmatched, at the fix's exact
        // position.
        DraradexInVehicleLocation p = pointFor(ROAD_LAT + 0.0027, 13.4082, 6f);
        assertEquals(ROAD_LAT + 0.0027, p.getLatitude(), 1e-9);
        assertEquals(13.4082, p.getLongitude(), 1e-9);
    }

    @Test
    public void archiveOlderThanADayIsFetchedAgainWhenTheHostHasANewerOne() throws Exception {
        register();
        awaitRoads();
        stopEngine();
        // a day later: the last cleanup and the archive date from before the host's roads file
        File dir = new File(app.getDir("", Context.MODE_PRIVATE), "draradex/proto");
        // Two days (2 × 86400000 ms) before the older of now and the roads file's modification
        // time, so both the cleanup mark and the archives predate the file.
        long old = Math.min(System.currentTimeMillis(), new File("stubs/tiles/roads.json").lastModified()) - 2 * 86400000L;
        // geom.pid holds the last cleanup time as plain text.
        Files.write(new File(dir, "geom.pid").toPath(), String.valueOf(old).getBytes());
        for (File archive : dir.listFiles((d, name) -> name.endsWith(".zip"))) {
            // Each cached archive is back-dated; if setLastModified fails, the test's premise
            // fails with it.
            assertTrue(archive.setLastModified(old));
        }

        startEngine();
        // Starting alone fetches nothing.
        assertEquals(1, tiles.requests());
        // Drives east in 0.0005° steps until a second fetch happens or longitude 13.4220 is
        // passed.
        for (double lon = 13.4070; tiles.requests() < 2 && lon < 13.4220; lon += 0.0005) {
            fixAndAwaitMatching(ROAD_LAT + 0.00007, lon, 6f);
        }
        assertEquals(2, tiles.requests());
    }

    @Test
    public void brokenArchiveOnDiskIsFetchedAgain() throws Exception {
        // The zoom-14 tile holding the street at 13.4100.
        TileCoord tile = GeoUtils.getTile(ROAD_LAT, 13.4100, 14, null);
        // The archive is named by the first ten characters of that tile's quadkey.
        File archive = new File(app.getDir("", Context.MODE_PRIVATE), "draradex/proto/" + GeoUtils.getQuadkey(tile.getX(), tile.getY(), 14).substring(0, 10) + ".zip");
        archive.getParentFile().mkdirs();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry(GeoUtils.getQuadkey(tile.getX(), tile.getY(), 14) + ".proto"));
            // 4096 zero bytes for the tile's entry.
            out.write(new byte[4096]);
        }
        // Only the first 60 bytes are written, so the archive is cut short and cannot be read.
        Files.write(archive.toPath(), Arrays.copyOf(zip.toByteArray(), 60));

        register();
        awaitRoads();
        assertEquals(1, tiles.requests());
        // One fetch replaced it, and the file is now longer than the cut 60 bytes.
        assertTrue(archive.length() > 60);
    }

    void startEngine() {
        // startCommand(0, 1): no flags, start id 1.
        controller = Robolectric.buildService(LocationEngineService.class, new Intent(app, LocationEngineService.class))
                .create().startCommand(0, 1);
        idle();
    }

    void stopEngine() throws Exception {
        controller.destroy();
        // the engine keeps its application and databases in statics; each start begins afresh
        clearStatic(LocationEngineBase.class, "instance");
        clearStatic(ClientDatabase.class, "instance");
        clearStatic(GeofenceDatabase.class, "instance");
        clearStatic(GeomDatabase.class, "instance");
    }

    @After
    public void closeAppData() throws Exception {
        // Closes the host app's database before its singleton is nulled, so the next test opens a
        // new one.
        AppDatabase.getDatabase(app).close();
        clearStatic(AppDatabase.class, "INSTANCE");
        // Nulling these singletons keeps one test's studies and stored points from reaching the
        // next.
        clearStatic(PassiveLocationMemory.class, "singletonInstance");
        clearStatic(StudyMemory.class, "singletonInstance");
    }

    /** As DraradexLocationProviderApi.requestInVehicleLocationUpdates(maxLatency, VehicleReceiver.class) builds its request. */
    void register() {
        register("0");
    }

    void register(String maxLatency) {
        Client client = new Client();
        client.setPackageName(app.getPackageName());
        client.setReceiverClass(receiver.getName());
        client.putTag("inVehicleLocationMaxLatency", maxLatency);
        // 200 means the client was taken; idle() then runs what the registration posted.
        assertEquals(200, controller.get().getModule(InVehicleLocationServiceController.class).register(client).getStatusCode());
        idle();
    }

    /** A first fix on the street makes the engine fetch its tiles; waits until they are stored and a fix is matched. */
    void awaitRoads() {
        awaitTiles();
        // The fix 8 m north must come back on the street, showing the tiles are in use.
        assertEquals(ROAD_LAT, pointFor(ROAD_LAT + 0.00007, 13.4065, 6f).getLatitude(), 1e-6);
    }

    void awaitTiles() {
        // A fix just west of the street's checked span starts the fetch.
        fix(ROAD_LAT + 0.00007, 13.4060, 6f);
        // The tracked geometry cache is reached through the module's owner.
        TrackedGeomCache cache = ((LocationEngineContext) controller.get().getModule(InVehicleLocationServiceController.class).getOwner()).getTrackedGeomCache();
        // Waits up to 10 s for tile keys covering a box around 13.4100 to be known.
        assertTrue(await(() -> cache.getTileKeys(GeoUtils.boundingBox(ROAD_LAT, 13.4100, 50)) != null, 10000));
    }

    /** One fix a second from west to east, 8 m north of the street, until matched points arrive. */
    void drive(double fromLon, double toLon) {
        // Each fix waits up to 300 ms for a new point, but a fix that brings none does not stop
        // the drive.
        for (double lon = fromLon; lon <= toLon; lon += 0.0002) {
            fix(ROAD_LAT + 0.00007, lon, 6f);
            final int seen = receivedPoints().size();
            await(() -> receivedPoints().size() > seen, 300);
        }
    }

    void fix(double lat, double lon, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        l.setAltitude(40);
        // Speed 13.5 m/s and bearing 90° describe driving east.
        l.setSpeed(13.5f);
        l.setBearing(90f);
        time += 1000;
        // Stamped from the counter, not the simulated clock, so a test can jump fix time forward
        // without idling.
        l.setTime(time);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle();
    }

    /** Feeds one fix and returns the point it brings to the receiver (the last of its route). */
    DraradexInVehicleLocation pointFor(double lat, double lon, float accuracy) {
        int before = receivedPoints().size();
        fix(lat, lon, accuracy);
        // Fails if no new point arrives within 5 s.
        assertTrue(await(() -> receivedPoints().size() > before, 5000));
        List<DraradexInVehicleLocation> points = receivedPoints();
        // If the fix releases several points, the last is returned.
        return points.get(points.size() - 1);
    }

    /** Feeds one fix and waits until the tracker has matched it and any point has gone out. */
    void fixAndAwaitMatching(double lat, double lon, float accuracy) {
        LocationEngineTrackerService tracker = ((LocationEngineContext) controller.get().getModule(InVehicleLocationServiceController.class).getOwner()).getTrackerService();
        // Taken before the fix, to tell when the tracker has run on it.
        int runs = tracker.runCount;
        fix(lat, lon, accuracy);
        // Needs both a new run and updateStartTime back at 0, so the run has finished and not just
        // begun.
        assertTrue(await(() -> tracker.runCount > runs && tracker.updateStartTime.get() == 0, 5000));
        // 300 ms more for any resulting broadcast to be recorded.
        await(() -> false, 300);
    }

    List<DraradexInVehicleLocation> receivedPoints() {
        List<DraradexInVehicleLocation> points = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getComponent() != null && receiver.getName().equals(intent.getComponent().getClassName())) {
                // One broadcast can carry several points.
                DraradexInVehicleLocation location = DraradexInVehicleLocation.fromIntent(intent);
                // A broadcast to the receiver that cannot be parsed fails the test.
                assertNotNull(location);
                points.addAll(location.getPoints());
            }
        }
        return points;
    }

    /** Idles the main looper while the engine's worker threads run, until the condition holds. */
    static boolean await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // Checks first, so a condition already true returns at once; otherwise sleeps 20 ms and
        // runs due main-looper work each round, returning false once past the deadline.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
        return true;
    }

    static void idle() {
        // Runs what is due now without moving the simulated clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ZERO);
    }

    static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
