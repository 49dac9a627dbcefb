/*
 * Holds device details. os is fixed to "android", and osVersion and model are read from Build when
 * an instance is created. _id, registrationId and appVersion start null.
 */
package com.renraria.android3.service.objects.upstream;

import android.os.Build;

public class DeviceMetaInfo {

    public String _id;
    public String os = "android";
    public String osVersion = Build.VERSION.RELEASE;
    public String model = Build.MODEL;
    public String registrationId;
    public String appVersion;
}
