/*
 * Joins studies from the list of available studies, reached through the button on My Studies. The
 * first test takes the top invitation and passes the consent dialog, then a second confirmation
 * dialog. It checks that the joined study's page lists surveys and that the server returns that
 * study for the participant's token. The second test picks the PIN-protected study by name. After
 * consent, a PIN setup dialog appears: an empty PIN is refused, and a valid PIN both joins the
 * study and is stored on the device. openInvitations and invitation are the shared navigation and
 * lookup helpers.
 */
package com.renraria.android3.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renraria.android3.R;
import com.renraria.android3.RenraRiaRestServiceProvider;
import com.renraria.android3.login.AppDriver;
import com.renraria.android3.main.screens.MainActivity;
import com.renraria.android3.main.screens.fragments.AvailableStudiesFragment;
import com.renraria.android3.main.screens.fragments.MyStudiesFragment;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.survey.screens.AvailStudyInfoActivity;
import com.renraria.android3.survey.screens.MyStudyInfoActivity;
import com.renraria.android3.utilities.UserController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JoinStudyTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.setUp();
    }

    @Test
    public void aStudyJoinedFromTheInvitationsAfterConsentOpensItsSurveys() throws Exception {
        String token = AppDriver.logInBefore(AppDriver.newEmail(), "Analytical1");
        MainActivity main = (MainActivity) AppDriver.launch();
        ListView invitations = openInvitations(main);
        // The list fills from the server, so rows are read only once at least one is laid out.
        AppDriver.waitForScreen(() -> invitations.getChildCount() > 0, "the invitations");
        // The title is captured here so the prejoin page, the joined page and the server's list
        // are all compared with the same name.
        String title = ((TextView) invitations.getChildAt(0).findViewById(R.id.study_name)).getText().toString();
        invitations.getChildAt(0).performClick();
        AvailStudyInfoActivity prejoin = (AvailStudyInfoActivity) AppDriver.nextScreen(main);
        assertEquals(title, ((TextView) prejoin.findViewById(R.id.study_title)).getText().toString());

        AppDriver.click(prejoin.getWindow().getDecorView(), R.id.join_btn);
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending work with zero delay so the next dialog exists before getLatestAlertDialog
        // is asked for it.
        AppDriver.idle(java.time.Duration.ZERO);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Reference inequality proves a new dialog followed the consent one, so the next click
        // goes to the confirmation and not the consent dialog again.
        assertTrue(confirm != consent);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        MyStudyInfoActivity info = (MyStudyInfoActivity) AppDriver.nextScreen(prejoin);
        assertEquals(title, ((TextView) info.findViewById(R.id.study_title)).getText().toString());
        ListView surveys = info.findViewById(R.id.active_surveys_list);
        // The page's survey list fills after the page opens; once it has rows, the empty-state
        // view must be hidden.
        AppDriver.waitForScreen(() -> surveys.getCount() > 0, "the joined study's surveys on its page");
        assertEquals(View.GONE, info.findViewById(R.id.no_active_surveys).getVisibility());
        // Asks the server directly with the login token; this new participant has joined only this
        // study, so it must be the first entry.
        List<Study> joined = RenraRiaRestServiceProvider.getRestService().getStudies("", token, "Android", "4.10.3", "0").execute().body();
        assertEquals(title, joined.get(0).information.name);
    }

    @Test
    public void aPinProtectedStudyIsJoinedOnceAPinIsSetUp() throws Exception {
        String token = AppDriver.logInBefore(AppDriver.newEmail(), "Analytical1");
        MainActivity main = (MainActivity) AppDriver.launch();
        ListView invitations = openInvitations(main);
        // Matched by name, not position, because the PIN study need not be the first row.
        AppDriver.waitForScreen(() -> invitation(invitations, "Sleep Diary (PIN protected)") != null, "the PIN study's invitation");
        invitation(invitations, "Sleep Diary (PIN protected)").performClick();
        AvailStudyInfoActivity prejoin = (AvailStudyInfoActivity) AppDriver.nextScreen(main);

        AppDriver.click(prejoin.getWindow().getDecorView(), R.id.join_btn);
        // Accepts consent; for this study the next dialog is the PIN setup, not the confirmation
        // seen in the first test.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(java.time.Duration.ZERO);
        AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
        AppDriver.type(pin, R.id.pinsetup_pw, "Analytical1");
        // An empty PIN must be refused at once, read with lastToast without waiting, before any
        // confirmation is typed.
        AppDriver.type(pin, R.id.pinsetup_pin, "");
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(prejoin.getString(R.string.pin_error_no_pin), AppDriver.lastToast());
        AppDriver.type(pin, R.id.pinsetup_pin, "8642");
        AppDriver.type(pin, R.id.pinsetup_pin_confirm, "8642");
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        MyStudyInfoActivity info = (MyStudyInfoActivity) AppDriver.nextScreen(prejoin);
        assertEquals("Sleep Diary (PIN protected)", ((TextView) info.findViewById(R.id.study_title)).getText().toString());
        assertTrue(UserController.getInstance(info).verifyPIN("8642"));
        List<Study> joined = RenraRiaRestServiceProvider.getRestService().getStudies("", token, "Android", "4.10.3", "0").execute().body();
        // The seeded id of the PIN-protected study is compared rather than its title, so the
        // server must have recorded exactly that study.
        assertEquals("5e1a00000000000000000002", joined.get(0)._id);
    }

    /** From My Studies (empty for a new participant) to the list of available studies. */
    private static ListView openInvitations(MainActivity main) {
        // Lets pending work settle before the My Studies page is used for the button click.
        AppDriver.waitForWork();
        AppDriver.click(AppDriver.page(main, MyStudiesFragment.class), R.id.btn_available_studies);
        // The list is taken from the AvailableStudiesFragment page shown after the click, by the
        // platform's standard list id.
        return (ListView) AppDriver.page(main, AvailableStudiesFragment.class).findViewById(android.R.id.list);
    }

    /**
     * Returns the first laid-out row whose study name matches exactly, or null when none does;
     * only rows that currently exist as children are searched, so an entry outside the created
     * rows is not found.
     */
    private static View invitation(ListView invitations, String name) {
        for (int i = 0; i < invitations.getChildCount(); i++) {
            if (name.equals(((TextView) invitations.getChildAt(i).findViewById(R.id.study_name)).getText().toString())) {
                return invitations.getChildAt(i);
            }
        }
        return null;
    }
}
