/*
 * Changes the password from the Settings dialog. A mismatched new-password pair is refused locally
 * with an immediate toast. A wrong current password is refused by the server. The correct current
 * password succeeds. Finally the new password is used to log in directly through the REST client,
 * which proves the server stored it. The first dialog is reused for the retry, and a new one is
 * taken from ShadowAlertDialog after the row is clicked again.
 */
package com.renraria.android3.main;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import com.renraria.android3.R;
import com.renraria.android3.RenraRiaRestServiceProvider;
import com.renraria.android3.login.AppDriver;
import com.renraria.android3.main.screens.MainActivity;
import com.renraria.android3.service.objects.upstream.LoginUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.setUp();
    }

    @Test
    public void theCurrentPasswordIsCheckedBeforeTheNewOneIsSet() throws Exception {
        String email = AppDriver.newEmail();
        AppDriver.logInBefore(email, "Analytical1");
        MainActivity main = (MainActivity) AppDriver.launch();
        RecyclerView settings = AppDriver.settings(main);
        // Rows are bound during layout passes, so waitForScreen, which advances app time, is used
        // until the change-password row exists.
        AppDriver.waitForScreen(() -> AppDriver.row(settings, main.getString(R.string.prefs_change_pwd_title)) != null, "the settings");
        AppDriver.row(settings, main.getString(R.string.prefs_change_pwd_title)).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        AppDriver.type(dialog, R.id.edit_old_password, "Analytical2");
        AppDriver.type(dialog, R.id.edit_new_password_1, "Difference3");
        AppDriver.type(dialog, R.id.edit_new_password_2, "Difference4");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Read right after the click: the two new passwords differ, so the dialog refuses before
        // asking the server and stays open for the retry.
        assertEquals(main.getString(R.string.new_pass_mismatch), AppDriver.lastToast());

        AppDriver.type(dialog, R.id.edit_new_password_2, "Difference3");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The new passwords now match but the current one is wrong, so the refusal comes from the
        // server.
        AppDriver.waitForToast(main, R.string.change_pass_fail);

        // The row is clicked again for a new dialog; getLatestAlertDialog then returns that one
        // rather than the earlier dialog.
        AppDriver.row(settings, main.getString(R.string.prefs_change_pwd_title)).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        AppDriver.type(dialog, R.id.edit_old_password, "Analytical1");
        AppDriver.type(dialog, R.id.edit_new_password_1, "Difference3");
        AppDriver.type(dialog, R.id.edit_new_password_2, "Difference3");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitForToast(main, R.string.change_pass_success);

        LoginUser login = new LoginUser();
        login.email = email;
        login.password = "Difference3";
        // A 200 answer for the new password shows the server accepted the change, independent of
        // anything the app shows.
        assertEquals(200, RenraRiaRestServiceProvider.getRestService().loginUser(login).execute().code());
    }
}
