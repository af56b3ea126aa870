/*
 * Sets up the library once and hands out its providers. init must run first: it stores a context
 * in ContextHolder, which getAppContext and FeatureSwitch's preferences read later, and it picks
 * the preferences file name. getSystemService maps Android service names to this library's
 * collectors, so callers ask for a provider by the same name they would give the platform.
 */
package com.baidu.sec.api;

import android.content.Context;

import com.baidu.sec.impl.ContextHolder;
import com.baidu.sec.impl.DeviceInfoImpl;
import com.baidu.sec.impl.NetworkInfoCollector;
import com.baidu.sec.impl.TelephonyInfo;
import com.baidu.sec.impl.WifiInfoCollector;

/**
 * The privacy library's entry: every device read of the plug-in goes through the providers
 * handed out here.
 */
public class ServiceLocator {
   /**
    * Stays "sec" unless init gets a non-empty name. For example, the name "dns" gives "sec_dns".
    */
   private static String prefsName = "sec";

   public static void init(Context context, String name) {
      if (name != null && name.length() > 0) {
         ServiceLocator.prefsName = "sec_" + name;
      }
      // Takes the application context when there is one, and the given context only when there is
      // not.
      ContextHolder.getInstance(context.getApplicationContext() != null ? context.getApplicationContext() : context);
   }

   public static Context getAppContext() {
      return ContextHolder.getContext();
   }

   /** The name of the preferences file that holds the library's switches and cached values. */
   public static String getPrefsName() {
      return ServiceLocator.prefsName;
   }

   public static Object getSystemService(Context context, String name) {
      if (Context.CONNECTIVITY_SERVICE.equals(name)) {
         return NetworkInfoCollector.getInstance(context);
      } else if (Context.WIFI_SERVICE.equals(name)) {
         return WifiInfoCollector.getInstance(context);
      } else if (Context.TELEPHONY_SERVICE.equals(name)) {
         return TelephonyInfo.getInstance(context);
      }
      // Any other service name gets null, not the platform manager.
      return null;
   }

   public static DeviceInfoImpl getDeviceInfoProvider(Context context) {
      return DeviceInfoImpl.getInstance(context);
   }
}
