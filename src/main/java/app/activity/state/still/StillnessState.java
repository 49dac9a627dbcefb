/*
 * Watches the activity service during the activity phase and decides when the activity has ended.
 * On ACTIVITY_START it resets its still timer, registers itself as a listener, starts the service
 * and attaches to the sender. Each incoming array is passed to the parent as ACTIVITY_DATA_UPDATE,
 * and a run of STILL or TILTING readings lasting ten minutes posts ACTIVITY_END. Handling a
 * forwarded ACTIVITY_END unregisters, stops the service and hands the message on.
 */
package app.activity.state.still;

import app.activity.ActivityServiceConfig;
import app.activity.ActivityType;
import app.activity.LocationEngineActivityService;
import app.activity.model.ActivityData;
import app.activity.model.ActivityDataArray;
import app.location.base.MessageNode;

import java.util.Map;

public class StillnessState extends MessageNode<ActivityServiceConfig> implements LocationEngineActivityService.ActivityListener {
    LocationEngineActivityService motionSource;
    /**
     * Wall-clock time at which the current run of STILL or TILTING readings began; 0 means no run
     * is in progress.
     */
    long stillSince;

    @Override // app.activity.LocationEngineActivityService.ActivityListener
    public void onActivityData(ActivityDataArray activityDataArray) {
        ActivityData firstActivityData;
        MessageNode parent = getParent();
        // Arrays with no parent or no first ActivityData are dropped without touching the timer.
        if (parent != null && (firstActivityData = activityDataArray != null ? activityDataArray.getFirstActivityData() : null) != null) {
            parent.postMessage(this, "ACTIVITY_DATA_UPDATE", activityDataArray);
            ActivityType activityType = firstActivityData.getActivityType();
            boolean still = activityType == ActivityType.STILL || activityType == ActivityType.TILTING;
            if (still) {
                long currentTimeMillis = System.currentTimeMillis();
                long since = this.stillSince;
                // Example: a first still reading at t sets the start, and a still reading at t +
                // 600000 ms or later posts ACTIVITY_END; any other type in between resets the run.
                if (since == 0) {
                    this.stillSince = currentTimeMillis;
                } else if (currentTimeMillis - since >= 600000) {
                    // still for ten minutes: the activity has ended
                    postMessage(this, "ACTIVITY_END", null);
                }
            } else {
                this.stillSince = 0L;
            }
        }
    }

    @Override // app.location.base.MessageNode
    protected final void onDispose() {
        LocationEngineActivityService locationEngineActivityService = this.motionSource;
        if (locationEngineActivityService != null) {
            locationEngineActivityService.stop(null);
            this.motionSource = null;
        }
    }

    @Override // app.location.base.MessageNode
    protected void onMessage(MessageNode messageNode, String str, Object obj) {
        if (str == "ACTIVITY_START") {
            LocationEngineActivityService locationEngineActivityService = this.motionSource;
            if (locationEngineActivityService != null) {
                // Clearing the timer on each start keeps a still run from a previous phase from
                // counting.
                this.stillSince = 0L;
                locationEngineActivityService.addListener(this);
                locationEngineActivityService.start((Map<String, Object>) null);
                attach(messageNode, str);
            }
        }
    }

    @Override // app.location.base.MessageNode
    protected void onForwardedMessage(MessageNode messageNode, MessageNode messageNode2, String str, Object obj) {
        if (str == "ACTIVITY_END") {
            LocationEngineActivityService locationEngineActivityService = this.motionSource;
            if (locationEngineActivityService != null) {
                // Unregisters and stops the source, detaches, then passes ACTIVITY_END on to the
                // given node.
                locationEngineActivityService.removeListener(this);
                locationEngineActivityService.stop(null);
                attach(null, null);
                messageNode.postMessage(messageNode, str, null);
            }
        }
    }

    public StillnessState(ActivityServiceConfig activityServiceConfig) {
        super(activityServiceConfig);
        this.motionSource = activityServiceConfig.getLocationEngineActivityService();
    }
}
