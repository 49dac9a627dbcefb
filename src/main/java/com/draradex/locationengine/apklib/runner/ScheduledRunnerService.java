/*
 * Runs tasks after a delay by arming AlarmManager alarms and running a queued task when one fires.
 * submitDelayed queues a ScheduledTask, cancels every alarm and re-arms at now plus delay through
 * a broadcast PendingIntent and, on API 26 and up, an allow-while-idle broadcast and two
 * OnAlarmListener slots. Whichever fires first reaches runDue, which cancels the rest and runs the
 * first due task under a wake lock named by the firing action. release ignores its token and
 * settles every pending task at once, and dispose cancels alarms first, while the manager and
 * intents it reads are still set.
 */
package com.draradex.locationengine.apklib.runner;

import app.location.data.WakeLockDataService;
import app.location.engine.ServiceProvider;
import app.location.runner.DelayedExecutor;
import app.location.runner.PoolRunnable;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.draradex.locationengine.apklib.util.EngineUtils;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ScheduledRunnerService implements DelayedExecutor {
    @Override
    public void dispose() {
        cancelAlarms();
        exactListener = null;
        exactIdleListener = null;
        if (receiver != null) {
            if (context != null) {
                context.unregisterReceiver(receiver);
            }
            // Detached so a broadcast already in delivery finds no owner and does nothing.
            receiver.owner = null;
            receiver = null;
        }
        alarmIntent = null;
        idleAlarmIntent = null;
        if (pendingTasks != null) {
            pendingTasks.clear();
            pendingTasks = null;
        }
        tracker = null;
        context = null;
        alarmManager = null;
    }

    @Override
    public Object submitDelayed(final Runnable task, final long delay) {
        Queue<ScheduledTask> localPendingTasks = pendingTasks;
        AlarmManager localAlarmManager = alarmManager;
        PendingIntent pendingIntent = alarmIntent;
        // After dispose these are null and nothing is queued; the method returns null in every
        // case, so callers get no token.
        if (localPendingTasks != null && localAlarmManager != null && pendingIntent != null) {
            final ScheduledTask scheduledTask = new ScheduledTask();
            scheduledTask.task = task;
            localPendingTasks.add(scheduledTask);

            localAlarmManager = alarmManager;
            pendingIntent = alarmIntent;

            if (localAlarmManager != null && pendingIntent != null) {
                // Clearing every channel first leaves only the alarms set below, all for this
                // task's time; submit passes 0, which arms them for now.
                cancelAlarms();

                final long executionTime = SystemClock.elapsedRealtime() + delay;
                if (Build.VERSION.SDK_INT >= 19) {
                    localAlarmManager.setExact(2, executionTime, pendingIntent);

                    if (Build.VERSION.SDK_INT >= 26) {
                        pendingIntent = idleAlarmIntent;
                        if (pendingIntent != null) {
                            // The allow-while-idle variant can fire during doze, where plain
                            // setExact alarms may be held back.
                            localAlarmManager.setExactAndAllowWhileIdle(2, executionTime, pendingIntent);
                        }
                    }

                    if (Build.VERSION.SDK_INT >= 26) {
                        AlarmSlot slot = exactListener;
                        if (slot != null) {
                            // With a null handler, onAlarm runs on the main thread; slot state 1
                            // marks the listener armed so cancelAlarms cancels only armed ones.
                            localAlarmManager.setExact(2, executionTime, slot.action, slot.listener, null);
                            slot.state = 1;
                        }
                        slot = exactIdleListener;
                        if (slot != null) {
                            localAlarmManager.setExact(2, executionTime, slot.action, slot.listener, null);
                            slot.state = 1;
                        }
                    }
                }
                else {
                    // Below API 19, set already fires at the exact time.
                    localAlarmManager.set(2, executionTime, pendingIntent);
                }
            }
        }
        return null;
    }

    @Override
    public Object submit(final Runnable task) {
        submitDelayed(task, 0);
        return null;
    }

    @Override
    public void release(final Object token) {
        Queue<ScheduledTask> localPendingTasks = pendingTasks;
        if (localPendingTasks != null) {
            cancelAlarms();
            synchronized (localPendingTasks) {
                for (final Iterator<ScheduledTask> iterator = localPendingTasks.iterator(); iterator.hasNext();) {
                    final ScheduledTask scheduledTask = iterator.next();
                    // Due tasks are set to state 1, which makes isDue false from then on, so
                    // runDue later drops them unrun; tasks not due, such as inactive
                    // PoolRunnables, are removed now.
                    final boolean due = isDue(scheduledTask);
                    if (due) {
                        scheduledTask.state = 1;
                    }
                    else {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Cancels every channel submitDelayed may arm; listener slots are cancelled only when marked
     * armed, and are reset to 0.
     */
    void cancelAlarms() {
        AlarmManager localAlarmManager = alarmManager;
        if (localAlarmManager != null) {
            PendingIntent pendingIntent = alarmIntent;
            if (pendingIntent != null) {
                localAlarmManager.cancel(pendingIntent);
            }

            if (Build.VERSION.SDK_INT >= 26) {
                pendingIntent = idleAlarmIntent;
                if (pendingIntent != null) {
                    localAlarmManager.cancel(pendingIntent);
                }
            }

            if (Build.VERSION.SDK_INT >= 26) {
                AlarmSlot slot = exactListener;
                if (slot != null && slot.state == 1) {
                    localAlarmManager.cancel(slot.listener);
                    slot.state = 0;
                }
                slot = exactIdleListener;
                if (slot != null && slot.state == 1) {
                    localAlarmManager.cancel(slot.listener);
                    slot.state = 0;
                }
            }
        }
    }

    /**
     * A task is due while its state is 0 and it is either a plain Runnable or a PoolRunnable
     * reporting isActive; a state-1 task or an inactive PoolRunnable is not.
     */
    boolean isDue(final ScheduledTask task) {
        boolean due = false;
        if (task.state == 0) {
            final Runnable runnable = task.task;
            if (runnable instanceof PoolRunnable == false || ((PoolRunnable)runnable).isActive()) {
                due = true;
            }
        }
        return due;
    }

    void runDue(final String action) {
        Queue<ScheduledTask> localPendingTasks = pendingTasks;
        WakeLockDataService localTracker = tracker;

        if (localPendingTasks != null && localTracker != null) {
            // An empty queue returns before the wake lock is taken.
            if (localPendingTasks.size() == 0) {
                return;
            }
            // action comes from the firing alarm, so each channel holds its own wake lock name,
            // and the release in finally covers a throwing task.
            localTracker.acquire(action);

            try {

                // cancel pending alarms before running due tasks
                cancelAlarms();

                synchronized (localPendingTasks) {
                    int count = 0;
                    // run only the first due task; tasks that are not due are dropped
                    for (final Iterator<ScheduledTask> iterator = localPendingTasks.iterator(); iterator.hasNext();) {
                        final ScheduledTask scheduledTask = iterator.next();
                        final boolean due = isDue(scheduledTask);
                        // Example: a queue of an inactive PoolRunnable A, then B and C, drops A,
                        // runs and removes B, and leaves C, since count is 1 by then.
                        if (due == false || count == 0) {
                            if (due) {
                                scheduledTask.task.run();
                                ++count;
                            }
                            iterator.remove();
                        }
                    }
                }

                localPendingTasks.size();
            }
            finally {
                localTracker.release(action);
            }
        }
    }

    /**
     * On API 26 and up, builds two listener slots whose onAlarm marks the slot unarmed, because a
     * fired alarm is no longer pending, and then calls runDue with the slot's action as the wake
     * lock name; below 26 both stay null.
     */
    void registerAlarms(final String alarmAction) {
        if (Build.VERSION.SDK_INT >= 26) {
            final AlarmSlot slot = new AlarmSlot();
            slot.action = alarmAction + "_EXACT_LISTENER";
            slot.listener = new AlarmManager.OnAlarmListener() {
                @Override
                public void onAlarm() {
                    AlarmSlot slot = exactListener;
                    if (slot != null) {
                        slot.state = 0;
                        runDue(slot.action);
                    }
                }
            };
            exactListener = slot;
            final AlarmSlot idle_slot = new AlarmSlot();
            idle_slot.action = alarmAction + "_EXACT_AND_ALLOW_WHILE_IDLE_LISTENER";
            idle_slot.listener = new AlarmManager.OnAlarmListener() {
                @Override
                public void onAlarm() {
                    AlarmSlot slot = exactIdleListener;
                    if (slot != null) {
                        slot.state = 0;
                        runDue(slot.action);
                    }
                }
            };
            exactIdleListener = idle_slot;
        }
    }

    /**
     * Derives the alarm actions from alarmAction, builds a package-targeted PendingIntent for each
     * with its name's hash code as request code, and registers one AlarmReceiver for both, not
     * exported on API 33 and up.
     */
    void registerReceiver(final String alarmAction) {
        final IntentFilter receiverFilter = new IntentFilter();
        final String alarmName = alarmAction + "_EXACT_ALARM";
        receiverFilter.addAction(alarmName);
        alarmIntent = PendingIntent.getBroadcast(context, alarmName.hashCode(), new Intent(alarmName).setPackage(context.getPackageName()), EngineUtils.withPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT, false));

        if (Build.VERSION.SDK_INT >= 26) {
            final String idleAlarmName = alarmAction + "_EXACT_AND_ALLOW_WHILE_IDLE_ALARM";
            receiverFilter.addAction(idleAlarmName);
            idleAlarmIntent = PendingIntent.getBroadcast(context, idleAlarmName.hashCode(), new Intent(idleAlarmName).setPackage(context.getPackageName()), EngineUtils.withPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT, false));
        }
        receiver = new AlarmReceiver(this);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, receiverFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            context.registerReceiver(receiver, receiverFilter);
        }
    }

    public ScheduledRunnerService(final ServiceProvider provider, final Context context, final String alarmAction) {
        this.context = context;
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        tracker = provider.getWakeLockDataService();
        // context is assigned first because registerReceiver uses it to build the intents and
        // register the receiver.
        registerReceiver(alarmAction);
        registerAlarms(alarmAction);
    }

    /**
     * state 0 is pending and 1 is settled by release.
     */
    static class ScheduledTask {
        int state;
        Runnable task;
    }

    /**
     * action names the slot for runDue's wake lock, and state 1 means its listener is armed.
     */
    static class AlarmSlot {
        String action;
        AlarmManager.OnAlarmListener listener;
        int state;
    }

    static class AlarmReceiver extends BroadcastReceiver {
        ScheduledRunnerService owner;

        AlarmReceiver(final ScheduledRunnerService owner) {
            this.owner = owner;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // An empty action is ignored; any other is passed to runDue as the wake lock name.
            if (owner != null && TextUtils.isEmpty(action) == false) {
                owner.runDue(action);
            }
        }
    }

    Context context;
    AlarmManager alarmManager;
    AlarmReceiver receiver;
    PendingIntent alarmIntent, idleAlarmIntent;
    AlarmSlot exactListener, exactIdleListener;
    /**
     * Tasks in submit order; runDue and release walk it under its own lock.
     */
    Queue<ScheduledTask> pendingTasks = new ConcurrentLinkedQueue<ScheduledTask>();
    WakeLockDataService tracker;
}
