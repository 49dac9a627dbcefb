package com.renraria.android3.main;

import static org.junit.Assert.assertTrue;

import com.renraria.android3.login.AppDriver;
import com.renraria.android3.main.screens.MainActivity;
import com.renraria.android3.main.screens.fragments.MyStudiesFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggedInStartTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.setUp();
    }

    @Test
    public void aLoggedInUserStartingTheAppLandsOnMyStudies() throws Exception {
        AppDriver.logInBefore(AppDriver.newEmail(), "Analytical1");
        MainActivity main = (MainActivity) AppDriver.launch();
        AppDriver.page(main, MyStudiesFragment.class);
    }
}
