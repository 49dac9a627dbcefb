/*
 * Drives the app under Robolectric through the settings page's PIN set-up dialog and checks the
 * PIN that UserController ends up holding. The first two tests each start from AppDriver.setUp,
 * log in a fresh account and launch MainActivity. They then open the dialog through openPinSetup,
 * which waits for the set-up row, clicks it and returns the newest AlertDialog. The third test
 * works on UserController and its SharedPreferences directly, with no screen at all.
 */
package com.renraria.android3.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.recyclerview.widget.RecyclerView;

import com.renraria.android3.R;
import com.renraria.android3.RenraRiaRestServiceProvider;
import com.renraria.android3.login.AppDriver;
import com.renraria.android3.main.screens.MainActivity;
import com.renraria.android3.service.objects.upstream.CreatePin;
import com.renraria.android3.utilities.UserController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CreatePinTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.setUp();
    }

    @Test
    public void mismatchedPinsAreRefusedThenThePinIsCreatedAndCanBeManaged() throws Exception {
        AppDriver.logInBefore(AppDriver.newEmail(), "Analytical1");
        MainActivity main = (MainActivity) AppDriver.launch();
        RecyclerView settings = AppDriver.settings(main);
        AlertDialog dialog = openPinSetup(main, settings);
        // The password is the one the account logged in with, so the PIN pair is the only thing
        // that differs from a valid request.
        AppDriver.type(dialog, R.id.pinsetup_pw, "Analytical1");
        AppDriver.type(dialog, R.id.pinsetup_pin, "2468");
        AppDriver.type(dialog, R.id.pinsetup_pin_confirm, "2469");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(main.getString(R.string.pin_error_pin_mismatch), AppDriver.lastToast());

        // The refused click leaves the same dialog in place, so only the confirmation is retyped
        // and the positive button pressed again; the password and first PIN keep their typed
        // values.
        AppDriver.type(dialog, R.id.pinsetup_pin_confirm, "2468");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitForToast(main, R.string.pin_success);
        assertTrue(UserController.getInstance(main).verifyPIN("2468"));
        String change = main.getString(R.string.pin_change_title);
        // Once a PIN exists, the settings list offers a change entry; the wait polls AppDriver.row
        // until it finds a row with that title.
        AppDriver.waitForScreen(() -> AppDriver.row(settings, change) != null, "the PIN's change entry");
    }

    @Test
    public void aPinSetOnAnotherDeviceIsTakenFromTheServersConflictAnswer() throws Exception {
        String token = AppDriver.logInBefore(AppDriver.newEmail(), "Analytical1");
        MainActivity main = (MainActivity) AppDriver.launch();
        // PIN 8642 is created straight through the REST service with the login token, so the
        // server already holds a PIN when the dialog later sends 2468.
        CreatePin elsewhere = new CreatePin();
        elsewhere.password = "Analytical1";
        elsewhere.PIN = "8642";
        RenraRiaRestServiceProvider.getRestService().createPIN(token, elsewhere).execute();
        AlertDialog dialog = openPinSetup(main, AppDriver.settings(main));
        AppDriver.type(dialog, R.id.pinsetup_pw, "Analytical1");
        AppDriver.type(dialog, R.id.pinsetup_pin, "2468");
        AppDriver.type(dialog, R.id.pinsetup_pin_confirm, "2468");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Success is seen as a different dialog replacing the set-up one rather than as a toast,
        // and the local PIN afterwards is the server's 8642, not the typed 2468.
        AppDriver.waitForScreen(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog, "the PIN's confirmation");
        assertTrue(UserController.getInstance(main).verifyPIN("8642"));
    }

    /** The PIN set-up dialog, opened from its entry on the settings page. */
    private static AlertDialog openPinSetup(MainActivity main, RecyclerView settings) {
        String create = main.getString(R.string.pin_setup_title);
        AppDriver.waitForScreen(() -> AppDriver.row(settings, create) != null, "the settings");
        AppDriver.row(settings, create).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void thePinIsStoredSaltedAndHashedAndOneStoredReversiblyStillWorksOnce() {
        // Runs on the application context without launching a screen and reads the preferences
        // file UserController keeps under USER_KEY (mode 0 is private).
        Context app = RuntimeEnvironment.getApplication();
        UserController user = UserController.getInstance(app);
        SharedPreferences prefs = app.getSharedPreferences(UserController.USER_KEY, 0);
        user.setPin("2468");
        String first = prefs.getString("pinpin", null);
        user.setPin("2468");
        // Storing the same PIN twice yields two different stored strings, which shows a fresh salt
        // each time; verification must still accept 2468 and refuse 2469.
        assertNotEquals(first, prefs.getString("pinpin", null));
        assertTrue(user.verifyPIN("2468"));
        assertFalse(user.verifyPIN("2469"));

        // as an earlier version stored it: first and last digits swapped, in Base64
        prefs.edit().putString("pinpin", Base64.encodeToString("8462".getBytes(), Base64.DEFAULT)).commit();
        // Verifying the digits the Base64 text literally holds fails, while 2468 passes against
        // that stored form.
        assertFalse(user.verifyPIN("8462"));
        assertTrue(user.verifyPIN("2468"));
        // After that successful check the stored value has been rewritten into the salted form,
        // which contains a ':', and 2468 still verifies against it.
        assertTrue(prefs.getString("pinpin", null).contains(":"));
        assertTrue(user.verifyPIN("2468"));
    }
}
