/*
 * Decides whether the device is being held, from a window of activity samples, and writes the
 * answer into the target array through setDeviceHolding. classify averages per-axis accelerometer
 * variance, accelerometer mean vectors and, when enabled, rotation variance and the last entry's
 * gravity mean into a WindowStats. It then applies one of two threshold tests, chosen by which
 * sensors the SensorDataService reported at construction. Only the test used when both sensors
 * exist compares against the previous window, which is kept in lastStats; reset and dispose clear
 * it.
 */
package app.activity.motion;

import app.activity.ActivityServiceConfig;
import app.activity.model.ActivityDataArray;
import app.location.data.SensorDataService;
import app.location.event.SensorDataArray;
import app.motion.stats.MotionStatistics;

import java.util.List;

public class MotionAnalyzer extends AbstractMotionAnalyzer {
    /**
     * Previous window's statistics, used only to measure how far the gravity mean moved between
     * windows; written only when both sensors are enabled.
     */
    WindowStats lastStats;
    final boolean gravityEnabled;
    final boolean rotationEnabled;

    @Override // app.location.engine.Disposable
    public void dispose() {
        this.lastStats = null;
    }

    /**
     * meanAccel and meanRotation hold per-axis variances averaged over the window, and
     * meanMagnitude and secondaryMagnitude hold the averages of their per-entry three-axis sums.
     * meanGravity holds the averaged accelerometer mean vector, and lastMean holds the gravity
     * sensor mean of the last entry.
     */
    static class WindowStats {
        double meanMagnitude;
        double secondaryMagnitude;
        double[] meanAccel;
        double[] meanRotation;
        double[] meanGravity;
        double[] lastMean;
    }

    @Override // app.activity.motion.AbstractMotionAnalyzer
    public void classify(List<ActivityDataArray> list, ActivityDataArray activityDataArray) {
        // A null or empty window leaves the target array untouched.
        if ((list != null ? list.size() : 0) > 0) {
            int size = list != null ? list.size() : 0;
            WindowStats windowStats = null;
            if (size > 0) {
                double[] accelVarianceSum = {0.0d, 0.0d, 0.0d};
                double[] rotationVarianceSum = {0.0d, 0.0d, 0.0d};
                double[] accelMeanSum = {0.0d, 0.0d, 0.0d};
                double[] gravityMeanSum = new double[3];
                double magnitudeSum = 0.0d;
                double rotationMagnitudeSum = 0.0d;
                int magnitudeCount = 0;
                int accelVarianceCount = 0;
                int accelMeanCount = 0;
                int rotationMagnitudeCount = 0;
                int rotationVarianceCount = 0;
                int gravityCount = 0;
                // Starting at 1 means the first entry of the window never contributes to any sum.
                int index = 1;
                while (index < size) {
                    ActivityDataArray entry = list.get(index);
                    SensorDataArray accel = entry.getAccel();
                    double[] axisVariance = MotionStatistics.axisVariance(accel);
                    double absX = Math.abs(axisVariance[0]);
                    double absY = Math.abs(axisVariance[1]);
                    double absZ = Math.abs(axisVariance[2]);
                    // Variances are made absolute before summing; because the per-entry magnitude
                    // is the sum of the three axes, its average equals the sum of the three
                    // averaged axes.
                    magnitudeSum += absX + absY + absZ;
                    magnitudeCount++;
                    accelVarianceSum[0] = accelVarianceSum[0] + absX;
                    accelVarianceSum[1] = accelVarianceSum[1] + absY;
                    accelVarianceSum[2] = accelVarianceSum[2] + absZ;
                    accelVarianceCount++;
                    double[] meanVector = MotionStatistics.meanVector(accel);
                    accelMeanSum[0] = accelMeanSum[0] + meanVector[0];
                    accelMeanSum[1] = accelMeanSum[1] + meanVector[1];
                    accelMeanSum[2] = accelMeanSum[2] + meanVector[2];
                    accelMeanCount++;
                    if (this.rotationEnabled) {
                        double[] rotationVariance = MotionStatistics.axisVariance(entry.getGyro());
                        double rotationX = Math.abs(rotationVariance[0]);
                        double rotationY = Math.abs(rotationVariance[1]);
                        double rotationZ = Math.abs(rotationVariance[2]);
                        rotationMagnitudeSum += rotationX + rotationY + rotationZ;
                        rotationMagnitudeCount++;
                        rotationVarianceSum[0] = rotationVarianceSum[0] + rotationX;
                        rotationVarianceSum[1] = rotationVarianceSum[1] + rotationY;
                        rotationVarianceSum[2] = rotationVarianceSum[2] + rotationZ;
                        rotationVarianceCount++;
                    }
                    // gravity is only taken from the last entry of the window
                    if (this.gravityEnabled && index + 1 == size) {
                        double[] gravityMean = MotionStatistics.meanVector(entry.getGravity());
                        gravityMeanSum[0] = gravityMeanSum[0] + gravityMean[0];
                        gravityMeanSum[1] = gravityMeanSum[1] + gravityMean[1];
                        gravityMeanSum[2] = gravityMeanSum[2] + gravityMean[2];
                        gravityCount++;
                    }
                    index++;
                }
                windowStats = new WindowStats();
                windowStats.meanMagnitude = magnitudeSum / magnitudeCount;
                double[] meanAccel = new double[3];
                meanAccel[0] = accelVarianceSum[0] / accelVarianceCount;
                meanAccel[1] = accelVarianceSum[1] / accelVarianceCount;
                meanAccel[2] = accelVarianceSum[2] / accelVarianceCount;
                windowStats.meanAccel = meanAccel;
                // Filled from accelerometer means, not gravity sensor data; its x and y parts feed
                // the 0.75 tests below.
                double[] meanGravity = new double[3];
                meanGravity[0] = accelMeanSum[0] / accelMeanCount;
                meanGravity[1] = accelMeanSum[1] / accelMeanCount;
                meanGravity[2] = accelMeanSum[2] / accelMeanCount;
                windowStats.meanGravity = meanGravity;
                if (this.rotationEnabled) {
                    windowStats.secondaryMagnitude = rotationMagnitudeSum / rotationMagnitudeCount;
                    double[] meanRotation = new double[3];
                    meanRotation[0] = rotationVarianceSum[0] / rotationVarianceCount;
                    meanRotation[1] = rotationVarianceSum[1] / rotationVarianceCount;
                    meanRotation[2] = rotationVarianceSum[2] / rotationVarianceCount;
                    windowStats.meanRotation = meanRotation;
                }
                if (this.gravityEnabled) {
                    double[] lastMean = new double[3];
                    lastMean[0] = gravityMeanSum[0] / gravityCount;
                    lastMean[1] = gravityMeanSum[1] / gravityCount;
                    lastMean[2] = gravityMeanSum[2] / gravityCount;
                    windowStats.lastMean = lastMean;
                }
            }
            if (this.gravityEnabled && this.rotationEnabled) {
                // With no previous window the change stays at Double.MAX_VALUE, so the first
                // window after a reset passes the gravity-change test.
                double gravityChange = Double.MAX_VALUE;
                WindowStats previousStats = this.lastStats;
                if (previousStats != null) {
                    double[] previousMean = previousStats.lastMean;
                    double[] currentMean = windowStats.lastMean;
                    gravityChange = Math.abs(previousMean[0] - currentMean[0]) + Math.abs(previousMean[1] - currentMean[1]) + Math.abs(previousMean[2] - currentMean[2]);
                }
                // Stored before the decision, so the next window compares against this one
                // whatever the outcome.
                this.lastStats = windowStats;
                double rotationRatio = 0.0d;
                if (windowStats.secondaryMagnitude > 0.0d) {
                    double[] meanRotation = windowStats.meanRotation;
                    // share of the smallest rotation axis in the total rotation
                    double smallest = meanRotation[1];
                    int smallestIndex;
                    if (smallest < meanRotation[0]) {
                        smallestIndex = 1;
                    } else {
                        smallest = meanRotation[0];
                        smallestIndex = 0;
                    }
                    // Example: meanRotation {0.02, 0.01, 0.03} gives secondaryMagnitude 0.06; the
                    // smallest axis is 0.01, so the ratio is 0.01 / 0.06, about 0.167. Because the
                    // magnitude is the sum of the three axes, the ratio cannot exceed about one
                    // third.
                    rotationRatio = Math.abs(meanRotation[meanRotation[2] < smallest ? 2 : smallestIndex]) / windowStats.secondaryMagnitude;
                }
                // Holding needs a gravity change of at least 0.03 and a mean magnitude of at least
                // 7e-4. On top of that it needs either rotation below 1e-4, or a ratio of at least
                // 0.009 together with a ratio of at least 0.05 or an x plus y accelerometer mean
                // of at least 0.75. Example: change 0.1, magnitude 0.01, rotation 0.06 and ratio
                // 0.167 mark holding.
                if (!(gravityChange < 0.03d) && !(windowStats.meanMagnitude < 7.0E-4d) && (!(windowStats.secondaryMagnitude >= 1.0E-4d)
                        || !(rotationRatio < 0.009d) && (!(rotationRatio < 0.05d) || !(Math.abs(windowStats.meanGravity[0]) + Math.abs(windowStats.meanGravity[1]) < 0.75d)))) {
                    activityDataArray.setDeviceHolding(true);
                    return;
                }
            } else if (!(windowStats.meanMagnitude < 7.0E-4d)) {
                double[] meanAccel = windowStats.meanAccel;
                double zVariance = meanAccel[2];
                // A z variance below 0.1 that is no larger than x and y skips to not holding:
                // {0.05, 0.04, 0.02} does, while {0.01, 0.02, 0.2} continues.
                if (!(zVariance < 0.1d) || !(meanAccel[0] >= zVariance) || !(meanAccel[1] >= zVariance)) {
                    // An x plus y accelerometer mean of 0.75 or more marks holding at once.
                    if (!(Math.abs(windowStats.meanGravity[0]) + Math.abs(windowStats.meanGravity[1]) < 0.75d)) {
                        activityDataArray.setDeviceHolding(true);
                        return;
                    }
                    double meanMagnitude = windowStats.meanMagnitude;
                    // Otherwise holding needs a mean magnitude of at least 0.002 and below 0.5.
                    if (!(meanMagnitude < 0.002d) && !(meanMagnitude >= 0.5d)) {
                        activityDataArray.setDeviceHolding(true);
                        return;
                    }
                }
            }
            // Reached by every path above that did not return with holding set.
            activityDataArray.setDeviceHolding(false);
        }
    }

    public MotionAnalyzer(ActivityServiceConfig activityServiceConfig) {
        super(activityServiceConfig);
        SensorDataService sensorDataService = activityServiceConfig.getSensorDataService();
        // Fixed at construction, so the sensors present choose the classify branch for the
        // analyzer's whole life.
        this.gravityEnabled = sensorDataService.hasSecondSensor();
        this.rotationEnabled = sensorDataService.hasThirdSensor();
    }

    @Override // app.activity.motion.AbstractMotionAnalyzer
    public void reset() {
        this.lastStats = null;
    }
}
