// Stand-in for Twilio Programmable Chat's Message: one message of a channel (author identity and
// body), and the options a new message is sent with.
package com.twilio.chat;

/**
 * Holds only author and body; Twilio's Message also carries a SID, an index, dates and attributes.
 */
public class Message {

    private final String author;
    private final String body;

    Message(String author, String body) {
        this.author = author;
        this.body = body;
    }

    public String getAuthor() {
        return author;
    }

    public String getMessageBody() {
        return body;
    }

    public static Options options() {
        return new Options();
    }

    public static class Options {
        String body;

        public Options withBody(String body) {
            this.body = body;
            return this;
        }
    }
}
