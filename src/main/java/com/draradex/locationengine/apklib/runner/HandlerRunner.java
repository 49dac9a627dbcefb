/*
 * Runs Runnables on a given Looper's thread through a Handler, holding a named wake lock from the
 * WakeLockDataService for each task from submit until it runs or is withdrawn. submit acquires the
 * lock, raises a per-id count in queued and sends a message whose id is the runnable's hash code;
 * handleMessage lowers the count, runs the task and releases the lock; release withdraws the
 * still-queued messages for an id and releases once for each. Fields are copied to locals before
 * use so the null checks and the calls see the same values if dispose clears them meanwhile.
 */
package com.draradex.locationengine.apklib.runner;

import app.location.data.WakeLockDataService;
import app.location.engine.ServiceProvider;
import app.location.runner.Pool;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseIntArray;

public class HandlerRunner implements Pool {
    @Override
    public void dispose() {
        name = null;
        RunnableHandler localHandler = handler;
        if (localHandler != null) {
            localHandler.removeCallbacksAndMessages(null);
            localHandler.owner = null;
            handler = null;
        }
        tracker = null;
    }

    @Override
    public Object submit(final Runnable runnable) {
        WakeLockDataService localTracker = tracker;
        String localName = name;
        Handler localHandler = handler;

        // After dispose at least one of these is null, so nothing is queued and null is returned
        // instead of a token.
        if (localTracker != null && localName != null && localHandler != null) {
            localTracker.acquire(localName);
            Message message = Message.obtain();
            // Submitting the same runnable twice gives both messages one id, so queued holds 2 for
            // it and the boxed id is the shared token.
            message.what = runnable.hashCode();
            message.obj = runnable;
            // Counting and sending under the same lock as release's check-and-remove keeps the
            // count matched to the messages actually queued.
            synchronized (queued) {
                queued.put(message.what, queued.get(message.what) + 1);
                localHandler.sendMessage(message);
            }
            return message.what;
        }
        return null;
    }

    @Override
    public void release(final Object token) {
        Handler localHandler = handler;
        WakeLockDataService localTracker = tracker;
        String localName = name;
        if (localHandler != null && localTracker != null && localName != null) {
            // A task that already ran was released by handleMessage, so only the withdrawn ones
            // are, once for each message still queued.
            int withdrawn = 0;
            try {
                // Unboxing throws for a null or non-Integer token before anything is counted, so
                // the finally block then releases nothing.
                int messageWhat = (Integer)token;
                synchronized (queued) {
                    // Example: one runnable submitted three times, with one already run, leaves a
                    // count of 2 and two messages, so two wake lock releases follow.
                    withdrawn = localHandler.hasMessages(messageWhat) ? queued.get(messageWhat) : 0;
                    queued.delete(messageWhat);
                    localHandler.removeMessages(messageWhat);
                }
            }
            finally {
                for (; withdrawn > 0; withdrawn--) {
                    localTracker.release(localName);
                }
            }
        }
    }

    public HandlerRunner(final ServiceProvider provider, final Context context, final Looper looper, final String name) {
        this.name = name;
        handler = new RunnableHandler(this, looper);
        tracker = provider.getWakeLockDataService();
    }

    static class RunnableHandler extends Handler {
        RunnableHandler(final HandlerRunner owner, final Looper looper) {
            super(looper);
            this.owner = owner;
        }

        @Override
        public void handleMessage(final Message message) {
            final HandlerRunner localOwner = owner;
            final WakeLockDataService localTracker = localOwner != null ? localOwner.tracker : null;
            final String localName = localOwner != null ? localOwner.name : null;
            // Owner is null after dispose, so a message still delivered then runs nothing.
            if (localOwner != null && localTracker != null && localName != null) {
                synchronized (localOwner.queued) {
                    // SparseIntArray.get returns 0 for a missing id, and deleting at zero keeps
                    // ids with no queued messages out of the map.
                    int left = localOwner.queued.get(message.what) - 1;
                    if (left > 0) {
                        localOwner.queued.put(message.what, left);
                    }
                    else {
                        localOwner.queued.delete(message.what);
                    }
                }
                try {
                    final Runnable runnable = (Runnable)message.obj;
                    runnable.run();
                }
                finally {
                    localTracker.release(localName);
                }
            }
        }

        HandlerRunner owner;
    }

    RunnableHandler handler;
    /** Messages submitted and not yet run or withdrawn, by message id. */
    final SparseIntArray queued = new SparseIntArray();
    WakeLockDataService tracker;
    String name;
}
