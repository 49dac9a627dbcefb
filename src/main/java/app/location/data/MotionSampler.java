/*
 * Averages three-axis sensor readings over fixed 66 ms wall-clock windows and hands each average
 * to a listener. addSample first maps the event timestamp onto the wall clock. Once a reading
 * falls past the current window boundary, it emits the mean of the readings gathered so far,
 * stamped at that window's midpoint, and the new reading starts the next window.
 */
package app.location.data;

import app.location.event.SensorData;
import java.util.concurrent.TimeUnit;

public class MotionSampler {
    long nextSampleTime;
    final SampleListener listener;
    double[] sums;
    int sampleCount;

    public static interface SampleListener {
        // public method
        public void onAveraged(SensorData sample);
    }

    // public method
    public void addSample(long timestamp, float[] eventValues) {
        SampleListener listener = this.listener;
        double[] sums = this.sums;
        long time;
        long currentTime;
        double sampleCount;

        if (listener != null && sums != null) {
            currentTime = System.currentTimeMillis();
            time = System.nanoTime();

            // Treats the timestamp as a System.nanoTime reading and shifts the current wall time
            // by the difference, truncated to whole milliseconds; for example, a timestamp 10 000
            // 000 ns behind nanoTime gives now minus 10 ms.
            time = currentTime + TimeUnit.MILLISECONDS.convert(timestamp - time, TimeUnit.NANOSECONDS);

            // more than a year off: convert the raw timestamp from nanoseconds instead
            if (Math.abs(System.currentTimeMillis() - time) > 1000L * 60 * 60 * 24 * 365) {
                time = TimeUnit.MILLISECONDS.convert(timestamp, TimeUnit.NANOSECONDS);
            }

            // still more than 20 seconds off: fall back to the current time
            if (Math.abs(System.currentTimeMillis() - time) > 20000) {
                time = System.currentTimeMillis();
            }

            if (time > this.nextSampleTime) {
                // the averaged sample is stamped half a period before the boundary it closes
                long stampTime = this.nextSampleTime - 33;
                // roll forward
                while (this.nextSampleTime < time) {
                    this.nextSampleTime += 66;
                }
                time = stampTime;

                if (this.sampleCount > 0) {
                    sampleCount = this.sampleCount;

                    listener.onAveraged(new SensorData(time,
                        sums[0] / sampleCount,
                        sums[1] / sampleCount,
                        sums[2] / sampleCount
                    ));

                    this.sums = new double[3];
                    this.sampleCount = 0;
                    // The local alias must follow the new array, or the reading below would be
                    // added to the totals that were just emitted.
                    sums = this.sums;
                }
            }

            for (int x = 0; x < 3; x++) {
                sums[x] += eventValues[x];
            }

            this.sampleCount++;
        }
    }

    // constructor
    public MotionSampler(SampleListener listener) {
        this.listener = listener;
        this.nextSampleTime = System.currentTimeMillis() + 66;
        this.sums = new double[3];
        this.sampleCount = 0;
    }
}
