/*
 * Serializable holder that pairs a list of activity events with one timestamp; the list is stored
 * as passed, and only toString reads it.
 */
package app.location.event;

import java.io.Serializable;
import java.util.List;

/** A timestamped list of activity events. */
public class ActivityEventDataArray implements Serializable {
    /**
     * Stays null until setEvents is called, and toString then prints it as null.
     */
    private List<ActivityEventData> events;
    private long timestamp;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public ActivityEventDataArray() {
    }

    public void setEvents(List<ActivityEventData> events) {
        this.events = events;
    }

    @Override
    public String toString() {
        return "ModelActivityTransitionEventDataArray{" +
                "activityTransitionEventDataList=" + events +
                ", timestamp=" + timestamp +
                '}';
    }
}
