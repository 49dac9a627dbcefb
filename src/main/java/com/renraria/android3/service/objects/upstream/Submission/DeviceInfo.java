/*
 * Holds the platform name, the Android release string read when an instance is built, and a fixed
 * app version.
 */
package com.renraria.android3.service.objects.upstream.Submission;

import android.os.Build;

import java.io.Serializable;

public class DeviceInfo implements Serializable {
    public String os = "Android";
    public String osVersion = Build.VERSION.RELEASE;
    public String appVersion = "4.10.3";
}
