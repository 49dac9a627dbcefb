/*
 * Mutable, serializable pair of two strings; each stays null until it is set and is read or
 * written only through its own getter and setter.
 */
package app.location.event;

import java.io.Serializable;

/** A tuple of two string values. */
public class StringPair implements Serializable {
    private String first;
    private String second;

    public String getSecond() {
        return second;
    }

    public void setSecond(String second) {
        this.second = second;
    }

    public String getFirst() {
        return first;
    }

    public void setFirst(String first) {
        this.first = first;
    }


}
