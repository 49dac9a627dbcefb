/*
 * Handles trigger alarm broadcasts. An intent that carries an action and whose trigger is still
 * known to TriggerMemory queues a TriggerAdminService job that rebuilds the trigger schedule. A
 * reminder intent is also re-broadcast, in order and only within this app's package, with its
 * study and trigger ids.
 */
package com.renraria.android3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.renraria.android3.utilities.TriggerMemory;

/**
 * Receives trigger broadcasts, schedules an update of the trigger schedule and
 * forwards reminder actions as an ordered broadcast.
 */
public class TriggerActionReceiver extends BroadcastReceiver {
    private static final String TAG = "TriggerActionReceiver";

    public static final String FIRE_TRIGGER = "fireTrigger";
    public static final String REMIND_TRIGGER = "remindTrigger";
    public static final String EXPIRE_TRIGGER = "expireTrigger";
    public static final String END_TRIGGER    = "endTrigger";

    public static final String REQUEST_CODE = "requestCode";
    public static final String TRIGGER_ID = "triggerIdKey";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        final String triggerId = intent.getStringExtra(TRIGGER_ID);
        // Defaults to 0 when the intent carries no request code; the value is only logged.
        final int requestCode = intent.getIntExtra(REQUEST_CODE, 0);

        Log.d(TAG, "I GOT A NOTIFICATION!!! " + action + " trigger " + triggerId + " requestCode: " + requestCode);

        final TriggerMemory triggerMemory = TriggerMemory.getInstance(context);

        // ignore intents for triggers that no longer exist
        if (triggerMemory.getTriggerById(triggerId) == null || action == null)
            return;

        // reschedule the triggers to reflect current data
        final WorkManager workManager = WorkManager.getInstance(context);
        final Data.Builder data = new Data.Builder();
        data.putString("action", "updateTriggerSchedule");
        final OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(TriggerAdminService.class).setInputData(data.build()).build();
        // Unique work named update_triggers with REPLACE means a burst of broadcasts leaves one
        // pending reschedule instead of stacking duplicates.
        workManager.beginUniqueWork("update_triggers", ExistingWorkPolicy.REPLACE, work).enqueue();

        if(action.equals(REMIND_TRIGGER)) { // notify that this trigger is reminding
            // setAction replaces the action given here, so listeners must match
            // MW_notifyTriggerReminding.
            final Intent i = new Intent("MW_notifyTriggerAction");
            i.setAction("MW_notifyTriggerReminding");
            i.setPackage(RenraRiaApplication.PACKAGE_NAME); // restrict the broadcast to this app

            // Copied from the incoming intent unchanged, so it is null if the sender set no study
            // id.
            i.putExtra("MW_StudyIdKey", intent.getStringExtra("MW_StudyIdKey"));
            i.putExtra("MW_TriggerIdKey", triggerId);
            // Ordered delivery with no required permission: receivers get it one at a time and can
            // stop it.
            context.sendOrderedBroadcast(i, null);
        }
    }
}
