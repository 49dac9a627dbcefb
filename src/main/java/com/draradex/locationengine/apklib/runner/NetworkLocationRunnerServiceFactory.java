/*
 * Creates one NetworkLocationRunnerService per name, with the name embedded in its broadcast
 * action so each instance has its own receiver and PendingIntent; a null context yields null.
 */
package com.draradex.locationengine.apklib.runner;

import app.location.engine.ServiceProvider;
import app.location.runner.Factory;
import app.location.runner.Pool;

import android.content.Context;

public class NetworkLocationRunnerServiceFactory implements Factory {
    public NetworkLocationRunnerServiceFactory(final Context context) {
        this.context = context;
    }

    @Override
    public Pool provide(final ServiceProvider provider, final String name) {
        Pool location = null;
        if (context != null) {
            // Example: name "sync" gives an action ending in
            // "intent.action.syncNetworkLocationRunnerService".
            final String action = "com.draradex.locationengine.apklib.concurrent.DefaultNetworkLocationRunnerServiceFactory.intent.action." + name + "NetworkLocationRunnerService";
            location = new NetworkLocationRunnerService(provider, context, action);
        }
        return location;
    }

    final Context context;
}
