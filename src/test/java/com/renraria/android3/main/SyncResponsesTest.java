/*
 * Stores an answer in StudyMemory's cache before MainActivity starts, as if left over from an
 * earlier session. It then launches the app and waits for the cache to empty, which means the
 * answer was sent. The drawer's sync entry must then go, leaving five entries with My Studies
 * first.
 */
package com.renraria.android3.main;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.renraria.android3.R;
import com.renraria.android3.login.AppDriver;
import com.renraria.android3.main.screens.MainActivity;
import com.renraria.android3.service.objects.upstream.Submission.SurveyAnswer;
import com.renraria.android3.service.objects.upstream.Submission.TriggeredInfo;
import com.renraria.android3.utilities.StudyMemory;
import com.renraria.android3.views.DrawerItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SyncResponsesTest {
    private static final String STUDY = "5e1a00000000000000000001";

    @Before
    public void setUp() throws Exception {
        AppDriver.setUp();
    }

    @Test
    public void answersLeftFromAnEarlierSessionAreSentAtStartAndTheSyncEntryGoes() throws Exception {
        AppDriver.enrol(AppDriver.logInBefore(AppDriver.newEmail(), "Analytical1"), STUDY);
        SurveyAnswer answer = new SurveyAnswer(STUDY, "5e1b00000000000000000002");
        answer.trigger = new TriggeredInfo();
        answer.trigger.id = "5e1d00000000000000000002";
        answer.questions = new ArrayList<>();
        // Cached through the application context because no activity exists yet.
        StudyMemory.getInstance(RuntimeEnvironment.getApplication()).cacheAnswer(answer);

        MainActivity main = (MainActivity) AppDriver.launch();
        ListView drawer = main.findViewById(R.id.drawer_list);
        AppDriver.waitFor(() -> StudyMemory.getInstance(main).getCachedResponses().isEmpty(), "the cached answer to be sent");
        // Five is the drawer count once the sync entry is gone; this runs only after the cache is
        // empty.
        AppDriver.waitFor(() -> drawer.getAdapter().getCount() == 5, "the sync entry to go");
        assertEquals(main.getString(R.string.drawer_my_studies), ((DrawerItem) drawer.getAdapter().getItem(0)).getTitle());
    }
}
