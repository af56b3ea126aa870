/*
 * Reacts to a connectivity change by clearing the DNS cache database on the calling thread, then
 * checks on a new background thread whether a DNS status probe is due. The probe runs only when
 * the device is connected over Wi-Fi, the stored DNS cache time is at least the expire interval
 * old, and DnsPolicy.pingPending is set.
 */
package com.baidu.vivosec.x5.receiver;

import android.content.Context;
import android.content.Intent;

import com.baidu.vivosec.x5.core.DnsCacheDb;
import com.baidu.vivosec.x5.device.AppLogger;
import com.baidu.vivosec.x5.device.DeviceInfo;
import com.baidu.vivosec.x5.device.DnsPolicy;
import com.baidu.vivosec.x5.device.DnsPrefs;
import com.baidu.vivosec.x5.device.DnsStatusProbe;
import com.baidu.vivosec.x5.device.ErrorReporter;

public class ReceiverWork {
    /**
     * Same string as the platform connectivity-change broadcast action.
     */
    public static final String NETCHANGED_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

    public static void doNetChanged(final Context context, Intent intent) {
        try {
            DnsCacheDb.getInstance(context).deleteAll();
            // Reading preferences and probing run on their own thread, off the thread that
            // delivered the intent.
            new Thread() {
                @Override
                public void run() {
                    try {
                        if (DeviceInfo.isNetworkConnected(context) && DeviceInfo.isWifiConnected(context)) {
                            DnsPrefs prefs = new DnsPrefs(context);
                            long lastDetectTime = prefs.getDnsCacheTime();
                            long expireInterval = prefs.getDnsCacheExpire();
                            // Example: with the default expire of 30, the threshold is 1,800,000
                            // ms; a cache time still at 0 makes the difference the whole current
                            // epoch time, so the check passes.
                            long currentTime = System.currentTimeMillis();
                            // expireInterval is in minutes
                            if (currentTime - lastDetectTime >= expireInterval * 60000L) {
                                if (DnsPolicy.pingPending) {
                                    DnsStatusProbe.getDnsStatus(context, 30);
                                }
                            }
                        }
                    } catch (Throwable e) {
                        ErrorReporter.report(e);
                    }
                }
            }.start();
        } catch (Throwable e) {
            AppLogger.logThrowable(e);
        }
    }
}
