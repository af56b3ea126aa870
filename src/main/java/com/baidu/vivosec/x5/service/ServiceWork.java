/*
 * Runs three kinds of scheduled work, each entered through a synchronized method and acting only
 * while the device reports both a network connection and a Wi-Fi connection. Daily work runs on a
 * new background thread so the caller returns at once. It collects daily info, runs a DNS status
 * probe when DnsPolicy.pingPending is set, and then updates the DNS policy. The other two handlers
 * only log in that state.
 */
package com.baidu.vivosec.x5.service;

import android.content.Context;
import android.content.Intent;

import com.baidu.vivosec.x5.device.AppLogger;
import com.baidu.vivosec.x5.device.DeviceInfo;
import com.baidu.vivosec.x5.device.DnsPolicy;
import com.baidu.vivosec.x5.device.DnsStatusProbe;
import com.baidu.vivosec.x5.device.ErrorReporter;

public class ServiceWork {

    public static final String ACTION_DNS_HOST_PULL = "com.baidu.vivosec.encdns.action.dn_h_p";
    public static final String ACTION_GDID_CONFIG_PULL = "com.baidu.vivosec.encdns.action.d_g_c";
    public static final String ACTION_DAILY = "com.baidu.vivosec.encdns.action.d_y";

    /**
     * The instance lock is held only while the thread is created and started, so two daily runs
     * can still execute their bodies at the same time on separate threads.
     */
    public synchronized void handleDailyWork(final Context context, Intent intent) {
        try {
            new Thread() {
                @Override
                public void run() {
                    try {
                        if (DeviceInfo.isNetworkConnected(context)) {
                            if (DeviceInfo.isWifiConnected(context)) {
                                ErrorReporter.collectDailyInfo(context);
                                // The flag is cleared only after the probe returns normally; if
                                // the probe throws, the flag stays set and the next daily run
                                // tries again.
                                if (DnsPolicy.pingPending) {
                                    DnsStatusProbe.getDnsStatusFrom(context, 30, true);
                                    DnsPolicy.pingPending = false;
                                }
                                DnsPolicy.updatePolicy(context);
                            }
                        }
                    } catch (Throwable e) {
                        ErrorReporter.report(e);
                    }
                }
            }.start();
        } catch (Throwable e) {
            // This catch sees only failures to create or start the thread; errors inside run() go
            // to ErrorReporter instead.
            AppLogger.logThrowable(e);
        }
    }

    public synchronized void handleDomWork(Context context, Intent intent) {
        try {
            if (DeviceInfo.isNetworkConnected(context)) {
                if (DeviceInfo.isWifiConnected(context)) {
                    AppLogger.log("expired check time");
                }
            }
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
    }

    public synchronized void handleGDIDWork(Context context, Intent intent) {
        try {
            if (DeviceInfo.isNetworkConnected(context)) {
                if (DeviceInfo.isWifiConnected(context)) {
                    AppLogger.log("handleGDIDWork...");
                }
            }
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
    }
}
