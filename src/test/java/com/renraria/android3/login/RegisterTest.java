/*
 * Registers through the form, checking each validation message in turn before a valid form creates
 * the account and opens MainActivity. Each step changes one field so that exactly one more check
 * fails. The order exercised is blank fields, email format, password length, password complexity
 * and then confirmation match. The validation toasts are read right after the click, without
 * waiting, because they come before any server call. Only the last submission reaches the server.
 */
package com.renraria.android3.login;

import static com.renraria.android3.login.AppDriver.click;
import static com.renraria.android3.login.AppDriver.lastToast;
import static com.renraria.android3.login.AppDriver.page;
import static com.renraria.android3.login.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.renraria.android3.R;
import com.renraria.android3.login.screens.LoginRegisterActivity;
import com.renraria.android3.login.screens.fragments.LoginRegisterChooseFragment;
import com.renraria.android3.login.screens.fragments.RegisterFragment;
import com.renraria.android3.main.screens.MainActivity;
import com.renraria.android3.utilities.UserController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.setUp();
    }

    @Test
    public void formChecksShowTheirMessagesThenAGoodFormOpensTheMainScreen() {
        LoginRegisterActivity login = (LoginRegisterActivity) AppDriver.launch();
        click(page(login, LoginRegisterChooseFragment.class), R.id.selRegisterBtn);
        View form = page(login, RegisterFragment.class);

        // With every field empty the blank-fields check fires before any other.
        click(form, R.id.btn_create_account);
        assertEquals(login.getString(R.string.error_create_user_failed_blank_fields), lastToast());

        type(form, R.id.edit_first_name, "Ada");
        type(form, R.id.edit_last_name, "Lovelace");
        // A value without an at sign fails the email check; the passwords are valid and equal, so
        // only the email is wrong.
        type(form, R.id.edit_email, "ada.example.com");
        type(form, R.id.edit_password, "Engine12");
        type(form, R.id.edit_confirm_password, "Engine12");
        click(form, R.id.btn_create_account);
        assertEquals(login.getString(R.string.invalid_email_error), lastToast());

        type(form, R.id.edit_email, AppDriver.newEmail());
        // Five characters is too short; the confirm field still holds the old value, so the length
        // check runs before the match check.
        type(form, R.id.edit_password, "Eng12");
        click(form, R.id.btn_create_account);
        assertEquals(login.getString(R.string.password_length_error), lastToast());

        // Both fields hold the same lower-case letters with no digit, so the complexity message
        // cannot come from a mismatch.
        type(form, R.id.edit_password, "analytical");
        type(form, R.id.edit_confirm_password, "analytical");
        click(form, R.id.btn_create_account);
        assertEquals(login.getString(R.string.password_complexity_error), lastToast());

        // The password is now valid but the confirm field still holds the lowercase value, so only
        // the match check fails.
        type(form, R.id.edit_password, "Analytical1");
        click(form, R.id.btn_create_account);
        assertEquals(login.getString(R.string.password_match_error), lastToast());

        type(form, R.id.edit_confirm_password, "Analytical1");
        click(form, R.id.btn_create_account);
        // The fresh email from newEmail avoids clashing with accounts made earlier in the run.
        assertTrue(AppDriver.nextScreen(login) instanceof MainActivity);
        assertTrue(UserController.getInstance(login).isUserLoggedIn());
    }
}
