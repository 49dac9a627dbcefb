/*
 * Runs a two-phase cycle, activity then stationary, driven by string messages posted to itself and
 * its two child nodes. start posts ACTIVITY_START, which the stillness node handles and which
 * forwards data back as ACTIVITY_DATA_UPDATE for delivery to registered listeners. ACTIVITY_END
 * switches the task tag to STATIONARY_STATE and hands STATIONARY_START to the stationary detector.
 * STATIONARY_END switches back and restarts the activity phase. onReset disposes both children and
 * drops the listeners.
 */
package app.activity.state;

import app.activity.ActivityServiceConfig;
import app.activity.model.ActivityDataArray;
import app.activity.state.still.StillnessState;
import app.location.base.MessageNode;
import app.location.base.TaggedTask;
import app.motion.stationary.StationaryEndDetector;
import com.draradex.locationengine.apklib.util.EngineUtils;
import app.location.common.Logger2;

import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ActivityStateMachine extends TaggedTask<ActivityServiceConfig> {
    /**
     * Besides being a concurrent queue, it is locked for every add and every delivery pass, so a
     * listener cannot be added in the middle of a delivery.
     */
    Queue<ActivityDataListener> activityListeners = new ConcurrentLinkedQueue<>();
    StillnessState stillState;
    StationaryEndDetector stationaryState;

    public interface ActivityDataListener {
        void onActivityData(ActivityDataArray activityDataArray);
    }

    @Override // app.location.base.TaggedTask
    protected void onMessage(MessageNode messageNode, String str, Object obj) {
        // A null task tag turns every message into a no-op.
        if (getTaskTag() != null) {
            try {
                // Message names are compared by reference, so only the same interned literal
                // strings match; equal text built at run time would be ignored.
                if (str == "ACTIVITY_START") {
                    StillnessState stillnessState = this.stillState;
                    if (stillnessState != null) {
                        stillnessState.postMessage(this, "ACTIVITY_START", null);
                    }
                } else if (str == "ACTIVITY_DATA_UPDATE") {
                    notifyListeners((ActivityDataArray) obj);
                } else if (str == "ACTIVITY_END") {
                    // Setting the tag before posting marks the stationary phase; STATIONARY_END
                    // mirrors this back to ACTIVITY_STATE.
                    setTag("STATIONARY_STATE");
                    str = "STATIONARY_START";
                    postMessage(this, str, null);
                } else if (str == "STATIONARY_START") {
                    StationaryEndDetector stationaryEndDetector = this.stationaryState;
                    if (stationaryEndDetector != null) {
                        stationaryEndDetector.postMessage(this, "STATIONARY_START", null);
                    }
                } else if (str == "STATIONARY_END") {
                    setTag("ACTIVITY_STATE");
                    str = "ACTIVITY_START";
                    postMessage(this, str, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                e.getMessage();
                // Any exception restarts the cycle in the activity phase.
                setTag("ACTIVITY_STATE");
                postMessage(this, "ACTIVITY_START", null);
            }
        }
    }

    @Override // app.location.base.TaggedTask
    public void start() {
        postMessage(this, "ACTIVITY_START", null);
    }

    public ActivityStateMachine(ActivityServiceConfig activityServiceConfig) {
        super(activityServiceConfig, "ACTIVITY_STATE");
        this.stillState = new StillnessState(activityServiceConfig);
        this.stationaryState = new StationaryEndDetector(activityServiceConfig);
    }

    public void addListener(ActivityDataListener activityDataListener) {
        Queue<ActivityDataListener> queue = this.activityListeners;
        if (queue != null) {
            synchronized (queue) {
                EngineUtils.addIfAbsent(queue, activityDataListener);
            }
        }
    }

    void notifyListeners(ActivityDataArray activityDataArray) {
        Queue<ActivityDataListener> queue = this.activityListeners;
        if (queue != null) {
            synchronized (queue) {
                if (queue.peek() != null) {
                    Objects.toString(activityDataArray);
                    for (ActivityDataListener next : queue) {
                        // Each listener's exception is caught and logged, so the remaining
                        // listeners still receive the array.
                        try {
                            next.onActivityData(activityDataArray);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger2.log("ActivityStateMachine", e);
                        }
                    }
                }
            }
        }
    }

    @Override // app.location.base.TaggedTask
    protected void onReset() {
        // The children are nulled after disposal, so later START messages fall through their null
        // checks. The queue becomes null, turning addListener and notifyListeners into no-ops.
        StillnessState stillnessState = this.stillState;
        if (stillnessState != null) {
            stillnessState.dispose();
            this.stillState = null;
        }
        StationaryEndDetector stationaryEndDetector = this.stationaryState;
        if (stationaryEndDetector != null) {
            stationaryEndDetector.dispose();
            this.stationaryState = null;
        }
        Queue<ActivityDataListener> queue = this.activityListeners;
        if (queue != null) {
            queue.clear();
            this.activityListeners = null;
        }
    }
}
