/*
 * LocationData subclass that turns a matching-side LocationObject back into an event and can hold
 * a list of child track locations.
 */
package app.matching.model;

import app.location.event.LocationData;
import java.util.List;

public class TrackLocation extends LocationData
{
    private List<TrackLocation> children;

    public TrackLocation(LocationObject lo)
    {
        // Time goes back to milliseconds and bearing back to degrees. The nanosecond counter is
        // set separately afterwards.
        super(  lo.getTimestampMillis(),
                3,
                lo.getLatitude(),
                lo.getLongitude(),
                lo.getAccuracy(),
                lo.getSpeed(),
                lo.getBearingDegrees(),
                lo.getAltitude()
        );
        setSampleTime(lo.getElapsedRealtimeNanos());
    }

    public TrackLocation(LocationData event)
    {
        super(event);
    }

    public void setChildren(List<TrackLocation> children)
    {
        this.children = children;
    }

    public List<TrackLocation> getChildren()
    {
        return children;
    }
}
