/*
 * Arms a geofence trigger from the seeded studies and feeds the location shadow two GPS fixes. A
 * fix outside the fence must post nothing. A fix inside must post the trigger's notification, and
 * tapping it must open the linked survey. settle runs after each fix, so any reaction to that fix
 * is complete before the checks.
 */
package com.renraria.android3.triggers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.survey.screens.SurveyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A geofence trigger: its fence is registered, entering it fires the trigger's notification. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTriggerTest {
    /**
     * This is the only trigger kept, so any notification can come from the fence alone.
     */
    private static final String GEOFENCE = "5e1d00000000000000000007";

    @Before
    public void setUp() throws Exception {
        TriggerRig.setUp();
    }

    @Test
    public void enteringTheFenceFiresItsTriggerAndTheNotificationOpensTheSurvey() throws Exception {
        List<Study> studies = TriggerRig.signIn();
        TriggerRig.keepOnly(studies, GEOFENCE);
        TriggerRig.store(studies);
        TriggerRig.updateTriggers();
        LocationManager device = (LocationManager) TriggerRig.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(device).simulateLocation(at(52.53, 13.405)); // about 1 km north of the 150 m fence
        TriggerRig.settle();
        // No notification after the outside fix rules out a trigger that fires on any location
        // update at all.
        assertNull(TriggerRig.notification());

        // This fix is 0.0099 degrees of latitude south of the first, roughly 1.1 km at about 111
        // km per degree. That distance carries it from outside the fence to inside.
        shadowOf(device).simulateLocation(at(52.5201, 13.4051));
        TriggerRig.settle();

        Notification n = TriggerRig.awaitNotification();
        assertEquals("Home area", TriggerRig.title(n));
        SurveyActivity survey = TriggerRig.tap(n);
        assertEquals("5e1b00000000000000000007", survey.getIntent().getStringExtra(SurveyActivity.SURVEY_ID_KEY));
    }

    /**
     * Builds a GPS fix dated now with 10 m accuracy, which is far finer than the 150 m fence, so
     * the reported position is unambiguous.
     */
    private static Location at(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        return l;
    }
}
