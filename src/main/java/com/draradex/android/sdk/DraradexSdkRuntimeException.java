/*
 * An unchecked exception that carries a numeric status code alongside its message; the static
 * helper turns any caught exception into one.
 */
package com.draradex.android.sdk;

/**
 * The SDK's only exception: a status code (401 for rejected credentials, 500 for everything
 * else) and a message.
 */
public class DraradexSdkRuntimeException extends RuntimeException {

    private final int statusCode;

    public DraradexSdkRuntimeException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public DraradexSdkRuntimeException(int statusCode, String message, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Always throws: an SDK exception is rethrown as it is, any other becomes a 500.
     */
    public static void throwDraradexSdkRuntimeException(Exception exception) {
        // The method is declared void, so the compiler does not know it never returns, and a
        // caller may still need a return or throw after it. A null argument ends in
        // NullPointerException from getMessage.
        if (exception instanceof DraradexSdkRuntimeException) {
            throw (DraradexSdkRuntimeException) exception;
        }

        throw new DraradexSdkRuntimeException(500, exception.getMessage(), exception);
    }

    @Override
    public String toString() {
        // Prints the class name, a colon, the status code, a space and the message, as in "...:
        // 500 timeout".
        return getClass().getName() + ": " + statusCode + " " + getMessage();
    }
}
