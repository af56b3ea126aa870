/*
 * Passes device id requests on to DeviceInfo and PrivacyProxy, and decodes the service key.
 * getDeviceId gives the DeviceInfo id as bytes in the platform charset. getPhoneId and
 * getPrimaryImei give the same value.
 */
package com.baidu.vivosec.x5.device;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

/** The ids the plug-in sends for this device, and the cloud service's key. */
public class DeviceIdProvider {
    public static byte[] getDeviceId(Context context) {
        return DeviceInfo.getDeviceId(context).getBytes();
    }

    /** The cloud service's RSA public key (X.509), from the host's "encdns.key" property. */
    public static byte[] getDeviceKey(Context context) {
        return Base64.decode(System.getProperty("encdns.key", ""), Base64.DEFAULT);
    }

    public static String getPhoneId(Context context) {
        return DeviceInfo.getImei(context);
    }

    public static String getPrimaryImei(Context context) {
        return DeviceInfo.getImei(context);
    }

    public static String getSerialId(Context context) {
        return DeviceInfo.getSerialNumber(context);
    }

    // The Android ID; "" when the device has none
    public static String getFallbackId(Context context) {
        String id = PrivacyProxy.getSecureString(context, Settings.Secure.ANDROID_ID, false);
        return id == null ? "" : id;
    }
}
