/*
 * Each test delivers a push by starting MWFirebaseMessagingService with a messaging-event intent
 * whose extras carry the push data, then checks the effect for the signed-in user. The effects
 * are: the study fetched again, an invitation notification plus a refreshed list of available
 * studies, enrolled studies stored with their trigger alarms, or one logged location point. push
 * settles the rig after the command, so work the service hands off is done before any assertion.
 */
package com.renraria.android3.triggers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.renraria.android3.R;
import com.renraria.android3.service.MWFirebaseMessagingService;
import com.renraria.android3.service.objects.downstream.study.PassiveTrackingInfo;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.utilities.PassiveLocationMemory;
import com.renraria.android3.service.objects.upstream.StudyListObject;
import com.renraria.android3.utilities.StudyMemory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Server pushes: each action of MWFirebaseMessagingService does its work for a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Before
    public void setUp() throws Exception {
        TriggerRig.setUp();
    }

    /**
     * Arguments come in key-value pairs, so their count must be even. For example, ("action",
     * "refreshStudy") puts the extra action=refreshStudy on the intent.
     */
    private static void push(String... keyValues) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        for (int i = 0; i < keyValues.length; i += 2) {
            intent.putExtra(keyValues[i], keyValues[i + 1]);
        }
        // create followed by startCommand runs the lifecycle steps the system would on delivery,
        // with flags 0 and startId 1.
        Robolectric.buildService(MWFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        TriggerRig.settle();
    }

    /**
     * Returns the study with the given id from the signed-in list. get() throws
     * NoSuchElementException when the id is absent, which fails the test.
     */
    private static Study study(List<Study> studies, String id) {
        return studies.stream().filter(s -> id.equals(s._id)).findFirst().get();
    }

    /**
     * Reads the block name from StudyMemory's copy rather than from the signIn list, so it shows
     * what the push stored.
     */
    private static String surveyName(String studyId, int block) {
        return StudyMemory.getInstance(TriggerRig.app()).getFullStudyById(studyId).blocks.get(block).name;
    }

    @Test
    public void refreshStudyAndNewMessageFetchTheStudyAgain() throws Exception {
        List<Study> studies = TriggerRig.signIn();
        // A block renamed to "stale" and stored can only read "Sleep diary" again if the push
        // fetched the study again.
        study(studies, TriggerRig.SLEEP).blocks.get(0).name = "stale";
        TriggerRig.store(studies);

        push("action", "refreshStudy", "studyId", TriggerRig.SLEEP);
        assertEquals("Sleep diary", surveyName(TriggerRig.SLEEP, 0));

        // The second round edits StudyMemory's copy directly. newMessage must therefore fetch the
        // study again to restore the name.
        StudyMemory.getInstance(TriggerRig.app()).getFullStudyById(TriggerRig.SLEEP).blocks.get(0).name = "stale";
        push("action", "newMessage", "studyId", TriggerRig.SLEEP);
        assertEquals("Sleep diary", surveyName(TriggerRig.SLEEP, 0));
    }

    @Test
    public void anInvitationNotifiesAndRefreshesTheAvailableStudies() throws Exception {
        TriggerRig.signIn();

        push("action", "invitedToStudy", "studyName", "Step Goal Coaching");

        NotificationManager nm = (NotificationManager) TriggerRig.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The invitation is read from notification id 0.
        Notification n = shadowOf(nm).getNotification(0);
        assertNotNull(n);
        assertEquals(TriggerRig.app().getString(R.string.study_available_title), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Step Goal Coaching"));
        // The titles are collected so that a failure message lists every available study.
        List<String> available = new ArrayList<>();
        for (StudyListObject s : StudyMemory.getInstance(TriggerRig.app()).getAvailStudies()) {
            available.add(s.title);
        }
        assertTrue(available.toString(), available.contains("Step Goal Coaching"));
    }

    @Test
    public void refreshAllStudiesStoresTheEnrolledStudiesAndSchedulesTheirTriggers() throws Exception {
        TriggerRig.signIn();

        push("action", "refreshALLStudies");

        assertNotNull(StudyMemory.getInstance(TriggerRig.app()).getFullStudyById(TriggerRig.WELLBEING));
        assertNotNull(StudyMemory.getInstance(TriggerRig.app()).getFullStudyById(TriggerRig.SLEEP));
        // The alarm lookup checks that the stored studies also had their triggers scheduled.
        TriggerRig.alarm("5e1d00000000000000000005", "fireTrigger"); // the sleep study's exit survey
    }

    @Test
    public void getDeviceLocationLogsTheLastFixForAnActivePassiveTrigger() throws Exception {
        List<Study> studies = TriggerRig.signIn();
        // The passive trigger is active now: it started an hour ago and ends an hour from now,
        // with both times given as TriggerRig.inMillis offsets.
        TriggerOngoing tracking = new TriggerOngoing();
        tracking._id = "passive-location";
        tracking.start = TriggerRig.inMillis(-3600000);
        tracking.end = TriggerRig.inMillis(3600000);
        study(studies, TriggerRig.WELLBEING).passiveTracking = new PassiveTrackingInfo();
        study(studies, TriggerRig.WELLBEING).passiveTracking.triggers = Collections.singletonList(tracking);
        TriggerRig.store(studies);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) TriggerRig.app().getSystemService(Context.LOCATION_SERVICE);
        // The push is expected to read this last known GPS fix; the test supplies no live location
        // updates.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        push("action", "getDeviceLocation");
        // The existing comment gives the reason for the wait: 500 ms of idling lets the background
        // write land before the count.
        TriggerRig.idle(500); // the row is written on a background task

        // offMain runs the count query off the main thread. A count of exactly 1 means this one
        // push logged one point.
        assertEquals(1, (int) TriggerRig.offMain(() ->
                PassiveLocationMemory.getInstance(TriggerRig.app()).getLocationPointsToUploadCount()));
    }
}
