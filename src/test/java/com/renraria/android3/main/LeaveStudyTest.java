/*
 * Before each test, enrols a new participant on the server in one seeded study and opens that
 * study's page from the main list; both tests start from that page. One presses the
 * resend-verification button and expects the sent toast. The other leaves through a confirm dialog
 * and checks that the study is gone from StudyMemory and from the server's list for the same
 * token.
 */
package com.renraria.android3.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.renraria.android3.R;
import com.renraria.android3.RenraRiaRestServiceProvider;
import com.renraria.android3.login.AppDriver;
import com.renraria.android3.main.screens.MainActivity;
import com.renraria.android3.survey.screens.MyStudyInfoActivity;
import com.renraria.android3.utilities.StudyMemory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** A study that asks its participants to confirm their mail (seeded "requiresVerification"). */
@RunWith(RobolectricTestRunner.class)
public class LeaveStudyTest {
    /**
     * Seeded study id, used to enrol, to find the study locally, and to check that it is gone.
     */
    private static final String STUDY = "5e1a00000000000000000003";
    private String token;
    private MyStudyInfoActivity info;

    @Before
    public void openTheStudy() throws Exception {
        AppDriver.setUp();
        token = AppDriver.logInBefore(AppDriver.newEmail(), "Analytical1");
        AppDriver.enrol(token, STUDY);
        MainActivity main = (MainActivity) AppDriver.launch();
        // Enrolment happened on the server before launch, so the test waits until the app has
        // stored the study in StudyMemory.
        AppDriver.waitFor(() -> StudyMemory.getInstance(main).getMyStudyById(STUDY) != null, "the joined study");
        // A further second of idle time lets the list draw its row before the first child is
        // clicked.
        AppDriver.idle(Duration.ofSeconds(1));
        ((ListView) main.findViewById(android.R.id.list)).getChildAt(0).performClick();
        info = (MyStudyInfoActivity) AppDriver.nextScreen(main);
    }

    @Test
    public void theVerificationMailIsSentAgain() {
        AppDriver.click(info.getWindow().getDecorView(), R.id.btn_resend_verification);
        AppDriver.waitForToast(info, R.string.verification_email_sent);
    }

    @Test
    public void leavingAStudyDropsItHereAndOnTheServer() throws Exception {
        AppDriver.click(info.getWindow().getDecorView(), R.id.btn_leave_study);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Leaving finishes the study screen; the checks below run only after that has begun.
        AppDriver.waitFor(info::isFinishing, "the study screen to close");

        assertEquals(null, StudyMemory.getInstance(info).getMyStudyById(STUDY));
        // Only this one study was joined, so an empty server list shows it was left on the server
        // too.
        assertTrue(RenraRiaRestServiceProvider.getRestService().getStudies("", token, "Android", "4.10.3", "0").execute().body().isEmpty());
    }
}
