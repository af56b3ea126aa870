/*
 * Reports SIM subscription ids and the number of active subscriptions. The default ids come from
 * static SubscriptionManager calls that are not checked here. The count needs READ_PHONE_STATE and
 * gives 0 when the permission is missing or anything fails.
 */
package com.baidu.sec.impl;

import android.content.Context;
import android.telephony.SubscriptionManager;

import com.baidu.sec.device.NetworkState;
import com.baidu.sec.device.PermissionChecker;

public class SubscriptionImpl {
   private static volatile SubscriptionImpl instance = null;
   private static Context context;

   private SubscriptionImpl(Context context) {
      SubscriptionImpl.context = context;
   }

   public static SubscriptionImpl getInstance(Context context) {
      if (SubscriptionImpl.instance == null) {
         synchronized(SubscriptionImpl.class) {
            SubscriptionImpl.instance = new SubscriptionImpl(context);
         }
      }

      return SubscriptionImpl.instance;
   }

   public int getDefaultSubscriptionId() {
      // Gives SubscriptionManager.INVALID_SUBSCRIPTION_ID when no default is set.
      return SubscriptionManager.getDefaultSubscriptionId();
   }

   public int getDefaultSmsSubscriptionId() {
      return SubscriptionManager.getDefaultSmsSubscriptionId();
   }

   public int getDefaultDataSubscriptionId() {
      return SubscriptionManager.getDefaultDataSubscriptionId();
   }

   // 0 without READ_PHONE_STATE
   public int getActiveSubscriptionCount() {
      try {
         if(!PermissionChecker.hasPermissions(SubscriptionImpl.context, new String[]{"android.permission.READ_PHONE_STATE"})) {
            return 0;
         }
         SubscriptionManager sm = (SubscriptionManager)context.getSystemService("telephony_subscription_service");
         // Counts only active subscriptions; for example, 2 on a dual-SIM phone with both SIMs in.
         return sm.getActiveSubscriptionInfoCount();
      } catch (Throwable e) {
         NetworkState.logError(e);
         return 0;
      }
   }
}
