/*
 * Collects app, device and SDK details at construction into a record that authenticates and
 * describes one preflight request. The constructor reads the client id and API key from the
 * manifest meta-data and refuses blank ones. It fills the remaining fields from the
 * PackageManager, android.os.Build and secure settings. isValid checks the key formats and that
 * every required field is present; writeJson refuses to write unless that check passes, then emits
 * a fixed nested JSON object. PreflightChecker calls isValid in configure, uses the two getters
 * for the URL and header, and uses writeJson for the request body.
 */
package com.draradex.android.sdk.preflight;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import com.draradex.android.sdk.DraradexSdkRuntimeException;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class RequestPayload {
    private long timestamp; // epoch of generation

    // from meta-data com.draradex.android.sdk.CLIENT_ID
    private String clientId;

    // from meta-data com.draradex.android.sdk.API_KEY
    private String apiKey;

    // from the PackageManager
    private String packageName;
    private String appVersion;
    private String appVersionCode;
    private String appName; // as related to local language
    private String sdkMinimum;
    private String sdkTarget;

    // corresponds to Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID)
    private String androidId;

    // android.os.Build.SERIAL
    private String serial;

    // corresponds to also android.os.Build, along with SDK_INT, below
    private String buildId;

    // device, manufacturer and model from android.os.Build; brand, carrier and imei stay blank
    private String device;
    private String manufacturer;
    private String model;
    private String brand;
    private String carrier;
    private String imei;

    private String sdkLevel;
    // android: android.os.Build
    private String osName;
    private String osVersion;


    /**
     * Feature names sent in the sdk section; an empty list fails validation.
     */
    private List<String> features;
    private String sdkVersion;

    public RequestPayload(Context context, List<String> features, String sdkVersion) {
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();

            // With no PackageManager there is no meta-data, so the client id check below throws.
            PackageInfo packageInfo = packageManager != null ? packageManager.getPackageInfo(packageName, 0) : null;
            ApplicationInfo appInfo = packageManager != null ? packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA) : null;
            Bundle metaData = appInfo != null ? appInfo.metaData : null;

            String clientId = metaData != null ? metaData.getString("com.draradex.android.sdk.CLIENT_ID") : null;
            // Values made only of whitespace count as missing and end construction with a 401
            // error before any field is set.
            if (clientId == null || clientId.trim().length() == 0) {
                throw new DraradexSdkRuntimeException(401, "Authentication error: meta-data [com.draradex.android.sdk.CLIENT_ID] not set in AndroidManifest.xml");
            }

            String apiKey = metaData != null ? metaData.getString("com.draradex.android.sdk.API_KEY") : null;
            if (apiKey == null || apiKey.trim().length() == 0) {
                throw new DraradexSdkRuntimeException(401, "Authentication error: meta-data [com.draradex.android.sdk.API_KEY] not set in AndroidManifest.xml");
            }

            this.clientId = clientId;
            this.apiKey = apiKey;
            // Milliseconds since the epoch, which is the value the timestamp key in the JSON
            // carries.
            this.timestamp = System.currentTimeMillis();
            this.packageName = packageName;
            try {
                this.appName = appInfo != null ? context.getString(appInfo.labelRes) : null;
            } catch (Resources.NotFoundException e) {
                // no label resource; the name is left out of the payload
            }
            // Empty values are left out of the JSON by the emptiness checks in writeJson; the same
            // holds for brand, carrier and imei below.
            this.sdkMinimum = "";
            this.sdkTarget = "";
            this.appVersion = packageInfo != null ? packageInfo.versionName : null;
            this.appVersionCode = packageInfo != null ? String.valueOf(packageInfo.versionCode) : null;
            // May be null or empty, in which case writeJson omits the device id.
            this.androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

            this.brand = "";
            this.carrier = "";
            this.imei = "";

            this.device = Build.DEVICE;
            this.manufacturer = Build.MANUFACTURER;
            this.model = Build.MODEL;

            this.serial = Build.SERIAL;
            this.buildId = android.os.Build.ID;
            this.sdkLevel = String.valueOf(android.os.Build.VERSION.SDK_INT);
            this.osName = "ANDROID";
            this.osVersion = android.os.Build.VERSION.RELEASE;

            this.features = features;
            this.sdkVersion = sdkVersion;
        } catch (Exception e) {
            DraradexSdkRuntimeException.throwDraradexSdkRuntimeException(e);
        }
    }

    /**
     * The && operators short-circuit, so a failed check skips the rest and charAt runs only once
     * the client id is known to be 40 characters long. The API key must be exactly 40 ASCII
     * letters or digits. The client id follows the same rule and must also have p, s and c, in
     * either case, at indexes 10, 20 and 30. App name, Android id, serial and the blank fields are
     * optional.
     */
    public boolean isValid() {
        boolean valid = this.apiKey.length() == 40 && this.apiKey.matches("[a-zA-Z0-9]*");
        valid = valid && (this.clientId.length() == 40 && this.clientId.matches("[a-zA-Z0-9]*")) &&
                 (this.clientId.charAt(30) == 'c' || this.clientId.charAt(30) == 'C') &&
                 (this.clientId.charAt(10) == 'p' || this.clientId.charAt(10) == 'P') &&
                 (this.clientId.charAt(20) == 's' || this.clientId.charAt(20) == 'S');
        // Compares the millisecond timestamp against this fixed lower bound, the same constant
        // PreflightChecker writes as a reset expiration.
        valid = valid && (this.timestamp >= 1444694402);
        valid = valid && this.packageName != null && !this.packageName.isEmpty();
        valid = valid && this.appVersion != null && !this.appVersion.isEmpty();
        valid = valid && this.appVersionCode != null && !this.appVersionCode.isEmpty();
        valid = valid && this.device != null && !this.device.isEmpty();
        valid = valid && this.manufacturer != null && !this.manufacturer.isEmpty();
        valid = valid && this.model != null && !this.model.isEmpty();
        valid = valid && this.buildId != null && !this.buildId.isEmpty();
        valid = valid && this.sdkLevel != null && !this.sdkLevel.isEmpty();
        valid = valid && this.osName != null && !this.osName.isEmpty();
        valid = valid && this.osVersion != null && !this.osVersion.isEmpty();
        valid = valid && this.features.size() != 0;
        valid = valid && this.sdkVersion != null && !this.sdkVersion.isEmpty();

        return valid;
    }

    public String getApiKey() {
        return this.apiKey;
    }

    /**
     * Returns false without writing anything when isValid fails. An IOException from the writer is
     * only printed and true is still returned, so a true result doesn't guarantee complete output.
     * Field values are placed between quotes as they are.
     */
    boolean writeJson(Writer writer) {
        if (!this.isValid()) {
            return false;
        }

        try {
            writer.append("{");
            writer.append("\"timestamp\":" + this.timestamp + ",");
            writer.append("\"client_id\":\"" + this.clientId + "\",");

            writer.append("\"application\":{");
            writer.append("\"debug\":" + false + ",");
            writer.append("\"id\":\"" + this.packageName + "\",");
            // Each optional key carries its own trailing comma, and the always-present
            // version_code closes the object without one. This keeps the commas balanced whichever
            // optional keys are skipped.
            if (this.appName != null && !this.appName.isEmpty())
                writer.append("\"name\":\"" + this.appName + "\",");
            if (this.sdkMinimum != null && !this.sdkMinimum.isEmpty())
                writer.append("\"sdk_minimum\":\"" + this.sdkMinimum + "\",");
            if (this.sdkTarget != null && !this.sdkTarget.isEmpty())
                writer.append("\"sdk_target\":\"" + this.sdkTarget + "\",");
            writer.append("\"version\":\"" + this.appVersion + "\",");
            writer.append("\"version_code\":\"" + this.appVersionCode + "\"");
            writer.append("},");

            writer.append("\"device\":{");
            if (this.androidId != null && !this.androidId.isEmpty())
                writer.append("\"id\":\"" + this.androidId + "\",");
            if (this.brand != null && !this.brand.isEmpty())
                writer.append("\"brand\":\"" + this.brand + "\",");
            if (this.carrier != null && !this.carrier.isEmpty())
                writer.append("\"carrier\":\"" + this.carrier + "\",");
            if (this.imei != null && !this.imei.isEmpty())
                writer.append("\"imei\":\"" + this.imei + "\",");

            writer.append("\"family\":\"" + this.device + "\",");
            writer.append("\"manufacturer\":\"" + this.manufacturer + "\",");
            writer.append("\"model\":\"" + this.model + "\",");

            if (this.serial != null && !this.serial.isEmpty())
                writer.append("\"serial\":\"" + this.serial + "\",");

            // os is nested inside device, so two closing braces follow it.
            writer.append("\"os\": {");
            writer.append("\"build\":\"" + this.buildId + "\",");
            writer.append("\"level\":\"" + this.sdkLevel + "\",");
            writer.append("\"name\":\"" + this.osName + "\",");
            writer.append("\"version\":\"" + this.osVersion + "\"");
            writer.append("}");
            writer.append("},");

            writer.append("\"sdk\":{");
            writer.append("\"debug\":" + false + ",");
            writer.append("\"features\": [");
            // sep is empty before the first element, so the list a, b is written as "a","b" with
            // no leading comma.
            String sep = "";
            for (String feature : this.features) {
                writer.append(sep + "\"" + feature + "\"");
                sep = ",";
            }
            writer.append("],");
            writer.append("\"version\":\"" + this.sdkVersion + "\"");
            writer.append("}");
            writer.append("}");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    public String getClientId() {
        return this.clientId;
    }
}
