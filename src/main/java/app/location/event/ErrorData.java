/*
 * Serializable error record built from either a bare message or a throwable, and read back only
 * through toString.
 */
package app.location.event;

import java.io.Serializable;

public class ErrorData implements Serializable {
    private String errorMessage;
    private Throwable throwable;

    public ErrorData(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public ErrorData(Throwable throwable) {
        // Copies the throwable's message, which can be null, and keeps the throwable as well for
        // toString.
        this.errorMessage = throwable.getMessage();
        this.throwable = throwable;
    }

    @Override
    public String toString() {
        return "ModelErrorData{" +
                "errorMessage='" + errorMessage + '\'' +
                ", throwable=" + throwable +
                '}';
    }
}
