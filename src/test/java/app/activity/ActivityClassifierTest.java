/*
 * Builds classifiers from model files bundled as test resources and feeds them synthetic
 * one-second windows. Each test then checks which activity type gets the highest probability.
 * classifier loads a model, window and rotation make the accelerometer and gyroscope windows, and
 * top picks the winner. The first test passes null as classify's second window. The second turns
 * on extendedFeatures and passes a gyroscope window there.
 */
package app.activity;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import app.location.event.SensorData;
import app.location.event.SensorDataArray;
import app.location.json.JsonStreamReader;

import com.draradex.locationengine.apklib.util.EngineUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStreamReader;

/**
 * The shipped models' rule: a window of gravity alone is still, a shaken one is on foot, one whose
 * gravity turns without shaking is tilting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActivityClassifierTest {

    @Test
    public void accelerometerModelTellsStillShakingAndTilting() {
        assertEquals(ActivityType.STILL, top(classifier("/models/armao.bin", false).classify(window(Motion.STILL), null)));
        assertEquals(ActivityType.ON_FOOT, top(classifier("/models/armao.bin", false).classify(window(Motion.SHAKING), null)));
        assertEquals(ActivityType.TILTING, top(classifier("/models/armao.bin", false).classify(window(Motion.TILTING), null)));
    }

    @Test
    public void gyroscopeModelTakesTheSecondWindow() {
        // The same still and shaking windows, paired with a near-zero turn rate (0.01 rad/s) and a
        // fast one (3 rad/s).
        assertEquals(ActivityType.STILL, top(classifier("/models/arm.bin", true).classify(window(Motion.STILL), rotation(0.01))));
        assertEquals(ActivityType.ON_FOOT, top(classifier("/models/arm.bin", true).classify(window(Motion.SHAKING), rotation(3))));
    }

    enum Motion { STILL, SHAKING, TILTING }

    /** The classifier with its model read as its loader reads it. */
    static ActivityClassifier classifier(String path, boolean extended) {
        ActivityClassifier classifier = new ActivityClassifier();
        classifier.extendedFeatures = extended;
        classifier.model = EngineUtils.readActivityData(new JsonStreamReader(
                new InputStreamReader(ActivityClassifierTest.class.getResourceAsStream(path))));
        return classifier;
    }

    /** One second of 15 Hz accelerometer samples (m/s^2). */
    static SensorDataArray window(Motion motion) {
        SensorDataArray window = new SensorDataArray(20);
        for (int i = 0; i < 15; i++) {
            // t runs from 0 to 14/15 s. The wobble, at most 0.02, keeps the axes from being
            // exactly constant.
            double t = i / 15.0;
            double wobble = 0.02 * Math.sin(7 * i);
            double x = wobble, z = 9.81 - wobble;
            if (motion == Motion.SHAKING) {
                // A 2.5 Hz swing of amplitude 6 moves z between about 3.8 and 15.8.
                z += 6 * Math.sin(2 * Math.PI * 2.5 * t);
            } else if (motion == Motion.TILTING) {
                // The angle climbs to about 56 degrees, moving x from 0 to about 8.1 and z from
                // 9.81 to about 5.5. The vector's length stays 9.81, so only its direction turns.
                double angle = t * Math.PI / 3;
                x = 9.81 * Math.sin(angle);
                z = 9.81 * Math.cos(angle);
            }
            // Samples are 66 apart, about 1000 / 15. The y axis carries only the wobble.
            window.addSample(new SensorData(i * 66L, x, wobble, z));
        }
        return window;
    }

    /** One second of gyroscope samples (rad/s) turning about y. */
    static SensorDataArray rotation(double rate) {
        SensorDataArray window = new SensorDataArray(20);
        for (int i = 0; i < 15; i++) {
            // The y rate ripples within 10% of the given rate, while x and z stay at 0.01.
            window.addSample(new SensorData(i * 66L, 0.01, rate * (1 + 0.1 * Math.sin(i)), 0.01));
        }
        return window;
    }

    /** The type with the highest probability. */
    static ActivityType top(double[] probabilities) {
        ActivityType best = null;
        // Only these four types compete. Because the comparison is strict, a tie keeps the type
        // listed earlier.
        for (ActivityType type : new ActivityType[] {ActivityType.IN_VEHICLE, ActivityType.ON_FOOT, ActivityType.STILL, ActivityType.TILTING}) {
            if (best == null || probabilities[type.getValue()] > probabilities[best.getValue()]) {
                best = type;
            }
        }
        return best;
    }
}
