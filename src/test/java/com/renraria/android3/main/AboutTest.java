/*
 * Opens the About page from the main screen's drawer and checks that its text includes the
 * expected version string and the build date from BuildConfig.buildTime. A stored login makes the
 * launch settle on MainActivity. waitForWork lets the start-up work finish before navigating away.
 */
package com.renraria.android3.main;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.renraria.android3.BuildConfig;
import com.renraria.android3.R;
import com.renraria.android3.login.AppDriver;
import com.renraria.android3.main.screens.MainActivity;
import com.renraria.android3.main.screens.fragments.AboutMWFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.setUp();
    }

    @Test
    public void aboutShowsTheVersionAndBuildDate() throws Exception {
        AppDriver.logInBefore(AppDriver.newEmail(), "Analytical1");
        MainActivity main = (MainActivity) AppDriver.launch();
        AppDriver.waitForWork();
        ListView drawer = main.findViewById(R.id.drawer_list);
        // The test relies on About being the drawer's last entry; the position is also passed as
        // the item id.
        int last = drawer.getCount() - 1;
        drawer.performItemClick(drawer.getChildAt(last), last, last);

        String about = ((TextView) AppDriver.page(main, AboutMWFragment.class).findViewById(R.id.text_about)).getText().toString();
        assertTrue(about, about.contains("Version 4.10.3"));
        // Formatted here with the same pattern and default locale, so the check follows buildTime
        // whatever the locale is.
        assertTrue(about, about.contains("Built " + new SimpleDateFormat("EEE, d MMM yyyy").format(BuildConfig.buildTime)));
    }
}
