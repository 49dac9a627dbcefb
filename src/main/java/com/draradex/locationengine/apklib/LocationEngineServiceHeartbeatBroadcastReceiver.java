package com.draradex.locationengine.apklib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A simple heartbeat {@link android.content.BroadcastReceiver}, which starts the {@link LocationEngineService}
 * at most once every five minutes.
 */
public class LocationEngineServiceHeartbeatBroadcastReceiver extends BroadcastReceiver
{
    // just a simple rate control
    static long lastHeartbeat = 0;


    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The action is read but never decides anything; every broadcast is throttled the same
        // way.
        String action = intent.getAction();

        long now = System.currentTimeMillis();
        final int mins = 5;

        // if more than 5 mins between start events
        if (now - lastHeartbeat >= mins * 60 * 1000)
        {
            lastHeartbeat = now;
            
            // start the service
            LocationEngineService.launchWithProcessKilled(context, true);
        }
    }
}
