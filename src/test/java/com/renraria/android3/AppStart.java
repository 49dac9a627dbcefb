/*
 * Helpers that drive the whole app under Robolectric. useLocalBackend must run before anything
 * builds the REST client: it fixes Retrofit's platform and sets the property naming the server.
 * launch and follow build activities through their lifecycle and keep following each newly started
 * activity. run, idle and settle advance the main looper while giving real network and worker
 * threads wall time. The static backend field links useLocalBackend to serverSetting, and texts
 * and screenshot read the window once it has settled.
 */
package com.renraria.android3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import standin.backend.Backend;

/**
 * Starts the app as Android would under Robolectric: the application from the manifest, then the
 * launcher activity, following the activities each one starts until a screen stays.
 */
public final class AppStart {
    /**
     * Set only when useLocalBackend starts a backend itself; serverSetting needs it to be set.
     */
    private static Backend backend;

    private AppStart() {
    }

    /**
     * Points the app at an in-process backend stand-in (one per test JVM, since the REST service is
     * built once) unless the run names a server itself, and lets Retrofit answer on the main
     * looper as on a device.
     */
    public static synchronized void useLocalBackend() {
        // Retrofit picks its platform once, from the VM name: as on a device, it then hands
        // answers to the main looper instead of calling back on OkHttp's threads.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            // The true flag forces static initialization now, while the name still reads Dalvik;
            // merely loading the class would defer the choice until a later use, after the name is
            // restored.
            Class.forName("retrofit2.Platform", true, AppStart.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            // The restore sits in finally so the JVM's real name comes back even if loading fails.
            System.setProperty("java.vm.name", vm);
        }
        // This check also skips a second call in the same JVM, because the first call set the
        // property, so the one backend is reused.
        if (System.getProperty("renraria.api") == null) {
            try {
                // Each JVM's backend keeps its data in a fresh temporary directory.
                backend = Backend.start(0, java.nio.file.Files.createTempDirectory("backend").toFile());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("renraria.api", backend.baseUrl());
        }
    }

    /** Changes a server setting of the in-process stand-in (its seed's "server" block), as its operators would. */
    public static void serverSetting(String name, String value) throws ReflectiveOperationException {
        // Walks Backend's store field, then its state field, by reflection, and sets the property
        // in the state's server object; addProperty replaces any earlier value of the same name.
        Field store = Backend.class.getDeclaredField("store");
        store.setAccessible(true);
        Object data = store.get(backend);
        Field state = data.getClass().getDeclaredField("state");
        state.setAccessible(true);
        ((com.google.gson.JsonObject) state.get(data)).getAsJsonObject("server").addProperty(name, value);
    }

    /** Lets the main looper and the network threads run for about the given time. */
    public static void run(long millis) {
        // The bound is wall-clock time. Each pass advances the looper 50 ms and sleeps 10 ms of
        // real time, so run(100) makes about ten passes and moves looper time by up to roughly
        // half a second.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and returns early so the caller can still see the
                // interruption.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Starts the launcher activity and follows the started activities to the first one that stays. */
    public static Activity launch() {
        // The launcher intent comes from the manifest; if it is null, follow returns null at once.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return follow(intent);
    }

    /** Starts the activity of the intent and follows the activities it starts. */
    public static Activity follow(Intent intent) {
        Activity current = null;
        // At most ten hops, so a chain of activities that never settles still ends; the last
        // activity started is returned even if it asked for another.
        for (int hops = 0; hops < 10 && intent != null; hops++) {
            current = start(intent);
            intent = null;
            // Waits up to 100 rounds of run(100), about ten seconds, for the current activity to
            // start another. If none does, this screen is the one that stays.
            for (int i = 0; i < 100 && intent == null; i++) {
                run(100);
                // getNextStartedActivity consumes the recorded intent, so each start is followed
                // only once.
                intent = shadowOf(current).getNextStartedActivity();
            }
        }
        return current;
    }

    private static Activity start(Intent intent) {
        return open(intent);
    }

    /** Starts an activity as Android would; see idle for the one Robolectric quirk let pass. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Activity open(Intent intent) {
        try {
            // The intent must name an explicit component, because the activity class is loaded
            // from its class name.
            ActivityController c = Robolectric.buildActivity(
                    (Class) Class.forName(intent.getComponent().getClassName()), intent);
            // Runs the lifecycle in Android's order, create through visible, with a null saved
            // state for postCreate as on a first launch, each step passed through quietly.
            for (Runnable step : new Runnable[]{c::create, c::start, () -> c.postCreate(null), c::resume, c::visible}) {
                quietly(step);
            }
            return (Activity) c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs a step past one Robolectric quirk: a receiver has a single pending result, so two
     * broadcasts reaching it before the main looper runs (two trigger firings) end in "Broadcast
     * already finished" after the receiver has run for both.
     */
    public static void quietly(Runnable step) {
        try {
            // Only an IllegalStateException with exactly this message is swallowed; anything else
            // reaches the caller.
            step.run();
        } catch (IllegalStateException e) {
            if (!"Broadcast already finished".equals(e.getMessage())) {
                throw e;
            }
        }
    }

    /** Lets the main looper run briefly (see quietly), then sleeps for the network threads. */
    public static void idle(long sleepMillis) {
        // The looper advance is ten milliseconds of virtual time, while the sleep below is real
        // time for the other threads.
        quietly(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)));
        try {
            Thread.sleep(sleepMillis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set and simply returns early.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Starts WorkManager as the manifest's initializer does, but naming this process the app's
     * default one: Robolectric's process name differs, and WorkManager runs no work in what it
     * takes for a secondary process.
     */
    public static void runWorkInThisProcess() throws Exception {
        // Clears WorkManager's cached instances first, because initialize refuses to run once an
        // instance exists, for example one made by the manifest's initializer.
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = Class.forName("androidx.work.impl.WorkManagerImpl").getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        WorkManager.initialize(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setDefaultProcessName(Application.getProcessName()).build());
    }

    /** Runs the trigger schedule update as the app's receivers request it, and the work it starts. */
    public static void updateTriggers() {
        // The action input tells TriggerAdminService which job to run.
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(TriggerAdminService.class)
                .setInputData(new Data.Builder().putString("action", TriggerAdminService.UPDATE_TRIGGERS).build())
                .build();
        // Unique work with REPLACE cancels any pending update_triggers run, so repeated calls
        // never queue two.
        WorkManager.getInstance(RuntimeEnvironment.getApplication())
                .beginUniqueWork("update_triggers", ExistingWorkPolicy.REPLACE, work).enqueue();
        // Returns only once the queue has stayed empty for a while, or after 30 seconds, so
        // callers can check the outcome right away.
        settle();
    }

    /** Idles the main looper until no work is queued or running for a while. */
    public static void settle() {
        WorkQuery pending = WorkQuery.Builder.fromStates(Arrays.asList(
                WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED)).build();
        // quiet counts consecutive empty checks and any pending work resets it to zero. Eight in a
        // row, each after idle(50), means about 400 ms of calm; at the 30-second deadline the
        // method just returns.
        int quiet = 0;
        long end = System.currentTimeMillis() + 30000;
        while (quiet < 8 && System.currentTimeMillis() < end) {
            idle(50);
            try {
                quiet = WorkManager.getInstance(RuntimeEnvironment.getApplication())
                        .getWorkInfos(pending).get().isEmpty() ? quiet + 1 : 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs a Room query off the main thread, as the app's callers do (Room refuses the main thread). */
    public static <T> T offMain(Callable<T> query) throws Exception {
        // The query runs on a fresh thread, and task.get waits for it, rethrowing a failure
        // wrapped in ExecutionException.
        FutureTask<T> task = new FutureTask<>(query);
        new Thread(task).start();
        return task.get();
    }

    /** The texts of the text views shown on the activity's screen, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden parent ends the walk, so none of its children are listed even if they are
        // visible themselves.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return; // hidden, or off the screen (e.g. a pager's neighbouring pages)
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // Text wins over hint: a hint is listed in brackets only when the view shows no text,
            // and a view with neither adds nothing.
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            } else if (hint != null && hint.length() > 0) {
                texts.add("[" + hint + "]");
            }
        }
        // The walk is depth-first in child index order, so a parent's own text comes before its
        // children's.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Math.max keeps the bitmap at least 1×1, because createBitmap rejects a zero width or
        // height, as for a window not yet laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path must have a parent directory, as target/screen.png does; mkdirs creates it if
        // needed.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality value of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
