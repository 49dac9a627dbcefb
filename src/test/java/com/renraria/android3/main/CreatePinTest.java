/*
 * Drives PIN creation from the settings list of a newly logged-in participant. A confirmation that
 * differs from the PIN is refused with a toast. Correcting only the confirmation field and
 * pressing OK again then stores the PIN, which UserController verifies. The same dialog object is
 * used for both attempts, so the refusal must leave it open.
 */
package com.renraria.android3.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import com.renraria.android3.R;
import com.renraria.android3.login.AppDriver;
import com.renraria.android3.main.screens.MainActivity;
import com.renraria.android3.utilities.UserController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        String create = main.getString(R.string.pin_setup_title);
        // The settings rows fill in after launch, so the entry is looked up again after the wait
        // rather than kept from before it.
        AppDriver.waitForScreen(() -> AppDriver.row(settings, create) != null, "the settings");
        AppDriver.row(settings, create).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        AppDriver.type(dialog, R.id.pinsetup_pw, "Analytical1");
        AppDriver.type(dialog, R.id.pinsetup_pin, "2468");
        AppDriver.type(dialog, R.id.pinsetup_pin_confirm, "2469");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The mismatch toast is read with lastToast straight after the click, with no wait, so
        // this refusal must happen without any background step.
        assertEquals(main.getString(R.string.pin_error_pin_mismatch), AppDriver.lastToast());

        AppDriver.type(dialog, R.id.pinsetup_pin_confirm, "2468");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Success, unlike the mismatch, is awaited with waitForToast rather than read at once.
        AppDriver.waitForToast(main, R.string.pin_success);
        assertTrue(UserController.getInstance(main).verifyPIN("2468"));
        String change = main.getString(R.string.pin_change_title);
        // Once the PIN exists, the settings list gains the change entry; the test ends when that
        // entry appears.
        AppDriver.waitForScreen(() -> AppDriver.row(settings, change) != null, "the PIN's change entry");
    }
}
