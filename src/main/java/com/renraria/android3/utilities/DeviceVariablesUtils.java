/*
 * Static checks of device state for a given Context: Wi-Fi and network availability, GPS provider
 * status, a network type label, location permissions and power-save mode. The network and
 * permission checks use the EasyDeviceInfo network and app modules, creating a new module object
 * per call. The location and power checks query Android system services.
 */
package com.renraria.android3.utilities;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.os.PowerManager;

import github.nisrulz.easydeviceinfo.base.EasyAppMod;
import github.nisrulz.easydeviceinfo.base.EasyNetworkMod;

public class DeviceVariablesUtils {

    public static boolean isWifiAvailable(Context context){

        return new EasyNetworkMod(context).isWifiEnabled();
    }

    public static boolean isNetworkAvailable(Context context){
        return new EasyNetworkMod(context).isNetworkAvailable();
    }

    public static boolean isLocationServicesEnabled(Context context) {
        LocationManager locationManager
                = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // this is only for actual location services not network services
        boolean gps_enabled = locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        return gps_enabled;
    }

    public static String getNetworkType(Context context){
        EasyNetworkMod network = new EasyNetworkMod(context);

        // Maps the library's network type code to a display label; codes without a case, such as
        // 2, produce the Unknown label.
        switch (network.getNetworkType()) {
            case 1:
                return "Network Type : WIFI/WIFIMAX";
            case 3:
                return "Network Type : Cellular 2G";
            case 4:
                return "Network Type : Cellular 3G";
            case 5:
                return "Network Type : Cellular 4G";
            case 6:
                return "Network Type : Cellular Unidentified Generation";
            default:
                return "Network Type : Unknown";
        }
    }

    public static boolean hasFinePermission(Context context){
        EasyAppMod app = new EasyAppMod(context);
        return app.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean hasCoarsePermission(Context context){
        EasyAppMod app = new EasyAppMod(context);
        return app.isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean isOnPowerSaveMode(Context context){
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isPowerSaveMode();
    }
}
