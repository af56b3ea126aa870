/*
 * Gathers the ids the resolver's requests carry behind one class. Each method forwards: the
 * Android ID and the IMEI go through DeviceIdProvider, and the rest go to DeviceInfo.
 */
package com.baidu.vivosec.x5.device;

import android.content.Context;

/** The device ids the resolver's requests carry; getDeviceId is the "zid". */
public class DeviceIdentity {
    public static String getDeviceId(Context context) {
        return DeviceInfo.getDeviceId(context);
    }

    public static String getMacAddress(Context context) {
        return DeviceInfo.getMacAddress(context);
    }

    /**
     * Never null, because DeviceIdProvider turns a missing Android ID into "".
     */
    public static String getAndroidId(Context context) {
        return DeviceIdProvider.getFallbackId(context);
    }

    public static String getImei(Context context) {
        return DeviceIdProvider.getPrimaryImei(context);
    }

    public static String getSerialNumber(Context context) {
        return DeviceInfo.getSerialNumber(context);
    }
}
