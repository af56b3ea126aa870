/*
 * Connects the plug-in to its host bridge and to the cloud service's report path. Every event goes
 * through reportEvent. It wraps the event JSON with the id, a timestamp in seconds and the package
 * name, signs the URL with the MD5 of app key, secret key and timestamp, and posts it with
 * HttpDnsClient. It sends nothing while the encdns.url property is empty. activate, refresh and
 * collectDailyInfo build their events from identity(). Errors never leave this class; they go to
 * AppLogger.
 */
package com.baidu.vivosec.x5.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.baidu.vivosec.ac.FI;
import com.baidu.vivosec.x5.EngineImpl;
import com.baidu.vivosec.x5.MyApplication;
import com.baidu.vivosec.x5.dns.HttpDnsClient;
import com.baidu.vivosec.x5.model.WifiInfoModel;

import java.net.InetAddress;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * The plug-in's link to its host and to the cloud service: the host bridge, the signed identity,
 * error logging and the events sent to the service's report path.
 */
public class ErrorReporter {
    private static final String SDK_VERSION = "1.0.0";
    private static final String REPORT_PATH = "dns/v1/report";
    /**
     * volatile, so a bridge set on the host's thread is seen by the plug-in's other threads.
     */
    private static volatile FI sBridge;

    /** The host hands in its bridge when it loads the plug-in. */
    public static void setBridge(FI bridge) {
        sBridge = bridge;
    }

    public static FI getBridge() {
        return sBridge;
    }

    public static void report(Throwable e) {
        AppLogger.logThrowable(e);
    }

    public static void reportError(Throwable e) {
        AppLogger.log("error: " + e);
        AppLogger.logThrowable(e);
    }

    public static void report(Context context, String id, long start, int status, int flag, String data, long end) {
        // Passes no dnsip, so that key is left out of the event.
        report(context, id, start, status, flag, data, null, end);
    }

    public static void report(Context context, String id, long start, int status, int flag, Object data, String dnsip, long end) {
        try {
            JSONObject event = new JSONObject();
            event.put("start", start);
            event.put("end", end);
            event.put("status", status);
            event.put("flag", flag);
            // putOpt skips null values, so a missing data or dnsip is absent from the event rather
            // than JSON null.
            event.putOpt("data", data);
            event.putOpt("dnsip", dnsip);
            reportEvent(context, id, event);
        } catch (Throwable e) {
            report(e);
        }
    }

    // Posts the event to the cloud service; nothing is sent without a service URL
    public static void reportEvent(Context context, String id, JSONObject data) {
        try {
            String base = getServerUrl();
            if (TextUtils.isEmpty(base)) {
                return;
            }
            // One reading in seconds goes into the body, the URL and the signature, so all three
            // agree.
            long ts = System.currentTimeMillis() / 1000L;
            JSONObject body = new JSONObject();
            body.put("id", id);
            body.put("ts", ts);
            body.put("pkg", getPackageName(context));
            body.put("data", data);
            // REPORT_PATH is appended as is, so the base URL must end with a slash.
            String url = base + REPORT_PATH + "?appkey=" + getAppKey() + "&timestamp=" + ts + "&sign=" + sign(getAppKey(), getSecretKey(), ts);
            // The body is the JSON text as UTF-8 bytes.
            new HttpDnsClient(context).postRequest(url, null, body.toString().getBytes("utf-8"));
        } catch (Throwable e) {
            report(e);
        }
    }

    // Announces this install (key, package, versions, device) once per app version
    public static void activate(Context context) {
        SharedPreferences sp = context.getSharedPreferences("encdns_act", Context.MODE_PRIVATE);
        // For example, app version 2.3 with SDK 1.0.0 gives "2.3/1.0.0". An app update changes the
        // stamp, so the event is sent again.
        String stamp = getAppVersion(context) + "/" + getSdkVersion();
        if (stamp.equals(sp.getString("v", ""))) {
            return;
        }
        reportEvent(context, "activate", identity(context));
        // reportEvent gives no result, so the stamp is written whenever it returns.
        sp.edit().putString("v", stamp).apply();
    }

    // Announces the install again, whatever was sent before
    public static void refresh(Context context) {
        reportEvent(context, "activate", identity(context));
    }

    // The device's network state of the day
    public static void collectDailyInfo(Context context) {
        try {
            JSONObject info = identity(context);
            info.put("net", DeviceInfo.getNetworkType(context));
            info.put("ip", DeviceInfo.getIpAddress(context));
            info.put("dns", DeviceInfo.getDnsServers(context));
            WifiInfoModel wifi = DeviceInfo.getWifiDetails(context);
            // Without Wi-Fi details, the event goes out without ssid and bssid.
            if (wifi != null) {
                info.put("ssid", wifi.ssid);
                info.put("bssid", wifi.bssid);
            }
            reportEvent(context, "daily", info);
        } catch (Throwable e) {
            report(e);
        }
    }

    /**
     * A failed put stops filling the object, but what was put so far is still returned, so an
     * event may lack later fields such as zid.
     */
    private static JSONObject identity(Context context) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("appkey", getAppKey());
            jo.put("sdk", getSdkVersion());
            jo.put("appv", getAppVersion(context));
            jo.put("model", DeviceInfo.getModel());
            jo.put("rom", DeviceInfo.getRomVersion());
            jo.put("zid", DeviceIdentity.getDeviceId(context));
        } catch (Throwable e) {
            report(e);
        }
        return jo;
    }

    public static String getAppKey() {
        return EngineImpl.sAppkey;
    }

    public static String getSecretKey() {
        return EngineImpl.sSecKey;
    }

    // md5 hex of appKey + secretKey + timestamp
    public static String sign(String appKey, String secretKey, long timestamp) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest((appKey + secretKey + timestamp).getBytes("utf-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : md5) {
            // Masking to 0..255 makes each byte print as exactly two digits.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** The cloud service's base URL, from the host's "encdns.url" property ("" when unset). */
    public static String getServerUrl() {
        return System.getProperty("encdns.url", "");
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static String getAppVersion(Context context) {
        try {
            PackageInfo pi = PrivacyProxy.getPackageInfo(context, context.getPackageName(), 0);
            // Falls back to MyApplication.version when the package info is null or the lookup
            // throws.
            return pi == null ? MyApplication.version : pi.versionName;
        } catch (Throwable e) {
            return MyApplication.version;
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /** An IP literal: it resolves as itself and stays off the stored host list. */
    public static boolean isIpAddress(String host) {
        return isIpv4Address(host) || isIpv6Address(host);
    }

    /** An IPv6 literal (Ping picks ping6 and DnsPolicy AAAA for it). */
    public static boolean isIpv6Address(String host) {
        return !TextUtils.isEmpty(host) && host.indexOf(':') >= 0 && host.matches("[0-9a-fA-F:.]+") && literal(host);
    }

    private static boolean isIpv4Address(String host) {
        // Needs four dot-separated groups of one to three digits. For example, "10.0.1" fails the
        // pattern.
        return !TextUtils.isEmpty(host) && host.matches("\\d{1,3}(\\.\\d{1,3}){3}") && literal(host);
    }

    // Parses without a lookup: the text is only ever an address here
    private static boolean literal(String host) {
        try {
            InetAddress.getByName(host);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
