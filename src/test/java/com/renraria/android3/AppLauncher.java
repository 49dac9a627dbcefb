/*
 * Prints the first screen the app settles on and saves a picture of it. It points the app at the
 * local backend unless a server is named, launches through AppStart, lists the visible texts and
 * draws the window. Native graphics mode lets the PNG hold real rendering.
 */
package com.renraria.android3;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start under Robolectric (see README): prints the first real screen's texts and writes
 * target/screen.png. Run alone with -Dtest=AppLauncher; the server is named by -Drenraria.api.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        AppStart.useLocalBackend();
        Activity screen = AppStart.launch();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : AppStart.texts(screen)) {
            System.out.println("  " + text);
        }
        // The screen.png system property overrides where the picture is written.
        File png = new File(System.getProperty("screen.png", "target/screen.png"));
        AppStart.screenshot(screen, png);
        System.out.println("Picture: " + png.getAbsolutePath());
    }
}
