/*
 * Checks that a reboot, simulated by cancelling every alarm the shadow alarm manager holds, is
 * repaired by the app's boot receiver. Afterwards the one-off trigger's fire alarm must be back at
 * its original time, and the sensor-upload alarm must be back with an intent that really reaches
 * its manifest receiver. The trigger is armed the normal way first, so the boot path is compared
 * with a schedule known to have existed.
 */
package com.renraria.android3.triggers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.utilities.BootReceiver;
import com.renraria.android3.utilities.SensorUploadBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/** A reboot drops every alarm; the boot broadcast sets the trigger alarms and the sensor-upload alarm again. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {
    /**
     * This is the one trigger kept from the seeded studies, so each alarm lookup for it has only
     * one candidate.
     */
    private static final String ONCE = "5e1d00000000000000000005";

    @Before
    public void setUp() throws Exception {
        TriggerRig.setUp();
    }

    @Test
    public void aBootRearmsTheTriggerAlarmsAndTheSensorUpload() throws Exception {
        List<Study> studies = TriggerRig.signIn();
        TriggerOnce once = (TriggerOnce) TriggerRig.keepOnly(studies, ONCE);
        // Setting the trigger an hour ahead keeps its time in the future for the whole test. The
        // rebuilt alarm can then be checked against this exact value.
        once.activationDate = System.currentTimeMillis() + 3600000;
        TriggerRig.store(studies);
        TriggerRig.updateTriggers();
        // The returned alarm is discarded. The lookup only shows that updateTriggers armed the
        // alarm before the simulated reboot.
        TriggerRig.alarm(ONCE, "fireTrigger");
        AlarmManager alarms = (AlarmManager) TriggerRig.app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : TriggerRig.alarms()) {
            alarms.cancel(a.operation); // what a reboot does to them
        }

        // handed to the app's boot receiver directly: Robolectric would also give it to the
        // engine's, which the manifest leaves disabled
        new BootReceiver().onReceive(TriggerRig.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Lets the work that the receiver hands off finish before the alarms are read back.
        TriggerRig.settle();

        // Matching activationDate exactly shows the alarm was rebuilt from the stored trigger, not
        // rescheduled relative to the boot time.
        assertEquals(once.activationDate, TriggerRig.alarm(ONCE, "fireTrigger").getTriggerAtMs());
        // Picks the upload alarm by the action of its intent, then reads the intent saved inside
        // its PendingIntent.
        Intent upload = shadowOf(TriggerRig.alarm(i -> SensorUploadBroadcastReceiver.BACKGROUND_SENSOR_UPLOAD_ACTION.equals(i.getAction()),
                "the sensor upload").operation).getSavedIntent();
        // an implicit broadcast would not reach the manifest receiver on Android 8+
        assertEquals(TriggerRig.app().getPackageName(), upload.getPackage());
        // Resolving the saved intent against the manifest shows that SensorUploadBroadcastReceiver
        // really receives it, not just that the intent carries the package name.
        assertTrue(TriggerRig.app().getPackageManager().queryBroadcastReceivers(upload, 0).stream()
                .anyMatch(r -> r.activityInfo.name.equals(SensorUploadBroadcastReceiver.class.getName())));
    }
}
