/*
 * A WorkManager worker that loads the stored studies and decides, for each of seven sensors,
 * whether any study has a trigger that is passively active right now. It then starts a foreground
 * service and passes it the seven decisions as boolean extras. doWork copies the studies, runs
 * shouldTrackAllSensors to set the flags, and only then builds the intent. Each per-sensor check
 * initializes every trigger it visits with the study id and that sensor's key before asking
 * whether the trigger is active.
 */
package com.renraria.android3.utilities;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.triggers.Trigger;

import java.util.ArrayList;
import java.util.List;

public class SensorTrackingService extends Worker {

    private static final String TAG = SensorTrackingService.class.getSimpleName();
    private static final int REQUEST_CODE_TIMER = -386;

    private static final long FALLBACK_TIMER_LENGTH_MS = 60000L;
    /**
     * Each key is passed to Trigger.ensureInitialized together with the study id, so the pair
     * identifies a trigger group per study and per sensor.
     */
    public static final String ACCELEROMETER_SURVEY_ID_KEY = "Accelerometer_Trigger_ID";
    public static final String GYROSCOPE_SURVEY_ID_KEY = "Gyroscope_Trigger_ID";
    public static final String PEDOMETER_SURVEY_ID_KEY = "Pedometer_Trigger_ID";
    public static final String AMBIENT_SURVEY_ID_KEY = "Ambient_Trigger_ID";
    public static final String GRAVITY_SURVEY_ID_KEY = "Gravity_Trigger_ID";
    public static final String LINEAR_ACCELERATION_SURVEY_ID_KEY = "Linear_Acceleration_Trigger_ID";
    public static final String MAGNETOMETER_SURVEY_ID_KEY = "Magnetometer_Trigger_ID";
    /**
     * These flags start false for each worker instance and are only ever set to true, so one study
     * with an active trigger is enough to turn a sensor on.
     */
    private boolean mTrackPedometer;
    private boolean mTrackAccelerometer;
    private boolean mTrackGyroscope;
    private boolean mTrackGravity;
    private boolean mTrackAmbient;
    private boolean mTrackLinearAcceleration;
    private boolean mTrackMagnetometer;

    private List<Study> mStudies = new ArrayList<>();

    public SensorTrackingService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "----- Starting Sensor Tracking Service! -----");
        StudyMemory sm = StudyMemory.getInstance(getApplicationContext());
        // A shallow copy, so later changes to the list held by StudyMemory do not alter the loop
        // in shouldTrackAllSensors.
        mStudies = new ArrayList<>(sm.getMyFullStudies());
        // Must run before initiateForegroundSensorTracking, because the intent is built from the
        // flags this sets.
        shouldTrackAllSensors();
        initiateForegroundSensorTracking();
        // Success is returned whether or not any sensor is needed; the foreground service is
        // started even when all seven flags are false.
        return Result.success();
    }


    private void initiateForegroundSensorTracking() {
        // Each flag travels under a fixed string key, so the receiving service has to read exactly
        // these names.
        final Intent intent = new Intent(getApplicationContext(), SensorTrackingForegroundService.class);
        intent.putExtra("trackPedometer", mTrackPedometer);
        intent.putExtra("trackAccelerometer", mTrackAccelerometer);
        intent.putExtra("trackGyroscope", mTrackGyroscope);
        intent.putExtra("trackGravity", mTrackGravity);
        intent.putExtra("trackAmbient", mTrackAmbient);
        intent.putExtra("trackLinearAcceleration", mTrackLinearAcceleration);
        intent.putExtra("trackMagnetometer", mTrackMagnetometer);

        //call this method to start the foreground sensor tracking service
        ContextCompat.startForegroundService(getApplicationContext(), intent);
        Log.d(TAG, "Running in foreground");



    }

    /**
     * The flags are ORed across studies: if study A has an active pedometer trigger and study B an
     * active gyroscope trigger, both mTrackPedometer and mTrackGyroscope end up true.
     */
    private void shouldTrackAllSensors() {
        for (Study study : mStudies) {
            if (shouldTrackPedometer(study)) {
                mTrackPedometer = true;
            }
            if (shouldTrackAccelerometer(study)) {
                mTrackAccelerometer = true;
            }
            if (shouldTrackGyroscope(study)) {
                mTrackGyroscope = true;
            }
            if (shouldTrackGravity(study)) {
                mTrackGravity = true;
            }
            if (shouldTrackAmbient(study)) {
                mTrackAmbient = true;
            }
            if (shouldTrackMagnetometer(study)) {
                mTrackMagnetometer = true;
            }
            if (shouldTrackLinearAcceleration(study)) {
                mTrackLinearAcceleration = true;
            }

        }
    }

    /**
     * A null sensor block yields false. The loop returns at the first trigger that is passively
     * active, so triggers after it are not initialized in this pass. The six checks below follow
     * the same pattern for their own sensor and key.
     */
    private boolean shouldTrackPedometer(Study s) {
        if (s.pedometer != null) {
            for (final Trigger trigger : s.pedometer.triggers) {
                // Initialization comes first so that passivelyActiveNow is asked of a trigger that
                // knows its study and key.
                trigger.ensureInitialized(getApplicationContext(), s._id, PEDOMETER_SURVEY_ID_KEY, false);
                if ( trigger.passivelyActiveNow() ) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean shouldTrackAccelerometer(Study s) {
        if (s.accelerometer != null) {
            for (final Trigger trigger : s.accelerometer.triggers) {
                trigger.ensureInitialized(getApplicationContext(), s._id, ACCELEROMETER_SURVEY_ID_KEY, false);
                if ( trigger.passivelyActiveNow() ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The boxed result is unboxed in the if test of shouldTrackAllSensors; it is never null
     * because both paths return a literal.
     */
    private Boolean shouldTrackGyroscope(Study s) {
        if (s.gyroscope != null) {
            for (final Trigger trigger : s.gyroscope.triggers) {
                trigger.ensureInitialized(getApplicationContext(), s._id, GYROSCOPE_SURVEY_ID_KEY, false);
                if ( trigger.passivelyActiveNow() ) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean shouldTrackMagnetometer(Study s) {
        if (s.magnetometer != null) {
            for (final Trigger trigger : s.magnetometer.triggers) {
                trigger.ensureInitialized(getApplicationContext(), s._id, MAGNETOMETER_SURVEY_ID_KEY, false);
                if ( trigger.passivelyActiveNow() ) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean shouldTrackAmbient(Study s) {
        if (s.ambient != null) {
            for (final Trigger trigger : s.ambient.triggers) {
                trigger.ensureInitialized(getApplicationContext(), s._id, AMBIENT_SURVEY_ID_KEY, false);
                if ( trigger.passivelyActiveNow() ) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean shouldTrackGravity(Study s) {
        if (s.gravity != null) {
            for (final Trigger trigger : s.gravity.triggers) {
                trigger.ensureInitialized(getApplicationContext(), s._id, GRAVITY_SURVEY_ID_KEY, false);
                if ( trigger.passivelyActiveNow() ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same check as the private ones, except that other classes can also call it on a Study.
     */
    public boolean shouldTrackLinearAcceleration(Study s) {
        if (s.linearAcceleration != null) {
            for (final Trigger trigger : s.linearAcceleration.triggers) {
                trigger.ensureInitialized(getApplicationContext(), s._id, LINEAR_ACCELERATION_SURVEY_ID_KEY, false);
                if ( trigger.passivelyActiveNow() ) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean sensorTrackingAllowed() {
        return UserController.getInstance(getApplicationContext()).isUserLoggedIn();
    }
}
