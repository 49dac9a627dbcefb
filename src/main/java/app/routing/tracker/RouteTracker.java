/*
 * Message-driven task that alternates between a tracking phase and a stationary phase.
 * TRACKER_START and STATIONARY_START are relayed to a TrackerSession and a StationaryEndDetector
 * created in the constructor. TRACKER_END and STATIONARY_END switch the tag and post the other
 * phase's start message to this task. onReset disposes both helpers and drops them.
 */
package app.routing.tracker;

import app.location.base.MessageNode;
import app.location.base.TaggedTask;
import app.motion.stationary.StationaryEndDetector;
import app.location.tracking.LocationEngineContext;
import app.matching.model.TrackLocation;
import app.tracking.tracker.TrackerSession;

public class RouteTracker extends TaggedTask<LocationEngineContext>
{
    StationaryEndDetector stationaryDetector;
    TrackerSession trackerListener;

    @Override
    protected void onMessage(MessageNode path, String message, Object param)
    {
        // No messages are handled while the task carries no tag.
        if (getTaskTag() == null)
        {
            return;
        }

        try
        {
            // Messages are matched with ==, so only the identical String instance, such as the
            // same literal constant, matches; an equal string built at run time does not.
            if (message == "TRACKER_START")
            {
                if (trackerListener != null)
                {
                    trackerListener.postMessage(this, "TRACKER_START", null);
                }
            } else if (message == "TRACKER_UPDATE")
            {
                // A param that is not a TrackLocation throws here and lands in the catch below,
                // which restarts tracking.
                forwardLocation((TrackLocation) param);
            } else if (message == "TRACKER_END")
            {
                setTag("STATIONARY_STATE");
                postMessage(this, "STATIONARY_START", null);
            } else if (message == "STATIONARY_START")
            {
                if (stationaryDetector != null)
                {
                    stationaryDetector.postMessage(this, "STATIONARY_START", null);
                }
            } else if (message == "STATIONARY_END")
            {
                setTag("TRACKER_STATE");
                postMessage(this, "TRACKER_START", null);
            }
        }
        catch( Exception e)
        {
            e.printStackTrace();
            e.getMessage();
            // Any failure resets the task to the tracking state and posts TRACKER_START again.
            setTag("TRACKER_STATE");
            postMessage(this, "TRACKER_START", null);
        }
    }

    @Override
    public void start()
    {
        postMessage(this, "TRACKER_START", null);
    }


    public RouteTracker(LocationEngineContext callback)
    {
        super(callback, "TRACKER_STATE");

        stationaryDetector = new StationaryEndDetector(callback);
        trackerListener = new TrackerSession(callback);
    }

    @Override
    protected void onReset()
    {
        if (stationaryDetector != null)
        {
            stationaryDetector.dispose();
            stationaryDetector = null;
        }

        if (trackerListener != null)
        {
            trackerListener.dispose();
            trackerListener = null;
        }
    }

}
