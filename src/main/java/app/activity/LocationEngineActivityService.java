/*
 * Runs activity detection in repeating rounds. doStart takes the wake lock, resets the analyzers
 * and sends message 0. Handling that message subscribes to the data service; its third delivered
 * sample makes every analyzer classify the batch, then derived entries are added, listeners are
 * notified and the round unsubscribes. The next round starts after a 5 s delay or at once,
 * depending on the window count the analyzers leave. An update callback ends a round through the
 * delayed path. Each round holds the wake lock until scheduleUpdate releases it.
 */
package app.activity;

import app.location.engine.ServiceProvider;
import app.activity.model.ActivityData;
import app.activity.model.ActivityDataArray;
import app.activity.motion.AbstractMotionAnalyzer;
import app.activity.motion.MotionAnalyzer;
import app.activity.motion.ActivityClassifier;
import app.activity.service.ActivityDataService;
import app.location.data.WakeLockDataService;
import app.location.runner.DelayedPool;
import app.location.runner.DurablePool;
import app.location.runner.ProviderRegistry;
import app.location.runner.ThreadedComponent;
import app.location.common.Logger2;
import com.draradex.locationengine.apklib.util.EngineUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LocationEngineActivityService extends ThreadedComponent implements
        ActivityDataService.DataListener, ActivityDataService.UpdateListener {
    public interface ActivityListener {
        void onActivityData(ActivityDataArray aData);
    }

    ActivityDataService activityDataService;
    Queue<ActivityListener> listeners;
    /**
     * Window count carried between rounds: it seeds each result array, and scheduleUpdate sets it
     * from the analyzers' result.
     */
    int currentState;
    /**
     * Samples of the current round; null until the first round begins, and replaced with a fresh
     * list at each round start.
     */
    List<ActivityDataArray> recentSamples;
    List<AbstractMotionAnalyzer> processors;
    Runnable updateTask;
    /**
     * Samples received in the current round; a batch is processed only when this reaches exactly
     * 3.
     */
    int sampleCount;
    /**
     * The delayed pool waits before starting the next round; this one starts it at once.
     */
    DurablePool updateNowThreadPool;
    DelayedPool updateThreadPool;
    /**
     * Set to null by release, so a late update task finds it null and does nothing.
     */
    WakeLockDataService wakeLock;

    public LocationEngineActivityService() {
        super("LocationEngineActivityService");
        processors = new ArrayList<AbstractMotionAnalyzer>();
        listeners = new ConcurrentLinkedQueue<LocationEngineActivityService.ActivityListener>();
    }

    public void addListener(ActivityListener aListener) {
        Queue<ActivityListener> listeners = this.listeners;
        if (listeners != null) {
            synchronized (listeners) {
                EngineUtils.addIfAbsent(listeners, aListener);
            }
        }
    }

    @Override
    public void onActivityData(ActivityDataArray aData) {
        List<ActivityDataArray> recentSamples = this.recentSamples;

        if (recentSamples != null) {
            recentSamples.add(aData);
            ++sampleCount;
            // Only the third sample triggers processing, and this branch ends by unsubscribing,
            // which closes the round.
            if (sampleCount == 3) {
                final ActivityDataArray resultArray = new ActivityDataArray();

                List<AbstractMotionAnalyzer> processors = this.processors;

                if (processors != null) {
                    // Seeds the result with the carried window count; whatever value the analyzers
                    // leave there decides how the next round is scheduled.
                    resultArray.setNumActivityWindows(currentState);
                    for (int i = 0, n = processors.size(); i < n; ++i) {
                        AbstractMotionAnalyzer processor = processors
                                .get(i);

                        // Analyzers run in insertion order on the same three samples and all write
                        // into one result array.
                        processor.classify(recentSamples, resultArray);
                    }
                }

                // ON_FOOT is additionally reported as WALKING, TILTING as HOLDING
                TreeSet<ActivityData> activityDataSet = resultArray
                        .getActivityDataSet();
                int count = activityDataSet != null ? activityDataSet.size()
                        : 0;

                if (count > 0) {
                    ActivityData onFoot = null;
                    ActivityData tilting = null;
                    Iterator<ActivityData> activityDataIterator = activityDataSet
                            .iterator();

                    // Stops scanning once both source entries are found; WALKING and HOLDING are
                    // added only after the loop, so the set is not changed while being iterated.
                    while (activityDataIterator.hasNext()) {
                        ActivityData activityData = activityDataIterator.next();
                        ActivityType activityType = activityData
                                .getActivityType();

                        if (activityType == ActivityType.ON_FOOT)
                            onFoot = activityData;
                        else if (activityType == ActivityType.TILTING)
                            tilting = activityData;
                        if (onFoot != null && tilting != null)
                            break;
                    }
                    if (onFoot != null) {
                        ActivityData walking = new ActivityData();

                        walking.setActivityType(ActivityType.WALKING);
                        // The copy keeps the source's confidence and timestamp, so WALKING reports
                        // the same values as ON_FOOT.
                        walking.setConfidence(onFoot.getConfidence());
                        walking.setTimestamp(onFoot.getTimestamp());
                        activityDataSet.add(walking);
                    }
                    if (tilting != null) {
                        ActivityData holding = new ActivityData();

                        holding.setActivityType(ActivityType.HOLDING);
                        holding.setConfidence(tilting.getConfidence());
                        holding.setTimestamp(tilting.getTimestamp());
                        activityDataSet.add(holding);
                    }
                }

                Queue<ActivityListener> listeners = this.listeners;
                if (listeners != null) {
                    synchronized (listeners) {
                        Iterator<ActivityListener> iterator = listeners
                                .iterator();

                        while (iterator.hasNext()) {
                            try {
                                ActivityListener listener = iterator
                                        .next();
                                
                                listener.onActivityData(resultArray);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger2.log("LocationEngineActivityService",
                                        e);
                            }
                        }
                    }
                }

                // Unsubscribing before scheduling ends this round; the scheduled task later starts
                // a new one through message 0.
                unregisterListeners();
                scheduleUpdate(resultArray.getNumActivityWindows());
            }
        }
    }

    @Override
    protected void initialize(ServiceProvider aServiceProvider) {
        ActivityServiceConfig options = (ActivityServiceConfig) aServiceProvider;
        ProviderRegistry runnerServiceRegistry = options
                .getRunnerServiceRegistry();
        updateThreadPool = runnerServiceRegistry
                .getOrCreateDelayedPool("activityDataUpdateThreadPool");
        updateNowThreadPool = runnerServiceRegistry
                .getOrCreatePool("activityDataUpdateNowThreadPool");
        updateTask = new ActivityUpdateRunnable(this);
        // This ActivityClassifier is the class from the motion package, not the one in this
        // package.
        processors.add(new ActivityClassifier(options));
        processors.add(new MotionAnalyzer(options));
        activityDataService = options.activityDataService;
        // initialize must run before doStart, which does nothing while the wake lock or either
        // pool is null.
        wakeLock = options.getWakeLockDataService();
    }

    public void removeListener(ActivityListener aListener) {
        Queue<ActivityListener> listeners = this.listeners;
        if (listeners != null) {
            synchronized (listeners) {
                EngineUtils.removeByIdentity(listeners, aListener);
            }
        }
    }

    @Override
    protected void handleMessage(int aWhat, Object aUserData) {
        switch (aWhat) {
        case 0: // SetupThread
            ActivityDataService service = this.activityDataService;
            if (service != null) {
                // Resetting the counter and the list here means each round processes only samples
                // delivered after it subscribed.
                sampleCount = 0;
                // Begins a new round: the first data listener starts the data service (sensors,
                // wake lock, timeout), and the update listener hears its timeout.
                recentSamples = new ArrayList<ActivityDataArray>(3);
                service.addDataListener(this);
                service.addUpdateListener(this);
            }
            break;
        }
    }

    @Override
    protected void doStart(Map aParams) {
        WakeLockDataService wakeLock = this.wakeLock;
        DurablePool pool = this.updateThreadPool;
        DurablePool nowPool = this.updateNowThreadPool;
        if (wakeLock != null && pool != null && nowPool != null) {
            // Released by scheduleUpdate at the end of the first round, or by doStop.
            wakeLock.acquire("LocationEngineActivityService");
            List<AbstractMotionAnalyzer> processors = this.processors;
            if (processors != null) {
                // A start clears the carried window count and each analyzer's state, so a restart
                // begins like the first run.
                currentState = 0;
                for (int i = 0, n = processors.size(); i < n; ++i)
                    processors.get(i).reset();
            }
            // Pools locked by doStop are unlocked here before the first round is requested.
            pool.unlock();
            nowPool.unlock();
            sendMessage(0);
        }
    }

    /**
     * A zero count waits 5000 ms on the delayed pool; a positive count is lowered by one and runs
     * the next round at once. For example, aState 2 stores 1 and starts immediately, and the next
     * round seeds its result with 1.
     */
    void scheduleUpdate(int aState) {
        DelayedPool pool = this.updateThreadPool;
        DurablePool nowPool = this.updateNowThreadPool;
        Runnable task = this.updateTask;
        WakeLockDataService wakeLock = this.wakeLock;

        if (pool != null && nowPool != null && task != null && wakeLock != null) {
            currentState = aState;
            if (aState == 0) {
                pool.executeDelayed(task, 5 * 1000);
            } else {
                currentState = aState - 1;
                nowPool.execute(task);
            }
            // Releases this round's wake lock; the update task acquires it again when the next
            // round begins.
            wakeLock.release("LocationEngineActivityService");
        }
    }

    /**
     * Ends any round in progress, drops all listeners, locks both pools and releases the wake
     * lock. It does nothing unless the listeners, both pools and the wake lock are all present.
     */
    @Override
    protected void doStop(Map aParams) {
        Queue<ActivityListener> listeners = this.listeners;
        DurablePool pool = this.updateThreadPool;
        DurablePool nowPool = this.updateNowThreadPool;
        WakeLockDataService wakeLock = this.wakeLock;

        if (listeners != null && pool != null && nowPool != null
                && wakeLock != null) {
            listeners.clear();
            unregisterListeners();
            pool.lock();
            nowPool.lock();
            wakeLock.release("LocationEngineActivityService");
        }
    }

    /**
     * Ends the current round without a result and schedules the next after the 5 s delay, as a
     * zero window count does.
     */
    @Override
    public void onUpdate() {
        unregisterListeners();
        scheduleUpdate(0);
    }

    @Override
    protected final void release() {
        // Nulling the data service first turns later subscribe and unsubscribe calls into no-ops.
        activityDataService = null;

        DurablePool nowPool = this.updateNowThreadPool;

        if (nowPool != null) {
            nowPool.dispose();
            updateNowThreadPool = null;
        }

        List<AbstractMotionAnalyzer> processors = this.processors;

        if (processors != null) {
            Iterator<AbstractMotionAnalyzer> iterator = processors.iterator();

            // Each analyzer is disposed and removed; processors then becomes null, so a later
            // doStart skips the reset loop.
            while (iterator.hasNext()) {
                iterator.next().dispose();
                iterator.remove();
            }
            this.processors = null;
        }

        List<ActivityDataArray> recentSamples = this.recentSamples;

        if (recentSamples != null) {
            recentSamples.clear();
            this.recentSamples = null;
        }

        Queue<ActivityListener> listeners = this.listeners;

        if (listeners != null) {
            listeners.clear();
            this.listeners = null;
        }
        updateTask = null;

        DurablePool pool1 = this.updateThreadPool;

        if (pool1 != null) {
            pool1.dispose();
            updateThreadPool = null;
        }
        wakeLock = null;
    }

    /**
     * Ends a round: removing the last data listener stops the data service until the next round.
     */
    void unregisterListeners() {
        ActivityDataService service = this.activityDataService;

        if (service != null) {
            service.removeDataListener(this);
            service.removeUpdateListener(this);
        }
    }
}
