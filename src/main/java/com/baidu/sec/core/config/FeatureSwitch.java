/*
 * Reads and writes the preferences file that ServiceLocator names. ServiceLocator.init must have
 * run first, or prefs() has no context to open it with. Each switch lives under "sw_" plus the
 * feature id and counts as on until it is stored as false. Every int and string is written
 * together with a time stamp beside it.
 */
package com.baidu.sec.core.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.sec.api.ServiceLocator;

/**
 * Local feature switches and the cache of values read through RemoteConfig, kept in the library's
 * preferences. Each stored value stamps its time under key + "la_in".
 */
public class FeatureSwitch {
   private static final String STAMP = "la_in";
   private static final String SWITCH = "sw_";

   private static SharedPreferences prefs() {
      return ServiceLocator.getAppContext().getSharedPreferences(ServiceLocator.getPrefsName(), Context.MODE_PRIVATE);
   }

   /**
    * Gives true both when the switch was never set and when the read fails, for example before
    * init.
    */
   public static boolean isEnabled(int featureId) {
      try {
         return prefs().getBoolean(SWITCH + featureId, true);
      } catch (Throwable e) {
         return true;
      }
   }

   public static void setEnabled(int featureId, boolean enabled) {
      // apply() writes to disk in the background, but a read made right after already sees the new
      // value.
      prefs().edit().putBoolean(SWITCH + featureId, enabled).apply();
   }

   public static boolean hasKey(String key) {
      return prefs().contains(key);
   }

   public static int getInt(String key, int defaultValue) {
      return prefs().getInt(key, defaultValue);
   }

   public static void putInt(String key, int value) {
      // For example, key "ttl" also gets "ttlla_in", which holds the write time in milliseconds;
      // getLong on that key reads it back.
      prefs().edit().putInt(key, value).putLong(key + STAMP, System.currentTimeMillis()).apply();
   }

   public static String getString(String key, String defaultValue) {
      return prefs().getString(key, defaultValue);
   }

   public static void putString(String key, String value) {
      prefs().edit().putString(key, value).putLong(key + STAMP, System.currentTimeMillis()).apply();
   }

   public static long getLong(String key, long defaultValue) {
      return prefs().getLong(key, defaultValue);
   }
}
