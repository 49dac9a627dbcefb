package com.renraria.android3.db;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.location.Location;

import com.renraria.android3.utilities.LocationStamp;
import com.renraria.android3.utilities.PassiveLocationMemory;
import com.renraria.android3.utilities.SensorStampSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PassiveLocationMemoryTest {
    // The memory's AsyncTasks and the reads below share this one thread, so a read runs after
    // every write queued before it; Room refuses the main thread.
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private PassiveLocationMemory memory;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(background);
        memory = PassiveLocationMemory.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        background.shutdownNow();
        AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).close();
        resetSingleton(AppDatabase.class, "INSTANCE");
        resetSingleton(PassiveLocationMemory.class, "singletonInstance");
    }

    private static void resetSingleton(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    private <T> T offMainThread(Callable<T> work) throws Exception {
        return background.submit(work).get();
    }

    private void logFix(long time, double lat) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(8.5);
        location.setTime(time);
        LocationStamp stamp = new LocationStamp(location);
        stamp.time = time;
        SensorStampSource source = new SensorStampSource();
        source.studyId = "study1";
        source.triggerId = "trigger1";
        stamp.sources = Collections.singletonList(source);
        memory.logLocationStamp(stamp);
    }

    @Test
    public void storedFixesAreBatchedForUploadAndClearedUpToTheLastUpload() throws Exception {
        logFix(1000L, 47.1);
        logFix(2000L, 47.2);
        logFix(3000L, 47.3);

        assertEquals(3, (int) offMainThread(memory::getLocationPointsToUploadCount));
        List<LocationPoint> batch = offMainThread(() -> memory.getLocationDataToUpload(2, 3));
        assertEquals(2, batch.size());
        assertEquals("study1", batch.get(0).sources.get(0).studyId);

        // An upload up to time 2000 leaves the rows after it; the clean-up drops the rest.
        memory.setLastUploaded(2000L);
        memory.clearOutOldData();
        List<LocationPoint> left = offMainThread(() -> memory.getLocationDataToUpload(900, 1));
        assertEquals(1, left.size());
        assertEquals(47.3, left.get(0).lat, 0.0);
    }
}
