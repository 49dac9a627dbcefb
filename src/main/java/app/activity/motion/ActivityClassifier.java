/*
 * Turns the activity scores of the newest input sample into a smoothed classification and writes
 * it into the caller's output array. A rolling history of up to 12 decided labels, newest first,
 * drives two modes, vehicle and on foot, plus run counters for still and unknown labels. Each
 * classify call with a non-empty input set records exactly one label through recordActivity, then
 * calls updateModes, then picks the output entry. The two confidence helpers raise a score by
 * tiers that depend on how densely that label appears among the newest history entries. Thresholds
 * and window lengths are fixed in the constructor from which sensors exist, and after dispose
 * every method does nothing or returns 0 or false.
 */
package app.activity.motion;

import app.activity.ActivityServiceConfig;
import app.activity.ActivityType;
import app.activity.model.ActivityData;
import app.activity.model.ActivityDataArray;
import app.location.data.SensorDataService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class ActivityClassifier extends AbstractMotionAnalyzer {

    // most recent activity first, at most 12 entries
    List<ActivityType> activityHistory = new ArrayList<>(12);

    /**
     * Set only by updateModes and reset; after updateModes returns, at most one of onFootMode and
     * vehicleMode is true.
     */
    boolean onFootMode;

    /**
     * Sticky: while true, updateModes tests shouldEnterVehicle first so vehicle keeps priority
     * over on foot; classify also clears it directly after a long still run.
     */
    boolean vehicleMode;

    /**
     * Minimum IN_VEHICLE confidence for the vehicle branch of classify, 0.7 in both
     * configurations.
     */
    final double vehicleThreshold;
    /**
     * True only when both sensors are present; selects the stricter vehicle density tiers and
     * allows the jump to 10 activity windows.
     */
    final boolean extendedWindow;
    /**
     * While in vehicle mode, an IN_VEHICLE confidence of at least this keeps the vehicle entry as
     * output even below vehicleThreshold.
     */
    final double lowThreshold;
    /**
     * The vehicle branch needs the ON_FOOT confidence strictly below this, so with both sensors
     * almost any on-foot score blocks it.
     */
    final double standingLimit;
    /**
     * Length of the current run of consecutive STILL or TILTING labels; reaching 22 while in
     * vehicle mode ends that mode.
     */
    int stillCount;
    /**
     * Number of newest history entries scanned by the vehicle checks: 10 with both sensors, 12
     * otherwise.
     */
    final int windowSize;
    /**
     * Count of recent IN_VEHICLE-like labels that shouldEnterVehicle needs before entering vehicle
     * mode.
     */
    final double vehicleMinCount;
    /**
     * ON_FOOT confidence at or above this takes the on-foot branch of classify.
     */
    final double onFootThreshold;
    /**
     * While in on-foot mode, an ON_FOOT confidence from this up to onFootThreshold still keeps the
     * on-foot entry as output.
     */
    final double minOnFootProbability;
    /**
     * Length of the current run of UNKNOWN labels, reset when the previous label was anything
     * else.
     */
    int unknownCount;

    public ActivityClassifier(ActivityServiceConfig activityServiceConfig) {
        super(activityServiceConfig);
        SensorDataService sensorDataService = activityServiceConfig.getSensorDataService();
        // Both sensors are needed for the extended setup; if either is missing, the longer
        // 12-entry window and looser limits are used.
        if (!sensorDataService.hasFirstSensor() || !sensorDataService.hasThirdSensor()) {
            this.extendedWindow = false;
            this.vehicleThreshold = 0.7d;
            this.lowThreshold = 0.2d;
            this.standingLimit = 0.1d;
            this.windowSize = 12;
            this.vehicleMinCount = 8.0d;
            this.onFootThreshold = 0.4d;
        } else {
            this.extendedWindow = true;
            this.vehicleThreshold = 0.7d;
            this.lowThreshold = 0.2d;
            this.standingLimit = 0.001d;
            this.windowSize = 10;
            this.vehicleMinCount = 8.0d;
            this.onFootThreshold = 0.5d;
        }
        this.minOnFootProbability = 0.3d;
    }

    @Override
    public void dispose() {
        // Nulling the history is what disables the object: every other method checks it for null
        // first, and reset cannot bring it back.
        List<ActivityType> list = this.activityHistory;
        if (list != null) {
            list.clear();
            this.activityHistory = null;
        }
    }

    @Override
    public void reset() {
        // A disposed classifier is left untouched, so its modes and counters are not cleared.
        List<ActivityType> list = this.activityHistory;
        if (list != null) {
            this.vehicleMode = false;
            this.onFootMode = false;
            this.stillCount = 0;
            this.unknownCount = 0;
            list.clear();
        }
    }

    /**
     * Reads only the newest array of the list and fills activityDataArray; nothing is written when
     * the list or its set is empty, and some branches end with no result entry, leaving the output
     * set as it was.
     */
    @Override
    public void classify(List<ActivityDataArray> list, ActivityDataArray activityDataArray) {
        List<ActivityType> historyList = this.activityHistory;
        if (historyList != null) {
            int listSize;
            if (list != null) {
                listSize = list.size();
            } else {
                listSize = 0;
            }
            if (listSize > 0) {
                ActivityDataArray latestArray = list.get(listSize - 1);
                // Cleared on every non-empty call so stationary is true only when a still branch
                // below sets it again.
                activityDataArray.setStationary(false);
                TreeSet<ActivityData> activityDataSet = latestArray.getActivityDataSet();
                int size = activityDataSet != null ? activityDataSet.size() : 0;
                if (size > 0) {
                    int previousOrdinal;
                    // Read before recordActivity runs, so it holds the label decided by the
                    // previous call, or -1 when the history is empty.
                    if (historyList.size() > 0) {
                        previousOrdinal = historyList.get(0).ordinal();
                    } else {
                        previousOrdinal = -1;
                    }
                    // first is the leading entry in the set's own ordering; the still and fallback
                    // branches base their result on it.
                    ActivityData first = activityDataSet.first();
                    ActivityType activityType = first.getActivityType();
                    double onFootProbability = 0.0d;
                    double vehicleProbability = 0.0d;
                    int nanCount = 0;
                    double confidenceSum = 0.0d;
                    ActivityData vehicleData = null;
                    // holds the on-foot entry until it is replaced by the result
                    ActivityData resultData = null;
                    // When several entries share a type, the one met last in iteration order is
                    // kept for IN_VEHICLE and ON_FOOT.
                    for (ActivityData entry : activityDataSet) {
                        ActivityType entryType = entry.getActivityType();
                        double activityConfidence = entry.getConfidence();
                        if (Double.isNaN(activityConfidence)) {
                            nanCount++;
                        } else {
                            confidenceSum += activityConfidence;
                        }
                        if (entryType == ActivityType.IN_VEHICLE) {
                            vehicleData = entry;
                        } else if (entryType == ActivityType.ON_FOOT) {
                            resultData = entry;
                        }
                    }
                    // Any NaN confidence, or confidences that add up to zero, makes the sample
                    // unusable, so it is labelled UNKNOWN.
                    if (nanCount > 0 || confidenceSum == 0.0d) {  // make sure conf>0
                        ActivityType unknownType = ActivityType.UNKNOWN;
                        recordActivity(unknownType);
                        updateModes(activityDataArray);
                        if (previousOrdinal != -1 && previousOrdinal != unknownType.ordinal()) {
                            this.unknownCount = 0;
                        }
                        this.unknownCount++;
                        // After the increment the count is at least 1, so this block runs on every
                        // call that reaches it and the method returns here.
                        if (this.unknownCount >= 1) {
                            ActivityData unknownData = new ActivityData();
                            unknownData.setActivityType(unknownType);
                            unknownData.setConfidence(1.0d);
                            unknownData.setTimestamp(first.getTimestamp());
                            TreeSet<ActivityData> unknownSet = new TreeSet<>();
                            unknownSet.add(unknownData);
                            // The incoming entries stay in the output but with confidence 0, so
                            // the new UNKNOWN entry carries all of the weight.
                            for (ActivityData other : activityDataSet) {
                                other.setConfidence(0.0d);
                                unknownSet.add(other);
                            }
                            activityDataArray.setActivityDataSet(unknownSet);
                            return;
                        }
                    }
                    // A missing entry leaves its probability at 0, which fails every threshold
                    // below.
                    if (resultData != null) {
                        onFootProbability = resultData.getConfidence();
                    }
                    if (vehicleData != null) {
                        vehicleProbability = vehicleData.getConfidence();
                    }
                    // The threshold is positive, so reaching here means an ON_FOOT entry was found
                    // and resultData is not null.
                    if (onFootProbability >= this.onFootThreshold) {
                        recordActivity(resultData.getActivityType());
                        updateModes(activityDataArray);
                        // In vehicle mode a walking score is suppressed: no result is set and the
                        // output keeps at least 5 activity windows.
                        if (this.vehicleMode) {
                            if (activityDataArray.getNumActivityWindows() == 0) {
                                activityDataArray.setNumActivityWindows(5);
                            }
                            resultData = null;
                        } else if (this.onFootMode) {
                            resultData.setConfidence(onFootConfidence(resultData));
                        } else {
                            // The count includes the ON_FOOT just recorded at index 0; for example
                            // a history of ON_FOOT, STILL, ON_FOOT reaches a count of 2 at index
                            // 2, which is below 3, so the walk is accepted.
                            boolean recentOnFoot = false;
                            List<ActivityType> history = this.activityHistory;
                            if (history != null) {
                                int min = Math.min(6, history.size());
                                int counter = 0;
                                for (int index = 0; index < min; index++) {
                                    ActivityType type = history.get(index);
                                    if (type == ActivityType.ON_FOOT) {
                                        counter++;
                                        if (counter == 2 && index < 3) {
                                            recentOnFoot = true;
                                            break;
                                        } else if (counter == 3 && index < 5) {
                                            recentOnFoot = true;
                                            break;
                                        } else if (counter == 4 && index < 6) {
                                            recentOnFoot = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            // Without recent walking support the sample is reported as UNKNOWN,
                            // keeping the raw on-foot probability as its confidence.
                            if (!recentOnFoot) {
                                ActivityData unknownData = new ActivityData();
                                unknownData.setActivityType(ActivityType.UNKNOWN);
                                unknownData.setConfidence(onFootProbability);
                                unknownData.setTimestamp(resultData.getTimestamp());
                                resultData = unknownData;
                            } else {
                                resultData.setConfidence(onFootConfidence(resultData));
                            }
                        }
                    } else if (this.onFootMode && onFootProbability >= this.minOnFootProbability) {
                        // A weaker walking score is logged as UNKNOWN, yet the on-foot entry is
                        // still returned with its boosted confidence.
                        recordActivity(ActivityType.UNKNOWN);
                        updateModes(activityDataArray);
                        resultData.setConfidence(onFootConfidence(resultData));
                    } else if (vehicleProbability >= this.vehicleThreshold && onFootProbability < this.standingLimit) {
                        recordActivity(vehicleData.getActivityType());
                        updateModes(activityDataArray);
                        if (!this.vehicleMode) {
                            if (activityDataArray.getNumActivityWindows() == 0) {
                                // Index 0 is the IN_VEHICLE just recorded, so two hits in the
                                // newest two entries mean the previous label was IN_VEHICLE too;
                                // that case lengthens the output to 10 activity windows.
                                boolean recentVehicle = false;
                                List<ActivityType> history = this.activityHistory;
                                if (history != null && this.extendedWindow) {
                                    int min = Math.min(2, history.size());
                                    int vehicleCount = 0;
                                    for (int index = 0; index < min; index++) {
                                        if (history.get(index) == ActivityType.IN_VEHICLE) {
                                            vehicleCount++;
                                            if (vehicleCount == 2) {
                                                recentVehicle = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (recentVehicle) {
                                    activityDataArray.setNumActivityWindows(10);
                                }
                            }
                        }
                        // On-foot mode takes priority here: the result is the boosted on-foot
                        // entry, or nothing when the sample has none.
                        if (this.onFootMode) {
                            if (resultData != null) {
                                resultData.setConfidence(onFootConfidence(resultData));
                            }
                        } else if (this.vehicleMode) {
                            vehicleData.setConfidence(vehicleConfidence(vehicleData));
                            resultData = vehicleData;
                        } else {
                            // Each tier needs n IN_VEHICLE labels within the newest few entries;
                            // for example without both sensors, three IN_VEHICLE labels at indices
                            // 0, 1 and 2 give a count of 3 at index 2, which is below 3, so the
                            // vehicle is accepted.
                            boolean frequentVehicle = false;
                            List<ActivityType> history = this.activityHistory;
                            if (history != null) {
                                int min = Math.min(this.windowSize, history.size());
                                int vehicleCount = 0;
                                for (int index = 0; index < min; index++) {
                                    if (history.get(index) == ActivityType.IN_VEHICLE) {
                                        vehicleCount++;
                                        if (this.extendedWindow) {
                                            if (vehicleCount == 4 && index < 5) {
                                                frequentVehicle = true;
                                                break;
                                            } else if (vehicleCount == 5 && index < 6) {
                                                frequentVehicle = true;
                                                break;
                                            } else if (vehicleCount == 6 && index < 8) {
                                                frequentVehicle = true;
                                                break;
                                            } else if (vehicleCount == 7 && index < 9) {
                                                frequentVehicle = true;
                                                break;
                                            } else if (vehicleCount == 8 && index < 10) {
                                                frequentVehicle = true;
                                                break;
                                            }
                                        } else if (vehicleCount == 3 && index < 3) {
                                            frequentVehicle = true;
                                            break;
                                        } else if (vehicleCount == 4 && index < 5) {
                                            frequentVehicle = true;
                                            break;
                                        } else if (vehicleCount == 5 && index < 7) {
                                            frequentVehicle = true;
                                            break;
                                        } else if (vehicleCount == 6 && index < 8) {
                                            frequentVehicle = true;
                                            break;
                                        } else if (vehicleCount == 7 && index < 10) {
                                            frequentVehicle = true;
                                            break;
                                        } else if (vehicleCount == 8 && index < 12) {
                                            frequentVehicle = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            // Too sparse a vehicle history turns the sample into UNKNOWN, using
                            // the raw vehicle probability and the vehicle entry's timestamp.
                            if (!frequentVehicle) {
                                resultData = new ActivityData();
                                resultData.setActivityType(ActivityType.UNKNOWN);
                                resultData.setConfidence(vehicleProbability);
                                resultData.setTimestamp(vehicleData.getTimestamp());
                            } else {
                                vehicleData.setConfidence(vehicleConfidence(vehicleData));
                                resultData = vehicleData;
                            }
                        }
                    } else if (this.vehicleMode && vehicleProbability >= this.lowThreshold) {
                        // While in vehicle mode, a middling vehicle score is logged as UNKNOWN but
                        // still reported as the vehicle entry.
                        recordActivity(ActivityType.UNKNOWN);
                        updateModes(activityDataArray);
                        vehicleData.setConfidence(vehicleConfidence(vehicleData));
                        resultData = vehicleData;
                    } else {
                        // turn in vehicle off
                        if (activityType == ActivityType.STILL || activityType == ActivityType.TILTING) {
                            // Only a leading STILL or TILTING entry gets here; any other leading
                            // type falls through to the UNKNOWN branch below.
                            recordActivity(activityType);
                            updateModes(activityDataArray);
                            // STILL and TILTING count as one run, so switching between them does
                            // not restart stillCount.
                            if (previousOrdinal != -1 && !(previousOrdinal == ActivityType.STILL.ordinal() || ActivityType.TILTING.ordinal() == previousOrdinal)) {
                                this.stillCount = 0;
                            }
                            this.stillCount++;
                            // Outside vehicle mode a still sample is reported at once, its
                            // confidence lifted into 0.75 to 1 by c*0.25+0.75.
                            if (!this.vehicleMode) {
                                activityDataArray.setStationary(true);
                                first.setConfidence((first.getConfidence() * 0.25d) + 0.75d);
                                resultData = first;

                            } else if (this.stillCount < 2) {
                                // The first still sample while in vehicle mode gives no output, so
                                // a single pause does not break the trip.
                                resultData = null;
                            } else {
                                activityDataArray.setStationary(true);
                                // If vehicle mode lasts, a still run yields no output at sample 1,
                                // the vehicle entry for samples 2 through 21, and at sample 22
                                // vehicle mode ends and the still entry is reported.
                                if (this.stillCount < 22) {
                                    if (vehicleData != null) {
                                        vehicleData.setConfidence(vehicleConfidence(vehicleData));
                                    }
                                    resultData = vehicleData;

                                } else {
                                    this.vehicleMode = false;
                                    first.setConfidence((first.getConfidence() * 0.25d) + 0.75d);
                                    resultData = first;
                                }
                            }
                        } else {
                            // Any other leading type, or no branch above matching, reports UNKNOWN
                            // with the leading entry's confidence and timestamp.
                            ActivityType unknownType = ActivityType.UNKNOWN;
                            recordActivity(unknownType);
                            updateModes(activityDataArray);
                            if (previousOrdinal != -1 && previousOrdinal != unknownType.ordinal()) {
                                this.unknownCount = 0;
                            }
                            this.unknownCount++;
                            if (this.unknownCount >= 1) {
                                resultData = new ActivityData();
                                resultData.setActivityType(unknownType);
                                resultData.setConfidence(first.getConfidence());
                                resultData.setTimestamp(first.getTimestamp());
                            } else {
                                resultData = null;
                            }
                        }
                    }
                    // Builds the output set: the chosen entry first, then every input entry of a
                    // different type with its confidence rescaled.
                    if (resultData != null) {
                        TreeSet<ActivityData> resultSet = new TreeSet<>();
                        resultSet.add(resultData);
                        ActivityType resultType = resultData.getActivityType();
                        double resultConfidence = resultData.getConfidence();
                        if (resultConfidence < 1.0d) {
                            // Other entries share the confidence that the result leaves: for a
                            // result of 0.8 and others of 0.3 and 0.1, remainingConfidence is 0.2
                            // and they become 0.15 and 0.05.
                            double remainingConfidence = 1.0d - resultConfidence;
                            double otherConfidenceSum = 0.0d;
                            for (ActivityData other : activityDataSet) {
                                if (other.getActivityType() != resultType) {
                                    otherConfidenceSum += other.getConfidence();
                                }
                            }
                            for (ActivityData other : activityDataSet) {
                                if (other.getActivityType() != resultType) {
                                    other.setConfidence((other.getConfidence() * remainingConfidence) / otherConfidenceSum);
                                    resultSet.add(other);
                                }
                            }
                        } else {
                            // A result at full confidence leaves nothing to share, so every other
                            // entry is set to 0.
                            for (ActivityData next : activityDataSet) {
                                if (next.getActivityType() != resultType) {
                                    next.setConfidence(0.0d);
                                    resultSet.add(next);
                                }
                            }
                        }
                        // For IN_VEHICLE or ON_FOOT results, when another entry leads the set, the
                        // two swap confidences and are inserted again so the set's order reflects
                        // the new values.
                        if (resultType == ActivityType.IN_VEHICLE || resultType == ActivityType.ON_FOOT) {
                            ActivityData topEntry = resultSet.first();
                            if (topEntry.getActivityType() != resultData.getActivityType()) {
                                double swappedConfidence = topEntry.getConfidence();
                                topEntry.setConfidence(resultData.getConfidence());
                                resultData.setConfidence(swappedConfidence);
                                resultSet.remove(topEntry);
                                resultSet.remove(resultData);
                                resultSet.add(topEntry);
                                resultSet.add(resultData);
                                // The swap can give the result more than 0.5; for example 0.7
                                // leaves an excess of 0.2, the result is held at 0.5, and with
                                // three entries each of the two after the set's first entry gains
                                // 0.1, so the total is unchanged.
                                double excess = swappedConfidence - 0.5d;
                                if (excess > 0.0d) {
                                    resultData.setConfidence(0.5d);
                                    int remainingCount = resultSet.size() - 1;
                                    if (remainingCount > 0) {
                                        Iterator<ActivityData> iterator = resultSet.iterator();
                                        iterator.next();
                                        while (iterator.hasNext()) {
                                            ActivityData entry = iterator.next();
                                            entry.setConfidence(entry.getConfidence() + excess / remainingCount);
                                        }
                                    }
                                }
                            }
                        }
                        activityDataArray.setActivityDataSet(resultSet);
                    }
                }
            }
        }
    }

    /**
     * Gives c*0.25 plus 0.75, 0.5 or 0.25 by how densely IN_VEHICLE fills the history, or 0 when
     * too sparse; in vehicle mode the top tier always applies.
     */
    double vehicleConfidence(ActivityData activityData) {
        int update;
        List<ActivityType> list = this.activityHistory;
        if (list == null) {
            return 0.0d;
        }
        if (this.vehicleMode) {
            return (activityData.getConfidence() * 0.25d) + 0.75d;
        }
        // Slot k holds the history index of the (k+1)th IN_VEHICLE label; unfilled slots stay 0,
        // so every test below needs an index above 0, and a label at index 0 also fails.
        int[] vehicleIndices = new int[this.windowSize];
        int min = Math.min(this.windowSize, list.size());
        int count = 0;
        for (int i = 0; i < min; i++) {
            if (list.get(i) == ActivityType.IN_VEHICLE) {
                vehicleIndices[count] = i;
                count++;
            }
        }
        // With both sensors: tier 1 needs an 8th hit at index 1 to 9, tier 2 a 7th at 1 to 8, and
        // tier 3 a 6th, 5th or 4th hit early enough.
        if (this.extendedWindow) {
            int eighthIndex = vehicleIndices[7]; // 8 or more in vehicle in last 10 activities is good
            if (eighthIndex > 0 && eighthIndex < 10) {
                update=1;
            } else {
                int seventhIndex = vehicleIndices[6];
                if (seventhIndex > 0 && seventhIndex < 9) {
                    update=2;
                } else {
                    int index = vehicleIndices[5];
                    if ((index > 0 && index < 8) ||
                        ((index = vehicleIndices[4]) > 0 && index < 6) ||
                        ((index = vehicleIndices[3]) > 0 && index < 5)) {
                        update = 3;
                    }else {
                        update = 0;
                    }
                }
            }
        } else {
            // Without both sensors the window is 12, so an 8th hit anywhere from index 1 gives
            // tier 1, and tier 2 then depends on the 6th hit landing at index 1 to 7.
            int index = vehicleIndices[7];  // 8 or more in vehicle in last 12 activities is good
            if (index > 0 && index < 12) {
                update=1;
            } else if (index > 0 && index < 10 || ((index = vehicleIndices[5]) > 0 && index < 8)) {
                update=2;
            } else if (((index = vehicleIndices[4]) > 0 && index < 7) || ((index = vehicleIndices[3]) > 0 && index < 5) ||
                         ((index = vehicleIndices[2]) > 0 && index < 3)) {
                update=3;
            } else {
                update=0;
            }
        }
        // Example: confidence 0.8 in tier 2 gives 0.8*0.25+0.5 = 0.7.
        switch (update){
            case 1:
                return (activityData.getConfidence() * 0.25d) + 0.75d;
            case 2:
                return (activityData.getConfidence() * 0.25d) + 0.5d;
            case 3:
                return (activityData.getConfidence() * 0.25d) + 0.25d;
            default:
                return 0.0d;
        }
    }

    /**
     * Keeps the history at most 12 long and newest first, dropping the oldest entry before the new
     * one is added.
     */
    void recordActivity(ActivityType activityType) {
        List<ActivityType> list = this.activityHistory;
        if (list != null) {
            int size = list.size();
            if (size == 12) {
                list.remove(size - 1);
            }
            list.add(0, activityType);
        }
    }

    /**
     * Recomputes both modes from the history after each new label and reports mode changes through
     * the output array.
     */
    void updateModes(ActivityDataArray activityDataArray) {
        List<ActivityType> list = this.activityHistory;
        if (list != null) {
            boolean wasVehicleMode = this.vehicleMode;
            // Mode tests are ordered so vehicle mode is kept when possible, and on-foot mode is
            // only checked once vehicle mode is dropped or absent.
            if (this.vehicleMode) {
                this.vehicleMode = shouldEnterVehicle();
                if (!this.vehicleMode) {
                    this.onFootMode = shouldEnterOnFoot();
                } else {
                    this.onFootMode = false;
                }
            }
            else {
                this.onFootMode = shouldEnterOnFoot();
                if (!this.onFootMode) {
                    this.vehicleMode = shouldEnterVehicle();
                }
            }
            // Leaving vehicle mode clears the history down to the ON_FOOT labels among the newest
            // 6, so vehicle counts start over; for example STILL, ON_FOOT, IN_VEHICLE, ON_FOOT
            // becomes ON_FOOT, ON_FOOT.
            if (wasVehicleMode && !this.vehicleMode) {
                // Walking from the end backwards lets entries be removed without moving the
                // indices still to be visited.
                for (int size = list.size() - 1; size > -1; size--) {
                    ActivityType activityType = list.get(size);
                    if (size >= 6 || activityType != ActivityType.ON_FOOT) {
                        list.remove(size);
                    }
                }
            }
            // Any switch into or out of vehicle mode drops an extended activity window count back
            // to 0.
            if (wasVehicleMode != this.vehicleMode && activityDataArray.getNumActivityWindows() > 0) {
                activityDataArray.setNumActivityWindows(0);
            }
        }
    }

    /**
     * Like vehicleConfidence, but it looks only at the newest 6 entries: c*0.25 plus 0.75 if the
     * 4th ON_FOOT is at index 1 to 5, plus 0.5 if the 3rd is at 1 to 4, plus 0.25 if the 2nd is at
     * 1 or 2, else 0.
     */
    double onFootConfidence(ActivityData activityData) {
        List<ActivityType> list = this.activityHistory;
        if (list == null) {
            return 0.0d;
        }
        if (this.onFootMode) {
            return (activityData.getConfidence() * 0.25d) + 0.75d;
        }
        // Unfilled slots stay 0, and an ON_FOOT at index 0 is also stored as 0, so both fail the
        // index > 0 tests.
        int[] onFootIndices = new int[6];
        int min = Math.min(6, list.size());
        int count = 0;
        for (int i = 0; i < min; i++) {
            if (list.get(i) == ActivityType.ON_FOOT) {
                onFootIndices[count] = i;
                count++;
            }
        }
        // Example: ON_FOOT at indices 0, 1 and 3 puts the 3rd hit at index 3, so a confidence of
        // 0.6 becomes 0.6*0.25+0.5 = 0.65.
        int fourthIndex = onFootIndices[3];
        if (fourthIndex > 0 && fourthIndex < 6) {
            return (activityData.getConfidence() * 0.25d) + 0.75d;
        }
        int thirdIndex = onFootIndices[2];
        if (thirdIndex > 0 && thirdIndex < 5) {
            return (activityData.getConfidence() * 0.25d) + 0.5d;
        }
        int secondIndex = onFootIndices[1];
        return (secondIndex <= 0 || secondIndex >= 3) ? 0.0d : (activityData.getConfidence() * 0.25d) + 0.25d;
    }

    /**
     * Counts labels by ordinal over the newest 12 entries: ordinal 0 into the vehicle counts, with
     * recentVehicleCount limited to the newest windowSize, and ordinal 1 into the on-foot counts,
     * with recentOnFootCount limited to the newest 6.
     */
    boolean shouldEnterVehicle() {
        int counter=0;
        List<ActivityType> list = this.activityHistory;
        if (list != null) {
            int min = Math.min(12, list.size());
            int recentVehicleCount = 0;
            int vehicleCount = 0;
            int recentOnFootCount = 0;
            int onFootCount = 0;
            for (int i = 0; i < min; i++) {
                switch (list.get(i).ordinal()) {
                    case 0:
                        vehicleCount++;
                        if (i < this.windowSize) {
                            recentVehicleCount++;
                            break;
                        }
                        break;
                    case 1:
                        onFootCount++;
                        if (i < 6) {
                            recentOnFootCount++;
                            break;
                        }
                        break;
                }
            }
            // && binds tighter than ||, so outside vehicle mode it needs recentVehicleCount of at
            // least vehicleMinCount, and inside it stays true while there are 2 or more ordinal-0
            // labels or no ordinal-1 labels, and fewer than 3 recent ordinal-1 labels.
            if (!this.vehicleMode && ((double) recentVehicleCount) >= this.vehicleMinCount || (this.vehicleMode && ((vehicleCount >= 2 || onFootCount <= 0) && recentOnFootCount < 3))) {
                counter = 1;
            }
        }
        return counter==1;
    }

    /**
     * True once 4 of the newest 6 labels are ON_FOOT; it stops scanning at the 4th hit.
     */
    boolean shouldEnterOnFoot() {
        List<ActivityType> list = this.activityHistory;
        if (list == null) {
            return false;
        }
        int count = 0;
        int min = Math.min(6, list.size());
        for (int i = 0; i < min; i++) {
            if (list.get(i) == ActivityType.ON_FOOT) {
                count++;
                if (count == 4) {
                    return true;
                }
            }
        }
        return false;
    }
}
