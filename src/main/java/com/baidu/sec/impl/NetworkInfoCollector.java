/*
 * Implements NetworkProvider on top of ConnectivityManager, and guards every read with the
 * ACCESS_NETWORK_STATE permission. Each method asks getManager for a manager on every call, so a
 * permission granted later takes effect at once. A missing permission or any thrown error gives
 * null, or an empty array from getAllNetworks, after logging. The context comes from the first
 * getInstance call and lives in a static field.
 */
package com.baidu.sec.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;

import com.baidu.sec.api.NetworkProvider;
import com.baidu.sec.device.NetworkState;
import com.baidu.sec.device.PermissionChecker;

public class NetworkInfoCollector implements NetworkProvider {
   private static volatile NetworkInfoCollector instance = null;
   private static Context context;

   private NetworkInfoCollector(Context context) {
      NetworkInfoCollector.context = context;
   }

   public static NetworkInfoCollector getInstance(Context context) {
      if (NetworkInfoCollector.instance == null) {
         synchronized(NetworkInfoCollector.class) {
            NetworkInfoCollector.instance = new NetworkInfoCollector(context);
         }
      }

      return NetworkInfoCollector.instance;
   }

   // Null without ACCESS_NETWORK_STATE
   private static ConnectivityManager getManager() {
      if(!PermissionChecker.hasPermissions(NetworkInfoCollector.context, new String[]{"android.permission.ACCESS_NETWORK_STATE"})) {
         return null;
      }
      // Fetched from the application context on each call, not cached.
      return (ConnectivityManager)context.getApplicationContext().getSystemService("connectivity");
   }

   @Override
   public NetworkInfo getActiveNetworkInfo() {
      try {
         ConnectivityManager cm = getManager();
         // Also gives null when no network is active.
         return cm == null?null:cm.getActiveNetworkInfo();
      } catch (Throwable e) {
         NetworkState.logError(e);
         return null;
      }
   }

   @Override
   public NetworkInfo[] getAllNetworkInfo() {
      try {
         ConnectivityManager cm = getManager();
         return cm == null?null:cm.getAllNetworkInfo();
      } catch (Throwable e) {
         NetworkState.logError(e);
         return null;
      }
   }

   @Override
   public Network[] getAllNetworks() {
      try {
         ConnectivityManager cm = getManager();
         // Gives an empty array instead of null, so callers can loop over the result without a
         // check.
         return cm == null?new Network[0]:cm.getAllNetworks();
      } catch (Throwable e) {
         NetworkState.logError(e);
         return new Network[0];
      }
   }

   @Override
   public NetworkInfo getNetworkInfo(Network network) {
      try {
         ConnectivityManager cm = getManager();
         return cm == null?null:cm.getNetworkInfo(network);
      } catch (Throwable e) {
         NetworkState.logError(e);
         return null;
      }
   }

   @Override
   public LinkProperties getLinkProperties(Network network) {
      try {
         ConnectivityManager cm = getManager();
         return cm == null?null:cm.getLinkProperties(network);
      } catch (Throwable e) {
         NetworkState.logError(e);
         return null;
      }
   }
}
