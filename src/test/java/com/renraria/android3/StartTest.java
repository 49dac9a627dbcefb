/*
 * Checks that a fresh install, launched against the local backend, settles on the login and
 * register screen and shows both its log-in and register labels. The list of texts is the
 * assertion message, so a failure shows what the screen actually displayed.
 */
package com.renraria.android3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.renraria.android3.login.screens.LoginRegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void freshInstallStartsAtTheLandingPage() {
        AppStart.useLocalBackend();
        Activity screen = AppStart.launch();
        // A launch that stops on any other activity fails here, before the label checks.
        assertEquals(LoginRegisterActivity.class, screen.getClass());
        List<String> texts = AppStart.texts(screen);
        assertTrue(texts.toString(), texts.contains(screen.getString(R.string.label_log_in)));
        assertTrue(texts.toString(), texts.contains(screen.getString(R.string.label_register)));
    }
}
