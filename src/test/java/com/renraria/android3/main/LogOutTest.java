/*
 * Logs out through the navigation drawer as a participant who has joined one study. It checks that
 * logout clears both the device and the server session: the login screen opens, no user is logged
 * in, the local study list is empty, and the old token now gets HTTP 401 from the server.
 */
package com.renraria.android3.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.renraria.android3.R;
import com.renraria.android3.RenraRiaRestServiceProvider;
import com.renraria.android3.login.AppDriver;
import com.renraria.android3.login.screens.LoginRegisterActivity;
import com.renraria.android3.main.screens.MainActivity;
import com.renraria.android3.utilities.StudyMemory;
import com.renraria.android3.utilities.UserController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogOutTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.setUp();
    }

    @Test
    public void logOutEndsTheSessionClearsTheDeviceAndReturnsToLogin() throws Exception {
        String token = AppDriver.logInBefore(AppDriver.newEmail(), "Analytical1");
        AppDriver.enrol(token, "5e1a00000000000000000001");
        MainActivity main = (MainActivity) AppDriver.launch();
        // Waiting until the joined study is stored locally makes the later empty-list check
        // meaningful rather than trivially true.
        AppDriver.waitFor(() -> !StudyMemory.getInstance(main).getMyStudies().isEmpty(), "the joined study to be listed");

        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        // The drawer is opened first, as a user would, then the logout item inside it is clicked.
        AppDriver.click(main.findViewById(R.id.left_drawer), R.id.drawer_logout);

        assertTrue(AppDriver.nextScreen(main) instanceof LoginRegisterActivity);
        assertFalse(UserController.getInstance(main).isUserLoggedIn());
        assertTrue(StudyMemory.getInstance(main).getMyStudies().isEmpty());
        // The server no longer takes the old session.
        assertEquals(401, RenraRiaRestServiceProvider.getRestService()
                .getStudies("", token, "Android", "4.10.3", "0").execute().code());
    }
}
