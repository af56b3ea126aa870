/*
 * Collects stateless static helpers used by the DNS code. They join and split comma lists, convert
 * arrays to JSON, classify the connection, check domain and IPv4 strings, build random and
 * device-derived strings, and close resources. Most helpers catch every Throwable and return a
 * neutral value such as an empty string, null, false or -1, so callers must check results rather
 * than catch errors.
 */
package com.baidu.vivosec.x5.dns2;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.baidu.vivosec.x5.device.Base64Encoder;
import com.baidu.vivosec.x5.device.DeviceIdentity;
import com.baidu.vivosec.x5.device.DeviceInfo;

import java.io.Closeable;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public final class NetUtils {

    /**
     * Joins with commas: [a, b, c] gives a,b,c. A null or empty array gives an empty string, and a
     * null item appears as the text null.
     */
    public static String joinArray(String[] list) {
        String data = "";
        try {
            if(list != null) {
                int i = 0;
                for(String item : list) {
                    if(i > 0) {
                        data += ",";
                    }
                    data += item;
                    i++;
                }
            }
        }
        catch(Throwable localThrowable) {
        }
        return data;
    }

    /**
     * Puts the separator only between items: [a, b] with a comma gives a,b. A null or empty list
     * gives null rather than an empty string, which the callers here test with TextUtils.isEmpty
     * or a null check.
     */
    public static String joinList(List<String> list, String separator) {
        String joined = null;
        if(list != null) {
            int itemSize = list.size();
            if(itemSize > 0) {
                StringBuilder sb = new StringBuilder();
                int lastIndex = itemSize - 1;
                for(int i = 0; i < lastIndex; i++) {
                    sb.append(list.get(i)).append(separator);
                }
                sb.append(list.get(lastIndex));
                joined = sb.toString();
            }
        }
        return joined;
    }

    /**
     * Null input gives an empty array; null is returned only if building throws.
     */
    public static JSONArray toJsonArray(String[] list) {
        JSONArray jArr = null;
        try {
            jArr = new JSONArray();
            {
                if(list != null) {
                    for(String item : list) {
                        jArr.put(item);
                    }
                }
            }
        }
        catch(Throwable localThrowable) {
            jArr = null;
        }
        return jArr;
    }

    /**
     * Splits on commas into a fixed-size list; null or empty input gives null. String.split keeps
     * empty items in the middle but drops trailing ones: "a,,b" gives [a, "", b] while "a,b,"
     * gives [a, b].
     */
    public static List<String> splitToList(String n) {
        try {
            if(!TextUtils.isEmpty(n)) {
                return Arrays.asList(n.split(","));
            }
        }
        catch(Throwable localThrowable) {
        }
        return null;
    }

    /**
     * The second argument is a regular expression, so a separator such as . or | must be escaped;
     * null input gives null.
     */
    public static String[] split(String input, String regex) {
        try {
            if(input != null) {
                return input.split(regex);
            }
        }
        catch(Throwable localThrowable) {
        }
        return null;
    }

    // 1 = Wi-Fi, 2/3/4 = 2G/3G/4G mobile, 0 = other mobile subtype, 5 = other connection, -1 = not connected.
    public static int getNetworkType(Context context) {
        int networkType = -1;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
            if(cm == null) {
                return -1;
            }
            // The first CONNECTED entry in array order decides the result. With nothing connected,
            // a missing service or an error, the result is -1.
            NetworkInfo[] nis = cm.getAllNetworkInfo();
            if(nis != null) {
                for(int i = 0; i < nis.length; i++) {
                    if(nis[i].getState() == NetworkInfo.State.CONNECTED) {
                        if(nis[i].getType() == ConnectivityManager.TYPE_WIFI) {
                            return DeviceInfo.NETWORK_WIFI;
                        }
                        if(nis[i].getType() == ConnectivityManager.TYPE_MOBILE) {
                            // GPRS, EDGE, CDMA, 1xRTT and iDEN count as 2G; UMTS, the EVDO kinds,
                            // the HSPA family and eHRPD as 3G; LTE as 4G; any other subtype falls
                            // to the default.
                            switch(nis[i].getSubtype()) {
                                case TelephonyManager.NETWORK_TYPE_GPRS:
                                    networkType = DeviceInfo.NETWORK_2G;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_EDGE:
                                    networkType = DeviceInfo.NETWORK_2G;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_UMTS:
                                    networkType = DeviceInfo.NETWORK_3G;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_CDMA:
                                    networkType = DeviceInfo.NETWORK_2G;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                    networkType = DeviceInfo.NETWORK_3G;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                    networkType = DeviceInfo.NETWORK_3G;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_1xRTT:
                                    networkType = DeviceInfo.NETWORK_2G;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_HSDPA:
                                    networkType = DeviceInfo.NETWORK_3G;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_HSUPA:
                                    networkType = DeviceInfo.NETWORK_3G;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_HSPA:
                                    networkType = DeviceInfo.NETWORK_3G;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_IDEN:
                                    networkType = DeviceInfo.NETWORK_2G;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                    networkType = DeviceInfo.NETWORK_3G;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_LTE:
                                    networkType = DeviceInfo.NETWORK_4G;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_EHRPD:
                                    networkType = DeviceInfo.NETWORK_3G;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_HSPAP:
                                    networkType = DeviceInfo.NETWORK_3G;
                                    break;
                                default:
                                    networkType = DeviceInfo.NETWORK_UNKNOWN;
                                    break;
                            }
                        }
                        else {
                            networkType = DeviceInfo.NETWORK_OTHER;
                        }
                        return networkType;
                    }
                }
            }
        }
        catch(Throwable localThrowable) {
        }
        return networkType;
    }

    /**
     * True if any network entry is CONNECTED. It is false when none are, when the service is
     * missing, or on error.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean isConnected = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
            if(cm == null) {
                return false;
            }
            NetworkInfo[] nis = cm.getAllNetworkInfo();
            if(nis != null) {
                for(int i = 0; i < nis.length; i++) {
                    if(nis[i].getState() == NetworkInfo.State.CONNECTED) {
                        isConnected = true;
                    }
                }
            }
        }
        catch(Throwable localThrowable) {
        }
        return isConnected;
    }

    /**
     * True only when the active network is Wi-Fi; no active network or any error gives false.
     */
    public static boolean isWifiConnected(Context context) {
        boolean connected = true;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if(ni == null) {
                connected = false;
            }
            if(ConnectivityManager.TYPE_WIFI != ni.getType()) {
                connected = false;
            }
        }
        catch(Throwable localThrowable) {
            connected = false;
        }
        return connected;
    }

    public static boolean isDomainName(String domain) {
        try {
            if(!TextUtils.isEmpty(domain)) {
                if(domain.indexOf('.') != -1) {
                    // A fixed locale keeps lower-casing independent of the device language.
                    String lowerDomain = domain.toLowerCase(Locale.CHINA);
                    if(!lowerDomain.startsWith("http://") && !lowerDomain.startsWith("https://")
                        && !lowerDomain.contains("_")) {
                        return true;
                    }
                }
            }
        }
        catch(Throwable localThrowable) {
            return true;
        }
        return false;
    }

    /**
     * Trims, then removes both the two-character escape texts \n, \t and \r and real newline, tab
     * and carriage-return characters anywhere in the string. Null or empty input gives an empty
     * string.
     */
    public static String stripLineBreaks(String s) {
        String stripped = "";
        try {
            stripped = TextUtils.isEmpty(s) ? "" : s.trim().replaceAll("\\\\n", "").replaceAll("\\\\t", "").replaceAll("\\\\r", "").replaceAll("\n", "").replaceAll("\t", "").replaceAll(
                "\r", "");
        }
        catch(Throwable localThrowable) {
        }
        return stripped;
    }

    /**
     * Returns 16 characters, each drawn from the 62 ASCII letters and digits with
     * java.util.Random.
     */
    public static String randomString()
    {
        String randomStr = "";
        try {
            String rdStr = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
            Random random = new Random();
            StringBuilder sb = new StringBuilder();
            for(int i = 0; i < 16; i++) {
                sb.append(rdStr.charAt(random.nextInt(rdStr.length())));
            }
            randomStr = sb.toString();
        }
        catch(Throwable localThrowable) {
        }
        return randomStr;
    }

    // Accepts a dotted IPv4 address, optionally followed by ":port".
    public static boolean isIpv4(String ip) {
        boolean result = false;
        try {
            String ipStr = ip.trim();
            // With exactly one colon, only the part before it is tested and the port is not
            // checked. A string with more colons is tested whole and cannot match the pattern.
            // Without a colon, the length must be 7 to 15, from a.b.c.d up to aaa.bbb.ccc.ddd.
            if(ipStr.contains(":")) {
                String[] ipInfos = ipStr.split(":");
                if((null != ipInfos) && (ipInfos.length == 2)) {
                    ipStr = ipInfos[0].trim();
                }
            }
            else if((ipStr == null) || (ipStr.length() < 7) || (ipStr.length() > 15) || ("".equals(ipStr))) {
                return false;
            }
            String regExp =
                "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";
            Pattern p = Pattern.compile(regExp);
            Matcher m = p.matcher(ipStr);
            result = m.find();
        }
        catch(Throwable localThrowable) {
        }
        return result;
    }

    /**
     * Joins the MAC address and Android ID with a colon, then Base64-encodes the masked bytes. Any
     * error returns an empty string.
     */
    public static String encodeDeviceInfo(Context context) {
        String encodedInfo = "";
        try {
            String deviceInfo = DeviceIdentity.getMacAddress(context) + ":" +
                DeviceIdentity.getAndroidId(context);
            byte[] deviceInfoBytes = deviceInfo.getBytes();
            int i = 0;
            // Masks every byte with a fixed XOR key before encoding.
            while(i < deviceInfoBytes.length) {
                deviceInfoBytes[i] = ((byte) (deviceInfoBytes[i] ^ 0xF6));
                i++;
            }
            encodedInfo = Base64Encoder.encode(deviceInfoBytes);
        }
        catch(Throwable localThrowable) {
        }
        return encodedInfo;
    }

    /**
     * Uses the IMEI, falling back to the serial number when it is empty; an error gives an empty
     * string.
     */
    public static String getDeviceIdentifier(Context context) {
        String id = "";
        try {
            id = DeviceIdentity.getImei(context);
            if(TextUtils.isEmpty(id)) {
                id = DeviceIdentity.getSerialNumber(context);
            }
        }
        catch(Throwable localThrowable) {
            id = "";
        }
        return id;
    }

    /**
     * Closes a cursor if it is not null and swallows any error, so it can be called from a finally
     * block.
     */
    public static void closeCursor(Cursor cursor) {
        try {
            if(cursor != null) {
                cursor.close();
            }
        }
        catch(Throwable localThrowable) {
        }
    }

    /**
     * Same null-tolerant, error-swallowing close for any Closeable.
     */
    public static void closeStream(Closeable stream) {
        try {
            if(stream != null) {
                stream.close();
            }
        }
        catch(Throwable localThrowable) {
        }
    }
}
