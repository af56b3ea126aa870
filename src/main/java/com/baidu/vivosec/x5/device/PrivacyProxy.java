/*
 * Static facade that routes device, network, package, telephony, file and process queries through
 * ServiceLocator instead of the platform APIs, logging most calls with a "[Privacy]" tag.
 * initPrivacySdk hands the context and an init value to ServiceLocator.init. Connectivity, Wi-Fi
 * and telephony providers are fetched with getSystemService under the standard "connectivity",
 * "wifi" and "phone" names and cast to their provider types. Device, package, file and command
 * queries go to the DeviceInfoImpl from getDeviceInfoProvider. Providers are looked up again on
 * every call, and only some methods catch throwables, reporting them and returning false or null.
 */
package com.baidu.vivosec.x5.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;

import java.io.File;
import java.util.List;

import org.json.JSONArray;

import com.baidu.sec.api.NetworkProvider;
import com.baidu.sec.api.ServiceLocator;
import com.baidu.sec.api.WifiProvider;
import com.baidu.sec.impl.DeviceInfoImpl;
import com.baidu.sec.impl.TelephonyInfo;

public class PrivacyProxy {
    public static void initPrivacySdk(Context context, String initValue) {
        try {
            AppLogger.log("[Privacy] init " + initValue);
            ServiceLocator.init(context, initValue);
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Any failure, including a failed provider lookup, is reported and treated as not allowed.
     */
    public static boolean canRequestNetBackground(Context context) {
        try {
            boolean result = getPrivacyCore(context).canRequestNetBackground();
            AppLogger.log("[Privacy] isCanRequestNetBackground, " + result);
            return result;
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
        return false;
    }

    /**
     * getPackageProxy makes the same lookup; the two names only group callers by purpose.
     */
    private static DeviceInfoImpl getPrivacyCore(Context context) {
        return ServiceLocator.getDeviceInfoProvider(context);
    }

    private static NetworkProvider getConnectivityProxy(Context context) {
        return (NetworkProvider) ServiceLocator.getSystemService(context, "connectivity");
    }

    private static DeviceInfoImpl getPackageProxy(Context context) {
        return ServiceLocator.getDeviceInfoProvider(context);
    }

    private static WifiProvider getWifiProxy(Context context) {
        return (WifiProvider) ServiceLocator.getSystemService(context, "wifi");
    }

    private static TelephonyInfo getTelephonyProxy(Context context) {
        return (TelephonyInfo) ServiceLocator.getSystemService(context, "phone");
    }

    public static String getSecureString(Context context, String key, boolean flag) {
        AppLogger.log("[Privacy] getStringFromSystemSecure");
        return getPrivacyCore(context).getSecureString(key, flag);
    }

    public static String getSettingString(Context context, String key, boolean flag) {
        AppLogger.log("[Privacy] getStringFromSystemSetting");
        return getPrivacyCore(context).getSettingString(key, flag);
    }

    public static JSONArray getDnsIps(Context context) {
        AppLogger.log("[Privacy] getDnsIps");
        return getPrivacyCore(context).getDnsIps();
    }

    public static String getMac(Context context) {
        AppLogger.log("[Privacy] getMac");
        return getPrivacyCore(context).getMac();
    }

    /**
     * Returns 0 when getWifiInfo yields null, so 0 also stands for no Wi-Fi info.
     */
    public static int getIpAddress(Context context) {
        AppLogger.log("[Privacy] getIpAddress");
        WifiInfo info = getWifiInfo(context);
        if (info == null) {
            return 0;
        }
        return info.getIpAddress();
    }

    /**
     * Not logged, unlike most methods here, and nothing guards a null Wi-Fi provider.
     */
    public static WifiInfo getWifiInfo(Context context) {
        return getWifiProxy(context).getWifiInfo();
    }

    public static NetworkInfo getActiveNetworkInfo(Context context) {
        AppLogger.log("[Privacy] getActiveNetworkInfo");
        return getConnectivityProxy(context).getActiveNetworkInfo();
    }

    /**
     * Provider exceptions are reported and turned into null, so callers must null-check.
     */
    public static PackageInfo getPackageInfo(Context context, String packageName, int flags) {
        AppLogger.log("[Privacy] getPackageInfo");
        try {
            return getPackageProxy(context).getPackageInfo(packageName, flags);
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
        return null;
    }

    public static List<ResolveInfo> queryBroadcastReceivers(Context context, Intent intent, int flags) {
        AppLogger.log("[Privacy] queryBroadcastReceivers");
        return getPackageProxy(context).queryBroadcastReceivers(intent, flags);
    }

    /**
     * Like getPackageInfo, any failure yields null after reporting.
     */
    public static ActivityInfo getReceiverInfo(Context context, ComponentName component, int flags) {
        AppLogger.log("[Privacy] getReceiverInfo");
        try {
            return getPackageProxy(context).getReceiverInfo(component, flags);
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
        return null;
    }

    /**
     * Goes straight to the provider without logging or catching.
     */
    public static String getDeviceName(Context context) {
        return getPrivacyCore(context).getDeviceName();
    }

    public static NetworkInfo[] getAllNetworkInfo(Context context) {
        AppLogger.log("[Privacy] getAllNetworkInfo");
        return getConnectivityProxy(context).getAllNetworkInfo();
    }

    public static String getSubscriberId(Context context) {
        AppLogger.log("[Privacy] getSubscriberId");
        return getTelephonyProxy(context).getSubscriberId();
    }

    public static String getSimSerialNumber(Context context) {
        AppLogger.log("[Privacy] getSimSerialNumber");
        return getTelephonyProxy(context).getSimSerialNumber();
    }

    public static String getDefaultDeviceId(Context context) {
        AppLogger.log("[Privacy] getDefaultDeviceId");
        return getTelephonyProxy(context).getDefaultDeviceId();
    }

    public static File getFile(Context context, String path) {
        AppLogger.log("[Privacy] getFile");
        return getPrivacyCore(context).openFile(path);
    }

    /**
     * Returns null if the provider throws, so callers must check before reading the process
     * streams.
     */
    public static Process execCommand(Context context, String command, String[] envp, File dir) {
        AppLogger.log("[Privacy] execCmd");
        try {
            return getPrivacyCore(context).execCommand(command, envp, dir);
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
        return null;
    }
}
