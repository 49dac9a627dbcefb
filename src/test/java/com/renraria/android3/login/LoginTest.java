/*
 * Logs in through the login form against an account made on the server. A wrong password must give
 * the invalid-credentials toast, clear the password field and leave nobody logged in. The right
 * password must open MainActivity and store the account's email in UserController. The same form
 * view is reused for both attempts, so the first failure must leave the form on screen.
 */
package com.renraria.android3.login;

import static com.renraria.android3.login.AppDriver.click;
import static com.renraria.android3.login.AppDriver.page;
import static com.renraria.android3.login.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import android.view.View;

import com.renraria.android3.R;
import com.renraria.android3.login.screens.LoginRegisterActivity;
import com.renraria.android3.login.screens.fragments.LoginFragment;
import com.renraria.android3.login.screens.fragments.LoginRegisterChooseFragment;
import com.renraria.android3.main.screens.MainActivity;
import com.renraria.android3.utilities.UserController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.setUp();
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheRightOneOpensTheMainScreen() throws Exception {
        String email = AppDriver.newEmail();
        // The account is made without storing a login, so the launch settles on
        // LoginRegisterActivity.
        AppDriver.createAccount(email, "Analytical1");

        LoginRegisterActivity login = (LoginRegisterActivity) AppDriver.launch();
        click(page(login, LoginRegisterChooseFragment.class), R.id.selLoginBtn);
        View form = page(login, LoginFragment.class);

        type(form, R.id.edit_email, email);
        // A different last digit from the real password gets past the form checks and is refused
        // by the server.
        type(form, R.id.edit_password, "Analytical2");
        click(form, R.id.btn_login_account);
        AppDriver.waitForToast(login, R.string.error_login_failed_invalid_credentials);
        // An empty password field after a refusal is part of the expected behaviour.
        assertEquals("", ((TextView) form.findViewById(R.id.edit_password)).getText().toString());
        assertFalse(UserController.getInstance(login).isUserLoggedIn());

        // Only the password is retyped, because the email field keeps its text after the refusal.
        type(form, R.id.edit_password, "Analytical1");
        click(form, R.id.btn_login_account);
        // nextScreen pops the intent the login started and follows it until the app settles.
        assertTrue(AppDriver.nextScreen(login) instanceof MainActivity);
        assertEquals(email, UserController.getInstance(login).get().email);
    }
}
