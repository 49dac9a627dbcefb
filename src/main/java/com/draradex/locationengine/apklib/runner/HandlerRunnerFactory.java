/*
 * Builds a HandlerRunner bound to Looper.myLooper(), so its tasks run on the thread that calls
 * provide; a null context yields null.
 */
package com.draradex.locationengine.apklib.runner;

import app.location.engine.ServiceProvider;
import app.location.runner.Factory;
import app.location.runner.Pool;

import android.content.Context;
import android.os.Looper;

public class HandlerRunnerFactory implements Factory<Pool> {
    public HandlerRunnerFactory(final Context context) {
        this.context = context;
    }

    @Override
    public Pool provide(final ServiceProvider provider, final String name) {
        Pool location = null;
        if (context != null) {
            location = new HandlerRunner(provider, context, Looper.myLooper(), name);
        }
        return location;
    }

    final Context context;
}
