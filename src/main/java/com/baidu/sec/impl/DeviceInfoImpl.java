/*
 * Wraps the platform calls the library makes about the device: loading classes, starting
 * processes, files, the background network policy, system and secure settings, serials, DNS
 * servers, the MAC address and package queries. The constructor stores the context in a static
 * field, and getInstance builds one instance and returns it on later calls. Most reads catch every
 * Throwable, log it through NetworkState.logError and return null or false, so callers must read
 * null as "unknown".
 */
package com.baidu.sec.impl;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.baidu.sec.device.DnsResolver;
import com.baidu.sec.device.MacAddressReader;
import com.baidu.sec.device.NetworkState;
import com.baidu.sec.device.PermissionChecker;
import com.baidu.sec.device.RemoteConfig;
import com.baidu.sec.device.SystemProperty;

import java.io.File;
import java.util.List;

import org.json.JSONArray;

/** The device provider: files, commands, classes, settings, packages and ids of the device. */
public class DeviceInfoImpl {
   private static volatile DeviceInfoImpl instance = null;
   private static Context context;

   private DeviceInfoImpl(Context context) {
      DeviceInfoImpl.context = context;
   }

   /**
    * Once the instance exists, later calls ignore the context they pass.
    */
   public static DeviceInfoImpl getInstance(Context context) {
      if (DeviceInfoImpl.instance == null) {
         synchronized(DeviceInfoImpl.class) {
            DeviceInfoImpl.instance = new DeviceInfoImpl(context);
         }
      }

      return DeviceInfoImpl.instance;
   }

   public Class<?> loadClass(ClassLoader classLoader, String className) {
      try {
         // Passing true initializes the class, so its static blocks run now. A missing class gives
         // null after logging.
         return Class.forName(className, true, classLoader);
      } catch (Throwable e) {
         NetworkState.logError(e);
         return null;
      }
   }

   public Process execCommand(String command, String[] envp, File dir) {
      try {
         // Runtime.exec splits the command string on whitespace. A null envp inherits the
         // environment, and a null dir uses the current directory.
         return Runtime.getRuntime().exec(command, envp, dir);
      } catch (Throwable e) {
         NetworkState.logError(e);
         return null;
      }
   }

   // Null when the file does not exist
   public File openFile(String path) {
      File file = new File(path);
      return file.exists()?file:null;
   }

   // False while the user restricts this app's background data
   public boolean canRequestNetBackground() {
      try {
         ConnectivityManager cm = (ConnectivityManager)context.getSystemService("connectivity");
         // Before Android N there is no background restriction API, so the answer is true. Any
         // failure gives false.
         return Build.VERSION.SDK_INT < Build.VERSION_CODES.N || cm.getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
      } catch (Throwable e) {
         NetworkState.logError(e);
         return false;
      }
   }

   // cached: through RemoteConfig's value cache ("1&&key" of ids 42 and 48)
   public String getSettingString(String key, boolean cached) {
      return cached?RemoteConfig.getStringValue(context, 42, "1&&" + key):getSystemSettingValue(key);
   }

   public String getSecureString(String key, boolean cached) {
      // Works like getSettingString, but reads secure settings instead.
      return cached?RemoteConfig.getStringValue(context, 48, "1&&" + key):getSecureSettingValue(key);
   }

   public String getSystemSettingValue(String key) {
      return Settings.System.getString(context.getContentResolver(), key);
   }

   public int getSystemSettingInt(String key) {
      // Gives -1 when the setting is missing or is not an int, so those cases look the same as a
      // stored -1.
      return Settings.System.getInt(context.getContentResolver(), key, -1);
   }

   public String getSecureSettingValue(String key) {
      return Settings.Secure.getString(context.getContentResolver(), key);
   }

   public int getSecureSettingInt(String key) {
      return Settings.Secure.getInt(context.getContentResolver(), key, -1);
   }

   public String getAndroidId() {
      return getSecureSettingValue(Settings.Secure.ANDROID_ID);
   }

   @SuppressLint({"MissingPermission"})
   public String getBuildSerial() {
      try {
         // Before O, the static Build.SERIAL field is read with no check. From O on,
         // Build.getSerial needs READ_PHONE_STATE, so without it the method gives null instead of
         // a SecurityException.
         if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return Build.SERIAL;
         }
         return PermissionChecker.hasPermissions(context, new String[]{"android.permission.READ_PHONE_STATE"})?Build.getSerial():null;
      } catch (Throwable e) {
         NetworkState.logError(e);
         return null;
      }
   }

   public String getProductSerial() {
      // Read straight from the system property; gives "" when the property is unset.
      return SystemProperty.getSystemProperty("ro.serialno", "");
   }

   public String getHardwareId() {
      return Build.HARDWARE;
   }

   // The OAID and the mobile advertising id come from vendor SDKs that Android itself does not
   // have; without one on the device there is none.
   public String getOaidFromSdk() {
      return null;
   }

   public String getMobileAid() {
      return null;
   }

   public JSONArray getDnsIps() {
      List<String> servers = DnsResolver.getDnsServers(context);
      // Gives an empty array, not null, when DnsResolver finds no servers, so callers can loop
      // over it at once.
      return servers == null?new JSONArray():new JSONArray(servers);
   }

   public String getMac() {
      return MacAddressReader.getMacAddress(context);
   }

   public String getDeviceName() {
      String name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
      // Falls back to Build.MODEL when the user has set no device name.
      return TextUtils.isEmpty(name)?Build.MODEL:name;
   }

   /**
    * Lets PackageManager's exception through, for example when the package is not installed,
    * instead of returning null.
    */
   public PackageInfo getPackageInfo(String packageName, int flags) throws Exception {
      return context.getPackageManager().getPackageInfo(packageName, flags);
   }

   public List<ResolveInfo> queryBroadcastReceivers(Intent intent, int flags) {
      return context.getPackageManager().queryBroadcastReceivers(intent, flags);
   }

   public ActivityInfo getReceiverInfo(ComponentName component, int flags) throws Exception {
      return context.getPackageManager().getReceiverInfo(component, flags);
   }
}
