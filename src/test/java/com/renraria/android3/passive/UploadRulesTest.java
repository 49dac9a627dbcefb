/*
 * Every test starts enrolled with only an accelerometer and a gyroscope and the tracking service
 * running, so fed readings are stored on the device. The tests cover readings held while offline,
 * a daily upload that skips a sensor sent shortly before and re-arms its alarm, a rejected upload
 * keeping its readings, and a location backlog posted in batches. Stored counts are read off the
 * main thread and, after a successful upload, must fall to zero.
 */
package com.renraria.android3.passive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.google.gson.JsonObject;
import com.renraria.android3.utilities.AccelerometerMemory;
import com.renraria.android3.utilities.DraradexLocationUpdateBroadcastReceiver;
import com.renraria.android3.utilities.GyroscopeMemory;
import com.renraria.android3.utilities.PassiveLocationMemory;
import com.renraria.android3.utilities.SensorUploadBroadcastReceiver;
import com.renraria.android3.utilities.UserController;
import com.renraria.android3.utilities.UserProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

/** When stored readings go up, and when they leave the device's database. */
@RunWith(RobolectricTestRunner.class)
public class UploadRulesTest {

    @Before
    public void setUp() throws Exception {
        PassiveRig.setUp();
        PassiveRig.addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE);
        PassiveRig.startEnrolled();
        PassiveRig.startedTrackingService();
    }

    /**
     * Rows still waiting for upload, read off the main thread through PassiveRig.
     */
    private static int accelerometerRows() throws Exception {
        return PassiveRig.offMainThread(() -> AccelerometerMemory.getInstance(PassiveRig.app()).getAccelerometerToUploadCount());
    }

    private static int gyroscopeRows() throws Exception {
        return PassiveRig.offMainThread(() -> GyroscopeMemory.getInstance(PassiveRig.app()).getGyroscopesToUploadCount());
    }

    /**
     * Wi-Fi is switched off in both cases, so online means a connected mobile network and offline
     * means no active network at all.
     */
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
        // All 300 readings are stored, yet nothing reaches the backend while offline.
        PassiveRig.await(() -> accelerometerRows() == 300, "300 stored readings");
        assertEquals(0, PassiveRig.uploaded("accelerometer").size());

        online(true);
        PassiveRig.dailyUpload();
        // Only the daily broadcast sends the backlog; the stored rows then drop to 0.
        PassiveRig.awaitUploaded("accelerometer", 300);
        assertEquals(300, PassiveRig.uploaded("accelerometer").size());
        PassiveRig.await(() -> accelerometerRows() == 0, "the sent readings deleted");
    }

    @Test
    public void theDailyUploadSkipsASensorSentWithin22HoursAndComesBackIn23() throws Exception {
        // The 300th reading starts an upload on its own, without the daily broadcast, so the
        // accelerometer counts as just sent.
        PassiveRig.feed(Sensor.TYPE_ACCELEROMETER, 300);
        PassiveRig.awaitUploaded("accelerometer", 300);
        PassiveRig.await(() -> accelerometerRows() == 0, "the sent readings deleted");
        PassiveRig.feed(Sensor.TYPE_ACCELEROMETER, 5);
        PassiveRig.feed(Sensor.TYPE_GYROSCOPE, 5);
        PassiveRig.await(() -> accelerometerRows() == 5 && gyroscopeRows() == 5, "5 new readings of each");

        // Taken just before the upload so the alarm time can be checked against it.
        long sent = System.currentTimeMillis();
        PassiveRig.dailyUpload();

        PassiveRig.awaitUploaded("gyroscope", 5);
        assertEquals(5, PassiveRig.uploaded("gyroscope").size());
        // The gyroscope's 5 go up, while the accelerometer stays at its earlier 300 and keeps its
        // 5 stored rows.
        assertEquals(300, PassiveRig.uploaded("accelerometer").size());
        assertEquals(5, accelerometerRows());
        ShadowAlarmManager.ScheduledAlarm next = null;
        // If several upload alarms are scheduled, the last one listed is checked.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) PassiveRig.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (SensorUploadBroadcastReceiver.BACKGROUND_SENSOR_UPLOAD_ACTION.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                next = a;
            }
        }
        assertTrue("the daily upload is not armed again", next != null);
        // Expected at sent + 23 * 3,600,000 = sent + 82,800,000 ms, within a minute either way.
        assertEquals(sent + 23 * 3600000L, next.getTriggerAtMs(), 60000);
        // An app-only broadcast names the package, else the manifest receiver never gets it.
        assertEquals(PassiveRig.app().getPackageName(), shadowOf(next.operation).getSavedIntent().getPackage());
    }

    @Test
    public void aRejectedUploadKeepsItsReadingsForTheNextOne() throws Exception {
        PassiveRig.feed(Sensor.TYPE_GYROSCOPE, 5);
        PassiveRig.await(() -> gyroscopeRows() == 5, "5 stored readings");
        UserController users = UserController.getInstance(PassiveRig.app());
        // The real token is kept for restoring; with the changed token the backend rejects the
        // upload and the 5 rows stay.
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
        PassiveRig.awaitUploaded("gyroscope", 5);
        assertEquals(5, PassiveRig.uploaded("gyroscope").size());
        PassiveRig.await(() -> gyroscopeRows() == 0, "the sent readings deleted");
    }

    @Test
    public void aBacklogOfEngineFixesGoesUpInBatchesOf900() throws Exception {
        online(false);
        // Fix i is timed at first + i seconds, first being an hour ago, with latitude 47 + i *
        // 0.00001, so fix 999 is at first + 999,000 ms and 47.00999.
        long first = System.currentTimeMillis() - 3600000;
        for (int i = 0; i < 1000; i++) {
            Location fix = new Location("fused");
            fix.setLatitude(47.0 + i * 1e-5);
            fix.setLongitude(8.5);
            fix.setTime(first + i * 1000L);
            PassiveRig.app().sendBroadcast(new Intent(PassiveRig.app(), DraradexLocationUpdateBroadcastReceiver.class).putExtra("location", fix));
            // Idling after each broadcast lets its receiver run before the next one is sent.
            PassiveRig.idle(0);
        }
        PassiveRig.await(() -> PassiveRig.offMainThread(() -> PassiveLocationMemory.getInstance(PassiveRig.app())
                .getLocationPointsToUploadCount()) == 1000, "1000 stored fixes");

        online(true);
        PassiveRig.dailyUpload();
        PassiveRig.awaitUploaded("passivelocation", 1000);

        List<JsonObject> posted = PassiveRig.uploadedLines("passivelocation");
        assertEquals(1000, posted.size());
        // Every row of one POST shares its received time, so the first post's time marks the first
        // batch.
        long firstPost = posted.get(0).get("received").getAsLong();
        for (int i = 0; i < 1000; i++) {
            JsonObject line = posted.get(i);
            // Rows arrive in the order the fixes were taken.
            assertEquals(first + i * 1000L, line.getAsJsonObject("row").get("time").getAsLong());
            // Rows 0 to 899 share the first post's time and rows 900 to 999 do not, so 1000 fixes
            // go up as 900 and then 100.
            assertEquals("row " + i, i < 900, line.get("received").getAsLong() == firstPost);
        }
        PassiveRig.await(() -> PassiveRig.offMainThread(() -> PassiveLocationMemory.getInstance(PassiveRig.app())
                .getLocationPointsToUploadCount()) == 0, "the sent fixes deleted");
    }
}
