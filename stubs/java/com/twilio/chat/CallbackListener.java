// Stand-in for Twilio Programmable Chat (com.twilio:chat-android, not served): the callback of
// asynchronous chat calls, told the result (or, on a failure, its error) on the main thread.
package com.twilio.chat;

public abstract class CallbackListener<T> {

    public abstract void onSuccess(T result);

    /** Told when the call failed; by default nothing is done. */
    public void onError(ErrorInfo errorInfo) {
    }
}
