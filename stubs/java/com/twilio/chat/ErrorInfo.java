// Stand-in for Twilio Programmable Chat's ErrorInfo: what a failed chat call reports to its
// listener's onError.
package com.twilio.chat;

/**
 * Empty here, whereas Twilio's ErrorInfo carries an error code and message.
 */
public class ErrorInfo {
}
