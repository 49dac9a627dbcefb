/*
 * Checks that the channel list shows an enrolled study with its unread count and that tapping it
 * opens that study's inbox. logInEnrolled creates, logs in and enrols a fresh user through the
 * REST client. The test then adds that user to the study's chat channel and posts two researcher
 * messages before the app is launched. The main screen must show the study name and "2 unread",
 * and its first row must open StudyInboxActivity with the study's title and the latest message.
 * StudyInboxTest reuses both the helper and the study id.
 */
package com.renraria.android3.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.renraria.android3.AppStart;
import com.renraria.android3.RenraRiaApplication;
import com.renraria.android3.RenraRiaRestServiceProvider;
import com.renraria.android3.login.AppDriver;
import com.renraria.android3.main.screens.MainActivity;
import com.renraria.android3.main.screens.fragments.AvailableChannelsListFragment;
import com.renraria.android3.service.objects.upstream.EnrollStudy;
import com.renraria.android3.survey.screens.StudyInboxActivity;
import com.twilio.chat.ChatService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    /**
     * The same id serves as the enrolment target and as the chat channel key in addMember,
     * postMessage and getChannel, so all of these calls must use one value.
     */
    static final String STUDY_ID = "5e1a00000000000000000001";

    @Before
    public void setUp() throws Exception {
        AppDriver.setUp();
    }

    /** A user logged in on this device and enrolled in the seed's first study; returns the email. */
    static String logInEnrolled() throws Exception {
        String email = AppDriver.newEmail();
        String token = AppDriver.logInBefore(email, "Analytical1");
        EnrollStudy enroll = new EnrollStudy();
        enroll.confirm = true;
        // The response is not read, so a refused enrolment only shows later, as a channel row or
        // unread count that never appears.
        RenraRiaRestServiceProvider.getRestService().enrollStudy(token, "", "0", STUDY_ID, enroll).execute();
        return email;
    }

    @Test
    public void channelsListTheStudiesWithUnreadCountsAndATapOpensTheInbox() throws Exception {
        String email = logInEnrolled();
        ChatService chat = ChatService.get(RuntimeEnvironment.getApplication());
        // Membership and both posts exist before the app first reads the channel, so both posts
        // count as unconsumed for the new member.
        chat.addMember(STUDY_ID, email);
        chat.postMessage(STUDY_ID, "researcher@example.org", "Welcome to the study");
        chat.postMessage(STUDY_ID, "researcher@example.org", "How did you sleep?");

        MainActivity main = (MainActivity) AppDriver.launch();
        // The chat client is created asynchronously after launch; the identity check ties the
        // channel list to the email that logInEnrolled stored.
        AppDriver.waitFor(() -> RenraRiaApplication.get().getMWChatClient().getChatClient() != null, "the chat login");
        assertEquals(email, RenraRiaApplication.get().getMWChatClient().getMyIdentity());
        main.selectItem(MainActivity.CHANNELS_ITEM);
        // The expected text follows from the two postMessage calls above; adding or removing a
        // post changes the required count.
        AppDriver.waitFor(() -> AppStart.texts(main).contains("2 unread"), "the unread count");
        assertTrue(AppStart.texts(main).contains("Daily Wellbeing"));

        View page = AppDriver.page(main, AvailableChannelsListFragment.class);
        ((ListView) page.findViewById(android.R.id.list)).getChildAt(0).performClick();
        Activity inbox = AppDriver.nextScreen(main);
        assertTrue(inbox instanceof StudyInboxActivity);
        assertEquals("Daily Wellbeing", inbox.getTitle().toString());
        List<String> texts = AppStart.texts(inbox);
        // Passing texts.toString() as the message prints every visible text if the
        // sender-colon-body line is missing.
        assertTrue(texts.toString(), texts.contains("researcher@example.org: How did you sleep?"));
    }
}
