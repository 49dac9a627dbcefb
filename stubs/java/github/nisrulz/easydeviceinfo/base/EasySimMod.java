// Stand-in for EasyDeviceInfo (github.nisrulz:easydeviceinfo-base, not served): reads the real
// values from Android's APIs. SIM facts from TelephonyManager.
package github.nisrulz.easydeviceinfo.base;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class EasySimMod {

    private final TelephonyManager telephonyManager;

    public EasySimMod(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** The SIM's country (ISO code, lower case), else the network's; "" when neither is known. */
    public String getCountry() {
        if (telephonyManager == null) {
            return "";
        }
        String iso = telephonyManager.getSimCountryIso();
        if (iso == null || iso.isEmpty()) {
            iso = telephonyManager.getNetworkCountryIso();
        }
        return iso == null ? "" : iso.toLowerCase(Locale.ROOT);
    }

    /** The name of the current network operator; "" when unknown. */
    public String getCarrier() {
        if (telephonyManager == null) {
            return "";
        }
        String name = telephonyManager.getNetworkOperatorName();
        if (name == null || name.isEmpty()) {
            name = telephonyManager.getSimOperatorName();
        }
        return name == null ? "" : name;
    }
}
