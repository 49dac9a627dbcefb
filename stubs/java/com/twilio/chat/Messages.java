// Stand-in for Twilio Programmable Chat's Messages: a channel's messages as seen by the logged-in
// identity, read from and written to the in-process ChatService. Listeners are told on the main
// thread.
package com.twilio.chat;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Messages {

    private final ChatService service;
    private final String uniqueName;
    private final String identity;

    Messages(ChatService service, String uniqueName, String identity) {
        this.service = service;
        this.uniqueName = uniqueName;
        this.identity = identity;
    }

    /** The last count messages, oldest first. */
    public void getLastMessages(int count, final CallbackListener<List<Message>> listener) {
        List<String[]> all = service.messagesOf(uniqueName);
        final List<Message> result = new ArrayList<>();
        for (String[] m : all.subList(Math.max(0, all.size() - count), all.size())) {
            result.add(new Message(m[0], m[1]));
        }
        post(listener, result);
    }

    /** Posts the message as the identity (which thereby has read the channel up to it). */
    public void sendMessage(Message.Options options, final CallbackListener<Message> listener) {
        service.postMessage(uniqueName, identity, options.body);
        post(listener, new Message(identity, options.body));
    }

    /** Marks every message of the channel read for the identity. */
    public void setAllMessagesConsumed() {
        service.setAllMessagesConsumed(uniqueName, identity);
    }

    /**
     * Listeners only ever get onSuccess here, always on the main looper; the Twilio SDK can also
     * report failures through onError.
     */
    private static <T> void post(final CallbackListener<T> listener, final T result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(result);
            }
        });
    }
}
