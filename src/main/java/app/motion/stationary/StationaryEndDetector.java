/*
 * Watches for the end of a stationary period: a start message arms four watchers (the
 * significant-motion wake-up sensor or a 60 s timer, proximity, passive location and Wi-Fi scans),
 * and their forwarded results decide whether to ask sigMotionDetector for a definite motion check.
 * Every such check first stops the watchers; a "not moved" answer re-arms them and releases the
 * wake lock, while movement, a motion timeout or a location jump posts STATIONARY_END, which stops
 * everything, locks the timer pool, detaches and passes the end message on. lastCheckTime is one
 * throttle shared by the wake-up, proximity, location and Wi-Fi paths, so an accepted event from
 * any of them blocks the others for 32 s.
 */
package app.motion.stationary;

import app.location.base.MessageNode;
import app.location.data.SignificantMotionDataService;
import app.location.data.WakeLockDataService;
import app.location.detection.PassiveLocationTask;
import app.location.detection.ProximityTask;
import app.location.detection.SignificantMotionTask;
import app.location.detection.WifiScanTask;
import app.location.engine.ServiceAccessor;
import app.location.event.LocationData;
import app.location.event.StringPair;
import app.location.runner.DelayedPool;
import app.location.runner.DurablePool;
import com.draradex.locationengine.apklib.util.EngineUtils;
import app.geo.GeoUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class StationaryEndDetector extends MessageNode<ServiceAccessor> {

    /**
     * Wall-clock milliseconds of the last event accepted by a throttled path; reset to 0 on start
     * so the first event after STATIONARY_START always passes the 32 s gap test.
     */
    long lastCheckTime;
    PassiveLocationTask passiveLocationDetector;
    ProximityTask proximityDetector;
    /**
     * Last accepted fix, used for the plausibility test and the newer-timestamp test of the next
     * fix; on the first fix it is the same object as mergedFix, which the next merge then
     * overwrites in place.
     */
    LocationData lastFix;
    /**
     * Running combined position of accepted fixes; its accuracy shrinks with each merge, and a new
     * fix farther away than the combined error ends the stationary period.
     */
    LocationData mergedFix;
    /**
     * Entries of the previous accepted Wi-Fi scan, replaced by each new scan; the
     * compare-and-replace also holds the queue's lock.
     */
    Queue<StringPair> wifiScanQueue = new ConcurrentLinkedQueue<StringPair>();

    /**
     * Runs stationaryEndTask 60 s after arming when there is no wake-up sensor; unlocked at start
     * and locked again when the period ends.
     */
    DelayedPool stationaryTimer;
    /**
     * Takes the wake lock before queueing the timer check, so the device stays awake until a "not
     * moved" answer or STATIONARY_END releases it; after onDispose wakeLock is null and the task
     * does nothing.
     */
    Runnable stationaryEndTask;

    SignificantMotionTask sigMotionDetector;
    /**
     * Only switched on and off with CHECK_SIGNIFICANT_MOTION_WAKEUP; the definite checks go
     * through sigMotionDetector instead.
     */
    SignificantMotionTask sigMotionWakeupDetector;

    WifiScanTask wifiScanDetector;
    SignificantMotionDataService deviceIdleState;
    WakeLockDataService wakeLock;

    public StationaryEndDetector(ServiceAccessor accessor) {
        super(accessor);

        stationaryTimer = accessor.getRunnerServiceRegistry().getOrCreateDelayedPool("stationaryEndDetectThreadPool");

        stationaryEndTask = new Runnable() {
            @Override
            public void run() {
                WakeLockDataService wakeLock = StationaryEndDetector.this.wakeLock;
                if (wakeLock != null) {
                    wakeLock.acquire("DetectTerminationStationary");
                    postMessage(StationaryEndDetector.this, "CHECK_STATIONARY_END", null);
                }
            }
        };

        passiveLocationDetector = new PassiveLocationTask(accessor);

        proximityDetector = new ProximityTask(accessor);

        sigMotionDetector = new app.location.detection.SignificantMotionTask(accessor);

        sigMotionWakeupDetector = new SignificantMotionTask(accessor);

        wifiScanDetector = new WifiScanTask(accessor);

        deviceIdleState = accessor.getSignificantMotionDataService();
        wakeLock = accessor.getWakeLockDataService();
        accessor.getWifiScanDataService();
    }

    @Override
    protected void onMessage(MessageNode sender, String tag, Object data) {
        DurablePool timer = stationaryTimer;
        Queue<StringPair> queue = wifiScanQueue;
        // Tags are compared by reference, so they match only when the poster uses the same
        // interned string constant.
        if ("STATIONARY_START" == tag) {
            // Both fields are nulled by onDispose, so a start on a disposed node is ignored.
            if (queue != null && timer != null) {
                lastCheckTime = 0;
                queue.clear();
                lastFix = null;
                mergedFix = null;

                // Paired with attach(null, null) in the STATIONARY_END branch.
                attach(sender, tag);

                // Undone by lock() when the period ends.
                timer.unlock();
                startDetectors();
            }
        }
    }

    @Override
    protected void onForwardedMessage(MessageNode sender,
                                      MessageNode receiver, String tag, Object data) {
        // Wake-up sensor and proximity events only trigger a definite check, at most once per 32 s
        // counting the other throttled events.
        if ("CHECK_SIGNIFICANT_MOTION_WAKEUP" == tag || "CHECK_PROXIMITY_CHANGE" == tag) {
            app.location.detection.SignificantMotionTask sigMotion = sigMotionDetector;
            if (sigMotion != null) {
                long msnow = System.currentTimeMillis();
                if ((msnow - lastCheckTime) > 32 * 1000) {
                    lastCheckTime = msnow;
                    // Watchers stay off while the check runs so they cannot start overlapping
                    // checks; only a "not moved" answer re-arms them.
                    stopDetectors();
                    sigMotion.postMessage(this, "CHECK_SIGNIFICANT_MOTION", true);
                }
            }
        } else if ("CHECK_STATIONARY_END" == tag) {
            // Timer path: not throttled, and the wake lock taken by stationaryEndTask is still
            // held here.
            app.location.detection.SignificantMotionTask sigMotion = sigMotionDetector;
            if (sigMotion != null) {
                stopDetectors();
                sigMotion.postMessage(this, "CHECK_SIGNIFICANT_MOTION", true);
            }
        } else if ("CHECK_SIGNIFICANT_MOTION" == tag) {
            app.location.detection.SignificantMotionTask sigMotion = sigMotionDetector;
            WakeLockDataService wakeLock = this.wakeLock;
            if (sigMotion != null && wakeLock != null) {
                // The check is switched off before the answer is read; data must be a Boolean or
                // the cast fails.
                sigMotion.postMessage(this, "CHECK_SIGNIFICANT_MOTION", false);
                boolean hasMoved = (boolean) data;
                if (!hasMoved) {
                    startDetectors();
                    wakeLock.release("DetectTerminationStationary");
                } else {
                    postMessage(this, "STATIONARY_END", null);
                }
            }
        } else if ("SIGNIFICANT_MOTION_TIMEOUT" == tag) {
            postMessage(this, "STATIONARY_END", null);
        } else if ("PASSIVE_LOCATION_DETECTION" == tag) {
            long msnow = System.currentTimeMillis();
            if ((msnow - lastCheckTime) > 32 * 1000) {
                lastCheckTime = msnow;

                LocationData curFix = (LocationData) data;
                LocationData prvFix = lastFix;
                boolean isPlausibleLocation = true;
                // With no previous fix the new one counts as plausible.
                if (prvFix != null) {
                    isPlausibleLocation = EngineUtils.isPlausibleMovement(prvFix,
                            curFix, 32 * 1000, 1.0);
                }
                if (isPlausibleLocation) {
                    // timeDiff > 0 rejects fixes not newer than the last accepted one; with no
                    // previous fix it is the raw timestamp.
                    long timeDiff = curFix.getTimestampValue() -
                            (prvFix != null ? prvFix.getTimestampValue() : 0);
                    double temp = curFix.getAccuracy();
                    long elapsed = curFix.getElapsedTime();

                    // Fixes with an error radius above 450 m or older than 20000 ms are ignored
                    // without re-arming.
                    if (timeDiff > 0 && temp <= 450 && elapsed <= 20000) {
                        // Stopped while merging; each path below either re-arms the watchers or
                        // ends the period.
                        stopDetectors();

                        LocationData curFix1 = mergedFix;
                        if (curFix1 == null) {
                            mergedFix = curFix;
                        } else {
                            double curLat = curFix1.getLatitude();
                            double curLng = curFix1.getLongitude();
                            double curAlt = curFix1.getAccuracy();

                            double newLat = curFix.getLatitude();
                            double newLng = curFix.getLongitude();
                            double newAlt = curFix.getAccuracy();

                            double dist = GeoUtils.distance(
                                    curLat, curLng, newLat, newLng);
                            // Combined error radius of both fixes; accuracies of 30 m and 40 m
                            // give 50 m, so the fixes must be at least 50 m apart to end the
                            // period.
                            double dist1 = Math.sqrt((curAlt * curAlt) +
                                    (newAlt * newAlt));
                            if ((dist / dist1) >= 1) {
                                postMessage(this, "STATIONARY_END", null);
                                // Watchers are left stopped; the STATIONARY_END branch closes the
                                // period.
                                return;
                            }

                            // inverse-variance weighted merge of the two fixes
                            double e_num = curAlt * curAlt * newAlt * newAlt;
                            double e_den = ((curAlt * curAlt) + (newAlt * newAlt));
                            // With accuracies of 30 m and 40 m: e_net squared is 900 * 1600 / 2500
                            // = 576, so e_net = 24 m, weight1 = 0.64 and weight2 = 0.36; the
                            // weights sum to 1 and favour the more accurate fix.
                            double e_net = Math.sqrt(e_num / e_den);
                            double weight1 = (e_net * e_net) / (curAlt * curAlt);
                            double weight2 = (e_net * e_net) / (newAlt * newAlt);
                            curLat = curLat * weight1 + newLat * weight2;
                            curLng = curLng * weight1 + newLng * weight2;
                            curAlt = e_net;

                            curFix1.setLatitude(curLat);
                            curFix1.setLongitude(curLng);
                            curFix1.setAccuracy(curAlt);
                            Objects.toString(curFix1);
                        }

                        lastFix = curFix;

                        startDetectors();
                        return;
                    }
                }
            }
        } else if ("WIFI_SCAN_WAKEUP" == tag) {
            Queue<StringPair> prvScans = wifiScanQueue;
            app.location.detection.SignificantMotionTask sigMotion = sigMotionDetector;
            if (prvScans == null || sigMotion == null) {
                return;
            }

            long msnow = System.currentTimeMillis();
            // Same shared 32 s throttle as the other wake-up paths.
            if ((msnow - lastCheckTime) > 32 * 1000) {
                lastCheckTime = msnow;
                double pctMatch;
                double thresh = 0.5;

                List<StringPair> arr = (List<StringPair>) data;
                int lenArr = arr.size();
                int prvLen = 0;
                int matchLen = 0;
                synchronized (prvScans) {
                    Iterator<StringPair> iter = prvScans.iterator();
                    while (iter.hasNext()) {
                        StringPair sp = iter.next();
                        // With an empty new scan nothing can match, but each old entry is still
                        // counted and removed, so the check below fires.
                        if (lenArr > 0) {
                            // An entry is identified by its second string, or by its first when
                            // the second is null or blank; old entries with neither are counted
                            // but never match.
                            String spId = sp.getSecond();
                            if (spId == null || spId.trim().length() == 0) {
                                spId = sp.getFirst();
                            }
                            if (spId != null && spId.trim().length() > 0) {
                                for (int i = 0; i < lenArr; i++) {
                                    StringPair s = arr.get(i);
                                    String sId = s.getSecond();
                                    if (sId == null || sId.trim().length() == 0) {
                                        sId = s.getFirst();
                                    }
                                    if (spId.equals(sId)) {
                                        ++matchLen;
                                        break;
                                    }
                                }
                            }
                        }
                        // Every previous entry is removed, so after the loop the queue holds just
                        // the new scan.
                        iter.remove();
                        ++prvLen;
                    }

                    for (int i = 0; i < lenArr; i++) {
                        prvScans.add(arr.get(i));
                    }
                }
                // A check starts when there was no previous scan or at most half of the old
                // entries reappear: 2 of 4 (0.5) triggers it, 3 of 4 (0.75) does not.
                if (prvLen == 0 || (pctMatch = (matchLen * 1.0 / prvLen)) <= thresh) {
                    stopDetectors();
                    sigMotion.postMessage(this, "CHECK_SIGNIFICANT_MOTION", true);
                }
            }
        } else if ("STATIONARY_END" == tag) {
            DurablePool pool = stationaryTimer;
            WakeLockDataService wakeLock = this.wakeLock;

            if (pool != null && wakeLock != null) {
                stopDetectors();

                // Undoes the unlock() from STATIONARY_START.
                pool.lock();
                attach(null, null);
                // Passes the end message on, after the node has detached.
                sender.postMessage(sender, tag, data);

                // Released last, after the watchers are off and the end has been posted.
                wakeLock.release("DetectTerminationStationary");
            }
        }
    }

    /**
     * Turns off each watcher armed by startDetectors; without a wake-up sensor it drains the timer
     * pool, where the 60 s task was queued. Does nothing if any needed field is null, as after
     * onDispose.
     */
    void stopDetectors() {
        SignificantMotionDataService motionState = deviceIdleState;
        MessageNode sigMotionWakeupDetector = this.sigMotionWakeupDetector;
        DurablePool pool = stationaryTimer;
        MessageNode proximityDetector = this.proximityDetector;
        if (motionState != null && sigMotionWakeupDetector != null &&
                pool != null && proximityDetector != null) {
            //stop checking
            MessageNode passiveLocationDetector = this.passiveLocationDetector;
            MessageNode wifiScanDetector = this.wifiScanDetector;
            if (passiveLocationDetector != null && wifiScanDetector != null) {
                if (motionState.hasWakeUpSensor()) {
                    sigMotionWakeupDetector.postMessage(this, "CHECK_SIGNIFICANT_MOTION_WAKEUP", false);
                } else {
                    pool.drain();
                }

                proximityDetector.postMessage(this, "CHECK_PROXIMITY_CHANGE", false);
                passiveLocationDetector.postMessage(this, "PASSIVE_LOCATION_DETECTION", false);
                wifiScanDetector.postMessage(this, "WIFI_SCAN_WAKEUP", false);
            }
        }
    }

    /**
     * Without a wake-up sensor the pool is drained before scheduling, so only one 60 s task is
     * pending, and both steps run under the pool's lock. Does nothing if any needed field is null.
     */
    void startDetectors() {
        SignificantMotionDataService motionState = deviceIdleState;
        MessageNode sigMotionWakeupDetector = this.sigMotionWakeupDetector;
        DelayedPool pool = stationaryTimer;
        Runnable runner = stationaryEndTask;
        MessageNode proximityDetector = this.proximityDetector;
        MessageNode passiveLocationDetector = this.passiveLocationDetector;
        MessageNode wifiScanDetector = this.wifiScanDetector;
        if (motionState != null && sigMotionWakeupDetector != null &&
                pool != null && runner != null &&
                proximityDetector != null && passiveLocationDetector != null &&
                wifiScanDetector != null) {
            if (motionState.hasWakeUpSensor()) {
                sigMotionWakeupDetector.postMessage(this,
                        "CHECK_SIGNIFICANT_MOTION_WAKEUP", true);
            } else {
                synchronized (pool) {
                    pool.drain();
                    pool.executeDelayed(runner, 60 * 1000);
                }
            }
            proximityDetector.postMessage(this, "CHECK_PROXIMITY_CHANGE", true);
            passiveLocationDetector.postMessage(this, "PASSIVE_LOCATION_DETECTION", true);
            wifiScanDetector.postMessage(this, "WIFI_SCAN_WAKEUP", true);
        }
    }

    @Override
    protected final void onDispose() {
        // Disposes the owned tasks and pool and nulls every field, so later messages fall into the
        // null guards and do nothing.
        lastFix = null;
        mergedFix = null;

        MessageNode passiveLocationDetector = this.passiveLocationDetector;
        if (passiveLocationDetector != null) {
            passiveLocationDetector.dispose();
            this.passiveLocationDetector = null;
        }

        MessageNode proximityDetector = this.proximityDetector;
        if (proximityDetector != null) {
            proximityDetector.dispose();
            this.proximityDetector = null;
        }

        Queue<StringPair> queue = this.wifiScanQueue;
        if (queue != null) {
            queue.clear();
            this.wifiScanQueue = null;
        }

        stationaryEndTask = null;

        DelayedPool pool = stationaryTimer;
        if (pool != null) {
            pool.dispose();
            stationaryTimer = null;
        }

        app.location.detection.SignificantMotionTask sigMotionDetector = this.sigMotionDetector;
        if (sigMotionDetector != null) {
            sigMotionDetector.dispose();
            this.sigMotionDetector = null;
        }

        sigMotionDetector = this.sigMotionWakeupDetector;
        if (sigMotionDetector != null) {
            sigMotionDetector.dispose();
            this.sigMotionWakeupDetector = null;
        }

        deviceIdleState = null;

        wakeLock = null;

        MessageNode wifiScanDetector = this.wifiScanDetector;
        if (wifiScanDetector != null) {
            wifiScanDetector.dispose();
            this.wifiScanDetector = null;
        }
    }
}
