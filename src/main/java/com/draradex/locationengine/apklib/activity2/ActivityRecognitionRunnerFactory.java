/*
 * Hands out HandlerRunner pools for two recognized names, each on its own newly started
 * HandlerThread so their tasks run off the caller's thread; any other name, or a null context,
 * yields null.
 */
package com.draradex.locationengine.apklib.activity2;

import app.location.engine.ServiceProvider;
import app.location.runner.Factory;
import app.location.runner.Pool;

import android.content.Context;
import android.os.HandlerThread;

import com.draradex.locationengine.apklib.runner.HandlerRunner;

public class ActivityRecognitionRunnerFactory implements Factory<Pool> {
    public ActivityRecognitionRunnerFactory(Context context) {
        this.context = context;
    }

    @Override
    public Pool provide(ServiceProvider serviceProvider, String name) {
        if (context != null) {
            if ("ActivityRecognitionHandler".equals(name)) {
                // The millisecond suffix gives each created thread a distinct name, and every
                // matching call starts a new thread.
                HandlerThread handlerThread = new HandlerThread("activityRecognitionHandlerThread" + System.currentTimeMillis());
                // The thread must be started before getLooper, which returns null for a thread
                // that is not alive.
                handlerThread.start();
                return new HandlerRunner(serviceProvider, context, handlerThread.getLooper(), name);
            }
            else if ("activityDataUpdateNowThreadPool".equals(name)) {
                HandlerThread handlerThread = new HandlerThread("activityDataUpdateNowThreadPoolThread" + System.currentTimeMillis());
                handlerThread.start();
                return new HandlerRunner(serviceProvider, context, handlerThread.getLooper(), name);
            }
        }
        return null;
    }

    final Context context;
}
