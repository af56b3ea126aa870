/*
 * Gives the device serial. It prefers DeviceInfo's build serial, falls back to the ro.serialno
 * system property, and gives "" when both are empty.
 */
package com.baidu.vivosec.x5.device;

import android.content.Context;
import android.text.TextUtils;

public class SerialProvider {
    // The build serial, else the serial that the boot properties give
    public static String getSerial(Context context) {
        String serial = DeviceInfo.getSerialNumber(context);
        return TextUtils.isEmpty(serial) ? SystemProps.getSystemProperty("ro.serialno", "") : serial;
    }
}
