// Stand-in for Twilio Programmable Chat's Channels: the channels of the logged-in identity.
package com.twilio.chat;

import java.util.ArrayList;
import java.util.List;

public class Channels {

    private final ChatService service;
    private final String identity;

    Channels(ChatService service, String identity) {
        this.service = service;
        this.identity = identity;
    }

    /** The channels the identity is a member of, in the order they were made. */
    public List<Channel> getSubscribedChannels() {
        List<Channel> result = new ArrayList<>();
        for (String name : service.channelsOf(identity)) {
            result.add(new Channel(service, name, identity));
        }
        return result;
    }
}
