/*
 * Sets the installed version to 4.9.0 in Robolectric's package info before each test, so the
 * server's versions compare as newer. The first test launches MainActivity three times. The first
 * start notes the newer version without a dialog, the second start, with that note backdated,
 * shows one UpdateDialogFragment and records the version as notified, and the third shows nothing.
 * The second test raises the server minimum so a non-cancelable dialog locks the app and opens the
 * store page. It then restores the minimum and checks that a new start is no longer locked.
 */
package com.renraria.android3.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import com.renraria.android3.AppStart;
import com.renraria.android3.R;
import com.renraria.android3.login.AppDriver;
import com.renraria.android3.main.screens.MainActivity;
import com.renraria.android3.main.screens.fragments.MyStudiesFragment;
import com.renraria.android3.main.screens.fragments.UpdateDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * The installed app is older than the newest version the server names (seeded 4.10.3): the
 * optional update is offered once, when the newer version has been known for over 18 hours; below
 * the server's minimum the app is locked.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateNoticeTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.setUp();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Set before any launch, so every start in this class compares 4.9.0 with the server's
        // versions.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg).versionName = "4.9.0";
    }

    @Test
    public void aNewerVersionIsOfferedOnceWhenKnownForEighteenHours() throws Exception {
        AppDriver.logInBefore(AppDriver.newEmail(), "Analytical1");
        MainActivity first = start();
        // The first start only records the version to notify later; no dialog shows, because the
        // version has not been known for 18 hours yet.
        AppDriver.waitFor(() -> "4.10.3".equals(first.nextVersionToNotify), "the newer version to be noted");
        assertEquals(0, updateDialogs(first));

        // The app's clock is the wall clock: the notice is moved 19 hours into the past instead.
        SharedPreferences prefs = first.getSharedPreferences("versionNoticePrefs", Context.MODE_PRIVATE);
        long noticed = prefs.getLong("nextVersionNoticed", 0);
        // Backdating by 19 hours, one more than the 18-hour threshold, makes the next start treat
        // the version as known long enough; commit writes synchronously, so the value is stored
        // before that launch.
        prefs.edit().putLong("nextVersionNoticed", noticed - Duration.ofHours(19).toMillis()).commit();
        MainActivity later = start();
        AppDriver.waitFor(() -> updateDialogs(later) == 1, "the update dialog");
        assertEquals("4.10.3", later.latestVersionNotified);
        // After the notice, the pending version is cleared to an empty string while the notified
        // version is kept, which is what stops a repeat.
        assertEquals("", later.nextVersionToNotify);

        MainActivity again = start();
        // Two idle seconds give any repeat dialog time to appear before asserting that none did.
        AppDriver.idle(Duration.ofSeconds(2));
        assertEquals("4.10.3", again.latestVersionNotified);
        assertEquals(0, updateDialogs(again));
    }

    @Test
    public void belowTheServersMinimumTheAppIsLockedUntilUpdated() throws Exception {
        AppDriver.logInBefore(AppDriver.newEmail(), "Analytical1");
        // The finally block puts the minimum back to 4.0.0 even if an assertion fails, so the last
        // start here sees it.
        AppStart.serverSetting("minVersion", "5.0.0");
        MainActivity main;
        try {
            main = start();
            AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, "the mandatory update");
            AlertDialog locked = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(main.getString(R.string.mandatory_update_message), shadowOf(locked).getMessage().toString());
            assertFalse(shadowOf(locked).isCancelable());
            assertTrue(main.needsUpdate());
            locked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppDriver.idle(Duration.ZERO);
            // The positive button must start a market URI for this package and finish the
            // activity.
            assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
            assertTrue(main.isFinishing());
        } finally {
            AppStart.serverSetting("minVersion", "4.0.0");
        }
        MainActivity updated = start();
        // With the minimum back at 4.0.0, the installed 4.9.0 is above it, so a fresh start must
        // clear needsUpdate.
        AppDriver.waitFor(() -> !updated.needsUpdate(), "the lock to be lifted");
    }

    private static MainActivity start() {
        MainActivity main = (MainActivity) AppDriver.launch();
        // Returns only once the My Studies page is found, so every check runs on a launched main
        // page.
        AppDriver.page(main, MyStudiesFragment.class);
        return main;
    }

    /**
     * Counts the UpdateDialogFragment instances attached to the activity's fragment manager; the
     * tests expect 0 or 1.
     */
    private static int updateDialogs(MainActivity main) {
        int n = 0;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof UpdateDialogFragment) {
                n++;
            }
        }
        return n;
    }
}
