/*
 * Creates one ScheduledRunnerService per name, folding the name into the alarm action so each
 * instance gets distinct broadcasts, listener actions and PendingIntents; a null context yields
 * null.
 */
package com.draradex.locationengine.apklib.runner;

import app.location.engine.ServiceProvider;
import app.location.runner.Factory;
import app.location.runner.Pool;

import android.content.Context;

public class ScheduledRunnerServiceFactory implements Factory {
    public ScheduledRunnerServiceFactory(final Context context) {
        this.context = context;
    }

    @Override
    public Pool provide(final ServiceProvider provider, final String name) {
        Pool location = null;
        if (context != null) {
            // ScheduledRunnerService appends its own suffixes, such as _EXACT_ALARM, to this
            // action.
            final String action = "com.draradex.locationengine.apklib.concurrent.DefaultScheduledRunnerServiceFactory.intent.action." + name + "ScheduledRunnerService";
            location = new ScheduledRunnerService(provider, context, action);
        }
        return location;
    }

    final Context context;
}
