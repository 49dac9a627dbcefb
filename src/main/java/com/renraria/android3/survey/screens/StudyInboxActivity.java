/*
 * Opens the chat channel whose name is the study id, using the app's chat client. It lists up to
 * the last hundred messages and sends new ones. Nothing is shown ahead of time: a message appears
 * only once the channel returns it, from the first load or from a send that succeeds.
 */
package com.renraria.android3.survey.screens;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.renraria.android3.R;
import com.renraria.android3.RenraRiaActivity;
import com.renraria.android3.RenraRiaApplication;
import com.renraria.android3.utilities.MWChatClient;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.Message;
import com.twilio.chat.Messages;

import java.util.ArrayList;
import java.util.List;

/**
 * A study's chat inbox: the messages of the study's channel (its unique name is the study id), a
 * field to write a new one and a send button. Opening the inbox marks the channel's messages read.
 * Extras: "passedStudyID" and "passedStudyName" (the title).
 */
public class StudyInboxActivity extends RenraRiaActivity {
    private static final int MESSAGES_SHOWN = 100;

    private Messages messages;
    private ArrayAdapter<String> messagesAdapter;
    private EditText messageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.study_inbox);
        setTitle(getIntent().getStringExtra("passedStudyName"));

        MWChatClient chatClient = RenraRiaApplication.get().getMWChatClient();
        // With no client, or no channel for this study, the page shows a toast and ends before any
        // view is wired.
        Channel channel = chatClient == null ? null : chatClient.getChannel(getIntent().getStringExtra("passedStudyID"));
        if (channel == null) {
            toaster.mwToast(R.string.inbox_not_connected, Toast.LENGTH_SHORT, 3);
            finish();
            return;
        }
        messages = channel.getMessages();

        messagesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ((ListView) findViewById(R.id.inbox_messages)).setAdapter(messagesAdapter);
        messageText = findViewById(R.id.inbox_message_text);
        findViewById(R.id.inbox_send).setOnClickListener(v -> sendMessage());

        // The load runs asynchronously, so the list stays empty until this callback runs.
        messages.getLastMessages(MESSAGES_SHOWN, new CallbackListener<List<Message>>() {
            @Override
            public void onSuccess(List<Message> lastMessages) {
                for (Message message : lastMessages) {
                    showMessage(message);
                }
                // Messages are marked consumed only after the first batch has been added to the
                // list.
                messages.setAllMessagesConsumed();
            }
        });
    }

    private void showMessage(Message message) {
        // Each row is one formatted string built from the author and the body.
        messagesAdapter.add(getString(R.string.inbox_message, message.getAuthor(), message.getMessageBody()));
    }

    private void sendMessage() {
        // Surrounding whitespace is trimmed, and a blank message is not sent.
        String body = messageText.getText().toString().trim();
        if (body.isEmpty())
            return;
        // The field is cleared before the send completes. On error the text is put back only if
        // the user has not typed since, so new input is never overwritten.
        messageText.setText("");
        messages.sendMessage(Message.options().withBody(body), new CallbackListener<Message>() {
            @Override
            public void onSuccess(Message message) {
                showMessage(message);
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                if (messageText.getText().length() == 0)
                    messageText.setText(body);
                toaster.mwToast(R.string.inbox_not_connected, Toast.LENGTH_SHORT, 3);
            }
        });
    }
}
