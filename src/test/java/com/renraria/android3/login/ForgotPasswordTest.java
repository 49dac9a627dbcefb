/*
 * Walks the forgot-password flow from the launcher and checks three cases. A malformed address is
 * refused by the form itself with an immediate toast. A well-formed but unknown address is refused
 * by the server, which arrives later and needs waitForToast. Only the registered address gets the
 * success toast. The account is created through the REST client before launch, and with no stored
 * login the launcher settles on LoginRegisterActivity.
 */
package com.renraria.android3.login;

import static com.renraria.android3.login.AppDriver.click;
import static com.renraria.android3.login.AppDriver.lastToast;
import static com.renraria.android3.login.AppDriver.page;
import static com.renraria.android3.login.AppDriver.type;
import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.renraria.android3.R;
import com.renraria.android3.login.screens.LoginRegisterActivity;
import com.renraria.android3.login.screens.fragments.ForgotPWFragment;
import com.renraria.android3.login.screens.fragments.LoginFragment;
import com.renraria.android3.login.screens.fragments.LoginRegisterChooseFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.setUp();
    }

    @Test
    public void aResetMailIsAskedForAKnownAddressOnly() throws Exception {
        String email = AppDriver.newEmail();
        // Created directly on the server without logging in, so the launch still ends on the login
        // screen.
        AppDriver.createAccount(email, "Analytical1");

        LoginRegisterActivity login = (LoginRegisterActivity) AppDriver.launch();
        click(page(login, LoginRegisterChooseFragment.class), R.id.selLoginBtn);
        TextView link = page(login, LoginFragment.class).findViewById(R.id.text_forgot_password);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        View form = page(login, ForgotPWFragment.class);

        type(form, R.id.edit_email, "nobody");
        click(form, R.id.btn_reset_pw);
        // Compared right after the click without waiting, because the address check runs before
        // any server call.
        assertEquals(login.getString(R.string.invalid_email), lastToast());

        type(form, R.id.edit_email, AppDriver.newEmail());
        click(form, R.id.btn_reset_pw);
        // This address has no account, so the refusal comes from the server after the click has
        // returned.
        AppDriver.waitForToast(login, R.string.error_reset_password_failed);

        type(form, R.id.edit_email, email);
        click(form, R.id.btn_reset_pw);
        AppDriver.waitForToast(login, R.string.reset_password_success);
    }
}
