// Stand-in for EasyDeviceInfo (github.nisrulz:easydeviceinfo-base, not served): reads the real
// values from Android's APIs. Configuration facts: whether this runs on an emulator, judged from
// the build's fingerprint, model, product and hardware names.
package github.nisrulz.easydeviceinfo.base;

import android.content.Context;
import android.os.Build;

public class EasyConfigMod {

    public EasyConfigMod(Context context) {
    }

    public boolean isRunningOnEmulator() {
        String fingerprint = String.valueOf(Build.FINGERPRINT);
        String model = String.valueOf(Build.MODEL);
        String product = String.valueOf(Build.PRODUCT);
        String hardware = String.valueOf(Build.HARDWARE);
        return fingerprint.startsWith("generic")
                || fingerprint.startsWith("unknown")
                || fingerprint.contains("emulator")
                || model.contains("google_sdk")
                || model.contains("Emulator")
                || model.contains("Android SDK built for")
                || String.valueOf(Build.MANUFACTURER).contains("Genymotion")
                || (String.valueOf(Build.BRAND).startsWith("generic") && String.valueOf(Build.DEVICE).startsWith("generic"))
                || product.equals("google_sdk")
                || product.startsWith("sdk_gphone")
                || product.startsWith("sdk")
                || hardware.equals("goldfish")
                || hardware.equals("ranchu");
    }
}
