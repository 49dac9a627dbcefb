// Stand-in for EasyDeviceInfo (github.nisrulz:easydeviceinfo-base, not served): reads the real
// values from Android's APIs. Battery facts from the sticky ACTION_BATTERY_CHANGED broadcast,
// or BatteryManager when there is none.
package github.nisrulz.easydeviceinfo.base;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class EasyBatteryMod {

    private final Context context;

    public EasyBatteryMod(Context context) {
        this.context = context;
    }

    private Intent batteryStatus() {
        try {
            return context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Charge level, 0-100. */
    public int getBatteryPercentage() {
        Intent status = batteryStatus();
        if (status != null) {
            int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level >= 0 && scale > 0) {
                return Math.round(level * 100f / scale);
            }
        }
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        if (bm != null) {
            int capacity = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            if (capacity >= 0 && capacity <= 100) {
                return capacity;
            }
        }
        return 0;
    }

    /** Whether the battery is charging or full (on power). */
    public boolean isDeviceCharging() {
        Intent status = batteryStatus();
        if (status != null && status.hasExtra(BatteryManager.EXTRA_STATUS)) {
            int s = status.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            return s == BatteryManager.BATTERY_STATUS_CHARGING || s == BatteryManager.BATTERY_STATUS_FULL;
        }
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        return bm != null && bm.isCharging();
    }
}
