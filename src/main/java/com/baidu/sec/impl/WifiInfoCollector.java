/*
 * Singleton WifiProvider that returns Wi-Fi connection info and DHCP info from WifiManager. Each
 * read first checks a RemoteConfig feature flag and then ACCESS_WIFI_STATE; failing either check
 * or any exception gives null. A null DhcpInfo is what DnsResolver.getDnsFromDhcp treats as no
 * DHCP source.
 */
package com.baidu.sec.impl;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.baidu.sec.api.WifiProvider;
import com.baidu.sec.device.NetworkState;
import com.baidu.sec.device.PermissionChecker;
import com.baidu.sec.device.RemoteConfig;

public class WifiInfoCollector implements WifiProvider {
   private static volatile WifiInfoCollector instance = null;
   private static Context context;

   private WifiInfoCollector(Context context) {
      WifiInfoCollector.context = context;
   }

   /**
    * Only the context from the call that creates the instance is stored.
    */
   public static WifiInfoCollector getInstance(Context context) {
      if (WifiInfoCollector.instance == null) {
         synchronized(WifiInfoCollector.class) {
            WifiInfoCollector.instance = new WifiInfoCollector(context);
         }
      }

      return WifiInfoCollector.instance;
   }

   @Override
   public WifiInfo getWifiInfo() {
      try {
         if(!RemoteConfig.isFeatureEnabled(WifiInfoCollector.context, 37)) {
            return null;
         } else {
            // The manager is fetched from the application context before the permission check, so
            // a failed check still costs that lookup.
            WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService("wifi");
            return !PermissionChecker.hasPermissions(WifiInfoCollector.context, new String[]{"android.permission.ACCESS_WIFI_STATE"})?null:wifiManager.getConnectionInfo();
         }
      } catch (Throwable e) {
         NetworkState.logError(e);
         return null;
      }
   }

   @Override
   public DhcpInfo getDhcpInfo() {
      try {
         // A different feature key gates DHCP info, so it can be on while connection info is off,
         // or the other way round.
         if(!RemoteConfig.isFeatureEnabled(WifiInfoCollector.context, 39)) {
            return null;
         } else {
            WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService("wifi");
            return !PermissionChecker.hasPermissions(WifiInfoCollector.context, new String[]{"android.permission.ACCESS_WIFI_STATE"})?null:wifiManager.getDhcpInfo();
         }
      } catch (Throwable e) {
         NetworkState.logError(e);
         return null;
      }
   }
}
