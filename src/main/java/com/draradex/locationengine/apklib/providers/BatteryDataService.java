/*
 * Reports the device's charging state in two ways: a one-off read of the sticky battery-changed
 * broadcast, and power-connected and power-disconnected receivers that push changes while started.
 * doStart registers both receivers, each built with a fixed connected flag. doStop and
 * releaseBattery unregister them and clear their back-references so a late broadcast does nothing.
 * releaseBattery also drops the context, after which reads return false and start and stop do
 * nothing.
 */
package com.draradex.locationengine.apklib.providers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import app.location.engine.ServiceProvider;
import app.location.data.BatteryDataSource;

import com.draradex.locationengine.apklib.util.EngineUtils;

import java.util.Map;

public class BatteryDataService extends BatteryDataSource<ServiceProvider> {
    Context context;

    PowerReceiver connectReceiver;
    PowerReceiver disconnectReceiver;

    public BatteryDataService(Context context) {
        this.context = context;
        BatteryManager bm = (BatteryManager)context.getSystemService(Context.BATTERY_SERVICE);
    }

    @Override
    protected boolean readCharging() {
        boolean charging = false;
        Context context = this.context;
        if (context != null) {
            // there is no registered receiver; all we do here is read the current state
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // A null receiver registers nothing and returns the last sticky ACTION_BATTERY_CHANGED
            // intent; a missing status extra yields -1.
            int status = context.registerReceiver(null, ifilter).getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Both CHARGING and FULL give true; any other status, including the -1 default, gives
            // false.
            charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status ==  BatteryManager.BATTERY_STATUS_FULL;
        }
        return charging;
    }

    @Override
    protected void doStart(Map<String, Object> args) {
        Context context = this.context;
        if (context != null) {
            // Each receiver carries the state it reports, so a connect broadcast always dispatches
            // true and a disconnect broadcast false, without reading the intent.
            connectReceiver = new PowerReceiver(this, true);
            context.registerReceiver(connectReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
            disconnectReceiver = new PowerReceiver(this, false);
            context.registerReceiver(disconnectReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        }
    }

    @Override
    protected void doStop(Map<String, Object> args) {
        Context context = this.context;
        if (context != null) {
            PowerReceiver connectReceiver = this.connectReceiver;
            if (connectReceiver != null) {
                // The field is cleared after unregistering, so a repeated doStop finds it null and
                // skips it.
                EngineUtils.unregisterReceiverSafely("DefaultBatteryDataService", context, connectReceiver);
                // With the back-reference cleared, a broadcast still being delivered reaches no
                // service.
                connectReceiver.service = null;
                this.connectReceiver = null;
            }
            PowerReceiver disconnectReceiver = this.disconnectReceiver;
            if (disconnectReceiver != null) {
                EngineUtils.unregisterReceiverSafely("DefaultBatteryDataService", context, disconnectReceiver);
                disconnectReceiver.service = null;
                this.disconnectReceiver = null;
            }
        }
    }

    @Override
    protected void releaseBattery() {
        // Repeats the stop cleanup in disconnect-then-connect order; after a doStop both fields
        // are already null and nothing is unregistered twice.
        PowerReceiver disconnectReceiver = this.disconnectReceiver;
        if (disconnectReceiver != null) {
            Context c = context;
            if (c != null)            c.unregisterReceiver(disconnectReceiver);
            disconnectReceiver.service = null;
            this.disconnectReceiver = null;
        }
        PowerReceiver connectReceiver = this.connectReceiver;
        if (connectReceiver != null) {
            Context c = context;
            if (c != null)            c.unregisterReceiver(connectReceiver);
            connectReceiver.service = null;
            this.connectReceiver = null;
        }
        // Once the context is gone, readCharging returns false and doStart cannot register again.
        context = null;
    }

    static class PowerReceiver extends BroadcastReceiver {
        BatteryDataService service;
        boolean connected;

        PowerReceiver(BatteryDataService service, boolean connected) {
            super();
            this.service = service;
            this.connected = connected;
        }

        public void onReceive(Context context, Intent intent) {
            // Copied to a local so a clear between the null check and the call cannot cause a null
            // dereference.
            BatteryDataService s = service;
            if (s != null)
                s.dispatchState(connected);
        }
    };

}
