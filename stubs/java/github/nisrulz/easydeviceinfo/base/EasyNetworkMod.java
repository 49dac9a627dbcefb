// Stand-in for EasyDeviceInfo (github.nisrulz:easydeviceinfo-base, not served): reads the real
// values from Android's APIs. Network facts from WifiManager and ConnectivityManager.
package github.nisrulz.easydeviceinfo.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class EasyNetworkMod {

    /** Network type codes of getNetworkType. */
    static final int NETWORK_TYPE_UNKNOWN = 0;
    static final int NETWORK_TYPE_WIFI_WIFIMAX = 1;
    static final int NETWORK_TYPE_OTHER = 2;
    static final int NETWORK_TYPE_2G = 3;
    static final int NETWORK_TYPE_3G = 4;
    static final int NETWORK_TYPE_4G = 5;
    static final int NETWORK_TYPE_CELLULAR_UNKNOWN = 6;

    private final Context context;

    public EasyNetworkMod(Context context) {
        this.context = context;
    }

    public boolean isWifiEnabled() {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            return wm != null && wm.isWifiEnabled();
        } catch (SecurityException e) {
            return false;
        }
    }

    private NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            return cm != null ? cm.getActiveNetworkInfo() : null;
        } catch (SecurityException e) {
            return null;
        }
    }

    public boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * The connected network's kind: 0 none/unknown, 1 Wi-Fi or WiMAX, 2 another kind (ethernet,
     * bluetooth...), 3 cellular 2G, 4 cellular 3G, 5 cellular 4G, 6 cellular of another generation.
     */
    public int getNetworkType() {
        NetworkInfo info = activeNetwork();
        if (info == null || !info.isConnected()) {
            return NETWORK_TYPE_UNKNOWN;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_WIMAX:
                return NETWORK_TYPE_WIFI_WIFIMAX;
            case ConnectivityManager.TYPE_MOBILE:
                break;
            default:
                return NETWORK_TYPE_OTHER;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NETWORK_TYPE_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NETWORK_TYPE_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return NETWORK_TYPE_4G;
            default:
                return NETWORK_TYPE_CELLULAR_UNKNOWN;
        }
    }
}
