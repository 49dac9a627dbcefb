// Stand-in for Twilio Programmable Chat's Channel: one channel as seen by the logged-in identity,
// read from the in-process ChatService.
package com.twilio.chat;

import android.os.Handler;
import android.os.Looper;

public class Channel {

    private final ChatService service;
    private final String uniqueName;
    private final String identity;

    Channel(ChatService service, String uniqueName, String identity) {
        this.service = service;
        this.uniqueName = uniqueName;
        this.identity = identity;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public Messages getMessages() {
        return new Messages(service, uniqueName, identity);
    }

    /** Tells the listener (on the main thread) how many messages this identity has not read. */
    public void getUnconsumedMessagesCount(final CallbackListener<Long> listener) {
        final Long count = service.unconsumedCount(uniqueName, identity);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(count);
            }
        });
    }
}
