/*
 * Runs a service that records the device sensors chosen by the latest start request and writes
 * each reading to per-sensor stores. Each start reads seven on/off flags from the intent, or from
 * SharedPreferences after a sticky restart, and persists them. It then clears all sensor listeners
 * and either stops itself or registers the chosen sensors with a batching latency. On API 26 and
 * above it shows a low-importance notification while it runs in the foreground, and drops it while
 * a client is bound. Each delivered event is checked again against the persisted flags, then
 * handed to an AsyncTask that builds a stamp and logs it with the current study list.
 */
package com.renraria.android3.utilities;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.renraria.android3.R;
import com.renraria.android3.main.screens.MainActivity;
import com.renraria.android3.service.objects.downstream.study.Study;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One instance serves as the SensorEventListener for every sensor it registers, so
 * unregisterListener(this) with no sensor argument removes all of its registrations at once.
 */
public class SensorTrackingForegroundService extends Service implements SensorEventListener {
    private static final String TAG = SensorTrackingForegroundService.class.getSimpleName();

    /**
     * Keys in the SENSOR_STAMPS_PREFERENCE_NAME file: onStartCommand writes them on every start
     * and onSensorChanged reads them on every event. Each intent extra has its own lowercase name,
     * which differs from these keys.
     */
    public static final String PEDOMETER_SHOULD_TRACK_KEY = "Pedometer_Should_Track";
    public static final String ACCELEROMETER_SHOULD_TRACK_KEY = "Accelerometer_Should_Track";
    public static final String GYROSCOPE_SHOULD_TRACK_KEY = "Gyroscope_Should_Track";
    public static final String GRAVITY_SHOULD_TRACK_KEY = "Gravity_Should_Track";
    public static final String LINEAR_ACCELERATION_SHOULD_TRACK_KEY = "Linear_Acceleration_Should_Track";
    public static final String MAGNETOMETER_SHOULD_TRACK_KEY = "Magnetometer_Should_Track";
    public static final String AMBIENT_SHOULD_TRACK_KEY = "Ambient_Should_Track";

    private static final String PACKAGE_NAME = "com.renraria.android3";
    /**
     * Name of the private SharedPreferences file that holds the seven tracking flags.
     */
    private static final String SENSOR_STAMPS_PREFERENCE_NAME = "sensortrack stamps preference";
    private static final String  EXTRA_STARTED_FROM_NOTIFICATION = PACKAGE_NAME + ".started_from_notification";

    /**
     * Each Sensor field is filled only when its flag is on and the device has that sensor, and it
     * is never cleared afterwards. The unregister branches below therefore act on the last sensor
     * looked up, or do nothing while the field is still null.
     */
    private Sensor mAccelerometer;
    private Sensor mGyroscope;
    private Sensor mGravity;
    private Sensor mLinearAcceleration;
    private Sensor mAmbientLight;
    private Sensor mAmbientTemperature;
    private Sensor mMagneticField;
    private Sensor mStepDetector;

    private static final int gravityFrequency = 3;
    private static final int gyroscopeFrequency = 3;
    private static final int accelerometerFrequency = 3;
    private static final int linearAccelerationFrequency = 3;
    private static final int ambientFrequency = 3;
    private static final int magnetometerFrequency = 3;

    /**
     * Selection made by the most recent onStartCommand; the initialize methods read these flags to
     * decide between registering and unregistering.
     */
    private boolean mTrackAccelerometer;
    private boolean mTrackGyroscope;
    private boolean mTrackGravity;
    private boolean mTrackLinearAcceleration;
    private boolean mTrackAmbient;
    private boolean mTrackMagnetometer;
    private boolean mTrackPedometer;

    private SensorManager mSensorManager;
    /**
     * Handler on the HandlerThread started by onStartCommand; in the code shown, only onDestroy
     * touches it, to clear its queue.
     */
    private Handler mServiceHandler;
    private NotificationManager mNotificationManager;
    public static final String SENSOR_TRACKING_CHANNEL = "MW_Sensor_Channel";
    /**
     * The same id goes to every startForeground call, so a repeat call updates the one
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 66;

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    /**
     * Set in onStartCommand, and also in onCreate on API 26 and above. onSensorChanged reads it
     * for every event.
     */
    private SharedPreferences sensorPreference;

    /**
     * True while the last start selected at least one sensor. onUnbind checks it before putting
     * the service back in the foreground, and removeSensorUpdates clears it.
     */
    private boolean isRequestingSensorUpdates = false;
    /**
     * Set by a configuration change and cleared by onBind and onRebind, so an unbind that follows
     * a configuration change does not promote the service to the foreground.
     */
    private boolean mChangingConfiguration = false;



    /**
     * getService is package-private, so only classes in this package can reach the running
     * instance through the binder returned from onBind.
     */
    public class LocalBinder extends Binder {
        SensorTrackingForegroundService getService(){
            return SensorTrackingForegroundService.this;
        }
    }


    /**
     * On API 26 and above the service enters the foreground as soon as it is created. Every
     * startForeground call in this class sits behind the same API check, so below 26 it never
     * enters the foreground.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 26) {
            startForeground(NOTIFICATION_ID, getNotification());
            sensorPreference = getSharedPreferences(SENSOR_STAMPS_PREFERENCE_NAME, MODE_PRIVATE);
        }

    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Fetched again on every start, because below API 26 onCreate leaves this field unset.
        sensorPreference = getSharedPreferences(SENSOR_STAMPS_PREFERENCE_NAME, MODE_PRIVATE);
        Log.i(TAG, "Service started");

        // A sticky restart brings a null intent; the selection persisted by the last start is then
        // read back and kept.
        // These are written with apply(), so the preference writes happen asynchronously.
        // onSensorChanged reads the same keys, which keeps its per-event filtering in line with
        // the latest start request.
        mTrackPedometer = intent != null ? intent.getBooleanExtra("trackPedometer", false) : sensorPreference.getBoolean(PEDOMETER_SHOULD_TRACK_KEY, false);
        // A missing extra reads as false, so each start replaces the whole selection. For example,
        // an intent carrying only trackGyroscope=true turns off the other six sensors and persists
        // false for each of them.
        sensorPreference.edit().putBoolean(PEDOMETER_SHOULD_TRACK_KEY, mTrackPedometer).apply();

        mTrackAccelerometer = intent != null ? intent.getBooleanExtra("trackAccelerometer", false) : sensorPreference.getBoolean(ACCELEROMETER_SHOULD_TRACK_KEY, false);
        sensorPreference.edit().putBoolean(ACCELEROMETER_SHOULD_TRACK_KEY, mTrackAccelerometer).apply();

        mTrackGyroscope = intent != null ? intent.getBooleanExtra("trackGyroscope", false) : sensorPreference.getBoolean(GYROSCOPE_SHOULD_TRACK_KEY, false);
        sensorPreference.edit().putBoolean(GYROSCOPE_SHOULD_TRACK_KEY, mTrackGyroscope).apply();

        mTrackGravity = intent != null ? intent.getBooleanExtra("trackGravity", false) : sensorPreference.getBoolean(GRAVITY_SHOULD_TRACK_KEY, false);
        sensorPreference.edit().putBoolean(GRAVITY_SHOULD_TRACK_KEY, mTrackGravity).apply();

        mTrackAmbient = intent != null ? intent.getBooleanExtra("trackAmbient", false) : sensorPreference.getBoolean(AMBIENT_SHOULD_TRACK_KEY, false);
        sensorPreference.edit().putBoolean(AMBIENT_SHOULD_TRACK_KEY, mTrackAmbient).apply();

        mTrackLinearAcceleration = intent != null ? intent.getBooleanExtra("trackLinearAcceleration", false) : sensorPreference.getBoolean(LINEAR_ACCELERATION_SHOULD_TRACK_KEY, false);
        sensorPreference.edit().putBoolean(LINEAR_ACCELERATION_SHOULD_TRACK_KEY, mTrackLinearAcceleration).apply();

        mTrackMagnetometer = intent != null ? intent.getBooleanExtra("trackMagnetometer", false) : sensorPreference.getBoolean(MAGNETOMETER_SHOULD_TRACK_KEY, false);
        sensorPreference.edit().putBoolean(MAGNETOMETER_SHOULD_TRACK_KEY, mTrackMagnetometer).apply();

        Log.d(TAG, "Should Track Pedometer: " + mTrackPedometer);
        Log.d(TAG, "Should Track Accelerometer: " + mTrackAccelerometer);
        Log.d(TAG, "Should Track Gyroscope: " + mTrackGyroscope);
        Log.d(TAG, "Should Track Gravity: " + mTrackGravity);
        Log.d(TAG, "Should Track Ambient: " + mTrackAmbient);
        Log.d(TAG, "Should Track Linear: " + mTrackLinearAcceleration);
        Log.d(TAG, "Should Track Magnet: " + mTrackMagnetometer);

        // All listeners are cleared before the new selection is registered, so sensors that were
        // turned off stop reporting even if their initializer takes the unregister branch with a
        // null field. (Not removeSensorUpdates: that also stops the service.)
        if (mSensorManager != null) mSensorManager.unregisterListener(this);

        // When no sensor is selected, this start stops the service instead of registering
        // anything. The listeners were already cleared just above.
        if(!mTrackPedometer && !mTrackAccelerometer && !mTrackGyroscope && !mTrackGravity && !mTrackAmbient && !mTrackLinearAcceleration && !mTrackMagnetometer) {
            Log.d(TAG, "Stopping Tracking");

            isRequestingSensorUpdates = false;
            // The true argument also removes the notification, not only the foreground status.
            stopForeground(true);
            stopSelf();
        }else{
            // On API 26 and above, a service started for the foreground must call startForeground
            // soon after it starts, so every start that tracks something calls it here.
            if (Build.VERSION.SDK_INT >= 26) {
                startForeground(NOTIFICATION_ID, getNotification());
            }
            isRequestingSensorUpdates = true;
            // Fetched from the application context on every tracking start and kept for later
            // unregister calls.
            mSensorManager = (SensorManager) getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
            // Each initializer either registers its sensor or unregisters the one it looked up
            // before. Since all listeners were cleared just above, only the register branches
            // change anything here.
            initializeStepCounterTracking();
            initializeAccelerometerTracking();
            initializeGravityTracking();
            initializeMagnetometerTracking();
            initializeGyroscopeTracking();
            initializeLinearAccelerationTracking();
            initializeAmbientTracking();

            // A fresh handler thread is started on every start that tracks something; onDestroy
            // clears this handler's queue but leaves its thread running.
            HandlerThread handlerThread = new HandlerThread(TAG);
            handlerThread.start();
            mServiceHandler = new Handler(handlerThread.getLooper());
        }

        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent, which is the case handled by the preference fallback above.
        return START_STICKY;
    }

    /**
     * Returns the existing channel when one with SENSOR_TRACKING_CHANNEL already exists, so repeat
     * calls do not create it again. Only API 26 and above have NotificationChannel, which matches
     * the guards around every call path shown.
     */
    @TargetApi(26)
    public NotificationChannel createNotificationChannel(){
        NotificationManager notificationManager = (NotificationManager)getApplicationContext()
                .getSystemService((Context.NOTIFICATION_SERVICE));
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(SENSOR_TRACKING_CHANNEL);
        // If the notificationChannel is null then we are on API 26+ and
        // need to create the notificationChannel
        if(notificationChannel == null) {
            // IMPORTANCE_LOW shows the notification without sound, and setShowBadge(false) keeps
            // it off the launcher badge.
            notificationChannel = new NotificationChannel(SENSOR_TRACKING_CHANNEL,
                    "RenraRia Sensors Notification",
                    NotificationManager.IMPORTANCE_LOW);
            // Configure the notificationChannel's notification settings
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        return notificationChannel;
    }


    /**
     * Builds the persistent notification that startForeground needs; tapping it opens
     * MainActivity. It also makes sure the channel exists, so it must only be called on API 26 and
     * above, which all three callers check.
     */
    private Notification getNotification(){
        Context context = getApplicationContext();
        Resources resources = context.getResources();

        Intent intent = new Intent(context, MainActivity.class);
        // FLAG_UPDATE_CURRENT makes a rebuild with request code 2020 reuse and refresh the same
        // PendingIntent. FLAG_IMMUTABLE is the mutability flag the platform requires on newer API
        // levels.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                context,
                2020,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, SENSOR_TRACKING_CHANNEL)
                .setTicker(resources.getString(R.string.sensor_foreground_tickerText))
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_notification_logo)
                .setContentTitle(resources.getString(R.string.sensor_foreground_contentTitle))
                .setContentText(resources.getString(R.string.sensor_foreground_contentText))
                .setContentIntent(resultPendingIntent);

        // The channel is created or fetched before build(), so the notification never names a
        // channel that does not exist yet.
        NotificationChannel notificationChannel = createNotificationChannel();
        String channelId = notificationChannel.getId();
        Log.d("DRARADEX", "Channel NotificationId: "+channelId);
        builder.setChannelId(channelId);

        return builder.build();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This flag is left set until the next onBind or onRebind clears it.
        mChangingConfiguration = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "in onBind()");
        // While a client is bound the service runs without a foreground notification; the true
        // argument removes the notification.
        stopForeground(true);
        mChangingConfiguration = false;
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i(TAG, "in onRebind()");
        // Same as onBind: a returning client takes the service out of the foreground and resets
        // the configuration-change flag.
        stopForeground(true);
        mChangingConfiguration = false;
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "Last client unbound from service");

        // Called when the last client unbinds from this service. If this method is called
        // due to a configuration change, we do nothing. Otherwise, we make this service a
        // foreground service.
        if (!mChangingConfiguration && isRequestingSensorUpdates) {
            Log.i(TAG, "Starting foreground service");
            if (Build.VERSION.SDK_INT >= 26) {
                startForeground(NOTIFICATION_ID, getNotification());
            }
        }
        return true; // Ensures onRebind() is called when a client re-binds.
    }

    @Override
    public void onDestroy() {
        // Queued callbacks are removed and the sensor listeners unregistered.
        if (mServiceHandler != null) {
            // A null token removes every pending callback and message on this handler, whatever
            // posted it.
            mServiceHandler.removeCallbacksAndMessages(null);
        }
        // Clears all of this listener's registrations at once, not one sensor at a time.
        if (mSensorManager != null) mSensorManager.unregisterListener(this);
    }



    /**
     * Looks up the step detector and registers it when the pedometer flag is on, otherwise
     * unregisters any step detector looked up earlier. Unlike the other initializers, it logs when
     * the device has no such sensor.
     */
    private void initializeStepCounterTracking(){
        Log.i(TAG, "[StepDetector] Inside Step Counter Tracking");
        if(mTrackPedometer){
            Log.i(TAG, "[StepDetector] Initializing Counter Tracking");
            mStepDetector = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
            if(mStepDetector != null){
                // The helper returns milliseconds; the call below multiplies by 1000 because
                // registerListener takes maxReportLatencyUs in microseconds. For example, 300
                // reserved FIFO events give 150 ms, which becomes 150000 µs.
                int maxReportLatencyUs = calcSensorReportInterval(mStepDetector);
                if (maxReportLatencyUs > 0)
                    Log.i(TAG, "[StepDetector] Setting up batched data retrieval every "+maxReportLatencyUs + " ms");
                else
                    //The device doesn't support batching.
                    Log.w(TAG, "[StepDetector]This device doesn't support events batching!");
                // A latency of 0 asks for events without batching; SENSOR_DELAY_NORMAL sets the
                // sampling rate for this and every other registration in this class.
                mSensorManager.registerListener(this, mStepDetector, SensorManager.SENSOR_DELAY_NORMAL, 1000 * maxReportLatencyUs);
            }else{
                Log.i(TAG, "[StepDetector] mStepDetector is Null");
            }
        }else{
            Log.i(TAG, "[StepDetector] Unregistering Step Counter");
            //Unregister the listener if we had it earlier
            if (mStepDetector != null) {
                mSensorManager.unregisterListener(this, mStepDetector);
            }
        }
    }

    /**
     * Same pattern as the step detector: register with a batching latency derived from the FIFO
     * size when the flag is on, otherwise unregister the earlier sensor. A device with no
     * accelerometer is skipped without a log.
     */
    private void initializeAccelerometerTracking(){
        if(mTrackAccelerometer) {
            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if(mAccelerometer != null){
                int maxReportLatencyUs = calcSensorReportInterval(mAccelerometer);
                if (maxReportLatencyUs > 0)
                    Log.i(TAG, "[Accelerometer]Setting up batched data retrieval every "+maxReportLatencyUs + " ms");
                else
                    //The device doesn't support batching.
                    Log.w(TAG, "[Accelerometer]This device doesn't support events batching!");
                // The millisecond value becomes microseconds here; the factor sits on the other
                // side of the product than in the step detector call, with the same result.
                mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL, maxReportLatencyUs * 1000);

            }
        }else{
            //Unregister the accel listener if we had it earlier
            if (mAccelerometer != null) {
                mSensorManager.unregisterListener(this, mAccelerometer);
            }
        }
    }

    /**
     * Registers the gravity sensor with its own FIFO-based latency when the flag is on, otherwise
     * unregisters the earlier one.
     */
    private void initializeGravityTracking(){
        if(mTrackGravity){
            mGravity = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
            if(mGravity != null){
                int maxReportLatencyUs = calcSensorReportInterval(mGravity);
                if (maxReportLatencyUs > 0)
                    Log.i(TAG, "[Gravity]Setting up batched data retrieval every "+maxReportLatencyUs + " ms");
                else
                    //The device doesn't support batching.
                    Log.w(TAG, "[Gravity]This device doesn't support events batching!");
                mSensorManager.registerListener(this, mGravity, SensorManager.SENSOR_DELAY_NORMAL, maxReportLatencyUs * 1000);

            }
        }else{
            //Unregister the listener if we had it earlier
            if (mGravity != null) {
                mSensorManager.unregisterListener(this, mGravity);
            }
        }
    }

    /**
     * Registers the magnetic field sensor with its own FIFO-based latency when the flag is on,
     * otherwise unregisters the earlier one.
     */
    private void initializeMagnetometerTracking(){
        if(mTrackMagnetometer){
            mMagneticField = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if(mMagneticField != null){
                int maxReportLatencyUs = calcSensorReportInterval(mMagneticField);
                if (maxReportLatencyUs > 0)
                    Log.i(TAG, "[MagneticField]Setting up batched data retrieval every "+maxReportLatencyUs + " ms");
                else
                    //The device doesn't support batching.
                    Log.w(TAG, "[MagneticField]This device doesn't support events batching!");
                mSensorManager.registerListener(this, mMagneticField, SensorManager.SENSOR_DELAY_NORMAL, maxReportLatencyUs * 1000);

            }
        }else{
            //Unregister the listener if we had it earlier
            if (mMagneticField != null) {
                mSensorManager.unregisterListener(this, mMagneticField);
            }
        }
    }

    /**
     * Registers the gyroscope with its own FIFO-based latency when the flag is on, otherwise
     * unregisters the earlier one.
     */
    private void initializeGyroscopeTracking(){
        if(mTrackGyroscope){
            mGyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            if(mGyroscope != null){
                int maxReportLatencyUs = calcSensorReportInterval(mGyroscope);
                if (maxReportLatencyUs > 0)
                    Log.i(TAG, "[Gyroscope]Setting up batched data retrieval every "+maxReportLatencyUs + " ms");
                else
                    //The device doesn't support batching.
                    Log.w(TAG, "[Gyroscope]This device doesn't support events batching!");
                mSensorManager.registerListener(this, mGyroscope, SensorManager.SENSOR_DELAY_NORMAL, maxReportLatencyUs * 1000);

            }
        }else{
            //Unregister the listener if we had it earlier
            if (mGyroscope != null) {
                mSensorManager.unregisterListener(this, mGyroscope);
            }
        }
    }

    /**
     * Registers the linear acceleration sensor with its own FIFO-based latency when the flag is
     * on, otherwise unregisters the earlier one.
     */
    private void initializeLinearAccelerationTracking(){
        if(mTrackLinearAcceleration){
            mLinearAcceleration = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            if(mLinearAcceleration != null){
                int maxReportLatencyUs = calcSensorReportInterval(mLinearAcceleration);
                if (maxReportLatencyUs > 0)
                    Log.i(TAG, "[LinearAcceleration]Setting up batched data retrieval every "+maxReportLatencyUs + " ms");
                else
                    //The device doesn't support batching.
                    Log.w(TAG, "[LinearAcceleration]This device doesn't support events batching!");
                mSensorManager.registerListener(this, mLinearAcceleration, SensorManager.SENSOR_DELAY_NORMAL, maxReportLatencyUs * 1000);

            }
        }else{
            //Unregister the listener if we had it earlier
            if (mLinearAcceleration != null) {
                mSensorManager.unregisterListener(this, mLinearAcceleration);
            }
        }
    }

    /**
     * A single ambient flag covers two sensors, light and ambient temperature. Each one is
     * registered only if the device has it, so a device with only a light sensor still tracks
     * light.
     */
    private void initializeAmbientTracking(){
        if(mTrackAmbient){
            mAmbientLight = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            mAmbientTemperature = mSensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);

            // The latency is worked out once, before either sensor is checked, and both
            // registrations below use that same value.
            int maxReportLatencyUs = calcSensorReportInterval(mGyroscope);
            if (maxReportLatencyUs > 0)
                Log.i(TAG, "[LinearAcceleration]Setting up batched data retrieval every "+maxReportLatencyUs + " ms");
            else
                //The device doesn't support batching.
                Log.w(TAG, "[LinearAcceleration]This device doesn't support events batching!");
            if(mAmbientLight != null){
                mSensorManager.registerListener(this, mAmbientLight, SensorManager.SENSOR_DELAY_NORMAL, maxReportLatencyUs * 1000);
            }
            if(mAmbientTemperature != null){
                mSensorManager.registerListener(this, mAmbientTemperature, SensorManager.SENSOR_DELAY_NORMAL, maxReportLatencyUs * 1000);
            }
        }else{
            //Unregister the listeners if we had them earlier
            if (mAmbientLight != null) {
                mSensorManager.unregisterListener(this, mAmbientLight);
            }
            if (mAmbientTemperature != null) {
                mSensorManager.unregisterListener(this, mAmbientTemperature);
            }
        }
    }


    /**
     * Returns a batching latency in milliseconds derived from the sensor's reserved FIFO size, or
     * 0 when the sensor is null or reserves at most one event; callers turn it into microseconds.
     * A return of 0 means events are delivered without batching. With integer division, 300 or
     * 301 reserved events both give 150, and 1 or 0 reserved events give 0.
     */
    private static int calcSensorReportInterval(@Nullable Sensor sensor) {
        // A null sensor, or one with a FIFO reservation of 0 or 1, falls through to the return of
        // 0.
        if(sensor != null){
            int maxFifoEventCount = sensor.getFifoReservedEventCount();
            if (maxFifoEventCount > 1)
                return maxFifoEventCount / 2;
        }
        return 0;
    }


    /**
     * Runs for every event from any registered sensor. It either unregisters a sensor whose
     * persisted flag is now off, or queues a logging task for the event.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // A null event is dropped before any preference read.
        if(event == null)
            return;

        // All seven flags are read again for each event, even though only one of them matters for
        // a given sensor type.
        boolean shouldTrackAccelerometer = sensorPreference.getBoolean(ACCELEROMETER_SHOULD_TRACK_KEY, false);
        boolean shouldTrackGyroscope = sensorPreference.getBoolean(GYROSCOPE_SHOULD_TRACK_KEY, false);
        boolean shouldTrackGravity = sensorPreference.getBoolean(GRAVITY_SHOULD_TRACK_KEY, false);
        boolean shouldTrackLinearAcceleration = sensorPreference.getBoolean(LINEAR_ACCELERATION_SHOULD_TRACK_KEY, false);
        boolean shouldTrackAmbient = sensorPreference.getBoolean(AMBIENT_SHOULD_TRACK_KEY, false);
        boolean shouldTrackPedometer = sensorPreference.getBoolean(PEDOMETER_SHOULD_TRACK_KEY, false);
        boolean shouldTrackMagnetometer = sensorPreference.getBoolean(MAGNETOMETER_SHOULD_TRACK_KEY, false);

        int type = event.sensor.getType();
        // Fetched lazily in case an event arrives while the field is still null; every unregister
        // call below also checks it for null.
        if(mSensorManager == null){
            mSensorManager = (SensorManager) getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        }
        Log.d(TAG, "Should Track Accelerometer[onChange]: " + shouldTrackAccelerometer);
        // Exactly one branch runs per event. A sensor whose flag is off gets unregistered, and its
        // event is not logged.
        if(type == Sensor.TYPE_ACCELEROMETER && !shouldTrackAccelerometer){
            if(mSensorManager != null && mAccelerometer != null)
                mSensorManager.unregisterListener(this, mAccelerometer);
        }else if(type == Sensor.TYPE_GYROSCOPE && !shouldTrackGyroscope){
            if(mSensorManager != null && mGyroscope != null)
                mSensorManager.unregisterListener(this, mGyroscope);
        }else if(type == Sensor.TYPE_GRAVITY && !shouldTrackGravity){
            if(mSensorManager != null && mGravity != null)
                mSensorManager.unregisterListener(this, mGravity);
        }else if(type == Sensor.TYPE_LINEAR_ACCELERATION && !shouldTrackLinearAcceleration){
            if(mSensorManager != null && mLinearAcceleration != null)
                mSensorManager.unregisterListener(this, mLinearAcceleration);
        }else if((type == Sensor.TYPE_LIGHT || type == Sensor.TYPE_AMBIENT_TEMPERATURE) && !shouldTrackAmbient){
            if(mSensorManager != null){
                if(mAmbientLight != null)
                    mSensorManager.unregisterListener(this, mAmbientLight);
                if(mAmbientTemperature != null)
                    mSensorManager.unregisterListener(this, mAmbientTemperature);
            }
        }else if(type == Sensor.TYPE_STEP_DETECTOR && !shouldTrackPedometer){
            if(mSensorManager != null && mStepDetector != null)
                mSensorManager.unregisterListener(this, mStepDetector);
        }else if(type == Sensor.TYPE_MAGNETIC_FIELD && !shouldTrackMagnetometer){
            if(mSensorManager != null && mMagneticField != null)
                mSensorManager.unregisterListener(this, mMagneticField);
        }else{
            // Reached when the event's sensor is still selected, and also for any type not listed
            // above. The event's values are copied in the constructor on this thread, before the
            // task runs in the background. Tasks started with execute run one at a time on
            // AsyncTask's shared background executor.
            new SensorEventLoggerTask(getApplicationContext(), event).execute(event);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Accuracy changes are only logged; the accuracy stored with each stamp comes from the
        // event itself.
        Log.v(TAG, "Sensor accuracy changed. New value: " + accuracy);
    }

    /**
     * Writes one sensor event to the matching store, tagged with the study list copied when the
     * task was built. The context is held weakly so a queued task does not keep the application
     * context reachable by itself. The event's values and accuracy are copied when the task is
     * built too, since the framework reuses the event object for later readings.
     */
    private static class SensorEventLoggerTask extends AsyncTask<SensorEvent, Void, Void> {

        /**
         * May return null in doInBackground if the context has been collected; the value is passed
         * on to the memory getInstance calls as it is.
         */
        private final WeakReference<Context> contextRef;
        /**
         * A copy taken in the constructor, so later changes to the study memory do not alter the
         * list this task logs with.
         */
        private final List<Study> mStudies;
        /**
         * Per-task marks used by the time filters in doInBackground. Each task is built for one
         * event, so every mark starts at 0 for that event.
         */
        private long accelerometerLastTracked;
        private long gyroscopeLastTracked;
        private long gravityLastTracked;
        private long linearAccelerationLastTracked;
        private long magnetometerLastTracked;
        private long ambientLastTracked;
        /**
         * Copied event data, read in doInBackground instead of the event's own arrays.
         */
        private final float[] values;
        private final int accuracy;

        private SensorEventLoggerTask(Context context, SensorEvent event){
            contextRef = new WeakReference<>(context);
            values = event.values.clone();
            accuracy = event.accuracy;
            // Runs on the thread that builds the task, which is the one calling onSensorChanged,
            // not the background thread.
            StudyMemory studyMemory = StudyMemory.getInstance(context);
            mStudies = new ArrayList<>(studyMemory.getMyFullStudies());
        }


        @Override
        protected Void doInBackground(SensorEvent... sensorEvents) {
            Context context = contextRef.get();
            SensorEvent sensorEvent = sensorEvents[0];
            // The type is read from the passed event's sensor, while the numbers come from the
            // copied values and accuracy.
            int type = sensorEvent.sensor.getType();
            Log.d(TAG, "GOT SENSOR: "+type);
            // Each step detector event is logged as a count of 1, with the wall-clock milliseconds
            // and the Calendar time as a string; the copied values are not used.
            if(type == Sensor.TYPE_STEP_DETECTOR){
                Log.v(TAG, "New Step Detector event. Accuracy: "+sensorEvent.accuracy+" Time: "+sensorEvent.timestamp / 1000000);
                long stamp = System.currentTimeMillis();
                String timeStamp = Calendar.getInstance().getTime().toString();
                PedometerMemory pedometerMemory = PedometerMemory.getInstance(context);
                pedometerMemory.logPedometerStamp(stamp, 1, timeStamp, mStudies);
            }
            if(type == Sensor.TYPE_LINEAR_ACCELERATION){
                Log.v(TAG, "New linear acceleration event. Accuracy: "+sensorEvent.accuracy+" Time: "+sensorEvent.timestamp / 1000000);
                // values[0], values[1] and values[2] give the x, y and z axes of the motion stamp.
                // The same three-axis mapping holds for the accelerometer, magnetometer, gyroscope
                // and gravity blocks below.
                MotionStamp linearAccelMotionStamp = new MotionStamp();
                linearAccelMotionStamp.x = values[0];
                linearAccelMotionStamp.y = values[1];
                linearAccelMotionStamp.z = values[2];
                linearAccelMotionStamp.accuracy = accuracy;
                // age is the wall-clock milliseconds between the stamp's own time field and now.
                linearAccelMotionStamp.age = System.currentTimeMillis() - linearAccelMotionStamp.time;
                // Milliseconds between this stamp's time and the last linear acceleration stamp
                // this task logged; a negative difference skips the write.
                double timeDiff = linearAccelMotionStamp.time - linearAccelerationLastTracked;
                //Filter over the sampling threshold
                if(timeDiff >= 0){
                    // The mark moves forward only when a stamp is written.
                    linearAccelerationLastTracked = linearAccelMotionStamp.time;
                    LinearAccelerationMemory linearAccelerationMemory = LinearAccelerationMemory.getInstance(context);
                    linearAccelerationMemory.logLinearAccelerationStamp(linearAccelMotionStamp, mStudies);
                }
            }

            if(type == Sensor.TYPE_ACCELEROMETER){
                Log.v(TAG, "New accelerometer event. Accuracy: "+sensorEvent.accuracy+" Time: "+sensorEvent.timestamp / 1000000);
                MotionStamp accelMotionStamp = new MotionStamp();
                accelMotionStamp.x = values[0];
                accelMotionStamp.y = values[1];
                accelMotionStamp.z = values[2];
                accelMotionStamp.accuracy = accuracy;
                accelMotionStamp.age = System.currentTimeMillis() - accelMotionStamp.time;
                // Same time filter as for linear acceleration, against the accelerometer's own
                // mark.
                double timeDiff = accelMotionStamp.time - accelerometerLastTracked;
                //Filter over the sampling threshold
                if(timeDiff >= 0){
                    accelerometerLastTracked = accelMotionStamp.time;
                    AccelerometerMemory accelerometerMemory = AccelerometerMemory.getInstance(context);
                    accelerometerMemory.logAccelerometerStamp(accelMotionStamp, mStudies);
                }
            }

            if(type == Sensor.TYPE_MAGNETIC_FIELD){
                Log.v(TAG, "New magnetic field event. Accuracy: "+sensorEvent.accuracy+" Time: "+sensorEvent.timestamp / 1000000);
                MotionStamp magMotionStamp = new MotionStamp();
                magMotionStamp.x = values[0];
                magMotionStamp.y = values[1];
                magMotionStamp.z = values[2];
                magMotionStamp.accuracy = accuracy;
                magMotionStamp.age = System.currentTimeMillis() - magMotionStamp.time;
                // Same time filter, against the magnetometer's own mark.
                double timeDiff = magMotionStamp.time - magnetometerLastTracked;
                //Filter over the sampling threshold
                if(timeDiff >= 0){
                    magnetometerLastTracked = magMotionStamp.time;
                    MagneticFieldMemory magneticFieldMemory = MagneticFieldMemory.getInstance(context);
                    magneticFieldMemory.logMagnetometerStamp(magMotionStamp, mStudies);
                }
            }

            if(type == Sensor.TYPE_GYROSCOPE){
                Log.v(TAG, "New gyroscope field event. Accuracy: "+sensorEvent.accuracy+" Time: "+sensorEvent.timestamp / 1000000);
                MotionStamp gyroMotionStamp = new MotionStamp();
                gyroMotionStamp.x = values[0];
                gyroMotionStamp.y = values[1];
                gyroMotionStamp.z = values[2];
                gyroMotionStamp.accuracy = accuracy;
                gyroMotionStamp.age = System.currentTimeMillis() - gyroMotionStamp.time;
                // Same time filter, against the gyroscope's own mark.
                double timeDiff = gyroMotionStamp.time - gyroscopeLastTracked;
                //Filter over the sampling threshold
                if(timeDiff >= 0) {
                    gyroscopeLastTracked = gyroMotionStamp.time;
                    GyroscopeMemory gyroscopeMemory = GyroscopeMemory.getInstance(context);
                    gyroscopeMemory.logGyroscopeStamp(gyroMotionStamp, mStudies);
                }
            }

            if(type == Sensor.TYPE_GRAVITY){
                Log.v(TAG, "New gravity field event. Accuracy: "+sensorEvent.accuracy+" Time: "+sensorEvent.timestamp / 1000000);
                MotionStamp gravityMotionStamp = new MotionStamp();
                gravityMotionStamp.x = values[0];
                gravityMotionStamp.y = values[1];
                gravityMotionStamp.z = values[2];
                gravityMotionStamp.accuracy = accuracy;
                gravityMotionStamp.age = System.currentTimeMillis() - gravityMotionStamp.time;
                // Same time filter, against the gravity sensor's own mark.
                double timeDiff = gravityMotionStamp.time - gravityLastTracked;
                //Filter over the sampling threshold
                if(timeDiff >= 0) {
                    gravityLastTracked = gravityMotionStamp.time;
                    GravityMemory gravityMemory = GravityMemory.getInstance(context);
                    gravityMemory.logGravityStamp(gravityMotionStamp, mStudies);
                }
            }

            // Light and temperature share one stamp type and one mark. Each event fills only its
            // own field: temperature for ambient temperature and light for light, both from
            // values[0]. The other field keeps whatever AmbientStamp starts with.
            if(type == Sensor.TYPE_LIGHT || type == Sensor.TYPE_AMBIENT_TEMPERATURE){
                AmbientStamp ambientStamp = new AmbientStamp();

                if(type == Sensor.TYPE_AMBIENT_TEMPERATURE){
                    Log.v(TAG, "New temperature event. Accuracy: "+sensorEvent.accuracy+" Time: "+sensorEvent.timestamp / 1000000);
                    ambientStamp.temperature = values[0];
                }

                if(type == Sensor.TYPE_LIGHT){
                    Log.v(TAG, "New light event. Accuracy: "+sensorEvent.accuracy+" Time: "+sensorEvent.timestamp / 1000000);
                    ambientStamp.light = values[0];
                }
                ambientStamp.accuracy = accuracy;
                ambientStamp.age = System.currentTimeMillis() - ambientStamp.time;


                double timeDiff = ambientStamp.time - ambientLastTracked;
                //Filter over the sampling threshold
                if(timeDiff >= 0) {
                    ambientLastTracked = ambientStamp.time;
                    AmbientMemory ambientMemory = AmbientMemory.getInstance(context);
                    ambientMemory.logAmbientStamp(ambientStamp, mStudies);
                }
            }
            // No onPostExecute is defined, so nothing runs on the calling thread after the write.
            return null;
        }
    }

    /**
     * Stops tracking on request: clears the tracking flag, removes every listener registration,
     * drops the notification and stops the service. The persisted selection keys are left
     * unchanged.
     */
    public void removeSensorUpdates() {
        Log.i(TAG, "Removing sensor updates");
        try {
            isRequestingSensorUpdates = false;
            // Fetched if no start has set it yet, so the unregister below can still run.
            if(mSensorManager == null)
                mSensorManager = (SensorManager) getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
            if(mSensorManager != null)
                mSensorManager.unregisterListener(this);
            stopForeground(true);
            stopSelf();
        } catch (SecurityException unlikely) {
            // If a SecurityException is thrown partway through, the flag is set back to true, so a
            // later onUnbind still treats the service as tracking.
            isRequestingSensorUpdates = true;
            Log.e(TAG, "Lost location permission. Could not remove updates. " + unlikely);
        }
    }
}
