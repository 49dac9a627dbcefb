package com.renraria.android3.db;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.renraria.android3.utilities.ParticipantActionTracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppDatabaseTest {
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    /** Room refuses queries on the main thread, as the app's callers run them in workers. */
    private <T> T offMainThread(Callable<T> work) throws Exception {
        return background.submit(work).get();
    }

    @After
    public void tearDown() throws Exception {
        background.shutdownNow();
        AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).close();
        resetSingleton(AppDatabase.class, "INSTANCE");
        resetSingleton(ParticipantActionTracker.class, "singletonInstance");
    }

    private static void resetSingleton(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void expiredResponseIsStoredAndFoundByItsTrigger() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        List<ExpiredResponse> found = offMainThread(() -> {
            ParticipantActionTracker tracker = ParticipantActionTracker.getInstance(context);
            tracker.logExpiredResponse(1234L, "study1", "survey1", "trigger1&&2-1");
            tracker.logExpiredResponse(5678L, "study1", "survey1", "trigger2");
            return tracker.getExpiredResponsesForTriggerId("trigger1");
        });

        assertEquals(1, found.size());
        ExpiredResponse response = found.get(0);
        assertEquals("study1", response.studyId);
        assertEquals("survey1", response.surveyId);
        assertEquals(1234L, response.expiryTimestamp);
        assertEquals(2, response.triggerIndex);
        assertEquals(1, response.triggerInstanceIndex);
    }
}
