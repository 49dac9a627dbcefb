/*
 * Walks account deletion from the settings list. A wrong password in the verify dialog must only
 * raise the failure toast. The right password must then land on the login screen with no user
 * logged in. A direct login through the REST service with the same credentials checks the server
 * side: the 404 shows the account itself is gone, not just the local session.
 */
package com.renraria.android3.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import com.renraria.android3.R;
import com.renraria.android3.RenraRiaRestServiceProvider;
import com.renraria.android3.login.AppDriver;
import com.renraria.android3.login.screens.LoginRegisterActivity;
import com.renraria.android3.main.screens.MainActivity;
import com.renraria.android3.service.objects.upstream.LoginUser;
import com.renraria.android3.utilities.UserController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DeleteAccountTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.setUp();
    }

    @Test
    public void aWrongPasswordKeepsTheAccountTheRightOneDeletesItAndLogsOut() throws Exception {
        // The email is kept because the final server login needs the same address.
        String email = AppDriver.newEmail();
        AppDriver.logInBefore(email, "Analytical1");
        MainActivity main = (MainActivity) AppDriver.launch();
        RecyclerView settings = AppDriver.settings(main);
        String delete = main.getString(R.string.prefs_delete_account_title);
        AppDriver.waitForScreen(() -> AppDriver.row(settings, delete) != null, "the settings");
        AppDriver.row(settings, delete).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        AppDriver.type(dialog, R.id.verify_password, "Analytical2");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog stays open after the failure, so the same instance is filled in again below.
        AppDriver.waitForToast(main, R.string.del_acc_fail);

        AppDriver.type(dialog, R.id.verify_password, "Analytical1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppDriver.nextScreen(main) instanceof LoginRegisterActivity);
        assertFalse(UserController.getInstance(main).isUserLoggedIn());

        LoginUser login = new LoginUser();
        login.email = email;
        login.password = "Analytical1";
        // Calls the service directly, outside the app, and expects HTTP 404 for the deleted
        // account's credentials.
        assertEquals(404, RenraRiaRestServiceProvider.getRestService().loginUser(login).execute().code());
    }
}
