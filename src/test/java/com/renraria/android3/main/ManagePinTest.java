/*
 * Exercises changing and resetting a PIN from the settings page against a server that already has
 * one. setUp creates a fresh account, sets PIN 2468 on the server through the REST service and
 * stores the same PIN in UserController, so both sides agree before each test. The helpers chain:
 * changePin calls openSettings, which launches MainActivity and fills the main and settings
 * fields, then click uses row to find an entry and returns the newest AlertDialog. serverPin logs
 * in again and reads the PIN the server reports, so each test can compare the local result with
 * the server's.
 */
package com.renraria.android3.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import com.renraria.android3.R;
import com.renraria.android3.RenraRiaRestServiceProvider;
import com.renraria.android3.login.AppDriver;
import com.renraria.android3.main.screens.MainActivity;
import com.renraria.android3.service.objects.upstream.ChangePin;
import com.renraria.android3.service.objects.upstream.CreatePin;
import com.renraria.android3.service.objects.upstream.LoginUser;
import com.renraria.android3.utilities.UserController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Changing and resetting a PIN set in an earlier session, from the settings page. */
@RunWith(RobolectricTestRunner.class)
public class ManagePinTest {
    /**
     * Kept so serverPin can log in again as the same account.
     */
    private String email;
    /**
     * Session token from logInBefore, used for the REST calls made outside the app's screens.
     */
    private String token;
    /**
     * Set only by openSettings; row, click and the toast checks depend on it, so they need
     * openSettings or changePin to have run first.
     */
    private MainActivity main;
    private RecyclerView settings;

    @Before
    public void setUp() throws Exception {
        AppDriver.setUp();
        email = AppDriver.newEmail();
        token = AppDriver.logInBefore(email, "Analytical1");
        CreatePin pin = new CreatePin();
        pin.password = "Analytical1";
        pin.PIN = "2468";
        RenraRiaRestServiceProvider.getRestService().createPIN(token, pin).execute();
        // As the login screen stores the PIN the server returns.
        UserController.getInstance(RuntimeEnvironment.getApplication()).setPin("2468");
    }

    @Test
    public void aWrongCurrentPinIsRefusedThenThePinIsChanged() throws Exception {
        AlertDialog dialog = changePin("1111", "1357");
        // The refused change leaves the dialog open; only the current PIN is retyped before the
        // positive button is pressed again.
        assertEquals(main.getString(R.string.pin_incorrect), AppDriver.lastToast());

        AppDriver.type(dialog, R.id.pinchange_current, "2468");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitForToast(main, R.string.pin_change_success);
        assertTrue(UserController.getInstance(main).verifyPIN("1357"));
        // Both sides must move: the local check accepts 1357, and the server's login answer
        // reports it too.
        assertEquals("1357", serverPin());
    }

    @Test
    public void aPinChangedOnAnotherDeviceIsTakenFromTheServersConflictAnswer() throws Exception {
        ChangePin elsewhere = new ChangePin();
        elsewhere.oldPIN = "2468";
        elsewhere.newPIN = "8642";
        // Moves the server's PIN from 2468 to 8642 while the app still holds 2468, so the app's
        // change request meets a conflict.
        RenraRiaRestServiceProvider.getRestService().changePIN(token, elsewhere).execute();
        changePin("2468", "1357");
        AppDriver.waitForToast(main, R.string.pin_change_error_conflict);
        // After the conflict the app holds neither its old 2468 nor the requested 1357 but the
        // server's 8642, and the server keeps 8642.
        assertTrue(UserController.getInstance(main).verifyPIN("8642"));
        assertEquals("8642", serverPin());
    }

    @Test
    public void aLockedPinIsResetWithThePasswordAndCanBeChangedAgain() throws Exception {
        // The lock is set before launching, so the settings that openSettings builds show the
        // locked state: no change entry, only the reset one.
        UserController.getInstance(RuntimeEnvironment.getApplication()).lockPIN();
        openSettings();
        assertNull(row(R.string.pin_change_title));
        AlertDialog dialog = click(R.string.pin_reset_title);
        // Analytical2 is not the account's password, so this reset is refused with the
        // bad-password toast and the same dialog is reused for the retry.
        AppDriver.type(dialog, R.id.pinreset_pw, "Analytical2");
        AppDriver.type(dialog, R.id.pinreset_pin, "9753");
        AppDriver.type(dialog, R.id.pinreset_pin_confirm, "9753");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitForToast(main, R.string.pin_error_bad_pw);

        AppDriver.type(dialog, R.id.pinreset_pw, "Analytical1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitForToast(main, R.string.pin_reset_success);
        assertTrue(UserController.getInstance(main).verifyPIN("9753"));
        assertFalse(UserController.getInstance(main).isPINLocked());
        // A reset clears the lock and sets the new PIN on both sides, after which the change entry
        // comes back.
        assertEquals("9753", serverPin());
        AppDriver.waitForScreen(() -> row(R.string.pin_change_title) != null, "the PIN's change entry");
    }

    private void openSettings() {
        main = (MainActivity) AppDriver.launch();
        settings = AppDriver.settings(main);
        AppDriver.waitForScreen(() -> row(R.string.pin_reset_title) != null, "the settings");
    }

    /** The entry with the title, the list scrolled to its end as a user would (the PIN entries are last). */
    private android.view.View row(int title) {
        // RecyclerView lays out only the children on screen, so the list is first scrolled to its
        // last item; without that, a PIN entry below the visible part would not be found and row
        // would return null.
        settings.scrollToPosition(settings.getAdapter().getItemCount() - 1);
        return AppDriver.row(settings, main.getString(title));
    }

    /** Opens the PIN change from the settings and sends the current PIN and the new one, twice. */
    private AlertDialog changePin(String current, String pin) {
        openSettings();
        AlertDialog dialog = click(R.string.pin_change_title);
        AppDriver.type(dialog, R.id.pinchange_current, current);
        AppDriver.type(dialog, R.id.pinchange_pin, pin);
        AppDriver.type(dialog, R.id.pinchange_pin_confirm, pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private AlertDialog click(int title) {
        row(title).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String serverPin() throws Exception {
        LoginUser login = new LoginUser();
        login.email = email;
        login.password = "Analytical1";
        // A fresh login reports the server's current PIN in securityPIN, whatever the app has
        // stored locally.
        return RenraRiaRestServiceProvider.getRestService().loginUser(login).execute().body().securityPIN;
    }
}
