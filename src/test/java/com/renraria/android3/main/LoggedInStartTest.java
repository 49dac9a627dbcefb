/*
 * Starts the app twice for a participant who is already logged in. Through AppDriver.opened it
 * checks that MainActivity is the only screen recorded, and only once, and that the My Studies
 * page is present.
 */
package com.renraria.android3.main;

import static org.junit.Assert.assertEquals;

import com.renraria.android3.login.AppDriver;
import com.renraria.android3.main.screens.MainActivity;
import com.renraria.android3.main.screens.fragments.MyStudiesFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LoggedInStartTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.setUp();
    }

    @Test
    public void aLoggedInUserStartingTheAppAgainLandsOnMyStudiesOnce() throws Exception {
        AppDriver.logInBefore(AppDriver.newEmail(), "Analytical1");
        AppDriver.launch();
        MainActivity main = (MainActivity) AppDriver.launch();
        // Two launches but a single entry: no login screen came first and no second MainActivity
        // was recorded.
        assertEquals(Collections.singletonList(MainActivity.class), AppDriver.opened);
        AppDriver.page(main, MyStudiesFragment.class);
    }
}
