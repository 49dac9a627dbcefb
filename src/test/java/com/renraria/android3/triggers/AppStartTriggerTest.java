/*
 * Starts the app the way the launcher would, with a user already signed in, and waits for the
 * new-survey toast that the main screen shows when a trigger fires. The steps must run in order:
 * sign in first, then open the launcher intent and follow the screens to MainActivity. Only then
 * is the looper polled until the toast appears.
 */
package com.renraria.android3.triggers;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.renraria.android3.R;
import com.renraria.android3.main.screens.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


/**
 * From the app's start: My Studies refreshes the studies, the triggers are scheduled, and a
 * trigger that fires while the screen is in front is told there (Trigger.activate sends
 * MW_notifyTriggerFiring, which My Studies listens for).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTriggerTest {

    @Before
    public void setUp() throws Exception {
        TriggerRig.setUp();
    }

    @Test
    public void aTriggerFiringWhileMyStudiesIsOnScreenIsToldThere() throws Exception {
        TriggerRig.signIn();
        // The package manager resolves the launch intent from the manifest, so the test starts
        // wherever the app really starts instead of opening MainActivity itself.
        Intent launcher = TriggerRig.app().getPackageManager().getLaunchIntentForPackage(TriggerRig.app().getPackageName());
        // If the activities stop short, for instance on a sign-in screen, the assertion below
        // names the screen where they stopped.
        Activity screen = TriggerRig.follow(TriggerRig.open(launcher), MainActivity.class);
        assertTrue("the start ended on " + screen, screen instanceof MainActivity);

        // The expected text comes from the same resource and argument the app uses, so the
        // comparison holds even if the resource's wording changes.
        String expected = screen.getString(R.string.new_survey, "Daily Wellbeing");
        // Allows 20 seconds of wall-clock time for the refresh, scheduling and firing to finish.
        // Each pass idles 50 ms, so there are at most about 400 passes before the final assertion
        // reports that no toast appeared.
        long end = System.currentTimeMillis() + 20000;
        while (!ShadowToast.showedCustomToast(expected, R.id.toast_text) && System.currentTimeMillis() < end) {
            TriggerRig.idle(50);
        }
        assertTrue("no toast \"" + expected + "\"", ShadowToast.showedCustomToast(expected, R.id.toast_text));
    }
}
