/*
 * Gathers device and network facts: connection type and state, phone, SIM and build identifiers,
 * MAC, IP and DNS addresses, and a ROM name and version chosen by manufacturer. It also offers
 * small string and list helpers. Most platform reads go through PrivacyProxy, and phone-state and
 * network reads are checked against permissions first. Most methods catch Throwable and return a
 * fixed fallback such as "", null, -1 or false instead of throwing, so callers must treat those
 * values as "not available". cachedMac is the only static field, and getMacAddress reads it.
 */
package com.baidu.vivosec.x5.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.baidu.sec.mobileid.MobileId;
import com.baidu.vivosec.x5.model.WifiInfoModel;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;

public class DeviceInfo {

	/* 网络类型 */
	public static final int NETWORK_WIFI = 1;
	public static final int NETWORK_2G = 2;
	public static final int NETWORK_3G = 3;
	public static final int NETWORK_4G = 4;
	public static final int NETWORK_OTHER = 5;
	/**
	 * Returned for a connected mobile network whose subtype is not listed in getNetworkType; -1 is
	 * kept apart to mean no permission, no data or an error.
	 */
	public static final int NETWORK_UNKNOWN = 0;
	/**
	 * When non-empty, getMacAddress returns this instead of asking PrivacyProxy.
	 */
	private static String cachedMac = null;

	/**
	 * 字符加逗号
	 */
	public static String joinWithComma(String[] arr, String separator) {
		// A null array gives ""; {"a","b"} gives "a,b", because the i++ > 0 test puts a comma
		// before every element except the first. A null element is appended as the text "null".
		try {
			if (arr == null) {
				return "";
			}
			int i = 0;
			String result = "";
			for (String str : arr) {
				if (i++ > 0) {
					result += ",";
				}
				result += str;
			}
			return result;
		} catch (Throwable e) {
			ErrorReporter.report(e);
		}
		return "";
	}

	/**
	 * Unlike joinWithComma, a null list, a null separator or an empty list yields null rather than
	 * "".
	 */
	public static String joinList(List<String> list, String separator) {
		if (list == null || separator == null) {
			return null;
		}

		int size = list.size();
		if (size <= 0) {
			return null;
		}

		StringBuilder res = new StringBuilder();

		// The loop appends the first size-1 elements, each followed by the separator, and the last
		// one is added after it. So ["a","b","c"] with "|" gives "a|b|c", and a one-element list
		// skips the loop entirely.
		for (int i = 0, j = size - 1; i < j; i++) {
			res.append(list.get(i));
			res.append(separator);
		}
		res.append(list.get(size - 1));

		return res.toString();
	}

	/**
	 * A null array gives an empty JSONArray; null is returned only when an exception occurs.
	 */
	public static JSONArray toJsonArray(String[] arr) {
		try {
			JSONArray array = new JSONArray();
			if (arr != null) {
				for (String s : arr) {
					array.put(s);
				}
			}
			return array;
		} catch (Throwable e) {
			AppLogger.logThrowable(e);
		}
		return null;
	}

	public static List<String> splitToList(String s) {
		try {
			if (!TextUtils.isEmpty(s)) {
				// Arrays.asList returns a fixed-size view, so add or remove on the result throws
				// UnsupportedOperationException. split also drops trailing empty parts: "a,b,,"
				// gives [a, b].
				return Arrays.asList(s.split(","));
			}
		} catch (Throwable e) {
			AppLogger.logThrowable(e);
		}
		return null;
	}

	/**
	 * 使用传入的字符串 分割字符为数组
	 */
	public static String[] splitString(String msg, String str) {
		// str is treated as a regular expression: splitString("a.b", ".") returns an empty array,
		// because every character matches and the trailing empty parts are removed.
		if (msg == null || str == null) {
			return new String[] {};
		}
		try {
			return msg.split(str);
		} catch (Throwable e) {
			AppLogger.logThrowable(e);
		}
		return new String[] {};
	}

	/**
	 * 得到当前网络类型
	 */
	public static int getNetworkType(Context context) {
		// Returns -1 without ACCESS_NETWORK_STATE, when no network info exists, when nothing is
		// connected, or on error. The first CONNECTED entry in array order decides the result, and
		// a connected type that is neither Wi-Fi nor mobile gives NETWORK_OTHER.
		try {
			if (!PermissionUtils.checkPermissions(context,
					new String[] { "android.permission.ACCESS_NETWORK_STATE" })) {
				return -1;
			}
			NetworkInfo[] ai = PrivacyProxy.getAllNetworkInfo(context);
			if (ai == null) {
				return -1;
			}
			for (int i = 0; i < ai.length; i++) {
				if (ai[i].getState() == NetworkInfo.State.CONNECTED) {
					if (ai[i].getType() == ConnectivityManager.TYPE_WIFI) {
						return NETWORK_WIFI;
					}
					if (ai[i].getType() == ConnectivityManager.TYPE_MOBILE) {
						// Maps the radio subtype to a generation: LTE gives 4, HSPA gives 3 and
						// EDGE gives 2. Any subtype not listed here falls to default and gives
						// NETWORK_UNKNOWN (0).
						switch (ai[i].getSubtype()) {
						case TelephonyManager.NETWORK_TYPE_GPRS:
							return NETWORK_2G;
						case TelephonyManager.NETWORK_TYPE_EDGE:
							return NETWORK_2G;
						case TelephonyManager.NETWORK_TYPE_UMTS:
							return NETWORK_3G;
						case TelephonyManager.NETWORK_TYPE_CDMA:
							return NETWORK_2G;
						case TelephonyManager.NETWORK_TYPE_EVDO_0:
							return NETWORK_3G;
						case TelephonyManager.NETWORK_TYPE_EVDO_A:
							return NETWORK_3G;
						case TelephonyManager.NETWORK_TYPE_1xRTT:
							return NETWORK_2G;
						case TelephonyManager.NETWORK_TYPE_HSDPA:
							return NETWORK_3G;
						case TelephonyManager.NETWORK_TYPE_HSUPA:
							return NETWORK_3G;
						case TelephonyManager.NETWORK_TYPE_HSPA:
							return NETWORK_3G;
						case TelephonyManager.NETWORK_TYPE_IDEN:
							return NETWORK_2G;
						case TelephonyManager.NETWORK_TYPE_EVDO_B:
							return NETWORK_3G;
						case TelephonyManager.NETWORK_TYPE_LTE:
							return NETWORK_4G;
						case TelephonyManager.NETWORK_TYPE_EHRPD:
							return NETWORK_3G;
						case TelephonyManager.NETWORK_TYPE_HSPAP:
							return NETWORK_3G;
						default:
							return NETWORK_UNKNOWN;
						}
					}
					return NETWORK_OTHER;
				}
			}
		} catch (Throwable e) {
			AppLogger.logThrowable(e);
		}
		return -1;
	}

	/**
	 * 网络是否联通
	 */
	public static boolean isNetworkConnected(Context context) {
		try {
			if (!PermissionUtils.checkPermissions(context,
					new String[] { "android.permission.ACCESS_NETWORK_STATE" })) {
				// Without the permission the state cannot be read, so the method reports connected
				// instead of blocking callers.
				return true;
			}
			NetworkInfo ni = PrivacyProxy.getActiveNetworkInfo(context);
			if (ni == null) {
				return false;
			}
			return ni.isConnected();
		} catch (Throwable e) {
			AppLogger.logThrowable(e);
		}
		return false;
	}

	/**
	 * wifi是否联通
	 */
	public static boolean isWifiConnected(Context context) {
		// Checks only whether the active network's type is Wi-Fi, not whether it is connected. No
		// permission check is made here, and a failure gives false.
		try {
			NetworkInfo ni = PrivacyProxy.getActiveNetworkInfo(context);
			if (ni == null) {
				return false;
			}
			return ConnectivityManager.TYPE_WIFI == ni.getType();
		} catch (Throwable e) {
			AppLogger.logThrowable(e);
		}
		return false;
	}

	/**
	 * 判断host和uri是否有效
	 */
	public static boolean isValidHost(String host) {
		try {
			if (TextUtils.isEmpty(host)) {
				return false;
			}

			if (host.indexOf('.') == -1) {
				return false;
			}

			// Lower-casing with a fixed locale keeps the prefix test independent of the device's
			// default locale.
			host = host.toLowerCase(Locale.CHINA);
			if (host.startsWith("http://") || host.startsWith("https://")) {
				return false;
			}
			if (host.contains("_")) {
				return false;
			}
		} catch (Throwable e) {
			AppLogger.logThrowable(e);
		}
		return true;
	}

	/**
	 * Trims the ends and then removes every newline, tab and carriage return, wherever they
	 * appear. For example " a\tb\n " becomes "ab".
	 */
	public static String stripWhitespace(String str) {
		try {
			if (TextUtils.isEmpty(str)) {
				return "";
			}
			str = str.trim();
			str = str.replaceAll("", "");
			str = str.replaceAll("", "");
			str = str.replaceAll("", "");

			str = str.replaceAll("\n", "");
			str = str.replaceAll("\t", "");
			str = str.replaceAll("\r", "");
			return str;
		} catch (Throwable e) {
			AppLogger.logThrowable(e);
		}
		return "";
	}

	/**
	 * 生成随机字符串
	 */
	public static String randomString(int size) {
		// nextInt(62) yields an index from 0 to 61, which covers exactly the 62 letters and digits
		// in the literal. A size of 0 or less gives "".
		try {
			Random random = new Random();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < size; i++) {
				sb.append("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
						.charAt(random.nextInt(62)));
			}
			return sb.toString();
		} catch (Throwable e) {
			AppLogger.logThrowable(e);
		}
		return "";
	}

	/**
	 * Joins the phone id and serial with ':', XORs each byte with 246 and Base64-encodes the
	 * result. The byte 'A' (0x41) becomes 0xB7. XORing again with the same value restores the
	 * input, and getBytes uses the platform default charset.
	 */
	public static String buildDeviceKey(Context context) {
		try {
			String idSeed = DeviceIdProvider.getPhoneId(context) + ":"
					+ DeviceIdProvider.getSerialId(context);
			byte[] buffer = idSeed.getBytes();
			int seed = 246;
			for (int i = 0; i < buffer.length; i++) {
				buffer[i] ^= seed;
			}
			return Base64Encoder.encode(buffer);
		} catch (Throwable e) {
			AppLogger.logThrowable(e);
		}
		return "";
	}
	/**
     * 得到设备Id
     */
	public static String getDeviceId(Context context) {
		// Falls back to DeviceIdProvider.getFallbackId when the primary IMEI is null or empty; the
		// fallback's own value is returned unchecked.
		try {
			String deviceId = DeviceIdProvider.getPrimaryImei(context);
			if (TextUtils.isEmpty(deviceId)) {
				deviceId = DeviceIdProvider.getFallbackId(context);
			}
			return deviceId;
		} catch (Throwable e) {
			AppLogger.logThrowable(e);
		}

		return "";
	}

	public static String getUniqueId(Context context) {
		try {
			return SerialProvider.getSerial(context);
		} catch (Throwable e) {
			ErrorReporter.report(e);
		}
		return "";
	}

	/**
	 * Reads a system setting first and falls back to a file under external storage only when the
	 * setting is empty.
	 */
	public static String getPreferredId(Context context) {
		try {
			String s;
			if (isOreoOrLater()) {
				s = readSetting(context, "");
			} else {
				s = readSetting(context, "");
			}
			if (TextUtils.isEmpty(s)) {
				if (isOreoOrLater()) {
					s = readFileFromStorage(context, "");
				} else {
					s = readFileFromStorage(context, "");
				}
			}
			return s;
		} catch (Throwable e) {
			ErrorReporter.report(e);
		}
		return "";
	}

	public static String getStoredId(Context context) {
		try {
			String s = readSetting(context, "");
			if (TextUtils.isEmpty(s)) {
				s = readFileFromStorage(context, "");
			}
			return s;
		} catch (Throwable e) {
			ErrorReporter.report(e);
		}
		return "";
	}

	public static String getImsi(Context context) {
		try {
			// No permission check is made here; any exception from the proxy gives "".
			return PrivacyProxy.getSubscriberId(context);
		} catch (Throwable e) {
			ErrorReporter.report(e);
		}
		return "";
	}

	/**
	 * Returns "" when READ_PHONE_STATE is missing, so a null or empty id and a denied permission
	 * look the same to callers.
	 */
	public static String getImei(Context context) {
		try {
			if (!PermissionUtils.checkPermissions(context,
					new String[] { "android.permission.READ_PHONE_STATE" })) {
				return "";
			}
			String s = PrivacyProxy.getDefaultDeviceId(context);
			if (TextUtils.isEmpty(s)) {
				s = "";
			}
			return s;
		} catch (Throwable e) {
			ErrorReporter.report(e);
		}
		return "";
	}

	/**
	 * Returns the SIM serial number reported by PrivacyProxy; only null is turned into "".
	 */
	public static String getMeid(Context context) {
		try {
			if (!hasPermission(context, "android.permission.READ_PHONE_STATE")) {
				return "";
			}
			String s = PrivacyProxy.getSimSerialNumber(context);
			if (s == null) {
				s = "";
			}
			return s;
		} catch (Throwable e) {
			ErrorReporter.report(e);
		}
		return "";
	}

	/**
	 * On API 28+ this needs READ_PHONE_STATE and calls Build.getSerial(), which can throw
	 * SecurityException for ordinary apps on newer releases; that exception is caught and gives
	 * "". Below API 26 it reads Build.SERIAL, and on API 26–27 it returns "".
	 */
	public static String getSerialNumber(Context context) {
		try {
			if (Build.VERSION_CODES.P <= Build.VERSION.SDK_INT) {
				if (!hasPermission(context, "android.permission.READ_PHONE_STATE")) {
					return "";
				}
				return Build.getSerial();
			}
			if (!isOreoOrLater()) {
				return Build.SERIAL;
			}
		} catch (Throwable e) {
			ErrorReporter.report(e);
		}
		return "";
	}

	/**
	 * Covers API 26 and later by asking DeviceIdProvider; earlier releases get "", leaving them to
	 * getSerialNumber's Build.SERIAL branch.
	 */
	public static String getSerialFallback(Context context) {
		try {
			if (isOreoOrLater()){
				return DeviceIdProvider.getSerialId(context);
			}
		} catch (Throwable e) {
			ErrorReporter.report(e);
		}
		return "";
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	/**
	 * Compares Build.MANUFACTURER case-insensitively against each branch in order, and the first
	 * match wins. A branch either sets a constant name or reads a system property with a default.
	 * Branches with empty bodies and unlisted makers leave "".
	 */
	public static String getRomName() {
		// 操作系统信息
		String romName = "";
		try {
			String manufacture = getManufacturer();
			if (TextUtils.isEmpty(manufacture))
				return "";
			if (manufacture.equalsIgnoreCase("")) {
				romName = "EmotionUI";
			} else if (manufacture.equalsIgnoreCase("")) {
				romName = SystemProps.getSystemProperty("", "");
			} else if (manufacture.equalsIgnoreCase("OPPO")) {
				romName = "ColorOS";
			} else if (manufacture.equalsIgnoreCase("VIVO")) {
				// getSystemProperty returns the second argument when the property is unset, so a
				// device that lacks the key still gets the fixed name.
				romName = SystemProps.getSystemProperty("ro.vivo.os.name",
						"Funtouch");
			} else if (manufacture.equalsIgnoreCase("")) {
			} else if (manufacture.equalsIgnoreCase("")) {
				romName = SystemProps.getSystemProperty("ro.build.user",
						"Flyme");
			} else if (manufacture.equalsIgnoreCase("samsung")) {
				romName = "SAMSUNG";
			} else if (manufacture.equalsIgnoreCase("GiONEE")) {
				romName = "Amigo";
			} else if (manufacture.equalsIgnoreCase("")) {
				String model = getModel();
				if (!TextUtils.isEmpty(model)) {
					if (model.equalsIgnoreCase("")) {
						romName = "Bliss";
					}
				}
				romName = SystemProps.getSystemProperty(
						"ro.build.nubia.rom.name", "");
			} else if (manufacture.equalsIgnoreCase("LeMobile")) {
			} else if (manufacture.equalsIgnoreCase("Letv")) {
			} else if (manufacture.equalsIgnoreCase("LENOVO")) {
				romName = "LENOVO";
			} else if (manufacture.equalsIgnoreCase("YuLong")) {
				romName = "COOLUI";
			} else if (manufacture.equalsIgnoreCase("OnePlus")) {
			} else if (manufacture.equalsIgnoreCase("")) {
			} else if (manufacture.equalsIgnoreCase("nubia")) {
				romName = SystemProps.getSystemProperty(
						"ro.build.nubia.rom.name", "NUBIAUI");
			} else if (manufacture.equalsIgnoreCase("motorola")) {
				romName = "MOTOROLA";
			} else if (manufacture.equalsIgnoreCase("")) {
				romName = "HTC Sense";
			} else if (manufacture.equalsIgnoreCase("")) {
			} else if (manufacture.equalsIgnoreCase("coolpad")) {
				romName = "COOLPAD";
			} else if (manufacture.equalsIgnoreCase("360")) {
				romName = SystemProps.getSystemProperty("ro.build.uiversion",
						"");
			} else if (manufacture.equalsIgnoreCase("K-Touch")) {
				romName = "KTOUCH";
			} else if (manufacture.equalsIgnoreCase("")) {
				romName = SystemProps.getSystemProperty("ro.build.user",
						"MEITU");
			} else if (manufacture.equalsIgnoreCase("DOOV")) {
				romName = SystemProps.getSystemProperty("", "DOOV");
			} else if (manufacture.equalsIgnoreCase("")) {
			} else if (manufacture.equalsIgnoreCase("Yota Devices Limited")) {
			} else if (manufacture.equalsIgnoreCase("")) {
				romName = SystemProps.getSystemProperty("ro.build.product", "");
			} else if (manufacture.equalsIgnoreCase("hisense")) {
				romName = "VISION";
			} else if (manufacture.equalsIgnoreCase("Changhong")) {
				romName = "CHANGHONG";
			} else if (manufacture.equalsIgnoreCase("Sony")) {
				romName = "Sony";
			} else if (manufacture.equalsIgnoreCase("smartisan")) {
				romName = "smartisan";
			} else if (manufacture.equalsIgnoreCase("")) {
				romName = "newman";
			} else {
				romName = "";
			}

		} catch (Throwable e) {
			// On error the value assigned so far is returned, which is "" unless a branch ran
			// before the failure.
			ErrorReporter.report(e);
		}

		return romName;
	}

	/**
	 * 获取操作系统版本号
	 */
	public static String getRomVersion() {
		// 操作系统版本
		String romVersion = "";
		// The display id read first serves as the default for every manufacturer branch, so a
		// missing vendor property leaves it in place. For example, on "OPPO" with
		// ro.build.version.opporom unset, the display id is returned.
		try {
			String manufacture = getManufacturer();
			romVersion = SystemProps.getSystemProperty("ro.build.display.id",
					"");

			if (TextUtils.isEmpty(manufacture)) {
				return romVersion;
			}
			if (manufacture.equalsIgnoreCase("")) {
				romVersion = SystemProps.getSystemProperty(
						"ro.build.version.emui", romVersion);
			} else if (manufacture.equalsIgnoreCase("")) {
				romVersion = SystemProps.getSystemProperty(
						"ro.build.version.incremental", romVersion);
			} else if (manufacture.equalsIgnoreCase("OPPO")) {
				romVersion = SystemProps.getSystemProperty(
						"ro.build.version.opporom", romVersion);
			} else if (manufacture.equalsIgnoreCase("VIVO")) {
				romVersion = SystemProps.getSystemProperty(
						"ro.vivo.rom.version", romVersion);
			} else if (manufacture.equalsIgnoreCase("")) {
				romVersion = SystemProps.getSystemProperty(
						"ro.build.version.bbk",
						romVersion);
			} else if (manufacture.equalsIgnoreCase("")) {
				romVersion = SystemProps.getSystemProperty(
						"ro.build.version.incremental", romVersion);
			} else if (manufacture.equalsIgnoreCase("")) {
				// 依次尝试多个属性，取到第一个与默认值不同的
				String prop = SystemProps.getSystemProperty("",
						romVersion);
				// Getting the default back is treated as "property missing", so the next key is
				// tried. A property whose real value equals the display id is also skipped.
				if (romVersion.equals(prop)) {
					prop = SystemProps.getSystemProperty("apps.setting.product.release", romVersion);
					if (romVersion.equals(prop)) {
						prop = SystemProps.getSystemProperty("ro.bliss.display.version", romVersion);
					}
				}
				romVersion = prop;
			} else if (manufacture.equalsIgnoreCase("LeMobile")
					|| manufacture.equalsIgnoreCase("Letv")) {
				romVersion = SystemProps.getSystemProperty(
						"ro.letv.release.version", romVersion);
			} else if (manufacture.equalsIgnoreCase("LENOVO")) {
				// Only two listed models read another property; any other model keeps the display
				// id, and an empty model returns it early.
				String model = getModel();
				if (TextUtils.isEmpty(model)) {
					return romVersion;
				}
				if (model.equalsIgnoreCase("Lenovo A5800-D")) {
					romVersion = SystemProps.getSystemProperty(
							"ro.build.cmccdisplay.id", romVersion);
				} else if (model.equalsIgnoreCase("Lenovo K900")) {
					romVersion = SystemProps.getSystemProperty(
							"ro.build.version.incremental", romVersion);
				}
			} else if (manufacture.equalsIgnoreCase("OnePlus")) {
				romVersion = SystemProps.getSystemProperty(
						"", romVersion);
			} else if (manufacture.equalsIgnoreCase("")) {
				romVersion = SystemProps.getSystemProperty("ro.build.uiversion",
						romVersion);
			} else if (manufacture.equalsIgnoreCase("nubia")) {
				romVersion = SystemProps.getSystemProperty(
						"",
						romVersion);
			} else if (manufacture.equalsIgnoreCase("")) {
				romVersion = SystemProps.getSystemProperty(
						"ro.build.sense.version", romVersion);
			} else if (manufacture.equalsIgnoreCase("")) {
				romVersion = SystemProps.getSystemProperty(
						"ro.build.version.incremental", romVersion);
			} else if (manufacture.equalsIgnoreCase("K-Touch")) {
				// 天语的Rom是基于YunOS的，所以也取其Rom版本号
				romVersion = SystemProps.getSystemProperty("ro.yunos.version",
						romVersion);
			} else if (manufacture.equalsIgnoreCase("")) {
				romVersion = SystemProps.getSystemProperty(
						"ro.build.version.meios", romVersion);
			} else if (manufacture.equalsIgnoreCase("DOOV")) {
				romVersion = SystemProps.getSystemProperty("ro.fota.version",
						romVersion);
			} else if (manufacture.equalsIgnoreCase("hisense")) {
				// Same model gate as the LENOVO branch: unlisted models keep the display id.
				String model = getModel();
				if (TextUtils.isEmpty(model)) {
					return romVersion;
				}
				if (model.equalsIgnoreCase("hisense e76")) {
					romVersion = SystemProps.getSystemProperty("",
							romVersion);
				} else if (model.equalsIgnoreCase("hisense e51-m")) {
					romVersion = SystemProps.getSystemProperty(
							"hw.cabl.version", romVersion);
				}
			} else if (manufacture.equalsIgnoreCase("Changhong")) {
				romVersion = SystemProps.getSystemProperty("ro.fota.version",
						romVersion);
			} else if (manufacture.equalsIgnoreCase("smartisan")) {
				romVersion = SystemProps.getSystemProperty(
						"ro.smartisan.version", romVersion);
			} else if (manufacture.equalsIgnoreCase("")) {
				romVersion = SystemProps.getSystemProperty(
						"ro.xh.display.version", romVersion);
			}
		} catch (Throwable e) {
			ErrorReporter.report(e);
		}

		return romVersion;
	}

	/**
	 * 获取MobileId中的设备标识
	 */
	public static String getMobileId(Context context) {
		// Returns "" unless LeroadPrefs reports acceleration enabled. It then takes index 4 of
		// MobileId's array, so it needs at least five entries.
		String mid = "";
		try {
			LeroadPrefs prefs = new LeroadPrefs(context);
			if (!prefs.isAccelerateEnabled()) {
				return mid;
			}
			String[] ids = MobileId.getDeviceId(context);
			if (ids != null && ids.length > 4) {
				mid = ids[4];
			}
		} catch (Throwable e) {
			ErrorReporter.report(e);
		}
		return mid;
	}

	/**
	 * 得到wifi mac ip
	 */
	@SuppressLint({ "NewApi", "MissingPermission" })
	public static WifiInfoModel getWifiDetails(Context context) {
		// The returned model is never null. If getWifiInfo returns null, the first getter throws,
		// the exception is caught and every field keeps its default; a later failure keeps the
		// fields already set.
		WifiInfoModel wim = new WifiInfoModel();
		try {
			WifiInfo wi = PrivacyProxy.getWifiInfo(context);
			wim.ipAddress = IpUtils.intToIp(wi.getIpAddress());
			wim.ssid = wi.getSSID();
			wim.bssid = wi.getBSSID();
		} catch (Throwable e) {
			ErrorReporter.report(e);
		}
		return wim;
	}

	public static String readSetting(Context context, String key) {
		String res = "";
		try {
			res = PrivacyProxy.getSettingString(context, key, true);
		} catch (Throwable e) {
			ErrorReporter.report(e);
		}

		return res;
	}

	/**
	 * path is relative to the external storage root, and a missing file gives "". Lines are joined
	 * without separators and then trimmed, so "ab\ncd\n" reads as "abcd". Closing the
	 * BufferedReader in finally also closes the FileReader under it.
	 */
	public static String readFileFromStorage(Context context, String path) {
		String res = "";
		try {
			File file = PrivacyProxy.getFile(context, android.os.Environment
					.getExternalStorageDirectory()
					+ File.separator + path);
			if (file == null || !file.exists()) {
				return "";
			}
			FileReader fileReader = new FileReader(file);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			StringBuilder fileText = new StringBuilder();
			String line;
			try {
				while ((line = bufferedReader.readLine()) != null) {
					fileText.append(line);
				}
			} finally {
				bufferedReader.close();
			}
			res = fileText.toString().trim();
		} catch (Throwable e) {
			ErrorReporter.report(e);
		}
		return res;
	}

	public static boolean isOreoOrLater() {
		try {
			// API 26 is Build.VERSION_CODES.O.
			return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
		} catch (Throwable e) {
			ErrorReporter.report(e);
		}
		return false;
	}

	public static boolean hasPermission(Context context, String permission) {
		// Any result other than PERMISSION_DENIED counts as granted. During an incoming IPC call
		// checkCallingOrSelfPermission also accepts a grant held by the caller.
		return PackageManager.PERMISSION_DENIED != context.checkCallingOrSelfPermission(permission);
	}

	/**
	 * Does nothing on null, and a failure while closing is silently dropped.
	 */
	public static void closeCursor(Cursor c) {
		if (c != null) {
			try {
				c.close();
			} catch (Throwable e) {
				AppLogger.logThrowable(e);
			}
		}
	}

	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Throwable e) {
				AppLogger.logThrowable(e);
			}
		}
	}

	/**
	 * A fresh lookup is not stored in cachedMac, so every call queries the proxy while the cache
	 * is empty. On error cachedMac itself is returned, which may be null.
	 */
	public static String getMacAddress(Context context) {
		try {
			String mac;
			if (!TextUtils.isEmpty(cachedMac)) {
				mac = cachedMac;
			} else {
				mac = PrivacyProxy.getMac(context);
			}
			return mac;
		} catch (Throwable e) {
			ErrorReporter.report(e);
		}

		return cachedMac;
	}

	/**
	 * Returns "" when the proxy call or the int-to-dotted conversion fails.
	 */
	public static String getIpAddress(Context context){
		String res = "";
		try {
			res = IpUtils.intToIp(PrivacyProxy.getIpAddress(context));
		} catch (Throwable e) {
			AppLogger.log("Internal exception");
			ErrorReporter.report(e);
		}

		return res;
	}

	public static JSONArray getDnsServers(Context context) {
		// Starting with an empty array means a thrown exception still yields an array; a null
		// returned by the proxy, however, is passed through as is.
		JSONArray dnsIps = new JSONArray();
		try {
			dnsIps = PrivacyProxy.getDnsIps(context);
		} catch (Throwable e) {
			AppLogger.log("DnsIp exception");
			ErrorReporter.report(e);
		}
		return dnsIps;
	}
}
