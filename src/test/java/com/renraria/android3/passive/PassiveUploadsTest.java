/*
 * Each test starts from an enrolled participant's app start and then feeds one passive input. That
 * input is a last known GPS fix plus a location push, a broadcast of detected activities, or
 * nothing for the start's own event log. Each test then reads the rows the backend received for
 * its upload path and checks their values and the trigger they carry.
 */
package com.renraria.android3.passive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.renraria.android3.service.MWFirebaseMessagingService;
import com.renraria.android3.utilities.ActionTracker;
import com.renraria.android3.utilities.DraradexActivityChangeBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Passive location, activity types and the event log: from the app's start and their inputs to the backend's rows. */
@RunWith(RobolectricTestRunner.class)
public class PassiveUploadsTest {

    @Before
    public void setUp() throws Exception {
        PassiveRig.setUp();
        PassiveRig.startEnrolled();
    }

    @Test
    public void aFixAskedForByPushIsSentByTheDailyUpload() throws Exception {
        // The fix is two seconds old with elapsed realtime of now, and the location service
        // reports it as the last known GPS fix when the push asks for the device location.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.3769);
        fix.setLongitude(8.5417);
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis() - 2000);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) PassiveRig.app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        Bundle push = new Bundle();
        push.putString("action", "getDeviceLocation");
        // The push goes straight to a created messaging service; settle lets the stored fix land
        // before the daily upload sends it.
        Robolectric.buildService(MWFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
        PassiveRig.settle();
        PassiveRig.dailyUpload();

        PassiveRig.awaitUploaded("passivelocation", 1);
        List<JsonObject> rows = PassiveRig.uploaded("passivelocation");
        assertEquals(1, rows.size());
        assertEquals(47.3769, rows.get(0).get("lat").getAsDouble(), 1e-9);
        assertEquals(8.5417, rows.get(0).get("lon").getAsDouble(), 1e-9);
        // Rows carry trigger(9), the passive location trigger.
        assertEquals(PassiveRig.trigger(9), PassiveRig.triggerOf(rows.get(0)));
    }

    @Test
    public void theEnginesMostProbableActivityIsStoredWithItsConfidenceAndSent() throws Exception {
        long now = System.currentTimeMillis();
        // Of the two activities the 0.8 one must win: walking is true and accuracy is 0.8 * 100 =
        // 80.
        ArrayList<Bundle> activities = new ArrayList<>();
        activities.add(activity(4, 0.8, now - 1000)); // WALKING
        activities.add(activity(2, 0.15, now - 1000)); // STILL
        // Naming the receiver class makes the broadcast explicit, so it reaches that receiver
        // without an action.
        Intent broadcast = new Intent(PassiveRig.app(), DraradexActivityChangeBroadcastReceiver.class)
                .putParcelableArrayListExtra("detectedActivities", activities)
                .putExtra("stationary", false);
        PassiveRig.app().sendBroadcast(broadcast);
        PassiveRig.settle();
        PassiveRig.dailyUpload();

        PassiveRig.awaitUploaded("activitytypes", 1);
        List<JsonObject> rows = PassiveRig.uploaded("activitytypes");
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).get("walking").getAsBoolean());
        assertEquals(80, rows.get(0).get("accuracy").getAsInt());
        assertEquals(PassiveRig.trigger(8), PassiveRig.triggerOf(rows.get(0)));
    }

    private static Bundle activity(int type, double confidence, long timestamp) {
        Bundle b = new Bundle();
        b.putInt("type", type);
        b.putDouble("confidence", confidence);
        b.putLong("timestamp", timestamp);
        return b;
    }

    /**
     * First row with action device_snapshot under the activity path, or null while none has
     * arrived.
     */
    private static JsonObject snapshot() throws Exception {
        for (JsonObject row : PassiveRig.uploaded("activity")) {
            if ("device_snapshot".equals(row.get("action").getAsString())) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void theStartLogsADeviceSnapshotThatIsSentAndCleared() throws Exception {
        // Nothing is fed: the snapshot comes from the app start in setUp alone.
        PassiveRig.await(() -> snapshot() != null, "a device_snapshot at the backend");
        JsonObject snapshot = snapshot();
        assertTrue(snapshot.has("batteryLevel"));
        assertEquals(PassiveRig.app().getResources().getDisplayMetrics().widthPixels, snapshot.get("screenWidth").getAsInt());
        // The logged events are read off the main thread and must end up empty once they are sent.
        PassiveRig.await(() -> PassiveRig.offMainThread(() -> ActionTracker.getInstance(PassiveRig.app())
                .getLoggedEvents().isEmpty()), "the sent events cleared");
    }
}
