/*
 * Base type for analyzers that classify a target sample from a window of activity samples. Callers
 * can clear stored state with reset, or release it with dispose.
 */
package app.activity.motion;

import app.location.engine.Disposable;
import app.activity.ActivityServiceConfig;
import app.activity.model.ActivityDataArray;

import java.util.List;

public abstract class AbstractMotionAnalyzer implements Disposable {
    public abstract void classify(List<ActivityDataArray> list, ActivityDataArray activityDataArray);

    public abstract void reset();

    public AbstractMotionAnalyzer(ActivityServiceConfig activityServiceConfig) {
    }
}
