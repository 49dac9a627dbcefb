// Stand-in for Twilio's Programmable Chat service (the cloud side): run in-process (one per
// application) instead of Twilio's cloud. It keeps channels by unique name, their members
// (identities) and messages, and each member's consumption horizon, from which unread counts are
// computed. A host or test adds members and posts messages here; ChatClient reads from it.
package com.twilio.chat;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class ChatService {

    private static final class ChannelState {
        final List<String[]> messages = new ArrayList<>();          // {author, body}
        final Map<String, Integer> consumed = new LinkedHashMap<>(); // identity -> messages read
    }

    private static final Map<Context, ChatService> services = new WeakHashMap<>();

    private final Map<String, ChannelState> channels = new LinkedHashMap<>();

    private ChatService() {
    }

    public static ChatService get(Context context) {
        Context app = context.getApplicationContext();
        Context key = app != null ? app : context;
        synchronized (services) {
            ChatService s = services.get(key);
            if (s == null) {
                s = new ChatService();
                services.put(key, s);
            }
            return s;
        }
    }

    private ChannelState channel(String uniqueName) {
        ChannelState c = channels.get(uniqueName);
        if (c == null) {
            c = new ChannelState();
            channels.put(uniqueName, c);
        }
        return c;
    }

    /** Makes the identity a member of the channel (made if new); a new member has read nothing. */
    public synchronized void addMember(String channelUniqueName, String identity) {
        ChannelState c = channel(channelUniqueName);
        if (!c.consumed.containsKey(identity)) {
            // A new member starts with nothing read, so unconsumedCount gives the channel's full
            // message count here. Twilio gives null until the member first sets a consumption
            // horizon.
            c.consumed.put(identity, 0);
        }
    }

    /** Adds a message; its author (made a member if not yet one) has read everything up to it. */
    public synchronized void postMessage(String channelUniqueName, String author, String body) {
        ChannelState c = channel(channelUniqueName);
        c.messages.add(new String[]{author, body});
        c.consumed.put(author, c.messages.size());
    }

    /** Moves the member's consumption horizon to the channel's last message. */
    public synchronized void setAllMessagesConsumed(String channelUniqueName, String identity) {
        ChannelState c = channels.get(channelUniqueName);
        if (c != null && c.consumed.containsKey(identity)) {
            c.consumed.put(identity, c.messages.size());
        }
    }

    /** The channel's messages, oldest first, each {author, body}. */
    synchronized List<String[]> messagesOf(String channelUniqueName) {
        ChannelState c = channels.get(channelUniqueName);
        return c == null ? new ArrayList<String[]>() : new ArrayList<>(c.messages);
    }

    synchronized List<String> channelsOf(String identity) {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, ChannelState> e : channels.entrySet()) {
            if (e.getValue().consumed.containsKey(identity)) {
                names.add(e.getKey());
            }
        }
        return names;
    }

    /** Messages after the member's horizon; null when the identity is not a member. */
    synchronized Long unconsumedCount(String channelUniqueName, String identity) {
        ChannelState c = channels.get(channelUniqueName);
        if (c == null || !c.consumed.containsKey(identity)) {
            return null;
        }
        return (long) (c.messages.size() - c.consumed.get(identity));
    }
}
