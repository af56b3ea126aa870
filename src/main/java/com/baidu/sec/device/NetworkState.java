/*
 * Decides whether the app counts as foreground, meaning the screen is on and the app's process or
 * task is on top. The answer is cached for one second in shared static fields. The class also
 * checks IPv4 and IPv6 literals for the DNS code. logError has an empty body, so every exception
 * routed through it is dropped.
 */
package com.baidu.sec.device;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class NetworkState {
   private static long lastCheckTime = 0L;
   private static boolean cachedResult = false;

   public NetworkState() {
   }

   public static boolean isForeground(Context context) {
      try {
         long now = System.currentTimeMillis();
         // Calls within 1000 ms reuse the last answer. For example, a check at 5000 ms makes a
         // call at 5900 ms use the cache, while a call at 6000 ms recomputes.
         if(now - lastCheckTime < 1000L) {
            return cachedResult;
         }

         cachedResult = isScreenOn(context) && isAppInForeground(context);
         lastCheckTime = now;
      } catch (Throwable e) {
         // On a throw, lastCheckTime is not advanced, so the next call tries again and this call
         // returns the older cached value.
         logError(e);
      }

      return cachedResult;
   }

   private static boolean isScreenOn(Context context) {
      try {
         PowerManager powerManager = (PowerManager)context.getSystemService("power");
         return powerManager.isScreenOn();
      } catch (Throwable e) {
         logError(e);
         return false;
      }
   }

   public static boolean isAppInForeground(Context context) {
      try {
         if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Before API 21 the running-task check is used instead of process importance.
            return isTopActivity(context);
         }

         if(context != null) {
            ActivityManager am = (ActivityManager)context.getSystemService("activity");
            List<ActivityManager.RunningAppProcessInfo> processInfo = am.getRunningAppProcesses();
            Iterator<ActivityManager.RunningAppProcessInfo> iterator = processInfo.iterator();

            while(iterator.hasNext()) {
               ActivityManager.RunningAppProcessInfo app = iterator.next();
               // A process counts only if it is at exactly foreground importance with reason code
               // 0 and its package list includes this app.
               if(app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && app.importanceReasonCode == 0 && app.pkgList != null && app.pkgList.length != 0 && Arrays.asList(app.pkgList).contains(context.getPackageName())) {
                  return true;
               }
            }
         }
      } catch (Throwable e) {
         logError(e);
      }

      return false;
   }

   private static boolean isTopActivity(Context context) {
      try {
         if(!PermissionChecker.hasPermissions(context, new String[]{"android.permission.GET_TASKS"})) {
            // Without GET_TASKS the app is reported as foreground.
            return true;
         } else {
            ActivityManager am = (ActivityManager)context.getSystemService("activity");
            if(am.getRunningTasks(1) == null) {
               return false;
            } else {
               ActivityManager.RunningTaskInfo runningTaskInfo = am.getRunningTasks(1).get(0);
               if(runningTaskInfo == null) {
                  return false;
               } else {
                  String topPackage = runningTaskInfo.topActivity.getPackageName();
                  return context.getPackageName().equals(topPackage);
               }
            }
         }
      } catch (Throwable e) {
         logError(e);
         return false;
      }
   }

   // only a literal is parsed, so a host name is never looked up
   public static boolean isIpAddress(String address) {
      // The IPv4 check runs first; the IPv6 check is reached only when it fails.
      return isIpv4(address) || isIpv6(address);
   }

   public static boolean isIpv6(String address) {
      try {
         // A colon is required before getByName is called, so plain host names are turned away
         // first.
         if(TextUtils.isEmpty(address) || address.indexOf(':') < 0) {
            return false;
         } else if(InetAddress.getByName(address) instanceof Inet6Address) {
            return true;
         }
      } catch (Throwable e) {
         logError(e);
      }
      return false;
   }

   public static boolean isIpv4(String address) {
      try {
         if(TextUtils.isEmpty(address) || !address.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            return false;
         } else if(InetAddress.getByName(address) instanceof Inet4Address) {
            return true;
         }
      } catch (Throwable e) {
         logError(e);
      }
      return false;
   }

   public static void logError(Throwable e) {
   }
}
