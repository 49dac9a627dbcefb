package com.renraria.android3.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
        AppDriver.waitForWork();
        AppDriver.click(AppDriver.page(main, MyStudiesFragment.class), R.id.btn_available_studies);

        ListView invitations = (ListView) AppDriver.page(main, AvailableStudiesFragment.class).findViewById(android.R.id.list);
        AppDriver.waitForScreen(() -> invitations.getChildCount() > 0, "the invitations");
        String title = ((TextView) invitations.getChildAt(0).findViewById(R.id.study_name)).getText().toString();
        invitations.getChildAt(0).performClick();
        AvailStudyInfoActivity prejoin = (AvailStudyInfoActivity) AppDriver.nextScreen(main);
        assertEquals(title, ((TextView) prejoin.findViewById(R.id.study_title)).getText().toString());

        AppDriver.click(prejoin.getWindow().getDecorView(), R.id.join_btn);
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(java.time.Duration.ZERO);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm != consent);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        MyStudyInfoActivity info = (MyStudyInfoActivity) AppDriver.nextScreen(prejoin);
        assertEquals(title, ((TextView) info.findViewById(R.id.study_title)).getText().toString());
        List<Study> joined = RenraRiaRestServiceProvider.getRestService().getStudies("", token, "Android", "4.10.3", "0").execute().body();
        assertEquals(title, joined.get(0).information.name);
    }
}
