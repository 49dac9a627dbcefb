/*
 * Static helpers that reduce a window of three-axis samples to single numbers: per-axis means and
 * sample variances, per-sample magnitudes with their mean, extremes and spread, and three
 * log-scaled scores of how consistent the directions are. magnitudes feeds the magnitude
 * statistics and meanVector feeds resultantEntropy. A null or empty array gives zero results
 * (magnitudes returns null), except that weightedMeanMagnitude needs a non-null array. The
 * variance results need at least two samples and successiveCorrelationEntropy needs three.
 */
package app.motion.stats;

import app.location.event.SensorData;
import app.location.event.SensorDataArray;
import com.draradex.locationengine.apklib.util.EngineUtils;

/**
 * Statistical calculations on three-axis streams of motion data
 */
public class MotionStatistics {

    /**
     * Compares the length of the mean vector with the mean sample length; by the triangle
     * inequality the ratio lies in [0, 1]. -log(1 - ratio) is near 0 when directions cancel and
     * grows as they align: identical samples (0, 0, 9.8) give a ratio just under 1, clamped to
     * 1e-10, so about 23.03.
     */
    public static double resultantEntropy(SensorDataArray a) {
        final int LEN = (a != null ? a.size() : 0);
        double e_ent = 0;
        double e_tot = 0, e_den;

        if (LEN > 0) {
            final double[] v = meanVector(a);
            double e_num = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);

            for (int i = 0; i < LEN; i++) {
                final SensorData e = a.getSample(i);
                e_tot += Math.sqrt(e.getX() * e.getX() +
                        e.getY() * e.getY() + e.getZ() * e.getZ());
            }

            // The 1e-10 keeps the division finite when every sample is zero, and the result is
            // then 0.
            e_den = e_tot / LEN + 1.e-10;
            e_ent = -Math.log(Math.max(1.0 - (e_num / e_den), 1.e-10));
        }
        return e_ent;
    }

    public static double meanMagnitude(SensorDataArray a) {
        final int LEN = (a != null ? a.size() : 0);
        double mean = 0d;

        if (LEN > 0) {

            final double[] buff = magnitudes(a);
            final int BUFF_LEN = buff.length;

            for (int i = 0; i < BUFF_LEN; i++)
                mean += buff[i];
            mean /= BUFF_LEN;
        }

        return mean;
    }

    public static double weightedMeanMagnitude(SensorDataArray a) {
        // each sample is weighted by its 1-based index, the per-axis sums are
        // divided by the sample count and the magnitude of the result is returned
        double[] wtAvg = new double[3]; //0:x, 1:y, 2:z
        // Calls a.size() without a null check, so a must be non-null.
        final int LEN = a.size();
        if (LEN > 0) {

            for (int i = 0; i < LEN; i++) {
                final SensorData buff = a.getSample(i);
                wtAvg[0] += buff.getX() * (i + 1);
                wtAvg[1] += buff.getY() * (i + 1);
                wtAvg[2] += buff.getZ() * (i + 1);
            }

            // Example with x = 1, 1 and y = z = 0: (1*1 + 1*2) / 2 = 1.5; the weights are not
            // normalized, so for a constant signal the result grows with the sample count.
            wtAvg[0] /= LEN;
            wtAvg[1] /= LEN;
            wtAvg[2] /= LEN;
        }

        return Math.sqrt(wtAvg[0] * wtAvg[0] +
                wtAvg[1] * wtAvg[1] + wtAvg[2] * wtAvg[2]);
    }

    public static double minMagnitude(SensorDataArray a) {
        final int LEN = (a != null ? a.size() : 0);
        double min = 0d;

        if (LEN > 0) {
            final double[] buff = magnitudes(a);
            // The sentinel is replaced by the first magnitude, since the array is non-empty here.
            min = Double.MAX_VALUE;
            final int BUFF_LEN = buff.length;

            for (int i = 0; i < BUFF_LEN; i++)
                if (buff[i] < min)
                    min = buff[i];
        }

        return min;
    }

    public static double maxMagnitude(SensorDataArray a) {
        final int LEN = (a != null ? a.size() : 0);
        double max = 0d;

        if (LEN > 0) {
            final double[] buff = magnitudes(a);
            max = -Double.MAX_VALUE;
            final int BUFF_LEN = buff.length;

            for (int i = 0; i < BUFF_LEN; i++)
                if (buff[i] > max)
                    max = buff[i];
        }

        return max;
    }

    public static double[] meanVector(SensorDataArray a) {
        final double[] mean = new double[3];
        final int LEN = (a != null ? a.size() : 0);

        if (LEN > 0) {
            for (int i = 0; i < LEN; i++) {
                final SensorData buff = a.getSample(i);
                mean[0] += buff.getX();
                mean[1] += buff.getY();
                mean[2] += buff.getZ();
            }

            mean[0] /= LEN;
            mean[1] /= LEN;
            mean[2] /= LEN;
        }

        return mean;
    }

    public static double[] axisVariance(SensorDataArray a) {
        final double[] var = new double[3];
        final int LEN = (a != null ? a.size() : 0);

        //computing variance requires more than one sample
        if (LEN > 1) {
            final double[] sum = new double[3];
            final double[] sumsq = new double[3];

            for (int i = 0; i < LEN; i++) {
                final SensorData buff = a.getSample(i);
                final double bx = buff.getX();
                final double by = buff.getY();
                final double bz = buff.getZ();
                sum[0] += bx;
                sum[1] += by;
                sum[2] += bz;

                sumsq[0] += bx * bx;
                sumsq[1] += by * by;
                sumsq[2] += bz * bz;
            }

            // Sample variance by the sum-of-squares shortcut with n - 1: x = 1, 3 gives (10 - 16 /
            // 2) / 1 = 2.
            var[0] = (sumsq[0] - ((sum[0] * sum[0]) / LEN)) / (LEN - 1);
            var[1] = (sumsq[1] - ((sum[1] * sum[1]) / LEN)) / (LEN - 1);
            var[2] = (sumsq[2] - ((sum[2] * sum[2]) / LEN)) / (LEN - 1);
        }

        return var;
    }

    public static double magnitudeStdDev(SensorDataArray a) {
        final int LEN = (a != null ? a.size() : 0);
        double stddev = 0d;

        //computing variance requires more than one sample
        if (LEN > 1) {
            final double[] buff = magnitudes(a);
            double sum = 0d, sumsq = 0d;

            final int BUFF_LEN = buff.length;
            for (int i = 0; i < BUFF_LEN; i++) {
                final double b = buff[i];
                sum += b;
                sumsq += (b * b);
            }
            sumsq = (sumsq - ((sum * sum) / BUFF_LEN)) / (BUFF_LEN - 1);
            stddev = Math.sqrt(sumsq);
        }

        return stddev;
    }

    /**
     * Builds, per axis, the offsets of each sample from the first (index 0 stays 0), averages the
     * absolute cosine similarity of the three axis pairs, and maps the mean through -log(1 - mean)
     * clamped at 1e-10, so axes that move in proportion push it toward about 23.03.
     */
    public static double axisCorrelationEntropy(SensorDataArray a) {
        final int LEN = (a != null ? a.size() : 0);
        double ent = 0d, sum = 0, diff;
        final double[][] b;

        if (LEN > 0) {
            b = new double[3][LEN];
            for (int i = 1; i < LEN; i++) {
                b[0][i] = a.getSample(i).getX() - a.getSample(0).getX();
                b[1][i] = a.getSample(i).getY() - a.getSample(0).getY();
                b[2][i] = a.getSample(i).getZ() - a.getSample(0).getZ();
            }

            sum += Math.abs(EngineUtils.cosineSimilarity(b[0], b[1])) / 3;
            sum += Math.abs(EngineUtils.cosineSimilarity(b[0], b[2])) / 3;
            sum += Math.abs(EngineUtils.cosineSimilarity(b[1], b[2])) / 3;

            diff = Math.max(1.0 - sum, 1.e-10);
            ent = -Math.log(diff);
        }

        return ent;
    }

    /**
     * Averages the absolute cosine similarity of consecutive offset vectors over the LEN - 2 pairs
     * from (2, 1) onward, skipping the pair with the all-zero row 0, then applies the same clamped
     * -log(1 - mean).
     */
    public static double successiveCorrelationEntropy(SensorDataArray a) {
        final int LEN = (a != null ? a.size() : 0);
        double ent = 0d, sum = 0d, diff;
        final double[][] b;

        if (LEN > 2) {
            b = new double[LEN][3];

            //offsets of each sample from the first one; row 0 stays zero
            for (int i = 1; i < LEN; i++) {
                b[i][0] = a.getSample(i).getX() - a.getSample(0).getX();
                b[i][1] = a.getSample(i).getY() - a.getSample(0).getY();
                b[i][2] = a.getSample(i).getZ() - a.getSample(0).getZ();
            }

            for (int i = 2; i < LEN; i++) {
                sum += Math.abs(EngineUtils.cosineSimilarity(b[i], b[i - 1])) / (LEN - 2);
            }

            diff = Math.max(1.0 - sum, 1.e-10);
            ent = -Math.log(diff);
        }

        return ent;
    }

    /**
     * Returns null for a null or empty array, so every caller here checks LEN > 0 first.
     */
    public static double[] magnitudes(SensorDataArray a) {
        final int LEN = (a != null ? a.size() : 0);
        double[] b = null;

        if (LEN > 0) {
            b = new double[LEN];
            for (int i = 0; i < LEN; i++) {
                final double ax = a.getSample(i).getX();
                final double ay = a.getSample(i).getY();
                final double az = a.getSample(i).getZ();
                b[i] = Math.sqrt(ax * ax + ay * ay + az * az);
            }
        }

        return b;
    }
}
