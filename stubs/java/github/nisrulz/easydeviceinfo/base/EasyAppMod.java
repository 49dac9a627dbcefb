// Stand-in for EasyDeviceInfo (github.nisrulz:easydeviceinfo-base, not served): reads the real
// values from Android's APIs. App facts: whether a permission is granted.
package github.nisrulz.easydeviceinfo.base;

import android.content.Context;
import android.content.pm.PackageManager;

public class EasyAppMod {

    private final Context context;

    public EasyAppMod(Context context) {
        this.context = context;
    }

    public boolean isPermissionGranted(String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
