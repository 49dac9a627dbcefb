/*
 * Prepares the app under Robolectric for the trigger tests and then follows a trigger from its
 * stored study to the survey screen. A test calls setUp first, because it readies AppDriver and
 * AppStart and grants the permissions on the one shared Robolectric application that every static
 * helper here reads. It then calls signIn to make and enroll a participant, keepOnly to trim the
 * served studies, and store followed by updateTriggers to save them and schedule alarms. Next come
 * alarm and fire to send a scheduled PendingIntent, and notification or awaitNotification followed
 * by tap to follow the result to SurveyActivity. All waiting is in real time, through Thread.sleep
 * and AppStart.idle, and every wait has a fixed deadline.
 */
package com.renraria.android3.triggers;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;


import com.renraria.android3.AppStart;
import com.renraria.android3.RenraRiaRestService;
import com.renraria.android3.RenraRiaRestServiceProvider;
import com.renraria.android3.login.AppDriver;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.service.objects.downstream.survey.Survey;
import com.renraria.android3.service.objects.upstream.CreatePin;
import com.renraria.android3.service.objects.upstream.EnrollStudy;
import com.renraria.android3.survey.screens.SurveyActivity;
import com.renraria.android3.utilities.StudyMemory;
import com.renraria.android3.utilities.UserController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/**
 * Test helper for the trigger jobs: a participant signed in, enrolled in the two seeded studies
 * that carry triggers, the studies stored as the app stores them, and the work, alarms and
 * notifications that follow. Robolectric's clock shadows don't reach System.currentTimeMillis or
 * Calendar in the app's classes, so a test moves a trigger's times a few seconds ahead of the real
 * clock and waits them out before firing its alarm.
 */
final class TriggerRig {
    /**
     * The two studies signIn enrolls the participant in; TriggerRulesTest also uses WELLBEING as
     * the owning study of the triggers it builds by hand.
     */
    static final String WELLBEING = "5e1a00000000000000000001";
    static final String SLEEP = "5e1a00000000000000000002";

    private TriggerRig() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * AppDriver and AppStart are set up before the grants; the grants go onto the shadow
     * application, so the app's permission checks answer granted for exactly these four.
     */
    static void setUp() throws Exception {
        AppDriver.setUp();
        AppStart.runWorkInThisProcess();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * A fresh participant signed in on the device (with a PIN), enrolled in both trigger studies;
     * returns the studies as served.
     */
    static List<Study> signIn() throws Exception {
        // The same token from logInBefore authorises the PIN, both enrollments and the final study
        // fetch, and the device id comes from UserController, so enrollment and fetch refer to the
        // same device.
        RenraRiaRestService api = RenraRiaRestServiceProvider.getRestService();
        String token = AppDriver.logInBefore(AppDriver.newEmail(), "Analytical1");
        CreatePin pin = new CreatePin();
        pin.PIN = "1234";
        pin.password = "Analytical1";
        // The response is not checked here, so a refused PIN only shows up later as a failing test
        // step.
        api.createPIN(token, pin).execute();
        UserController users = UserController.getInstance(app());
        // Enrolls in both studies in this order; each call sends confirm set to true.
        for (String study : new String[]{WELLBEING, SLEEP}) {
            EnrollStudy enroll = new EnrollStudy();
            enroll.confirm = true;
            api.enrollStudy(token, users.getDeviceId(), "0", study, enroll).execute();
        }
        // The studies are returned as served, so keepOnly and store can change them before the app
        // sees them.
        return api.getStudies(users.getDeviceId(), token, "Android", "4.10.3", "0").execute().body();
    }

    /** Keeps only the named triggers in the studies (the rest would join the grouped notification). */
    static Trigger keepOnly(List<Study> studies, String... triggerIds) {
        // Changes the served objects in place by dropping every trigger whose _id is not listed.
        // It returns the first remaining trigger of the last survey block that still has one, or
        // null when nothing matched. For example, with ids {a}, blocks [a,b] and [c] become [a]
        // and [], and the result is a.
        Trigger kept = null;
        for (Study study : studies) {
            for (Survey survey : study.blocks) {
                survey.triggers.removeIf(t -> !Arrays.asList(triggerIds).contains(t._id));
                if (!survey.triggers.isEmpty()) {
                    kept = survey.triggers.get(0);
                }
            }
            // Time-use surveys may be absent, so they are filtered only when present, and their
            // remaining triggers are never returned; blocks, by contrast, are read without a null
            // check.
            if (study.timeUseSurveys != null) {
                for (com.renraria.android3.service.objects.downstream.survey.TimeUseSurvey survey : study.timeUseSurveys) {
                    survey.triggers.removeIf(t -> !Arrays.asList(triggerIds).contains(t._id));
                }
            }
        }
        return kept;
    }

    /** As after a restart of the app: the stored studies and triggers are read back from storage. */
    static void restart() throws Exception {
        // Clearing each class's static singletonInstance makes the next getInstance build a new
        // object that reads storage again; renaming either class or that field makes this throw
        // ClassNotFoundException or NoSuchFieldException.
        for (String name : new String[]{"StudyMemory", "TriggerMemory"}) {
            java.lang.reflect.Field f = Class.forName("com.renraria.android3.utilities." + name).getDeclaredField("singletonInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Stores the studies as My Studies does. */
    static void store(List<Study> studies) {
        // Goes through StudyMemory, so updateTriggers and the restarted memories see these studies
        // as the app's own.
        StudyMemory.getInstance(app()).updateLocalMyStudies(studies, app());
    }

    /** A local date string, as the server sends them, this many milliseconds from now. */
    static String inMillis(long millis) {
        // Uses Joda's default time zone and leaves out the milliseconds, so the result is cut to
        // the second: now 12:00:00.700 plus 1500 ms gives "…T12:00:02". Tests compare against ts()
        // of this string for that reason.
        return new org.joda.time.DateTime(System.currentTimeMillis() + millis).toString("yyyy-MM-dd'T'HH:mm:ss");
    }

    /** Runs the trigger schedule update as the app's receivers request it, and what follows it. */
    static void updateTriggers() {
        AppStart.updateTriggers();
    }

    static void settle() {
        AppStart.settle();
    }

    static void idle(long sleepMillis) {
        AppStart.idle(sleepMillis);
    }

    static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        // Holds every alarm on the shadow AlarmManager, including ones not set for triggers, which
        // carry no triggerIdKey extra.
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** The alarm set for this trigger and action (fireTrigger, remindTrigger, ...). */
    static ShadowAlarmManager.ScheduledAlarm alarm(String triggerId, String action) {
        // An alarm matches only when both the intent action and its "triggerIdKey" extra equal the
        // given values.
        return alarm(i -> action.equals(i.getAction()) && triggerId.equals(i.getStringExtra("triggerIdKey")),
                action + " of " + triggerId);
    }

    /**
     * Returns the first match in the order the shadow lists the alarms, and fails the test, naming
     * what, when none matches.
     */
    static ShadowAlarmManager.ScheduledAlarm alarm(Predicate<Intent> which, String what) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms()) {
            Intent intent = shadowOf(a.operation).getSavedIntent();
            if (which.test(intent)) {
                return a;
            }
        }
        throw new AssertionError("no alarm for " + what);
    }

    /** Waits until the alarm is due, then lets AlarmManager send it, and the work it starts run. */
    static void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // The delay is measured against the real clock because the app's times come from it.
        // Anything 30 s or more away fails instead of sleeping; an alarm already due (wait of zero
        // or less) is sent at once; otherwise a 50 ms margin past the due time is added.
        long wait = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue("alarm is " + wait + " ms away", wait < 30000);
        if (wait > 0) {
            Thread.sleep(wait + 50);
        }
        // Sends the PendingIntent directly, so the shadow AlarmManager's own schedule is left as
        // it was.
        alarm.operation.send();
        settle();
    }

    /** The grouped trigger notification (id 1), or null. */
    static Notification notification() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Always id 1, the grouped trigger notification; any other id is not seen here.
        return shadowOf(nm).getNotification(1);
    }

    /** The trigger notification once its broadcast has been handled (a few seconds at most). */
    static Notification awaitNotification() {
        // Polls every 50 ms for up to 5 s and returns null rather than failing, so tap's
        // assertNotNull reports the missing notification.
        long end = System.currentTimeMillis() + 5000;
        while (notification() == null && System.currentTimeMillis() < end) {
            idle(50);
        }
        return notification();
    }

    static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /** Taps the notification: its activity starts, then the screens it opens, to the survey. */
    static SurveyActivity tap(Notification n) {
        // The content intent's saved intent is opened as an activity, and follow then opens each
        // screen it starts until a SurveyActivity is shown.
        assertNotNull("no trigger notification", n);
        Activity screen = follow(open(shadowOf(n.contentIntent).getSavedIntent()), SurveyActivity.class);
        assertTrue("the tap ended on " + screen, screen instanceof SurveyActivity);
        return (SurveyActivity) screen;
    }

    /** Opens the app's screens as each one starts the next, until one of the given kind is on. */
    static Activity follow(Activity screen, Class<? extends Activity> until) {
        // Polls every 30 ms for up to 20 s. getNextStartedActivity takes each started intent off
        // the queue, so intents for classes outside com.renraria.android3 are dropped unopened.
        // When the deadline passes, the last screen is returned whatever its kind, so callers must
        // check it, as tap does.
        long end = System.currentTimeMillis() + 20000;
        while (!until.isInstance(screen) && System.currentTimeMillis() < end) {
            idle(30);
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().startsWith("com.renraria.android3.")) {
                screen = open(next);
            }
        }
        settle(); // the work the screens started on the way, before the test goes on
        return screen;
    }

    static Activity open(Intent intent) {
        return AppStart.open(intent);
    }

    static <T> T offMain(java.util.concurrent.Callable<T> query) throws Exception {
        return AppStart.offMain(query);
    }
}
