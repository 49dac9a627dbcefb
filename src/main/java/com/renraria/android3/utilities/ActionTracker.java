/*
 * Turns BackgroundEvent objects into MobileEvent rows and stores them in the local database on a
 * background task. Events whose action is device_snapshot are filled with the device state at call
 * time: permissions, memory and storage use, battery, carrier, connectivity, screen and locale.
 * Other events carry only the ids, times, carrier text and accessory count passed in. Stored
 * events are read back synchronously through getLoggedEvents and hasLogsToUpload and deleted all
 * at once by clearLogs. The single instance keeps the application context and device-info helpers
 * built on first use.
 */
package com.renraria.android3.utilities;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.renraria.android3.db.AppDatabase;
import com.renraria.android3.db.MobileEvent;
import com.renraria.android3.service.objects.upstream.BackgroundEvent;

import github.nisrulz.easydeviceinfo.base.EasyBatteryMod;
import github.nisrulz.easydeviceinfo.base.EasyConfigMod;
import github.nisrulz.easydeviceinfo.base.EasyDeviceMod;
import github.nisrulz.easydeviceinfo.base.EasyMemoryMod;
import github.nisrulz.easydeviceinfo.base.EasyNetworkMod;
import github.nisrulz.easydeviceinfo.base.EasySimMod;

import java.lang.ref.WeakReference;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/*
    This class will create an abstraction to permit the logging of events. It will do the necessary
    work to calculate the supporting data needed for an associated action, and store these events
    for us.
 */
public class ActionTracker {

    private final static String TAG = ActionTracker.class.getSimpleName();
    /**
     * Created by the first getInstance call; contexts passed to later calls are ignored.
     */
    private static ActionTracker singletonInstance;
    private final AppDatabase mDb;
    /**
     * Device-info helpers built once from the first context and queried on every snapshot.
     */
    private final EasyBatteryMod easyBatteryMod;
    private final EasyConfigMod easyConfigMod;
    private final EasyDeviceMod easyDeviceMod;
    private final EasyMemoryMod easyMemoryMod;
    private final EasyNetworkMod easyNetworkMod;
    private final EasySimMod easySimMod;
    /**
     * Application context, so the singleton does not hold on to an activity or service passed to
     * getInstance.
     */
    private final Context mContext;

    public static ActionTracker getInstance(@NonNull Context context) {
        if (ActionTracker.singletonInstance == null) {
            ActionTracker.singletonInstance = new ActionTracker(context);
        }
        return ActionTracker.singletonInstance;
    }

    private ActionTracker(Context context) {
        mDb = AppDatabase.getDatabase(context);
        easyBatteryMod = new EasyBatteryMod(context);
        easyConfigMod = new EasyConfigMod(context);
        easyDeviceMod = new EasyDeviceMod(context);
        easyMemoryMod = new EasyMemoryMod(context);
        easyNetworkMod = new EasyNetworkMod(context);
        easySimMod = new EasySimMod(context);
        mContext = context.getApplicationContext();
    }

    /**
     * Each provider is checked in its own try, so an exception from one leaves only that flag
     * false; the result is true when either GPS or network location is on.
     */
    private boolean isLocationServiceEnabled() {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}
        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {}
        return gps_enabled || network_enabled;
    }

    /**
     * The action name device_snapshot is what makes logEvent gather the full device state.
     */
    public void logDeviceSnapshot() {
        BackgroundEvent event = new BackgroundEvent();
        event.action = "device_snapshot";
        logEvent(event);
    }

    /**
     * Stores a custom action with an accessory count; it gets no device snapshot unless debugTxt
     * is exactly device_snapshot.
     */
    public void debugLogDeviceSnapshot(String debugTxt, int numberAccessories) {
        BackgroundEvent event = new BackgroundEvent();
        event.action = debugTxt;
        event.numberAttachedAccessories = numberAccessories;
        logEvent(event);
    }

    /**
     * The extra text travels in carrierName, which logEvent copies for non-snapshot events.
     */
    public void debugLogDeviceSnapshot(String debugTxt, String debugString) {
        BackgroundEvent event = new BackgroundEvent();
        event.action = debugTxt;
        event.carrierName = debugString;
        logEvent(event);
    }

    /**
     * Events with a null action are dropped. Ids are copied only when set, otherwise MobileEvent
     * keeps its own defaults; both times are copied as given.
     */
    public void logEvent(BackgroundEvent passedEvent) {
        if(passedEvent.action == null) return;
        MobileEvent mobileEvent = new MobileEvent();
        android.util.Log.d(TAG, "Timezone minutes: " + mobileEvent.timezoneMinutes);
        mobileEvent.action = passedEvent.action;
        if(passedEvent.geofenceId != null)
            mobileEvent.geofenceId = passedEvent.geofenceId;
        if(passedEvent.triggerId != null)
            mobileEvent.triggerId = passedEvent.triggerId;
        if(passedEvent.surveyId != null)
            mobileEvent.surveyId = passedEvent.surveyId;
        if(passedEvent.studyId != null)
            mobileEvent.studyId = passedEvent.studyId;
        mobileEvent.forTime = passedEvent.forTime;
        mobileEvent.atTime = passedEvent.atTime;

        // Only snapshots query the device, and the match is exact and case-sensitive.
        if (mobileEvent.action.equals("device_snapshot")) {
            // From Android 10 (Q), passive tracking needs the background location permission;
            // earlier versions check fine location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mobileEvent.passiveLocationTrackingAllowed = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED;
            } else {
                mobileEvent.passiveLocationTrackingAllowed = ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED;
            }

            mobileEvent.totalMemory = easyMemoryMod.getTotalRAM();
            mobileEvent.language = Locale.getDefault().getDisplayLanguage();
            mobileEvent.freeMemoryinRaw = easyMemoryMod.getAvailableInternalMemorySize();
            mobileEvent.debuggerAttached = easyConfigMod.isRunningOnEmulator();
            mobileEvent.batteryLevel = easyBatteryMod.getBatteryPercentage();
            mobileEvent.charging = easyBatteryMod.isDeviceCharging();
            // Counts as fully charged only at exactly 100 percent.
            mobileEvent.fullyCharged = mobileEvent.batteryLevel == 100;
            mobileEvent.deviceModel = easyDeviceMod.getDevice();
            mobileEvent.systemVersion = easyDeviceMod.getOSVersion();
            mobileEvent.carrierCountry = easySimMod.getCountry();
            mobileEvent.carrierName = easySimMod.getCarrier();
            mobileEvent.country = easySimMod.getCountry();
            mobileEvent.passiveLocationTrackingEnabled = isLocationServiceEnabled();
            mobileEvent.pluggedIn = easyBatteryMod.isDeviceCharging();

            // Used space is total minus available internal storage; a total of 64000 with 16000
            // available gives 48000 used and 75.0 percent.
            mobileEvent.usedMemoryinRaw = easyMemoryMod.getTotalInternalMemorySize() - easyMemoryMod.getAvailableInternalMemorySize();
            mobileEvent.usedMemoryinPercent = (mobileEvent.usedMemoryinRaw * 100.0 / (double) easyMemoryMod.getTotalInternalMemorySize());

            // Same calculation for external storage.
            mobileEvent.usedDiskSpaceinRaw = easyMemoryMod.getTotalExternalMemorySize() - easyMemoryMod.getAvailableExternalMemorySize();
            mobileEvent.usedDiskSpaceinPercent = (mobileEvent.usedDiskSpaceinRaw * 100.0 / (double) easyMemoryMod.getTotalExternalMemorySize());

            // A total of 0 with 0 used gives 0/0, which is NaN; these checks store 0 instead of a
            // NaN value.
            if (Double.isNaN(mobileEvent.usedMemoryinRaw)) mobileEvent.usedMemoryinRaw = 0;
            if (Double.isNaN(mobileEvent.usedMemoryinPercent)) mobileEvent.usedMemoryinPercent = 0;
            if (Double.isNaN(mobileEvent.usedDiskSpaceinRaw)) mobileEvent.usedDiskSpaceinRaw = 0;
            if (Double.isNaN(mobileEvent.usedDiskSpaceinPercent)) mobileEvent.usedDiskSpaceinPercent = 0;
            if (Double.isNaN(mobileEvent.totalMemory)) mobileEvent.totalMemory = 0;
            if (Double.isNaN(mobileEvent.freeMemoryinRaw)) mobileEvent.freeMemoryinRaw = 0;

            // Stored as a code: 1 when the app may post notifications, 2 when it may not.
            if (NotificationManagerCompat.from(mContext).areNotificationsEnabled()) {
                mobileEvent.notificationAuthorizationStatus = 1;
            } else {
                mobileEvent.notificationAuthorizationStatus = 2;
            }

            PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            mobileEvent.isLowPowerModeOn = powerManager.isPowerSaveMode();

            // Both start false so the loop below can OR in each network's state.
            mobileEvent.connectedToCellNetwork = false;
            mobileEvent.connectedToWiFi = false;
            // The exact-alarm check exists only from Android 12 (S); on older versions the field
            // keeps its default.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                mobileEvent.canScheduleExactAlarms = ((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms();

            ConnectivityManager connectivityManager =
                    (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] networks = connectivityManager.getAllNetworks();
            // A flag becomes true if any Wi-Fi or mobile network reports connected; networks
            // without info are skipped.
            for (Network network : networks) {
                NetworkInfo info = connectivityManager.getNetworkInfo(network);
                if (info != null) {
                    if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                        mobileEvent.connectedToWiFi |= info.isConnected();
                    }
                    if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                        mobileEvent.connectedToCellNetwork |= info.isConnected();
                    }
                }
            }

            // When the network operator string is non-empty, its name overwrites the carrier name
            // taken from the SIM helper.
            TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                mobileEvent.carrierISOCountryCode = manager.getSimCountryIso();
                String networkOperator = manager.getNetworkOperator();
                if (networkOperator != null) {
                    if (!TextUtils.isEmpty(networkOperator)) {
                        // The operator string is the mobile country code followed by the network
                        // code, so its first three characters hold the country code.
                        mobileEvent.carrierMobileCountryCode = networkOperator.substring(0, 3);
                        mobileEvent.carrierName = manager.getNetworkOperatorName();
                    }
                }
            }

            mobileEvent.floorCountingAvailable = false;
            mobileEvent.distanceAvailable = false;

            // Currency.getInstance throws IllegalArgumentException for a locale with no supported
            // country; currency is then left unset and a warning is logged.
            try {
                mobileEvent.currency = Currency.getInstance(Locale.getDefault()).getSymbol();
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "No currency for default locale", e);
            }

            WindowManager windowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
            if(windowManager != null) {
                // getSize fills the point with the display width and height in pixels.
                Display display = windowManager.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                mobileEvent.screenWidth = size.x;
                mobileEvent.screenHeight = size.y;
            }

            // A missing brightness setting only prints the stack trace and leaves screenBrightness
            // at its default.
            try {
                mobileEvent.screenBrightness = Settings.System.getInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }else {
            // Non-snapshot events keep just the caller's free-form carrier text and accessory
            // count.
            mobileEvent.carrierName = passedEvent.carrierName;
            mobileEvent.numberAttachedAccessories = passedEvent.numberAttachedAccessories;
        }

        // The insert runs off the calling thread, so a getLoggedEvents call made right after may
        // not see it yet.
        new BackgroundEventLogger(mContext).execute(mobileEvent);
    }

    /**
     * Loads every stored event on the calling thread just to count them; returns true when at
     * least one exists.
     */
    public boolean hasLogsToUpload() {
        List<MobileEvent> cached = getLoggedEvents();
        android.util.Log.d(TAG, "Number of Logged Events: " + cached.size());
        return cached.size() > 0;
    }

    /**
     * Synchronous DAO query that runs on the caller's thread.
     */
    public List<MobileEvent> getLoggedEvents() {
        return mDb.mobileEventModel().findAllMobileEvents();
    }

    /**
     * Deletes every stored event on a background task.
     */
    public void clearLogs() {
        new BackgroundEventCleaner(mContext).execute();
    }

    @SuppressWarnings("UnusedDeclaration")
    private static class BackgroundEventLogger extends AsyncTask<MobileEvent, Void, Void> {
        private final WeakReference<Context> contextRef;
        private BackgroundEventLogger(Context context) {
            this.contextRef = new WeakReference<Context>(context);
        }
        @Override
        protected Void doInBackground(MobileEvent... mobileEvents) {
            Context context = contextRef.get();

            if (context != null) {
                AppDatabase db = AppDatabase.getDatabase(context);
                MobileEvent event = mobileEvents[0];
                db.mobileEventModel().insertMobileEvent(event);
            }
            return null;
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    private static class BackgroundEventCleaner extends AsyncTask<Void, Void, Void> {
        private final WeakReference<Context> contextRef;
        private BackgroundEventCleaner(Context context) {
            this.contextRef = new WeakReference<Context>(context);
        }
        @Override
        protected Void doInBackground(Void... voids) {
            Context context = contextRef.get();

            if (context != null) {
                AppDatabase db = AppDatabase.getDatabase(context);
                android.util.Log.d(TAG, "Deleting All Logs");
                db.mobileEventModel().deleteAll();
            }
            return null;
        }
    }
}
