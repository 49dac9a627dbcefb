package com.renraria.android3.passive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.renraria.android3.utilities.AccelerometerMemory;
import com.renraria.android3.utilities.GyroscopeMemory;
import com.renraria.android3.utilities.SensorTrackingForegroundService;
import com.renraria.android3.utilities.SensorUploadBroadcastReceiver;
import com.renraria.android3.utilities.UserController;
import com.renraria.android3.utilities.UserProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

/** When stored readings go up, and when they leave the device's database. */
@RunWith(RobolectricTestRunner.class)
public class UploadRulesTest {

    @Before
    public void setUp() throws Exception {
        PassiveRig.setUp();
        PassiveRig.signInWithPassiveStudy();
        PassiveRig.addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE);
        Intent start = new Intent(PassiveRig.app(), SensorTrackingForegroundService.class)
                .putExtra("trackAccelerometer", true).putExtra("trackGyroscope", true);
        Robolectric.buildService(SensorTrackingForegroundService.class, start).create().startCommand(0, 1);
    }

    private static int accelerometerRows() throws Exception {
        return PassiveRig.offMainThread(() -> AccelerometerMemory.getInstance(PassiveRig.app()).getAccelerometerToUploadCount());
    }

    private static int gyroscopeRows() throws Exception {
        return PassiveRig.offMainThread(() -> GyroscopeMemory.getInstance(PassiveRig.app()).getGyroscopesToUploadCount());
    }

    /** Waits for the clean-up that follows an upload (a background task). */
    private static int eventually(int expected, Callable<Integer> rows) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        int n = rows.call();
        while (n != expected && System.currentTimeMillis() < end) {
            PassiveRig.idle(100);
            n = rows.call();
        }
        return n;
    }

    private static void online(boolean online) {
        ((WifiManager) PassiveRig.app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        shadowOf((ConnectivityManager) PassiveRig.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    @Test
    public void readingsTakenOfflineWaitForTheDailyUploadAndAreThenDeleted() throws Exception {
        online(false);
        PassiveRig.feed(Sensor.TYPE_ACCELEROMETER, 300);
        PassiveRig.settleAfterFeeding();
        assertEquals(0, PassiveRig.uploaded("accelerometer").size());
        assertEquals(300, accelerometerRows());

        online(true);
        PassiveRig.dailyUpload();
        assertEquals(300, PassiveRig.uploaded("accelerometer").size());
        assertEquals(0, eventually(0, UploadRulesTest::accelerometerRows));
    }

    @Test
    public void theDailyUploadSkipsASensorSentWithin22HoursAndComesBackIn23() throws Exception {
        PassiveRig.feed(Sensor.TYPE_ACCELEROMETER, 300);
        PassiveRig.settleAfterFeeding();
        assertEquals(300, PassiveRig.uploaded("accelerometer").size());
        assertEquals(0, eventually(0, UploadRulesTest::accelerometerRows));
        PassiveRig.feed(Sensor.TYPE_ACCELEROMETER, 5);
        PassiveRig.feed(Sensor.TYPE_GYROSCOPE, 5);
        PassiveRig.settleAfterFeeding();

        long sent = System.currentTimeMillis();
        PassiveRig.dailyUpload();

        assertEquals(300, PassiveRig.uploaded("accelerometer").size());
        assertEquals(5, accelerometerRows());
        assertEquals(5, PassiveRig.uploaded("gyroscope").size());
        ShadowAlarmManager.ScheduledAlarm next = null;
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) PassiveRig.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (SensorUploadBroadcastReceiver.BACKGROUND_SENSOR_UPLOAD_ACTION.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                next = a;
            }
        }
        assertTrue("the daily upload is not armed again", next != null);
        assertEquals(sent + 23 * 3600000L, next.getTriggerAtMs(), 60000);
        // An app-only broadcast names the package, else the manifest receiver never gets it.
        assertEquals(PassiveRig.app().getPackageName(), shadowOf(next.operation).getSavedIntent().getPackage());
    }

    @Test
    public void aRejectedUploadKeepsItsReadingsForTheNextOne() throws Exception {
        PassiveRig.feed(Sensor.TYPE_GYROSCOPE, 5);
        PassiveRig.settleAfterFeeding();
        UserController users = UserController.getInstance(PassiveRig.app());
        UserProfile profile = users.get();
        String token = profile.accessToken;
        profile.accessToken = "expired";
        users.set(profile);

        PassiveRig.dailyUpload();
        assertEquals(0, PassiveRig.uploaded("gyroscope").size());
        assertEquals(5, gyroscopeRows());

        profile.accessToken = token;
        users.set(profile);
        PassiveRig.dailyUpload();
        assertEquals(5, PassiveRig.uploaded("gyroscope").size());
        assertEquals(0, eventually(0, UploadRulesTest::gyroscopeRows));
    }
}
