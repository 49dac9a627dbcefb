// Stand-in for EasyDeviceInfo (github.nisrulz:easydeviceinfo-base, not served): reads the real
// values from Android's APIs. Device facts from android.os.Build.
package github.nisrulz.easydeviceinfo.base;

import android.content.Context;
import android.os.Build;

public class EasyDeviceMod {

    public EasyDeviceMod(Context context) {
    }

    /** The device (industrial design) name, Build.DEVICE. */
    public String getDevice() {
        return Build.DEVICE;
    }

    /** The user-visible Android version, Build.VERSION.RELEASE. */
    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }
}
