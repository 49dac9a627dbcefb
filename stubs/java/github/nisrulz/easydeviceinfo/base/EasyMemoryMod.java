// Stand-in for EasyDeviceInfo (github.nisrulz:easydeviceinfo-base, not served): reads the real
// values from Android's APIs. Memory and storage sizes in bytes: RAM from ActivityManager,
// internal storage from the data directory, external storage from the primary external directory
// (0 when it is not mounted).
package github.nisrulz.easydeviceinfo.base;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class EasyMemoryMod {

    private final Context context;

    public EasyMemoryMod(Context context) {
        this.context = context;
    }

    public long getTotalRAM() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return 0;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.totalMem;
    }

    public long getAvailableInternalMemorySize() {
        return available(Environment.getDataDirectory());
    }

    public long getTotalInternalMemorySize() {
        return total(Environment.getDataDirectory());
    }

    public long getAvailableExternalMemorySize() {
        return externalMounted() ? available(Environment.getExternalStorageDirectory()) : 0;
    }

    public long getTotalExternalMemorySize() {
        return externalMounted() ? total(Environment.getExternalStorageDirectory()) : 0;
    }

    private static boolean externalMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static long available(File dir) {
        try {
            return new StatFs(dir.getPath()).getAvailableBytes();
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    private static long total(File dir) {
        try {
            return new StatFs(dir.getPath()).getTotalBytes();
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }
}
