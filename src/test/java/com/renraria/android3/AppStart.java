package com.renraria.android3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.backend.Backend;

/**
 * Starts the app as Android would under Robolectric: the application from the manifest, then the
 * launcher activity, following the activities each one starts until a screen stays.
 */
public final class AppStart {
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
            Class.forName("retrofit2.Platform", true, AppStart.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        if (System.getProperty("renraria.api") == null) {
            try {
                backend = Backend.start(0, java.nio.file.Files.createTempDirectory("backend").toFile());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("renraria.api", backend.baseUrl());
        }
    }

    /** Lets the main looper and the network threads run for about the given time. */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Starts the launcher activity and follows the started activities to the first one that stays. */
    public static Activity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return follow(intent);
    }

    /** Starts the activity of the intent and follows the activities it starts. */
    public static Activity follow(Intent intent) {
        Activity current = null;
        for (int hops = 0; hops < 10 && intent != null; hops++) {
            current = start(intent);
            intent = null;
            for (int i = 0; i < 100 && intent == null; i++) {
                run(100);
                intent = shadowOf(current).getNextStartedActivity();
            }
        }
        return current;
    }

    private static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            return controller.setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the text views shown on the activity's screen, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return; // hidden, or off the screen (e.g. a pager's neighbouring pages)
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            } else if (hint != null && hint.length() > 0) {
                texts.add("[" + hint + "]");
            }
        }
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
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
