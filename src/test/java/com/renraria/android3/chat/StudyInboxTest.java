/*
 * Opens StudyInboxActivity directly and checks three things: it renders the channel, opening it
 * leaves no unconsumed messages, and a reply typed and sent reaches the channel. The chat client
 * is logged in by hand with the stored access token, because MainActivity, which would do it on
 * launch, is never started here. Replies from the chat SDK come through CallbackListener on other
 * threads. Each one is written into a holder that AppDriver.waitFor polls while it pumps the main
 * looper. The order matters: the unread count is read only after the message is on screen, and the
 * channel is read only after the sent line appears.
 */
package com.renraria.android3.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.renraria.android3.AppStart;
import com.renraria.android3.R;
import com.renraria.android3.RenraRiaApplication;
import com.renraria.android3.RenraRiaRestServiceProvider;
import com.renraria.android3.login.AppDriver;
import com.renraria.android3.survey.screens.StudyInboxActivity;
import com.renraria.android3.utilities.MWChatClient;
import com.renraria.android3.utilities.UserController;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.ChatService;
import com.twilio.chat.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StudyInboxTest {
    private static final String STUDY_ID = ChannelsTest.STUDY_ID;

    @Before
    public void setUp() throws Exception {
        AppDriver.setUp();
    }

    @Test
    public void theInboxShowsTheChannelMarksItReadAndSends() throws Exception {
        String email = ChannelsTest.logInEnrolled();
        ChatService chat = ChatService.get(RuntimeEnvironment.getApplication());
        chat.addMember(STUDY_ID, email);
        chat.postMessage(STUDY_ID, "researcher@example.org", "How did you sleep?");
        UserController user = UserController.getInstance(RuntimeEnvironment.getApplication());
        // setMWChatClient is called before loginIntoChat, and getChatClient stays null until that
        // login completes, which the wait below relies on.
        MWChatClient chatClient = RenraRiaApplication.get().setMWChatClient();
        chatClient.loginIntoChat(RenraRiaRestServiceProvider.getRestService(), user.getAccessToken(), email);
        AppDriver.waitFor(() -> chatClient.getChatClient() != null, "the chat login");

        // The activity reads the study id and display name from these two extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StudyInboxActivity.class)
                .putExtra("passedStudyID", STUDY_ID).putExtra("passedStudyName", "Daily Wellbeing");
        // setup() runs the activity through create, start and resume in one call, so the inbox is
        // visible when the wait starts.
        Activity inbox = Robolectric.buildActivity(StudyInboxActivity.class, intent).setup().get();
        AppDriver.waitFor(() -> AppStart.texts(inbox).contains("researcher@example.org: How did you sleep?"), "the message");
        // A one-element array, because the anonymous listener can only capture effectively final
        // variables; null means the count has not arrived yet.
        final Long[] unread = new Long[1];
        chatClient.getChannel(STUDY_ID).getUnconsumedMessagesCount(new CallbackListener<Long>() {
            @Override
            public void onSuccess(Long count) {
                unread[0] = count;
            }
        });
        AppDriver.waitFor(() -> unread[0] != null, "the unread count");
        // Zero unconsumed messages after display shows that opening the inbox marked the
        // researcher's post as read.
        assertEquals(Long.valueOf(0), unread[0]);

        // The text is set directly on the field, and the send click is handled synchronously by
        // the field's listener.
        AppDriver.type(inbox.getWindow().getDecorView(), R.id.inbox_message_text, "Fine, thanks");
        AppDriver.click(inbox.getWindow().getDecorView(), R.id.inbox_send);
        AppDriver.waitFor(() -> AppStart.texts(inbox).contains(email + ": Fine, thanks"), "the sent message");
        final List<Message> inChannel = new ArrayList<>();
        // Asks for up to ten messages; the channel should hold exactly the researcher's post and
        // the reply, with the reply last at index 1.
        chatClient.getChannel(STUDY_ID).getMessages().getLastMessages(10, new CallbackListener<List<Message>>() {
            @Override
            public void onSuccess(List<Message> messages) {
                inChannel.addAll(messages);
            }
        });
        // The wait ends on the first non-empty answer; the size check then proves that no extra or
        // duplicate message was sent.
        AppDriver.waitFor(() -> !inChannel.isEmpty(), "the channel's messages");
        assertEquals(2, inChannel.size());
        assertEquals("Fine, thanks", inChannel.get(1).getMessageBody());
    }
}
